/*
 * Hooks a scene root as both a pre-draw and an attach-state listener. The first pre-draw after the
 * layout change records the root as running this transition and plays its end phase, which
 * captures the end values and starts the animators. A detach before that cancels the wait instead.
 * Either way it unhooks itself from the root and removes the root from the transitioning set. Once
 * playing, it stays on the transition so it can drop it from the root's running list when it ends.
 */
package transition;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

/**
 * Waits for the next draw of a scene root after beginDelayedTransition, then plays the end of the
 * transition; the transition counts among the root's running ones until it ends.
 */
public final class DelayedTransitionListener extends TransitionListenerAdapter
        implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener {
    public final ViewGroup sceneRoot;
    public final Transition transition;

    public DelayedTransitionListener(ViewGroup sceneRoot, Transition transition) {
        super();
        this.sceneRoot = sceneRoot;
        this.transition = transition;
    }

    @Override
    public final boolean onPreDraw() {
        removeListeners();
        TransitionManager.transitioningRoots.remove(sceneRoot);
        ArrayList running = (ArrayList) TransitionManager.getRunningTransitions().get(sceneRoot);
        if (running == null) {
            running = new ArrayList();
            TransitionManager.getRunningTransitions().put(sceneRoot, running);
        }
        running.add(transition);
        transition.addListener(this);
        transition.playTransition(sceneRoot, false);
        // Returning true lets this frame draw.
        return true;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        removeListeners();
        TransitionManager.transitioningRoots.remove(sceneRoot);
    }

    @Override
    public final void onTransitionEnd(Transition ended) {
        ArrayList running = (ArrayList) TransitionManager.getRunningTransitions().get(sceneRoot);
        if (running != null) {
            running.remove(ended);
        }
        // Removes itself so a later run of the same transition does not report to this root.
        ended.removeListener(this);
    }

    private void removeListeners() {
        sceneRoot.getViewTreeObserver().removeOnPreDrawListener(this);
        sceneRoot.removeOnAttachStateChangeListener(this);
    }
}
