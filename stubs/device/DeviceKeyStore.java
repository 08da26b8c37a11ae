/*
 * Stand-in for the Android Keystore (a device feature Robolectric lacks): AES-256 keys by alias,
 * kept in this process.
 */
package device;

import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public final class DeviceKeyStore {

    private static final ConcurrentHashMap<String, SecretKey> keys = new ConcurrentHashMap<>();

    private DeviceKeyStore() {
    }

    public static SecretKey getOrCreate(String alias) throws Exception {
        SecretKey key = keys.get(alias);
        if (key == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            keys.putIfAbsent(alias, generator.generateKey());
            key = keys.get(alias);
        }
        return key;
    }

    public static boolean contains(String alias) {
        return keys.containsKey(alias);
    }

    public static void delete(String alias) {
        keys.remove(alias);
    }
}
