/*
 * Runs one of six unrelated tasks chosen by kind, casting target and argument to the types that
 * kind expects. Kinds 0 and 3 pass a result or a cancellation notice back toward the channel side,
 * and kind 1 schedules a service launch on the main looper after a randomized delay. Kind 2 is a
 * download worker: it builds a deduplicated mirror list, tries each mirror in order and retries
 * one mirror after a MirrorException before reporting failure. Kind 4 applies a job step, and any
 * other kind promotes a job from pending to active in the registry.
 */
package app.secure.storage;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.channel.DownloadTask;
import app.channel.MirrorCandidate;
import app.channel.MirrorException;
import app.work.ServiceLauncher;

import com.cyritia.celeste.CelesteDownloadForegroundService;
import com.cyritia.celeste.MainActivity;

import core.Binding;
import core.JobRegistry;
import core.ResultForwarder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import jobs.Job;
import jobs.JobSpec;
import jobs.JobStep;

import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import io.flutter.plugin.common.MethodChannel;

/**
 * kind is fixed at construction; a target or argument of the wrong type fails with
 * ClassCastException when run casts it.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public TaskRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((ResultForwarder) ((ResultForwarder) this.target).target).success(this.argument);
                return;
            case 1: {
                Context context = (Context) this.argument;
                // Both branches yield a Handler on the main looper. From API 28 it is an async
                // Handler from Handler.createAsync.
                Handler handler = Build.VERSION.SDK_INT >= 28 ? Handler.createAsync(Looper.getMainLooper())
                        : new Handler(Looper.getMainLooper());
                // nextInt(1000) returns 0 to 999, so the launch fires between 5000 and 5999 ms
                // later, e.g. 5000 + 417 = 5417 ms.
                handler.postDelayed(new ServiceLauncher(context, 0), new Random().nextInt(1000) + 5000);
                return;
            }
            case 2: {
                CelesteDownloadForegroundService celesteDownloadForegroundService = (CelesteDownloadForegroundService) this.target;
                DownloadTask task = (DownloadTask) this.argument;
                // The static main handler is read before the try so the finally block can post to
                // it whatever happens.
                Handler handler = CelesteDownloadForegroundService.mainHandler;
                try {
                    ArrayList<MirrorCandidate> mirrors = new ArrayList<>();
                    HashSet<String> seenUrls = new HashSet<>();
                    String primaryUrl = StringsKt.trim(task.url).toString();
                    if ((StringsKt.startsWith(primaryUrl, "http://", true) || StringsKt.startsWith(primaryUrl, "https://", true))
                            && seenUrls.add(primaryUrl)) {
                        mirrors.add(new MirrorCandidate(primaryUrl, task.headers));
                    }
                    // Fallbacks pass the same check in list order, so the mirror list is the
                    // primary first, then the accepted fallbackUrls.
                    Iterator<String> it = task.fallbackUrls.iterator();
                    while (it.hasNext()) {
                        String mirrorUrl = it.next();
                        String trimmedUrl = StringsKt.trim(mirrorUrl).toString();
                        if ((StringsKt.startsWith(trimmedUrl, "http://", true) || StringsKt.startsWith(trimmedUrl, "https://", true))
                                && seenUrls.add(trimmedUrl)) {
                            // Headers are looked up by the raw mirror string, then by trimmedUrl,
                            // and fall back to an empty map.
                            Map<String, String> headers = task.fallbackHeaders.get(mirrorUrl);
                            if (headers == null) {
                                headers = task.fallbackHeaders.get(trimmedUrl);
                                if (headers == null) {
                                    headers = MapsKt.emptyMap();
                                }
                            }
                            mirrors.add(new MirrorCandidate(trimmedUrl, headers));
                        }
                    }
                    // Throwing here lands in the catch below, which reports the failure unless the
                    // task was canceled or paused.
                    if (mirrors.isEmpty()) {
                        throw new IOException("No valid download mirror URL provided.");
                    }
                    int size = mirrors.size();
                    Exception lastError = null;
                    MirrorCandidate fallbackMirror = null;
                    boolean downloaded = false;
                    // Canceled or paused is checked before every attempt and again after each
                    // failure; in those cases the method returns without reporting, though finally
                    // still runs.
                    for (int i = 0; i < size; i++) {
                        if (task.canceled.get() || task.paused.get()) {
                            return;
                        }
                        MirrorCandidate mirror = mirrors.get(i);
                        // False only for the last mirror: with three mirrors it is true, true,
                        // false.
                        boolean hasMoreMirrors = i < mirrors.size() - 1;
                        try {
                            celesteDownloadForegroundService.downloadToFile(task, mirror.url, mirror.headers, true, false, hasMoreMirrors);
                            downloaded = true;
                            break;
                        } catch (MirrorException e) {
                            lastError = e;
                            if (task.canceled.get() || task.paused.get()) {
                                return;
                            }
                            if (fallbackMirror == null) {
                                fallbackMirror = mirror;
                            }
                        } catch (Exception e) {
                            // Other exceptions are logged with a 1-based position, e.g. "Mirror
                            // 2/3 failed for ...", and the loop moves on.
                            lastError = e;
                            if (task.canceled.get() || task.paused.get()) {
                                return;
                            }
                            Log.w("CelesteDownloadFgs", "Mirror " + (i + 1) + "/" + mirrors.size() + " failed for " + task.taskId + ": " + e.getMessage());
                        }
                    }
                    // Example: mirrors A, B, C where A throws MirrorException and B and C throw
                    // IOException; nothing downloaded, so A is retried once with hasMoreMirrors
                    // false, and an exception from that retry goes straight to the catch.
                    if (!downloaded && fallbackMirror != null && !task.canceled.get() && !task.paused.get()) {
                        celesteDownloadForegroundService.downloadToFile(task, fallbackMirror.url, fallbackMirror.headers, true, false, false);
                        downloaded = true;
                    }
                    if (!downloaded && !task.canceled.get() && !task.paused.get()) {
                        // lastError is the exception from the final failed attempt; the generic
                        // IOException is used only when no attempt recorded one.
                        throw lastError == null ? new IOException("All download mirrors failed.") : lastError;
                    }
                } catch (Exception e) {
                    // Failure is reported only for a task neither canceled nor paused; every
                    // "Exception: " is stripped, so "Exception: timeout" becomes "timeout", and a
                    // null message becomes "Download failed".
                    if (!task.canceled.get() && !task.paused.get()) {
                        CelesteDownloadForegroundService.tasks.remove(task.taskId);
                        String message = e.getMessage();
                        if (message == null) {
                            message = "Download failed";
                        }
                        celesteDownloadForegroundService.reportDownloadFailure(task, StringsKt.replace(message, "Exception: ", "", false));
                    }
                } finally {
                    // worker is always cleared. The service stops only when no tasks remain and
                    // summary is null; otherwise the notification is refreshed. The check runs on
                    // the main thread, where start requests add their tasks, so a start handled
                    // before it keeps the service.
                    task.worker = null;
                    // A canceled or paused task stays in tasks; any other finished task,
                    // successful or failed, is removed before the stop check is posted.
                    if (!task.canceled.get() && !task.paused.get()) {
                        CelesteDownloadForegroundService.tasks.remove(task.taskId);
                    }
                    handler.post(() -> {
                        if (CelesteDownloadForegroundService.tasks.isEmpty() && celesteDownloadForegroundService.summary == null) {
                            celesteDownloadForegroundService.stopDownloadService();
                        } else {
                            celesteDownloadForegroundService.updateNotification(true);
                        }
                    });
                }
                return;
            }
            case 3: {
                Binding binding = (Binding) this.target;
                String taskId = (String) this.argument;
                // Sent as onNativeCanceled with a single taskId entry and no reply callback; when
                // the activity has no channel the notice is dropped.
                MethodChannel routeChannel = ((MainActivity) binding.owner).methodChannel;
                if (routeChannel != null) {
                    routeChannel.invokeMethod("onNativeCanceled", Collections.singletonMap("taskId", taskId), null);
                    return;
                }
                return;
            }
            case 4: {
                Job job = (Job) this.target;
                JobStep step = (JobStep) this.argument;
                // current and onChange change only after the action returns, so if it throws, the
                // job keeps its previous step and onChange is not run.
                step.action.run();
                job.current = step;
                job.onChange.run();
                return;
            }
            default: {
                JobRegistry registry = (JobRegistry) this.target;
                Job job = (Job) this.argument;
                // All registry changes and dispatches happen while holding the registry lock.
                synchronized (registry) {
                    // Copied before job is added, so it holds the jobs active before this call;
                    // the job is dispatched on its own and again in the loop only if it was
                    // already active.
                    HashSet<Job> previous = new HashSet<>(registry.active);
                    registry.pending.remove(job);
                    registry.active.add(job);
                    JobStep step = job.current;
                    Binding binding;
                    // The step's key is dropped from byKey unless the current step's binding owner
                    // is a JobSpec reporting isRetained; with no current step there is no key and
                    // nothing is removed.
                    if (step == null || (binding = step.binding) == null || !((JobSpec) binding.owner).isRetained()) {
                        JobStep currentStep = job.current;
                        if ((currentStep != null ? currentStep.key() : null) != null) {
                            HashMap byKey = registry.byKey;
                            JobStep latestStep = job.current;
                            byKey.remove(latestStep != null ? latestStep.key() : null);
                        }
                    }
                    // The promoted job is dispatched before the previously active jobs.
                    registry.dispatch(job);
                    Iterator<Job> it = previous.iterator();
                    while (it.hasNext()) {
                        registry.dispatch(it.next());
                    }
                }
                return;
            }
        }
    }
}
