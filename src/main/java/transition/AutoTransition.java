/*
 * Builds a sequential set of three children, so each starts only after the previous one ends.
 */
package transition;

/** The default transition: fades out what disappears, moves and resizes, then fades in what appears. */
public class AutoTransition extends TransitionSet {
    public AutoTransition() {
        super();
        this.playTogether = false;
        addTransition(new Fade(Fade.OUT));
        addTransition(new ChangeBounds());
        addTransition(new Fade(Fade.IN));
    }
}
