package tasks;

/** Carries the handler that a CallbackTask reports to. */
public final class TaskOwner {

    public final Object handler;

    public TaskOwner(Object handler) {
        this.handler = handler;
    }
}
