/*
 * Transition that groups child transitions and forwards settings, targets and value capture to
 * them. changeFlags records which settings were applied to the set, so addTransition can repeat
 * them on children added later. start either launches all children at once or chains them in list
 * order. A TransitionSetListener counts finished children and ends the set after the last one.
 */
package transition;

import android.animation.TimeInterpolator;
import android.transition.PathMotion;
import android.view.View;
import android.view.ViewGroup;

import values.TransitionValuesMaps;

import java.util.ArrayList;
import java.util.Iterator;

public class TransitionSet extends Transition {
    /**
     * Bit 1 marks an interpolator, 2 a matching reset, 4 a propagation and 8 a path motion, each
     * applied through this set.
     */
    public int changeFlags;
    /**
     * When true, all children start together; when false, each starts after the previous one ends.
     */
    public boolean playTogether;
    /**
     * Set when the first child starts and cleared when the last one ends, so the set's start is
     * notified once per run.
     */
    public boolean started;
    public ArrayList transitions;
    /**
     * Counts the children that are still running. start sets it and TransitionSetListener
     * decrements it.
     */
    public int unfinishedChildCount;

    public TransitionSet() {
        super();
        this.transitions = new ArrayList();
        this.playTogether = true;
        this.started = false;
        this.changeFlags = 0;
    }

    @Override
    public final void setPathMotion(PathMotion pathMotion) {
        this.pathMotion = pathMotion;
        // Children present now receive the path motion here, and bit 8 lets addTransition pass it
        // to later children.
        this.changeFlags |= 8;
        int count = this.transitions.size();
        int i;
        for (i = 0; i < count; ++i) {
            ((Transition) this.transitions.get(i)).setPathMotion(pathMotion);
        }
    }

    @Override
    public final void setInterpolator(TimeInterpolator interpolator) {
        // The flag bit is set even when the children list is null, so later children still receive
        // the interpolator.
        this.changeFlags |= 1;
        ArrayList children = this.transitions;
        if (children != null) {
            int count = children.size();
            int i;
            for (i = 0; i < count; ++i) {
                ((Transition) this.transitions.get(i)).setInterpolator(interpolator);
            }
        }

        this.interpolator = interpolator;
    }

    @Override
    public final void setPropagation(TransitionPropagation propagation) {
        super.setPropagation(propagation);
        this.changeFlags |= 4;
        if (this.transitions != null) {
            int i;
            for (i = 0; i < this.transitions.size(); ++i) {
                ((Transition) this.transitions.get(i)).setPropagation(propagation);
            }
        }
    }

    @Override
    public final void resetMatching() {
        // This set keeps no matching state of its own. The flag makes addTransition reset each
        // later child as well.
        this.changeFlags |= 2;
        int count = this.transitions.size();
        int i;
        for (i = 0; i < count; ++i) {
            ((Transition) this.transitions.get(i)).resetMatching();
        }
    }

    @Override
    public final void setStartDelay(long startDelay) {
        // Only the set's own delay is stored. createAnimators adds it to the children when
        // animators are built.
        this.startDelay = startDelay;
    }

    @Override
    public final String toStringIndented(String indent) {
        String result = super.toStringIndented(indent);
        int i;
        for (i = 0; i < this.transitions.size(); ++i) {
            StringBuilder builder = new StringBuilder();
            builder.append(result);
            builder.append("\n");
            // Each child is printed on its own line with two more spaces of indent, so indent ""
            // puts children at "  " and grandchildren at "    ".
            builder.append(((Transition) this.transitions.get(i)).toStringIndented(indent + "  "));
            result = builder.toString();
        }

        return result;
    }

    public final void addTransition(Transition transition) {
        this.transitions.add(transition);
        // The parent link is set before the child receives any inherited settings.
        transition.parent = this;
        long duration = this.duration;
        // A negative duration means none was set, and the child keeps its own. With a set duration
        // of 300, the child gets 300.
        if (duration >= 0) {
            transition.setDuration(duration);
        }

        // Settings made on the set before this child was added are applied in fixed order:
        // interpolator, matching reset, propagation, then path motion.
        if ((this.changeFlags & 1) != 0) {
            transition.setInterpolator(this.interpolator);
        }

        if ((this.changeFlags & 2) != 0) {
            transition.resetMatching();
        }

        if ((this.changeFlags & 4) != 0) {
            transition.setPropagation(this.propagation);
        }

        if ((this.changeFlags & 8) != 0) {
            transition.setPathMotion(this.pathMotion);
        }
    }

    @Override
    public final void addListener(TransitionListener listener) {
        super.addListener(listener);
    }

    @Override
    public final void addTarget(View target) {
        int i;
        for (i = 0; i < this.transitions.size(); ++i) {
            ((Transition) this.transitions.get(i)).addTarget(target);
        }

        // The target is added to every child and to the set's own targets.
        this.targets.add(target);
    }

