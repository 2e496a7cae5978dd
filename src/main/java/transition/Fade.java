/*
 * Compares each view's visibility before and after a change. Depending on mode, it animates
 * transition alpha from 0 to 1 for a view that became visible, or from 1 to 0 for one that stopped
 * being visible.
 */
package transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

/** Fades in the views that became visible (IN) or fades out those that were hidden (OUT). */
public class Fade extends Transition {
    public static final int IN = 1;
    public static final int OUT = 2;
    private static final String VISIBILITY = "fade:visibility";

    public final int mode;

    public Fade(int mode) {
        super();
        this.mode = mode;
    }

    @Override
    public void captureStartValues(TransitionValues values) {
        captureEndValues(values);
    }

    @Override
    public void captureEndValues(TransitionValues values) {
        values.values.put(VISIBILITY, values.view.getVisibility());
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues start, TransitionValues end) {
        // A view absent from the start or end snapshot counts as not visible there, so a newly
        // added view can fade in.
        boolean wasVisible = start != null && (Integer) start.values.get(VISIBILITY) == View.VISIBLE;
        boolean isVisible = end != null && (Integer) end.values.get(VISIBILITY) == View.VISIBLE;
        if (mode == IN && !wasVisible && isVisible) {
            // Alpha is set to 0 before the animator runs, so a view waiting behind earlier
            // transitions does not show at full opacity.
            ViewUtils.viewUtilsImpl.setTransitionAlpha(end.view, 0f);
            return ObjectAnimator.ofFloat(end.view, ViewUtils.translationAlphaProperty, 0f, 1f);
        }
        if (mode == OUT && wasVisible && end != null && !isVisible) {
            // The view shows again while it fades, then takes its new visibility.
            Animator animator = ObjectAnimator.ofFloat(end.view, ViewUtils.translationAlphaProperty, 1f, 0f);
            // The visibility is read before the next line overwrites it with VISIBLE, so HideOnEnd
            // restores GONE or INVISIBLE exactly as it was set.
            animator.addListener(new HideOnEnd(end.view, end.view.getVisibility()));
            end.view.setVisibility(View.VISIBLE);
            return animator;
        }
        return null;
    }

    private static final class HideOnEnd extends AnimatorListenerAdapter {
        private final View view;
        private final int visibility;

        HideOnEnd(View view, int visibility) {
            this.view = view;
            this.visibility = visibility;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            view.setVisibility(visibility);
            // Alpha returns to 1 so the view is opaque the next time it is shown.
            ViewUtils.viewUtilsImpl.setTransitionAlpha(view, 1f);
        }
    }
}
