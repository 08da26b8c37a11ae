/*
 * Drives the "device" and "pip" method channels of the launched app under Robolectric and checks
 * both their answers and their effects on MainActivity, secure settings and the shadow package
 * installer. Each test calls host.launch() before its first channel call. The fingerprint test
 * rewrites ANDROID_ID before every call.
 */
package com.cyritia.celeste;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.provider.Settings;

import examples.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceChannelTest extends AppTestBase {

    /**
     * Writes the given ANDROID_ID into Settings.Secure, null included, and then asks for the
     * fingerprint, so each call sees only that id.
     */
    private Object fingerprintFor(String androidId) {
        Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        return call("device", "getHardwareFingerprint", null);
    }

    @Test
    public void fingerprintIsStablePerAndroidIdAndNullForPlaceholders() {
        host.launch();
        // Padded upper-case input must give a 64-hex-digit string equal to the one for the trimmed
        // lower-case id checked next, so spaces and case must not change the result.
        Object first = fingerprintFor("  A1B2C3D4E5F60718 ");
        assertTrue(((String) first).matches("[0-9a-f]{64}"));
        assertEquals(first, fingerprintFor("a1b2c3d4e5f60718"));
        assertNotEquals(first, fingerprintFor("0123456789abcdef"));
        // These ids, and a missing id, must yield null instead of a fingerprint.
        assertNull(fingerprintFor("9774d56d682e549c"));
        assertNull(fingerprintFor("0000000000000000"));
        assertNull(fingerprintFor(null));
    }

    @Test
    public void installApkHandsTheFileToTheSystemInstaller() throws Exception {
        MainActivity activity = host.launch();
        File apk = folder.newFile("update.apk");
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        // Both calls take the same filePath: installApk answers whether the hand-off started, and
        // installApkStatus answers the state recorded for that path.
        assertEquals(Boolean.TRUE, call("device", "installApk", Map.of("filePath", apk.getPath())));
        assertEquals("launched", call("device", "installApkStatus", Map.of("filePath", apk.getPath())));
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        // One installApk call is expected to leave two installer sessions, and the first one is
        // marked as succeeded below.
        assertEquals(2, sessions.size());
        // The installer answers on the status receiver that the session was committed with.
        shadowOf(installer).setSessionSucceeds(sessions.get(0).getSessionId());
        // Success on that session must start an activity carrying
        // MainActivity.ACTION_INSTALL_STATUS.
        Intent status = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(MainActivity.ACTION_INSTALL_STATUS, status.getAction());
    }

    @Test
    public void installApkRefusesAMissingFile() {
        host.launch();
        // A nonexistent path and a blank path both answer false, and the status for a missing
        // path, or for a call with no filePath argument, is file_missing.
        assertEquals(Boolean.FALSE, call("device", "installApk", Map.of("filePath", "/no/such.apk")));
        assertEquals("file_missing", call("device", "installApkStatus", Map.of("filePath", "/no/such.apk")));
        assertEquals(Boolean.FALSE, call("device", "installApk", Map.of("filePath", " ")));
        assertEquals("file_missing", call("device", "installApkStatus", Map.of()));
    }

    @Test
    public void pictureInPictureFollowsTheFeatureAndClampsTheRatio() {
        MainActivity activity = host.launch();
        // Until the shadow package manager reports the picture-in-picture feature, both the
        // support check and entry answer false.
        assertEquals(Boolean.FALSE, call("pip", "isPipSupported", null));
        assertEquals(Boolean.FALSE, call("pip", "enterPip", Map.of("aspectRatio", 1.0)));
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        assertEquals(Boolean.TRUE, call("pip", "isPipSupported", null));
        assertEquals(Boolean.TRUE, call("pip", "enterPip", Map.of("aspectRatio", 3.0)));
        assertTrue(activity.isInPictureInPictureMode());
        // Ratio 3.0 is clamped to 2.38 and stored as width 2380 over height 1000; ratio 0.1 below
        // is raised to width 420, and a call with no ratio falls back to width 1777.
        assertEquals(2380, activity.aspectWidth);
        assertEquals(1000, activity.aspectHeight);
        call("pip", "enterPip", Map.of("aspectRatio", 0.1));
        assertEquals(420, activity.aspectWidth);
        call("pip", "enterPip", null);
        assertEquals(1777, activity.aspectWidth);
    }

    @Test
    public void setAutoEnterPipStoresTheFlagAndRatio() {
        MainActivity activity = host.launch();
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // Enabling with ratio 1.5 sets the flag and stores width 1500. An empty argument map turns
        // the flag off and restores the default width 1777.
        assertEquals(Boolean.TRUE, call("pip", "setAutoEnterPip", Map.of("enabled", true, "aspectRatio", 1.5)));
        assertTrue(activity.autoEnterPip);
        assertEquals(1500, activity.aspectWidth);
        assertEquals(Boolean.TRUE, call("pip", "setAutoEnterPip", Map.of()));
        assertFalse(activity.autoEnterPip);
        assertEquals(1777, activity.aspectWidth);
    }
}
