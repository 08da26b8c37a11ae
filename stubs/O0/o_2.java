/*
 * Stand-in for the Flutter engine's method call result: b answers with a value, a answers with an
 * error, c answers that the method is not implemented.
 */
package O0;

public interface o_2 {
    void b(Object value);

    void a(String code, String message, Object details);

    void c();
}
