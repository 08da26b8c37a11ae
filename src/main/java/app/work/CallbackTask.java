/*
 * Delivers a result code and serializable payload to the owner's handler, which must be a
 * Callback, when run.
 */
package app.work;

import tasks.TaskOwner;

import java.io.Serializable;

public final class CallbackTask implements Runnable {

    public final TaskOwner owner;
    public final int code;
    public final Serializable payload;

    public CallbackTask(TaskOwner owner, int code, Serializable payload) {
        this.owner = owner;
        this.code = code;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // The handler is read at run time, not at construction; a handler that is not a Callback
        // throws ClassCastException.
        Callback callback = (Callback) owner.handler;
        callback.notifyResult(code, payload);
    }
}
