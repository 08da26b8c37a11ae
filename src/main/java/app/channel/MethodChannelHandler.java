/*
 * Answers Flutter method-channel calls for the main activity, with the mode fixed at construction
 * choosing one of four method sets: device fingerprint and APK install (0), native download
 * control through intents to the download foreground service (1), the periodic refresh job in
 * JobScheduler (2), and picture-in-picture (any other value). Each call reads its arguments, fills
 * in defaults, acts on the activity, a system service or shared service state, and answers exactly
 * once through the result. A null or unknown method name answers notImplemented. Exceptions inside
 * the guarded steps are caught and reported as false, null or an empty list rather than as channel
 * errors.
 */
package app.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.app.PictureInPictureParams;
import android.util.Log;
import android.util.Rational;

import com.cyritia.celeste.CelesteDownloadForegroundService;
import com.cyritia.celeste.MainActivity;
import com.cyritia.celeste.ReleaseRadarJobService;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MethodChannelHandler implements MethodChannel.MethodCallHandler {

    public final MainActivity activity;
    /**
     * Selects the method set: 0, 1 and 2 each have their own branch and every other value falls to
     * the picture-in-picture branch, so one class can serve several channels with a separate
     * instance per channel.
     */
    public final int mode;

    public MethodChannelHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (this.mode) {
            case 0: {
                MainActivity mainActivity = this.activity;
                String method = call.method;
                if (method == null) {
                    result.notImplemented();
                    return;
                }
                // Branches on the name's String.hashCode and then confirms with equals, so a
                // different name that shares a hash breaks out of the switch and answers
                // notImplemented.
                switch (method.hashCode()) {
                    case 338380454:
                        if (method.equals("getHardwareFingerprint")) {
                            String androidId = null;
                            try {
                                // Any failure while reading leaves androidId null; trimming and
                                // lowercasing with Locale.ROOT make the same id yield the same
                                // seed whatever the device locale.
                                String string = Settings.Secure.getString(mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
                                if (string != null) {
                                    String trimmed = StringsKt.trim(string).toString();
                                    if (trimmed != null) {
                                        androidId = trimmed.toLowerCase(Locale.ROOT);
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                            Object fingerprint = null;
                            try {
                                // Known placeholder ids are not unique per device
                                if (androidId == null || androidId.length() == 0 || androidId.equals("9774d56d682e549c") || androidId.equals("0000000000000000")) {
                                    androidId = null;
                                }
                                String deviceIdentity = MainActivity.getDeviceIdentity();
                                String seed = null;
                                // Each seed shape has its own prefix, keeping the id-only,
                                // identity-only and combined cases apart; for example id abc with
                                // identity xyz gives celeste:android:v1:abc:xyz, while identity
                                // xyz alone gives celeste:android:v1:wv:xyz.
                                if (androidId != null && deviceIdentity != null) {
                                    seed = "celeste:android:v1:" + androidId + ':' + deviceIdentity;
                                } else if (androidId != null) {
                                    seed = "celeste:android:v1:" + androidId;
                                } else if (deviceIdentity != null) {
                                    seed = "celeste:android:v1:wv:" + deviceIdentity;
                                }
                                // With neither source available no hash is taken and the call
                                // answers null.
                                if (seed != null) {
                                    MessageDigest instance = MessageDigest.getInstance("SHA-256");
                                    byte[] bytes = seed.getBytes(Charsets.UTF_8);
                                    byte[] digest = instance.digest(bytes);
                                    // A limit of -1 means joinToString never truncates, so the 32
                                    // SHA-256 bytes become 64 lowercase hex characters with no
                                    // separator and the ellipsis argument is not used.
                                    fingerprint = ArraysKt.joinToString(digest, "", "", "", -1, "...", new ByteHexFormatter(0));
                                }
                            } catch (Exception e) {
                                // A failure while hashing also answers null, so the Dart side
                                // receives either a 64-character hex string or null.
                                Log.w(mainActivity.logTag, "computePersistentHardwareFingerprint failed", e);
                            }
                            result.success(fingerprint);
                            return;
                        }
                        break;
                    case 900412033:
                        if (method.equals("installApk")) {
                            String filePath = call.argument("filePath");
                            // A null or blank path answers false without calling installApk.
                            if (filePath != null && !StringsKt.isBlank(filePath)) {
                                // Shares installApk with installApkStatus but reduces its status
                                // string to a boolean that is true only for launched.
                                result.success(Boolean.valueOf(mainActivity.installApk(filePath).equals("launched")));
                                return;
                            }
                            result.success(Boolean.FALSE);
                            return;
                        }
                        break;
                    case 1026836947:
                        if (method.equals("installApkStatus")) {
                            String filePath = call.argument("filePath");
                            if (filePath != null && !StringsKt.isBlank(filePath)) {
                                // Returns the status string from installApk unchanged, and
                                // file_missing for a null or blank path, so the Dart side can tell
                                // why an install did not launch.
                                result.success(mainActivity.installApk(filePath));
                                return;
                            }
                            result.success("file_missing");
                            return;
                        }
                        break;
                }
                result.notImplemented();
                return;
            }
            case 1: {
                MainActivity mainActivity = this.activity;
                String method = call.method;
                if (method == null) {
                    result.notImplemented();
                    return;
                }
                switch (method) {
                    case "cancelNativeDownload": {
                        String taskId = call.argument("taskId");
                        boolean hasTaskId = false;
                        // An empty taskId counts as missing: the call answers false and no intent
                        // is sent.
                        if (taskId != null && taskId.length() != 0) {
                            hasTaskId = true;
                        }
                        if (!hasTaskId) {
                            result.success(Boolean.FALSE);
                            return;
                        }
                        // The cancel reaches the foreground service as an intent action carrying
                        // the taskId extra; true means only that startService did not throw, not
                        // that a download was actually cancelled.
                        Intent intent = new Intent(mainActivity, CelesteDownloadForegroundService.class);
                        intent.setAction("com.cyritia.celeste.action.CANCEL_NATIVE_DOWNLOAD");
                        intent.putExtra("taskId", taskId);
                        try {
                            mainActivity.startService(intent);
                            result.success(Boolean.TRUE);
                            return;
                        } catch (Exception e) {
                            Log.w(mainActivity.logTag, "cancelNativeDownload notice", e);
                            result.success(Boolean.FALSE);
                            return;
                        }
                    }
                    case "consumePendingNativeEvents": {
                        Context applicationContext = mainActivity.getApplicationContext();
                        Object events;
                        // Holds the lock object the download service exposes, so any writer that
                        // also holds it cannot change the file between this read and its deletion.
                        synchronized (CelesteDownloadForegroundService.eventsLock) {
                            File file = new File(applicationContext.getFilesDir(), "celeste_android_native_events.json");
                            if (!file.exists()) {
                                events = CollectionsKt.emptyList();
                            } else {
                                String text;
                                try {
                                    text = FilesKt.readText(file, Charsets.UTF_8);
                                } catch (Exception e) {
                                    // A read failure answers an empty list and leaves the file in
                                    // place, because deletion only happens after a successful
                                    // read.
                                    text = null;
                                }
                                if (text == null) {
                                    events = CollectionsKt.emptyList();
                                } else {
                                    // Events are consumed once, so the file is removed after reading
                                    try {
                                        file.delete();
                                    } catch (Exception ignored) {
                                    }
                                    // Deletion comes before the blank check and the parse, so
                                    // blank or unparseable content is also removed and answers an
                                    // empty list.
                                    if (StringsKt.isBlank(text)) {
                                        events = CollectionsKt.emptyList();
                                    } else {
                                        try {
                                            JSONArray array = new JSONArray(text);
                                            ArrayList<Object> list = new ArrayList<>(array.length());
                                            int length = array.length();
                                            for (int index = 0; index < length; index++) {
                                                // optJSONObject yields null for entries that are not
                                                // objects, so those are skipped and the list can be
                                                // shorter than the array.
                                                JSONObject object = array.optJSONObject(index);
                                                if (object != null) {
                                                    HashMap<String, Object> map = new HashMap<>();
                                                    Iterator<String> keys = object.keys();
                                                    while (keys.hasNext()) {
                                                        String key = keys.next();
                                                        Object value = object.get(key);
                                                        // JSONObject.NULL is replaced by a Java null so the
                                                        // map holds a plain null rather than the sentinel
                                                        // object.
                                                        if (Objects.equals(value, JSONObject.NULL)) {
                                                            value = null;
                                                        }
                                                        map.put(key, value);
                                                    }
                                                    list.add(map);
                                                }
                                            }
                                            events = list;
                                        } catch (Exception e) {
                                            events = CollectionsKt.emptyList();
                                        }
                                    }
                                }
                            }
                        }
                        result.success(events);
                        return;
                    }
                    case "consumePendingRoute": {
                        // Read and clear: the route is handed out once, and a second call answers
                        // null until the activity stores a new one.
                        String pendingRoute = mainActivity.pendingRoute;
                        mainActivity.pendingRoute = null;
                        result.success(pendingRoute);
                        return;
                    }
                    case "getActiveNativeDownloads": {
                        // Reads the service's shared task map directly and answers one six-key map
                        // per task, in the map's iteration order; with no tasks the answer is an
                        // empty list.
                        Collection<DownloadTask> values = CelesteDownloadForegroundService.tasks.values();
                        ArrayList arrayList = new ArrayList(values.size());
                        for (DownloadTask task : values) {
                            Pair[] pairs = new Pair[6];
                            pairs[0] = new Pair("taskId", task.taskId);
                            pairs[1] = new Pair("receivedBytes", task.receivedBytes);
                            pairs[2] = new Pair("totalBytes", task.totalBytes);
                            pairs[3] = new Pair("speedBytesPerSec", task.speedBytesPerSec);
                            pairs[4] = new Pair("etaSeconds", task.etaSeconds);
                            pairs[5] = new Pair("status", task.status);
                            arrayList.add(MapsKt.mapOf(pairs));
                        }
                        result.success(arrayList);
                        return;
                    }
                    case "pauseNativeDownload": {
                        String taskId = call.argument("taskId");
                        boolean hasTaskId = false;
                        // Same checks and reporting as cancelNativeDownload, with the pause action
                        // instead of the cancel action.
                        if (taskId != null && taskId.length() != 0) {
                            hasTaskId = true;
                        }
                        if (!hasTaskId) {
                            result.success(Boolean.FALSE);
                            return;
                        }
                        Intent intent = new Intent(mainActivity, CelesteDownloadForegroundService.class);
                        intent.setAction("com.cyritia.celeste.action.PAUSE_NATIVE_DOWNLOAD");
                        intent.putExtra("taskId", taskId);
                        try {
                            mainActivity.startService(intent);
                            result.success(Boolean.TRUE);
                            return;
                        } catch (Exception e) {
                            Log.w(mainActivity.logTag, "pauseNativeDownload notice", e);
                            result.success(Boolean.FALSE);
                            return;
                        }
                    }
                    case "startNativeDownload": {
                        String taskId = call.argument("taskId");
                        String url = call.argument("url");
                        String targetPath = call.argument("targetPath");
                        // taskId, url and targetPath are all required; if any one is null or empty
                        // the call answers false and starts nothing.
                        if (taskId == null || taskId.length() == 0 || url == null || url.length() == 0 || targetPath == null || targetPath.length() == 0) {
                            result.success(Boolean.FALSE);
                            return;
                        }
                        String title = call.argument("title");
                        if (title == null) {
                            title = "Celeste Download";
                        }
                        String subtitle = call.argument("subtitle");
                        if (subtitle == null) {
                            subtitle = "";
                        }
                        // Read as Number because the channel can deliver a Dart int as either
                        // Integer or Long; a missing value becomes 0.
                        Number number = call.argument("knownTotalBytes");
                        long knownTotalBytes = number != null ? number.longValue() : 0L;
                        Map headers = call.argument("headers");
                        List fallbackUrls = call.argument("fallbackUrls");
                        Map fallbackHeaders = call.argument("fallbackHeaders");
                        Intent intent = new Intent(mainActivity, CelesteDownloadForegroundService.class);
                        intent.setAction("com.cyritia.celeste.action.START_NATIVE_DOWNLOAD");
                        intent.putExtra("taskId", taskId);
                        intent.putExtra("title", title);
                        intent.putExtra("subtitle", subtitle);
                        intent.putExtra("url", url);
                        intent.putExtra("targetPath", targetPath);
                        intent.putExtra("knownTotalBytes", knownTotalBytes);
                        // Headers and fallbacks travel as JSON text extras; each one absent from
                        // the call is left out of the intent rather than sent as an empty value.
                        if (headers != null) {
                            intent.putExtra("headersJson", new JSONObject(headers).toString());
                        }
                        if (fallbackUrls != null) {
                            intent.putExtra("fallbackUrlsJson", new JSONArray(fallbackUrls).toString());
                        }
                        if (fallbackHeaders != null) {
                            intent.putExtra("fallbackHeadersJson", new JSONObject(fallbackHeaders).toString());
                        }
                        // Answers whatever startDownloadService returns for the finished intent.
                        result.success(mainActivity.startDownloadService(intent));
                        return;
                    }
                    case "startOrUpdate": {
                        String title = call.argument("title");
                        if (title == null) {
                            title = "Downloading in Celeste";
                        }
                        String body = call.argument("body");
                        if (body == null) {
                            body = "Connecting...";
                        }
                        Integer progressValue = call.argument("progress");
                        // Missing values default to progress 0, a determinate bar and one active
                        // download.
                        int progress = progressValue != null ? progressValue.intValue() : 0;
                        Boolean indeterminateValue = call.argument("indeterminate");
                        boolean indeterminate = indeterminateValue != null ? indeterminateValue.booleanValue() : false;
                        Integer activeCountValue = call.argument("activeCount");
                        int activeCount = activeCountValue != null ? activeCountValue.intValue() : 1;
                        String primaryTaskId = call.argument("primaryTaskId");
                        List lines = call.argument("lines");
                        Intent intent = new Intent(mainActivity, CelesteDownloadForegroundService.class);
                        intent.setAction("com.cyritia.celeste.action.DOWNLOAD_FGS_UPDATE");
                        intent.putExtra("title", title);
                        intent.putExtra("body", body);
                        intent.putExtra("progress", progress);
                        intent.putExtra("indeterminate", indeterminate);
                        intent.putExtra("activeCount", activeCount);
                        // primaryTaskId is added only when non-empty, so an empty string and a
                        // missing one look the same to the service.
                        if (primaryTaskId != null && primaryTaskId.length() != 0) {
                            intent.putExtra("primaryTaskId", primaryTaskId);
                        }
                        if (lines != null && !lines.isEmpty()) {
                            // putStringArrayListExtra needs an ArrayList, so the list is copied
                            // into one; an empty list is left out just like a missing one.
                            intent.putStringArrayListExtra("lines", new ArrayList<>(lines));
                        }
                        result.success(mainActivity.startDownloadService(intent));
                        return;
                    }
                    case "stop": {
                        Intent intent = new Intent(mainActivity, CelesteDownloadForegroundService.class);
                        intent.setAction("com.cyritia.celeste.action.DOWNLOAD_FGS_STOP");
                        try {
                            // Asks the service to stop itself through its stop action; if starting
                            // the service throws, the service is stopped directly instead, and the
                            // call answers true either way.
                            mainActivity.startService(intent);
                        } catch (Exception e) {
                            Log.w(mainActivity.logTag, "Stop action startService failed; calling stopService", e);
                            try {
                                mainActivity.stopService(new Intent(mainActivity, CelesteDownloadForegroundService.class));
                            } catch (Exception ignored) {
                            }
                        }
                        result.success(Boolean.TRUE);
                        return;
                    }
                    default:
                        break;
                }
                result.notImplemented();
                return;
            }
            case 2: {
                MainActivity mainActivity = this.activity;
                String method = call.method;
                if (method == null) {
                    result.notImplemented();
                    return;
                }
                switch (method.hashCode()) {
                    case 786040294:
                        if (method.equals("cancelPeriodicRefresh")) {
                            Context applicationContext = mainActivity.getApplicationContext();
                            // Starts true and turns false only when no JobScheduler is available
                            // or cancel throws; cancelling an id that has no pending job still
                            // answers true.
                            boolean cancelled = true;
                            try {
                                Object systemService = applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                                JobScheduler jobScheduler = systemService instanceof JobScheduler ? (JobScheduler) systemService : null;
                                if (jobScheduler != null) {
                                    // 94201 is the same job id that schedulePeriodicRefresh and
                                    // isScheduled use, so all three act on one job.
                                    jobScheduler.cancel(94201);
                                } else {
                                    cancelled = false;
                                }
                            } catch (Exception e) {
                                Log.w("ReleaseRadarJobService", "cancelPeriodic failed", e);
                                cancelled = false;
                            }
                            result.success(Boolean.valueOf(cancelled));
                            return;
                        }
                        break;
                    case 966738985:
                        if (method.equals("schedulePeriodicRefresh")) {
                            Number number = call.argument("intervalMinutes");
                            // A missing interval defaults to 360 minutes.
                            long intervalMinutes = number != null ? number.longValue() : 360L;
                            Context applicationContext = mainActivity.getApplicationContext();
                            boolean scheduled = false;
                            try {
                                Object systemService = applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                                JobScheduler jobScheduler = systemService instanceof JobScheduler ? (JobScheduler) systemService : null;
                                if (jobScheduler != null) {
                                    // JobScheduler does not run periodic jobs more often than every 15 minutes
                                    long minutes = intervalMinutes < 15 ? 15L : intervalMinutes;
                                    // For example 5 minutes is raised to 15, giving 900000 ms, and
                                    // the default 360 gives 21600000 ms.
                                    long millis = TimeUnit.MINUTES.toMillis(minutes);
                                    // A persisted job survives a reboot. Scheduling the same id
                                    // again replaces the earlier job.
                                    if (jobScheduler.schedule(new JobInfo.Builder(94201, new ComponentName(applicationContext, ReleaseRadarJobService.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setPeriodic(millis).build()) == JobScheduler.RESULT_SUCCESS) {
                                        // Only RESULT_SUCCESS counts; any other result or an
                                        // exception leaves scheduled false. The built job waits
                                        // for any network connection before it runs.
                                        scheduled = true;
                                    }
                                }
                            } catch (Exception e) {
                                Log.w("ReleaseRadarJobService", "schedulePeriodic failed", e);
                            }
                            result.success(Boolean.valueOf(scheduled));
                            return;
                        }
                        break;
                    case 1017709219:
                        if (method.equals("isScheduled")) {
                            Context applicationContext = mainActivity.getApplicationContext();
                            boolean isScheduled = false;
                            try {
                                Object systemService = applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                                JobScheduler jobScheduler = systemService instanceof JobScheduler ? (JobScheduler) systemService : null;
                                // getPendingJob returns null when no job with that id is pending,
                                // so true means the scheduler currently holds the job.
                                if (jobScheduler != null && jobScheduler.getPendingJob(94201) != null) {
                                    isScheduled = true;
                                }
                            } catch (Exception e) {
                                Log.w("ReleaseRadarJobService", "isScheduled check failed", e);
                            }
                            result.success(Boolean.valueOf(isScheduled));
                            return;
                        }
                        break;
                }
                result.notImplemented();
                return;
            }
            default: {
                MainActivity mainActivity = this.activity;
                String method = call.method;
                if (method == null) {
                    result.notImplemented();
                    return;
                }
                // Same hash-then-equals dispatch as the other modes, written as an if chain.
                int hashCode = method.hashCode();
                if (hashCode == -2105891937) {
                    if (method.equals("enterPip")) {
                        Double ratio = call.argument("aspectRatio");
                        // A missing ratio defaults to 16:9, then is clamped to the range 0.42 to
                        // 2.38; for example 16/9 yields width 1777 over height 1000, and 3.0 is
                        // clamped to 2.38, yielding 2380 over 1000.
                        double aspectRatio = ratio != null ? ratio.doubleValue() : 16.0d / 9.0d;
                        if (aspectRatio < 0.42d) {
                            aspectRatio = 0.42d;
                        } else if (aspectRatio > 2.38d) {
                            aspectRatio = 2.38d;
                        }
                        // The ratio is kept on the activity as an integer width, truncated toward
                        // zero, over a fixed height of 1000, set before enterPip is called.
                        mainActivity.aspectWidth = (int) (aspectRatio * 1000);
                        mainActivity.aspectHeight = 1000;
                        // Answers whatever enterPip returns.
                        result.success(mainActivity.enterPip());
                        return;
                    }
                } else if (hashCode == -1735782623) {
                    if (method.equals("isPipSupported")) {
                        // True only on API 26 or higher when the device also reports the
                        // picture-in-picture feature.
                        result.success(Boolean.valueOf(Build.VERSION.SDK_INT >= 26 && mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)));
                        return;
                    }
                } else if (hashCode == 257512432 && method.equals("setAutoEnterPip")) {
                    Boolean enabled = call.argument("enabled");
                    // A missing enabled flag turns auto-enter off.
                    mainActivity.autoEnterPip = enabled != null ? enabled.booleanValue() : false;
                    Double ratio = call.argument("aspectRatio");
                    // Same default and clamp as enterPip, so both calls store the ratio
                    // identically.
                    double aspectRatio = ratio != null ? ratio.doubleValue() : 16.0d / 9.0d;
                    if (aspectRatio < 0.42d) {
                        aspectRatio = 0.42d;
                    } else if (aspectRatio > 2.38d) {
                        aspectRatio = 2.38d;
                    }
                    mainActivity.aspectWidth = (int) (aspectRatio * 1000);
                    mainActivity.aspectHeight = 1000;
                    // Parameters are pushed to the system only on API 31 or higher with the
                    // feature present; otherwise only the activity fields change. An exception
                    // while setting them is ignored, and the call answers true in every case.
                    if (Build.VERSION.SDK_INT >= 31 && mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                        try {
                            mainActivity.setPictureInPictureParams(new PictureInPictureParams.Builder().setAspectRatio(new Rational(mainActivity.aspectWidth, mainActivity.aspectHeight)).setAutoEnterEnabled(mainActivity.autoEnterPip).build());
                        } catch (Exception ignored) {
                        }
                    }
                    result.success(Boolean.TRUE);
                    return;
                }
                result.notImplemented();
                return;
            }
        }
    }
}
