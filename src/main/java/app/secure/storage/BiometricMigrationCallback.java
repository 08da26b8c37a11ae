/*
 * Completes a move of stored values off the saved biometric key once the user has authenticated
 * with its cipher. The manager's cipher factory wraps the authenticated Cipher in a StorageCipher.
 * Every entry in the shared preferences is decrypted into memory, the old key is optionally
 * deleted and the algorithm markers are saved. With kind 0 the data is re-encrypted under the
 * current non-biometric cipher and the listener is told directly. With any other kind, a second
 * authentication with the current biometric cipher is started and a ChainedCallback carries the
 * decrypted map onward.
 */
package app.secure.storage;

import core.ResultListener;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import callbacks.ChainedCallback;

import crypto.CipherFactory;
import crypto.StorageCipher;

import java.util.HashMap;

import javax.crypto.Cipher;

import kotlin.ResultKt;

public final class BiometricMigrationCallback implements ResultCallback {
    public final int kind;
    public final SecureStorageManager manager;
    /**
     * The Cipher unlocked by the first authentication; it is used only in onSuccess, wrapped by
     * createSavedCipher to read the existing entries.
     */
    public final Cipher cipher;
    public final SharedPreferences preferences;
    /**
     * Written as-is by saveAlgorithmMarkers in both flows, after decryption and before any
     * re-encryption.
     */
    public final StorageMarkers markers;
    public final ResultListener listener;

    public BiometricMigrationCallback(SecureStorageManager secureStorageManager, Cipher cipher, SharedPreferences sharedPreferences, StorageMarkers storageMarkers, ResultListener resultListener, int kind) {
        this.kind = kind;
        this.manager = secureStorageManager;
        this.cipher = cipher;
        this.preferences = sharedPreferences;
        this.markers = storageMarkers;
        this.listener = resultListener;
    }

    @Override
    public final void onError(Exception exc) {
        // Both branches pass exc as the cause, so the original error stays reachable from the
        // listener; only the wording differs, naming a first authentication when kind is not 0.
        switch (this.kind) {
            case 0:
                Log.e("FlutterSecureStorage", "Biometric authentication failed for migration", exc);
                this.listener.onError(new Exception("Migration cancelled: Biometric authentication failed", exc));
                return;
            default:
                Log.e("FlutterSecureStorage", "First biometric authentication failed for migration", exc);
                this.listener.onError(new Exception("Migration cancelled: First biometric authentication failed", exc));
                return;
        }
    }

    @Override
    public final void onSuccess(Object obj) {
        switch (this.kind) {
            case 0: {
                // This call sits outside the try, so a failure Result throws out of onSuccess to
                // its caller instead of reaching the listener.
                ResultKt.throwOnFailure(obj);
                SecureStorageManager secureStorageManager = this.manager;
                try {
                    Log.d("FlutterSecureStorage", "Step 2/6: Decrypting all data with saved biometric cipher...");
                    CipherFactory cipherFactory = secureStorageManager.cipherFactory;
                    Context context = secureStorageManager.context;
                    // The saved cipher is built and used before step 3 because it reads with the
                    // old key that step 3 may delete.
                    StorageCipher savedCipher = cipherFactory.createSavedCipher(context, this.cipher);
                    HashMap data = secureStorageManager.decryptAll(this.preferences, savedCipher);
                    Log.d("FlutterSecureStorage", "Step 3/6: Deleting old biometric AES key from Android KeyStore...");
                    // Deletion runs only when the factory reports a saved key and the options
                    // enable it; otherwise the old key stays and the migration carries on.
                    if (secureStorageManager.cipherFactory.hasSavedKey() && secureStorageManager.options.isKeyDeletionEnabled()) {
                        try {
                            secureStorageManager.cipherFactory.savedKey(context).delete();
                            savedCipher.deleteKey(context);
                            Log.d("FlutterSecureStorage", "Old key deleted from KeyStore");
                        } catch (Exception e) {
                            Log.w("FlutterSecureStorage", "Failed to delete old key from KeyStore (may not exist)", e);
                        }
                    }
                    Log.d("FlutterSecureStorage", "Step 4/6: Updating algorithm markers to current...");
                    secureStorageManager.saveAlgorithmMarkers(this.markers);
                    Log.d("FlutterSecureStorage", "Step 5/6: Initializing current non-biometric cipher...");
                    StorageCipher currentCipher = secureStorageManager.cipherFactory.createCurrentCipher(context, null);
                    Log.d("FlutterSecureStorage", "Step 6/6: Encrypting all data with current cipher...");
                    SecureStorageManager.encryptAll(data, this.preferences, currentCipher);
                    // Assigned only after encryptAll returns, so if any earlier step throws, the
                    // manager keeps its previous storageCipher and the catch reports the
                    // exception.
                    secureStorageManager.storageCipher = currentCipher;
                    Log.i("FlutterSecureStorage", "Biometric\u2192Non-biometric migration completed! Data no longer requires biometric authentication.");
                    this.listener.onSuccess(null);
                    return;
                } catch (Exception e2) {
                    Log.e("FlutterSecureStorage", "Failed to complete migration after authentication", e2);
                    this.listener.onError(e2);
                    return;
                }
            }
            default: {
                ResultKt.throwOnFailure(obj);
                SecureStorageManager secureStorageManager = this.manager;
                try {
                    Log.d("FlutterSecureStorage", "Step 2/7: Decrypting all data with saved biometric cipher...");
                    CipherFactory cipherFactory = secureStorageManager.cipherFactory;
                    Context context = secureStorageManager.context;
                    StorageCipher savedCipher = cipherFactory.createSavedCipher(context, this.cipher);
                    HashMap data = secureStorageManager.decryptAll(this.preferences, savedCipher);
                    Log.d("FlutterSecureStorage", "Step 3/7: Deleting old biometric AES key from Android KeyStore...");
                    if (secureStorageManager.cipherFactory.hasSavedKey() && secureStorageManager.options.isKeyDeletionEnabled()) {
                        try {
                            secureStorageManager.cipherFactory.savedKey(context).delete();
                            savedCipher.deleteKey(context);
                            Log.d("FlutterSecureStorage", "Old key deleted from KeyStore");
                        } catch (Exception e) {
                            Log.w("FlutterSecureStorage", "Failed to delete old key from KeyStore (may not exist)", e);
                        }
                    }
                    Log.d("FlutterSecureStorage", "Step 4/7: Updating algorithm markers to current...");
                    secureStorageManager.saveAlgorithmMarkers(this.markers);
                    Log.d("FlutterSecureStorage", "Step 5/7: Getting current biometric cipher...");
                    Cipher cipher = secureStorageManager.cipherFactory.currentBiometricKey(context).getCipher(context);
                    // A missing cipher is turned into an exception so the catch below reports it
                    // to the listener.
                    if (cipher == null) {
                        throw new Exception("Failed to get current biometric cipher");
                    }
                    Log.i("FlutterSecureStorage", "Authenticating with NEW biometric cipher to encrypt data...");
                    // No listener call happens here; completion is left to the ChainedCallback,
                    // which receives this callback, the new cipher and the decrypted map.
                    secureStorageManager.authenticate(cipher, new ChainedCallback(this, cipher, data, 22, false));
                    return;
                } catch (Exception e2) {
                    Log.e("FlutterSecureStorage", "Failed after first authentication", e2);
                    this.listener.onError(e2);
                    return;
                }
            }
        }
    }
}
