package scheduling;

/** The tag a dispatched task carries: which dispatcher handed it to the queue. */
public final class TaskContext {

    public final String name;

    public TaskContext(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
