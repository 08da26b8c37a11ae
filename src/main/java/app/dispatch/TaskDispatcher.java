package app.dispatch;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.ExecutorCoroutineDispatcher;

/**
 * An [ExecutorCoroutineDispatcher] that hands every block to its [queue] with
 * [DispatcherContexts.defaultContext].
 */
public abstract class TaskDispatcher extends ExecutorCoroutineDispatcher {

    public TaskQueue queue;

    @Override
    public final void dispatch(CoroutineContext context, Runnable block) {
        // The caller's context is ignored; every block is queued with the default context.
        queue.enqueue(block, DispatcherContexts.defaultContext);
    }
}
