package app.dispatch;

import context.CoroutineContext;

import coroutines.ExecutorDispatcher;

/**
 * An [ExecutorDispatcher] that hands every block to its [queue] with
 * [DispatcherContexts.defaultContext].
 */
public abstract class TaskDispatcher extends ExecutorDispatcher {

    public TaskQueue queue;

    @Override
    public final void dispatch(CoroutineContext context, Runnable block) {
        // The caller's context is ignored; every block is queued with the default context.
        queue.enqueue(block, DispatcherContexts.defaultContext);
    }
}
