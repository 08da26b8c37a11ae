/*
 * Stand-in for the Flutter engine's method call (the engine can't be had here): field a is the
 * method name, a(key) reads one argument of a map of arguments.
 */
package O0;

import java.util.Map;

public final class m_2 {

    public final String a;
    public final Object b;

    public m_2(String method, Object arguments) {
        this.a = method;
        this.b = arguments;
    }

    public final Object a(String key) {
        return b instanceof Map ? ((Map) b).get(key) : null;
    }
}
