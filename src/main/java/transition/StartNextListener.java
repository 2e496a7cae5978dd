/*
 * Sits on one child of a sequential set. When that child ends, it starts next and detaches itself,
 * so each child triggers its successor only once.
 */
package transition;

/** Starts the next child of a sequential TransitionSet once the one before it ends. */
public final class StartNextListener extends TransitionListenerAdapter {
    public final TransitionSet transitionSet;
    public final int mode;
    public final Transition next;

    public StartNextListener(TransitionSet transitionSet, int mode, Transition next) {
        super();
        this.transitionSet = transitionSet;
        this.mode = mode;
        this.next = next;
    }

    @Override
    public final void onTransitionEnd(Transition transition) {
        next.start();
        transition.removeListener(this);
    }
}
