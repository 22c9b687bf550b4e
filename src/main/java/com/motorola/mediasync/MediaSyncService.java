/*
 * Runs an MTP stack as an Android service. The first start copies two raw resources to external
 * storage, creates two directories, initializes the stack and listens for media unmounts. It then
 * starts an enumeration thread, a periodic status timer task, a control-message thread and a
 * command thread. Those workers call back into the public methods here, which forward to the
 * MtpStackService. onDestroy sets mDetach, which makes checkSyncStatus report STOPPED, and sets
 * the quit flags of the control and command threads; the command thread then does the final stack
 * cleanup.
 */
package com.motorola.mediasync;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.motorola.android.mediasync.MtpStackService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

/**
 * Service that runs the MTP stack used for media sync.
 */
public class MediaSyncService extends Service
{
    
    private static final String TAG = "MediaSyncService";
    private static final boolean LOCAL_LOGV = false;
    /**
     * Timer period in milliseconds between sync status checks; DELAY is the wait before the first
     * check.
     */
    private static final int  TIMEOUT = 1500;
    private static final int  DELAY = 1000;

    /**
     * Status codes returned by checkSyncStatus and compared by the timer task.
     */
    public static final int STOPPED = 1; 
    public static final int SYNCING = 2; 
    public static final int IDLE = 3; 
    
    /**
     * Content type codes passed to contentEnum, one per pass in enumContents.
     */
    private static final int AUDIO = 1;
    private static final int VIDEO = 2;
    private static final int IMAGE = 3;
    private static final int PLAYLIST = 4;
    private static final int ALBUM = 5;

    /**
     * Becomes true only after onStart completes all setup; it blocks repeated setup and tells
     * onDestroy whether the receiver, threads and timer exist.
     */
    private boolean mStackInited = false;
    /**
     * Volatile because the timer thread reads it through checkSyncStatus while onDestroy writes it
     * on the main thread.
     */
    private volatile boolean mDetach;
    private Timer mTimer;
    
    private MtpCmdThread mCmdThrd;
    private MtpCtrThread mCtrThrd;
    private MtpEnumThread mEnumThrd;

    private MtpStackService mMtpStackSrv;

