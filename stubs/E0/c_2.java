/*
 * Stand-in for the Flutter engine (the engine and the Dart side can't be had here). It holds the
 * channels made on it by name, records each call the app makes into Dart and prints it, and a =
 * destroy clears the channels' handlers. Live engines are listed so the Dart side can find a
 * channel by name.
 */
package E0;

import O0.m_2;
import O0.p_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class c_2 {

    public static final List<c_2> live = Collections.synchronizedList(new ArrayList<>());

    public final String entrypoint;
    public final Map<String, p_2> channels = new LinkedHashMap<>();
    public final List<m_2> toDart = Collections.synchronizedList(new ArrayList<>());
    public boolean destroyed;

    public c_2(String entrypoint) {
        this.entrypoint = entrypoint;
        live.add(this);
        System.out.println("engine started: " + entrypoint);
    }

    public final void toDart(String channel, m_2 call) {
        toDart.add(call);
        System.out.println("dart <- " + channel + " " + call.a + " " + call.b);
    }

    public final void a() {
        for (p_2 channel : channels.values()) {
            channel.b(null);
        }
        destroyed = true;
        live.remove(this);
        System.out.println("engine destroyed: " + entrypoint);
    }

    /** The newest live channel of that name, or null. */
    public static p_2 channel(String name) {
        synchronized (live) {
            for (int i = live.size() - 1; i >= 0; i--) {
                p_2 channel = live.get(i).channels.get(name);
                if (channel != null) {
                    return channel;
                }
            }
        }
        return null;
    }
}
