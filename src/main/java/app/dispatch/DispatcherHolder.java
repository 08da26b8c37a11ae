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

    /** The shared dispatcher lives as long as the process. */
    @Override
    public void close() {
        throw new UnsupportedOperationException("The shared dispatcher cannot be closed");
    }
}
