package core;

/** The secure-storage caller's listener: the outcome of a migration. */
public interface ResultListener {
    void onError(Exception exception);

    void onSuccess(Object result);
}
