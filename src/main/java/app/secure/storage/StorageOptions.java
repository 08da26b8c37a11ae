/*
 * Holds a single caller option, whether key deletion is enabled, fixed when the object is built.
 */
package app.secure.storage;

/** The caller's secure-storage options. */
public final class StorageOptions {

    private final boolean keyDeletionEnabled;

    public StorageOptions(boolean keyDeletionEnabled) {
        this.keyDeletionEnabled = keyDeletionEnabled;
    }

    public boolean isKeyDeletionEnabled() {
        return keyDeletionEnabled;
    }
}
