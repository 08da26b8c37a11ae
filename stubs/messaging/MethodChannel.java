/*
 * Stand-in for a Flutter method channel that the app calls into Dart on (the Dart side can't be
 * had here): the engine records and shows each call.
 */
package messaging;

import E0.c_2;
import O0.m_2;
import O0.o_2;
import O0.p_2;

public final class MethodChannel extends p_2 {

    public MethodChannel(c_2 engine, String name) {
        super(engine, name);
    }

    /** The Dart stand-in answers no call, so a given callback hears "not implemented". */
    public final void invokeMethod(String method, Object arguments, o_2 callback) {
        engine.toDart(name, new m_2(method, arguments));
        if (callback != null) {
            callback.c();
        }
    }
}
