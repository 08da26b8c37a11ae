/*
 * Exercises the release radar's background refresh through the stub Flutter engine and
 * Robolectric's job scheduler. One test schedules and cancels the periodic job through the
 * release_radar channel. The other three run a job through host and end it in one of three ways:
 * the Dart side's syncComplete call, the safety timeout, or onStopJob. After each ending they
 * check that the engine is destroyed and the service's references are cleared.
 */
package com.cyritia.celeste;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;

import app.channel.ReleaseRadarTask;

import examples.Host;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReleaseRadarTest extends AppTestBase {

    /**
     * Reads the job straight from the scheduler under the id 94201, so the service must schedule
     * under that id for these asserts to find it.
     */
    private JobInfo pending() {
        return ((JobScheduler) Host.app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(94201);
    }

    @Test
    public void schedulesAPersistedNetworkJobAndCancelsIt() {
        host.launch();
        assertEquals(Boolean.TRUE, call("release_radar", "schedulePeriodicRefresh", Map.of("intervalMinutes", 5)));
        JobInfo job = pending();
        assertTrue(job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        // Asking for 5 minutes still yields a 15-minute interval in what the scheduler keeps.
        assertEquals(15 * 60_000L, job.getIntervalMillis());
        assertEquals(ReleaseRadarJobService.class.getName(), job.getService().getClassName());
        assertEquals(Boolean.TRUE, call("release_radar", "isScheduled", null));

        // With no arguments the interval falls back to 6 hours, and the rescheduled job replaces
        // the earlier one under the same id.
        call("release_radar", "schedulePeriodicRefresh", null);
        assertEquals(6 * 60 * 60_000L, pending().getIntervalMillis());
        assertEquals(Boolean.TRUE, call("release_radar", "cancelPeriodicRefresh", null));
        assertEquals(Boolean.FALSE, call("release_radar", "isScheduled", null));
    }

    @Test
    public void theDartSideEndsTheRunWhenTheSyncIsDone() {
        host.launch();
        ReleaseRadarJobService service = host.runJob();
        FlutterEngine engine = service.flutterEngine;
        assertFalse(engine.destroyed);
        ReleaseRadarTask timeout = service.timeoutTask;
        assertTrue(service.mainHandler.hasCallbacks(timeout));
        // The stub engine looks up the newest live channel of that name, so this reaches the
        // running job's engine as a Dart call would.
        assertEquals(Boolean.TRUE, FlutterEngine.channel(ReleaseRadarJobService.HEADLESS_CHANNEL).send("syncComplete", null).value);
        // Teardown is checked only after pumping, so the test expects it to happen after the reply
        // returns rather than inside the handler.
        host.pump();
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertTrue(engine.destroyed);
        assertNull(engine.channels.get(ReleaseRadarJobService.HEADLESS_CHANNEL).handler);
        assertNull(service.timeoutTask);
        assertNull(service.jobParams);
        assertFalse(service.mainHandler.hasCallbacks(timeout));
    }

    @Test
    public void theSafetyTimeoutEndsARunThatNeverSaysDone() {
        ReleaseRadarJobService service = host.runJob();
        FlutterEngine engine = service.flutterEngine;
        // Idling to one second short of the timeout and then one second more lands exactly on
        // SAFETY_TIMEOUT_MS.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ReleaseRadarJobService.SAFETY_TIMEOUT_MS - 1000));
        assertFalse(shadowOf(service).getIsJobFinished());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertTrue(engine.destroyed);
        assertNull(service.methodChannel);
    }

    @Test
    public void stoppingTheJobTearsItDown() {
        ReleaseRadarJobService service = host.runJob();
        FlutterEngine engine = service.flutterEngine;
        // False tells the scheduler not to reschedule this run.
        assertFalse(service.onStopJob(service.jobParams));
        assertTrue(engine.destroyed);
        assertNull(service.timeoutTask);
        assertNull(service.flutterEngine);
    }
}
