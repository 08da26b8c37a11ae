/*
 * Stand-in for a Flutter method channel (the engine can't be had here). b sets or clears the
 * app's handler; send is the Dart side calling the channel by name.
 */
package O0;

import E0.c_2;
import N0.l_2;

public class p_2 {

    public final c_2 engine;
    public final String name;
    public n_2 handler;

    public p_2(c_2 engine, String name) {
        this.engine = engine;
        this.name = name;
        engine.channels.put(name, this);
    }

    public final void b(n_2 handler) {
        this.handler = handler;
    }

    /** A call from the Dart side; with no handler set the engine answers "not implemented". */
    public final l_2 send(String method, Object arguments) {
        l_2 reply = new l_2();
        if (handler == null) {
            reply.c();
        } else {
            handler.onMethodCall(new m_2(method, arguments), reply);
        }
        return reply;
    }
}
