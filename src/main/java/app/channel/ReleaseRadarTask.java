/*
 * Runs one of two steps for the headless release-radar job service, chosen by mode: 0 is the
 * safety timeout, which calls finishJob with false, and any other value releases the job's timeout
 * callback, method channel and Flutter engine.
 */
package app.channel;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import android.util.Log;

import com.cyritia.celeste.ReleaseRadarJobService;

public final class ReleaseRadarTask implements Runnable {

    public final int mode;
    public final ReleaseRadarJobService service;

    public ReleaseRadarTask(ReleaseRadarJobService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Safety timeout for the headless sync
                Log.w("ReleaseRadarJobService", "Headless sync safety timeout reached; destroying engine");
                service.finishJob(false);
                return;
            }
            default: {
                // Tears down the timeout, the method channel and the headless engine
                ReleaseRadarTask timeoutTask = service.timeoutTask;
                if (timeoutTask != null) {
                    // Removing the pending timeout first keeps it from firing after teardown has
                    // finished.
                    service.mainHandler.removeCallbacks(timeoutTask);
                }
                service.timeoutTask = null;
                MethodChannel channel = service.methodChannel;
                if (channel != null) {
                    // The handler is detached before the engine is destroyed, so no call reaches
                    // it during teardown.
                    channel.setMethodCallHandler(null);
                }
                service.methodChannel = null;
                try {
                    FlutterEngine engine = service.flutterEngine;
                    if (engine != null) {
                        engine.destroy();
                    }
                } catch (Exception e) {
                    Log.w("ReleaseRadarJobService", "FlutterEngine destroy notice", e);
                } finally {
                    // Runs in finally so the engine and jobParams are cleared even when destroy
                    // throws; with jobParams null, a later JobFinishTask skips jobFinished.
                    service.flutterEngine = null;
                    service.jobParams = null;
                }
                return;
            }
        }
    }
}
