/*
 * Stand-in for the Flutter engine (the engine and the Dart side can't be had here). It holds the
 * channels made on it by name, records each call the app makes into Dart and prints it, and destroy
 * clears the channels' handlers. Live engines are listed so the Dart side can find a
 * channel by name.
 */
package io.flutter.embedding.engine;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FlutterEngine {

    public static final List<FlutterEngine> live = Collections.synchronizedList(new ArrayList<>());

    public final String entrypoint;
    public final Map<String, MethodChannel> channels = new LinkedHashMap<>();
    public final List<MethodCall> toDart = Collections.synchronizedList(new ArrayList<>());
    public boolean destroyed;

    public FlutterEngine(String entrypoint) {
        this.entrypoint = entrypoint;
        live.add(this);
        System.out.println("engine started: " + entrypoint);
    }

    public final void toDart(String channel, MethodCall call) {
        toDart.add(call);
        System.out.println("dart <- " + channel + " " + call.method + " " + call.arguments);
    }

    public final void destroy() {
        for (MethodChannel channel : channels.values()) {
            channel.setMethodCallHandler(null);
        }
        destroyed = true;
        live.remove(this);
        System.out.println("engine destroyed: " + entrypoint);
    }

    /** The newest live channel of that name, or null. */
    public static MethodChannel channel(String name) {
        synchronized (live) {
            for (int i = live.size() - 1; i >= 0; i--) {
                MethodChannel channel = live.get(i).channels.get(name);
                if (channel != null) {
                    return channel;
                }
            }
        }
        return null;
    }
}
