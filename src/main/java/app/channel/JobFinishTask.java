/*
 * Completes a release-radar job on the service, then reports it finished to the system with the
 * stored reschedule flag, when parameters are still held.
 */
package app.channel;

import android.app.job.JobParameters;

import com.cyritia.celeste.ReleaseRadarJobService;

public final class JobFinishTask implements Runnable {
    public final ReleaseRadarJobService service;
    public final boolean wantsReschedule;

    public JobFinishTask(ReleaseRadarJobService service, boolean wantsReschedule) {
        this.service = service;
        this.wantsReschedule = wantsReschedule;
    }

    @Override
    public final void run() {
        // Read before completeJob runs, so the later check uses the parameters held when this task
        // started.
        JobParameters jobParameters = service.jobParams;
        service.completeJob();
        if (jobParameters != null) {
            service.jobFinished(jobParameters, this.wantsReschedule);
        }
    }
}
