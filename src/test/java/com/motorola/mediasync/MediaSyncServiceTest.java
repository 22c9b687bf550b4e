/*
 * Drives MediaSyncService through Robolectric's service lifecycle and plays the PC by putting
 * names into MtpStackService's static OPERATIONS and CONTROL_REQUESTS queues, then checks the
 * files on /sdcard, the ShadowLog messages and the broadcast intents. The service works on
 * background threads, so the tests poll with await rather than asserting at once. Every test
 * shares /sdcard and the static queues: makeStorage clears leftovers before each test, and
 * stopAndClean destroys a service a test left running and joins its threads. Without that join,
 * one test's threads could keep logging into the next test's log.
 */
package com.motorola.mediasync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.motorola.android.mediasync.MtpStackService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts and stops MediaSyncService as the phone does and plays the PC through the stand-in
 * stack's queues. /sdcard stands for the phone's storage.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaSyncServiceTest {
    /**
     * Action of the sync-state broadcast; syncStates reads its "active" extra.
     */
    private static final String SYNC = "android.intent.action.SYNC_STATE_CHANGED";
    private static final String EXIT = "com.motorola.intent.action.USB_MTP_EXIT_OK";
    /**
     * Files come before their folders because File.delete fails on a folder that still holds
     * files. Indices 2 to 6 are one media file per enumerated type, 1 to 5.
     */
    private static final String[] MADE = {"/sdcard/DevIcon.fil", "/sdcard/DevLogo.fil",
            "/sdcard/t.mp3", "/sdcard/t.mp4", "/sdcard/t.jpg", "/sdcard/Playlists/t.pla",
            "/sdcard/Albums/t.alb", "/sdcard/Playlists", "/sdcard/Albums"};

    /**
     * Non-null only between start and stop, which tells stopAndClean whether a test left the
     * service running.
     */
    private ServiceController<MediaSyncService> mPhone;

    @Before
    public void makeStorage() {
        new File("/sdcard").mkdirs();
        // Clears what an earlier, failed run may have left, so file and enumeration counts start
        // from nothing.
        clean();
    }

    @After
    public void stopAndClean() throws InterruptedException {
        if (mPhone != null)
            stop();
        clean();
    }

    /** Removes what the tests and the service put in /sdcard; a folder only once empty. */
    private static void clean() {
        // A path that does not exist makes delete return false, which is ignored, so clean works
        // whatever a test made.
        for (String path : MADE)
            new File(path).delete();
    }

    private MediaSyncService start() {
        // Flags 0 and start id 1; a later startCommand on the same controller uses id 2 to act as
        // a second start.
        mPhone = Robolectric.buildService(MediaSyncService.class).create().startCommand(0, 1);
        return mPhone.get();
    }

    /** Destroys the service and waits until its threads have ended. */
    private void stop() throws InterruptedException {
        mPhone.destroy();
        mPhone = null;
        // The thread set is taken once, so a thread started after this snapshot is not waited for.
        // Each join is capped at 20 seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Mtp"))
                thread.join(20000);
        }
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each 50 ms sleep, so one that already holds returns
        // without waiting; after 20 seconds the test fails.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
        }
    }

    /** The log messages in the order logged, as "tag: message". */
    private static List<String> logs() {
        List<String> logs = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            logs.add(item.tag + ": " + item.msg);
        return logs;
    }

    /**
     * Matches by prefix, so "MtpStackService: operation GetNumObjects" counts the answer line
     * whatever answer follows it.
     */
    private static int logged(String prefix) {
        int count = 0;
        for (String log : logs())
            count += log.startsWith(prefix) ? 1 : 0;
        return count;
    }

    private static List<Intent> broadcasts() {
        return new ArrayList<Intent>(
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
    }

    /** The active extra of each SYNC_STATE_CHANGED broadcast, in order. */
    private static List<Boolean> syncStates() {
        List<Boolean> states = new ArrayList<Boolean>();
        for (Intent intent : broadcasts()) {
            if (SYNC.equals(intent.getAction()))
                states.add(intent.getBooleanExtra("active", true));
        }
        return states;
    }

    @Test
    public void startCopiesIconAndLogoAndMakesFolders() throws Exception {
        start();
        // Relative paths resolve against the working directory, which must be the project root.
        assertArrayEquals(Files.readAllBytes(new File("src/main/res/raw/devicon.ico").toPath()),
                Files.readAllBytes(new File("/sdcard/DevIcon.fil").toPath()));
        assertArrayEquals(Files.readAllBytes(new File("src/main/res/raw/devlogo.png").toPath()),
                Files.readAllBytes(new File("/sdcard/DevLogo.fil").toPath()));
        assertTrue(new File("/sdcard/Playlists").isDirectory());
        assertTrue(new File("/sdcard/Albums").isDirectory());
    }

    @Test
    public void secondStartKeepsTheRunningStackSoStopEndsEveryThread() throws Exception {
        start();
        mPhone.startCommand(0, 2);
        stop();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            assertFalse(thread.getName(), thread.getName().startsWith("Mtp") && thread.isAlive());
        // Two starts must still give exactly one cleanup, which shows the second start reused the
        // running stack.
        assertEquals(1, logged("MtpStackService: mtpStackCleanup"));
    }

    @Test
    public void enumeratesTheFiveTypesInOrderThenCompletes() throws Exception {
        new File("/sdcard/Playlists").mkdirs();
        new File("/sdcard/Albums").mkdirs();
        // Creates t.mp3, t.mp4, t.jpg, Playlists/t.pla and Albums/t.alb. The folders are made
        // first because createNewFile makes no parent folders.
        for (int i = 2; i < 7; i++)
            new File(MADE[i]).createNewFile();
        start();
        await("completion", () -> logged("MtpEnumThread: enumContents return") == 1);
        assertEquals(1, logged("MtpStackService: mtpSetEnumCompletion"));
        // (?s) lets . cross the newlines of the joined log, so this requires types 1 to 5 in
        // order, followed by completion.
        assertTrue(String.join("\n", logs()).matches("(?s).*contentEnum type 1.*type 2.*type 3.*type 4"
                + ".*type 5.*mtpSetEnumCompletion.*"));
    }

    @Test
    public void answersThePcsOperationsWhileRunning() throws Exception {
        start();
        // The queue is cleared at stack initialization, so it is filled only after start;
        // mtpCmdHandler takes the name within 50 ms and logs its answer.
        MtpStackService.OPERATIONS.put("GetNumObjects");
        await("the answer", () -> logged("MtpStackService: operation GetNumObjects") == 1);
    }

    @Test
    public void deviceResetEndsTheSession() throws Exception {
        MediaSyncService service = start();
        MtpStackService.OPERATIONS.put("OpenSession");
        // OpenSession sets the session flag that IsSyncing returns; this test expects that to show
        // as SYNCING.
        await("syncing", () -> service.checkSyncStatus() == MediaSyncService.SYNCING);
        // DeviceReset clears the same session flag through mtpCtrMsgHandler.
        MtpStackService.CONTROL_REQUESTS.put("DeviceReset");
        await("idle", () -> service.checkSyncStatus() == MediaSyncService.IDLE);
    }

    @Test
    public void broadcastsTheSyncStateOnlyWhenItChanges() throws Exception {
        start();
        MtpStackService.OPERATIONS.put("OpenSession");
        await("active", () -> syncStates().equals(List.of(true)));
        Thread.sleep(3200);  // two more polls while the session stays open
        // Still one entry: a poll that finds the state unchanged must not broadcast again.
        assertEquals(List.of(true), syncStates());
        MtpStackService.OPERATIONS.put("CloseSession");
        await("inactive", () -> syncStates().equals(List.of(true, false)));
    }

    @Test
    public void tellsTheStackOnlyWhenStorageIsReallyUnmounted() throws Exception {
        start();
        Intent unmounted = new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard"));
        // Sets what Environment.getExternalStorageState returns. With storage still mounted, the
        // unmount broadcast alone must not reach the stack.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RuntimeEnvironment.getApplication().sendBroadcast(unmounted);
        // Runs the queued broadcast receivers on the main looper before the log is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, logged("MtpStackService: event StoreRemoved"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        RuntimeEnvironment.getApplication().sendBroadcast(unmounted);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logged("MtpStackService: event StoreRemoved"));
    }

    @Test
    public void stopBroadcastsAndCleansUpOnceAfterTheOtherThreads() throws Exception {
        start();
        // Waits for enumeration to finish, so the enumeration log line exists before stop and can
        // be ordered against cleanup.
        await("enumeration", () -> logged("MtpEnumThread: enumContents return") == 1);
        stop();
        List<Intent> sent = broadcasts();
        Intent last = sent.get(sent.size() - 1);
        Intent inactive = sent.get(sent.size() - 2);
        assertEquals(EXIT, last.getAction());
        assertEquals(SYNC, inactive.getAction());
        assertFalse(inactive.getBooleanExtra("active", true));
        assertFalse(inactive.getBooleanExtra("failing", true));
        assertEquals(1, logged("MtpStackService: mtpStackCleanup"));
        List<String> logs = logs();
        // indexOf gives -1 for a missing line; hence the 0 <= checks. The control thread's message
        // ends with a newline and must match exactly.
        int cleanup = logs.indexOf("MtpStackService: mtpStackCleanup: object table emptied");
        int control = logs.indexOf("MtpCtrThread: MtpCtrThread is exiting.\n");
        int enumeration = logs.indexOf("MtpEnumThread: enumContents return 0");
        assertTrue(0 <= control && control < cleanup && 0 <= enumeration && enumeration < cleanup);
    }

    @Test
    public void stopOfAServiceNeverStartedOnlyBroadcasts() {
        // Create and destroy with no startCommand: the stack is never initialized, yet both
        // broadcasts are still expected, in order.
        Robolectric.buildService(MediaSyncService.class).create().destroy();
        List<Intent> sent = broadcasts();
        assertEquals(2, sent.size());
        assertEquals(SYNC, sent.get(0).getAction());
        assertEquals(EXIT, sent.get(1).getAction());
    }

    @Test
    public void controlThreadEndsByItselfAfterTenFailures() throws Exception {
        MediaSyncService service = start();
        // With the link closed, MtpStackService's queue read returns null at once, so each control
        // request returns 0.
        stop();  // closes the link, so every control request fails
        // Counted before the new thread starts because the service's own control thread may
        // already have logged failures.
        int before = logged("MtpCtrThread: mtpCtrlMsgHanlder returned failure");
        MtpCtrThread thread = new MtpCtrThread(service);
        thread.start();
        thread.join(20000);
        assertFalse(thread.isAlive());
        assertEquals(10, logged("MtpCtrThread: mtpCtrlMsgHanlder returned failure") - before);
    }

    @Test
    public void timerTaskCancelsItselfOnStopAndEndsInactive() throws Exception {
        MediaSyncService service = start();
        MtpStackService.OPERATIONS.put("OpenSession");
        await("syncing", () -> service.checkSyncStatus() == MediaSyncService.SYNCING);
        mediaSyncTimerTask task = new mediaSyncTimerTask(service);
        Timer timer = new Timer();
        // The 60-second delay keeps the timer from running the task during the test; scheduling is
        // still needed because cancel() on a scheduled task that has not cancelled itself returns
        // true.
        timer.schedule(task, 60000, 60000);
        task.run();
        stop();
        // After stop, this run is expected to cancel the task and broadcast an inactive state.
        task.run();
        // Timer.cancel drops the queue but leaves the task's own state alone, so the false below
        // proves the task cancelled itself.
        timer.cancel();
        assertFalse("still scheduled", task.cancel());
        List<Intent> sent = broadcasts();
        assertEquals(SYNC, sent.get(sent.size() - 1).getAction());
        assertFalse(sent.get(sent.size() - 1).getBooleanExtra("active", true));
    }
}
