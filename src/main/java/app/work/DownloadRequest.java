package app.work;

import java.util.concurrent.Executor;

/** Runs the profile write's report on the thread that made it. */
public final class DownloadRequest implements Executor {

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
