/*
 * The Dart side at the console: MainActivity under Robolectric, driven by lines of standard input.
 * A line is either a call "CHANNEL METHOD [JSON arguments]" (CHANNEL in full or without the
 * "com.cyritia.celeste/" prefix), whose reply is printed, or one of the host's commands: "wait MS",
 * "press LABEL" (a button of the ongoing download notification), "tap [ID]" (a notification's body,
 * by default the ongoing one, else the newest), "job run" and "job stop" (the scheduler's part), "finish" (the
 * activity is destroyed), "notifications" (each one shown now), "launch" (the app opened from the launcher)
 * and "timeout" (the system's foreground-service timeout reaches the download service). Each call the app
 * makes into Dart is printed as "dart <- ...".
 */
package examples;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.DartReply;
import io.flutter.plugin.common.MethodChannel;

import android.app.Notification;
import android.app.Service;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.cyritia.celeste.CelesteDownloadForegroundService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Console {

    private static final String END = "\u0000end";

    @Test
    public void session() throws Exception {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.put(line);
                }
            } catch (Exception ignored) {
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        // A device has an android_id and the picture-in-picture feature; Robolectric's has neither.
        Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new SecureRandom().nextLong() | Long.MIN_VALUE));
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        Host host = new Host();
        host.launch();
        System.out.println("MainActivity started; channels: " + host.activity.get().flutterEngine.channels.keySet());
        boolean jobReported = false;
        while (true) {
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            host.pump();
            if (line == null) {
                continue;
            }
            if (line.equals(END)) {
                break;
            }
            try {
                handle(host, line.trim());
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            host.pump();
            if (!jobReported && host.jobService != null && shadowOf(host.jobService).getIsJobFinished()) {
                jobReported = true;
                System.out.println("job finished (reschedule=" + shadowOf(host.jobService).getIsRescheduleNeeded() + ")");
            }
        }
    }

    private static void handle(Host host, String line) throws Exception {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] parts = line.split("\\s+", 3);
        switch (parts[0]) {
            case "wait":
                host.run(Long.parseLong(parts[1]));
                return;
            case "press":
                System.out.println(host.press(line.substring(6).trim()) ? "pressed" : "! no such button");
                return;
            case "tap":
                System.out.println(host.tap(parts.length > 1 ? Integer.parseInt(parts[1]) : host.notification(94001) != null ? 94001 : -1)
                        ? "tapped" : "! no such notification");
                return;
            case "job":
                if (parts.length > 1 && parts[1].equals("stop") && host.jobService != null) {
                    host.jobService.onStopJob(null);
                    System.out.println("job stopped");
                } else {
                    host.runJob();
                    System.out.println("job running");
                }
                return;
            case "finish":
                host.activity.pause().stop().destroy();
                System.out.println("activity destroyed");
                return;
            case "launch":
                if (host.activity.get().isDestroyed()) {
                    host.launch();
                    System.out.println("MainActivity started");
                } else {
                    System.out.println("MainActivity already running");
                }
                return;
            case "timeout": {
                Service service = host.service(CelesteDownloadForegroundService.class);
                if (service == null) {
                    System.out.println("! no download service running");
                } else {
                    service.onTimeout(host.startId, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                    System.out.println("download service timed out");
                }
                return;
            }
            case "notifications":
                printNotifications(host);
                return;
            default:
        }
        MethodChannel channel = FlutterEngine.channel(parts[0]);
        if (channel == null) {
            channel = FlutterEngine.channel("com.cyritia.celeste/" + parts[0]);
        }
        if (channel == null || parts.length < 2) {
            System.out.println("! no channel " + parts[0]);
            return;
        }
        Object arguments = parts.length > 2 ? toJava(new JSONTokener(parts[2]).nextValue()) : null;
        DartReply reply = channel.send(parts[1], arguments);
        System.out.println(channel.name + " " + parts[1] + " -> " + reply);
    }

    /** One line for each notification shown now, the services' foreground ones included. */
    private static void printNotifications(Host host) {
        Map<Integer, Notification> shown = host.shown();
        if (shown.isEmpty()) {
            System.out.println("no notifications");
        }
        for (Map.Entry<Integer, Notification> entry : shown.entrySet()) {
            Bundle extras = entry.getValue().extras;
            StringBuilder line = new StringBuilder(entry.getKey() + ": " + extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + extras.getCharSequence(Notification.EXTRA_TEXT));
            CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            if (lines != null) {
                line.append(" | lines ").append(Arrays.toString(lines));
            }
            if (extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)) {
                line.append(" | progress indeterminate");
            } else if (extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) {
                line.append(" | progress ").append(extras.getInt(Notification.EXTRA_PROGRESS)).append(" of ")
                        .append(extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
            if (entry.getValue().actions != null) {
                List<CharSequence> buttons = new ArrayList<>();
                for (Notification.Action action : entry.getValue().actions) {
                    buttons.add(action.title);
                }
                line.append(" | buttons ").append(buttons);
            }
            System.out.println(line);
        }
    }

    /** JSON as the engine's codec hands it on: maps, lists, strings, Integer or Long, Double, Boolean. */
    static Object toJava(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).opt(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
