/*
 * Reads the baseline profile entry from the app's own APK and writes it to
 * profilesDir/<package>/primary.prof, unless the file there already holds identical bytes and
 * force is false. Every outcome is wrapped in a CallbackTask with a RESULT code and a payload and
 * handed to request.execute, so the report runs wherever that executor runs it. DownloadRequest
 * runs it at once on the calling thread. After reporting, each failure path returns at once.
 */
package app.work;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;

import listeners.Listener;

import tasks.TaskOwner;

/**
 * Writes the baseline profile that the app ships in its APK (assets/dexopt/baseline.prof) to where
 * the runtime reads the app's profile, and reports the outcome to the listener.
 */
public final class DownloadTask {

    public static final int RESULT_INSTALL_SUCCESS = 1;
    public static final int RESULT_ALREADY_INSTALLED = 2;
    public static final int RESULT_NOT_WRITABLE = 4;
    public static final int RESULT_BASELINE_PROFILE_NOT_FOUND = 6;
    public static final int RESULT_IO_EXCEPTION = 7;
    static final String PROFILE_ENTRY = "assets/dexopt/baseline.prof";

    /** The runtime's current profiles, one folder per package. */
    public static File profilesDir = new File("/data/misc/profiles/cur/0");

    /**
     * The default used when a caller has no listener of its own; start reports through the
     * listener passed to it, not through this field.
     */
    public static Listener listener = (code, payload) -> Log.d("ProfileInstaller", "Profile write result " + code + ": " + payload);

    private DownloadTask() {
    }

    public static void start(Context context, DownloadRequest request, Listener listener, boolean force) {
        TaskOwner owner = new TaskOwner(listener);
        byte[] profile;
        // sourceDir is the path of the app's installed APK; try-with-resources closes the zip on
        // every path, including the early return.
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            ZipEntry entry = apk.getEntry(PROFILE_ENTRY);
            if (entry == null) {
                request.execute(new CallbackTask(owner, RESULT_BASELINE_PROFILE_NOT_FOUND, PROFILE_ENTRY));
                return;
            }
            try (InputStream in = apk.getInputStream(entry)) {
                profile = ByteStreamsKt.readBytes(in);
            }
        } catch (Exception e) {
            // Any failure opening or reading the APK is reported as not found, with the exception
            // itself as the payload.
            request.execute(new CallbackTask(owner, RESULT_BASELINE_PROFILE_NOT_FOUND, e));
            return;
        }
        File target = new File(new File(profilesDir, context.getPackageName()), "primary.prof");
        File folder = target.getParentFile();
        // Only the package folder is checked; a missing folder is reported as not writable and is
        // not created.
        if (!folder.isDirectory() || !folder.canWrite()) {
            request.execute(new CallbackTask(owner, RESULT_NOT_WRITABLE, folder.getPath()));
            return;
        }
        try {
            // force skips the comparison; a missing target, or bytes that differ, lead on to a
            // write.
            if (!force && target.isFile() && Arrays.equals(FilesKt.readBytes(target), profile)) {
                request.execute(new CallbackTask(owner, RESULT_ALREADY_INSTALLED, null));
                return;
            }
            // FileOutputStream truncates an existing file, so the target ends up holding exactly
            // the profile bytes.
            try (FileOutputStream out = new FileOutputStream(target)) {
                out.write(profile);
            }
            request.execute(new CallbackTask(owner, RESULT_INSTALL_SUCCESS, null));
        } catch (IOException e) {
            // An IOException from reading the old file or from writing the new one is reported
            // with the exception as the payload.
            request.execute(new CallbackTask(owner, RESULT_IO_EXCEPTION, e));
        }
    }
}
