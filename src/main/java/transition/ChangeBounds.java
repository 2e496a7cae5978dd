/*
 * Records each visible view's bounds before and after a layout change, and animates a changed view
 * from its old rectangle to its new one through the bounds property.
 */
package transition;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.RectEvaluator;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/** Moves and resizes the visible views whose bounds changed. */
public class ChangeBounds extends Transition {
    private static final String BOUNDS = "changeBounds:bounds";
    private static final ViewProperty BOUNDS_PROPERTY = new ViewProperty(Rect.class, "bounds", 7);

    @Override
    public void captureStartValues(TransitionValues values) {
        captureEndValues(values);
    }

    @Override
    public void captureEndValues(TransitionValues values) {
        View view = values.view;
        // Hidden views record no bounds, so a view that appears or disappears gets no bounds
        // animation.
        if (view.getVisibility() == View.VISIBLE) {
            values.values.put(BOUNDS, BOUNDS_PROPERTY.get(view));
        }
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues start, TransitionValues end) {
        Rect from = start == null ? null : (Rect) start.values.get(BOUNDS);
        Rect to = end == null ? null : (Rect) end.values.get(BOUNDS);
        // Bounds (0,0,100,50) before and (0,20,100,70) after animate a 20-pixel drop. Equal
        // rectangles need no animator.
        if (from == null || to == null || from.equals(to)) {
            return null;
        }
        // Drawn where it was until its turn comes.
        ViewUtils.setLeftTopRightBottom(end.view, from.left, from.top, from.right, from.bottom);
        return ObjectAnimator.ofObject(end.view, BOUNDS_PROPERTY, new RectEvaluator(), from, to);
    }
}
