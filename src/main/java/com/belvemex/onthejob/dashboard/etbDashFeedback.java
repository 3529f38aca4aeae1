/*
 * Dashboard tile that opens a two-entry "Send Feedback" menu when tapped and passes the chosen
 * entry to AppUtils.sendFeedback. The tap builds a ContextMenu2 through the static
 * showFeedbackMenu and hands it the instance field menuListener. That listener sends each
 * selection to handleMenuAction, using the context stored during initView. After sending, the host
 * etbDash activity is finished only when it was started with the popup extra set to true.
 */
package com.belvemex.onthejob.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.belvemex.onthejob.ContextMenu2;
import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.R;

public class etbDashFeedback extends etbDashFrameLayout {

    /**
     * Host dashboard. Only the two-argument constructor sets it, and both initView and
     * handleMenuAction need it.
     */
    private etbDash dash;
    Context context;
    boolean loaded = false;

    public etbDashFeedback(Context context, etbDash dash) {
        super(context);
        this.dash = dash;
        initView(context);
    }
    /**
     * The inflation constructor only passes through to the superclass, so dash stays null and no
     * layout is inflated.
     */
    public etbDashFeedback(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindContent() {

    }

    private void initView(Context context) {
        // The loaded flag keeps the layout from being inflated twice into this frame.
        if (!loaded) {
            this.context = context;
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.etb_dash_feedback, this);
            view.findViewById(R.id.etbDashFeedback).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // menuListener is an instance field, so it is initialised after super()
                    // returns and before the constructor body calls initView; it is therefore
                    // non-null here.
                    etbDashFeedback.showFeedbackMenu(context, menuListener);
                }
            });
            dash.loadAnimView(this);
            loaded = true;
        }
    }

    /**
     * Static, so other code can show the same menu with its own listener. Item ids 1 and 2 must
     * match the cases in handleMenuAction.
     */
    public static void showFeedbackMenu(Context context, ContextMenu2.ActionListener menuListener) {
        ContextMenu2 notifyMenu = new ContextMenu2(context, menuListener);
        notifyMenu.setTitle("Send Feedback");
        notifyMenu.addItem(1, 0, "Feedback", R.drawable.email);
        notifyMenu.addItem(2, 0, "Feedback with System Log", R.drawable.email);
        notifyMenu.show();
    }

    ContextMenu2.ActionListener menuListener = new ContextMenu2.ActionListener() {
        @Override
        public void onItemSelected(Context context, int menuId, long viewId, long countId, long itemId, String groupId) {
            // Uses the context captured in initView rather than the context the menu passes in.
            handleMenuAction(etbDashFeedback.this.context, menuId, viewId, countId, itemId, groupId);
        }
    };

    /**
     * Returns true when the id was handled. Any id other than 1 or 2 returns false and does
     * nothing. Id 2 passes true to sendFeedback; that is the entry labelled with the system log.
     */
    public boolean handleMenuAction(Context context, int menuId, long viewId, long countId, long itemId, String groupId) {
        switch (menuId) {
            case 1: {
                AppUtils.sendFeedback(context, false);
                // The extra defaults to false, so a dashboard started without it stays open.
                if (dash.getIntent().getBooleanExtra("etb_extra_dash_as_popup", false)) {
                    dash.finish();
                }
                return true;
            }
            case 2: {
                AppUtils.sendFeedback(context, true);
                if (dash.getIntent().getBooleanExtra("etb_extra_dash_as_popup", false)) {
                    dash.finish();
                }
                return true;
            }
        }
        return false;
    }
}
