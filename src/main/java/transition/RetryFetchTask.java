package transition;

/** A TransitionListener that does nothing, for listeners that need only one of the calls. */
public class RetryFetchTask implements TransitionListener {
    public RetryFetchTask() {
    }

    @Override
    public void onTransitionStart() {
    }

    @Override
    public void onTransitionEnd(CacheWriteTask transition) {
    }
}
