package com.cyritia.celeste;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import app.channel.JobFinishTask;
import app.channel.ReleaseRadarTask;

/**
 * The periodic release-radar refresh (job 94201): starts a headless engine whose Dart side runs
 * the sync and says when it is done on its channel; a safety timeout ends a sync that never says so.
 */
public class ReleaseRadarJobService extends JobService {

    public static final String HEADLESS_CHANNEL = "com.cyritia.celeste/release_radar_headless";
    public static final long SAFETY_TIMEOUT_MS = 9 * 60 * 1000L;

    public JobParameters jobParams;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ReleaseRadarTask timeoutTask;
    public MethodChannel methodChannel;
    public FlutterEngine flutterEngine;

    @Override
    public boolean onStartJob(JobParameters params) {
        jobParams = params;
        flutterEngine = new FlutterEngine("releaseRadarHeadlessSync");
        methodChannel = new MethodChannel(flutterEngine, HEADLESS_CHANNEL);
        methodChannel.setMethodCallHandler((call, result) -> {
            if ("syncComplete".equals(call.method)) {
                result.success(Boolean.TRUE);
                finishJob(false);
            } else {
                result.notImplemented();
            }
        });
        timeoutTask = new ReleaseRadarTask(this, 0);
        mainHandler.postDelayed(timeoutTask, SAFETY_TIMEOUT_MS);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        completeJob();
        return false;
    }

    /** Tears down the timeout, the channel and the engine. */
    public void completeJob() {
        new ReleaseRadarTask(this, 1).run();
    }

    public void finishJob(boolean wantsReschedule) {
        mainHandler.post(new JobFinishTask(this, wantsReschedule));
    }
}
