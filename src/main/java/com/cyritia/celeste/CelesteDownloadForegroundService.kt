/*
 * Downloads files over HTTP inside a foreground service, driven by intents that onStartCommand
 * dispatches by action. Each start request becomes a DownloadTask in the shared tasks map and runs
 * on a three-thread pool. The path is TaskRunnable kind 2 (primary URL, then mirrors), then
 * downloadToFile (redirects, Range resume into a ".part" file, response checks, streaming), then
 * finalizeDownload (rename to the target and report). Pause, cancel, completion and failure are
 * posted to eventSink on the main thread, or saved to PendingEventStore with an alert notification
 * when no sink is attached. One ongoing notification is rebuilt from the active tasks plus an
 * optional externally supplied summary. The service stops itself once both are empty.
 */
package com.cyritia.celeste

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import app.channel.DownloadTask
import app.channel.ExternalSummaryState
import app.channel.MirrorException
import app.secure.storage.TaskRunnable
import bridge.DownloadEventSink
import org.json.JSONArray
import org.json.JSONObject
import pending.PendingEventStore
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/**
 * Every public entry point is an intent handled in onStartCommand; nothing binds to the service,
 * which is why onBind returns null.
 */
class CelesteDownloadForegroundService : Service() {

    /**
     * Companion members belong to the class, not to an instance, so the tasks map, the handler and
     * eventSink outlive a destroyed service instance and are shared by any later one in the same
     * process.
     */
    companion object {
        private const val CHANNEL_ID = "celeste_downloads_channel"
        private const val LEGACY_CHANNEL_ID = "celeste_media_transfers"
        private const val ALERT_CHANNEL_ID = "celeste_download_status"
        /**
         * Id of the single ongoing progress notification; alerts use ids from
         * COMPLETION_NOTIFICATION_BASE_ID upward, so they never replace it.
         */
        private const val NOTIFICATION_ID = 94001
        /**
         * Alert ids fall in 94100..95099, derived in postAlertNotification from a task id hash
         * taken modulo COMPLETION_NOTIFICATION_ID_MOD.
         */
        private const val COMPLETION_NOTIFICATION_BASE_ID = 94100
        private const val COMPLETION_NOTIFICATION_ID_MOD = 1000
        /**
         * Each PendingIntent gets its own request code, so FLAG_UPDATE_CURRENT on one never
         * rewrites another.
         */
        private const val PENDING_CODE_OPEN = 94010
        private const val PENDING_CODE_NOTIF_PAUSE = 94002
        private const val PENDING_CODE_NOTIF_CANCEL = 94003
        private const val PENDING_CODE_PAUSE_ALL = 94004
        private const val PENDING_CODE_CANCEL_ALL = 94005

        /**
         * The NOTIF_* actions are the notification buttons built in addNotificationAction and come
         * back through onStartCommand; they also echo a pause/cancel command event to the sink,
         * which the *_NATIVE_DOWNLOAD actions do not.
         */
        private const val ACTION_NOTIF_PAUSE = "com.cyritia.celeste.action.NOTIF_PAUSE"
        private const val ACTION_NOTIF_CANCEL = "com.cyritia.celeste.action.NOTIF_CANCEL"
        private const val ACTION_NOTIF_PAUSE_ALL = "com.cyritia.celeste.action.NOTIF_PAUSE_ALL"
        private const val ACTION_NOTIF_CANCEL_ALL = "com.cyritia.celeste.action.NOTIF_CANCEL_ALL"
        private const val ACTION_START_NATIVE_DOWNLOAD = "com.cyritia.celeste.action.START_NATIVE_DOWNLOAD"
        private const val ACTION_PAUSE_NATIVE_DOWNLOAD = "com.cyritia.celeste.action.PAUSE_NATIVE_DOWNLOAD"
        private const val ACTION_CANCEL_NATIVE_DOWNLOAD = "com.cyritia.celeste.action.CANCEL_NATIVE_DOWNLOAD"
        /**
         * Clears only the external summary; native tasks keep running.
         */
        private const val ACTION_STOP = "com.cyritia.celeste.action.DOWNLOAD_FGS_STOP"

        /**
         * Extra keys read by onStartCommand: the first group describes a download, and EXTRA_BODY
         * through EXTRA_LINES fill an ExternalSummaryState.
         */
        private const val EXTRA_TASK_ID = "taskId"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_SUBTITLE = "subtitle"
        private const val EXTRA_URL = "url"
        private const val EXTRA_TARGET_PATH = "targetPath"
        private const val EXTRA_KNOWN_TOTAL_BYTES = "knownTotalBytes"
        private const val EXTRA_HEADERS_JSON = "headersJson"
        private const val EXTRA_FALLBACK_URLS_JSON = "fallbackUrlsJson"
        private const val EXTRA_FALLBACK_HEADERS_JSON = "fallbackHeadersJson"
        private const val EXTRA_BODY = "body"
        private const val EXTRA_PROGRESS = "progress"
        private const val EXTRA_INDETERMINATE = "indeterminate"
        private const val EXTRA_ACTIVE_COUNT = "activeCount"
        private const val EXTRA_PRIMARY_TASK_ID = "primaryTaskId"
        private const val EXTRA_LINES = "lines"

        /**
         * Download threads never call the sink directly; every sink call is posted to the main
         * looper through this handler.
         */
        @JvmField
        val mainHandler = Handler(Looper.getMainLooper())
        /**
         * Held while the pending events file is written or consumed.
         */
        @JvmField
        val eventsLock = Any()
        /**
         * A task is in this map only while it is active; pause, cancel, failure and completion all
         * remove it first, and a failed remove (null) makes a second pause or cancel of the same
         * id a no-op.
         */
        @JvmField
        val tasks = ConcurrentHashMap<String, DownloadTask>()

        /**
         * When null, terminal events go to PendingEventStore and an alert notification is posted
         * instead; volatile because download threads read it.
         */
        @Volatile
        @JvmField
        var eventSink: DownloadEventSink? = null

        /**
         * Posts a bare {type, taskId} command event; with no sink attached the event is dropped,
         * not stored.
         */
        private fun sendEvent(type: String, taskId: String) {
            val sink = eventSink ?: return
            mainHandler.post {
                sink.success(mapOf(
                    "type" to type,
                    "taskId" to taskId
                ))
            }
        }

        /**
         * Uses binary units with whole megabytes below 1024 MB; e.g. 1,610,612,736 bytes is 1536
         * MB, shown as "1.50 GB", while 300 KB rounds down to "0 MB".
         */
        private fun formatBytes(bytes: Long): String {
            if (bytes <= 0) return "0 MB"
            val mb = bytes.toDouble() / 1024.0 / 1024.0
            return if (mb >= 1024.0) String.format("%.2f GB", mb / 1024.0) else String.format("%.0f MB", mb)
        }

        /**
         * Examples: 512,000 B/s is 500 KB/s, shown as "500 KB/s"; 2,097,152 B/s is shown as "2.0
         * MB/s"; zero or negative gives an empty string.
         */
        private fun formatSpeed(bytesPerSec: Double): String {
            if (bytesPerSec <= 0) return ""
            val kb = bytesPerSec / 1024.0
            val mb = kb / 1024.0
            return if (mb >= 1.0) String.format("%.1f MB/s", mb) else String.format("%.0f KB/s", kb)
        }

        private fun parseContentRange(header: String?): Pair<Long?, Long?> {
            if (header.isNullOrBlank()) return Pair(null, null)
            val regex = Regex("""bytes\s+(?:(\d+)-\d+|\*)/(\d+|\*)""", RegexOption.IGNORE_CASE)
            val match = regex.find(header.trim()) ?: return Pair(null, null)
            // An unmatched optional group comes back as an empty string in groupValues, hence the
            // isNotEmpty guards before toLongOrNull.
            val start = match.groupValues[1].takeIf { it.isNotEmpty() }?.toLongOrNull()
            val total = match.groupValues[2].takeIf { it.isNotEmpty() && it != "*" }?.toLongOrNull()
            return Pair(start, total)
        }

        /**
         * Samples are (timestamp, bytes read) pairs that downloadToFile keeps trimmed to a 2.5 s
         * window; speed is all sampled bytes over the time since the oldest sample. With fewer
         * than two samples, or under 200 ms of span, the previous speed is kept. Example:
         * 4,000,000 bytes across 2000 ms gives 2,000,000 B/s.
         */
        private fun updateSpeed(task: DownloadTask, samples: ArrayDeque<Pair<Long, Long>>, now: Long, received: Long, total: Long) {
            var speed = task.speedBytesPerSec
            if (samples.size >= 2) {
                val first = samples.first()
                val elapsed = now - first.first
                if (elapsed > 200L) {
                    var sumBytes = 0L
                    for (sample in samples) sumBytes += sample.second
                    speed = sumBytes.toDouble() / (elapsed.toDouble() / 1000.0)
                }
            }
            // Remaining bytes clamp to 0 when the total is unknown (0) or already passed, so the
            // ETA becomes 0, not negative; it is null only when no positive speed exists. Example:
            // total 10,000,000, received 6,000,000, speed 2,000,000 gives 2 s.
            val eta = if (speed > 0.0) {
                val remaining = if (total > received) total - received else 0L
                (remaining / speed).roundToInt()
            } else null

            task.speedBytesPerSec = speed
            task.etaSeconds = eta
        }
    }

