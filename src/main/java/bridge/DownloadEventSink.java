package bridge;

/**
 * Where the download service posts its live events, on the main thread: success carries one event
 * map, endOfStream says no more events follow.
 */
public interface DownloadEventSink {
    void success(Object event);

    void endOfStream();
}
