/*
 * Dashboard tile for missed calls. It shows the number of rows in the local call-log table. When
 * tapped, it either opens the missed-calls screen or offers to turn the feature on. Both paths
 * read the same boolean preference. Turning it on goes through a permission check; when permission
 * is granted, it writes the preference and asks the dashboard to refresh its tiles. Unlike the job
 * tiles, this tile reads its count synchronously during construction.
 */
package com.belvemex.onthejob.dashboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbMissedCalls;
import com.belvemex.onthejob.permissions.Permissions;
import com.belvemex.onthejob.permissions.PermissionCallback;
import com.belvemex.onthejob.sync.SyncUtil;

public class etbDashMissedCalls extends etbDashFrameLayout {

    private etbDash dash;
    private Context context;
    private boolean loaded = false;
    public etbDashMissedCalls(Context context, etbDash dash) {
        super(context);
        this.dash = dash;
        initView(context);
    }
    public etbDashMissedCalls(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initView(Context context) {
        if (!loaded) {
            this.context = context;
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.etb_dash_missed_calls, this);
            // Must come after inflation, because the count view is looked up in the inflated
            // layout.
            loadMissedCallCount();
            view.findViewById(R.id.etbDashMissedCalls).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The preference defaults to false, so the feature stays off until it is
                    // turned on.
                    if (SyncUtil.getPreferences(context).getBoolean("preferences_phone_show_missed_calls", false)) {
                        context.startActivity(new Intent(context, etbMissedCalls.class));
                    } else {
                        AppUtils.showMessageDialog(context, "Missed Calls", "The Missed Calls feature is not active.\n\nWould you like to activate it now?\n\nYou can deactivate it later from Menu->Enable More Features.", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button starts the permission check; any other
                                // button leaves the preference unchanged.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    Permissions.checkTopic(context, "perm_topic_missed_calls", null, new PermissionCallback() {
                                        @Override
                                        public void onGranted() {
                                            // commit writes synchronously, so the preference is
                                            // set before dash.refreshTiles runs.
                                            SyncUtil.getPreferences(context).edit().putBoolean("preferences_phone_show_missed_calls", true).commit();
                                            dash.refreshTiles();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
            dash.loadAnimView(this);
            loaded = true;
        }
    }

    @Override
    protected void onBindContent() {

    }

    // This call will execute on the main thread
    private void loadMissedCallCount() {
        // Cleared first, so the tile shows no number while the feature is off.
        TextView view = (TextView) findViewById(R.id.etbDashMissedCallsCount);
        view.setText(null);
        SharedPreferences preferences = SyncUtil.getPreferences(context);
        if (preferences.getBoolean("preferences_phone_show_missed_calls", false)) {
            SQLiteDatabase db = JobQueries.getDatabase(context);
            // Only the row count is used from this cursor.
            Cursor query = db.query("tbtCallLog", null, null, null, null, null, "_id");
            int count = query.getCount();
            String countS = count + "";
            // Counts below 100 get one leading space: 3 shows as " 3" and 120 as "120". Zero is
            // shown as " 0", not blank.
            if (count < 10 || count < 100) {
                countS = " " + countS;
            }
            view.setText(countS);
            query.close();
        }
    }
}
