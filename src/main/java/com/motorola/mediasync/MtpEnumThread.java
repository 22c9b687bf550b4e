package com.motorola.mediasync;

import android.util.Log;

/**
 * It is responsible for executing content enumeration referenced to files on current
 * storage device according to MTP specification
 */
public class MtpEnumThread extends Thread {
    private static final String TAG = "MtpEnumThread";
    private MediaSyncService mContext = null;

    MtpEnumThread(MediaSyncService cxt) {
        super("MtpEnumThread");
        mContext = cxt;
    }

    @Override
    public void run() {
        Log.d(TAG, "Entering MtpEnumThread");
        // One full enumeration pass, after which the thread ends. MtpCmdThread waits for this
        // termination before cleaning up the stack.
        int ret = mContext.enumContents();
        Log.d(TAG, String.format("enumContents return %d", ret));
    }
}
