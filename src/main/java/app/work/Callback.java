package app.work;

import java.io.Serializable;

/** Hears the outcome of a profile write: one of DownloadTask's codes and its payload. */
public interface Callback {
    void notifyResult(int code, Serializable payload);
}
