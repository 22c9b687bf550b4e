/*
 * Repeatedly asks the service to handle the next MTP command until its quit flag is set. After
 * that it polls until the enumeration and control threads have terminated. Only then does it call
 * the service's stack cleanup, so cleanup is the last step.
 */
package com.motorola.mediasync;

import android.util.Log;

/**
 * This thread handles the commands incoming from MTP initiator. It is also
 * responsible to clean up the MTP stack upon exiting.
 */

public class MtpCmdThread extends Thread {
    private static final String TAG = "MtpCmdThread";
    /**
     * Volatile because the service's onDestroy sets it from another thread.
     */
    private volatile boolean mQuit;
    private MediaSyncService mContext = null;
    private Thread mEnumThread = null;
    private Thread mCtrlThread = null;

    MtpCmdThread(MediaSyncService cxt, Thread enumThread, Thread ctrlThread) {
        super("MtpCmdThread");
        mContext = cxt;
        mQuit = false;
        mEnumThread = enumThread;
        mCtrlThread = ctrlThread;
    }

    public void setQuitFlag(boolean val) {
        mQuit = val;
    }

    @Override
    public void run() {
        Log.d(TAG, "Entering MtpCmdThread");
        // The flag is checked only between handler calls, so a call already in progress finishes
        // first.
        while (!mQuit) {
            mContext.mtpCommandHandler();
        }

        // Polls instead of using join; interrupts are ignored, so waiting continues until the
        // thread ends.
        while (null != mEnumThread
                && mEnumThread.getState() != Thread.State.TERMINATED) {
            try {
                this.sleep(200);
                Log.d(TAG,
                        "MediaSync service is waiting for termination of enum thread.");
            } catch (InterruptedException e) {
            }
        }

        Log.d(TAG, "to check if ctrlThread exits or not.\n");
        while (null != mCtrlThread
                && mCtrlThread.getState() != Thread.State.TERMINATED) {
            try {
                this.sleep(100);
                Log.d(TAG,
                        "MediaSync service is waiting for termination of controle thread.");
            } catch (InterruptedException e) {
            }
        }

        Log.d(TAG, "MediaSync service is now exiting");
        // Both other threads are terminated at this point, so cleanup cannot overlap their calls
        // into the stack.
        mContext.mtpStackCleanup();

        Log.d(TAG, "MediaSync service exited.\n");
    }

}
