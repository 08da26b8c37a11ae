/*
 * Seals and opens byte values with one key-store key. decrypt reverses encrypt only under the same
 * key.
 */
package crypto;

import android.content.Context;

import device.DeviceKeyStore;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** AES-GCM under one key of the key store; each sealed value is its 12-byte IV, then the ciphertext. */
public final class StorageCipher {

    public final String alias;
    private final SecretKey key;

    public StorageCipher(String alias, SecretKey key) {
        this.alias = alias;
        this.key = key;
    }

    public byte[] encrypt(byte[] plain) throws Exception {
        byte[] iv = new byte[12];
        // Each call draws a new random IV, so sealing the same value twice gives different output.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        // The 128-bit tag makes the ciphertext 16 bytes longer than the input: 10 plain bytes give
        // 12 + 26 = 38 sealed bytes.
        return ByteBuffer.allocate(iv.length + cipher.getOutputSize(plain.length)).put(iv).put(cipher.doFinal(plain)).array();
    }

    public byte[] decrypt(byte[] sealed) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, sealed, 0, 12));
        // doFinal checks the tag and throws if the data was altered or sealed under another key.
        return cipher.doFinal(sealed, 12, sealed.length - 12);
    }

    public void deleteKey(Context context) {
        DeviceKeyStore.delete(alias);
    }
}
