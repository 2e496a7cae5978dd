/*
 * Listener shared by all children of one TransitionSet run. The first child start notifies the
 * set's start once. Each child end decrements unfinishedChildCount and ends the set when the count
 * reaches zero.
 */
package transition;

public final class TransitionSetListener extends TransitionListenerAdapter {
    public final TransitionSet transitionSet;

    public TransitionSetListener(TransitionSet transitionSet) {
        super();
        this.transitionSet = transitionSet;
    }

    @Override
    public final void onTransitionStart() {
        TransitionSet set = this.transitionSet;
        if (!set.started) {
            set.notifyStart();
            set.started = true;
        }
    }

    @Override
    public final void onTransitionEnd(Transition transition) {
        TransitionSet set = this.transitionSet;
        int remaining = set.unfinishedChildCount - 1;
        set.unfinishedChildCount = remaining;
        // With three children the count goes 2, 1, 0. At 0, started is reset, so the next run of
        // the set notifies its start again.
        if (remaining == 0) {
            set.started = false;
            set.end();
        }

        // The listener removes itself from the finished child, because each start adds a fresh
        // listener and an old one would otherwise count the child a second time.
        transition.removeListener(this);
    }
}
