/*
 * Starts a delayed transition on a view hierarchy. beginDelayedTransition clones the given
 * transition, or the shared AutoTransition when none is given. It runs playTransition(sceneRoot,
 * true) on the clone and registers a DelayedTransitionListener for the root's attach-state and
 * pre-draw events. The static transitioningRoots list blocks a second start on the same root. A
 * per-thread, weakly held map records the running transitions for each root.
 */
package transition;

import android.util.ArrayMap;
import android.view.ViewGroup;

import info.acgknow.app.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class TransitionManager {
    public static final AutoTransition defaultTransition;
    /**
     * Each thread holds a WeakReference to a map from scene root to its list of running
     * transitions.
     */
    public static final ThreadLocal runningTransitions;
    public static final ArrayList transitioningRoots;
    static {
        defaultTransition = new AutoTransition();
        runningTransitions = new ThreadLocal();
        transitioningRoots = new ArrayList();
    }

    public static ArrayMap getRunningTransitions() {
        ArrayMap map;
        WeakReference reference = (WeakReference) runningTransitions.get();
        // If the map was never created or has been garbage-collected, a fresh empty map is made
        // and stored for this thread.
        if (reference == null || (map = (ArrayMap) reference.get()) == null) {
            map = new ArrayMap();
            runningTransitions.set(new WeakReference(map));
        }
        return map;
    }

    public static void beginDelayedTransition(ViewGroup sceneRoot, Transition transition) {
        // A root already in transitioningRoots makes this call return without any effect.
        if (TransitionManager.transitioningRoots.contains(sceneRoot)) {
            return;
        }
        // A root that has not yet been laid out is ignored.
        if (!sceneRoot.isLaidOut()) {
            return;
        }

        TransitionManager.transitioningRoots.add(sceneRoot);
        if (transition == null) {
            transition = TransitionManager.defaultTransition;
        }

        // The clone, not the passed instance, is played and handed to the listener, so the
        // caller's transition or the shared default is not bound to this root.
        Transition transitionClone = transition.clone();
        ArrayList runningList = (ArrayList) TransitionManager.getRunningTransitions().getOrDefault(sceneRoot, null);
        if (runningList != null && runningList.size() > 0) {
            Iterator iterator = runningList.iterator();
            while (iterator.hasNext()) {
                ((Transition) iterator.next()).excludeTarget(sceneRoot);
            }
        }

        if (transitionClone != null) {
            transitionClone.playTransition(sceneRoot, true);
        }

        // The root's current-scene tag is cleared.
        sceneRoot.setTag(R.id.transition_current_scene, null);
        if (transitionClone != null) {
            DelayedTransitionListener listener = new DelayedTransitionListener(sceneRoot, transitionClone);
            sceneRoot.addOnAttachStateChangeListener(listener);
            sceneRoot.getViewTreeObserver().addOnPreDrawListener(listener);
        }
    }
}
