package crypto;

import android.content.Context;

import device.DeviceKeyStore;

import javax.crypto.Cipher;

/** One key of the key store, by alias. */
public final class StorageKey {

    public final String alias;

    public StorageKey(String alias) {
        this.alias = alias;
    }

    public void delete() {
        DeviceKeyStore.delete(alias);
    }

    /** A cipher set up for encryption under this key, for the biometric prompt to unlock; made if missing. */
    public Cipher getCipher(Context context) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, DeviceKeyStore.getOrCreate(alias));
        return cipher;
    }
}