    /**
     * Set only after startForeground succeeds; while false, updateNotification ignores its
     * throttle and keeps trying startForeground.
     */
    @Volatile private var foregroundStarted: Boolean = false
    /**
     * Notification content supplied by an intent with no recognised action, or set by
     * finalizeDownload during archive handling; while non-null it keeps the service alive even
     * with no tasks.
     */
    @Volatile @JvmField var summary: ExternalSummaryState? = null
    /**
     * Time of the last notification rebuild, used for the 450 ms throttle in updateNotification.
     */
    @Volatile private var lastNotifyTime: Long = 0L

    /**
     * At most three downloads stream at once; later tasks wait in the executor queue but are
     * already in tasks and counted in the notification.
     */
    private val downloadExecutor = Executors.newFixedThreadPool(3)
    /**
     * disconnect() runs on this single thread, so pause and cancel return without waiting for it,
     * and disconnects run in the order requested.
     */
    private val disconnectExecutor = Executors.newSingleThreadExecutor()

    /**
     * Both locks are created lazily and made non-reference-counted, so repeated acquires while
     * held are skipped and one release frees them.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Channels must exist before the first notification is posted on API 26+.
        createNotificationChannels()
    }

    /**
     * Marking each task paused makes its read loop exit at the next chunk; shutdownNow then
     * interrupts the workers and drops queued jobs. No paused or canceled events are sent from
     * here.
     */
    override fun onDestroy() {
        for (task in tasks.values) {
            task.paused.set(true)
            disconnectQuietly(task.connection)
        }
        tasks.clear()
        summary = null
        releaseWakeLocks()
        foregroundStarted = false
        downloadExecutor.shutdownNow()
        disconnectExecutor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Called by the system when the foreground service time limit for its type runs out. Every
     * task is removed and marked paused; per-task paused events are stored only when no sink
     * exists. With a sink, the event stream is ended instead, and an alert is posted only when
     * there is no sink and at least one task was paused.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        var pausedTask = false
        for (key in tasks.keys.toList()) {
            val task = tasks.remove(key) ?: continue
            task.paused.set(true)
            task.status = "paused"
            disconnectQuietly(task.connection)
            val part = File(task.targetPath + ".part")
            // The .part length is the count of bytes actually on disk, which is the offset a later
            // resume reads back; receivedBytes is used only when the file is missing.
            val received = if (part.exists()) part.length() else task.receivedBytes
            if (eventSink == null) {
                PendingEventStore.save(applicationContext, mapOf(
                    "type" to "paused",
                    "taskId" to task.taskId,
                    "receivedBytes" to received
                ))
            }
            pausedTask = true
        }
        summary = null
        val sink = eventSink
        if (sink != null) {
            mainHandler.post { sink.endOfStream() }
        } else if (pausedTask) {
            // "timeout" is passed as the task id, so this alert always maps to one fixed
            // notification id.
            postAlertNotification("timeout", "Downloads Paused", "Background time limit reached. Tap Celeste to resume.")
        }
        stopDownloadService()
    }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not recreate the service with
     * pending work after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannels()
        // A null intent carries no command: stop when there is nothing to show, otherwise just
        // refresh the notification.
        if (intent == null) {
            if (tasks.isEmpty() && summary == null) { stopDownloadService(); return START_NOT_STICKY }
            updateNotification(force = true)
            return START_NOT_STICKY
        }

