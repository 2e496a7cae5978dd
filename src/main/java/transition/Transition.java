/*
 * Gives each subclass a two-phase protocol. playTransition with start true walks the view tree and
 * records values through captureStartValues. A later call with start false records end values,
 * pairs views across both snapshots and asks createAnimator for each pair. The animators gathered
 * are then started together, and runningAnimators counts them down until end notifies the
 * listeners. Capture is filtered by targets and excluded targets. The timing fields override an
 * animator's own only when they are set.
 */
package transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.transition.PathMotion;
import android.view.View;
import android.view.ViewGroup;

import values.TransitionValuesMaps;

import java.util.ArrayList;
import java.util.Map;

/**
 * The base of the transitions: captures values of the views under a scene root before and after a
 * layout change, then creates one animator for each view that changed and runs them.
 */
public abstract class Transition extends AnimatorListenerAdapter implements Cloneable {
    /**
     * -1 means unset for both duration and startDelay. start applies only values of 0 or more.
     */
    public long duration = -1;
    public long startDelay = -1;
    public TimeInterpolator interpolator;
    public PathMotion pathMotion;
    public TransitionPropagation propagation;
    public TransitionSet parent;
    public ArrayList<View> targets = new ArrayList<>();
    public ArrayList<View> excludedTargets = new ArrayList<>();
    public ArrayList<TransitionListener> listeners = new ArrayList<>();
    public ArrayList<Animator> animators = new ArrayList<>();
    public TransitionValuesMaps startValues = new TransitionValuesMaps();
    public TransitionValuesMaps endValues = new TransitionValuesMaps();
    public ViewGroup sceneRoot;
    /**
     * The number of animators still running. end fires when it reaches zero.
     */
    public int runningAnimators;

    public abstract void captureStartValues(TransitionValues values);

    public abstract void captureEndValues(TransitionValues values);

