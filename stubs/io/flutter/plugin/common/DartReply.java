/*
 * Stand-in for the reply that the Flutter engine hands a channel's handler: it keeps the one
 * answer the handler gives, which the Dart side then reads.
 */
package io.flutter.plugin.common;

public class DartReply implements MethodChannel.Result {

    public boolean answered;
    public boolean notImplemented;
    public String errorCode;
    public String errorMessage;
    public Object value;

    @Override
    public void success(Object value) {
        this.value = value;
        answered = true;
    }

    @Override
    public void error(String code, String message, Object details) {
        errorCode = code;
        errorMessage = message;
        value = details;
        answered = true;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
        answered = true;
    }

    @Override
    public String toString() {
        if (!answered) {
            return "(no reply yet)";
        }
        if (notImplemented) {
            return "not implemented";
        }
        return errorCode != null ? "error " + errorCode + ": " + errorMessage + " " + value : String.valueOf(value);
    }
}