        // Each recognised action returns from inside its branch; any other action, or none, falls
        // through to the summary handling below.
        when (intent.action) {
            // When the task is not tracked here, for example when the notification shows only an
            // external summary, the pause is forwarded to the sink as a command. The service stops
            // if nothing is left and no sink can act on it.
            ACTION_NOTIF_PAUSE -> {
                val taskId = intent.getStringExtra(EXTRA_TASK_ID).orEmpty()
                if (taskId.isNotEmpty() && tasks.containsKey(taskId)) pauseTask(taskId, postEvent = true)
                else {
                    sendEvent("pause", taskId)
                    if (tasks.isEmpty() && eventSink == null) stopDownloadService()
                }
                return START_NOT_STICKY
            }
            ACTION_NOTIF_CANCEL -> {
                val taskId = intent.getStringExtra(EXTRA_TASK_ID).orEmpty()
                if (taskId.isNotEmpty() && tasks.containsKey(taskId)) cancelTask(taskId, postEvent = true)
                else {
                    sendEvent("cancel", taskId)
                    if (tasks.isEmpty() && eventSink == null) stopDownloadService()
                }
                return START_NOT_STICKY
            }
            // Sends a paused event for each task, then one "pauseAll" command event, which is sent
            // even when no tasks exist.
            ACTION_NOTIF_PAUSE_ALL -> {
                for (taskId in tasks.keys.toList()) pauseTask(taskId, postEvent = true)
                sendEvent("pauseAll", "")
                if (tasks.isEmpty() && eventSink == null) stopDownloadService()
                return START_NOT_STICKY
            }
            ACTION_NOTIF_CANCEL_ALL -> {
                for (taskId in tasks.keys.toList()) cancelTask(taskId, postEvent = true)
                sendEvent("cancelAll", "")
                if (tasks.isEmpty() && eventSink == null) stopDownloadService()
                return START_NOT_STICKY
            }
            // These use postEvent = false: only the paused/canceled status event is sent, with no
            // pause/cancel command echo back to the sink.
            ACTION_PAUSE_NATIVE_DOWNLOAD -> {
                val taskId = intent.getStringExtra(EXTRA_TASK_ID)
                if (!taskId.isNullOrEmpty()) pauseTask(taskId, postEvent = false)
                return START_NOT_STICKY
            }
            ACTION_CANCEL_NATIVE_DOWNLOAD -> {
                val taskId = intent.getStringExtra(EXTRA_TASK_ID)
                if (!taskId.isNullOrEmpty()) cancelTask(taskId, postEvent = false)
                return START_NOT_STICKY
            }
            ACTION_START_NATIVE_DOWNLOAD -> {
                val taskId = intent.getStringExtra(EXTRA_TASK_ID).orEmpty()
                val title = intent.getStringExtra(EXTRA_TITLE) ?: "Celeste Download"
                val subtitle = intent.getStringExtra(EXTRA_SUBTITLE).orEmpty()
                val url = intent.getStringExtra(EXTRA_URL).orEmpty()
                val targetPath = intent.getStringExtra(EXTRA_TARGET_PATH).orEmpty()
                // 0 means the size is unknown; negative values are clamped to that.
                val knownTotalBytes = intent.getLongExtra(EXTRA_KNOWN_TOTAL_BYTES, 0L).coerceAtLeast(0L)
                val headersJson = intent.getStringExtra(EXTRA_HEADERS_JSON)

                // Expects a JSON object of header name to value; non-string values are converted
                // by optString, and malformed JSON yields no headers instead of failing the start.
                val headers = if (headersJson.isNullOrBlank()) emptyMap() else {
                    try {
                        val obj = JSONObject(headersJson)
                        val map = HashMap<String, String>()
                        val keys = obj.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            map[key] = obj.optString(key, "")
                        }
                        map
                    } catch (_: Exception) { emptyMap() }
                }

                val fallbackUrlsJson = intent.getStringExtra(EXTRA_FALLBACK_URLS_JSON)
                // The order is kept, because runDownloadTask tries mirrors in this order after the
                // primary URL; blank entries are dropped.
                val fallbackUrls = if (fallbackUrlsJson.isNullOrBlank()) emptyList() else {
                    try {
                        val arr = JSONArray(fallbackUrlsJson)
                        val list = ArrayList<String>(arr.length())
                        for (i in 0 until arr.length()) {
                            val u = arr.optString(i, "")
                            if (u.isNotBlank()) list.add(u)
                        }
                        list
                    } catch (_: Exception) { emptyList() }
                }

                val fallbackHeadersJson = intent.getStringExtra(EXTRA_FALLBACK_HEADERS_JSON)
                // Outer keys are matched against the exact mirror URL string in runDownloadTask,
                // and each value must be an object of header name to value; entries whose value is
                // not an object are skipped.
                val fallbackHeaders = if (fallbackHeadersJson.isNullOrBlank()) emptyMap() else {
                    try {
                        val obj = JSONObject(fallbackHeadersJson)
                        val map = HashMap<String, Map<String, String>>()
                        val keys = obj.keys()
                        while (keys.hasNext()) {
                            val origin = keys.next()
                            val originObj = obj.optJSONObject(origin) ?: continue
                            val originMap = HashMap<String, String>()
                            val originKeys = originObj.keys()
                            while (originKeys.hasNext()) {
                                val h = originKeys.next()
                                originMap[h] = originObj.optString(h, "")
                            }
                            map[origin] = originMap
                        }
                        map
                    } catch (_: Exception) { emptyMap() }
                }

                // Without an id, URL and path there is nothing to run; the request is dropped, and
                // the service stops if it is otherwise idle.
                if (taskId.isEmpty() || url.isEmpty() || targetPath.isEmpty()) {
                    if (tasks.isEmpty() && summary == null) stopDownloadService()
                    return START_NOT_STICKY
                }

                // Starting an id that is already running replaces it: the old task is flagged
                // canceled and disconnected, so its worker stops, and the new task takes the map
                // slot.
                tasks.remove(taskId)?.let {
                    it.canceled.set(true)
                    disconnectQuietly(it.connection)
                }

                // Calculate initial offset (resume from .part file if it exists)
                val partFile = File("$targetPath.part")
                // Example: a 5,000,000 byte .part file seeds receivedBytes with 5,000,000 so the
                // first notification shows resumed progress; downloadToFile reads the file size
                // again itself.
                val initialOffset = if (partFile.exists()) partFile.length() else 0L

                val task = DownloadTask(
                    taskId = taskId,
                    title = title,
                    subtitle = subtitle,
                    url = url,
                    targetPath = targetPath,
                    headers = headers,
                    fallbackUrls = fallbackUrls,
                    fallbackHeaders = fallbackHeaders,
                    totalBytes = knownTotalBytes
                )
                task.receivedBytes = initialOffset
                task.totalBytes = knownTotalBytes
                tasks[taskId] = task

                // If the external summary described only this task, it is dropped so the
                // notification does not show the same download twice.
                val currentSummary = summary
                if (currentSummary?.primaryTaskId == taskId && currentSummary.activeCount <= 1) {
                    summary = null
                }

                // The forced refresh calls startForeground right away, before any network work
                // begins on the pool.
                acquireWakeLocks()
                updateNotification(force = true)
                task.worker = downloadExecutor.submit(TaskRunnable(2, this, task))
                return START_NOT_STICKY
            }
            ACTION_STOP -> {
                // With native tasks still running the service stays up and the notification falls
                // back to task data alone.
                summary = null
                if (tasks.isEmpty()) stopDownloadService() else updateNotification(force = true)
                return START_NOT_STICKY
            }
        }

        // Any other intent replaces the external summary. Progress is clamped to 0..100 (150
        // becomes 100) and activeCount to at least 1.
        val title = intent.getStringExtra(EXTRA_TITLE) ?: "Downloading in Celeste"
        val body = intent.getStringExtra(EXTRA_BODY) ?: "Connecting..."
        val progress = intent.getIntExtra(EXTRA_PROGRESS, 0).coerceIn(0, 100)
        val indeterminate = intent.getBooleanExtra(EXTRA_INDETERMINATE, false)
        val activeCount = intent.getIntExtra(EXTRA_ACTIVE_COUNT, 1).coerceAtLeast(1)
        val primaryTaskId = intent.getStringExtra(EXTRA_PRIMARY_TASK_ID)
        @Suppress("DEPRECATION")
        val lines = intent.getStringArrayListExtra(EXTRA_LINES) ?: emptyList<String>()

        summary = ExternalSummaryState(title, body, progress, indeterminate, activeCount, primaryTaskId, lines)
        acquireWakeLocks()
        updateNotification(force = true)
        return START_NOT_STICKY
    }

    /**
     * With no native tasks the service stops even if an external summary is showing; running
     * native downloads keep going after the task is removed.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        if (tasks.isEmpty()) {
            summary = null
            stopDownloadService()
        }
        super.onTaskRemoved(rootIntent)
    }

    /**
     * The legacy channel is deleted if present. The progress channel is low importance and silent,
     * and the alert channel is high importance. Each is created only when missing, and an existing
     * channel keeps its settings on the platform, so changing these settings needs a new channel
     * id.
     */
    private fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= 26) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            try {
                if (manager.getNotificationChannel(LEGACY_CHANNEL_ID) != null) {
                    manager.deleteNotificationChannel(LEGACY_CHANNEL_ID)
                }
            } catch (_: Exception) {}
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "Celeste Downloads",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "Shows active Celeste download progress."
                    setSound(null, null)
                    enableLights(false)
                    enableVibration(false)
                    setShowBadge(false)
                }
                manager.createNotificationChannel(channel)
            }
            if (manager.getNotificationChannel(ALERT_CHANNEL_ID) == null) {
                val channel = NotificationChannel(
                    ALERT_CHANNEL_ID,
                    "Celeste Download Status",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Shows completed, failed, and resumable download events."
                    setShowBadge(false)
                }
                manager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * Failures are swallowed so a download still runs without the locks. The wake lock times out
     * after 4 × 60 × 60 × 1000 = 14,400,000 ms (4 h). The Wi-Fi lock has no timeout and is held
     * until releaseWakeLocks.
     */
    private fun acquireWakeLocks() {
        try {
            if (wakeLock == null) {
                val pm = getSystemService(POWER_SERVICE) as PowerManager
                wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "Celeste::DownloadWakeLock"
                ).apply {
                    setReferenceCounted(false)
                }
            }
            if (wakeLock?.isHeld != true) {
                wakeLock?.acquire(4 * 60 * 60 * 1000L)
            }
        } catch (_: Exception) {}

        try {
            if (wifiLock == null) {
                val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                @Suppress("DEPRECATION")
                wifiLock = wm.createWifiLock(
                    if (Build.VERSION.SDK_INT >= 29) WifiManager.WIFI_MODE_FULL_LOW_LATENCY else WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "Celeste::DownloadWifiLock"
                ).apply {
                    setReferenceCounted(false)
                }
            }
            if (wifiLock?.isHeld != true) {
                wifiLock?.acquire()
            }
        } catch (_: Exception) {}
    }

    /**
     * Called from stopDownloadService and onDestroy; isHeld guards avoid releasing a lock that is
     * not held.
     */
    private fun releaseWakeLocks() {
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Exception) {}
        try { if (wifiLock?.isHeld == true) wifiLock?.release() } catch (_: Exception) {}
    }

    /**
     * Removing the task first makes a repeated pause return early. The paused flag stops the read
     * loop, and the disconnect also breaks a read that is blocked. The .part file is kept, so the
     * next start resumes from its length.
     */
    private fun pauseTask(taskId: String, postEvent: Boolean) {
        val task = tasks.remove(taskId) ?: return
        task.paused.set(true)
        task.status = "paused"
        disconnectQuietly(task.connection)

        val part = File("${task.targetPath}.part")
        // The file length is the resume offset that a later start will use, so that is what the
        // paused event reports.
        val received = if (part.exists()) part.length() else task.receivedBytes

        val id = task.taskId
        val sink = eventSink
        if (sink != null) {
            mainHandler.post {
                sink.success(mapOf(
                    "type" to "paused",
                    "taskId" to id,
                    "receivedBytes" to received
                ))
            }
        } else {
            PendingEventStore.save(applicationContext, mapOf(
                "type" to "paused",
                "taskId" to id,
                "receivedBytes" to received
            ))
        }

        // The command echo is sent after the status event, so the sink sees "paused" before
        // "pause".
        if (postEvent) sendEvent("pause", taskId)

        // Stops only when nothing else is shown; otherwise the notification is rebuilt without
        // this task.
        if (tasks.isEmpty() && summary == null) {
            stopDownloadService()
        } else {
            updateNotification(force = true)
        }
    }

    /**
     * Like pauseTask, but the .part file is deleted, so a later start with the same path begins
     * from byte 0.
     */
    private fun cancelTask(taskId: String, postEvent: Boolean) {
        val task = tasks.remove(taskId) ?: return
        task.canceled.set(true)
        task.status = "canceled"
        disconnectQuietly(task.connection)

        val targetPartFile = File("${task.targetPath}.part")
        try {
            targetPartFile.delete()
        } catch (_: Exception) {}

        val id = task.taskId
        val sink = eventSink
        if (sink != null) {
            mainHandler.post {
                sink.success(mapOf("type" to "canceled", "taskId" to id))
            }
        } else {
            PendingEventStore.save(applicationContext, mapOf("type" to "canceled", "taskId" to id))
        }

        if (postEvent) sendEvent("cancel", taskId)

        if (tasks.isEmpty() && summary == null) {
            stopDownloadService()
        } else {
            updateNotification(force = true)
        }
    }

    /**
     * Tries the primary URL with task.headers, then each mirror with its own header map. Only the
     * primary attempt may restart from zero or retry a bounded Range. A normal return from
     * downloadToFile means the download finished or was paused/canceled mid-stream;
     * finalizeDownload has already removed and reported a completed task.
     */
    private fun runDownloadTask(task: DownloadTask) {
        val urlsToTry = ArrayList<String>(1 + task.fallbackUrls.size)
        urlsToTry.add(task.url)
        urlsToTry.addAll(task.fallbackUrls)

        var lastException: Exception? = null
        var isPausedOrCancelled = false

        for ((index, url) in urlsToTry.withIndex()) {
            // Checked before each URL so a pause during a failed attempt does not start the next
            // mirror.
            if (task.paused.get() || task.canceled.get()) {
                isPausedOrCancelled = true
                break
            }
            val isFallback = index > 0
            val headers = if (isFallback) {
                task.fallbackHeaders[url] ?: emptyMap()
            } else {
                task.headers
            }

            try {
                downloadToFile(
                    task = task,
                    url = url,
                    headers = headers,
                    attemptRetryNoOffset = !isFallback,
                    allowUnknownContentLengthFallback = !isFallback,
                    isFallback = isFallback
                )
                // Download finished successfully
                isPausedOrCancelled = false
                lastException = null
                break
            } catch (e: MirrorException) {
                // Both catch blocks do the same thing: a pause or cancel explains the exception
                // and was already reported, so the loop exits quietly; any other error moves on to
                // the next URL.
                if (task.canceled.get() || task.paused.get()) {
                    isPausedOrCancelled = true
                    lastException = null
                    break
                }
                lastException = e
                // Continue with the next mirror, if any
            } catch (e: Exception) {
                if (task.canceled.get() || task.paused.get()) {
                    isPausedOrCancelled = true
                    lastException = null
                    break
                }
                lastException = e
                // Continue with the next mirror, if any
            }
        }

        // Pause and cancel already sent their events and adjusted the service, so nothing more is
        // done.
        if (isPausedOrCancelled) {
            return
        }

        // Set only when every URL failed; the message of the last failure is the one reported.
        if (lastException != null) {
            tasks.remove(task.taskId)
            task.status = "error"
            reportDownloadFailure(task, lastException.message ?: "Download failed")
        }
        // Runs after a failure or a completion: stop when idle, otherwise refresh so the finished
        // task leaves the notification. The check runs on the main thread, where start requests
        // add their tasks, so a start handled before it keeps the service.
        mainHandler.post {
            if (tasks.isEmpty() && summary == null) {
                stopDownloadService()
            } else {
                updateNotification(force = true)
            }
        }
    }

    /**
     * Moves the finished .part file into place, checks it is non-empty, marks the task completed,
     * then removes it from tasks and reports it. The IOException for a 0-byte result propagates
     * through downloadToFile to runDownloadTask, which then tries the next URL.
     */
    private fun finalizeDownload(task: DownloadTask, partFile: File, targetFile: File) {
        // Replace any existing target file
        if (targetFile.exists()) {
            targetFile.delete()
        }

        // Rename or copy from .part to target
        val renamed = partFile.renameTo(targetFile)
        // renameTo can fail, for example across filesystems; the bytes are then streamed into the
        // target and the .part file is deleted.
        if (!renamed) {
            // Rename failed: copy the bytes over and delete the .part file
            partFile.inputStream().use { input ->
                targetFile.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var read: Int
                    while (input.read(buffer).also { read = it } >= 0) {
                        output.write(buffer, 0, read)
                    }
                }
            }
            partFile.delete()
        }

        // Verify target file is valid (> 0 bytes)
        val finalSize = targetFile.length()
        if (finalSize <= 0L) {
            throw IOException("Target file is 0 bytes after download finalization")
        }

        task.receivedBytes = finalSize
        task.totalBytes = finalSize
        task.speedBytesPerSec = 0.0
        task.etaSeconds = 0
        task.status = "completed"

        val targetLower = targetFile.name.lowercase()
        // Matches .zip, .rar and split-volume suffixes such as .z01, .z001, .r00 or .001.
        val isArchive = targetLower.endsWith(".zip") ||
                        targetLower.endsWith(".rar") ||
                        Regex("""\.(z\d{2,3}|r\d{2}|\d{3})$""").containsMatchIn(targetLower)

        // The extraction summary is set before the task leaves tasks, so the idle check in
        // runDownloadTask sees a non-null summary and the service stays in the foreground. active
        // still counts this task; with one download it is 1.
        if (isArchive && eventSink != null) {
            val active = tasks.size
            summary = ExternalSummaryState(
                "Extracting ${task.title}",
                "Preparing season archive extraction...",
                0,
                true,
                if (active < 1) 1 else active,
                task.taskId,
                emptyList()
            )
            updateNotification(force = true)
        }

        tasks.remove(task.taskId)

        val targetPath = targetFile.absolutePath
        val sink = eventSink
        if (sink != null) {
            mainHandler.post {
                sink.success(mapOf(
                    "type" to "completed",
                    "taskId" to task.taskId,
                    "targetPath" to targetPath,
                    "fileSize" to finalSize
                ))
            }
        } else {
            PendingEventStore.save(applicationContext, mapOf(
                "type" to "completed",
                "taskId" to task.taskId,
                "targetPath" to targetPath,
                "fileSize" to finalSize
            ))
            // Repeats the archive test on the full path, which gives the same result as the
            // file-name test above since the matched suffix is at the end of the path.
            val targetPathLower = targetPath.lowercase()
            val isArchive = targetPathLower.endsWith(".zip") || targetPathLower.endsWith(".rar") || Regex("""\.(z\d{2,3}|r\d{2}|\d{3})$""").containsMatchIn(targetPathLower)
            val title = if (isArchive) "Season Pack Downloaded" else "Download Complete"
            val body = if (isArchive) "${task.title} downloaded. Open Celeste to extract episodes." else "${task.title} is ready to watch offline."
            postAlertNotification(task.taskId, title, body)
        }
    }

    /**
     * Null is a no-op. If the executor has been shut down, execute throws and the exception is
     * swallowed, so the connection is then not disconnected here.
     */
    private fun disconnectQuietly(connection: HttpURLConnection?) {
        if (connection == null) return
        try {
            disconnectExecutor.execute {
                try { connection.disconnect() } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }

    /**
     * isCancelled is always false here, because cancellation never reaches this path. An alert is
     * posted only when no sink exists, alongside the stored event.
     */
    fun reportDownloadFailure(task: DownloadTask, error: String) {
        val sink = eventSink
        if (sink != null) {
            mainHandler.post {
                sink.success(mapOf(
                    "type" to "error",
                    "taskId" to task.taskId,
                    "error" to error,
                    "isCancelled" to false
                ))
            }
        } else {
            PendingEventStore.save(applicationContext, mapOf(
                "type" to "error",
                "taskId" to task.taskId,
                "error" to error,
                "isCancelled" to false
            ))
            postAlertNotification(task.taskId, "Download Failed", "${task.title} could not finish. Tap to retry.")
        }
    }

    private fun postAlertNotification(taskId: String, title: String, body: String) {
        try {
            createNotificationChannels()
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Tapping the alert opens MainActivity with the "downloads" route extra; CLEAR_TOP
            // with SINGLE_TOP reuses an existing instance.
            val openIntent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("celeste_open_route", "downloads")
            }
            // FLAG_IMMUTABLE is required for PendingIntents on API 31+. All alerts share one
            // request code and equal intents, so they share one PendingIntent.
            val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val openPendingIntent = PendingIntent.getActivity(this, PENDING_CODE_OPEN, openIntent, pendingFlags)

            val builder = if (Build.VERSION.SDK_INT >= 26) {
                Notification.Builder(this, ALERT_CHANNEL_ID)
            } else {
                @Suppress("DEPRECATION")
                android.app.Notification.Builder(this)
            }.setSmallIcon(R.drawable.ic_stat_celeste)
                .setColor(0xFF3B82F6.toInt())
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setVisibility(android.app.Notification.VISIBILITY_PUBLIC)
                .setContentIntent(openPendingIntent)

            // Masks off the sign bit, then maps into 94100..95099; e.g. hash 123456789 gives 789 +
            // 94100 = 94889. Different task ids can map to the same id, and a later alert then
            // replaces an earlier one.
            val notifId = (taskId.hashCode() and Int.MAX_VALUE) % COMPLETION_NOTIFICATION_ID_MOD + COMPLETION_NOTIFICATION_BASE_ID
            manager.notify(notifId, builder.build())
        } catch (e: Exception) {
            Log.w("CelesteDownloadFgs", "Failed to post terminal download alert notification", e)
        }
    }

    /**
     * One attempt against one URL. It returns normally after finalizing, after a pause or cancel
     * mid-stream, or after a recursive retry. Failures throw: IOException in general,
     * MirrorException when a mirror cannot continue an existing partial file. The retry flags
     * passed to recursive calls limit each restart path to one go.
     */
    @Throws(IOException::class)
    fun downloadToFile(
        task: DownloadTask,
        url: String,
        headers: Map<String, String>,
        attemptRetryNoOffset: Boolean,
        allowUnknownContentLengthFallback: Boolean,
        isFallback: Boolean
    ) {
        if (task.paused.get() || task.canceled.get()) return

        val targetFile = File(task.targetPath)
        val partFile = File("${task.targetPath}.part")

        // Ensure parent dirs exist
        val parentDir = partFile.parentFile
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs()
        }

        // The resume offset always comes from the bytes on disk, not from task.receivedBytes.
        var received = if (partFile.exists()) partFile.length() else 0L
        var total = task.totalBytes // expected total
        var currentUrl = url
        val maxRedirects = 8

        // Redirects are followed by hand, up to 8 hops, with the headers and Range sent again on
        // each hop; HttpURLConnection does not follow redirects between http and https by itself.
        for (redirectCount in 0 until maxRedirects) {
            // Throws rather than returning, so runDownloadTask's catch sees the flag and exits
            // without reporting.
            if (task.paused.get() || task.canceled.get()) throw IOException("Download interrupted")

            val connection = URL(currentUrl).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.useCaches = false

            // Caller-supplied User-Agent, or a desktop browser one
            val desktopUserAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
            // A caller-supplied User-Agent in either casing wins; otherwise a fixed desktop
            // browser string is sent.
            val ua = headers["User-Agent"] ?: headers["user-agent"] ?: desktopUserAgent
            connection.setRequestProperty("User-Agent", ua)

            // Ask for the raw, untransformed bytes
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Cache-Control", "no-transform")

            // Forward caller-supplied headers
            for ((key, value) in headers) {
                // Caller headers may not override the encoding or the resume Range; Cache-Control
                // and User-Agent may be overridden.
                if (!key.equals("Accept-Encoding", ignoreCase = true) && !key.equals("Range", ignoreCase = true)) {
                    connection.setRequestProperty(key, value)
                }
            }

            // Set Range for resume
            if (received > 0) {
                // Example: received 1,000 with a known total of 5,000 gives "bytes=1000-4999", but
                // only once allowUnknownContentLengthFallback is true; otherwise the open form
                // "bytes=1000-" is sent. Mirrors always get the open form.
                val rangeValue = if (allowUnknownContentLengthFallback && total > received) {
                    "bytes=$received-${total - 1}"
                } else {
                    "bytes=$received-"
                }
                connection.setRequestProperty("Range", rangeValue)
            }

            // The connection is stored before responseCode blocks, so pause or cancel can
            // disconnect it during connect as well as during reading.
            task.connection = connection
            val code = connection.responseCode
            // 301, 302, 303, 307 and 308 are all re-sent as GET to the resolved Location.
            if (code == HttpURLConnection.HTTP_MOVED_PERM ||
                code == HttpURLConnection.HTTP_MOVED_TEMP ||
                code == HttpURLConnection.HTTP_SEE_OTHER ||
                code == 307 || code == 308) {
                val loc = connection.getHeaderField("Location")
                connection.disconnect()
                task.connection = null

                if (loc.isNullOrBlank()) {
                    throw IOException("HTTP $code redirect missing Location header")
                }
                currentUrl = URL(URL(currentUrl), loc).toString()
                continue
            }

            // Any throwable below clears and disconnects the connection, then rethrows to the
            // caller.
            try {
                val respCode = connection.responseCode
                if (respCode == 416) {
                    val crh = parseContentRange(connection.getHeaderField("Content-Range"))
                    var crhTotal = crh.second
                    // With no total in the header, the known size is used for the comparison
                    // instead.
                    if (crhTotal == null && task.totalBytes > 0) crhTotal = task.totalBytes
                    connection.disconnect()
                    task.connection = null

                    if (received > 0 && crhTotal != null && received == crhTotal) {
                        // File is already fully downloaded
                        finalizeDownload(task, partFile, targetFile)
                        return
                    }

                    // On the primary's first try, a .part file larger than the server's file, or
                    // of unknown size, is discarded and the download restarts from zero; the retry
                    // passes false flags, so it cannot restart again.
                    if (attemptRetryNoOffset && received > 0 && (crhTotal == null || received > crhTotal)) {
                        partFile.delete()
                        task.receivedBytes = 0
                        task.totalBytes = crhTotal ?: 0L
                        downloadToFile(task, url, headers, false, false, false)
                        return
                    }
                    throw IOException("Server returned HTTP $respCode")
                }

                // Any other status is an error, so runDownloadTask moves on to the next URL.
                if (respCode != 200 && respCode != 206) {
                    connection.disconnect()
                    task.connection = null
                    throw IOException("Server returned HTTP $respCode")
                }

                // Reject responses that are not media
                val contentType = (connection.getHeaderField("Content-Type") ?: "").lowercase()
                // HTML or JSON bodies are taken to be error or landing pages, not file data.
                if (contentType.contains("text/html") || contentType.contains("application/json")) {
                    connection.disconnect()
                    task.connection = null
                    throw IOException("Mirror returned non-media content ($contentType) instead of downloadable file")
                }

                // Parse content range / length
                val contentLength = connection.contentLengthLong

                // A 200 sends the whole file from byte 0, whatever Range was asked for.
                if (respCode == 200) {
                    // Full HTTP 200 response (server ignored HTTP Range)
                    if (received > 0 && !allowUnknownContentLengthFallback) {
                        val effectiveTotal = when {
                            task.totalBytes > received -> task.totalBytes
                            contentLength > received -> contentLength
                            else -> 0L
                        }

                        if (effectiveTotal > received) {
                            // Retry with an explicit end for the Range request
                            task.totalBytes = effectiveTotal
                            connection.disconnect()
                            task.connection = null
                            downloadToFile(task, url, headers, attemptRetryNoOffset, true, isFallback)
                            return
                        }
                    }

                    // A fallback mirror must honour the resume offset
                    if (received > 0 && isFallback) {
                        connection.disconnect()
                        task.connection = null
                        throw MirrorException("Mirror ignored HTTP Range request and returned 200 OK")
                    }

                    // Exactly 0 is an error; -1 (unknown) leaves total at the known value,
                    // possibly 0.
                    if (contentLength <= 0L) {
                        if (contentLength == 0L) {
                            connection.disconnect()
                            task.connection = null
                            throw IOException("Server returned empty content (0 bytes)")
                        }
                    } else {
                        total = contentLength
                    }
                    // With received at 0, the output stream below opens without append, which
                    // truncates the old .part file.
                    received = 0L // full response starts from byte 0
                } else {
                    // HTTP 206 Partial Content
                    val crh = parseContentRange(connection.getHeaderField("Content-Range"))
                    val contentRangeStart = crh.first
                    val contentRangeTotal = crh.second

                    // Total size differs from the known size
                    if (contentRangeTotal != null && task.totalBytes > 0 && contentRangeTotal != task.totalBytes) {
                        if (isFallback) {
                            connection.disconnect()
                            task.connection = null
                            throw MirrorException("Mirror file size ($contentRangeTotal) differs from in-progress download (${task.totalBytes})")
                        }
                        if (attemptRetryNoOffset) {
                            connection.disconnect()
                            task.connection = null
                            partFile.delete()
                            task.receivedBytes = 0
                            task.totalBytes = contentRangeTotal
                            downloadToFile(task, url, headers, false, false, false)
                            return
                        }
                    }

                    // Offset check
                    if (contentRangeStart != null && contentRangeStart != received) {
                        if (contentRangeStart == 0L) {
                            // Server returned start=0 instead of our requested offset
                            if (received > 0 && isFallback) {
                                connection.disconnect()
                                task.connection = null
                                throw MirrorException("Mirror returned Content-Range starting at byte 0 instead of requested offset")
                            }
                            received = 0 // Accept byte-0 start as full file from zero
                        } else {
                            connection.disconnect()
                            task.connection = null
                            throw IOException("Server returned unexpected byte offset ($contentRangeStart != $received)")
                        }
                    }

                    // Prefers the Content-Range total, else the offset plus the body length; e.g.
                    // received 1,000 with Content-Length 4,000 gives 5,000. With neither, total
                    // keeps its previous value.
                    if (contentRangeTotal != null && contentRangeTotal > 0) {
                        total = contentRangeTotal
                    } else if (contentLength >= 0) {
                        total = received + contentLength
                    }
                }

                // The starting state is published before streaming; speed and ETA still hold
                // values from any earlier attempt.
                task.receivedBytes = received
                task.totalBytes = total

                // Update UI Event
                val sink = eventSink
                if (sink != null) {
                    val id = task.taskId
                    val receivedNow = task.receivedBytes
                    val totalNow = task.totalBytes
                    val speedNow = task.speedBytesPerSec
                    val etaNow = task.etaSeconds
                    mainHandler.post {
                        sink.success(mapOf(
                            "type" to "progress",
                            "taskId" to id,
                            "receivedBytes" to receivedNow,
                            "totalBytes" to totalNow,
                            "speedBytesPerSec" to speedNow,
                            "etaSeconds" to etaNow
                        ))
                    }
                }
                updateNotification(force = true)

                val buffer = ByteArray(65536)
                var read: Int
                val speedSamples = ArrayDeque<Pair<Long, Long>>()
                var lastProgressTime = System.currentTimeMillis()
                val minProgressUpdateInterval = 500L // 0.5 seconds

                // Appends when resuming, so the file on disk stays the prefix the server agreed to
                // continue from.
                BufferedInputStream(connection.inputStream, 65536).use { bis ->
                    FileOutputStream(partFile, received > 0).use { fos ->
                        while (!task.paused.get() && !task.canceled.get()) {
                            read = bis.read(buffer)
                            if (read == -1) break
                            if (read == 0) continue

                            fos.write(buffer, 0, read)
                            received += read

                            task.receivedBytes = received
                            val now = System.currentTimeMillis()
                            // Samples older than 2.5 s are dropped from the front, which keeps
                            // updateSpeed's average over a sliding window.
                            speedSamples.addLast(Pair(now, read.toLong()))
                            val windowMs = 2500L
                            val windowStart = now - windowMs
                            while (speedSamples.isNotEmpty() && speedSamples.first().first < windowStart) {
                                speedSamples.removeFirst()
                            }

                            // Progress events go out at most every 500 ms; the non-forced
                            // notification refresh is also held to 450 ms by updateNotification.
                            if (now - lastProgressTime >= minProgressUpdateInterval) {
                                updateSpeed(task, speedSamples, now, received, total)
                                val s = eventSink
                                if (s != null) {
                                    val id = task.taskId
                                    val receivedNow = task.receivedBytes
                                    val totalNow = task.totalBytes
                                    val speedNow = task.speedBytesPerSec
                                    val etaNow = task.etaSeconds
                                    mainHandler.post {
                                        s.success(mapOf(
                                            "type" to "progress",
                                            "taskId" to id,
                                            "receivedBytes" to receivedNow,
                                            "totalBytes" to totalNow,
                                            "speedBytesPerSec" to speedNow,
                                            "etaSeconds" to etaNow
                                        ))
                                    }
                                }
                                updateNotification(force = false)
                                lastProgressTime = now
                            }
                        }
                        fos.flush()
                    }
                }

                // Verify stream is complete
                if (!task.paused.get() && !task.canceled.get()) {
                    // Zero bytes on a fresh file means nothing useful was received, so the empty
                    // .part file is removed.
                    if (received <= 0L) {
                        partFile.delete()
                        throw IOException("Stream closed prematurely with 0 bytes received")
                    }

                    // A short stream keeps the .part file, so the next URL resumes from it; with
                    // an unknown total (0) this check is skipped.
                    if (total > 0L && received < total) {
                        throw IOException("Download truncated: received $received of $total bytes")
                    }

                    // Move .part to target
                    finalizeDownload(task, partFile, targetFile)
                }
                // Reached after finalizing or after a pause/cancel mid-stream.
                task.connection = null
                try { connection.disconnect() } catch (_: Exception) {}
                return

            } catch (e: Throwable) {
                task.connection = null
                try { connection.disconnect() } catch (_: Exception) {}
                throw e
            }
        }

        // Reached only when all 8 hops were redirects.
        throw IOException("Too many redirects (8)")
    }


    /**
     * Builds the ongoing notification from tasks and summary. Non-forced calls within 450 ms of
     * the last one are skipped, but only once foreground has started. With neither tasks nor
     * summary nothing is posted, and removal is left to stopDownloadService.
     */
    fun updateNotification(force: Boolean) {
        val now = System.currentTimeMillis()
        val minInterval = 450L
        if (!force && foregroundStarted && (now - lastNotifyTime) < minInterval) return
        lastNotifyTime = now

        val activeList = tasks.values.toList()
        val currentSummary = summary
        val notificationObj: android.app.Notification?

        if (activeList.isEmpty() && currentSummary == null) {
            notificationObj = null
        } else {
            val title: String
            val body: String
            val subText: String?
            val progressValue: Int
            val indeterminateFlag: Boolean
            val activeCountVal: Int
            val primaryIdVal: String?
            val linesList: List<String>

            if (activeList.isNotEmpty()) {
                val baseCount = currentSummary?.activeCount ?: 0
                // Summary items are counted on top of native tasks; e.g. 2 tasks plus a summary
                // with activeCount 3 shows 5 items.
                val count = activeList.size + baseCount

                var totalBytesAll = 0L
                var receivedBytesAll = 0L
                var speedTotal = 0.0
                for (s in activeList) {
                    // Only tasks with a known size count toward the percentage. Example: 50/100
                    // MB, an unknown one and 30/100 MB give 80/200 = 40%. Received bytes are
                    // clamped to the size so an overshoot cannot pass 100%.
                    if (s.totalBytes > 0) {
                        totalBytesAll += s.totalBytes
                        receivedBytesAll += s.receivedBytes.coerceIn(0L, s.totalBytes)
                    }
                    if (s.speedBytesPerSec > 0) {
                        speedTotal += s.speedBytesPerSec
                    }
                }

                // The bar is indeterminate only when no task knows its size.
                val isIndeterminate = totalBytesAll <= 0
                val progressPct = if (isIndeterminate) 0 else {
                    ((receivedBytesAll.toDouble() / totalBytesAll.toDouble()) * 100.0).roundToInt().coerceIn(0, 100)
                }

                val firstTask = activeList.first()
                activeCountVal = count
                indeterminateFlag = isIndeterminate
                progressValue = progressPct
                primaryIdVal = firstTask.taskId

                // Happens only with a single task and no summary, because a summary adds at least
                // 1. The body is e.g. "42% · 420 MB / 1000 MB · 2.0 MB/s · 5m 0s left".
                if (count == 1) {
                    title = "Downloading ${firstTask.title}"
                    val parts = ArrayList<String>()
                    if (!isIndeterminate) {
                        parts.add("$progressPct%")
                        parts.add("${formatBytes(firstTask.receivedBytes)} / ${formatBytes(firstTask.totalBytes)}")
                    } else if (firstTask.receivedBytes > 0) {
                        parts.add(formatBytes(firstTask.receivedBytes))
                    }
                    if (firstTask.speedBytesPerSec > 0) {
                        parts.add(formatSpeed(firstTask.speedBytesPerSec))
                    }
                    val eta = firstTask.etaSeconds
                    val etaStr = if (eta != null && eta > 0) {
                        if (eta < 60) "${eta}s left"
                        else {
                            // Example: 3725 s is 62 min, shown as "1h 2m left"; 125 s is shown as
                            // "2m 5s left".
                            val min = eta / 60
                            val sec = eta % 60
                            if (min < 60) "${min}m ${sec}s left"
                            else {
                                val hr = min / 60
                                val mLeft = min % 60
                                "${hr}h ${mLeft}m left"
                            }
                        }
                    } else ""
                    if (etaStr.isNotEmpty()) parts.add(etaStr)

                    body = if (parts.isNotEmpty()) parts.joinToString(" · ") else "Connecting..."
                    subText = if (!isIndeterminate) "$progressPct%" else null
                    linesList = emptyList()
                } else {
                    // Up to five inbox lines: native tasks first, then summary lines until five
                    // are filled.
                    title = if (isIndeterminate) {
                        "Downloading $count items in Celeste"
                    } else {
                        "Downloading $count items · $progressPct%"
                    }
                    val parts = ArrayList<String>()
                    if (speedTotal > 0) parts.add(formatSpeed(speedTotal))
                    parts.add("${firstTask.title} + ${count - 1} more")
                    body = parts.joinToString(" · ")
                    subText = if (!isIndeterminate) "$progressPct%" else null

                    val lines = ArrayList<String>()
                    for (s in activeList.take(5)) {
                        // Each line shows a percentage when the size is known, else the bytes so
                        // far, else a connecting placeholder.
                        val pctText = if (s.totalBytes > 0) {
                            val p = ((s.receivedBytes.toDouble() / s.totalBytes.toDouble()) * 100.0).roundToInt().coerceIn(0, 100)
                            "$p%"
                        } else if (s.receivedBytes > 0) {
                            formatBytes(s.receivedBytes)
                        } else {
                            "Connecting..."
                        }
                        val speedStr = if (s.speedBytesPerSec > 0) " · ${formatSpeed(s.speedBytesPerSec)}" else ""
                        lines.add("${s.title} · $pctText$speedStr")
                    }
                    if (currentSummary != null) {
                        for (line in currentSummary.lines) {
                            if (lines.size >= 5) break
                            lines.add(line)
                        }
                    }
                    linesList = lines
                }
            } else {
                // currentSummary is non-null here because the case with no tasks and no summary
                // was handled above.
                val s = currentSummary!!
                activeCountVal = s.activeCount
                indeterminateFlag = s.indeterminate
                progressValue = s.progress
                primaryIdVal = s.primaryTaskId
                title = s.title
                body = s.body
                linesList = s.lines
                // The sub-text is shown only for determinate progress above 0%.
                subText = if (!indeterminateFlag && progressValue > 0) "$progressValue%" else null
            }

            val openIntent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("celeste_open_route", "downloads")
            }
            val openFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // The request code differs from PENDING_CODE_OPEN, so this PendingIntent stays
            // separate from the one shared by the alerts.
            val openPendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, openIntent, openFlags)

            val builder = if (Build.VERSION.SDK_INT >= 26) {
                Notification.Builder(this, CHANNEL_ID)
            } else {
                @Suppress("DEPRECATION")
                android.app.Notification.Builder(this)
            }.setSmallIcon(R.drawable.ic_stat_celeste)
                .setColor(0xFF3B82F6.toInt())
                .setContentTitle(title)
                .setContentText(body)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(android.app.Notification.CATEGORY_PROGRESS)
                .setVisibility(android.app.Notification.VISIBILITY_PUBLIC)
                .setProgress(100, progressValue, indeterminateFlag)
                .setContentIntent(openPendingIntent)

            if (!subText.isNullOrEmpty()) {
                builder.setSubText(subText)
            }

            // Show the foreground notification without the default delay
            if (Build.VERSION.SDK_INT >= 31) {
                // On API 31+ the platform otherwise may hold back a foreground service
                // notification for a few seconds.
                builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
            }

            // Multi-download inbox style
            if (activeCountVal > 1 && linesList.isNotEmpty()) {
                val inboxStyle = android.app.Notification.InboxStyle()
                for (line in linesList.take(5)) {
                    inboxStyle.addLine(line)
                }
                inboxStyle.setSummaryText("$activeCountVal active downloads")
                builder.setStyle(inboxStyle)
            }

            // Actions
            if (activeCountVal <= 1 && !primaryIdVal.isNullOrEmpty()) {
                addNotificationAction(builder, "Pause", ACTION_NOTIF_PAUSE, primaryIdVal, PENDING_CODE_NOTIF_PAUSE)
                addNotificationAction(builder, "Cancel", ACTION_NOTIF_CANCEL, primaryIdVal, PENDING_CODE_NOTIF_CANCEL)
            } else {
                addNotificationAction(builder, "Pause All", ACTION_NOTIF_PAUSE_ALL, "", PENDING_CODE_PAUSE_ALL)
                addNotificationAction(builder, "Cancel All", ACTION_NOTIF_CANCEL_ALL, "", PENDING_CODE_CANCEL_ALL)
            }

            notificationObj = builder.build()
        }

        if (notificationObj != null) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The first successful call promotes the service, typed as dataSync on API 29+. If
            // startForeground throws, for example when a background start is refused, a plain
            // notification is posted instead and foregroundStarted stays false, so the next
            // refresh tries again.
            if (!foregroundStarted) {
                try {
                    if (Build.VERSION.SDK_INT >= 29) {
                        startForeground(
                            NOTIFICATION_ID,
                            notificationObj,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                        )
                    } else {
                        startForeground(NOTIFICATION_ID, notificationObj)
                    }
                    foregroundStarted = true
                } catch (e: Exception) {
                    Log.w("CelesteDownloadFgs", "startForeground failed; posting regular notification fallback", e)
                    manager.notify(NOTIFICATION_ID, notificationObj)
                }
            } else {
                manager.notify(NOTIFICATION_ID, notificationObj)
            }
        }
    }

    /**
     * Builds a service PendingIntent back to this class carrying the given action; the task extra
     * is omitted for the "all" actions, whose taskId is empty.
     */
    private fun addNotificationAction(
        builder: android.app.Notification.Builder,
        title: String,
        action: String,
        taskId: String,
        code: Int
    ) {
        val intent = Intent(this, CelesteDownloadForegroundService::class.java).apply {
            this.action = action
            if (taskId.isNotEmpty()) putExtra(EXTRA_TASK_ID, taskId)
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getService(this, code, intent, flags)
        builder.addAction(
            android.app.Notification.Action.Builder(null, title, pendingIntent).build()
        )
    }

    /**
     * Releases the locks, leaves the foreground state and removes the notification. The explicit
     * cancel also removes a notification posted by the notify fallback. foregroundStarted is reset
     * so a later start calls startForeground again.
     */
    fun stopDownloadService() {
        releaseWakeLocks()
        try {
            stopForeground(android.app.Service.STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {}
        try {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(NOTIFICATION_ID)
        } catch (_: Exception) {}
        foregroundStarted = false
        stopSelf()
    }
}
