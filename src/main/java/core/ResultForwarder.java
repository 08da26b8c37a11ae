package core;

import android.os.Handler;
import android.os.Looper;

import app.secure.storage.DeferredChannelCall;
import app.secure.storage.TaskRunnable;

/**
 * Wraps a result so that success and error, called on any thread, reach it on the main thread. A
 * subclass that overrides both is the end that does the answering.
 */
public class ResultForwarder {

    public final Object target;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ResultForwarder(Object target) {
        this.target = target;
    }

    public void success(Object result) {
        handler.post(new TaskRunnable(0, this, result));
    }

    public void error(String code, String message, Object details) {
        handler.post(new DeferredChannelCall(this, code, message, details));
    }
}
