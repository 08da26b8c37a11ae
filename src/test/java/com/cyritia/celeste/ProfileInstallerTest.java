/*
 * Tests DownloadTask, which copies the baseline profile from the app's APK into a per-package
 * folder under a profiles directory and reports each outcome to a Listener as a code and a
 * payload. A recording listener and a temporary profiles directory are swapped into DownloadTask's
 * static fields and restored after each test. One test checks the delayed background run after
 * launch. The other calls start directly once per outcome.
 */
package com.cyritia.celeste;

import android.content.Context;
import android.os.Looper;

import app.work.DownloadRequest;
import app.work.DownloadTask;

import examples.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import listeners.Listener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileInstallerTest extends AppTestBase {

    /**
     * A thread-safe list, since the listener may be called off the test thread; each entry holds
     * the code, the payload and the calling thread.
     */
    private final List<Object[]> results = new CopyOnWriteArrayList<>();
    private final Listener listener = (code, payload) -> results.add(new Object[] {code, payload, Thread.currentThread()});
    private Listener original;
    private File originalDir;

    @Before
    public void listen() {
        // These static fields outlive the test, so their originals are saved here and put back in
        // restore.
        original = DownloadTask.listener;
        originalDir = DownloadTask.profilesDir;
        DownloadTask.listener = listener;
    }

    @After
    public void restore() {
        DownloadTask.listener = original;
        DownloadTask.profilesDir = originalDir;
    }

    @Test
    public void theWriteRunsFiveToSixSecondsAfterTheFirstFrameOnABackgroundThread() throws Exception {
        host.launch();
        // 4.9 s of main-looper time, plus a real sleep for any worker, must give no result; the
        // further 1.2 s passes the six-second mark at 6.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        Thread.sleep(200);
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        await(() -> !results.isEmpty());
        assertEquals(DownloadTask.RESULT_BASELINE_PROFILE_NOT_FOUND, results.get(0)[0]);
        assertNotEquals(Looper.getMainLooper().getThread(), results.get(0)[2]);
    }

    /**
     * Runs the task with a fresh request and returns the first reported code, so the outcome must
     * be reported before start returns.
     */
    private int start(boolean force) {
        results.clear();
        DownloadTask.start(Host.app(), new DownloadRequest(), listener, force);
        return (Integer) results.get(0)[0];
    }

    @Test
    public void eachOutcomeOfTheWriteIsReported() throws Exception {
        Context app = Host.app();
        byte[] profile = {'p', 'r', 'o', 0, 1, 2};
        File apk = folder.newFile("app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/dexopt/baseline.prof"));
            zip.write(profile);
        }
        // The APK now holds assets/dexopt/baseline.prof and becomes sourceDir, so the task reads
        // the profile from it.
        app.getApplicationInfo().sourceDir = apk.getPath();
        DownloadTask.profilesDir = folder.newFolder("profiles");
        // The package's folder under profilesDir does not exist yet, which gives
        // RESULT_NOT_WRITABLE.
        assertEquals(DownloadTask.RESULT_NOT_WRITABLE, start(false));

        File written = new File(new File(DownloadTask.profilesDir, app.getPackageName()), "primary.prof");
        written.getParentFile().mkdir();
        assertEquals(DownloadTask.RESULT_INSTALL_SUCCESS, start(false));
        assertArrayEquals(profile, Files.readAllBytes(written.toPath()));
        // Identical bytes already in place give RESULT_ALREADY_INSTALLED unless force is true,
        // which writes again.
        assertEquals(DownloadTask.RESULT_ALREADY_INSTALLED, start(false));
        assertEquals(DownloadTask.RESULT_INSTALL_SUCCESS, start(true));

        written.delete();
        // A directory in place of primary.prof makes the write fail, and the payload reported with
        // the failure is Serializable.
        written.mkdir();
        assertEquals(DownloadTask.RESULT_IO_EXCEPTION, start(false));
        assertTrue(results.get(0)[1] instanceof Serializable);

        // Rewriting the APK without the profile entry gives RESULT_BASELINE_PROFILE_NOT_FOUND.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
        }
        assertEquals(DownloadTask.RESULT_BASELINE_PROFILE_NOT_FOUND, start(false));
    }
}
