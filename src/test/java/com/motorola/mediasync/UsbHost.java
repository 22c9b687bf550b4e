/*
 * Runs the service against a scripted PC for a manual look at its output. It starts
 * MediaSyncService, feeds each name from the ops property into the operation queue 2 seconds
 * apart, destroys the service, waits without limit for every thread named with "Mtp", then prints
 * each broadcast with its extras.
 */
package com.motorola.mediasync;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.motorola.android.mediasync.MtpStackService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the phone's part (starts and stops MediaSyncService) and the PC's (sends the
 * operations in the system property ops, comma-separated). Run by mvn -q test -Dtest=UsbHost.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbHost {
    @Test
    public void run() throws Exception {
        new File("/sdcard").mkdirs();
        // Sends all log messages to standard output, where the run's trace is read.
        ShadowLog.stream = System.out;
        ServiceController<MediaSyncService> phone =
                Robolectric.buildService(MediaSyncService.class).create().startCommand(0, 1);
        // With no ops property, this sends OpenSession, GetNumObjects and CloseSession.
        for (String op : System.getProperty("ops", "OpenSession,GetNumObjects,CloseSession").split(",")) {
            MtpStackService.OPERATIONS.put(op.trim());
            // Gives each operation time to be taken and answered before the next one.
            Thread.sleep(2000);
        }
        phone.destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // join has no timeout here, so a thread that never ends hangs the run.
            if (thread.getName().startsWith("Mtp"))
                thread.join();
        }
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras());
        }
    }
}
