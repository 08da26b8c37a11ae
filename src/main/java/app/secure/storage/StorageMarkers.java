package app.secure.storage;

/** Which key algorithm and which storage algorithm the stored data is under. */
public final class StorageMarkers {

    public final String keyAlgorithm;
    public final String storageAlgorithm;

    public StorageMarkers(String keyAlgorithm, String storageAlgorithm) {
        this.keyAlgorithm = keyAlgorithm;
        this.storageAlgorithm = storageAlgorithm;
    }
}
