/*
 * Shows a list of selectable rows in an AlertDialog and places its window just below a calling
 * view, using an anchor view or the activity content as the bounds. Callers add rows with addItem
 * and then call show(). show() rebuilds the row list when hierarchical, builds the dialog and
 * shows it, then waits for the first global layout to size the dialog from its rows and position
 * it. Clicks on standard rows reach onItemClick through listeners set in MenuAdapter.getView.
 * onItemClick updates the shared items and selectedIds state, refreshes the adapter, reports to
 * the OnActionListener and may dismiss the dialog.
 */
package com.belvemex.onthejob;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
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

import com.belvemex.onthejob.reports.FieldRegistry;

import java.util.ArrayList;

@SuppressWarnings("UnusedDeclaration")
public class PopupMenu2 implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
    /**
     * Compile-time switches that gate the Log calls; with both false, no logging code runs.
     */
    private static final Boolean DEBUG = false;
    private static final Boolean DEBUG_ADAPTER = false;

    private Context context;
    private LayoutInflater inflater;
    private View callingView;
    private View anchorView;
    private Resources resources;
   
    /**
     * Rows the adapter currently shows; in hierarchical mode this list is replaced on every
     * rebuild.
     */
    private ArrayList<MenuItem2> items = new ArrayList<>();
    /**
     * Set once, on the first hierarchical rebuild, to the rows added by the caller; later rebuilds
     * copy from it so the generated header and slot rows never pile up.
     */
    private ArrayList<MenuItem2> originalItems = null;

    public OnActionListener listener;

    public Window window;
    private MenuAdapter adapter;
    public AlertDialog dialog;

    /**
     * Used as the text of the custom title view, which show() then hides by setting its parent's
     * visibility to GONE.
     */
    private String title = "Select";
    private String label;
    private String levelHeaderText;
    /**
     * Not used by the menu itself; it is handed back unchanged in every onItemSelected call so one
     * listener can tell menus apart.
     */
    private long callbackId = 0;
    /**
     * initialize always resets this to false, so createDialog takes the custom title branch.
     */
    private boolean inverseBackground = true;

    private Drawable checkedIcon;
    private Drawable clearIcon;
    private boolean toggleMode;
    private boolean hierarchical;
    /**
     * In hierarchical mode this must be set before show(), since rebuildHierarchy reads its size.
     * A selection appends to the caller's list, but deselecting a slot swaps in a new list.
     */
    private ArrayList<Long> selectedIds;
    /**
     * Created on the constructing thread's looper; onItemClick posts the dismiss through it.
     */
    private Handler handler = new Handler();

    public PopupMenu2 (Context context, View callingView, View anchorView, OnActionListener listener, boolean toggleMode) {
        initialize(context, callingView, anchorView, listener, toggleMode, false);
    }

    /**
     * With no anchor view, measureAndPosition uses the activity's content view as the bounds, so
     * the context must then be an Activity.
     */
    public PopupMenu2 (Context context, View callingView, OnActionListener listener, boolean toggleMode, boolean hierarchical) {
        initialize(context, callingView, null, listener, toggleMode, hierarchical);
    }

    private void initialize (Context context, View callingView, View anchorView, OnActionListener listener, boolean toggleMode, boolean hierarchical) {
        this.context = context;
        this.callingView = callingView;
        this.anchorView = anchorView;
        this.listener = listener;
        this.toggleMode = toggleMode;
        this.hierarchical = hierarchical;

        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resources = context.getResources();
        // Both icons are loaded once and shared by every row. checkedIcon marks selected rows;
        // clearIcon marks chosen filter slots in hierarchical mode.
        checkedIcon = ResourcesCompat.getDrawable(resources, R.drawable.task_green16, null);
        clearIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_clear_grey600_18dp, null);
        adapter = new MenuAdapter();

        inverseBackground = false;
    }

    public void setCallbackId (long id) { callbackId = id; }
   
    public void setSelectedIds (ArrayList<Long> ids) { selectedIds = ids; }

    public void setLabel (String label) { 
        this.label = label; 
        // Level header rows are measured with this text because "AND THEN, " is the longest of the
        // three prefixes levelTitle can give, so the width estimate covers every level.
        levelHeaderText = "AND THEN, " + this.label;
    }

    /**
     * Item ids 0, -1 and -101 are read as divider, header and level header rows. isEnabled only
     * lets ids of 1 or more be clicked.
     */
    public void addItem (int itemId, CharSequence text) {
        items.add(new MenuItem2(itemId, 0, 0, 0, text, -1, false, false));
    }
   
    public void addItem (int itemId, CharSequence text, int iconResourceId, boolean selected, boolean dismissOnClick) {
        items.add(new MenuItem2(itemId, 0, 0, 0, text, iconResourceId, selected, dismissOnClick));
    }

    /**
     * The value passed as parentIndex goes into the constructor's extra slot, so it is what
     * onItemSelected later receives as extra. The new item's parentIndex stays at its default of
     * -1.
     */
    public void addItem (int itemId, long entryId, long parentIndex, CharSequence text, int iconResourceId, boolean selected, boolean dismiss) {
        items.add(new MenuItem2(itemId, entryId, parentIndex, 0, text, iconResourceId, selected, dismiss));
    }

   /**
    * The dialog exists only once createDialog has run, and its views exist only after
    * dialog.show(). That is why the window tweaks and list lookups come after show().
    */
   public void show () {
        rebuildHierarchy();
        createDialog();
        dialog.show();
        // Leaves the activity behind the popup undimmed.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Dividers are drawn as their own rows with itemId 0, so the ListView's built-in divider
        // is turned off.
        dialog.getListView().setDividerHeight(0);

        ((View) dialog.findViewById(R.id.title_template).getParent()).setVisibility(View.GONE); // This will hide space used for title if necessary

        final ViewGroup parent = (ViewGroup) dialog.getListView().getParent();
        parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (DEBUG) Log.e("etbPopupMenu", "onGlobalLayout: ===============================================================");
                // Removing the listener first makes it run for the first layout pass only.
                // Otherwise the requestLayout below would trigger it again.
                AppUtils.removeLayoutListener(parent, this);
                // Runs only after layout has happened, because it needs measured sizes and window
                // locations of the list and the calling view.
                measureAndPosition();
                // Applies the width and height that measureAndPosition wrote into the content
                // view's layout params.
                parent.requestLayout();

                if (DEBUG) Log.e("etbPopupMenu", "onGlobalLayout: ===============================================================");
            }
        });
    }

    /**
     * Rebuilds the rows as filter levels. For selectedIds [7, 3] and label "Group", the rows are:
     * "FIRST, Group", a copy of the first original with entryId 7 (parentIndex 0), "THEN, Group",
     * a copy of entryId 3 (parentIndex 1), "AND THEN, Group", then a copy of every original item.
     * An id with no matching entry gets its header but no row.
     */
    private void rebuildHierarchy () {
        if (!hierarchical) return;
        // items is reassigned below, so the caller's rows have to be saved before the first
        // rebuild.
        if (originalItems == null) originalItems = items;
        items = new ArrayList<>();
        for (int i=0; i<selectedIds.size(); i++) {   // Add the selected items
            // addItem appends to the new, empty items list assigned above, not to originalItems.
            addItem(-101, 0, 0, levelTitle(i), -1, false, false);
            for (MenuItem2 item: originalItems) {
                if (item.entryId == selectedIds.get(i)) {
                    MenuItem2 newItem = new MenuItem2(item);
                    newItem.parentIndex = i;
                    newItem.selected = true;
                    items.add(newItem);
                    break;
                }
            }
        }
        addItem(-101, 0, 0, levelTitle(selectedIds.size()), -1, false, false);
        // Copies keep parentIndex at -1, since the copy constructor doesn't copy it. That is how
        // onItemClick and getView tell these choosable rows from the slot rows above.
        for (int i=0; i<originalItems.size(); i++) {     // Add the remaining items
            MenuItem2 item = originalItems.get(i);
            MenuItem2 newItem = new MenuItem2(item);
            newItem.selected = false;
            items.add(newItem);
        }
    }

    /**
     * Level 0 gives "FIRST, ", level 1 gives "THEN, ", and any higher level gives "AND THEN, ",
     * followed by the label.
     */
    private String levelTitle (int level) {
        String title = (level == 0) ? "FIRST, " : (level == 1) ? "THEN, " : "AND THEN, ";
        title += this.label;
        return title;
    }

    private AlertDialog createDialog () {
        if (DEBUG) Log.d("etbPopupMenu", "createDialog() starting");

        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_TRADITIONAL);
        builder.setTitle(title);
        // No row starts checked. The listener passed here has an empty onClick, because clicks are
        // handled by listeners that getView sets on each standard row.
        builder.setSingleChoiceItems(adapter, -1, this);

        if (inverseBackground)
            builder.setInverseBackgroundForced(true);
        else {
            // The custom title view is inflated from R.layout.etb_menu_title. show() looks up
            // R.id.title_template in the dialog and hides its parent.
            LinearLayout customTitleView = (LinearLayout)inflater.inflate(R.layout.etb_menu_title, null);
            TextView titleTextView = (TextView)customTitleView.findViewById(R.id.alertTitle);
            titleTextView.setText(title);
            titleTextView.setTextColor(resources.getColor(R.color.etbScreenHeaderTextColor));
            builder.setCustomTitle(customTitleView);
        }


        dialog = builder.create();
        dialog.setOnDismissListener(this);
        window = dialog.getWindow();
        // Assigns the flags field outright rather than OR-ing, so only FLAG_NOT_FOCUSABLE is set
        // on these attributes and the popup window doesn't take input focus.
        window.getAttributes().flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        if (DEBUG) Log.d("etbPopupMenu", "createDialog() ending");

        return dialog;
    }

    /**
     * Estimates the dialog size by inflating and measuring each row off-screen, clamps it to the
     * anchor width and to the space below the calling view, then moves the window under the
     * calling view. Returns whether any size or position value changed; show() ignores the result.
     */
    private boolean measureAndPosition () {

        // A small gap, in dp converted to pixels, between the calling view's bottom edge and the
        // dialog. It is also subtracted from the available height.
        int yAdjust = AppUtils.dpToPx(context, 5);

        int dialogWidth = 0;
        int dialogHeight = 0;

        // Find activity window or get view of anchor and do measurements
        View view = anchorView;
        // Cast to Activity, so this path needs the context to be one.
        if (anchorView == null) view = ((Activity)context).findViewById(android.R.id.content);
        int anchorViewWidth = view.getMeasuredWidth();
        int anchorViewHeight = view.getMeasuredHeight();
        int[] anchorViewLocation = new int[] {0, 0};
        view.getLocationInWindow(anchorViewLocation);

        if (DEBUG) Log.e("etbPopupMenu", "activityWidth: " + anchorViewWidth + "   activityHeight: " + anchorViewHeight);

        // Get ListView and ListView dimension measurements
        ListView listView = dialog.getListView();

        // Height of the dialog content that is not taken by the ListView
        View contentView = listView.getRootView().findViewById(android.R.id.content);
        contentView.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Starts the height at the part of the dialog content not taken by the list (title area
        // and frame); the row heights are added to this below.
        dialogHeight = contentView.getMeasuredHeight() - listView.getMeasuredHeight();

        // Get list divider layout  measurements,  inflate using listview as parent so divider height is same as what device would apply
        View divider = inflater.inflate(R.layout.etb_menu_list_divider, listView, false);
        int listViewDividerHeight = divider.getLayoutParams().height;
        // A negative layout height means MATCH_PARENT or WRAP_CONTENT rather than a pixel size, so
        // the divider is measured instead.
        if (listViewDividerHeight < 0) {
            divider.measure(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            listViewDividerHeight = divider.getMeasuredHeight();
        }
        if (DEBUG) Log.e("etbPopupMenu:show", "dividerHeight: " + listViewDividerHeight);

        // Now add in Listview container estimate of the item row heights

        for (MenuItem2 item : items) {
            int w;
            TextView textView;
            // Divider rows add only height; they never widen the dialog.
            if (item.itemId == 0) {   // Divider
                dialogHeight += listViewDividerHeight;
            } else {
                if (item.itemId == -1)  {   // Header
                    textView = (TextView)inflater.inflate(R.layout.etb_popup_menu_list_header, listView, false);
                    ((TextView) textView).setText(item.text);
                } else if (item.itemId == -101) {  // Level Header
                    // Measured with levelHeaderText rather than the row's own text. That text
                    // carries the longest prefix, so no level title comes out wider than the
                    // estimate.
                    textView = (TextView)inflater.inflate(R.layout.etb_popup_menu_list_level_header, listView, false);
                    ((TextView) textView).setText(levelHeaderText);
                } else { // Normal Item
                    View layout = inflater.inflate(R.layout.etb_popup_menu_list_item, listView, false);
                    textView = (TextView)layout.findViewById(R.id.textView);

                    // Setting actual drawables
                    textView.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, checkedIcon, null);

                    textView.setText(item.text);
                }

                // UNSPECIFIED lets each row report its natural single-line width, which decides
                // the dialog width before any clamping.
                textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                w = textView.getMeasuredWidth() + AppUtils.dpToPx(context, 30);  // Add padding because measurements are a touch short, plus don't want any chance of screen ellipsizing
                if (DEBUG) Log.e("etbPopupMenu", "w: " + w + "   measureItem.itemId1: " +item.itemId);

                // The widest row sets the dialog width, and every row's height adds to the total.
                if (w > dialogWidth)
                   dialogWidth = w;
                dialogHeight += textView.getMeasuredHeight();
            }
        }

        if (DEBUG) Log.e("etbPopupMenu", "dialogWidth: " + dialogWidth + "   dialogHeight: " + dialogHeight);

        int[] LVLocationinWindow = new int[] {0, 0};
        listView.getLocationInWindow(LVLocationinWindow);
        int LVLocationinWindowX = LVLocationinWindow[0];
        int LVLocationinWindowY = LVLocationinWindow[1];

        if (DEBUG) Log.e("etbPopupMenu", "ListView LocationInWindow:  X: " + LVLocationinWindowX + "   Y: " + LVLocationinWindowY);

        // To decide Y position, look at ListView position relative to Activity Window
        int callingViewHeight = callingView.getMeasuredHeight();
        int bottomCalculatedRelativeToActivity;

        // Calculate callingView Location relative to Activity Window
        int[] callingViewLocationInWindow = new int[] {0, 0};
        callingView.getLocationInWindow(callingViewLocationInWindow);

        int callingLayoutLocationInWindow = anchorViewLocation[1];

        int callingViewTopYInWindow = callingViewLocationInWindow[1] - callingLayoutLocationInWindow;

        if (DEBUG) Log.e("etbPopupMenu", "callingViewLocationInWindow[Y]: " + callingViewLocationInWindow[1] + "   callingLayoutLocationInWindow[Y]: " + callingLayoutLocationInWindow + "   --> callingViewYInWindow: " + callingViewTopYInWindow);

        // Space left below the calling view inside the anchor. Example: anchor height 1000,
        // calling view 200 px below the anchor's top and 50 px tall, yAdjust 10, list at window y
        // 40 gives 1000 - 200 - 50 - 10 + 40 = 780.
        bottomCalculatedRelativeToActivity = (anchorViewHeight - callingViewTopYInWindow - callingViewHeight) - yAdjust + LVLocationinWindowY;

        // Limit the dialog to the anchor width and to the space below the calling view
        dialogWidth = dialogWidth > anchorViewWidth ? anchorViewWidth : dialogWidth;
        // In the example above, a 900 px estimate would be cut to 780, and the list scrolls for
        // the rest.
        dialogHeight = dialogHeight > bottomCalculatedRelativeToActivity ? bottomCalculatedRelativeToActivity : dialogHeight;

        // Get the listview container parent view object and
        //     use it to externally construct the width and height
        ViewGroup.LayoutParams lp = contentView.getLayoutParams();

        boolean changed = false;
        // The layout params are edited in place either way; changed only decides whether the
        // window attributes are re-applied below.
        if (lp.width != dialogWidth) { lp.width = dialogWidth;  changed = true; }
        if (lp.height != dialogHeight) { lp.height = dialogHeight;  changed = true; }

        if (DEBUG) Log.e("etbPopupMenu", "Final measurements:  Width: " + lp.width + "   Height: " + lp.height);

        // To decide X position, need to look at calling view position relative to Activity (i.e. Screen) Window, plus offset for length of the menu row.
        int[] viewLocationOnScreen = new int[] {0, 0};
        callingView.getLocationOnScreen(viewLocationOnScreen);
        if (DEBUG)
            Log.e("etbPopupMenu", "mCallingView locationOnScreen:  X: " + viewLocationOnScreen[0] + "   Y: " + viewLocationOnScreen[1] + "   mCallingView wHeight: " + callingView.getMeasuredHeight());

        // The window y is the calling view's screen top minus the list's offset inside the window,
        // plus the view height and gap, minus the status bar. Example: screen y 360, list y 40,
        // height 50, status bar 60, gap 10 gives 360 - 40 + 50 - 60 + 10 = 320.
        int statusBarOffset = etbApplication.getStatusBarOffset(context);
        if (DEBUG) Log.e("etbPopupMenu", "StatusBar Height: " + statusBarOffset);

        // Place the dialog just below the calling view, keeping it inside the anchor view horizontally
        int yActual = viewLocationOnScreen[1] - LVLocationinWindowY + callingViewHeight - statusBarOffset + yAdjust;

        // Lines the list's left edge up with the calling view's left edge by subtracting the
        // list's x offset inside the dialog window.
        int xActual = viewLocationOnScreen[0] - LVLocationinWindowX;

        if (anchorView != null) {
            int[] actualAnchorViewLocationOnScreen = new int[] {0, 0};
            anchorView.getLocationOnScreen(actualAnchorViewLocationOnScreen);
            // Keeps the dialog's right edge within the anchor. Example: calling view at x 700,
            // list offset 20, anchor at x 0 and 900 wide, dialog 400 wide gives min(680, 500) =
            // 500.
            xActual = Math.min(xActual, actualAnchorViewLocationOnScreen[0] + anchorViewWidth - dialogWidth);
        }

        WindowManager.LayoutParams wlp = window.getAttributes();
        // With top-left gravity, wlp.x and wlp.y are offsets from the top-left corner, which the
        // calculations above produce.
        wlp.gravity = Gravity.TOP | Gravity.LEFT;   // This says X Y, starting from top left

        if (wlp.x != xActual) { wlp.x = xActual;  changed = true; }
        if (wlp.y != yActual) { wlp.y = yActual;  changed = true; }

        // setAttributes pushes the new position to the window manager; when nothing changed, that
        // call is skipped.
        if (changed)
            window.setAttributes(wlp);

        if (DEBUG) Log.e("etbPopupMenu", "Final position:  X: " + wlp.x + "   Y: " + wlp.y);

        return changed;
    }

    // Listener for user click on menu row
   private void onItemClick (int position) {
        // A position below 0 does nothing.
        if (position >= 0) {
            MenuItem2 item = adapter.getEntry(position);

            if (hierarchical) {
                // Clicking slot 1 when selectedIds is [7, 3, 9] keeps only the first entry,
                // leaving [7]. Clicking slot 0 clears the list.
                if (item.parentIndex >= 0) {   // User deselected a filter slot, so ignore all filter slots after it
                    ArrayList<Long> newIds = new ArrayList<>();
                    for (int i=0; i<item.parentIndex; i++)
                        newIds.add(selectedIds.get(i));
                    selectedIds = newIds;
                } else  // User selected slot we need for filter, so add it
                    selectedIds.add(item.entryId);
                // Redraws the levels from the new selectedIds; the adapter refresh below shows the
                // result.
                rebuildHierarchy();
            } else {
                // Single-choice mode clears every row, then checks the clicked one. Toggle mode
                // flips only the clicked row. A dismissOnClick row in toggle mode clears all rows
                // and leaves itself unchecked.
                if (!toggleMode || item.dismissOnClick)   // We have to clear all selected entries unless it's toggleMode, or it's a special 'dismiss' entry
                    for (MenuItem2 i : items) i.selected = false;
                if (!toggleMode)
                    item.selected = true;
                else if (!item.dismissOnClick)
                    item.selected = !item.selected;
            }

            adapter.notifyDataSetChanged();

            // Called after the state update, so the listener sees the new selectedIds. When not
            // hierarchical, that is whatever setSelectedIds received, possibly null.
            listener.onItemSelected(item.itemId, item.entryId, item.extra, callbackId, selectedIds);

            if (DEBUG) Log.e("etbPopupMenu", "lineClick(): item.dismiss: " + item.dismissOnClick);

            if (item.dismissOnClick) {
                // Posting defers the dismiss until this click callback, and the listener call
                // inside it, have returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }
        }
   }


    /**
     * Does nothing; it only satisfies the listener that setSingleChoiceItems needs. Row clicks are
     * handled in getView.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) { }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // After dismissal, the reference is cleared, so dialog is non-null only between show() and
        // dismissal.
        this.dialog = null;
        // A resource id of 0 removes the calling view's background.
        callingView.setBackgroundResource(0);
    }

    /**
     * Presents the outer items field directly, so any reassignment of items (as in
     * rebuildHierarchy) shows up on the next notifyDataSetChanged.
     */
    public class MenuAdapter extends BaseAdapter {
        @Override public Object getItem (int position) { return getEntry(position); }
        /**
         * The row id is the list position, so it shifts whenever a hierarchical rebuild changes
         * the rows.
         */
        @Override public long getItemId (int position) { return position; } // This is an internal index of items, not underlying database id
        @Override public int getCount () { return items.size(); }
        @Override public int getViewTypeCount () { return 4; }  // Number of Row types (Headers, Divider, normal)

        /**
         * Maps the reserved item ids to their row kinds: 0 for dividers, -1 for headers, -101 for
         * level headers and 1 for every other id. getView picks the layout and binding from this
         * value.
         */
        @Override
        public int getItemViewType (int position) {
            MenuItem2 item = getEntry(position);
            switch (item.itemId) {
                case 0 :
                    return 0;  // Divider
                case -1 :
                    return -1;  // Text
                case -101 :
                    return -101;  // Level Header
                default :
                    return 1;      // Standard row
            }
        }

        @Override public boolean areAllItemsEnabled () { return false; }  // Set to false to allow headers and dividers, you're allowed to disable them
        /**
         * Any itemId below 1 (dividers, headers, level headers) is disabled and can't be selected.
         */
        @Override public boolean isEnabled (int position) { return getEntry(position).itemId < 1 ? false : true; } // Must specifically define method isEnabled to disable a custom row type

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            MenuItem2 item = getEntry(position);
            int viewType = getItemViewType(position);

            // A recycled view is reused as is, so the binding below must reset every field that
            // varies by row.
            if (convertView == null) {
                int resourceId = 0;
                switch (viewType) {
                    case 0 : resourceId = R.layout.etb_menu_list_divider; break;    // Dividers
                    case -1 : resourceId = R.layout.etb_popup_menu_list_header; break;   // Header
                    case -101 : resourceId = R.layout.etb_popup_menu_list_level_header; break;   // Level Header
                    case 1 : resourceId = R.layout.etb_popup_menu_list_item; break;     // Standard row
                }
                convertView = inflater.inflate(resourceId, parent, false);
            }

            switch (viewType) {
                case -1:      // Header
                case -101:    // Level Header
                    TextView view1 = ((TextView) convertView);
                    view1.setText(item.text);
                    break;
                case 0:     // Divider
                    break;
                case 1:     // Menu Item
                    TextView textView = (TextView)convertView.findViewById(R.id.textView);
                    // The tag set on the text view holds the MenuItem2 it shows.
                    textView.setTag(item);

                    textView.setText(item.text);
                    Drawable checked = null;
                    // Slot rows (parentIndex 0 or more) show the clear icon even though they are
                    // also marked selected. Other rows show the check icon only when selected.
                    if (item.parentIndex >= 0) checked = clearIcon;
                    else if (item.selected) checked = checkedIcon;
                    textView.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, checked, null);
                    // Rows whose entry id FieldRegistry.isJobItemField accepts are shown in blue,
                    // all others in black.
                    textView.setTextColor(ContextCompat.getColor(context, FieldRegistry.isJobItemField(item.entryId) ? R.color.etbColorBlue : android.R.color.black));

                    // The row position is kept in the tag so the click listener knows which item was chosen
                    convertView.setTag(position);

                    // The position is read back from the tag at click time. A recycled view gets
                    // its tag reset on every bind, so it reports its current row.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onItemClick((int) v.getTag());
                        }
                    });
                   break;
            }
            return convertView;
        }

        /**
         * Throws for a position outside items; all callers pass adapter positions.
         */
        public MenuItem2 getEntry (int position) {
            if (DEBUG_ADAPTER) Log.d("etbPopupMenu","getItem(int position) " + position);
            return items.get(position);
        }
    }

    /**
     * A single row. itemId picks the row kind and is reported back on click. entryId is the
     * caller's id, used to match selectedIds. selected and parentIndex are the only state that
     * changes after creation.
     */
    public class MenuItem2 {
        public final int itemId;
        public final long entryId;
        public long parentIndex = -1;   // Set to -1 == not used, >= 0 is index of parent filter select
        public long extra;
        public final int  order;
        public final CharSequence text;
        public final Drawable icon;
        public boolean selected;
        public final boolean dismissOnClick;

        /**
         * Copies everything except parentIndex, so every copy starts at -1. rebuildHierarchy sets
         * it only on slot rows.
         */
        public MenuItem2(MenuItem2 item) {
            itemId = item.itemId;
            entryId = item.entryId;
            extra = item.extra;
            order = item.order;
            text = item.text;
            selected = item.selected;
            dismissOnClick = item.dismissOnClick;
            icon = item.icon;
        }

        public MenuItem2 (int itemId, long entryId, long extra, int order, CharSequence text, int iconResourceId, boolean selected, boolean dismissOnClick) {
            this.itemId = itemId;
            this.entryId = entryId;
            this.extra = extra;
            this.order = order;
            this.text = text;
            this.selected = selected;
            this.dismissOnClick = dismissOnClick;
            // An iconResourceId of -1 means no icon. Any other id is loaded right away through the
            // outer instance's resources.
            if (iconResourceId != -1)
               this.icon = ResourcesCompat.getDrawable(resources, iconResourceId, null);
            else
               this.icon = null;
        }
    }

    /**
     * Called on every click of an enabled row, before any dismissal. It receives the row's ids,
     * the menu's callbackId and the current selectedIds.
     */
    public interface OnActionListener {
        public void onItemSelected (int itemId, long entryId, long extra, long callbackId, ArrayList<Long> selectedIds);
    }
}
