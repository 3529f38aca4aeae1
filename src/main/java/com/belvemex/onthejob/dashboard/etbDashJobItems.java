/*
 * Dashboard tile that shows how many job items match a filter and opens the job list in item mode
 * when tapped. On construction it inflates its layout and starts a background task. The task hides
 * the count view, runs a count query off the main thread through getJobItemCount, and then shows
 * the text on the main thread. The query joins job items to the filtered jobs subquery from
 * etbDashJobs, so its result follows etbDash.getCalendarFilter. The static hasPendingItems checks
 * a narrower condition without building the tile.
 */
package com.belvemex.onthejob.dashboard;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbJobListActivity;

public class etbDashJobItems extends etbDashFrameLayout {

    private Context context;
    private etbDash dash;
    private boolean loaded = false;
    public etbDashJobItems(Context context, etbDash dash) {
        super(context);
        this.dash = dash;
        initView(context);
    }
    /**
     * The inflation constructor leaves dash null and inflates no layout.
     */
    public etbDashJobItems(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initView(Context context) {
        if (!loaded) {
            this.context = context;
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.etb_dash_job_items, this);
            loadItemCount();
            view.findViewById(R.id.etbDashJobItems).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dash != null) {
                        // The launch is passed to fadeOut as a Runnable. It starts
                        // etbJobListActivity with the job-item extra set to true.
                        dash.fadeOut(etbDashJobItems.this, new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(context, etbJobListActivity.class);
                                intent.putExtra("etb_extra_context_job_item", true);
                                context.startActivity(intent);
                            }
                        });
                    }
                }
            });
            dash.loadAnimView(this);
            loaded = true;
        }
    }

    /**
     * Raw AsyncTask: doInBackground runs computeCount on a worker thread, and onPostExecute passes
     * the String to showCount on the main thread.
     */
    private class JobItemCountTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The count stays hidden until the new result arrives.
            TextView jobCount = (TextView) findViewById(R.id.etbDashJobItemCount);
            jobCount.setVisibility(View.INVISIBLE);
        }

        protected String computeCount(Object... params) {
            return getJobItemCount();
        }

        protected void showCount(String results) {
            TextView jobCount = (TextView) findViewById(R.id.etbDashJobItemCount);
            // A null result, meaning no matching items, sets empty text but still makes the view
            // visible.
            jobCount.setText(results);
            jobCount.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return computeCount(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showCount((String)result);
        }
    };

    private void loadItemCount() {
        // Runs on the shared thread pool rather than the default serial executor, so it can
        // overlap other AsyncTasks.
        new JobItemCountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on a worker thread. Returns null when the count is zero; otherwise returns the count as
     * text, with one leading space when it is below 100. For example, 7 becomes " 7", 42 becomes "
     * 42" and 150 stays "150".
     */
    private String getJobItemCount() {
        SQLiteDatabase db = JobQueries.getDatabase(context);
        // Counts item rows where tbjiWhoHasMe is 1 and the item type is 1 or 3, and whose job
        // appears in the filtered jobs subquery.
        String sql = "SELECT count(*) AS jobItemCount FROM tbtJobItems" +
                " INNER JOIN " + etbDashJobs.jobsSubquery(context, db) + " ON tbjbId = tbtJobItems.tbjiJobId" +
                "  WHERE tbjiWhoHasMe == 1" +
                "   AND tbjiItemType IN(1,3)";
        String res = null;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            if (count > 0) {
                res = (count < 10 || count < 100 ? " " : "") + count;
            }
        }
        cursor.close();
        return res;
    }

    /**
     * LIMIT 1 stops at the first match. Only item type 3 counts here, while the tile's count also
     * includes type 1. Runs on the calling thread.
     */
    public static boolean hasPendingItems(Context context) {
        SQLiteDatabase db = JobQueries.getDatabase(context);
        String jobQuery = "SELECT tbtJobItems._id FROM tbtJobItems" +
            " INNER JOIN " + etbDashJobs.jobsSubquery(context, db) +
            " ON tbjbId = tbtJobItems.tbjiJobId" +
            " WHERE tbjiWhoHasMe == 1" +
            "   AND tbjiItemType == 3" +
            " LIMIT 1";
        Cursor jobItems = db.rawQuery(jobQuery, null);
        // Because of the LIMIT, the cursor holds 0 or 1 rows.
        boolean result = jobItems.getCount() > 0;
        jobItems.close();
        return result;
    }

    @Override
    protected void onBindContent() {

    }
}
