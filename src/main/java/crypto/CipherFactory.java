package crypto;

import android.content.Context;

import device.DeviceKeyStore;

import javax.crypto.Cipher;

/**
 * Makes the storage ciphers: the saved one the data is under now (a biometric key), and the current
 * ones it migrates to, non-biometric or under a new biometric key.
 */
public final class CipherFactory {

    public final String savedAlias;
    public final String currentAlias;
    public final String currentBiometricAlias;

    public CipherFactory(String savedAlias, String currentAlias, String currentBiometricAlias) {
        this.savedAlias = savedAlias;
        this.currentAlias = currentAlias;
        this.currentBiometricAlias = currentBiometricAlias;
    }

    /** The saved key's storage cipher, once the prompt has unlocked the given cipher. */
    public StorageCipher createSavedCipher(Context context, Cipher authenticated) throws Exception {
        if (authenticated == null || !hasSavedKey()) {
            throw new Exception("No unlocked saved key");
        }
        return new StorageCipher(savedAlias, DeviceKeyStore.getOrCreate(savedAlias));
    }

    public boolean hasSavedKey() {
        return DeviceKeyStore.contains(savedAlias);
    }

    public StorageKey savedKey(Context context) {
        return new StorageKey(savedAlias);
    }

    /** The non-biometric cipher with no cipher given, else the one under the current biometric key. */
    public StorageCipher createCurrentCipher(Context context, Cipher authenticated) throws Exception {
        String alias = authenticated == null ? currentAlias : currentBiometricAlias;
        return new StorageCipher(alias, DeviceKeyStore.getOrCreate(alias));
    }

    public StorageKey currentBiometricKey(Context context) {
        return new StorageKey(currentBiometricAlias);
    }
}