    /** The animator for one view between its start and end values (either may be null), or null. */
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues start, TransitionValues end) {
        return null;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setStartDelay(long startDelay) {
        this.startDelay = startDelay;
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setPathMotion(PathMotion pathMotion) {
        this.pathMotion = pathMotion;
    }

    public void setPropagation(TransitionPropagation propagation) {
        this.propagation = propagation;
    }

    /** Forgets the values captured so far. */
    public void resetMatching() {
        startValues = new TransitionValuesMaps();
        endValues = new TransitionValuesMaps();
    }

    public void addTarget(View target) {
        targets.add(target);
    }

    public void removeTarget(View target) {
        targets.remove(target);
    }

    public void excludeTarget(View target) {
        excludedTargets.add(target);
    }

    /** Not excluded, and one of the targets when there are any. */
    public boolean isValidTarget(View view) {
        // Exclusion wins: a view both targeted and excluded is never captured. An empty target
        // list lets every view qualify.
        return !excludedTargets.contains(view) && (targets.isEmpty() || targets.contains(view));
    }

    public void addListener(TransitionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TransitionListener listener) {
        listeners.remove(listener);
    }

    public void captureChildValues(TransitionValues values) {
        // Propagation sees only views that recorded something, so an empty capture does not affect
        // its delays.
        if (propagation != null && !values.values.isEmpty()) {
            propagation.captureValues(values);
        }
    }

    /**
     * Captures the start (start true) or the end values of the hierarchy under root; after the end
     * values, creates and starts the animators.
     */
    public void playTransition(ViewGroup root, boolean start) {
        sceneRoot = root;
        if (start) {
            // Only the phase being captured is reset, so the start values survive until the end
            // call.
            startValues = new TransitionValuesMaps();
        } else {
            endValues = new TransitionValuesMaps();
        }
        captureHierarchy(root, start);
        if (start) {
            return;
        }
        ArrayList<TransitionValues> startList = new ArrayList<>();
        ArrayList<TransitionValues> endList = new ArrayList<>();
        // Views seen at the start are paired with their end values, or with null if they are gone
        // by the end. The second loop adds views that appear only at the end, with a null start.
        for (Map.Entry<View, TransitionValues> entry : startValues.viewValues.entrySet()) {
            startList.add(entry.getValue());
            endList.add(endValues.viewValues.get(entry.getKey()));
        }
        for (Map.Entry<View, TransitionValues> entry : endValues.viewValues.entrySet()) {
            if (!startValues.viewValues.containsKey(entry.getKey())) {
                startList.add(null);
                endList.add(entry.getValue());
            }
        }
        createAnimators(root, startValues, endValues, startList, endList);
        start();
    }

    /**
     * Every view gets an entry even when it is not a valid target. The targetedTransitions mark is
     * what later tells captured views from the rest.
     */
    private void captureHierarchy(View view, boolean start) {
        TransitionValues values = new TransitionValues(view);
        if (isValidTarget(view)) {
            if (start) {
                captureStartValues(values);
            } else {
                captureEndValues(values);
            }
            values.targetedTransitions.add(this);
            captureChildValues(values);
        }
        (start ? startValues : endValues).viewValues.put(view, values);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                captureHierarchy(group.getChildAt(i), start);
            }
        }
    }

    public void createAnimators(ViewGroup sceneRoot, TransitionValuesMaps startValues, TransitionValuesMaps endValues,
                                ArrayList startValuesList, ArrayList endValuesList) {
        for (int i = 0; i < startValuesList.size(); i++) {
            TransitionValues start = (TransitionValues) startValuesList.get(i);
            TransitionValues end = (TransitionValues) endValuesList.get(i);
            // Entries this transition did not capture count as absent. A pair with both sides
            // absent produces no animator.
            if (start != null && !start.targetedTransitions.contains(this)) {
                start = null;
            }
            if (end != null && !end.targetedTransitions.contains(this)) {
                end = null;
            }
            Animator animator = start == null && end == null ? null : createAnimator(sceneRoot, start, end);
            if (animator != null) {
                if (propagation != null) {
                    // The delay comes from the end values when present, otherwise from the start
                    // values.
                    animator.setStartDelay(propagation.getStartDelay(end != null ? end : start));
                }
                animators.add(animator);
            }
        }
    }

    /** Runs the animators: the listeners hear the start, and the end once the last one is done. */
    public void start() {
        notifyStart();
        // The count is set before any animator starts, so an animator that ends immediately cannot
        // reach zero early.
        runningAnimators = animators.size();
        // With nothing to animate, listeners hear the start and then the end at once.
        if (runningAnimators == 0) {
            end();
            return;
        }
        // Iterates over a copy so that changes to animators during the loop do not disturb it.
        for (Animator animator : new ArrayList<>(animators)) {
            if (duration >= 0) {
                animator.setDuration(duration);
            }
            if (startDelay >= 0) {
                // The transition's delay adds to any delay propagation already set: 100 ms here
                // plus a propagated 40 ms starts after 140 ms.
                animator.setStartDelay(startDelay + animator.getStartDelay());
            }
            if (interpolator != null) {
                animator.setInterpolator(interpolator);
            }
            animator.addListener(this);
            animator.start();
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Removed first so that reusing the animator later does not count this transition down
        // again.
        animation.removeListener(this);
        if (--runningAnimators == 0) {
            end();
        }
    }

    public void notifyStart() {
        for (TransitionListener listener : new ArrayList<>(listeners)) {
            listener.onTransitionStart();
        }
    }

    public void end() {
        // Iterates over a copy so a listener can remove itself during the callback, as
        // DelayedTransitionListener and StartNextListener do.
        for (TransitionListener listener : new ArrayList<>(listeners)) {
            listener.onTransitionEnd(this);
        }
    }

    /** Pauses the running animators of this transition under root. */
    public void pauseRoot(ViewGroup root) {
        // Only the root this transition last played on is affected. Animators that are not running
        // are left alone.
        if (root == sceneRoot) {
            for (Animator animator : animators) {
                if (animator.isRunning()) {
                    animator.pause();
                }
            }
        }
    }

    @Override
    public Transition clone() {
        try {
            // super.clone copies fields shallowly, so the lists are replaced: targets and
            // listeners are copied, while animators and captured values start empty.
            Transition copy = (Transition) super.clone();
            copy.targets = new ArrayList<>(targets);
            copy.excludedTargets = new ArrayList<>(excludedTargets);
            copy.listeners = new ArrayList<>(listeners);
            copy.animators = new ArrayList<>();
            copy.startValues = new TransitionValuesMaps();
            copy.endValues = new TransitionValuesMaps();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public String toStringIndented(String indent) {
        // A Fade with duration 300 and no delay, at indent '  ', gives '  Fade dur(300)'.
        return indent + getClass().getSimpleName() + (duration >= 0 ? " dur(" + duration + ")" : "")
                + (startDelay >= 0 ? " dly(" + startDelay + ")" : "");
    }
}
