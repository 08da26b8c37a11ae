package app.dispatch;

import scheduling.TaskContext;

/** The tags that the two dispatchers put on their tasks. */
public final class DispatcherContexts {

    public static final TaskContext defaultContext = new TaskContext("default");
    public static final TaskContext unconfinedContext = new TaskContext("unconfined");

    private DispatcherContexts() {
    }
}
