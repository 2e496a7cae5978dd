/*
 * Reads and writes a view's transition alpha, and falls back to the plain alpha when the
 * transition-alpha methods are missing at runtime.
 */
package transition;

import android.view.View;

public abstract class ViewUtilsBase {
    /**
     * Shared by all instances. After the first NoSuchMethodError it becomes false, and every later
     * call goes straight to getAlpha or setAlpha without trying again.
     */
    public static boolean transitionAlphaSupported;

    static {
        ViewUtilsBase.transitionAlphaSupported = true;
    }

    public ViewUtilsBase() {
        super();
    }

    public float getTransitionAlpha(View view) {
        if (ViewUtilsBase.transitionAlphaSupported) {
            try {
                return view.getTransitionAlpha();
            } catch (NoSuchMethodError e) {
                // The failing call returns nothing here; execution falls through to the plain
                // alpha below.
                ViewUtilsBase.transitionAlphaSupported = false;
            }
        }

        return view.getAlpha();
    }

    public void setTransitionAlpha(View view, float alpha) {
        if (ViewUtilsBase.transitionAlphaSupported) {
            try {
                view.setTransitionAlpha(alpha);
                return;
            } catch (NoSuchMethodError e) {
                ViewUtilsBase.transitionAlphaSupported = false;
            }
        }

        view.setAlpha(alpha);
    }
}
