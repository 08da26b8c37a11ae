/*
 * Base for runnable tasks that keep a mutable long time and a TaskContext as public fields.
 */
package app.dispatch;

import scheduling.TaskContext;

public abstract class DelayedTask implements Runnable {

    public long time;

    public TaskContext taskContext;

    public DelayedTask(long time, TaskContext taskContext) {
        this.time = time;
        this.taskContext = taskContext;
    }
}
