/*
 * Maps numeric job ids to background work, queues that work and runs it through the platform
 * JobScheduler. enqueueJob looks up the static work item and hands it to WorkItemQueue. If the
 * queue accepts it, one scheduler job is scheduled whose id equals the queue id, so each queue has
 * at most one pending job. EtbJobService then drains that queue item by item, calling the matching
 * alarm, alert, sync, contact or ratings routine until the queue is empty or the scheduler stops
 * the job. The complex queue waits for a sync delay and needs a network, while the default queue
 * runs at once.
 */
package com.belvemex.onthejob;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.belvemex.calendar22.AlertService;
import com.belvemex.calendar22.DismissAllAlarmsService;
import com.belvemex.onthejob.ratings.RatingsHelper;
import com.belvemex.onthejob.sync.etbSyncService;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@RequiresApi(api = Build.VERSION_CODES.O)
public class etbAsyncTaskDispatcher
{
    private static final int QUEUE_DEFAULT = 1;
    private static final int QUEUE_COMPLEX = 2;

    /**
     * A fixed table of work items keyed by job id. Every lookup returns the same instance, so
     * fields set on it persist between calls. Only id 500 is placed on the complex queue.
     */
    private static final HashMap<Integer, WorkItemQueue.WorkItem> JOBS = new HashMap<Integer, WorkItemQueue.WorkItem>();
    static {
        JOBS.put(100, new WorkItemQueue.WorkItem(QUEUE_DEFAULT, 50, 100, 0L));
        JOBS.put(101, new WorkItemQueue.WorkItem(QUEUE_DEFAULT, 50, 101, 0L));
        JOBS.put(102, new WorkItemQueue.WorkItem(QUEUE_DEFAULT, 50, 102, 0L));
        JOBS.put(200, new WorkItemQueue.WorkItem(QUEUE_DEFAULT, 50, 200, 0L));
        JOBS.put(201, new WorkItemQueue.WorkItem(QUEUE_DEFAULT, 50, 201, 0L));
        JOBS.put(202, new WorkItemQueue.WorkItem(QUEUE_DEFAULT, 50, 202, 0L));
        JOBS.put(300, new WorkItemQueue.WorkItem(QUEUE_DEFAULT, 45, 300, 0L));
        JOBS.put(310, new WorkItemQueue.WorkItem(QUEUE_DEFAULT, 40, 310, 0L));
        JOBS.put(400, new WorkItemQueue.WorkItem(QUEUE_DEFAULT, 10, 400, 0L));
        JOBS.put(500, new WorkItemQueue.WorkItem(QUEUE_COMPLEX, 30, 500, 0L));
    }

    static public void enqueueJob(final Context ctx, final int id)
    {
        WorkItemQueue.WorkItem workItem = getWorkItem(id);
        if(workItem==null)
            return;

        // When the queue does not accept the item, no job is scheduled.
        if (!WorkItemQueue.addWorkItem(ctx, workItem))
            return;

        Log.e("etbAsyncTaskDispatcher", "enqueueJob(): workItem.group: "+workItem.queueId);

        // The queue id doubles as the scheduler job id, so a second enqueue on the same queue
        // finds that queue's pending job instead of creating another.
        int jobId = workItem.queueId;
        if (workItem.queueId == QUEUE_COMPLEX)
            scheduleSyncJob(ctx, jobId);
        else
            scheduleDefaultJob(ctx, jobId);
    }

    static public WorkItemQueue.WorkItem getWorkItem(int id)
    {
        WorkItemQueue.WorkItem workItem = JOBS.get(id);
        // Reset before each reuse, because the entry is shared across calls.
        if(workItem!=null)
            workItem.param1 = 0;
        return workItem;
    }

    static public void scheduleDefaultJob(Context ctx, int jobId)
    {
        JobScheduler jscheduler = ctx.getSystemService(JobScheduler.class);

        // A job that is already pending or running takes newly queued items in its drain loop, so
        // nothing more is scheduled.
        if( jscheduler.getPendingJob(jobId)!=null)
            Log.e("etbAsyncTaskDispatcher", "scheduleDefaultJob(): Job is pending/running already");
        else {
            ComponentName svcCmp = new ComponentName(ctx, EtbJobService.class);
            // An override deadline of zero lets the job run as soon as possible, with no other
            // constraints.
            JobInfo jinfo = new JobInfo.Builder(jobId, svcCmp)
                    .setOverrideDeadline(0)
                    .build();
            jscheduler.schedule(jinfo);
            Log.e("etbAsyncTaskDispatcher", "scheduleDefaultJob(): Job submitted");
        }
    }

