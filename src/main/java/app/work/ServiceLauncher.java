/*
 * Starts a download in two hops: mode 0 hands a mode 1 copy to a new single-thread executor, and
 * mode 1 calls DownloadTask.start with a fresh request, the shared listener and false. Any mode
 * other than 0 behaves as mode 1.
 */
package app.work;

import android.content.Context;

import listeners.Listener;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ServiceLauncher implements Runnable {

    public final int mode;
    public final Context context;

    public ServiceLauncher(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (mode) {
            // With zero core threads and zero keep-alive, the executor's only thread exits once
            // its queue is empty.
            case 0:
                // Runs the launcher again in mode 1 on a single background thread
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue())
                        .execute(new ServiceLauncher(context, 1));
                return;
            default:
                {
                    // A new default request is built on each run, and the listener is read from
                    // DownloadTask's static field at this moment.
                    DownloadRequest downloadRequest = new DownloadRequest();
                    Listener listener = DownloadTask.listener;
                    DownloadTask.start(context, downloadRequest, listener, false);
                    return;
                }
        }
    }
}
