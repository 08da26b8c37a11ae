package core;

import java.util.HashMap;
import java.util.HashSet;

import jobs.Job;

/** Jobs waiting and running, and the steps registered by key. */
public final class JobRegistry {

    public final HashSet<Job> pending = new HashSet<>();
    public final HashSet<Job> active = new HashSet<>();
    public final HashMap<Object, Object> byKey = new HashMap<>();

    /** Hands the job the registry's change: its onChange runs. */
    public void dispatch(Job job) {
        job.onChange.run();
    }
}
