/*
 * Checks library pieces on their own, without launching the app. The pieces are the dispatchers
 * and their RunnableTask wrapper, TaskRunnable over jobs and a job registry, biometric
 * secure-storage migration between keystore aliases, and ResultForwarder's hop to the main looper.
 * Storage tests share the @Before seed, two values encrypted under alias "old". Each of them
 * builds a migration with migrate and drives it with BiometricPrompt touch or cancel. Job
 * callbacks, storage listener results and forwarded replies all land in the heard list, which
 * tests compare in order.
 */
package com.cyritia.celeste;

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

import examples.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jobs.Job;
import jobs.JobSpec;
import jobs.JobStep;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * JUnit builds a fresh instance per test, so this ordered record starts empty in each one.
     */
    private final List<String> heard = new ArrayList<>();

    private static boolean insideRunnableTask() {
        // Tells whether a RunnableTask frame is on the current call stack, meaning the block was
        // run through that wrapper.
        return Arrays.stream(new Throwable().getStackTrace()).anyMatch(frame -> frame.getClassName().equals(RunnableTask.class.getName()));
    }

    @Test
    public void dispatchedBlocksRunWrappedOnTheQueueThreads() throws Exception {
        CountDownLatch ran = new CountDownLatch(2);
        List<String> seen = new ArrayList<>();
        // Appends the thread name and whether the wrapper was present under a lock, since the two
        // dispatched runs may overlap on different threads.
        Runnable block = () -> {
            synchronized (seen) {
                seen.add(Thread.currentThread().getName() + " " + insideRunnableTask());
            }
            ran.countDown();
        };
        DispatcherHolder.INSTANCE.dispatch(EmptyCoroutineContext.INSTANCE, block);
        // Both dispatchers must run the block on a CelesteDispatcher-worker thread, inside
        // RunnableTask.
        UnconfinedDispatcher.INSTANCE.dispatch(EmptyCoroutineContext.INSTANCE, block);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        for (String run : seen) {
            assertTrue(run, run.matches("CelesteDispatcher-worker-\\d+ true"));
        }
        RunnableTask task = new RunnableTask(block, 42L, DispatcherContexts.defaultContext);
        // The text must show the block, then the 42 passed in, then the context name default, in
        // the form Task[..., 42, default].
        assertTrue(task.toString().matches("Task\\[.+@[0-9a-f]+, 42, default]"));
    }

    private static Object onDispatcher(CoroutineContext dispatcher) throws InterruptedException {
        // Runs a blocking coroutine that switches to the given dispatcher and returns the name of
        // the thread the inner block ran on.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, outer) ->
                BuildersKt.withContext(dispatcher, (inner, continuation) -> Thread.currentThread().getName(), outer));
    }

    @Test
    public void coroutinesRunOnEitherDispatcherAndReturnTheirValue() throws Exception {
        assertTrue(((String) onDispatcher(DispatcherHolder.INSTANCE)).startsWith("CelesteDispatcher-worker-"));
        assertTrue(((String) onDispatcher(UnconfinedDispatcher.INSTANCE)).startsWith("CelesteDispatcher-worker-"));
    }

    @Test
    public void advancingAJobRunsTheActionThenSetsTheStepThenFiresTheChange() {
        // Single-element arrays let the lambdas read a job and step that are assigned after the
        // lambdas are created.
        Job[] job = new Job[1];
        JobStep[] step = new JobStep[1];
        job[0] = new Job(() -> heard.add("change, current is new: " + (job[0].current == step[0])));
        job[0].current = new JobStep("old", () -> { }, null);
        step[0] = new JobStep("k", () -> heard.add("action, current is new: " + (job[0].current == step[0])), null);
        // Running it must call the step's action while job.current is still the old step, then
        // make the step current, then fire the job's change callback.
        new TaskRunnable(4, job[0], step[0]).run();
        assertEquals(List.of("action, current is new: false", "change, current is new: true"), heard);
    }

    /** Whether the step's key is still registered once the job is active. */
    private boolean activate(boolean retained, Object key) {
        JobRegistry registry = new JobRegistry();
        Job earlier = new Job(() -> heard.add("earlier"));
        registry.active.add(earlier);
        Job job = new Job(() -> heard.add("job"));
        job.current = new JobStep(key, () -> { }, new Binding(new JobSpec(retained)));
        registry.pending.add(job);
        registry.byKey.put(key, job.current);
        // Running it must move the job from pending to active and notify the job before the one
        // already active.
        new TaskRunnable(5, registry, job).run();
        assertFalse(registry.pending.contains(job));
        assertTrue(registry.active.contains(job));
        assertEquals(List.of("job", "earlier"), heard);
        return registry.byKey.containsKey(key);
    }

    @Test
    public void activatingAJobDropsItsKeyUnlessTheSpecIsRetained() {
        // A non-retained spec drops the key on activation; heard is cleared so the second run's
        // order check starts empty.
        assertFalse(activate(false, "dropped"));
        heard.clear();
        assertTrue(activate(true, "kept"));
    }

    // Secure storage: data under the saved biometric key "old", migrating to "current" or "new".

    private Context context;
    private SharedPreferences preferences;
    private SecureStorageManager manager;
    private CipherFactory factory;
    /**
     * Writes each failure as "message / cause message" and each success as "success" into heard.
     */
    private final ResultListener listener = new ResultListener() {
        @Override
        public void onError(Exception exception) {
            heard.add(exception.getMessage() + " / " + exception.getCause().getMessage());
        }

        @Override
        public void onSuccess(Object result) {
            heard.add("success");
        }
    };

    @Before
    public void storeUnderTheBiometricKey() throws Exception {
        context = Host.app();
        // The same preferences file is read back by the manager and by the snapshot checks.
        preferences = context.getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE);
        // The three aliases the tests use for the saved key, the current cipher and the new
        // biometric key.
        factory = new CipherFactory("old", "current", "new");
        for (String alias : new String[] {"old", "current", "new"}) {
            // All three keystore aliases are deleted first so no key carries over between tests;
            // only "old" is recreated, to encrypt the seed values.
            DeviceKeyStore.delete(alias);
        }
        SecureStorageManager.encryptAll(Map.of("token", "s3cret", "pin", "1234"), preferences,
                new StorageCipher("old", DeviceKeyStore.getOrCreate("old")));
    }

    private void migrate(int kind, boolean keyDeletion) throws Exception {
        // keyDeletion decides whether the old key survives migration. Kind 0 finishes on one touch
        // under the current cipher, and kind 1 needs two touches and ends under "new".
        manager = new SecureStorageManager(context, new StorageOptions(keyDeletion), factory);
        // The prompt authenticates the saved key's cipher, and the callback gets that same cipher
        // plus the key and storage algorithm markers to record.
        javax.crypto.Cipher cipher = factory.savedKey(context).getCipher(context);
        manager.authenticate(cipher, new BiometricMigrationCallback(manager, cipher, preferences,
                new StorageMarkers("AES/GCM", "AES/GCM/v2"), listener, kind));
    }

    private Map<String, String> readBack(String alias) throws Exception {
        // Decrypts every stored value with the keystore key of the given alias, which getOrCreate
        // makes if absent.
        return manager.decryptAll(preferences, new StorageCipher(alias, DeviceKeyStore.getOrCreate(alias)));
    }

    @Test
    public void oneTouchMovesTheDataToTheCurrentCipher() throws Exception {
        migrate(0, true);
        BiometricPrompt.touch();
        assertEquals(List.of("success"), heard);
        assertEquals(Map.of("token", "s3cret", "pin", "1234"), manager.decryptAll(preferences, manager.storageCipher));
        assertEquals("current", manager.storageCipher.alias);
        assertFalse(DeviceKeyStore.contains("old"));
        // After success the algorithm markers are kept in their own preferences file.
        SharedPreferences markers = context.getSharedPreferences(SecureStorageManager.MARKERS_PREFERENCES, Context.MODE_PRIVATE);
        assertEquals("AES/GCM", markers.getString("keyAlgorithm", null));
        assertEquals("AES/GCM/v2", markers.getString("storageAlgorithm", null));
    }

    @Test
    public void theOldKeyStaysWhenTheOptionsForbidDeletion() throws Exception {
        migrate(0, false);
        BiometricPrompt.touch();
        assertEquals(List.of("success"), heard);
        assertTrue(DeviceKeyStore.contains("old"));
    }

    @Test
    public void twoTouchesMoveTheDataUnderANewBiometricKey() throws Exception {
        migrate(1, true);
        BiometricPrompt.touch();
        // The first touch of a two-step migration reports nothing yet.
        assertTrue(heard.isEmpty());
        BiometricPrompt.touch();
        assertEquals(List.of("success"), heard);
        assertEquals("new", manager.storageCipher.alias);
        assertEquals(Map.of("token", "s3cret", "pin", "1234"), readBack("new"));
    }

    @Test
    public void aCancelledPromptLeavesTheStoredValuesAsTheyWere() throws Exception {
        // A snapshot of the raw encrypted entries, to show that no failed attempt rewrote them.
        Map<String, ?> before = Map.copyOf(preferences.getAll());
        migrate(0, true);
        BiometricPrompt.cancel();
        migrate(1, true);
        BiometricPrompt.cancel();
        assertEquals(Map.of("token", "s3cret", "pin", "1234"), readBack("old"));
        // Here the first touch succeeds and only the second prompt is cancelled, yet the stored
        // entries must still match the snapshot.
        migrate(1, false);
        BiometricPrompt.touch();
        BiometricPrompt.cancel();
        assertEquals(before, preferences.getAll());
        // Each failure message names the prompt that failed, with the cancel reason as its cause.
        assertEquals(List.of(
                "Migration cancelled: Biometric authentication failed / Authentication cancelled by the user",
                "Migration cancelled: First biometric authentication failed / Authentication cancelled by the user",
                "Migration cancelled: Second biometric authentication failed / Authentication cancelled by the user"), heard);
    }

    @Test
    public void forwardedRepliesReachTheResultOnTheMainThread() throws Exception {
        // The innermost result records each reply and whether it ran on the main looper.
        ResultForwarder answer = new ResultForwarder(null) {
            @Override
            public void success(Object result) {
                heard.add("success " + result + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void error(String code, String message, Object details) {
                heard.add("error " + code + " " + message + " " + details + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        };
        ResultForwarder forwarder = new ResultForwarder(answer);
        // Replies are sent from a plain thread. They must stay queued until the main looper is
        // idled, then arrive in order.
        Thread worker = new Thread(() -> {
            forwarder.success(List.of(1, 2));
            forwarder.error("E_KEY", "Key missing", Map.of("alias", "old"));
        });
        worker.start();
        worker.join();
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("success [1, 2] true", "error E_KEY Key missing {alias=old} true"), heard);
    }
}
