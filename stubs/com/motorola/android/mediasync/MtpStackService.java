/*
 * Stand-in for the phone's MTP stack service, the native USB MTP responder, which can't be had
 * here. It keeps a small object table of the media on /sdcard and answers the PC's operations and
 * class requests, which the host's part (the start, the tests) puts into OPERATIONS and
 * CONTROL_REQUESTS, the PC's end of the USB link.
 */
package com.motorola.android.mediasync;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MtpStackService {
    private static final String TAG = "MtpStackService";
    private static final String STORAGE = "/sdcard";
    /** File extensions of the types 1 audio, 2 video and 3 image. */
    private static final List<List<String>> EXTENSIONS = Arrays.asList(
            Arrays.asList("mp3", "wma", "aac", "m4a", "wav", "ogg"),
            Arrays.asList("mp4", "3gp", "wmv"),
            Arrays.asList("jpg", "jpeg", "png", "gif", "bmp"));
    /** Folders of the types 4 playlist and 5 album. */
    private static final String[] FOLDERS = {"Playlists", "Albums"};

    /** Operation names that the PC sends on the link. */
    public static final BlockingQueue<String> OPERATIONS = new LinkedBlockingQueue<String>();
    /** Class-request names that the PC sends on the link. */
    public static final BlockingQueue<String> CONTROL_REQUESTS = new LinkedBlockingQueue<String>();

    private final List<File> mObjects = new ArrayList<File>();
    private boolean mEnumComplete;
    private boolean mSessionOpen;
    private volatile boolean mLinkOpen;

    public MtpStackService(Context context) {
    }

    public void mtpStackInitialization(int a, int b) {
        OPERATIONS.clear();
        CONTROL_REQUESTS.clear();
        mLinkOpen = true;
        Log.d(TAG, "mtpStackInitialization(" + a + ", " + b + "): link open");
    }

    public int contentEnum(int type) {
        List<File> found = new ArrayList<File>();
        if (type > EXTENSIONS.size()) {
            File[] files = new File(STORAGE, FOLDERS[type - EXTENSIONS.size() - 1]).listFiles();
            for (File f : files == null ? new File[0] : files) {
                if (f.isFile())
                    found.add(f);
            }
        } else {
            collect(new File(STORAGE), EXTENSIONS.get(type - 1), found);
        }
        synchronized (this) {
            mObjects.addAll(found);
        }
        Log.d(TAG, "contentEnum type " + type + ": " + found.size() + " objects");
        return found.size();
    }

    private static void collect(File dir, List<String> extensions, List<File> found) {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            String name = f.getName().toLowerCase();
            if (f.isDirectory())
                collect(f, extensions, found);
            else if (extensions.contains(name.substring(name.lastIndexOf('.') + 1)))
                found.add(f);
        }
    }

    public synchronized void mtpSetEnumCompletion() {
        mEnumComplete = true;
        Log.d(TAG, "mtpSetEnumCompletion: " + mObjects.size() + " objects");
    }

    /** Answers the PC's next operation; 0 at once when the link is closed. */
    public int mtpCmdHandler() {
        String op = next(OPERATIONS);
        if (op == null)
            return 0;
        String answer = "OK";
        synchronized (this) {
            if (op.equals("OpenSession")) {
                mSessionOpen = true;
            } else if (op.equals("CloseSession")) {
                mSessionOpen = false;
            } else if (op.equals("GetNumObjects")) {
                answer = mEnumComplete ? "OK " + mObjects.size() : "DeviceBusy";
            } else {
                answer = "OperationNotSupported";
            }
        }
        Log.d(TAG, "operation " + op + ": " + answer);
        return 1;
    }

    /** Handles the PC's next class request; 0 at once when the link is closed. */
    public int mtpCtrMsgHandler() {
        String request = next(CONTROL_REQUESTS);
        if (request == null)
            return 0;
        if (request.equals("DeviceReset")) {
            synchronized (this) {
                mSessionOpen = false;
            }
        }
        Log.d(TAG, "class request " + request);
        return 1;
    }

    /** Waits for what the PC sends next on the link; null once the link is closed. */
    private String next(BlockingQueue<String> queue) {
        while (mLinkOpen) {
            try {
                String message = queue.poll(50, TimeUnit.MILLISECONDS);
                if (message != null)
                    return message;
            } catch (InterruptedException e) {
            }
        }
        return null;
    }

    public synchronized boolean IsSyncing() {
        return mSessionOpen;
    }

    public synchronized void mtpSendExternalStorageRemoved() {
        mObjects.clear();
        Log.d(TAG, "event StoreRemoved sent to the PC");
    }

    public void mtpCloseTransportation() {
        mLinkOpen = false;
        Log.d(TAG, "mtpCloseTransportation: link closed");
    }

    public synchronized void mtpStackCleanup() {
        mObjects.clear();
        Log.d(TAG, "mtpStackCleanup: object table emptied");
    }
}
