/*
 * Stand-in for the Flutter engine's method call handler, the app's side of a channel.
 */
package O0;

public interface n_2 {
    void onMethodCall(m_2 call, o_2 result);
}
