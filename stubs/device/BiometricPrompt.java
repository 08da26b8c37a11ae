/*
 * Stand-in for the biometric prompt (a device feature Robolectric lacks): a prompt stays open
 * until the person touches the sensor (touch) or cancels it (cancel).
 */
package device;

import app.secure.storage.ResultCallback;

import javax.crypto.Cipher;

import kotlin.Unit;

public final class BiometricPrompt {

    private static ResultCallback open;

    private BiometricPrompt() {
    }

    public static synchronized void authenticate(Cipher cipher, ResultCallback callback) {
        open = callback;
        System.out.println("biometric prompt shown");
    }

    public static void touch() {
        take().onSuccess(Unit.INSTANCE);
    }

    public static void cancel() {
        take().onError(new Exception("Authentication cancelled by the user"));
    }

    private static synchronized ResultCallback take() {
        ResultCallback callback = open;
        open = null;
        if (callback == null) {
            throw new IllegalStateException("No biometric prompt is open");
        }
        return callback;
    }
}