    /**
     * Reads the whole raw resource into memory and then writes it to lpTarget. Returns 0 when no
     * bytes were read (missing resource, read error or zero size); otherwise it returns 1 after
     * the write attempt.
     */
    private int copyDevIconLogo(int resId, String lpTarget) throws IOException {
        int retVal = 0;
        byte[] data = null;
        InputStream is = null;
        Resources r = getResources();
        try {
            is = r.openRawResource(resId);
            if (is != null) {
                // The buffer is sized from available(); a size of 0 leaves data null, so no target
                // file is created.
                int size = is.available();
                if (0 < size) {
                    data = new byte[size];
                    is.read(data);                 
                }
            }
        } catch (Resources.NotFoundException e) {
            
        } catch (IOException e) {
            
        } finally {
            // Runs whether or not the read succeeded, so the resource stream is closed on every
            // path.
            if(is != null)
            try {
                is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        
        if (null == data) {
            return 0;
        }
        
        FileOutputStream fs = null;

        try {
            fs = new FileOutputStream(lpTarget);
            fs.write(data);
        } catch (FileNotFoundException e) {
            
        } catch (IOException e) {            
           
        } finally { 
            if(fs != null)
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        retVal = 1;
        
        return retVal;
    }

    /*
     * Check if the external storage is removed before the sync attempt is finished
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context contenxt, Intent intent) {
            String action = intent.getAction();
            boolean ret = false;
            // Unmount broadcasts are matched through the file scheme filter. The storage state is
            // checked again, and the stack is told only when the external storage is no longer
            // mounted.
            if (action != null && action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                    ret = isExternalStorageMounted();
                    if (false == ret) {
                        mMtpStackSrv.mtpSendExternalStorageRemoved();
                    }
            } 
        }
   };
    
    private boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate()
    {                   
        mStackInited = false;
    }
    
    @Override
    public void onStart(Intent intent, int startId)
    {
        // A start while the stack is running keeps it: its threads and timer are still in use.
        if (mStackInited)
            return;
        // initialization start
        mDetach = false;
        mStackInited = false;
        IntentFilter intentFilter;
        // Check if the external storage is mounted
        isExternalStorageMounted();
        
        // A new stack object is created on each start; every forwarding method below depends on
        // it, so they are usable only after onStart.
        mMtpStackSrv = new MtpStackService(this);
        
        try {
        
            // copy the device icon and logo from the package to /sdcard/
            copyDevIconLogo(R.raw.devicon, "/sdcard/DevIcon.fil");
            
            copyDevIconLogo(R.raw.devlogo, "/sdcard/DevLogo.fil");
           
        }catch (IOException e){        
            
        }       
        // make sure the directories needed exist
        File f = new File("/sdcard/Playlists");
        // mkdirs returns false when the directory already exists, which is harmless here.
        f.mkdirs();
        
        File f1 = new File("/sdcard/Albums");
        f1.mkdirs();
               
        // MTP stack initialization
        mMtpStackSrv.mtpStackInitialization(1, 1);
         
        //---register for MEDIA_UNMOUNTED intent---                        
        intentFilter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
        // ACTION_MEDIA_UNMOUNTED carries a file: data URI, so the filter would not match without
        // this scheme.
        intentFilter.addDataScheme("file");
        registerReceiver(mReceiver, intentFilter);
        
        // start content enummeration
        mEnumThrd = new MtpEnumThread(this);
        // Started before the command thread is built, because that thread keeps a reference to it
        // and waits for it to end.
        mEnumThrd.start();
        
        mTimer = new Timer();
        // First check after 1000 ms, then every 1500 ms, on the Timer's own thread.
        mTimer.schedule(new mediaSyncTimerTask(this), DELAY, TIMEOUT);
        
        // create thread to handle the control message from respodner
        mCtrThrd = new MtpCtrThread(this);
        mCtrThrd.start();
        
        // create a MTP command thread to and take the commands from the host
        mCmdThrd = new MtpCmdThread(this, mEnumThrd, mCtrThrd);
        // Started last, with references to the other two threads, so that on quit it can wait for
        // both before cleaning up the stack.
        mCmdThrd.start(); 
        
        mStackInited = true;
    }
    
    @Override
    public void onDestroy(){
        Log.d(TAG, "MediaSyncService in onDestroy, mStackInited = " + mStackInited);        
        // Set first, so the timer task sees STOPPED on its next run and cancels itself.
        mDetach = true;
        /*
	     * broadcast that syncing is no longer active
	     */
        Intent intent = new Intent("android.intent.action.SYNC_STATE_CHANGED");
        intent.putExtra("active",false);
        intent.putExtra("failing",false);
        sendBroadcast(intent);
        Log.d(TAG, "after broadcasting android.intent.action.SYNC_STATE_CHANGED");
        // Skipped when onStart never finished. In that case the receiver was never registered, and
        // unregisterReceiver would throw IllegalArgumentException.
        if(mStackInited) {
            //Finish the command/control threads
            if ( null !=mCtrThrd)
                mCtrThrd.setQuitFlag(true);

            if ( null !=mCmdThrd)
                mCmdThrd.setQuitFlag(true);

            // unregister the BroadcastReceiver
            unregisterReceiver(mReceiver);
            // The command thread is not joined here; it cleans up the stack itself after its loop
            // ends.
            mMtpStackSrv.mtpCloseTransportation();
            if ( null != mTimer)
                mTimer.cancel();
        }
        /*
         * Broadcast that MTP mode has been exited.
         */
        Intent intent2 = new Intent("com.motorola.intent.action.USB_MTP_EXIT_OK");
        sendBroadcast(intent2);
        Log.d(TAG, "After broadcasting intent: com.motorola.intent.action.USB_MTP_EXIT_OK");
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Called from the timer thread. Returns STOPPED once onDestroy has begun; otherwise it returns
     * SYNCING or IDLE, based on what the stack reports.
     */
    public int checkSyncStatus(){
        int ret = IDLE;
        boolean status;
        if(mDetach){
            ret = STOPPED;
        }else{
            status = mMtpStackSrv.IsSyncing();
            if(status){
               ret = SYNCING;
            }
        }
        return ret;
    }
    
    /**
     * Runs on the enumeration thread and enumerates audio, video, image, playlist and album
     * content in that order. The contentEnum results are discarded, and the method always returns
     * 0.
     */
    public int enumContents()
    {
        // enum all the media content
        long enum_st = 0;
        long enum_ed = 0;

        Log.d(TAG, "Entering enumContentFromDB");
        
        enum_st = System.currentTimeMillis();
        
        // AUDIO
        enumMediaContentFromDB(AUDIO);
        // This timestamp covers only the audio pass; the later total is measured from the same
        // start time.
        enum_ed = System.currentTimeMillis();
        Log.d(TAG, "AUDIO ENUMERATION TOOK " + (enum_ed - enum_st) + " milli seconds.");
    
        // VIDEO
        enumMediaContentFromDB(VIDEO);
      
        // IMAGE
        enumMediaContentFromDB(IMAGE);
   
        // Playlist
        enumMediaContentFromDB(PLAYLIST);
        
        // Albums
        enumMediaContentFromDB(ALBUM);
       
        // Signalled only after all five passes have returned.
        mMtpStackSrv.mtpSetEnumCompletion();
        
        enum_ed = System.currentTimeMillis();
        Log.d(TAG, "CONTENT ENUMERATION TOOK " + (enum_ed - enum_st) + " milli seconds.");
            
        return 0;
    }
    
    /**
     * Called repeatedly by the command thread until its quit flag is set.
     */
    public int mtpCommandHandler()
    {
        int retval = mMtpStackSrv.mtpCmdHandler();
        return retval;
    }
    
    /**
     * Called in a loop by the control thread, which counts a return of 0 as a failure.
     */
    public int mtpCtrlMsgHanlder()
    {
        int retval = mMtpStackSrv.mtpCtrMsgHandler();
        return retval;
    }
    
    /**
     * Called by the command thread only after the enumeration and control threads have terminated.
     */
    public void mtpStackCleanup()
    {
        mMtpStackSrv.mtpStackCleanup();
    }
    
    private int enumMediaContentFromDB(int type){
        return mMtpStackSrv.contentEnum( type);
    }
}
