/*
 * Sends one onNativeProgress call over the activity's method channel with a task's received and
 * total bytes, its speed and an optional ETA. The values are captured at construction, while the
 * channel is read only when run executes; a null channel means nothing is sent.
 */
package app.channel;

import plugin.PluginHost;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import com.cyritia.celeste.MainActivity;

public final class ProgressEventTask implements Runnable {

    public final PluginHost owner;
    public final String taskId;
    public final long receivedBytes;
    public final long totalBytes;
    public final double speedBytesPerSec;
    /**
     * Boxed so it may be null; a null is passed into the map as is.
     */
    public final Integer etaSeconds;

    public ProgressEventTask(PluginHost owner, String taskId, long receivedBytes, long totalBytes, double speedBytesPerSec, Integer etaSeconds) {
        this.owner = owner;
        this.taskId = taskId;
        this.receivedBytes = receivedBytes;
        this.totalBytes = totalBytes;
        this.speedBytesPerSec = speedBytesPerSec;
        this.etaSeconds = etaSeconds;
    }

    @Override
    public final void run() {
        // owner.activity must be a MainActivity or this cast throws ClassCastException.
        MethodChannel channel = ((MainActivity) this.owner.activity).methodChannel;
        if (channel != null) {
            // The receiving side reads these fixed key names; mapOf keeps the insertion order
            // shown.
            Pair[] pairs = new Pair[5];
            pairs[0] = new Pair("taskId", this.taskId);
            pairs[1] = new Pair("receivedBytes", Long.valueOf(this.receivedBytes));
            pairs[2] = new Pair("totalBytes", Long.valueOf(this.totalBytes));
            pairs[3] = new Pair("speedBytesPerSec", Double.valueOf(this.speedBytesPerSec));
            pairs[4] = new Pair("etaSeconds", this.etaSeconds);
            channel.invokeMethod("onNativeProgress", MapsKt.mapOf(pairs), null);
        }
    }
}
