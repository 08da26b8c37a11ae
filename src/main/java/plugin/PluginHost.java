/*
 * Receives event maps from the download service and posts one task per event to the service's
 * main-thread handler, chosen by the type field. Progress, paused, error and notification-action
 * events go to tasks built with this host, and canceled goes to one bound to the activity.
 * Completed goes straight to the activity's downloads channel. endOfStream detaches the host from
 * the service.
 */
package plugin;

import android.os.Handler;

import app.channel.DownloadTask;
import app.channel.NotificationActionTask;
import app.channel.PausedEventTask;
import app.channel.ProgressEventTask;
import app.secure.storage.TaskRunnable;

import bridge.DownloadEventSink;

import com.cyritia.celeste.CelesteDownloadForegroundService;
import com.cyritia.celeste.MainActivity;

import core.Binding;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

/**
 * The app's download event sink: turns each event of the service into its task on the main thread,
 * which calls into Dart on the activity's downloads channel.
 */
public final class PluginHost implements DownloadEventSink {

    public final Object activity;

    public PluginHost(Object activity) {
        this.activity = activity;
    }

    @Override
    public void success(Object event) {
        Map map = (Map) event;
        String type = (String) map.get("type");
        String taskId = (String) map.get("taskId");
        Handler handler = CelesteDownloadForegroundService.mainHandler;
        // String.valueOf turns a missing type into "null", which falls to default like any unknown
        // type and is ignored.
        switch (String.valueOf(type)) {
            case "progress":
                // Byte counts and speed are read through Number, so an Integer or a Long both
                // work; etaSeconds stays an Integer and may be null.
                handler.post(new ProgressEventTask(this, taskId, ((Number) map.get("receivedBytes")).longValue(),
                        ((Number) map.get("totalBytes")).longValue(), ((Number) map.get("speedBytesPerSec")).doubleValue(),
                        (Integer) map.get("etaSeconds")));
                return;
            case "paused":
                handler.post(new PausedEventTask(this, taskId, ((Number) map.get("receivedBytes")).longValue()));
                return;
            case "canceled":
                handler.post(new TaskRunnable(3, new Binding(activity), taskId));
                return;
            case "error": {
                // Only the task id is known for an error, so the other DownloadTask fields are
                // empty and the size is 0.
                DownloadTask task = new DownloadTask(taskId, "", "", "", "", Collections.emptyMap(), Collections.emptyList(),
                        Collections.emptyMap(), 0L);
                handler.post(new NotificationActionTask(this, task, (String) map.get("error")));
                return;
            }
            case "pause":
            case "cancel":
            case "pauseAll":
            case "cancelAll":
                handler.post(new NotificationActionTask(this, type, taskId));
                return;
            case "completed": {
                // A copy is posted without type, so later changes to the event map do not reach
                // the Dart call.
                HashMap<String, Object> arguments = new HashMap<>(map);
                arguments.remove("type");
                handler.post(() -> {
                    MethodChannel channel = ((MainActivity) activity).methodChannel;
                    // After the activity's onDestroy the channel is null and the event is dropped.
                    if (channel != null) {
                        channel.invokeMethod("onNativeCompleted", arguments, null);
                    }
                });
                return;
            }
            default:
        }
    }

    /** The Dart side's stream is closed: later events are stored for it instead. */
    @Override
    public void endOfStream() {
        // Another sink installed in the meantime is left in place.
        if (CelesteDownloadForegroundService.eventSink == this) {
            CelesteDownloadForegroundService.eventSink = null;
        }
    }
}
