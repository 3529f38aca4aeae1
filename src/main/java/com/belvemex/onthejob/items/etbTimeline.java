/*
 * Shows a read-only timeline of up to 80 recent entries, using JobItemActivity's timeline adapter,
 * with the job footer menu hidden. onCreate builds the list, and each resume registers a shutdown
 * callback that requeries it on the main thread. Deleting a job or message refreshes it through
 * openStartupScreen.
 */
package com.belvemex.onthejob.items;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbApplication;

public class etbTimeline extends ItemsTimelineActivity {

    private ListView holdList;
    private JobItemActivity.JobTimelineAdapter timelineAdapter;
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contextName = null;
        createJob = false;

        holdList = (ListView)findViewById(R.id.etbHoldList);
        findViewById(R.id.etbJobFooterMenu).setVisibility(View.GONE);
        ((Toolbar)findViewById(R.id.headerToolbar)).setTitle("Entry Log - Timeline");
        loadTimeline();

        // Assigned after loadTimeline because that call creates timelineAdapter; before it the
        // field is null.
        listAdapter = timelineAdapter;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on every resume so a release callback requeries this screen's timelineCursor. The
        // work is posted to the handler so it runs on the main thread.
        registerRefreshCallback();
    }

    private void registerRefreshCallback() {
        etbApplication.setShutdownCallback(new com.belvemex.onthejob.etbApplication.ShutdownCallback() {
            @Override
            public void onRelease() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            timelineCursor.requery();
                            timelineAdapter.notifyDataSetChanged();
                            // Any exception from the requery or redraw is printed rather than
                            // passed on to the handler.
                            isStartupActivity();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    private void loadTimeline() {

        // Runs before the timeline query, as it does again in onMessageDeleted before requerying.
        JobQueries.copySmsForContact(context5, database, 0L);

        // Grouping by type, date and text merges rows that share all three into one entry.
        String groupBy = "tbtlType,tbtlDate,tbtlText";

        // Newest first by tbtlSort2, capped at 80 rows.
        timelineCursor = database.query("tbvTimeLine", null, null, null, groupBy, null, "tbtlSort2 DESC", "80");

        startManagingCursor(timelineCursor);

        timelineAdapter = new JobItemActivity.JobTimelineAdapter(this, this.timelineCursor, database);

        holdList.setAdapter(timelineAdapter);
    }

    @Override
    protected void openStartupScreen() {
        // Requeries the same cursor the adapter holds, so the list picks up the new rows.
        timelineCursor.requery();
        isStartupActivity();
    }

    @Override
    protected void onJobDeleted(Long tbcoId) {
        openStartupScreen();
    }

    @Override
    protected void onMessageDeleted(Long jobId, String from) {
        JobQueries.copySmsForContact(context5, database, 0L);
        openStartupScreen();
    }

    @Override
    protected void onResultReceived(int requestCode, int resultCode, Intent data, Long tbjiJobActionId, Long tbjiCost, Long tbciContactId) {
        // Nothing to do for the timeline.
    }

}
