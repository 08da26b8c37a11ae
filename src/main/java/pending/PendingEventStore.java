/*
 * Appends one download event to a JSON array file in app storage. It reads, modifies and writes
 * the file under the service's eventsLock, so writers holding that lock do not interleave.
 */
package pending;

import android.content.Context;
import android.util.Log;

import com.cyritia.celeste.CelesteDownloadForegroundService;

import java.io.File;
import java.util.Map;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps download events for a Dart side that is not attached, as a JSON array in
 * files/celeste_android_native_events.json; the downloads channel's consumePendingNativeEvents reads
 * and deletes it.
 */
public final class PendingEventStore {

    private PendingEventStore() {
    }

    public static void save(Context context, Map event) {
        synchronized (CelesteDownloadForegroundService.eventsLock) {
            File file = new File(context.getFilesDir(), "celeste_android_native_events.json");
            try {
                JSONArray events = new JSONArray();
                // An unreadable file is overwritten: its events are dropped and the array starts
                // empty.
                if (file.exists()) {
                    try {
                        events = new JSONArray(FilesKt.readText(file, Charsets.UTF_8));
                    } catch (Exception e) {
                        Log.w("CelesteDownloadFgs", "Pending events file unreadable; starting a new one", e);
                    }
                }
                events.put(new JSONObject(event));
                // Each save rewrites the whole array.
                FilesKt.writeText(file, events.toString(), Charsets.UTF_8);
            } catch (Exception e) {
                // Failures are only logged; the event is lost and the caller sees no exception.
                Log.w("CelesteDownloadFgs", "Failed to store pending download event", e);
            }
        }
    }
}
