/*
 * Lets a transition record values for each view, then work out each view's start delay from them.
 */
package transition;

/** Spreads the start of a transition's animators over the views, by the values it captures. */
public interface TransitionPropagation {
    void captureValues(TransitionValues values);

    long getStartDelay(TransitionValues values);
}
