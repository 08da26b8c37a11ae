package app.channel

import java.net.HttpURLConnection
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One native download: what the service was asked to fetch, and its live progress. The download
 * threads write the mutable members while the main thread reads them, hence the volatiles.
 */
class DownloadTask(
    @JvmField val taskId: String,
    @JvmField val title: String,
    @JvmField val subtitle: String,
    @JvmField val url: String,
    @JvmField val targetPath: String,
    @JvmField val headers: Map<String, String>,
    @JvmField val fallbackUrls: List<String>,
    @JvmField val fallbackHeaders: Map<String, Map<String, String>>,
    @Volatile @JvmField var totalBytes: Long
) {
    @Volatile @JvmField var receivedBytes: Long = 0L
    @Volatile @JvmField var speedBytesPerSec: Double = 0.0
    @Volatile @JvmField var etaSeconds: Int? = null
    @Volatile @JvmField var status: String = "downloading"
    @JvmField val paused = AtomicBoolean(false)
    @JvmField val canceled = AtomicBoolean(false)
    @Volatile @JvmField var connection: HttpURLConnection? = null
    @Volatile @JvmField var worker: Future<*>? = null
}
