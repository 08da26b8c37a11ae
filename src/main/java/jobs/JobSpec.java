package jobs;

/** What a step is bound to; a retained spec keeps its step's key registered once the job runs. */
public final class JobSpec {

    private final boolean retained;

    public JobSpec(boolean retained) {
        this.retained = retained;
    }

    public boolean isRetained() {
        return retained;
    }
}
