/*
 * Sends one onNativePaused call over the activity's method channel, carrying a task id and its
 * received byte count. Both values are fixed at construction, and run sends nothing if the channel
 * is null.
 */
package app.channel;

import plugin.PluginHost;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import com.cyritia.celeste.MainActivity;

public final class PausedEventTask implements Runnable {

    public final PluginHost owner;
    public final String taskId;
    public final long receivedBytes;

    public PausedEventTask(PluginHost owner, String taskId, long receivedBytes) {
        this.owner = owner;
        this.taskId = taskId;
        this.receivedBytes = receivedBytes;
    }

    @Override
    public final void run() {
        // owner.activity must be a MainActivity or this cast throws ClassCastException.
        MethodChannel channel = ((MainActivity) this.owner.activity).methodChannel;
        if (channel != null) {
            Pair[] pairs = new Pair[2];
            pairs[0] = new Pair("taskId", this.taskId);
            // Boxed as a Long so it can go into the map.
            pairs[1] = new Pair("receivedBytes", Long.valueOf(this.receivedBytes));
            channel.invokeMethod("onNativePaused", MapsKt.mapOf(pairs), null);
        }
    }
}
