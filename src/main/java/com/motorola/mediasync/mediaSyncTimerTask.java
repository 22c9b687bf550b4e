package com.motorola.mediasync;

import android.content.Intent;

import java.util.TimerTask;

/**
 * This timer task used to query the sync status if exist
 * Any change will be broadcast to other listener
 *
 */
final class mediaSyncTimerTask extends TimerTask 
{

    static final String TAG = "mediaSyncTimerTask";
    private static final boolean LOCAL_LOGV = false;
    /**
     * Last state broadcast. It starts false, so nothing is sent until syncing is first reported.
     */
    private boolean mSyncing;
    private MediaSyncService mCxt;
    
    mediaSyncTimerTask(MediaSyncService cxt){
        mCxt = cxt;
        mSyncing = false;
    }

    @Override
    public void run()
    {
        // convert the sync status to a boolean
        boolean syncing;
        int ret = mCxt.checkSyncStatus();
        if(ret == MediaSyncService.STOPPED){
            // Stops further polls once the service is detached. If mSyncing was true, an inactive
            // broadcast still goes out below.
            cancel();
            syncing = false;
        }else if(ret == MediaSyncService.SYNCING){
            syncing = true;
        }else{
            syncing = false;
        }
        // Broadcast only on a change, not on every tick.
        if (syncing != mSyncing) {
            mSyncing = syncing;
            Intent intent = new Intent("android.intent.action.SYNC_STATE_CHANGED");
            intent.putExtra("active", mSyncing);
            intent.putExtra("failing", false);
            mCxt.sendBroadcast(intent);
        }
    } 
    
}
