/*
 * Dashboard tile that shows the number of jobs passing the dashboard's calendar filter. Its
 * background opens the job list, and its add icon starts an insert action. A background AsyncTask
 * gets the count by querying the subquery built by jobsSubquery; refresh reruns that task and
 * restarts the animations on both views. jobsSubquery and jobsQuery are static and public, and
 * etbDashJobItems joins its item queries against the same filtered job set through the tbjbId
 * column.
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

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbJobListActivity;

public class etbDashJobs extends etbDashFrameLayout {

    private etbDash dash;
    private Context context;

    public etbDashJobs(Context context, etbDash dash) {
        super(context);
        this.dash = dash;
        initView(context);
    }
    public etbDashJobs(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    /**
     * Set at the end of initView and checked at its start, so the layout is inflated only once.
     */
    private boolean loaded = false;

    @Override
    public void refresh() {
        loadCount();
        dash.loadAnimView(findViewById(R.id.etbDashItemAnim));
        dash.loadAnimView(findViewById(R.id.etbDashAddIcon));
    }

    @Override
    protected void onBindContent() {
    }

    private void initView(Context context) {
        if (!loaded) {
            this.context = context;
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.etb_dash_jobs, this);
            ((TextView)findViewById(R.id.etbDashJobCount)).setVisibility(View.INVISIBLE);
            loadCount();
            view.findViewById(R.id.etbDashItemBackground).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dash != null) {
                        // Only the animation view is faded here, while the other tiles pass the
                        // whole tile.
                        dash.fadeOut(findViewById(R.id.etbDashItemAnim), new Runnable() {
                            @Override
                            public void run() {
                                context.startActivity(new Intent(context, etbJobListActivity.class));
                            }
                        });
                    }
                }
            });
            view.findViewById(R.id.etbDashAddIcon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dash != null) {
                        dash.fadeOut(v, new Runnable() {
                            @Override
                            public void run() {
                                // The strip intent from AppUtils is reused, with its action set to
                                // INSERT.
                                Intent intent = AppUtils.getItemsStripIntent(context);
                                intent.setAction("android.intent.action.INSERT");
                                context.startActivity(intent);
                            }
                        });
                    }
                }
            });
            dash.loadAnimView(findViewById(R.id.etbDashItemAnim));
            dash.loadAnimView(findViewById(R.id.etbDashAddIcon));
            loaded = true;
        }
    }

    /**
     * Same pattern as the task in etbDashJobItems, but onPreExecute does not hide the count,
     * because initView already hides it before the first run.
     */
    private class JobCountTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String computeCount(Object... params) {
            return getJobCount();
        }

        protected void showCount(String results) {
            TextView jobCount = (TextView) findViewById(R.id.etbDashJobCount);
            // A null result, meaning no jobs, leaves the text empty but visible.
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

    private void loadCount() {
        new JobCountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on a worker thread. SQLiteDatabase.query takes the parenthesised subquery as its table
     * name, which gives SELECT count(*) AS jobCount FROM (...). Returns null for zero; counts
     * below 100 get one leading space, so 5 becomes " 5" and 250 stays "250".
     */
    private String getJobCount() {
        String result = null;
        SQLiteDatabase db = JobQueries.getDatabase(context);
        Cursor cursor = db.query(jobsSubquery(context, db), new String[] {"count(*) AS jobCount"}, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            if (count > 0) {
                result = (count < 10 || count < 100 ? " " : "") + count;
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Wraps jobsQuery and the calendar filter in parentheses so callers can use the result as a
     * table in FROM or JOIN, for example "(SELECT ... FROM tbtJobs LEFT JOIN ... WHERE <filter>)".
     */
    public static String jobsSubquery(Context context, SQLiteDatabase db) {
        String out;
        out = "(";
        out += jobsQuery(context, db);
        out += " WHERE " + etbDash.getCalendarFilter();
        out += ")";
        return out;
    }

    /**
     * Selects each job's id as tbjbId, its owner, its major status code, and the status name found
     * through a LEFT JOIN into tbtCustomValues. The LEFT JOIN keeps jobs with no matching value,
     * giving them a null name. ifnull maps a null owner to 0, so those jobs can still match values
     * whose owner id is 0.
     */
    public static String jobsQuery(Context context, SQLiteDatabase db) {
        String out;
        out = "SELECT tbtJobs._id AS tbjbId, _syncOwnerContactId, tbjbStatusMajor," +
            " majorValues.tbcvValueValue AS tbjbStatusMajorName" +
            " FROM tbtJobs" +
            "   LEFT JOIN tbtCustomValues AS majorValues" +
            "      ON ifnull(tbtJobs._syncOwnerContactId, 0) = majorValues.tbcvOwnerId" +
            "         AND tbjbStatusMajor = majorValues.tbcvValueId" +
            "         AND majorValues.tbcvCustomName = 'JobDetails'" +
            "        AND majorValues.tbcvFieldId = '0'" +
            "";
        return out;
    }
}
