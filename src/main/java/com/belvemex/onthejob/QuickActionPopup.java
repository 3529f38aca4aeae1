/*
 * Shows a popup menu anchored under a calling view, built from an AlertDialog in single-choice
 * mode whose list is backed by MenuAdapter over mMenuItemList. Callers construct it, add rows with
 * addItem, then call show(). show() builds the dialog through createDialog and hides its title and
 * dimming. After the first global layout, measureAndPosition sizes the window from the measured
 * rows and moves it just below the calling view. Taps from the dialog and from row views both go
 * through selectItem, which notifies the ActionListener, updates check marks and may post a
 * dismissal; after a configuration change the window is measured again once both the menu and the
 * calling view have been laid out.
 */
package com.belvemex.onthejob;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class QuickActionPopup implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
    private static final Boolean debugMenu = false;
    private static final Boolean debugAdapter = false;
    private View mCallingView;
    public Window mWindow;
    public AlertDialog mMenuDialog;
    /**
     * Dismissal is posted through this handler, so the dialog closes after the current click
     * callback has returned.
     */
    private Handler mHandler = new Handler();
    private Rect mRect = new Rect(0, 0, 0, 0);
    private Context mContext;
    private Resources mResources;
    private String mTitle = "Select";
    /**
     * These four values are passed unchanged to the listener on every selection; only mStartTime
     * has a setter here.
     */
    private long mStartTime = 0;
    private long mEndTime = 0;
    private long mExtraValue = 0;
    private String mExtraTag = null;
    private MenuAdapter mAdapter;
    /**
     * Bounding area for sizing and clamping; when null, measureAndPosition falls back to the
     * activity's content view.
     */
    private View mLayoutView;
    private LayoutInflater mInflater;
    private boolean mInverseBackground = true;
    /**
     * List position is the adapter position, and the adapter and measureAndPosition read this same
     * list.
     */
    private final ArrayList<MenuItem2> mMenuItemList = new ArrayList<QuickActionPopup.MenuItem2>();
    public ActionListener mListener;
    private boolean mMultiSelect;
    /**
     * Drawn at the right end of checked rows; measurement adds it to every row so the width does
     * not change when a row becomes checked.
     */
    private Drawable mCheckmark;
    // flags set once the menu / the calling view have been laid out after a configuration change
    boolean menuLaidOut;
    /**
     * Both flags are reset in onConfigurationChanged, and whichever layout listener fires second
     * is the one that calls refreshLayout.
     */
    boolean callingViewLaidOut;

    // ===============================================================================
    // Init / creation / show first time
    // ===============================================================================

    public QuickActionPopup(Context context, View callingView, ActionListener listener, boolean multiSelect)
    {
        // The public constructor always passes a null layout view, so the activity content view
        // bounds the menu.
        initialize(context, callingView, null, listener, multiSelect);
    }

    private void initialize(Context context, View callingView, View layoutView, ActionListener listener, boolean multiSelect)
    {
        mContext = context;
        mCallingView = callingView;
        mLayoutView = layoutView;
        mListener = listener;
        mMultiSelect = multiSelect;

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResources = context.getResources();

        mAdapter = new MenuAdapter();
        PreferenceManager.getDefaultSharedPreferences(mContext);
        mInverseBackground = false;

        mCheckmark = mResources.getDrawable(R.drawable.task_green16);
    }

    public void setStartTime(long startTime)
    {
        mStartTime = startTime;
    }

    /**
     * An id of 0 makes a divider row and -1 a header row, and iconResourceId -1 means no icon.
     * Rows should be added before show(), because the window size is computed at the first layout.
     */
    public void addItem(int id, int groupId, CharSequence title, int iconResourceId, boolean checked, boolean closesMenu)
    {
        mMenuItemList.add(new MenuItem2(id, groupId, title, iconResourceId, checked, closesMenu));
    }

    public void show()
    {
        if (debugMenu)
            Log.e("etbPopupMenu", "About to call createDialog()");
        // Must run before the dialog is used here, because it sets both mMenuDialog and mWindow.
        createDialog();
        mMenuDialog.show();
        if (debugMenu)
            Log.e("etbPopupMenu", "After mMenuDialog.show()");

        // Clearing the dim flag keeps the activity behind the popup undimmed.
        mMenuDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // List dividers are turned off, so the only separators are the id-0 divider rows.
        mMenuDialog.getListView().setDividerHeight(0);
        // Hides the container that holds the title template, so the popup shows only its list.
        View parent = (View) mMenuDialog.findViewById(R.id.title_template).getParent();
        parent.setVisibility(View.GONE);

        final ViewGroup parent2 = (ViewGroup) mMenuDialog.getListView().getParent();

        // Sizes and on-screen locations are not valid until layout has run, so positioning waits
        // for the first global layout.
        ViewTreeObserver observer = parent2.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if (debugMenu)
                        Log.e("etbPopupMenu", "onGlobalLayout: ===============================================================");

                    // The listener removes itself first, so the requestLayout below cannot trigger
                    // it again and start a measure/layout loop.
                    AppUtils.removeLayoutListener(parent2, this);
                    measureAndPosition();
                    // Requests a new layout so the width, height and position just written take
                    // effect.
                    parent2.requestLayout();

                    if (debugMenu)
                        Log.e("etbPopupMenu", "onGlobalLayout: ===============================================================");
                }
            });
    }

    /**
     * Measures the views in the overlay popup dialog, and locates and positions the dialog based on
     * the location of the calling view and the location that the calling activity wants the menu
     * to be anchored to.
     *
     * @return true if any of the size or position values were changed.
     */
    private boolean measureAndPosition()
    {
        boolean result = false;

        // A 5dp margin is used both as the gap below the calling view and as the bottom inset when
        // the height is capped.
        int edgeMinWidth = AppUtils.dpToPx(mContext, 5);

        // When no layout view was given, the context must be an Activity for this cast to succeed.
        View activityView = mLayoutView == null ? ((Activity) mContext).findViewById(android.R.id.content) : mLayoutView;
        int activityWidth = activityView.getMeasuredWidth();
        int activityHeight = activityView.getMeasuredHeight();

        int[] position = {0, 0};
        // The bounding view's window location is used to turn the calling view's window Y into a Y
        // relative to the bounding view.
        activityView.getLocationInWindow(position);

        if (debugMenu)
            Log.e("etbPopupMenu", "activityWidth: " + activityWidth + "   activityHeight: " + activityHeight);

        ListView titleView = mMenuDialog.getListView();
        View parent = titleView.getRootView().findViewById(android.R.id.content);

        parent.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Starts from the content height minus the list height, so that what remains is the dialog
        // chrome; the measured row heights are added in the loop below.
        int dialogHeight = parent.getMeasuredHeight() - titleView.getMeasuredHeight();

        // Determine the height of the divider
        View dualViewDivider = mInflater.inflate(R.layout.etb_menu_list_divider, mMenuDialog.getListView(), false);
        int dividerHeight;
        // A negative layout height is MATCH_PARENT or WRAP_CONTENT and has to be measured; a fixed
        // pixel height is used as it is.
        if (dualViewDivider.getLayoutParams().height < 0)
        {
            dualViewDivider.measure(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            dividerHeight = dualViewDivider.getMeasuredHeight();
        }
        else
            dividerHeight = dualViewDivider.getLayoutParams().height;
        if (debugMenu)
            Log.e("etbPopupMenu:show", "dividerHeight: " + dividerHeight);

        int dialogWidth = 0;
        // Divider rows (id 0) add only height. Header (-1) and ordinary rows are measured without
        // constraints, and the widest plus 30dp sets the width. For example, rows 120px and 200px
        // wide at density 2 give 200 + 60 = 260px.
        for (MenuItem2 measureItem : mMenuItemList)
        {
            if (measureItem.itemId == 0)
            {
                dialogHeight += dividerHeight;
            }
            else
            {
                TextView measureItemView;
                if (measureItem.itemId == -1)
                    measureItemView = (TextView) mInflater.inflate(R.layout.etb_popup_menu_list_header, mMenuDialog.getListView(), false);
                else
                {
                    View layout = mInflater.inflate(R.layout.etb_popup_menu_list_item, mMenuDialog.getListView(), false);
                    measureItemView = (TextView) layout.findViewById(R.id.textView);
                    // Both the icon and the check mark are set before measuring, so every row gets
                    // its checked width whatever its current state.
                    measureItemView.setCompoundDrawablesWithIntrinsicBounds(measureItem.icon, null, mCheckmark, null);
                }
                measureItemView.setText(measureItem.title);

                measureItemView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int w = measureItemView.getMeasuredWidth() + AppUtils.dpToPx(mContext, 30);

                if (debugMenu)
                    Log.e("etbPopupMenu", "w: " + w + "   measureItem.itemId: " + measureItem.itemId);
                if (w > dialogWidth)
                    dialogWidth = w;

                dialogHeight += measureItemView.getMeasuredHeight();
            }
        }

        if (debugMenu)
            Log.e("etbPopupMenu", "dialogWidth: " + dialogWidth + "   dialogHeight: " + dialogHeight);

        int[] tempLocation = {0, 0};
        titleView.getLocationInWindow(tempLocation);
        int titleViewXInWindow = tempLocation[0];
        int titleViewYInWindow = tempLocation[1];
        if (debugMenu)
            Log.e("etbPopupMenu", "ListView LocationInWindow:  X: " + titleViewXInWindow + "   Y: " + titleViewYInWindow);

        int callingViewHeight = mCallingView.getMeasuredHeight();
        int[] callingViewLocationInWindow = {0, 0};
        mCallingView.getLocationInWindow(callingViewLocationInWindow);
        // Y of the calling view relative to the top of the bounding view.
        int callingViewYInWindow = callingViewLocationInWindow[1] - position[1];
        if (debugMenu)
            Log.e("etbPopupMenu", "callingViewLocationInWindow[Y]: " + callingViewLocationInWindow[1] + "   callingLayoutLocationInWindow[Y]: " + position[1] + "   --> callingViewYInWindow: " + callingViewYInWindow);

        // Room below the calling view, less the margin, plus the list's Y offset in its window.
        // With height 1000, calling view at 200, 100 tall, margin 10 and offset 0, this gives 690.
        int maxHeight = activityHeight - callingViewYInWindow - callingViewHeight - edgeMinWidth + titleViewYInWindow;

        // Neither dimension may exceed the bounding area: width is capped at the activity width,
        // height at maxHeight.
        dialogWidth = (dialogWidth > activityWidth) ? activityWidth : dialogWidth;
        dialogHeight = (dialogHeight > maxHeight) ? maxHeight : dialogHeight;
        ViewGroup.LayoutParams p = parent.getLayoutParams();

        // result records whether any size or position actually changed.
        if (p.width != dialogWidth)
        {
            p.width = dialogWidth;
            result = true;
        }
        if (p.height != dialogHeight)
        {
            p.height = dialogHeight;
            result = true;
        }

        if (debugMenu)
            Log.e("etbPopupMenu", "Final measurements:  Width: " + p.width + "   Height: " + p.height);

        tempLocation = new int[]{0, 0};
        mCallingView.getLocationOnScreen(tempLocation);
        if (debugMenu)
            Log.e("etbPopupMenu", "mCallingView locationOnScreen:  X: " + tempLocation[0] + "   Y: " + tempLocation[1] + "   mCallingView wHeight: " + mCallingView.getMeasuredHeight());
        // getLocationOnScreen measures from the top of the screen, so the status bar offset is
        // subtracted from the window Y below.
        int statusBarHeight = etbApplication.getStatusBarOffset(mContext);
        if (debugMenu)
            Log.e("etbPopupMenu", "StatusBar Height: " + statusBarHeight);

        WindowManager.LayoutParams windowParams = mWindow.getAttributes();
        // With LEFT|TOP gravity, the x and y fields are offsets from the top-left corner.
        windowParams.gravity = Gravity.LEFT | Gravity.TOP;

        // Subtracting the list's inset within its own window lines the list's left edge up with
        // the calling view's left edge.
        int windowX = tempLocation[0] - titleViewXInWindow;
        if (mLayoutView != null)
        {
            int[] layoutViewTempLocation = {0, 0};
            mLayoutView.getLocationOnScreen(layoutViewTempLocation);
            // Keeps the right edge inside the layout view. With the layout at x=0, width 800 and
            // dialog width 260, x is capped at 540.
            windowX = Math.min(windowX, layoutViewTempLocation[0] + activityWidth - dialogWidth);
        }
        // Places the list margin pixels below the calling view's bottom. With screen Y 300, height
        // 100, status bar 50, margin 10 and list offset 0, the window Y is 360.
        int windowY = tempLocation[1] - titleViewYInWindow + callingViewHeight - statusBarHeight + edgeMinWidth;
        if (windowParams.x != windowX)
        {
            windowParams.x = windowX;
            result = true;
        }
        if (windowParams.y != windowY)
        {
            windowParams.y = windowY;
            result = true;
        }

        // Window attributes are written back only when something changed, which avoids needless
        // window updates on repeated calls.
        if (result)
            mWindow.setAttributes(windowParams);

        if (debugMenu)
            Log.e("etbPopupMenu", "Final position:  X: " + windowParams.x + "   Y: " + windowParams.y);

        return result;
    }

    /**
     * Builds the menu dialog with the adapter and a custom title, and keeps a reference
     * to its window.
     *
     * @return the created dialog.
     */
    AlertDialog createDialog()
    {
        if (debugMenu)
            Log.d("etbPopupMenu", "createDialog() starting");
        AlertDialog.Builder builder;
        // The two-argument Builder constructor with a theme exists only from API 11, so older
        // versions use the plain one.
        if (Build.VERSION.SDK_INT < 11)
            builder = new AlertDialog.Builder(mContext);
        else
            builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_TRADITIONAL);

        builder.setTitle(mTitle);
        // Passing -1 leaves no row pre-selected, and this object receives clicks through onClick,
        // which forwards them to selectItem.
        builder.setSingleChoiceItems(mAdapter, -1, this);

        // initialize sets mInverseBackground to false, so the custom title branch is the one that
        // normally runs.
        if (mInverseBackground)
        {
            builder.setInverseBackgroundForced(true);
        }
        else
        {
            // Custom title view so the title color can be changed
            LinearLayout linearLayout = (LinearLayout) mInflater.inflate(R.layout.etb_menu_title, null);
            TextView tv_title = (TextView) linearLayout.findViewById(R.id.alertTitle);
            tv_title.setText(mTitle);
            tv_title.setTextColor(mResources.getColor(R.color.etbScreenHeaderTextColor));
            builder.setCustomTitle(linearLayout);
        }

        mMenuDialog = builder.create();
        // The dismiss listener nulls mMenuDialog, which later calls check to see whether the menu
        // is still open.
        mMenuDialog.setOnDismissListener(this);

        mWindow = mMenuDialog.getWindow();
        WindowManager.LayoutParams wlp = mWindow.getAttributes();
        // The assignment replaces all window flags with FLAG_NOT_FOCUSABLE rather than adding it,
        // so the popup window does not take input focus.
        wlp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        if (debugMenu)
            Log.d("etbPopupMenu", "createDialog() ending");
        return mMenuDialog;
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        // Does nothing once the dialog has been dismissed, because onDismiss nulls mMenuDialog.
        if (mMenuDialog != null && mCallingView != null)
        {
            // Measuring needs both the menu and the calling view laid out in the new
            // configuration, and their layouts can finish in either order; each listener sets its
            // own flag, and only the second one to fire refreshes.
            menuLaidOut = false;
            callingViewLaidOut = false;
            final View parent = mMenuDialog.getListView().getRootView().findViewById(android.R.id.content);

            ViewTreeObserver observer = parent.getViewTreeObserver();
            // hook up a listener to tell when the menu is next laid out
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        if (debugMenu)
                            Log.e("etbPopupMenu", "mMenuDialog onGlobalLayout: ---------------------------------------------------------------");

                        // Removed on first call, so each configuration change triggers at most one
                        // refresh from this listener.
                        AppUtils.removeLayoutListener(parent, this);

                        menuLaidOut = true;
                        if (callingViewLaidOut)
                            refreshLayout(parent);
                    }
                });

            observer = mCallingView.getViewTreeObserver();
            // hook up a listener to tell when mCallingView is next laid out
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        if (debugMenu)
                            Log.e("etbPopupMenu", "mCallingView onGlobalLayout: ---------------------------------------------------------------");

                        // Also one-shot; the flag check below starts the refresh only if the menu
                        // has already finished its layout.
                        AppUtils.removeLayoutListener(mCallingView, this);

                        callingViewLaidOut = true;
                        if (menuLaidOut)
                            refreshLayout(parent);
                    }
                });
        }
    }

    /**
     * @param parentLayout that is being re-laid out
     * This method is called after onConfigurationChanged() once both the menu and the calling view
     * have been laid out again, so that their measured sizes and locations are valid.
     */
    public void refreshLayout(View parentLayout)
    {
        // Checked again because the dialog may be dismissed between the configuration change and
        // the layout callbacks.
        if (mMenuDialog != null && mCallingView != null)
        {
            measureAndPosition();
            parentLayout.requestLayout();
        }
    }

    // ===============================================================================
    // Adapter stuff
    // ===============================================================================

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        selectItem(which);
    }

    private void selectItem(int which)
    {
        // Negative positions are ignored.
        if (which >= 0)
        {
            // The listener is notified before any check state changes; mListener must be non-null
            // here.
            mListener.onMenuAction(mAdapter.getMenuItem(which).itemId, mStartTime, mEndTime, mExtraValue, mExtraTag);
            // All check marks are cleared in single-select mode, and in multi-select mode only
            // when the tapped row closes the menu.
            if (!mMultiSelect || (mMultiSelect && mAdapter.getMenuItem(which).closesMenu))
            {
                // loop over everything and turn off the checkbox
                for(MenuItem2 item : mMenuItemList)
                    item.checked = false;
            }

            // Single-select checks the tapped row. Multi-select toggles a row that stays open, and
            // leaves a closing row unchecked after the clear above.
            if (!mMultiSelect)
                mAdapter.getMenuItem(which).checked = true;
            else if (!mAdapter.getMenuItem(which).closesMenu)
                mAdapter.getMenuItem(which).checked = !mAdapter.getMenuItem(which).checked;

            // Rebinds the visible rows so the check marks match the new state.
            mAdapter.notifyDataSetChanged();
            // A closing row dismisses through the handler, after this click has been fully
            // handled.
            if (mAdapter.getMenuItem(which).closesMenu)
                mHandler.post(mDismissMenu);
        }
    }

    public interface ActionListener
    {
        public void onMenuAction(int actionId, long startTime, long endTime, long extraValue, String extraTag);
    }

    public class MenuItem2
    {
        public final int itemId;
        public final int groupId;
        public final CharSequence title;
        public final Drawable icon;
        public boolean checked;
        public final boolean closesMenu;

        public MenuItem2(int id, int groupId, CharSequence title, int iconResourceId, boolean checked, boolean closesMenu)
        {
            this.itemId = id;
            this.groupId = groupId;
            this.title = title;
            this.checked = checked;
            this.closesMenu = closesMenu;

            // -1 is the marker for "no icon".
            if (iconResourceId != -1)
                this.icon = mResources.getDrawable(iconResourceId);
            else
                this.icon = null;
        }
    }

    public class MenuAdapter extends BaseAdapter
    {
        @Override
        public Object getItem(int position)
        {
            return getMenuItem(position);
        }

        public MenuItem2 getMenuItem(int position)
        {
            if (debugAdapter)
                Log.d("etbPopupMenu", "getItem(int position) " + position);
            return mMenuItemList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the row id; the menu id stays in MenuItem2.itemId.
            return position;
        }

        @Override
        public int getCount()
        {
            return mMenuItemList.size();
        }

        @Override
        public int getViewTypeCount()
        {
            // There are three view types: 0 is a header, 1 an ordinary row and 2 a divider.
            // Declaring them means a recycled view always comes from the same layout.
            return 3;
        }

        @Override
        public int getItemViewType(int position)
        {
            MenuItem2 menuItem = getMenuItem(position);
            // Maps id 0 to type 2 (divider), id -1 to type 0 (header), and every other id to type
            // 1 (row).
            return menuItem.itemId == 0 ? 2 : (menuItem.itemId == -1 ? 0 : 1);
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            // Returning false makes the list consult isEnabled for each row.
            return false;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Divider rows are disabled, so they cannot be selected or clicked.
            return getMenuItem(position).itemId != 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent)
        {
            if (debugAdapter)
                Log.d("etbPopupMenu", "Adapter-->getView() starting");
            MenuItem2 menuItem = getMenuItem(position);
            View view2;
            // A layout is inflated only when no recycled view of the same type is available.
            if (view == null)
            {
                if (getItemViewType(position) == 0)
                    view2 = mInflater.inflate(R.layout.etb_popup_menu_list_header, parent, false);
                else if (getItemViewType(position) == 1)
                    view2 = mInflater.inflate(R.layout.etb_popup_menu_list_item, parent, false);
                else
                    view2 = mInflater.inflate(R.layout.etb_menu_list_divider, parent, false);
            }
            else
                view2 = view;

            if (getItemViewType(position) == 0)
                ((TextView) view2).setText(menuItem.title);
            else if (getItemViewType(position) == 1)
            {
                TextView menuTextView = (TextView) view2.findViewById(R.id.textView);
                menuTextView.setTag(menuItem);
                menuTextView.setText(menuItem.title);
                menuTextView.setCompoundDrawablesWithIntrinsicBounds(menuItem.icon,
                        null,
                        menuItem.checked ? mCheckmark : null, null);
                // Text color is set on every bind, so recycled rows look the same as newly
                // inflated ones.
                menuTextView.setTextColor(mResources.getColor(android.R.color.black));
                // The position tag is refreshed on each bind, so a recycled row reports its
                // current position when tapped.
                view2.setTag(Integer.valueOf(position));
                // Rows handle their own taps and route them to selectItem in the same way as the
                // dialog's onClick.
                view2.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        selectItem(Integer.valueOf(((Integer) view.getTag()).intValue()));
                    }
                });
            }
            if (debugAdapter)
                Log.d("etbPopupMenu", "Adapter-->getView() ending");
            return view2;
        }
    }

    private Runnable mDismissMenu = new Runnable()
    {
        @Override
        public void run()
        {
            // Dismissing triggers onDismiss, which clears mMenuDialog.
            mMenuDialog.dismiss();
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Once this is null, onConfigurationChanged and refreshLayout do nothing.
        mMenuDialog = null;
        // Resource id 0 removes the calling view's background.
        mCallingView.setBackgroundResource(0);
    }
}
