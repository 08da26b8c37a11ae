/*
 * Finishes a biometric-to-biometric migration after the second prompt. On success it asks the
 * factory for the cipher under the current biometric key and re-encrypts the held data into the
 * parent's preferences with it. Only then does it install that cipher as the manager's storage
 * cipher. Both outcomes go to the parent's listener.
 */
package callbacks;

import android.util.Log;

import app.secure.storage.BiometricMigrationCallback;
import app.secure.storage.ResultCallback;
import app.secure.storage.SecureStorageManager;

import crypto.StorageCipher;

import java.util.HashMap;

import javax.crypto.Cipher;

import kotlin.ResultKt;

/**
 * The second biometric prompt of a migration to a new biometric key: once it succeeds, the data
 * is encrypted under the new key's cipher, which becomes the active storage cipher.
 */
public final class ChainedCallback implements ResultCallback {

    public final BiometricMigrationCallback parent;
    public final Cipher cipher;
    public final HashMap data;
    public final int mode;
    public final boolean flag;

    public ChainedCallback(BiometricMigrationCallback parent, Cipher cipher, HashMap data, int mode, boolean flag) {
        this.parent = parent;
        this.cipher = cipher;
        this.data = data;
        this.mode = mode;
        this.flag = flag;
    }

    @Override
    public void onError(Exception exc) {
        // A failed second prompt leaves the manager's storage cipher as it was and reports a
        // wrapped exception.
        Log.e("FlutterSecureStorage", "Second biometric authentication failed for migration", exc);
        parent.listener.onError(new Exception("Migration cancelled: Second biometric authentication failed", exc));
    }

    @Override
    public void onSuccess(Object obj) {
        // Rethrows when obj is a Kotlin Result failure; it sits outside the try, so that throw
        // reaches the caller, not the listener.
        ResultKt.throwOnFailure(obj);
        SecureStorageManager manager = parent.manager;
        try {
            StorageCipher newCipher = manager.cipherFactory.createCurrentCipher(manager.context, cipher);
            SecureStorageManager.encryptAll(data, parent.preferences, newCipher);
            // Set only after encryptAll returns, so if encryption throws the manager keeps its
            // previous cipher.
            manager.storageCipher = newCipher;
            Log.i("FlutterSecureStorage", "Biometric\u2192Biometric migration completed under the new key.");
            parent.listener.onSuccess(null);
        } catch (Exception e) {
            Log.e("FlutterSecureStorage", "Failed to encrypt data with the new biometric cipher", e);
            parent.listener.onError(e);
        }
    }
}
