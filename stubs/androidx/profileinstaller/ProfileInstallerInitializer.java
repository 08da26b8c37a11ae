/*
 * Stand-in for androidx.profileinstaller's initializer (the library isn't served here): once the
 * app has drawn its first frame, it schedules the delayed profile write (TaskRunnable kind 1).
 */
package androidx.profileinstaller;

import android.content.Context;
import android.view.Choreographer;

import app.secure.storage.TaskRunnable;

public final class ProfileInstallerInitializer {

    public final void create(Context context) {
        Choreographer.getInstance().postFrameCallback(frameTimeNanos -> new TaskRunnable(1, this, context).run());
    }
}
