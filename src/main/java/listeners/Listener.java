package listeners;

import app.work.Callback;

/** The profile write's listener, a Callback. */
public interface Listener extends Callback {
}
