/*
 * Hosts the main Flutter engine and gives each of four method channels a handler bound to this
 * activity. It keeps the downloads channel in a field so the service's event sink can call into
 * Dart through it. The sink sits in the download service's static field while the activity lives.
 * Intents carry either a route, kept in pendingRoute, or the package-installer status that
 * installApk's session sends back.
 */
package com.cyritia.celeste;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.media.MediaDrm;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Rational;

import androidx.profileinstaller.ProfileInstallerInitializer;

import app.channel.ByteHexFormatter;
import app.channel.MethodChannelHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import kotlin.collections.ArraysKt;
import kotlin.io.ByteStreamsKt;

import plugin.PluginHost;

/**
 * The app's one activity: it hosts the Flutter engine, serves the four method channels and, while
 * alive, receives the download service's live events.
 */
public class MainActivity extends Activity {

    public static final String DEVICE_CHANNEL = "com.cyritia.celeste/device";
    public static final String DOWNLOADS_CHANNEL = "com.cyritia.celeste/native_downloads";
    public static final String RELEASE_RADAR_CHANNEL = "com.cyritia.celeste/release_radar";
    public static final String PIP_CHANNEL = "com.cyritia.celeste/pip";
    static final String ACTION_INSTALL_STATUS = "com.cyritia.celeste.action.INSTALL_STATUS";
    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    public final String logTag = "CelesteMainActivity";
    public FlutterEngine flutterEngine;
    public MethodChannel methodChannel;
    public String pendingRoute;
    public int aspectWidth = 16;
    public int aspectHeight = 9;
    public boolean autoEnterPip;
    private PluginHost eventSink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent's route is read the same way onNewIntent reads later ones.
        takeRoute(getIntent());
        flutterEngine = new FlutterEngine("main");
        // Each handler gets this activity and its channel's index, 0 for device through 3 for pip.
        new MethodChannel(flutterEngine, DEVICE_CHANNEL).setMethodCallHandler(new MethodChannelHandler(this, 0));
        // PluginHost invokes onNativeCompleted on this channel, and onDestroy nulls it so that
        // late events are dropped.
        methodChannel = new MethodChannel(flutterEngine, DOWNLOADS_CHANNEL);
        methodChannel.setMethodCallHandler(new MethodChannelHandler(this, 1));
        new MethodChannel(flutterEngine, RELEASE_RADAR_CHANNEL).setMethodCallHandler(new MethodChannelHandler(this, 2));
        new MethodChannel(flutterEngine, PIP_CHANNEL).setMethodCallHandler(new MethodChannelHandler(this, 3));
        eventSink = new PluginHost(this);
        // With the sink published, the service hands live events to this activity rather than
        // storing them.
        CelesteDownloadForegroundService.eventSink = eventSink;
        new ProfileInstallerInitializer().create(getApplicationContext());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Install-status intents come from the PendingIntent that installApk commits with;
        // returning here keeps them from touching the route.
        if (ACTION_INSTALL_STATUS.equals(intent.getAction())) {
            // The system installer asks the user to confirm before it installs.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // A missing status reads as STATUS_FAILURE; any status but pending user action is
            // ignored.
            if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION
                    && confirm != null) {
                startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            return;
        }
        takeRoute(intent);
    }

    @Override
    protected void onDestroy() {
        // Cleared only when the service still holds this activity's sink, so a sink installed
        // later by another activity survives.
        if (CelesteDownloadForegroundService.eventSink == eventSink) {
            CelesteDownloadForegroundService.eventSink = null;
        }
        methodChannel = null;
        flutterEngine.destroy();
        super.onDestroy();
    }

    private void takeRoute(Intent intent) {
        String route = intent != null ? intent.getStringExtra("celeste_open_route") : null;
        if (route != null) {
            pendingRoute = route;
        }
    }

    /** The Widevine device id as hex, or null where the device has none. */
    public static String getDeviceIdentity() {
        MediaDrm drm = null;
        try {
            drm = new MediaDrm(WIDEVINE_UUID);
            byte[] id = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            if (id == null || id.length == 0) {
                return null;
            }
            // With empty separator, prefix and postfix and limit -1, every byte's ByteHexFormatter
            // text is joined, and the "..." truncation never applies.
            return ArraysKt.joinToString(id, "", "", "", -1, "...", new ByteHexFormatter(1));
        } catch (Throwable e) {
            return null;
        } finally {
            // Runs after either return: close exists from API 28, and release is used before it.
            if (drm != null && Build.VERSION.SDK_INT >= 28) {
                drm.close();
            } else if (drm != null) {
                drm.release();
            }
        }
    }

    /**
     * Hands the APK to the system installer through a PackageInstaller session, which needs no
     * file:// URI: "launched", "file_missing", or "failed".
     */
    public String installApk(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return "file_missing";
        }
        try {
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                // The whole file goes into the session as base.apk with its exact length, and
                // fsync flushes it before the stream closes and the session commits.
                try (InputStream in = new FileInputStream(file); OutputStream out = session.openWrite("base.apk", 0, file.length())) {
                    ByteStreamsKt.copyTo(in, out, 65536);
                    session.fsync(out);
                }
                // SINGLE_TOP brings the result to onNewIntent of the running activity; the session
                // id as request code keeps each install's PendingIntent separate.
                Intent status = new Intent(this, MainActivity.class).setAction(ACTION_INSTALL_STATUS)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // From API 31 a PendingIntent must state its mutability; this one is mutable so
                // the installer can add the status and confirmation extras.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                session.commit(PendingIntent.getActivity(this, sessionId, status, flags).getIntentSender());
            }
            // "launched" only means the commit went through; the outcome arrives later in
            // onNewIntent.
            return "launched";
        } catch (Exception e) {
            Log.w(logTag, "installApk failed", e);
            return "failed";
        }
    }

    /** Enters picture-in-picture at aspectWidth:aspectHeight; true when the activity entered it. */
    public Object enterPip() {
        if (Build.VERSION.SDK_INT < 26 || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            return Boolean.FALSE;
        }
        try {
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(aspectWidth, aspectHeight));
            if (Build.VERSION.SDK_INT >= 31) {
                builder.setAutoEnterEnabled(autoEnterPip);
            }
            return Boolean.valueOf(enterPictureInPictureMode(builder.build()));
        } catch (Exception e) {
            // A rejected request, for example an aspect ratio outside the system's limits, is
            // logged and answers false.
            Log.w(logTag, "enterPip failed", e);
            return Boolean.FALSE;
        }
    }

    /** Starts the download service with the intent, in the foreground on API 26 and later. */
    public Object startDownloadService(Intent intent) {
        try {
            // A foreground start obliges the service to call startForeground soon; a start the
            // system refuses throws and answers false.
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            Log.w(logTag, "startDownloadService failed", e);
            return Boolean.FALSE;
        }
    }
}
