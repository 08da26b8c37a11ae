/*
 * Stand-in for the reply that the Flutter engine hands a channel's handler: it keeps the one
 * answer the handler gives, which the Dart side then reads.
 */
package N0;

import O0.o_2;

public class l_2 implements o_2 {

    public boolean answered;
    public boolean notImplemented;
    public String errorCode;
    public String errorMessage;
    public Object value;

    @Override
    public void b(Object value) {
        this.value = value;
        answered = true;
    }

    @Override
    public void a(String code, String message, Object details) {
        errorCode = code;
        errorMessage = message;
        value = details;
        answered = true;
    }

    @Override
    public void c() {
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
