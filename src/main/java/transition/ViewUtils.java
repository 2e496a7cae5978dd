/*
 * Chooses a view-utility implementation once, when the class loads. API 29 and above use
 * ViewUtilsApi29 and older releases use ViewUtilsImpl. The static helpers then delegate to that
 * choice. The class also defines a Float view property named "translationAlpha".
 */
package transition;

import android.os.Build;
import android.view.View;

public abstract class ViewUtils {
    public static final ViewUtilsImpl viewUtilsImpl;
    public static final ViewProperty translationAlphaProperty;
    
    static {
        ViewUtilsImpl impl;
        if (Build.VERSION.SDK_INT >= 29) {
            impl = new ViewUtilsApi29();
        } else {
            impl = new ViewUtilsImpl();
        }

        viewUtilsImpl = impl;
        translationAlphaProperty = new ViewProperty(Float.class, "translationAlpha", 5);
    }
    
    public ViewUtils() {
        super();
    }

    public static void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        // Sets the view's four edges through the chosen implementation.
        ViewUtils.viewUtilsImpl.setLeftTopRightBottom(view, left, top, right, bottom);
    }
}
