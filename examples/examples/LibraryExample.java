/*
 * The library parts the app carries, each call shown with its printed result: the dispatchers, the
 * job registry, the secure-storage migration and the main-thread replies.
 */
package examples;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import app.dispatch.DispatcherContexts;
import app.dispatch.DispatcherHolder;
import app.dispatch.RunnableTask;
import app.dispatch.UnconfinedDispatcher;
import app.secure.storage.BiometricMigrationCallback;
import app.secure.storage.SecureStorageManager;
import app.secure.storage.StorageMarkers;
import app.secure.storage.StorageOptions;
import app.secure.storage.TaskRunnable;

import core.Binding;
import core.JobRegistry;
import core.ResultForwarder;
import core.ResultListener;

import crypto.CipherFactory;
import crypto.StorageCipher;

import device.BiometricPrompt;
import device.DeviceKeyStore;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import jobs.Job;
import jobs.JobSpec;
import jobs.JobStep;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each of the four demonstrations prints its own results on the test thread, one after another;
 * any exception thrown ends the run as a test failure, which Start prints before exiting with code
 * 1.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        dispatchers();
        jobRegistry();
        secureStorage();
        mainThreadReplies();
    }

    private static void dispatchers() throws Exception {
        // The latch holds the test thread until the dispatched block has run, whichever thread
        // runs it, so that block's line prints before the lines that follow.
        CountDownLatch done = new CountDownLatch(1);
        DispatcherHolder.INSTANCE.dispatch(EmptyCoroutineContext.INSTANCE, () -> {
            System.out.println("dispatched block runs on " + Thread.currentThread().getName());
            done.countDown();
        });
        done.await();
        // Built by hand with the same three arguments TaskQueue.enqueue passes (block, a
        // nanosecond timestamp, a tag) only to print its string form; the task is never run.
        System.out.println("a RunnableTask prints as " + new RunnableTask(() -> { }, 42L, DispatcherContexts.unconfinedContext));
        // runBlocking runs its block on this thread and returns that block's result; here the
        // result is the thread name read inside withContext under UnconfinedDispatcher, which
        // shows where the unconfined dispatcher ran the inner block.
        Object value = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, outer) ->
                BuildersKt.withContext(UnconfinedDispatcher.INSTANCE, (inner, continuation) -> Thread.currentThread().getName(), outer));
        System.out.println("withContext(UnconfinedDispatcher) returned " + value);
    }

    private static void jobRegistry() {
        JobRegistry registry = new JobRegistry();
        Job job = new Job(() -> System.out.println("job changed"));
        JobStep step = new JobStep("step-1", () -> System.out.println("step action runs"), new Binding(new JobSpec(false)));
        // The printed comparison shows whether running a TaskRunnable with first argument 4 on
        // this job and step left the step as the job's current one.
        new TaskRunnable(4, job, step).run();
        System.out.println("current step is step-1: " + (job.current == step));
        // The registry is seeded with the job as pending and the step under its own name, so the
        // run with 5 has entries to act on; the next print shows all three collections afterwards.
        registry.pending.add(job);
        registry.byKey.put("step-1", step);
        new TaskRunnable(5, registry, job).run();
        System.out.println("active " + registry.active.size() + ", pending " + registry.pending.size() + ", byKey " + registry.byKey.keySet());
    }

    private static void secureStorage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CipherFactory factory = new CipherFactory("biometric-old", "aes-current", "biometric-new");
        // This file is kept apart from SecureStorageManager.MARKERS_PREFERENCES because decryptAll
        // decrypts every entry it finds, so a marker stored here would be fed to the cipher.
        SharedPreferences preferences = context.getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE);
        SecureStorageManager manager = new SecureStorageManager(context, new StorageOptions(true), factory);
        // Seeds the token under the old biometric key first, so the print after shows Base64
        // ciphertext under the key "token" rather than the plain value.
        SecureStorageManager.encryptAll(Map.of("token", "s3cret"), preferences, new StorageCipher("biometric-old", DeviceKeyStore.getOrCreate("biometric-old")));
        System.out.println("stored under the biometric key: " + preferences.getAll());
        ResultListener listener = new ResultListener() {
            @Override
            public void onError(Exception exception) {
                System.out.println("migration failed: " + exception.getMessage());
            }

            @Override
            public void onSuccess(Object result) {
                System.out.println("migration done");
            }
        };
        // The manager hands the cipher and the callback on to BiometricPrompt; the listener goes
        // to the callback, and the final argument 0 picks the migration kind, where the loop below
        // uses 1.
        manager.authenticate(factory.savedKey(context).getCipher(context), new BiometricMigrationCallback(manager,
                factory.savedKey(context).getCipher(context), preferences, new StorageMarkers("AES_GCM_NoPadding", "AES_GCM_NoPadding"), listener, 0));
        BiometricPrompt.touch();
        // No method of SecureStorageManager assigns storageCipher, so this read uses whatever
        // cipher the field holds after the migration, and then reports whether the old key is
        // still in the device key store.
        System.out.println("read back under the current cipher: " + manager.decryptAll(preferences, manager.storageCipher)
                + ", old key kept: " + DeviceKeyStore.contains("biometric-old"));

        // Kind 1: back under a biometric key, the new one, after a second prompt; a cancel stops it.
        for (boolean touchSecond : new boolean[] {false, true}) {
            // Each pass re-seeds the token under the old key, so both passes start from the same
            // stored state; the first pass cancels at the second prompt, while the second touches
            // it, so the read after the loop reflects the second pass.
            SecureStorageManager.encryptAll(Map.of("token", "s3cret"), preferences, new StorageCipher("biometric-old", DeviceKeyStore.getOrCreate("biometric-old")));
            manager.authenticate(factory.savedKey(context).getCipher(context), new BiometricMigrationCallback(manager,
                    factory.savedKey(context).getCipher(context), preferences, new StorageMarkers("AES_GCM_NoPadding", "AES_GCM_NoPadding"), listener, 1));
            BiometricPrompt.touch();
            if (touchSecond) {
                BiometricPrompt.touch();
            } else {
                BiometricPrompt.cancel();
            }
        }
        System.out.println("read back under the new biometric key: " + manager.decryptAll(preferences, manager.storageCipher));
    }

    private static void mainThreadReplies() throws Exception {
        // The innermost answer, built with null as its target, prints each reply it gets and
        // whether it arrived on the main looper's thread.
        ResultForwarder answer = new ResultForwarder(null) {
            @Override
            public void success(Object result) {
                System.out.println("success(" + result + ") on the main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void error(String code, String message, Object details) {
                System.out.println("error(" + code + ", " + message + ", " + details + ")");
            }
        };
        ResultForwarder forwarder = new ResultForwarder(answer);
        // The worker calls the forwarder off the main thread; join makes sure both calls were made
        // before idle() runs whatever they posted to the main looper.
        Thread worker = new Thread(() -> {
            forwarder.success("stored");
            forwarder.error("E_KEY", "Key missing", "alias");
        });
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
