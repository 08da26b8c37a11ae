package app.dispatch;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineDispatcher;

/**
 * A [CoroutineDispatcher] that hands every block to the queue of the shared [TaskDispatcher]
 * with [DispatcherContexts.unconfinedContext].
 */
public final class UnconfinedDispatcher extends CoroutineDispatcher {

    public static final UnconfinedDispatcher INSTANCE = new UnconfinedDispatcher();

    @Override
    public final void dispatch(CoroutineContext context, Runnable block) {
        // Uses the shared dispatcher's queue and ignores the caller's context; only the unconfined
        // context tag differs.
        DispatcherHolder.INSTANCE.queue.enqueue(block, DispatcherContexts.unconfinedContext);
    }
}
