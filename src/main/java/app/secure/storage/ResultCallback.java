package app.secure.storage;

/** Hears the biometric prompt's outcome. */
public interface ResultCallback {
    void onError(Exception exception);

    void onSuccess(Object result);
}