    @Override
    public final void captureStartValues(TransitionValues values) {
        View view = values.view;
        // A view the set does not target is skipped. Otherwise each child that also targets the
        // view captures into the same values object and is listed in values.targetedTransitions.
        if (this.isValidTarget(view)) {
            Iterator iterator = this.transitions.iterator();
            while (iterator.hasNext()) {
                Object child = iterator.next();
                if (((Transition) child).isValidTarget(view)) {
                    ((Transition) child).captureStartValues(values);
                    values.targetedTransitions.add(((Transition) child));
                }
            }
        }
    }

    @Override
    public final void captureChildValues(TransitionValues values) {
        // Unlike start and end capture, child capture is forwarded to every child with no target
        // check.
        int count = this.transitions.size();
        int i;
        for (i = 0; i < count; ++i) {
            ((Transition) this.transitions.get(i)).captureChildValues(values);
        }
    }

    @Override
    public final void captureEndValues(TransitionValues values) {
        View view = values.view;
        if (this.isValidTarget(view)) {
            Iterator iterator = this.transitions.iterator();
            while (iterator.hasNext()) {
                Object child = iterator.next();
                if (((Transition) child).isValidTarget(view)) {
                    ((Transition) child).captureEndValues(values);
                    values.targetedTransitions.add(((Transition) child));
                }
            }
        }
    }

    @Override
    public final Transition clone() {
        // The copy gets its own new list of cloned children, each with its parent set to the copy.
        TransitionSet copy = (TransitionSet) super.clone();
        copy.transitions = new ArrayList();
        int count = this.transitions.size();
        int i;
        for (i = 0; i < count; ++i) {
            Transition child = ((Transition) this.transitions.get(i)).clone();
            copy.transitions.add(child);
            child.parent = copy;
        }

        return copy;
    }

    @Override
    public final void createAnimators(ViewGroup sceneRoot, TransitionValuesMaps startValues, TransitionValuesMaps endValues, ArrayList startValuesList, ArrayList endValuesList) {
        long startDelay = this.startDelay;
        int count = this.transitions.size();
        int i;
        for (i = 0; i < count; ++i) {
            Transition child = (Transition) this.transitions.get(i);
            // When playing together, every child gets the set's delay added. When sequential, only
            // the first child does. For example, a set delay of 100 and a child delay of 50 give
            // 150, and a child with no delay gets 100.
            if (startDelay > 0 && (this.playTogether || i == 0)) {
                long childDelay = child.startDelay;
                if (childDelay > 0) {
                    child.setStartDelay(startDelay + childDelay);
                } else {
                    child.setStartDelay(startDelay);
                }
            }

            child.createAnimators(sceneRoot, startValues, endValues, startValuesList, endValuesList);
        }
    }

    @Override
    public final void excludeTarget(View target) {
        // The exclusion applies to the set and is copied to every child.
        super.excludeTarget(target);
        int count = this.transitions.size();
        int i;
        for (i = 0; i < count; ++i) {
            ((Transition) this.transitions.get(i)).excludeTarget(target);
        }
    }

    @Override
    public final void removeListener(TransitionListener listener) {
        super.removeListener(listener);
    }

    @Override
    public final void removeTarget(View target) {
        int i;
        for (i = 0; i < this.transitions.size(); ++i) {
            ((Transition) this.transitions.get(i)).removeTarget(target);
        }

        this.targets.remove(target);
    }

    @Override
    public final void pauseRoot(ViewGroup root) {
        // The pause applies to the set's own state and then to each child.
        super.pauseRoot(root);
        int count = this.transitions.size();
        int i;
        for (i = 0; i < count; ++i) {
            ((Transition) this.transitions.get(i)).pauseRoot(root);
        }
    }

    @Override
    public final void start() {
        // An empty set still notifies start and then ends, so its listeners see a complete run.
        if (this.transitions.isEmpty()) {
            this.notifyStart();
            this.end();
        } else {
            // A new listener is created on each start and shared by all children of that run.
            TransitionSetListener listener = new TransitionSetListener(this);
            Iterator iterator = this.transitions.iterator();
            while (iterator.hasNext()) {
                ((Transition) iterator.next()).addListener(listener);
            }

            // The counter must be set before any child starts, because a child that ends right
            // away decrements it.
            this.unfinishedChildCount = this.transitions.size();
            if (!this.playTogether) {
                // Chain the children so each one starts after the previous one.
                int i = 1;
                while (i < this.transitions.size()) {
                    ((Transition) this.transitions.get(i - 1)).addListener(new StartNextListener(this, 2, ((Transition) this.transitions.get(i))));
                    i += 1;
                }

                Transition first = (Transition) this.transitions.get(0);
                if (first != null) {
                    first.start();
                }
            } else {
                Iterator startIterator = this.transitions.iterator();
                while (startIterator.hasNext()) {
                    ((Transition) startIterator.next()).start();
                }
            }
        }
    }

    @Override
    public final void setDuration(long duration) {
        this.duration = duration;
        // A negative duration is stored on the set but is not passed to the children.
        if (this.duration >= 0 && this.transitions != null) {
            int count = this.transitions.size();
            int i = 0;
            while (i < count) {
                ((Transition) this.transitions.get(i)).setDuration(duration);
                ++i;
            }
        }
    }
}
