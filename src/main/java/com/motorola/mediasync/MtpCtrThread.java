package com.motorola.mediasync;

import android.util.Log;

/**
 * This thread is responsible for handling control messages from MTP initiator.
 * It exits when asked to quit or after too many consecutive failures.
 */
public class MtpCtrThread extends Thread {
    private static final String TAG = "MtpCtrThread";
    private static final int FAILURE_LIMIT = 10;

    private MediaSyncService mContext = null;
    private volatile boolean mQuit;
    /**
     * Counts consecutive failures; any success resets it to 0.
     */
    private int mFailuerCount;

    public void setQuitFlag(boolean val) {
        mQuit = val;
    }

    MtpCtrThread(MediaSyncService cxt) {
        super("MtpCtrThread");
        mContext = cxt;
        mQuit = false;
        mFailuerCount = 0;
    }

    @Override
    public void run() {
        Log.d(TAG, "Entering MtpCtrThread");
        while (!mQuit) {

            // A nonzero return counts as success, zero as failure.
            if (0 != mContext.mtpCtrlMsgHanlder()) {
                mFailuerCount = 0;
            } else {
                Log.d(TAG, "mtpCtrlMsgHanlder returned failure: mFailuerCount ="
                        + mFailuerCount);
                mFailuerCount++;

                // Once too many failure happened, quit the loop
                if (mFailuerCount >= FAILURE_LIMIT) {
                    // After FAILURE_LIMIT (10) failures in a row the thread ends without the quit
                    // flag. The command thread then sees it as terminated.
                    break;
                }
            }

        }
        Log.d(TAG, "MtpCtrThread is exiting.\n");
    }
}
