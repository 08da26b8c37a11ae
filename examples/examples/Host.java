/*
 * The host's part that Robolectric leaves undone, for the start and the tests: the main looper runs
 * in step with real time, each service the app starts is delivered to one live instance of it,
 * activity starts reach MainActivity, the scheduler's job run, and a press on a notification's
 * button or body.
 */
package examples;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.service.notification.StatusBarNotification;

import com.cyritia.celeste.MainActivity;
import com.cyritia.celeste.ReleaseRadarJobService;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    public ActivityController<MainActivity> activity;
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    public ReleaseRadarJobService jobService;
    private long lastPump = System.currentTimeMillis();
    /** The start id of the last start a service was handed. */
    int startId;

    public MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).setClassName(app(), MainActivity.class.getName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // The app's clock starts once it is up, not while Robolectric sets it up.
        lastPump = System.currentTimeMillis();
        pump();
        return activity.get();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper up to now, then hands on what the app started. */
    public void pump() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastPump)));
        lastPump = now;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            deliverService(intent);
        }
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
                if (activity == null || activity.get().isDestroyed()) {
                    activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
                } else {
                    activity.newIntent(intent);
                }
            }
        }
        services.values().removeIf(controller -> {
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                return true;
            }
            return false;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps for the given time, in real time. */
    public void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            Thread.sleep(10);
        }
        pump();
    }

    private void deliverService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            return;
        }
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            try {
                Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                controller = Robolectric.buildService(type, intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(component.getClassName(), controller);
        }
        controller.get().onStartCommand(intent, 0, ++startId);
    }

    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : controller.get();
    }

    /** The scheduler's part: runs the pending release-radar job. */
    public ReleaseRadarJobService runJob() {
        jobService = Robolectric.buildService(ReleaseRadarJobService.class).create().get();
        jobService.onStartJob(new JobParameters(null, null, 94201, new PersistableBundle(), new Bundle(), null, 0, false,
                false, false, null, null, null));
        return jobService;
    }

    /** Each notification shown now, by id: those posted, then the services' foreground ones. */
    public Map<Integer, Notification> shown() {
        Map<Integer, Notification> shown = new TreeMap<>();
        for (StatusBarNotification posted : shadowOf(notificationManager()).getActiveNotifications()) {
            shown.put(posted.getId(), posted.getNotification());
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            ShadowService service = shadowOf(controller.get());
            if (service.getLastForegroundNotification() != null && !service.isForegroundStopped()) {
                shown.putIfAbsent(service.getLastForegroundNotificationId(), service.getLastForegroundNotification());
            }
        }
        return shown;
    }

    /** The notification of that id as shown (for id -1, the newest one posted), or null. */
    public Notification notification(int id) {
        if (id != -1) {
            return shown().get(id);
        }
        StatusBarNotification newest = null;
        for (StatusBarNotification posted : shadowOf(notificationManager()).getActiveNotifications()) {
            if (newest == null || posted.getPostTime() >= newest.getPostTime()) {
                newest = posted;
            }
        }
        return newest == null ? null : newest.getNotification();
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Presses the button of that label on the ongoing download notification; false when there is none. */
    public boolean press(String label) throws PendingIntent.CanceledException {
        Notification notification = notification(94001);
        if (notification != null && notification.actions != null) {
            for (Notification.Action action : notification.actions) {
                if (label.equalsIgnoreCase(String.valueOf(action.title))) {
                    action.actionIntent.send();
                    pump();
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the body of the notification of that id; false when there is none. */
    public boolean tap(int id) throws PendingIntent.CanceledException {
        Notification notification = notification(id);
        if (notification == null) {
            return false;
        }
        notification.contentIntent.send();
        pump();
        return true;
    }
}
