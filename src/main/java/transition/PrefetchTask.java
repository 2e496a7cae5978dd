package transition;

/** Starts the next child of a sequential TransitionSet once the one before it ends. */
public final class PrefetchTask extends RetryFetchTask {
    public final TransitionSet transitionSet;
    public final int mode;
    public final CacheWriteTask next;

    public PrefetchTask(TransitionSet transitionSet, int mode, CacheWriteTask next) {
        super();
        this.transitionSet = transitionSet;
        this.mode = mode;
        this.next = next;
    }

    @Override
    public final void onTransitionEnd(CacheWriteTask transition) {
        next.start();
        transition.removeListener(this);
    }
}
