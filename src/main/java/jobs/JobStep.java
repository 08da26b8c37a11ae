package jobs;

import core.Binding;

/** One step of a job: the action it runs, the spec it is bound to, and its key in the registry. */
public final class JobStep {

    public final Runnable action;
    public final Binding binding;
    private final Object key;

    public JobStep(Object key, Runnable action, Binding binding) {
        this.key = key;
        this.action = action;
        this.binding = binding;
    }

    public Object key() {
        return key;
    }
}
