/*
 * Callbacks a transition makes to its listeners as it starts and ends.
 */
package transition;

/** Hears a transition start and end. */
public interface TransitionListener {
    void onTransitionStart();

    void onTransitionEnd(Transition transition);
}
