package jobs;

/** A job of the registry: its current step, and what runs when it changes. */
public final class Job {

    public JobStep current;
    public final Runnable onChange;

    public Job(Runnable onChange) {
        this.onChange = onChange;
    }
}
