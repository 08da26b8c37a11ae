/*
 * Wraps a Runnable as a DelayedTask that runs it and then touches its TaskContext, with a debug
 * string naming the block.
 */
package app.dispatch;

import scheduling.TaskContext;

import kotlinx.coroutines.DebugStringsKt;

/** A [DelayedTask] that invokes the [block] lambda when run. */
public final class RunnableTask extends DelayedTask {

    public final Runnable block;

    public RunnableTask(
                   Runnable block,
                   long time,
                   TaskContext taskContext) {
        super(time, taskContext);
        this.block = block;
    }

    @Override
    public final void run() {
        try {
            block.run();
        } finally {
            // Runs even when block throws; it dereferences taskContext, so a null context raises
            // NullPointerException here.
            taskContext.getClass();
        }
    }

    @Override
    public final String toString() {
        // Shows the block's simple class name and hex address, then time and context.
        return "Task[" + block.getClass().getSimpleName() + "@" + DebugStringsKt.getHexAddress(block) + ", " + time + ", " + taskContext + "]";
    }
}
