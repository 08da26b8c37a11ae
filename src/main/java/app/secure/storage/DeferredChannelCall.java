/*
 * Runnable that, when run, reports an error with the stored code, message and details to the
 * ResultForwarder held in result.target.
 */
package app.secure.storage;

import core.ResultForwarder;

public final class DeferredChannelCall implements Runnable {
    public final ResultForwarder result;
    public final String code;
    public final String message;
    public final Object details;

    public DeferredChannelCall(ResultForwarder result, String code, String message, Object details) {
        this.result = result;
        this.code = code;
        this.message = message;
        this.details = details;
    }

    /**
     * The stored values are read only when run executes.
     */
    @Override
    public final void run() {
        ((ResultForwarder) result.target).error(this.code, this.message, this.details);
    }
}
