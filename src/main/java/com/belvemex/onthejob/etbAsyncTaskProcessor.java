/*
 * Runs background data jobs one at a time on a low-priority handler thread, in the style of an
 * intent service. Each start request is posted to that thread 200 ms later and keyed by the hash
 * of its job type, so a type still waiting in the queue is not posted twice. The handler then runs
 * the matching event, contact or ratings routine while the database is marked locked, and it stops
 * the service for that start id.
 */
package com.belvemex.onthejob;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.belvemex.onthejob.ratings.RatingsHelper;

public class etbAsyncTaskProcessor extends Service {
    private volatile ServiceHandler serviceHandler;
    private volatile Looper serviceLooper;
    private String threadName = "etbAsyncTaskProcessor";
    private boolean redeliver;

    @Override
    public void onCreate() {
        super.onCreate();

        HandlerThread thread = new HandlerThread("IntentService[" + threadName + "]");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);

    }

    @Override
    public void onStart(Intent intent, int startId) {
        if(intent==null)
            return;

        String svcJobType = intent.getStringExtra("etb_extra_when_service_type");
        // A missing type gives a message code of 0, which bypasses the duplicate check below.
        int msgId = svcJobType==null?0:svcJobType.hashCode();

        // a request of the same type that is still queued is not queued again
        if(msgId!=0) {
            if (serviceHandler.hasMessages(msgId))
                return;
        }

        super.onStart(intent, startId);

        Message newMessage = serviceHandler.obtainMessage(msgId);
        newMessage.arg1 = startId;
        newMessage.obj = intent;
        // The delay leaves a window in which repeated requests of the same type collapse into this
        // one message.
        serviceHandler.sendMessageDelayed(newMessage, 200);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        return this.redeliver ? 3 : 2;
    }

    @Override
    public void onDestroy()
    {
        // Ends the worker thread, and messages still queued are dropped.
        serviceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void handleIntent(Intent intent) {
        if(intent==null)
            return;

        SQLiteDatabase db = JobQueries.getDatabase(this);
        if(db==null)
            return;

        // The lock is set for the duration of the routine and cleared afterwards. An unknown type
        // just locks and unlocks.
        etbApplication.setDbLocked(true);

        String svcJobType = intent.getStringExtra("etb_extra_when_service_type");

        if ("etb_extra_when_service_type_verify_event_data".equals(svcJobType))
            processDataUpdate(intent);
        else if ("etb_extra_when_service_type_match_android_events".equals(svcJobType))
            matchAndroidEvents();
        else if ("etb_extra_when_service_type_match_android_contacts".equals(svcJobType))
            matchAndroidContacts();
        else if ("etb_extra_when_service_type_process_ratings_request".equals(svcJobType))
            processRatings();

        etbApplication.setDbLocked(false);
    }

    private void processDataUpdate(Intent intent)
    {
        int updTypeId = intent.getIntExtra("etb_extra_when_service_data_update_type", 0);
        // A missing extra gives index 0, which is the first UpdateType. A value outside the enum's
        // range throws.
        EventSyncManager.UpdateType updType = EventSyncManager.UpdateType.values()[updTypeId];
        Long dataId = intent.getLongExtra("etb_extra_when_service_data_id", 0);

        EventSyncManager.refreshEntityEventsNow(this.getApplicationContext(), null, updType, dataId);
    }

    private void matchAndroidEvents()
    {
        EventSyncManager.syncAndroidEvents(this, null);
    }

    private void matchAndroidContacts()
    {
        ContactSync.matchContacts(this, null);
    }

    private void processRatings()
    {
        RatingsHelper.showRatingsIfDue(this);
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            handleIntent((Intent) msg.obj);
            // Stops with this message's start id, so the service ends only if no later start
            // request has arrived.
            stopSelf(msg.arg1);
        }
    }
}
