/*
 * Implements both TransitionListener calls as empty methods, so a subclass overrides only the one
 * it needs.
 */
package transition;

/** A TransitionListener that does nothing, for listeners that need only one of the calls. */
public class TransitionListenerAdapter implements TransitionListener {
    public TransitionListenerAdapter() {
    }

    @Override
    public void onTransitionStart() {
    }

    @Override
    public void onTransitionEnd(Transition transition) {
    }
}
