/*
 * Encrypts a string map into a preferences file and decrypts it back with a given StorageCipher,
 * storing each value as NO_WRAP Base64 of the cipher's output under its own key. It also records
 * the two algorithm markers in a separate preferences file and forwards biometric prompts to
 * BiometricPrompt. The manager holds the context, options, factory and storageCipher for its
 * callers, but its own methods use the cipher passed in as an argument.
 */
package app.secure.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import crypto.CipherFactory;
import crypto.StorageCipher;

import device.BiometricPrompt;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Secure storage: each value is kept encrypted, Base64 in the preferences, under the active
 * storage cipher; the algorithm markers are kept apart in MARKERS_PREFERENCES.
 */
public final class SecureStorageManager {

    public static final String MARKERS_PREFERENCES = "FlutterSecureStorageMarkers";

    public final Context context;
    public final StorageOptions options;
    public final CipherFactory cipherFactory;
    public StorageCipher storageCipher;

    public SecureStorageManager(Context context, StorageOptions options, CipherFactory cipherFactory) {
        this.context = context;
        this.options = options;
        this.cipherFactory = cipherFactory;
    }

    /**
     * Every entry is cast to String, so a non-string value in the file throws ClassCastException;
     * the values must be NO_WRAP Base64, as encryptAll writes them.
     */
    public HashMap<String, String> decryptAll(SharedPreferences preferences, StorageCipher cipher) throws Exception {
        HashMap<String, String> data = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            byte[] plain = cipher.decrypt(Base64.decode((String) entry.getValue(), Base64.NO_WRAP));
            data.put(entry.getKey(), new String(plain, StandardCharsets.UTF_8));
        }
        return data;
    }

    /**
     * All values go out in one commit, and keys already in the file but absent from data are kept
     * as they were.
     */
    public static void encryptAll(Map<String, String> data, SharedPreferences preferences, StorageCipher cipher) throws Exception {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            byte[] sealed = cipher.encrypt(entry.getValue().getBytes(StandardCharsets.UTF_8));
            editor.putString(entry.getKey(), Base64.encodeToString(sealed, Base64.NO_WRAP));
        }
        editor.commit();
    }

    /**
     * Goes to MARKERS_PREFERENCES under the keys keyAlgorithm and storageAlgorithm, so the data
     * file that decryptAll walks holds nothing but encrypted values.
     */
    public void saveAlgorithmMarkers(StorageMarkers markers) {
        context.getSharedPreferences(MARKERS_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("keyAlgorithm", markers.keyAlgorithm)
                .putString("storageAlgorithm", markers.storageAlgorithm)
                .commit();
    }

    /** Shows the biometric prompt for the cipher; the callback hears its outcome. */
    public void authenticate(Cipher cipher, ResultCallback callback) {
        BiometricPrompt.authenticate(cipher, callback);
    }
}
