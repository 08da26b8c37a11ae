/*
 * Exercises the native_downloads channel and CelesteDownloadForegroundService against the
 * inherited test server at base. Each download streams into a target-plus-.part file and sends
 * progress, completion, pause, cancel or error events to Dart. The tests check those events and
 * the files left on disk. The server path picks how the server answers. The ranges list records
 * each request's path and Range header ("null" when absent), so resume behaviour is read from the
 * requested ranges. Later tests cover the ongoing notification and its buttons, events stored
 * while the activity is gone, and the service timeout.
 */
package com.cyritia.celeste;

import io.flutter.plugin.common.MethodCall;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.service.notification.StatusBarNotification;

import examples.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends AppTestBase {

    /**
     * Builds the startNativeDownload arguments from taskId, server path and target, then adds the
     * extra pairs in more, which must alternate String key and value; an odd-length more throws
     * ArrayIndexOutOfBoundsException. Asserts the start was accepted and returns the map.
     */
    private Map<String, Object> download(String taskId, String path, File target, Object... more) {
        Map<String, Object> arguments = new HashMap<>(Map.of("taskId", taskId, "url", base + path, "targetPath", target.getPath()));
        for (int i = 0; i < more.length; i += 2) {
            arguments.put((String) more[i], more[i + 1]);
        }
        assertEquals(Boolean.TRUE, call("native_downloads", "startNativeDownload", arguments));
        return arguments;
    }

    /**
     * Waits until some event sent to Dart under the given method carries this taskId.
     */
    private void awaitEvent(String method, String taskId) throws InterruptedException {
        await(() -> toDart(method).stream().anyMatch(event -> taskId.equals(event.get("taskId"))));
    }

    /** The task's events as they reached Dart: its completion comes last, and once. */
    private void assertCompletedLast(String taskId) throws InterruptedException {
        // host.run(100) lets late events arrive before the methods sent to Dart for this task
        // alone are collected in order.
        host.run(100);
        List<String> methods = new ArrayList<>();
        for (MethodCall call : host.activity.get().flutterEngine.toDart) {
            if (taskId.equals(call.argument("taskId"))) {
                methods.add(call.method);
            }
        }
        // indexOf finds the first onNativeCompleted, so the check fails if completion is repeated
        // or followed by any other event; the list's text is the failure message.
        assertEquals(methods.toString(), methods.size() - 1, methods.indexOf("onNativeCompleted"));
    }

    private File part(File target) {
        // The in-progress file sits beside the target with a .part suffix, and several tests seed
        // it to stand for earlier progress.
        return new File(target.getPath() + ".part");
    }

    @Test
    public void downloadFollowsRedirectAndReportsProgressThenCompletion() throws Exception {
        host.launch();
        File target = target("movie.bin");
        download("t1", "/redirect", target, "title", "Movie");
        awaitEvent("onNativeCompleted", "t1");
        assertCompletedLast("t1");
        assertArrayEquals(BODY, read(target));
        assertFalse(part(target).exists());
        // The first progress event must already know the full size, and completion reports the
        // absolute target path and BODY.length as fileSize.
        Map<String, Object> progress = toDart("onNativeProgress").get(0);
        assertEquals("t1", progress.get("taskId"));
        assertEquals((long) BODY.length, progress.get("totalBytes"));
        Map<String, Object> completed = toDart("onNativeCompleted").get(0);
        assertEquals(target.getAbsolutePath(), completed.get("targetPath"));
        assertEquals((long) BODY.length, completed.get("fileSize"));
        // Both the redirecting path and /file were requested without a Range header.
        assertTrue(ranges.contains("/redirect null") && ranges.contains("/file null"));
    }

    @Test
    public void missingArgumentsAnswerFalseAndStartNothing() {
        host.launch();
        // A missing url, a missing taskId, an empty targetPath, an empty taskId for pause and no
        // taskId for cancel each answer false. No service starts and no request reaches the
        // server.
        assertEquals(Boolean.FALSE, call("native_downloads", "startNativeDownload", Map.of("taskId", "t1", "targetPath", "/tmp/x")));
        assertEquals(Boolean.FALSE, call("native_downloads", "startNativeDownload", Map.of("url", base + "/file", "targetPath", "/tmp/x")));
        assertEquals(Boolean.FALSE, call("native_downloads", "startNativeDownload", Map.of("taskId", "t1", "url", base + "/file", "targetPath", "")));
        assertEquals(Boolean.FALSE, call("native_downloads", "pauseNativeDownload", Map.of("taskId", "")));
        assertEquals(Boolean.FALSE, call("native_downloads", "cancelNativeDownload", Map.of()));
        assertNull(downloadService());
        assertTrue(ranges.isEmpty());
    }

    @Test
    public void existingPartIsResumedWithAnOpenRange() throws Exception {
        host.launch();
        File target = target("resume.bin");
        // A 100000-byte part of the 300000-byte BODY must make the download ask for bytes=100000-
        // and append the rest; knownTotalBytes supplies the full size.
        Files.write(part(target).toPath(), Arrays.copyOf(BODY, 100_000));
        download("t1", "/file", target, "knownTotalBytes", BODY.length);
        awaitEvent("onNativeCompleted", "t1");
        assertEquals(List.of("/file bytes=100000-"), ranges);
        assertArrayEquals(BODY, read(target));
    }

    @Test
    public void completePartAnswered416IsFinalized() throws Exception {
        host.launch();
        File target = target("done.bin");
        // A part already holding all of BODY asks from byte 300000, and the 416 answer must
        // promote the part to the finished target.
        Files.write(part(target).toPath(), BODY);
        download("t1", "/file", target);
        awaitEvent("onNativeCompleted", "t1");
        assertEquals(List.of("/file bytes=300000-"), ranges);
        assertArrayEquals(BODY, read(target));
    }

    @Test
    public void serverIgnoringRangeRestartsTheFileFromZero() throws Exception {
        host.launch();
        File target = target("whole.bin");
        // The seeded part is all zeros, so matching BODY afterwards shows the file was rewritten
        // from byte 0 instead of appended to.
        Files.write(part(target).toPath(), new byte[100_000]);
        download("t1", "/whole", target);
        awaitEvent("onNativeCompleted", "t1");
        // The 200 first brings a retry with a bounded Range, then the whole body is taken from byte 0.
        assertEquals(List.of("/whole bytes=100000-", "/whole bytes=100000-299999"), ranges);
        assertArrayEquals(BODY, read(target));
    }

    @Test
    public void mirrorsAreTriedInOrderPastFailuresAndPages() throws Exception {
        host.launch();
        File target = target("mirror.bin");
        // /broken fails and /html serves a page, so both must be passed over. The second mirror is
        // padded with spaces and must still be requested as /file.
        download("t1", "/broken", target, "fallbackUrls", List.of(base + "/html", " " + base + "/file "),
                "fallbackHeaders", Map.of(base + "/file", Map.of("X-Mirror", "yes")));
        awaitEvent("onNativeCompleted", "t1");
        // Requests follow the list order, and none carries a Range header.
        assertEquals(List.of("/broken null", "/html null", "/file null"), ranges);
        assertArrayEquals(BODY, read(target));
    }

    @Test
    public void htmlOrJsonAnswersAreRefusedAsErrors() throws Exception {
        host.launch();
        download("t1", "/html", target("page.bin"), "fallbackUrls", List.of(base + "/json"));
        awaitEvent("onNativeError", "t1");
        Map<String, Object> error = toDart("onNativeError").get(0);
        // The error text names the content type of the last mirror tried, the JSON one.
        // isCancelled false separates this failure from a cancel, and no target file is left.
        assertTrue((String) error.get("error"), ((String) error.get("error")).startsWith("Mirror returned non-media content (application/json)"));
        assertEquals(Boolean.FALSE, error.get("isCancelled"));
        assertFalse(target("page.bin").exists());
    }

    @Test
    public void missingFileGivesAnError() throws Exception {
        host.launch();
        download("t1", "/missing", target("none.bin"));
        awaitEvent("onNativeError", "t1");
        // A 404 from the only URL is reported with this exact message.
        assertEquals("Server returned HTTP 404", toDart("onNativeError").get(0).get("error"));
    }

    @Test
    public void pauseKeepsThePartForTheNextStartAndCancelDeletesIt() throws Exception {
        host.launch();
        File target = target("slow.bin");
        download("t1", "/slow", target);
        // /slow is caught mid-download as soon as the part has any bytes.
        await(() -> part(target).length() > 0);
        List<?> active = (List<?>) call("native_downloads", "getActiveNativeDownloads", null);
        assertEquals(1, active.size());
        Map<?, ?> listed = (Map<?, ?>) active.get(0);
        assertEquals("t1", listed.get("taskId"));
        assertEquals("downloading", listed.get("status"));
        // Listed entries must carry speed and ETA fields besides the byte counts; only their
        // presence is checked.
        assertTrue(listed.keySet().containsAll(List.of("receivedBytes", "totalBytes", "speedBytesPerSec", "etaSeconds")));

        // The worker future is taken before pausing, so the test can wait for the thread to stop
        // writing before it measures the kept part.
        Future<?> worker = CelesteDownloadForegroundService.tasks.get("t1").worker;
        assertEquals(Boolean.TRUE, call("native_downloads", "pauseNativeDownload", Map.of("taskId", "t1")));
        awaitEvent("onNativePaused", "t1");
        assertTrue((Long) toDart("onNativePaused").get(0).get("receivedBytes") > 0);
        // A pause asked for over the channel sends no onNotificationAction event, unlike the
        // notification button in a later test.
        assertTrue(toDart("onNotificationAction").isEmpty());
        await(worker::isDone);
        long kept = part(target).length();
        // Restarting the same taskId, now on /file, must resume from exactly the kept length.
        download("t1", "/file", target);
        awaitEvent("onNativeCompleted", "t1");
        assertEquals("/file bytes=" + kept + "-", ranges.get(ranges.size() - 1));
        assertArrayEquals(BODY, read(target));

        File other = target("other.bin");
        download("t2", "/slow", other);
        await(() -> part(other).length() > 0);
        assertEquals(Boolean.TRUE, call("native_downloads", "cancelNativeDownload", Map.of("taskId", "t2")));
        awaitEvent("onNativeCanceled", "t2");
        // host.run(300) gives the service time to remove the canceled task's part and its listing
        // before the checks.
        host.run(300);
        assertFalse(part(other).exists());
        assertTrue(call("native_downloads", "getActiveNativeDownloads", null).equals(List.of()));
    }

    private Notification ongoing() {
        // Fetches the service's ongoing notification by its id 94001.
        return host.notification(94001);
    }

    private List<String> buttons() {
        List<String> labels = new ArrayList<>();
        // Collects the titles of its action buttons in order.
        for (Notification.Action action : ongoing().actions) {
            labels.add(String.valueOf(action.title));
        }
        return labels;
    }

    @Test
    public void externalSummaryIsShownUntilStopped() throws Exception {
        host.launch();
        // An externally driven summary whose primaryTaskId names a task the service is not running
        // itself.
        assertEquals(Boolean.TRUE, call("native_downloads", "startOrUpdate", Map.of("title", "Season 2", "body", "3 files",
                "progress", 40, "activeCount", 1, "primaryTaskId", "ext-1", "lines", List.of("E01 · 40%"))));
        Notification shown = ongoing();
        assertEquals("Season 2", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("3 files", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(40, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(List.of("Pause", "Cancel"), buttons());
        // A button for a task the service does not run is handed to the Dart side as a command.
        assertTrue(host.press("Pause"));
        assertEquals(Map.of("action", "pause", "taskId", "ext-1"), toDart("onNotificationAction").get(0));

        // With activeCount 3 the buttons switch to their all-tasks forms, and stop ends the
        // service.
        call("native_downloads", "startOrUpdate", Map.of("title", "Season 2", "activeCount", 3, "lines", List.of("a", "b")));
        assertEquals(List.of("Pause All", "Cancel All"), buttons());
        assertEquals(Boolean.TRUE, call("native_downloads", "stop", null));
        assertNull(downloadService());
    }

    @Test
    public void notificationButtonsActOnTheTasks() throws Exception {
        host.launch();
        File first = target("first.bin");
        download("t1", "/slow", first, "title", "First");
        await(() -> part(first).length() > 0);
        assertEquals(List.of("Pause", "Cancel"), buttons());
        // With one running native task the buttons act on it: Pause pauses t1 and also tells Dart
        // which action hit which task.
        assertTrue(host.press("Pause"));
        awaitEvent("onNativePaused", "t1");
        assertEquals(Map.of("action", "pause", "taskId", "t1"), toDart("onNotificationAction").get(0));

        download("t2", "/slow", target("second.bin"));
        download("t3", "/slow", target("third.bin"));
        // After two more starts the buttons become Pause All and Cancel All. Cancel All must
        // cancel t2 and t3 and report cancelAll as the latest action.
        assertEquals(List.of("Pause All", "Cancel All"), buttons());
        assertTrue(host.press("Cancel All"));
        awaitEvent("onNativeCanceled", "t2");
        awaitEvent("onNativeCanceled", "t3");
        assertEquals("cancelAll", toDart("onNotificationAction").get(toDart("onNotificationAction").size() - 1).get("action"));
    }

    private void send(String action, String taskId, String path, File target) {
        // Sends a command straight to the service as an Intent, without the channel. url and
        // targetPath are added only when a path is given, as for starts, and pump lets the service
        // handle it.
        Intent intent = new Intent(Host.app(), CelesteDownloadForegroundService.class).setAction("com.cyritia.celeste.action." + action)
                .putExtra("taskId", taskId);
        if (path != null) {
            intent.putExtra("url", base + path).putExtra("targetPath", target.getPath());
        }
        Host.app().startService(intent);
        host.pump();
    }

    @Test
    public void withoutTheDartSideEventsAreStoredAndAlerted() throws Exception {
        host.launch();
        File slow = target("slow.bin");
        download("t1", "/slow", slow);
        download("t2", "/slow", target("paused.bin"));
        // Destroying the activity must clear the event sink, so the events that follow cannot
        // reach Dart and have to be stored.
        host.activity.pause().stop().destroy();
        assertNull(CelesteDownloadForegroundService.eventSink);
        send("PAUSE_NATIVE_DOWNLOAD", "t2", null, null);
        // t1 finishing is seen when its target file appears.
        await(slow::exists);
        send("START_NATIVE_DOWNLOAD", "t3", "/missing", target("missing.bin"));
        // After t3 fails on /missing, the test waits for the service to stop, with t2 paused and
        // t1 done.
        await(() -> downloadService() == null);
        send("START_NATIVE_DOWNLOAD", "t4", "/slow", target("canceled.bin"));
        // t4 is started again through the service and canceled right away, so its stored event is
        // canceled.
        send("CANCEL_NATIVE_DOWNLOAD", "t4", null, null);
        host.run(300);

        List<String> alerts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification alert : shadowOf(manager).getActiveNotifications()) {
            alerts.add(alert.getNotification().extras.getString(Notification.EXTRA_TITLE));
        }
        // With no Dart side listening, completion and failure each raise their own alert
        // notification.
        assertTrue(alerts.toString(), alerts.containsAll(List.of("Download Complete", "Download Failed")));

        host.launch();
        // The relaunch drains the stored events in the order they happened, each with a type and
        // taskId. The completed event keeps its targetPath, and a second consume returns an empty
        // list.
        List<?> stored = (List<?>) call("native_downloads", "consumePendingNativeEvents", null);
        List<String> kinds = new ArrayList<>();
        for (Object event : stored) {
            kinds.add(((Map<?, ?>) event).get("type") + ":" + ((Map<?, ?>) event).get("taskId"));
        }
        assertEquals(List.of("paused:t2", "completed:t1", "error:t3", "canceled:t4"), kinds);
        assertEquals(slow.getAbsolutePath(), ((Map<?, ?>) stored.get(1)).get("targetPath"));
        assertEquals(List.of(), call("native_downloads", "consumePendingNativeEvents", null));
    }

    @Test
    public void tappingTheNotificationOpensTheDownloadsRouteOnce() throws Exception {
        host.launch();
        download("t1", "/slow", target("tap.bin"));
        // Tapping the ongoing notification leaves a one-shot route that the first
        // consumePendingRoute returns and clears.
        assertTrue(host.tap(94001));
        assertEquals("downloads", call("native_downloads", "consumePendingRoute", null));
        assertNull(call("native_downloads", "consumePendingRoute", null));
    }

    @Test
    public void timeoutPausesEveryTaskAndStopsTheService() throws Exception {
        host.launch();
        File target = target("timeout.bin");
        download("t1", "/slow", target);
        await(() -> part(target).length() > 0);
        CelesteDownloadForegroundService service = (CelesteDownloadForegroundService) downloadService();
        // Simulates the foreground-service timeout for the dataSync type. The service must drop
        // every task and stop itself, keeping the part and never writing the target.
        service.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        assertTrue(CelesteDownloadForegroundService.tasks.isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        host.run(300);
        assertTrue(part(target).exists());
        assertFalse(target.exists());
    }
}
