package app.dispatch;

import java.util.concurrent.Executor;

/** The shared TaskDispatcher and its queue. */
public final class DispatcherHolder extends TaskDispatcher {

    public static final DispatcherHolder INSTANCE = new DispatcherHolder();

    private DispatcherHolder() {
        queue = new TaskQueue("CelesteDispatcher", Math.max(2, Runtime.getRuntime().availableProcessors()));
    }

    @Override
    public Executor getExecutor() {
        return queue.executor;
    }

    /** Stops the queue's threads once the blocks already handed to it have run. */
    @Override
    public void close() {
        queue.executor.shutdown();
    }
}