    static public void scheduleSyncJob(Context ctx, int jobId)
    {
        long delay = etbSyncService.getSyncDelay(ctx);

        JobScheduler jscheduler = ctx.getSystemService(JobScheduler.class);

        JobInfo pendingJob = jscheduler.getPendingJob(jobId);
        if( pendingJob!=null)
        {
            Log.e("etbAsyncTaskDispatcher", "scheduleSyncJob(): Job is pending/running already. delay: "+delay);

            // The start time requested for the pending job is kept in its extras, where the next
            // call can compare against it.
            long dueStartTime = pendingJob.getExtras().getLong("extra_start_millis");
            long newDueStartTime = System.currentTimeMillis()+delay;
            long diff = dueStartTime - newDueStartTime;
            Log.e("etbAsyncTaskDispatcher", "scheduleSyncJob(): oldDueStartTime: "+dueStartTime+"   newDueStartTime: "+newDueStartTime+"   diff (oldDueStartTime - newDueStartTime): "+diff);
            // The pending job is kept unless it is due at least 1500 ms later than the new start.
            // Example: an old start of 10 000 and a new start of 4 000 give a diff of 6 000, so
            // the job is rescheduled earlier. An old start of 4 000 and a new start of 5 000 give
            // a diff of -1 000, so the job stays.
            if (diff < 1500L)
                return;
        }

        ComponentName svcCmp = new ComponentName(ctx, EtbJobService.class);
        PersistableBundle bndl = new PersistableBundle();
        bndl.putLong("extra_start_millis", System.currentTimeMillis()+delay);

        JobInfo jinfo = new JobInfo.Builder(jobId, svcCmp)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(delay)
                .setExtras(bndl)
                .build();
        // Scheduling with an existing job id replaces that job, which is how a later pending sync
        // is moved forward.
        jscheduler.schedule(jinfo);

        Log.e("etbAsyncTaskDispatcher", "scheduleSyncJob(): Job submitted. delay: "+delay);
    }

    public static final class EtbJobService extends JobService
    {
        /**
         * Holds the queue ids whose job the scheduler has stopped, and the drain loop checks it
         * between items. It is a concurrent set because the worker thread reads it while onStopJob
         * writes to it.
         */
        private final Set<Integer> stoppedQueues = ConcurrentHashMap.newKeySet();

        @Override
        public boolean onStartJob(final JobParameters params)
        {
            // Cleared on start so that a queue stopped earlier can run again.
            stoppedQueues.remove(params.getJobId());
            Log.e("etbAsyncTaskDispatcher", "onStartJob(): ********************************* Job started ********************************* "+params.getJobId());

            // The complex queue runs directly on this callback's thread. Here finishJob is called
            // only if that run throws, and runScheduledJobs calls it itself when the queue is
            // empty.
            if (params.getJobId() == QUEUE_COMPLEX) {

                try {
                    runScheduledJobs( this, params );
                } catch (Exception e) {
                    e.printStackTrace();
                    finishJob(params);
                }

            } else
                new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        try
                        {
                            runScheduledJobs( EtbJobService.this, params );
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        finally {
                            // Runs whether or not the items succeeded, so a default-queue job is
                            // reported finished in every case.
                            finishJob(params);
                        }
                    }
                }).start();

            // True tells the scheduler that the work continues after this method returns and ends
            // with jobFinished.
            return true;
        }

        public void finishJob(JobParameters params)
        {
            // False asks for no reschedule, so any items left in the queue wait for the next
            // enqueue.
            jobFinished(params, false);
            Log.e("etbAsyncTaskDispatcher", "onStartJob(): ********************************* Job finished ******************************** "+params.getJobId());

        }

        @Override
        public boolean onStopJob(JobParameters params)
        {
            stoppedQueues.add(params.getJobId());
            Log.e("etbAsyncTaskDispatcher", "onStopJob(): ********************************* Job Stopped ********************************* "+params.getJobId());
            // Returning false means a stopped job is not retried, and the drain loop exits after
            // its current item.
            return false;
        }

        private void runScheduledJobs(Context ctx, JobParameters jobParams)
        {
            final int queueId = jobParams.getJobId();
            WorkItemQueue.WorkItem workItem = WorkItemQueue.takeNextWorkItem(ctx, queueId);
            Log.e("etbAsyncTaskDispatcher", "doScheduledJobs(): workItem.id: "+(workItem==null?"null":workItem.id));

            // An empty complex queue is finished here. An empty default queue skips the loop and
            // is finished in onStartJob's finally block.
            if( workItem == null && queueId == QUEUE_COMPLEX )
            {
                finishJob(jobParams);
                return;
            }

            // Each item is dispatched on its id, then marked finished even when no case matches
            // it. The stop flag is checked again before the next take, so no further item is
            // removed from the queue after a stop.
            while( workItem!=null && !stoppedQueues.contains(queueId) )
            {
                switch( workItem.id )
                {
                case 100:
                    DismissAllAlarmsService.dismissAllNotifications(ctx);
                    break;
                case 101:
                    AlertService.rearmAllNotifications(ctx);
                    break;
                case 102:
                    AlertService.showAllPendingNotifications(ctx);
                    break;

                case 200:
                    etbAlertService.dismissAllAlerts(ctx);
                    break;
                case 201:
                    etbAlertService.rearmAlerts(ctx);
                    break;
                case 202:
                    etbAlertService.showDueAlerts(ctx);
                    break;

                case 300:
                    EventSyncManager.syncAndroidEvents(ctx, null);
                    break;
                case 310:
                    ContactSync.matchContacts(ctx, null);
                    break;
                case 400:
                    RatingsHelper.showRatingsIfDue(ctx);
                    break;
                case 500:
                    // The only routine that receives the job parameters.
                    etbSyncService.runSync(ctx, jobParams);
                    break;
                }
                WorkItemQueue.finishWorkItem(ctx, workItem );

                if( stoppedQueues.contains(queueId) )
                    break;

                workItem = WorkItemQueue.takeNextWorkItem(ctx, queueId);
                Log.e("etbAsyncTaskDispatcher", "doScheduledJobs(): workItem.id: "+(workItem==null?"null":workItem.id));
            }
        }
    }
}
