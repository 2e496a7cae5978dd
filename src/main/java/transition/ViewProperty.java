/*
 * Adapts a View as an android.util.Property for animators, with mode choosing what is read and
 * written: 5 is the transition alpha through ViewUtils.viewUtilsImpl, and any other mode is the
 * layout bounds as a Rect.
 */
package transition;

import android.graphics.Rect;
import android.util.Property;
import android.view.View;

/** A View property for the animators: 5 the transition alpha, 7 the bounds. */
public final class ViewProperty extends Property {
    public final int mode;

    public ViewProperty(Class type, String name, int mode) {
        super(type, name);
        this.mode = mode;
    }

    @Override
    public final Object get(Object object) {
        View view = (View) object;
        switch (mode) {
            case 5:
                return ViewUtils.viewUtilsImpl.getTransitionAlpha(view);
            // Every mode but 5 lands here, so an unknown mode acts on the bounds; each read builds
            // a new Rect.
            default:
                return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        }
    }

    @Override
    public final void set(Object object, Object value) {
        View view = (View) object;
        switch (mode) {
            case 5:
                ViewUtils.viewUtilsImpl.setTransitionAlpha(view, (Float) value);
                break;
            default:
                Rect bounds = (Rect) value;
                ViewUtils.setLeftTopRightBottom(view, bounds.left, bounds.top, bounds.right, bounds.bottom);
                break;
        }
    }
}
