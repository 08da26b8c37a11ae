package app.channel;

import plugin.PluginHost;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import com.cyritia.celeste.MainActivity;

/**
 * Reports a notification action (kind 0) or a native error (kind 1) over the
 * activity's method channel.
 */
public final class NotificationActionTask implements Runnable {

    public final PluginHost owner;
    public final String value;
    public final Object extra;
    public final int kind;

    /**
     * Kind 0: value holds the action name and extra the task id string.
     */
    public NotificationActionTask(PluginHost owner, String action, String taskId) {
        this.kind = 0;
        this.owner = owner;
        this.value = action;
        this.extra = taskId;
    }

    /**
     * Kind 1: value holds the error text and extra the DownloadTask, whose taskId is sent.
     */
    public NotificationActionTask(PluginHost owner, DownloadTask task, String error) {
        this.kind = 1;
        this.owner = owner;
        this.value = error;
        this.extra = task;
    }

    @Override
    public final void run() {
        // Any kind other than 0 is handled as an error, so extra must then be a DownloadTask.
        switch (this.kind) {
            case 0: {
                String taskId = (String) this.extra;
                // owner.activity must be a MainActivity or this throws; with no channel yet, the
                // event is dropped, not queued.
                MethodChannel channel = ((MainActivity) this.owner.activity).methodChannel;
                if (channel != null) {
                    // No result callback is passed, so the receiver's reply is not observed.
                    channel.invokeMethod("onNotificationAction",
                            MapsKt.mapOf(new Pair("action", this.value), new Pair("taskId", taskId)), null);
                }
                break;
            }
            default: {
                String taskId = ((DownloadTask) this.extra).taskId;
                MethodChannel channel = ((MainActivity) this.owner.activity).methodChannel;
                if (channel != null) {
                    Pair[] pairs = new Pair[3];
                    pairs[0] = new Pair("taskId", taskId);
                    pairs[1] = new Pair("error", this.value);
                    // Errors reported here always carry isCancelled false.
                    pairs[2] = new Pair("isCancelled", Boolean.FALSE);
                    channel.invokeMethod("onNativeError", MapsKt.mapOf(pairs), null);
                }
            }
        }
    }
}
