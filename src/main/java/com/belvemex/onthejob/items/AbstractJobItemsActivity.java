package com.belvemex.onthejob.items;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.BaseActivity;
import com.belvemex.onthejob.ContactSync;
import com.belvemex.onthejob.ContextMenu2;
import com.belvemex.onthejob.CurrencyFormat;
import com.belvemex.onthejob.EventSyncManager;
import com.belvemex.onthejob.FlurryLogger;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.SyncDatabase;
import com.belvemex.onthejob.TagSelectDialog;
import com.belvemex.onthejob.WorkerPickerDialog;
import com.belvemex.onthejob.dashboard.etbDashTasks;
import com.belvemex.onthejob.etbApplication;
import com.belvemex.onthejob.etbMissedCalls;
import com.belvemex.onthejob.etbNote;
import com.belvemex.onthejob.etbSchedule;
import com.belvemex.onthejob.etbTask;
import com.belvemex.onthejob.etbTaskList;
import com.belvemex.onthejob.etbTimeListActivity;
import com.belvemex.onthejob.schema.SchemaConstants;
import com.belvemex.onthejob.sync.chat.ChatUtils;
import com.belvemex.onthejob.sync.chat.EtbChatView;
import com.belvemex.onthejob.util.TimeDuration;
import com.belvemex.onthejob.view.PinnedSectionRecyclerView;
import com.belvemex.onthejob.view.RippleView;
import com.belvemex.onthejob.view.checklistview.models.CheckListView;
import com.belvemex.onthejob.view.etbAutoCompleteTextView;
import com.belvemex.onthejob.view.etbCamera;
import com.belvemex.onthejob.view.etbFiles;
import com.belvemex.onthejob.view.etbRecorder;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Abstract base for job item screens; subclasses implement isStartupActivity, reloadData,
 * refreshView and onMessageDeleted. State lives in protected and private fields that the nested
 * adapters read directly during binding, so the order in which a method changes these fields
 * decides what the next bind or notifyDataSetChanged shows.
 */
public abstract class AbstractJobItemsActivity extends JobItemActivity {
  /**
   * Switches for log output; each is false, so the Log calls they guard do not run.
   */
  private static final Boolean DEBUG2 = false;
  private static final Boolean DEBUG_FLAG_B = false;
  private static final Boolean DEBUG_FLAG_C = false;
  private static final Boolean DEBUG_FLAG_D = false;

  /**
   * Bundle passed to onCreate, kept because the chat tab is created later in instantiateItem and
   * restores its own state from this bundle on first creation.
   */
  private Bundle savedState;

  /**
   * Called after edit mode changes, company changes and returns from the preferences screen; this
   * version only runs resetState, which drops the three editor views so they are inflated and
   * bound again on the next strip bind.
   */
  protected void refreshLayout(boolean forceRefresh) {
    resetState();
  }

  /**
   * One section of a tab, built by applyThemeColors and read by
   * ItemStripAdapter.getSectionRowCount, fillHeader and the pager tab titles.
   */
  protected static class Section {
    /**
     * Index of the section's entry in jobSectionConfigs at the time it was built.
     */
    int count;
    int itemCount;
    /**
     * Color value copied from the nav entry.
     */
    int headerRes;
    /**
     * Holds the SectionInfo iconRes value.
     */
    int footerCount;
    int visibleCount;
    /**
     * Tab number the section belongs to; a strip counts zero rows for any section whose position
     * differs from its own tab number.
     */
    int position;
    String title = null;
    /**
     * Display title taken from SectionInfo and shown in the header; title itself holds the section
     * key such as "Task" or "Items" that the code compares against.
     */
    String title2 = null;
    String subtitle = null;
    Adapter adapter = null;
    /**
     * Result of sectionHasData when the section was built; controls hints, icons and whether the
     * header row counts.
     */
    boolean visible = false;
    /**
     * Copied from SectionInfo.multiInstance; it decides whether the add hint shows and whether the
     * finance hint row is added to this section.
     */
    boolean collapsed = false;
    /**
     * True only for an sms section whose nav entry is checked, which keeps its header and tab
     * visible without data.
     */
    boolean enabled = false;
        int badgeCount;
  }

  /**
   * Per-section display info keyed by section name, built in setupPager; fillHeader, showAddMenu
   * and applyThemeColors look entries up by name, so every section name that reaches a strip must
   * have an entry here.
   */
  protected Map<String, etbPrefsJobSections.SectionInfo> sectionConfigs;
  /**
   * Tab titles indexed by tab number; getPageTitle looks them up with the values stored in
   * tabPositions, not with page indexes.
   */
  protected List<String> sectionNames;
  protected TabPagerAdapter pagerAdapter2; // typed reference to parent's pagerAdapter
  protected com.belvemex.onthejob.items.FieldSection fieldDefs;
  protected List<etbPrefsJobSections.NavEntry> navConfigs = new ArrayList<>();
  /**
   * Sections of all tabs in display order; each strip filters them by position, so one list serves
   * every tab and rebuilding it requires notifying the pager.
   */
  protected List<Section> sections = new ArrayList<>();
  /**
   * Section name to its list adapter; clearSectionAdapters closes the cursor behind each
   * SimpleCursorAdapter before emptying the map.
   */
  protected Map<String, Adapter> adapters = new HashMap<>();

  /**
   * Intent action; outside pick mode any action other than ACTION_EDIT starts a new item.
   */
  protected String action;
  /**
   * When set, the item is shown and saved as the job itself: labels change, saveJobItem also
   * updates the tbtJobs row and links, and the Finance and Manage rows use job-level values.
   */
  protected boolean hasJobContext;
  protected LayoutInflater inflater3;

  protected Toolbar toolbar;
  protected TabPageIndicator tabIndicator;
  protected ViewPager pager;
  protected View buttonBar;
  protected EtbChatView chatView;
  protected boolean chatEnabled;
  /**
   * Swaps the floating edit button for its second child, which shows while editing or while the
   * chat tab is current.
   */
  private ViewSwitcher editSwitcher;
  private com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager recyclerManager;
  private RecyclerView.Adapter recyclerAdapter;

  private SparseArray<Parcelable> itemViewStates;
  private SparseArray<Parcelable> noteViewStates;
  private SparseArray<Parcelable> tabViewStates;
  private long[] expandedItemIds;
  private long[] selectedItemIds;

  private etbCamera cameraView;
  private etbRecorder recorderView;
  private etbFiles filesView;

  /**
   * Tree model of the child items behind the Items section and its drag and drop; several callers
   * check it for null, but JobTreeAdapter and the Items header code use it directly.
   */
  StripJobTreeAdapter changeListener = null;
  /**
   * Last scroll state seen by scrollListener, kept to notice the change from moving back to idle.
   */
  private int scrollState = 0;
  /**
   * True while the list is idle; row binders load media at once only then, and otherwise tag the
   * media view so stopListMedia can load it when scrolling stops.
   */
  private boolean atBottom = true;

  /**
   * Item type from the intent; it filters the description suggestions and names the title row
   * through AppUtils.getTypeName.
   */
  protected int itemType;
  protected boolean isNewItem = false;
  protected boolean calledByParent = false;
  /**
   * Set when the screen is launched to pick a job item: only the Items section is shown, the edit
   * button is hidden, no bottom row is added and tapping an item returns it as the result.
   */
  protected boolean pickMode = false;
  protected boolean pickFlag = false;
  /**
   * Read from the pick read-only extra; in pick mode with no items the screen closes, and it also
   * hides the add icon and blocks move mode while picking.
   */
  protected boolean hasSingleItemType = false;
  /**
   * Set by the intent's edit flag or for a new item; Done then returns the result and finishes
   * instead of going back to view mode.
   */
  protected boolean editing = false;
  /**
   * True for a new item, which makes the title row show its edit-mode title view.
   */
  protected boolean addingItem = false;
  /**
   * Makes the global layout listener choose the starting tab only once.
   */
  protected boolean layoutDone = false;
  /**
   * Set when a read-only pick finds no items; onResume then skips its work while the message
   * dialog closes the screen.
   */
  protected boolean setupAborted = false;
  /**
   * Set when a picture result arrives before the Job editor is bound; restoreViewState then
   * reloads the pictures once.
   */
  private boolean pendingCameraReload = false;

  /**
   * Id reserved for a new item before its first save, so pictures, recordings and files have an id
   * to be stored under; saveJobItem inserts the row with this id and clears it.
   */
  private Long newItemId = 0L;
  /**
   * Sequence number and indentation from the intent; both are stored on insert and handed to
   * changeListener.setContext.
   */
  protected long seqNum = 0L;
  protected int indent = 0;

  /**
   * Media roots; an item's files are looked up under these with its id, or with newItemId before
   * the first save.
   */
  public static final String VOICE_DIR = AppUtils.getAppDataDirectory() + "/data/media/voice/jobitems/";
  public static final String PICTURES_DIR = AppUtils.getAppDataDirectory() + "/data/media/pictures/jobitems/";
  public static final String FILES_DIR = AppUtils.getAppDataDirectory() + "/data/files/jobitems/";
  
  /**
   * Holds the item's _syncTimeChanged value read after each save by refreshSyncTime; the shutdown
   * callback compares it with the stored value to notice changes made by sync.
   */
  protected Long lastItemId = 0L;
  /**
   * Text handed to sendSmsTo when the sms section is tapped.
   */
  protected String descriptionText = "";
  protected boolean showSmsSection = false;
  /**
   * Whether the Items section shows its rows; when false its visibleCount is 0 and only the header
   * is drawn. Saved across recreation.
   */
  private boolean expandAllText = false;

  /**
   * Expanded state shared by the Job editor's files view and the files views of Job rows.
   */
  private boolean attachPublic = false;
  /**
   * Note ids whose files list is expanded, so rebinding a note row keeps that state.
   */
  private Set<Long> attachedNoteIds = new HashSet<>();

  protected boolean itemsChanged = false;
  protected boolean notesChanged = false;
  protected boolean sectionsChanged = false;
  /**
   * When false, rebuildTabs drops tabs whose sections have no data and are not enabled; it also
   * picks the count color in getPageTitle.
   */
  protected boolean showEmptySections = true;

  /**
   * Task id to the completed state chosen with the check box this session; it overrides the cursor
   * value when binding and keeps those tasks in the list while the incomplete-only filter is on.
   */
  protected HashMap<Long, Boolean> priceByItem = new HashMap<>();
  protected boolean pricesChanged = false;
  protected boolean actionsChanged = false;
  protected boolean dragging = false;
  /**
   * Action note id to the checked state chosen this session, overriding the cursor value when
   * binding.
   */
  protected HashMap<Long, Boolean> actionChecked = new HashMap<>();

  protected boolean expandLongText = false;
  /**
   * Thumbnail cache shared by every etbCamera view this screen creates, including those in list
   * rows.
   */
  protected LruCache<String, Bitmap> bitmapCache = new LruCache<>(512);

  /**
   * Handler created with the activity on its thread, used to move sync and exit callbacks onto
   * that thread.
   */
  final Handler handler = new Handler();

  /**
   * False until restoreViewState has bound the three editor views; bindView2 uses it so the
   * editors are bound once per edit session, and resetState clears it.
   */
  private boolean editHeaderShown = false;
  /**
   * Container used only as the parent when inflating the editor views, so their layout params come
   * from the editable container layout.
   */
  ViewGroup editHeaderView = null;
  /**
   * Id of the view that had focus and its cursor position, read from saved state and applied once
   * by restoreViewState.
   */
  private int lastPosition = 0;
  private int lastOffset = 0;

  ViewGroup detailsView = null;
  /**
   * Worker ids as loaded, joined with commas; comparing it with the current tag list of whoView
   * tells hasAnyData and saveJobItem whether the worker choice changed.
   */
  private String currentTag = null;
  private TextView whoText = null;
  private TextView tagsText = null;
  private ViewGroup detailsGroup = null;
  
  /**
   * Open picker dialogs are kept so a rebind can point them at the newly bound text view.
   */
  private WorkerPickerDialog whoDialog = null;
  private TagSelectDialog tagsDialog = null;

  /**
   * Opens the worker picker on the clicked text view for the current owner; when jobExists is
   * false a toast is shown instead.
   */
  View.OnClickListener whoClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (!jobExists) { AppUtils.showNoChangesToast(context5); return; }
      whoDialog = new WorkerPickerDialog(context5, (TextView)v, "JobItemWho", true, ownerId);
      whoDialog.show();
    }
  };

  /**
   * Opens the tag picker on the clicked text view for the current owner; when jobExists is false a
   * toast is shown instead.
   */
  View.OnClickListener tagsClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (!jobExists) { AppUtils.showNoChangesToast(context5); return; }
      tagsDialog = new TagSelectDialog(context5, (TextView)v, "JobItemTags", ownerId);
      tagsDialog.show();
    }
  };

  /**
   * Job editor holding the description checklist and the camera, recorder and files views;
   * ensureWhatView inflates it and resetState drops it.
   */
  ViewGroup jobView = null;

  /**
   * Description as loaded into the editor; saveJobItem refreshes the entity's events only when the
   * saved description differs, and it is kept across recreation.
   */
  private String descriptionText2 = null;
  private etbAutoCompleteTextView descriptionEdit = null;
  private CheckListView descriptionCheckList = null;

  // Camera / Recorder / Files wiring (shared across item types)

  com.belvemex.onthejob.view.OnTakePictureListener cameraListener = new com.belvemex.onthejob.view.OnTakePictureListener() {
    // The first picture of a new item reserves an item id through initNewItemId; deleting a
    // picture saves and rebuilds the layout once the camera reports no pictures left.
    @Override
    public void onBeforeTakePicture() {
      initNewItemId();
    }
    @Override
    public void onPictureDeleted() {
      finishPictureCapture(cameraView.hasPictures());
    }
  };

  /**
   * Starting a recording reserves an id like the camera; stopping shows the media views and
   * requests a sync; deleting a segment saves and rebuilds when isRecording reports false.
   */
  etbRecorder.RecordListener recorderListener = new etbRecorder.RecordListener() {
    @Override
    public void onRecordStarted() {
      initNewItemId();
    }
    @Override
    public void onRecordStopped() {
      ensureCameraReady();
    }
    @Override
    public void onSegmentDeleted() {
      finishPictureCapture(recorderView.isRecording());
    }
  };

  /**
   * canAttachFiles also saves and rebuilds when the files view holds no files, and always allows
   * attaching; onExpandedChanged stores the new state in attachPublic and passes it to the view
   * only when it changed.
   */
  etbFiles.FileAttachListener filesListener = new etbFiles.FileAttachListener() {
    @Override
    public void onAttachRequested() {
      initNewItemId();
    }
    @Override
    public void onFilesUpdated() {
      ensureCameraReady();
      if (filesView != null) filesView.refresh();
    }
    @Override
    public boolean canAttachFiles() {
      finishPictureCapture(filesView.hasFiles());
      return true;
    }
    @Override
    public void onExpandedChanged(long fileId, boolean expanded) {
      if (attachPublic != expanded) {
        attachPublic = expanded;
        if (filesView != null) filesView.setExpanded(expanded);
      }
    }
  };

  /**
   * Finance editor with the six money fields, inflated by ensureFinanceView and dropped by
   * resetState.
   */
  ViewGroup financeView = null;
  /**
   * focusListener does nothing while this is false.
   */
  private boolean financeVisible = true;
  /**
   * Toggled by the Finance tag while editing; adds one extra row to every strip section that is
   * not collapsed and changes the Finance add hint. Saved across recreation.
   */
  private boolean financeHintShown = false;

  /** Reformats a money field when it loses focus and selects its text when it gains focus. */
  View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      // No reformatting while the job is locked or the money fields are hidden.
      if (!jobExists || !financeVisible) { return; }

      getCurrentFocus();

      EditText edittext = (EditText) v;
      String text = edittext.getText().toString();
      long value = CurrencyFormat.parseMoney(text);
      String result = text;
      // Only losing focus reformats the text, e.g. a typed value is replaced by
      // formatMoney(parseMoney(text)) when the user leaves the field.
      if ((hasFocus && value == 0) || hasFocus) {
        // don't re-format if getting focus, for aesthetics
      } else {
        result = CurrencyFormat.formatMoney(value);
      }

      // The watchers come off while the text is replaced, so reformatting does not start a
      // recalculation.
      if (!TextUtils.equals(result, text)) {
        removeWatchers();
        edittext.setText(result);
        attachWatchers();
      }

      // Select text when we get focus so user can enter a new value without
      // deleting the old one. Keyboard will come up, after which user can use
      // back button to hide it and view entire value.
      if (hasFocus) { edittext.selectAll(); }

      // Stores each field's parsed value in its tag; a later quantity change reads these tags as
      // the values before the edit.
      tagFinanceValues();
    }
  };

  /**
   * Attached to rateField by attachWatchers; a unit cost edit recomputes the cost total and the
   * profit.
   */
  TextWatcher quantityWatcher = new TextWatcher() {
    @Override public void afterTextChanged(Editable s) { }
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      recalculateFinance(rateField);
    }
  };

  /**
   * Attached to taxField; a unit charge edit recomputes the charge total and the profit.
   */
  TextWatcher taxWatcher = new TextWatcher() {
    @Override public void afterTextChanged(Editable s) { }
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      recalculateFinance(taxField);
    }
  };

  /**
   * Attached to qtyEdit; a quantity edit recomputes totals or unit values from the tagged values.
   */
  TextWatcher amountWatcher = new TextWatcher() {
    @Override public void afterTextChanged(Editable s) { }
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      recalculateFinance(qtyEdit);
    }
  };

  /**
   * Attached to amountField; a cost total edit derives the unit cost back from the quantity.
   */
  TextWatcher discountWatcher = new TextWatcher() {
    @Override public void afterTextChanged(Editable s) { }
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      recalculateFinance(amountField);
    }
  };

  /**
   * Attached to discountField; a charge total edit derives the unit charge back from the quantity.
   */
  TextWatcher totalChargeWatcher = new TextWatcher() {
    @Override public void afterTextChanged(Editable s) { }
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      recalculateFinance(discountField);
    }
  };

  /**
   * Attached to profitEdit; a profit edit sets the charge total to profit plus cost total and
   * derives the unit charge.
   */
  TextWatcher profitWatcher = new TextWatcher() {
    @Override public void afterTextChanged(Editable s) { }
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      recalculateFinance(profitEdit);
    }
  };

  /**
   * Money fields bound in bindFinanceFields: qtyEdit is the quantity, rateField the unit cost,
   * amountField the cost total, taxField the unit charge, discountField the charge total and
   * profitEdit the profit; each value is a long converted through CurrencyFormat.
   */
  private EditText qtyEdit;
  private EditText rateField;
  private EditText amountField;
  private EditText taxField;
  private EditText discountField;
  private EditText profitEdit;

  /**
   * Receives the choices of the menu built in showAddMenu, where each section entry's command is
   * its jobSectionConfigs index plus one.
   */
  ContextMenu2.ActionListener jobItemListener = new ContextMenu2.ActionListener() {
    @Override
    public void onItemSelected(Context context, int command, long rowId, long itemId2, long itemId3, String data) {
      // Command 10001 (Customize) opens the section preferences and 10002 does nothing; any
      // other positive command is treated as a 1-based navigation index and shifted to 0-based.
      switch (command) {
        case 10001:
          openPreferences();
          break;
        case 10002:
          break;
        default:
          if (command > 0) { scheduleNavigation(command-1); }
          break;
      }
    }
  };

  /**
   * Tracks list scroll state so media in rows bound during a fling are loaded only once the list
   * settles.
   */
  AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      if (DEBUG2) Log.w("onScrollStateChanged", "scrollState: " + scrollState);
      // Only the change from a moving state to idle loads the media deferred while scrolling.
      if ((AbstractJobItemsActivity.this.scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)) {
        stopListMedia(view);
      }
      AbstractJobItemsActivity.this.scrollState = scrollState;
      atBottom = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
  };

  /**
   * Hides the keyboard and saves; screens opened for editing or as a new item then return the ids
   * and close, others drop back to view mode and rebuild.
   */
  View.OnClickListener doneClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      AppUtils.hideKeyboard(context5, pager);
      saveIfNeeded();
      if (editing) {
        returnJobItemResult();
        finish();
      } else {
        setEditMode(false);
        refreshLayout(true);
      }
    }
  };

  /**
   * Opens the add menu, or shows a toast when jobExists is false.
   */
  View.OnClickListener moreClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (!jobExists) { AppUtils.showNoChangesToast(context5); return; }
      showAddMenu();
    }
  };

  /**
   * Reads the intent and decides between view, edit, new item and pick modes, inflates the frame
   * and wires the edit, Done and More buttons; the tabs come from setupPager, and the starting tab
   * is chosen on the first layout pass.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Returns early when isRecreated is set; onResume, onPause and onDestroy make the same check
    // and skip their work.
    if (isRecreated) return;
    savedState = savedInstanceState;
    inflater3 = getLayoutInflater();

    createJob = true;
    // Long text starts expanded when the user preference says so, which also opens the Items rows.
    expandLongText = AppUtils.isJobTextExpandedOnStart(context5);
    if (expandLongText) { expandAllText = true; }

    Intent intent = getIntent();
    action = intent.getAction();
    // Pick mode and its read-only flag come from context action extras; the read-only flag is kept
    // in hasSingleItemType.
    pickMode = intent.getBooleanExtra("etb_extra_context_action_pick_job_item", false);
    hasSingleItemType = intent.getBooleanExtra("etb_extra_context_action_pick_read_only", false);
    phoneNumber = intent.getStringExtra("etb_extra_widget_number");
    contactId = intent.getLongExtra("etb_extra_contact_id", 0);
    jobId = intent.getLongExtra("etb_extra_job_id", 0);
    jobItemId = intent.getLongExtra("etb_extra_job_item_id", 0);
    itemType = getIntent().getIntExtra("etb_extra_job_item_type", 0);
    seqNum = getIntent().getLongExtra("etb_extra_job_item_seq_num", 0);
    indent = getIntent().getIntExtra("etb_extra_job_item_indent", 0);
    calledByParent = getIntent().getBooleanExtra("etb_extra_called_by_parent", false);
    editing = intent.getBooleanExtra("etb_extra_edit_view", false);
    // Edit mode follows the intent's edit flag here; new items and pick mode force it on below.
    hasUnsavedChanges = editing;
    if (DEBUG2) Log.e("etbItemsStripJob", "onCreate(): mJobId: " + jobId + "   mJobItemId: " + jobItemId + "   mAction: " + action);
    // Exposes the current jobExists value to later readers of this intent.
    getIntent().putExtra("etb_extra_is_editable", jobExists);

    if (pickMode) {
      // When a pick with the read-only flag finds no items, a message is shown and the screen
      // closes; setupAborted then makes onResume skip its work.
      if (hasSingleItemType && !JobQueries.hasJobItems(context5, jobId)) {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              finish();
            }
        };
        AppUtils.showMessageDialog(context5, "Select Job Item", "There are no items for this job", listener);
        setupAborted = true;
        return;
      }
      // Pick mode runs with hasUnsavedChanges set, although the button bar stays hidden in pick
      // mode.
      hasUnsavedChanges = true;
    }

    // Any action other than ACTION_EDIT outside pick mode is a new item: it opens in edit mode
    // with jobItemId 0.
    isNewItem = (!pickMode && !Intent.ACTION_EDIT.equals(action));
    if (isNewItem) {
      editing = true;
      hasUnsavedChanges = true;
      addingItem = true;
      jobItemId = 0L;
      // With job context, a new item is linked to the intent's contact when one is given;
      // otherwise jobId is reset so saving creates a new job.
      if (hasJobContext) {
        if (contactId > 0) { linkContact(contactId); } else { jobId = 0L; }
      }
    }
    // Layout is set only after the early returns, so an aborted pick never inflates the screen.
    setContentView(R.layout.etb_items_strip);
    pager = (ViewPager)findViewById(R.id.pager);
    buttonBar = findViewById(R.id.buttons);
    editSwitcher = (ViewSwitcher) findViewById(R.id.fabEditButtonSwitcher);
    View fabEdit = findViewById(R.id.fab_edit);
    // Pick mode has no edit button; otherwise the button enters edit mode and rebuilds.
    if (pickMode) {
      fabEdit.setVisibility(View.GONE);
    } else {
      fabEdit.setVisibility(View.VISIBLE);
      fabEdit.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          setEditMode(true);
          refreshLayout(true);
        }
      });
    }
    findViewById(R.id.btnDone).setOnClickListener(doneClickListener);
    findViewById(R.id.btnMore).setOnClickListener(moreClickListener);


    // Saved ids replace the intent's ids; the rest of the saved state is restored only when
    // calledByHistory is false.
    if (savedInstanceState != null) {
      contactId = savedInstanceState.getLong("mContactId");
      jobId = savedInstanceState.getLong("mJobId");
      jobItemId = savedInstanceState.getLong("mJobItemId");
      if (!calledByHistory) {
        descriptionText2 = savedInstanceState.getString("mKeepDescription");
        newItemId = savedInstanceState.getLong("mNextJobItemId");
        hasUnsavedChanges = savedInstanceState.getBoolean("mIsEditMode");
        expandAllText = savedInstanceState.getBoolean("mItemsExpanded");
        showSmsSection = savedInstanceState.getBoolean("mShowSmsSection");
        financeHintShown = savedInstanceState.getBoolean("mShowEmptyFinanceSection");
        pendingHistory = savedInstanceState.getBoolean("mHelpShowing");
        // Stashes editor view states, worker and tag ids and the focus position, applied later by
        // restoreViewState.
        readSavedState(savedInstanceState);
      }
    }

    // Screens starting in edit mode show the edit theme and the button bar at once.
    if (hasUnsavedChanges) updateViewSwitch(true);
    buttonBar.setVisibility(hasUnsavedChanges && !pickMode ? View.VISIBLE : View.GONE);

    // The first layout pass picks the starting tab: a history tab position from the intent first,
    // then the saved pager position, then a named section; with none of these only the edit
    // switcher is set.
    pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        if (layoutDone) return;
        layoutDone = true;

        int tabPos = -1;
        String tabKey = null;
        if (getIntent().hasExtra("etb_extra_history_tab_position")) {
          tabPos = getIntent().getIntExtra("etb_extra_history_tab_position", 0);
          // The extra is removed unless isRecreated is set, so the history position is applied
          // only once.
          if (!isRecreated) { getIntent().removeExtra("etb_extra_history_tab_position"); }
        } else if (savedInstanceState != null && savedInstanceState.containsKey("mPagerCurrentItem")) {
          tabPos = savedInstanceState.getInt("mPagerCurrentItem");
        } else {
          tabKey = getIntent().getStringExtra("etb_extra_job_item_goto_section");
        }
        if (tabPos >= 0) {
          // Clamped to the last page, e.g. a saved position 5 with 3 tabs selects page 2.
          final int page = (tabPos >= pager.getAdapter().getCount()) ? (pager.getAdapter().getCount() - 1) : tabPos;
          pager.setCurrentItem(page, false);
        } else if (tabKey != null) {
          pagerAdapter2.selectTab(tabKey, false);
        } else {
          // Same rule as onPageSelected below, applied to the page shown at start.
          int safeItem = (!hasUnsavedChanges && pagerAdapter2.chatTabIndex != pager.getCurrentItem()) ? 0 : 1;
          editSwitcher.setDisplayedChild(safeItem);
        }
      }
    });

    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
      // The switcher shows child 1 while editing or on the chat tab, e.g. view mode on the chat
      // tab gives 1 and on any other tab 0; the tab indicator is redrawn to update its counts.
      @Override public void onPageSelected(int position) {
        int safeItem = (!hasUnsavedChanges && pagerAdapter2.chatTabIndex != position) ? 0 : 1;
        if (editSwitcher.getDisplayedChild() != safeItem) editSwitcher.setDisplayedChild(safeItem);
        tabIndicator.notifyDataSetChanged();
      }
      @Override public void onPageScrollStateChanged(int state) {
      }
    });
    // Whether the Items filter menu starts open comes from a preference that the filter icon
    // writes back.
    filtersVisible = PreferenceManager.getDefaultSharedPreferences(context5).getBoolean("preferences_show_item_actions_onstart", false);
  }

  /**
   * Builds tab titles and section infos, then the pager adapter; sections must already be filled,
   * because TabPagerAdapter's constructor builds the tab list from it.
   */
  protected void setupPager(boolean showAdd) {
    sectionNames = etbPrefsJobSections.loadTabTitles(context5, showAdd);
    sectionConfigs = etbPrefsJobSections.buildSectionInfos(showAdd);
    pagerAdapter2 = new TabPagerAdapter();
    // Every page stays alive because the offscreen limit equals the number of section names, so
    // strips keep their state across tab changes.
    pager.setOffscreenPageLimit(sectionNames.size());
    pager.setAdapter(pagerAdapter2);
    // The same adapter is also stored in the inherited pagerAdapter field.
    pagerAdapter = pagerAdapter2;
    tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);
    tabIndicator.setViewPager(pager);
    tabIndicator.setBackgroundResource(hasUnsavedChanges ? R.color.etbColorEdit : R.color.etbColorPrimary);
  }

  /**
   * Rebinds the Job editor's media to the saved item, or to the reserved newItemId for an item not
   * saved yet, so files added while paused show up; then registers the chat refresh listener that
   * onPause removes.
   */
  @Override
  public void onResume() {
    super.onResume();
    if (isRecreated) return;
    if (setupAborted) return;
    // jobView is null until the Job editor has been bound, and then the media views exist.
    if (jobView != null) {
      if (jobItemId != 0) {
        cameraView.loadPictures(PICTURES_DIR, jobItemId, bitmapCache, true);
        recorderView.setRecordingPath(VOICE_DIR, jobItemId, false);
        filesView.bindWithFlags(FILES_DIR, "tbtJobItems", jobItemId, attachPublic, false);
      } else if (newItemId != 0) {
        cameraView.loadPictures(PICTURES_DIR, newItemId, bitmapCache, true);
        recorderView.setRecordingPath(VOICE_DIR, newItemId, false);
        filesView.bindWithFlags(FILES_DIR, "tbtJobItems", newItemId, attachPublic, false);
      }
    }
    registerChatRefresh();
  }

  /**
   * Flushes child item changes, saves edits once the Job editor exists, resets the recorder when
   * the activity is finishing, and clears the exit listener set in onResume.
   */
  @Override
  public void onPause() {
    super.onPause();
    if (isRecreated) return;
    if (changeListener != null) changeListener.saveChanges();
    // cameraView is set only after bindWhatView ran, so this also checks that the editors exist
    // before hasAnyData reads them.
    if (hasUnsavedChanges && cameraView != null) {
      saveIfNeeded();
    }
    if (isFinishing()) {
      rebuildDrawerItems();
    }
    etbApplication.setExitListener(null);
  }

  /**
   * In edit mode back acts like Done, so edits are saved and the result returned; pick mode and
   * view mode go back normally.
   */
  @Override
  public void onBackPressed() {
    if (hasUnsavedChanges && !pickMode) {
      findViewById(R.id.btnDone).performClick();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Keys match those read in onCreate and readSavedState; the pager position is also copied into
   * historyRequestCode.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    savedInstanceState.putLong("mContactId", contactId);
    savedInstanceState.putLong("mJobId", jobId);
    savedInstanceState.putLong("mJobItemId", jobItemId);
    savedInstanceState.putLong("mNextJobItemId", newItemId);
    savedInstanceState.putString("mKeepDescription", descriptionText2);
    savedInstanceState.putBoolean("mItemsExpanded", expandAllText);
    savedInstanceState.putBoolean("mShowSmsSection", showSmsSection);
    savedInstanceState.putBoolean("mShowEmptyFinanceSection", financeHintShown);
    savedInstanceState.putBoolean("mHelpShowing", pendingHistory);
    savedInstanceState.putBoolean("mIsEditMode", hasUnsavedChanges);
    if (pager != null) {
      historyRequestCode = pager.getCurrentItem();
      savedInstanceState.putInt("mPagerCurrentItem", historyRequestCode);
    }
    saveViewState(savedInstanceState);
    if (chatView != null) { chatView.saveState(savedInstanceState, true); }
    // Call superclass to save any view hierarchy.
    super.onSaveInstanceState(savedInstanceState);
  }

  /**
   * Releases the recorder, camera and files views after the base class tears down.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (isRecreated) return;
    releaseMedia();
  }

  /**
   * Column-to-view maps for the SimpleCursorAdapter subclasses; most are empty, so the base class
   * binds nothing and each bindView fills its row itself.
   */
  static final String[] manageFromColumns = new String[] { };
  static final int[] manageToViews = new int[] { };

  static final String[] contactFromColumns = new String[] { "tbcnAndroidDisplayName" };
  static final int[] contactToViews = new int[] { R.id.mediumFontText };
  static final String[] blankStrings = new String[] { };
  static final int[] blankInts = new int[] { };
  static final String[] blankKeys = new String[] { };
  static final int[] blankIds = new int[] { };
  static final String[] blankTexts = new String[] { };
  static final int[] blankRefs = new int[] { };

  static final String[] noteFromColumns = new String[] { "tbntTextNote" };
  static final int[] linkIds = new int[] { R.id.text2link };

  static final String[] noKeys = new String[] { };
  static final int[] noRefs = new int[] { };

  static final String[] scheduleFromColumns = new String[] { "tbscWho" };
  static final int[] scheduleToIds = new int[] { R.id.text4 };
  static final String[] noLabels = new String[] { };
  static final int[] noLabelIds = new int[] { };

  static final String[] actionFromColumns = new String[] { };
  static final int[] actionToIds = new int[] { };

  static final String[] financeFromColumns = new String[] { };
  static final int[] financeToIds = new int[] { };

  static final String[] noTags = new String[] { };
  static final int[] noTagIds = new int[] { };

  private int titleColorAttr;
  private int statusColorAttr;

  private int bodyMinLines = 2;
  private int rowHeight;
  private int rowPadding;
  private int iconSize;
  private int textColor;
  private int hintColor;
  private int dividerColor;
  
  /**
   * Whether the Items filter menu is open; it starts from a preference and onActionClick writes
   * each toggle back.
   */
  private boolean filtersVisible = false;

  /**
   * Row holder stored as a row view's tag. createRowView sets many fields in pairs that name the
   * same view, e.g. label3 and text1, so adapters use either name; fields it does not set stay
   * null, and header views get an empty holder.
   */
  protected static class ItemViewHolder {
    TextView articleTitle;
    TextView articleDescription;
    TextView payer;
    ViewGroup actionsContainer;
    TextView noteText;
    TextView amountText;
    TextView dateView;
    TextView priorityView;
    ViewGroup buttonGroup;
    ViewGroup rightGroup;
    TextView costView;
    ViewGroup bodyGroup;
    ViewGroup chargeRow;
    ViewGroup recorderContainer;
    ViewGroup cameraContainer;
    ImageView leftIcon;
    ImageView rightIcon;
    ViewGroup fileContainer;
    ImageView actionIcon;
    CheckBox checkBox;
    View headerView;
    View footerView;
    View topDivider;
    String itemType;
    Long itemId;
    TextView label1;
    TextView value1;
    TextView label2;
    TextView value2;
    TextView label3;
    TextView value3;
    TextView label4;
    TextView value4;
    View bottomDivider;
    ViewGroup alarmContainer;
    View divider2;
    ViewGroup attachmentContainer;
    TextView label5;
    TextView value5;
    TextView label6;
    TextView value6;
    ViewGroup extraGroup;
    TextView label7;
    TextView value7;
    TextView label8;
    TextView value8;
    ViewGroup detailsContainer;
    TextView amountView;
    /**
     * Set to true on header holders by fillHeader; stopChildMedia skips such holders, and
     * gotoEditableSection uses it to choose the row's bottom or top as scroll offset.
     */
    boolean expanded = false;
        TextView textView;
        TextView subtitleView;
        TextView costLabel;
        TextView countView;
        TextView addressText;
        TextView badgeView;
        TextView amountView2;
        ViewGroup rightContainer;

        TextView valueView;
        ViewGroup iconGroup;
        TextView timeView;
        TextView priceView;
        TextView alignView;
        TextView  labelView;
        TextView labelSub;
        ImageView statusIcon;
        TextView amountName;
        TextView pdfInfo;
        ImageView rightActionIcon;
        ViewGroup rightActionsContainer;
        ViewGroup buttonsContainer;
        View headerDivider;
        TextView counterTV;
        TextView subjectView;
        View footer;
        TextView titleView;
        TextView whoView;
        TextView tagsView;
        ViewGroup headerContainer;
        ViewGroup whoContainer;
        ViewGroup tagsContainer;
        View separator;
		ViewGroup checkContainer;
		TextView row3Value;
		TextView row3Note;
		TextView row3Extra;
		ViewGroup row4Group;
		TextView row4Label;
		TextView row4Value;
		TextView row4Note;
		TextView row4Extra;
		ViewGroup footerGroup;
		ImageView iconView;
		ViewGroup actionGroup;
		View headerDivider2;
		View headerDivider3;
		TextView titleText;
		TextView subtitleText;
		TextView descriptionText;
		TextView dateText;
		TextView timeText;
		TextView statusText;
		ViewGroup row1Group;
		TextView row1Label;
		TextView row1Value;
		TextView row1Note;
		TextView row1Extra;
		ViewGroup row2Group;
		TextView row2Label;
		TextView row2Value;
		TextView row2Note;
		TextView row2Extra;
		ViewGroup row3Group;
		TextView row3Label;
        TextView largeFontText;
        TextView mediumFontText;
        TextView text1;
        TextView text2;
        TextView text2link;
        TextView text3;
        TextView smsReceivedText;
        TextView smsSentText;
        View divider1;
        ViewGroup customFieldsContainer;
        ViewGroup halfText3;
        TextView halfText3a;
        TextView halfText3b;
        TextView text4;
        TextView text5;

        ViewGroup promptText1;
        TextView promptText1Title;
        TextView promptText1Text;
        TextView promptText1Text2;
        TextView promptText1Text3;
        ViewGroup promptText2;
        TextView promptText2Title;
        TextView promptText2Text;
        TextView promptText2Text2;
        TextView promptText2Text3;
        ViewGroup promptText3;
        TextView promptText3Title;
        TextView promptText3Text;
        TextView promptText3Text2;
        TextView promptText3Text3;
        ViewGroup promptText4;
        ViewGroup promptText5;
        TextView promptText5Text;
        ViewGroup customLayoutContainer;

        ImageView icon1Image;
        ImageView icon2Image;

        ViewGroup checkboxFrame;
        ImageView checkboxImage;

        View bottomSpacer;
        View divider;
        View sectionDivider;
		TextView statusView, descriptionView, detailView, footerText;
        View sectionHeader;
  }
    /**
     * Set in initViews when at least one of the item's tasks is completed, i.e. taskCount greater
     * than openTaskCount; it shows the Task filter icon and turns the tab count into a fraction.
     */
    protected boolean hasOpenTasks = false;
    /**
     * Task totals from initViews, used by getPageTitle, e.g. 5 tasks with 2 completed give
     * openTaskCount 3.
     */
    protected int taskCount;
    protected int openTaskCount;
    /**
     * Task filter: while true the task query keeps incomplete tasks plus the ones toggled this
     * session; the Task filter icon flips it.
     */
    protected boolean autoSave = true;

    /**
     * Tag ids and worker ids read from saved state, applied once by restoreViewState.
     */
    private long[] expandedIds;
    private long[] childIds;
    /**
     * Details editor with the worker and tag pickers and the custom fields, inflated by
     * ensureDetailsView.
     */
    ViewGroup manageView = null;

    /**
     * Date, all-day flag and actual flag of one end of a schedule row, filled by bindDateRange.
     */
    static private class CursorState {
        long date;
        boolean allDay;
        boolean actual;

        public CursorState () {
            this.date = 0;
            this.allDay = false;
            this.actual = false;
        }
		long time = 0;
    }

    /**
     * Registers a shutdown callback that posts two tasks to the UI thread: refresh the chat when
     * the activity is resumed, and react to sync by closing when the job or item was deleted,
     * otherwise reloading.
     */
    protected void openStartupScreen () {
        etbApplication.setShutdownCallback(new etbApplication.ShutdownCallback() {
            @Override
            public void onRelease() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (chatView != null && lifecycleState == BaseActivity.LifecycleState.POST_RESUMED) {
                            chatView.refreshChat();
                        }
                    }
                });
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            boolean needsRefresh = false;
                            // A deleted job or item closes the form after a message, since nothing
                            // is left to show.
                            if (jobId > 0 && !JobQueries.jobExists(database, jobId)) {
                                AppUtils.showMessageDialog(context5, "Job Deleted", "The entire job has been deleted via sync.\n\nThe form will now close.", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                            } else if (jobItemId > 0 && !JobQueries.hasJobItem(database, jobItemId)) {
                                AppUtils.showMessageDialog(context5, "Job Item Deleted", "The entire job item has been deleted via sync.\n\nThe form will now close.", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                            } else {
                                // While editing, reload only if the item row changed since this
                                // screen's last save or openJobList reports changed media; the
                                // user is told before the reload.
                                if (hasUnsavedChanges) {
                                    String idSelection = "_id = " + jobItemId;
                                    // The item's current sync time, compared with the value
                                    // refreshSyncTime stored after the last save.
                                    long itemChanged = JobQueries.queryLong(database, "tbtJobItems", "_syncTimeChanged", idSelection, 0L);
                                    if (itemChanged != lastItemId || openJobList()) {
                                        lastItemId = itemChanged;
                                        rebuildDrawerItems();
                                        AppUtils.showMessageDialog(context5, "Form Data Updated", "This form data has changed via sync.\n\nThe form will now reload with synced data.", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                etbTaskList.loadCompletionStates(database, priceByItem);
                                                isStartupActivity();
                                                refreshLayout(false);
                                                releaseMedia();
                                            }
                                        });
                                        // Returns so the immediate reload below is skipped; the
                                        // dialog's button runs it instead.
                                        return;
                                    }
                                } else {
                                    // In view mode the screen always reloads, since nothing
                                    // entered can be lost.
                                    needsRefresh = true;
                                }

                                if (needsRefresh) {
                                    etbTaskList.loadCompletionStates(database, priceByItem);
                                    isStartupActivity();
                                    refreshLayout(false);
                                    releaseMedia();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Registers an exit listener that refreshes the chat on the UI thread; onPause removes it.
     */
    private void registerChatRefresh () {
        etbApplication.setExitListener(new etbApplication.ExitListener() {
            @Override
            public void onExit() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (chatView != null) {
                                chatView.refreshChat();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Creates the Schedule and Task adapters for the current item and counts its tasks; an unsaved
     * item (id 0) queries id -1, so both lists come back empty.
     */
    protected void initViews () {
        String where = "tbscJobItemId = "+(jobItemId>0?jobItemId:-1);
        Cursor scheduleCursor = database.query("tbtSchedule", null, where, null,
                                            null, null, "tbscDisplayStartDate, _id");
        adapters.put("Schedule", new ScheduleItemAdapter(this, scheduleCursor));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context5);
        String taskWhere = "tbtsJobItemId = "+(jobItemId>0?jobItemId:-1);
        where = taskWhere;
        // With the task filter on, keeps incomplete tasks plus tasks toggled this session, e.g.
        // ids 12 and 15 give " AND (tbtsCompleted=0 OR _id IN (12,15))".
        if (autoSave) {
            where += " AND (tbtsCompleted=0" + (priceByItem.size() > 0 ? " OR _id IN (" + TextUtils.join(",", priceByItem.keySet()) + ")" : "") + ")";
        }
        String orderBy = etbDashTasks.getSortOrder(prefs);

        Cursor taskCursor = database.query("tbvTasksTasks", null, where, null,
                null, null, orderBy);

        adapters.put("Task", new TaskItemAdapter(this, taskCursor));

        hasOpenTasks = false;
        openTaskCount = 0;
        taskCount = 0;

        if (jobItemId > 0) {
            // counts all tasks of the item, completed ones included
            String query = "SELECT tbtsJobItemId, COUNT(_id), SUM(tbtsCompleted) FROM tbvTasksTasks WHERE "+taskWhere+" GROUP BY tbtsJobItemId";
            Cursor completedCursor = database.rawQuery(query, null);
            // With 5 tasks of which 2 are completed, taskCount is 5, openTaskCount 3 and
            // hasOpenTasks true; with no rows all three stay at their reset values.
            if (completedCursor.moveToFirst()) {
                taskCount = completedCursor.getInt(1);
                openTaskCount = taskCount - completedCursor.getInt(2);
                hasOpenTasks = taskCount > openTaskCount;
            }
            completedCursor.close();
        }
    }

    /**
     * Stores the row id in the holder for click handlers, and on the cursor's last row hides the
     * divider and shows the footer spacer instead.
     */
    private void bindRowSeparators(View view, ItemViewHolder holder, Cursor cursor, Long itemId) {
        holder.itemId = itemId;
        boolean isEnd = cursor.isLast();
        holder.bottomDivider.setVisibility(isEnd ? View.INVISIBLE : View.VISIBLE);
        holder.footerView.setVisibility(isEnd ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Runs a section's add or edit action by section name. Several actions save pending edits
     * first, so jobItemId is current before another screen opens; Finance while editing only
     * toggles the finance hint row.
     */
    private void onTagClicked(View view, String tag) {
        if (tag.equals("Manage")) {
            gotoEditableSection(view, "Manage");
        }
        else if (tag.equals("Contact")) {
            showWhoMenu(0L);
        }
        else if (tag.equals("Job")) {
            gotoEditableSection(view, "Job");
        }
        else if (tag.equals("Location")) {
            if (hasUnsavedChanges) {
                saveIfNeeded();
            }
            showWhereMenu(0L);
        }
        else if (tag.equals("Event")) {
            if (hasUnsavedChanges) {
                saveIfNeeded();
            }
            showWhenMenu(0L);
        }
        else if (tag.equals("Note")) {
            if (hasUnsavedChanges) {
                saveIfNeeded();
            }
            createNote();
        }
        else if (tag.equals("Time")) {
            if (hasUnsavedChanges) {
                saveIfNeeded();
            }
            openTimeActivity(jobItemId);
        }
        else if (tag.equals("Schedule")) {
            if (hasUnsavedChanges) {
                saveIfNeeded();
            }
            openSchedule(jobItemId);
        }
        else if (tag.equals("Task")) {
            if (hasUnsavedChanges) {
                saveIfNeeded();
            }
            createTask(jobItemId);
        }
        else if (tag.equals("ActionNote")) {
            if (hasUnsavedChanges) {
                saveIfNeeded();
            }
            createReminder(jobItemId);
        }
        else if (tag.equals("Finance")) {
            if (hasUnsavedChanges) {
                // Toggles the extra finance hint row and redraws only the current strip.
                financeHintShown = !financeHintShown;
                pagerAdapter2.refreshCurrent();
            }
            else {
                gotoEditableSection(view, "Finance");
            }
        }
        else if (tag.equals("Items")) {
            // The Items action needs the tree model; without it nothing happens.
            if (changeListener != null) {
                if (hasUnsavedChanges) {
                    saveIfNeeded();
                }
                changeListener.addNewItem();
            }
        }
        else if (tag.equals("sms")) {
            sendSmsTo(descriptionText);
        }
    }

    /**
     * Fills the Manage row body with label and value rows: workers unless empty or "<Me>", tags,
     * custom field values from tbjiTitle, and with job context the owner company at the top and
     * the creator when different from the owner. Returns whether any row was added.
     */
    private boolean bindUserFields(Context context, Cursor c, ItemViewHolder holder) {
        boolean hasFields = false;
        holder.bodyGroup.setVisibility(View.VISIBLE);

        String who = c.getString(c.getColumnIndexOrThrow("tbjiWho"));

        if (who != null) {
            who = who.trim();
        }

        if (!TextUtils.isEmpty(who) && !"<Me>".equals(who)) {

            hasFields = true;

            //add who as first field
            ViewGroup container = (ViewGroup)inflater3.inflate(R.layout.etb_items_strip_list_item_user_field, holder.bodyGroup, false);

            // Gives the row a resource id looked up by name at run time.
            container.setId(context.getResources().getIdentifier("etbJobItemLaborContainer", "id", context.getPackageName()));

            ((TextView)container.findViewById(R.id.label)).setText(hasJobContext ? "Job owner:" : "Assigned To:");
            TextView valueView = (TextView)container.findViewById(R.id.text);

            if (expandLongText) {
                // Same line limit that maxTextLines uses for expanded text.
                valueView.setMaxLines(10000);
            }

            valueView.setText(who);

            holder.bodyGroup.addView(container);
        }

        String tag = c.getString(c.getColumnIndexOrThrow("tbjiTags"));

        if (tag != null) {
            tag = tag.trim();
        }

        if (!TextUtils.isEmpty(tag)) {

            hasFields = true;

            ViewGroup container = (ViewGroup)inflater3.inflate(R.layout.etb_items_strip_list_item_user_field, holder.bodyGroup, false);

            container.setId(context.getResources().getIdentifier("etbJobItemTagsContainer", "id", context.getPackageName()));

            ((TextView)container.findViewById(R.id.label)).setText("Labels:");
            TextView valueView = (TextView)container.findViewById(R.id.text);

            if (expandLongText) {
                valueView.setMaxLines(10000);
            }

            valueView.setText(tag);

            holder.bodyGroup.addView(container);
        }

        String title = c.getString(c.getColumnIndex("tbjiTitle"));

        etbPrefsJobSectionFields.displayFieldValues(context5, fieldDefs, holder.bodyGroup, title, expandLongText);

        // Also counts rows that displayFieldValues added for custom fields.
        hasFields |= (holder.bodyGroup.getChildCount() > 0);

        if (hasJobContext) {
            long contactId = c.getLong(c.getColumnIndexOrThrow("_syncOwnerContactId"));
            if (contactId > 0) {
                String contactName = ContactSync.getContactNameForSetup(database, Long.valueOf(contactId));
                if (!TextUtils.isEmpty(contactName)) {
                    ViewGroup container = (ViewGroup) inflater3.inflate(R.layout.etb_items_strip_list_item_user_field, holder.bodyGroup, false);

                    TextView labelView = (TextView)container.findViewById(R.id.label);
                    labelView.setText("Company/Account:");
                    labelView.setTypeface(null, Typeface.BOLD);
                    TextView valueView = (TextView)container.findViewById(R.id.text);
                    valueView.setText(contactName);
                    valueView.setTypeface(null, Typeface.BOLD);
                    valueView.setTextColor(context.getResources().getColor(R.color.etbColorPrimary));

                    // Added at index 0, so the company row sits above the worker row.
                    holder.bodyGroup.addView(container, 0);
                }
            }

            long creatorId = c.getLong(c.getColumnIndexOrThrow("_syncCreatorContactId"));
            // The creator row is skipped when the creator is also the owner contact.
            if (creatorId > 0 && creatorId != contactId) {
                String contactName = ContactSync.getContactNameForSetup(database, Long.valueOf(creatorId));
                if (!TextUtils.isEmpty(contactName)) {
                    ViewGroup container = (ViewGroup) inflater3.inflate(R.layout.etb_items_strip_list_item_user_field, holder.bodyGroup, false);

                    ((TextView)container.findViewById(R.id.label)).setText("Job created by:");
                    TextView valueView = (TextView)container.findViewById(R.id.text);
                    valueView.setText(contactName);
                    valueView.setTextColor(context.getResources().getColor(R.color.etbColorPrimary));
                    holder.bodyGroup.addView(container);
                }
            }
        }

        return hasFields;
    }

    /**
     * Fills the Job row: the description rendered through CheckListView, then thumbnails,
     * recordings and files when both the row flags and files on disk say so. Returns whether
     * anything was shown.
     */
    private boolean bindDescriptionAndAttachments (Context context, Cursor c, ItemViewHolder holder) {
        boolean attached = false;
        Long itemId = c.getLong(c.getColumnIndex("_id"));

        String description = c.getString(c.getColumnIndexOrThrow("tbjiDescription"));

        if (description != null) {
            holder.label5.setText(CheckListView.toImageSpans(CheckListView.formatData(description, true, CheckListView.ExportFormat.CODE)));
            holder.label5.setVisibility(View.VISIBLE);
            attached = true;
        }

        if (c.getInt(c.getColumnIndexOrThrow("tbjiHasPictures")) == 1) {
            // A read-only camera strip per row; it uses the shared bitmap cache.
            etbCamera camera = new etbCamera((Activity) context5, true, 65);

            if (camera.loadPictures(PICTURES_DIR, itemId, bitmapCache, false)) {

                if (atBottom) {
                    camera.updateGallery();
                }
                else {
                    // While scrolling, the view is tagged instead of loaded; stopChildMedia loads
                    // it when the list stops and clears the tag.
                    camera.setTag(this);
                }

                holder.cameraContainer.addView(camera);
                holder.cameraContainer.setVisibility(View.VISIBLE);

                attached = true;
            }
        }

        if (c.getInt(c.getColumnIndexOrThrow("tbjiHasVoice")) == 1) {
            if (etbRecorder.hasFilesFor(VOICE_DIR, itemId, context5)) {
                etbRecorder ter = new etbRecorder((Activity) context5, true);

                if (atBottom) {
                    ter.setRecordingPath(VOICE_DIR, itemId, false);
                }
                else {
                    ter.setTag(this);
                }

                holder.recorderContainer.addView(ter);
                holder.recorderContainer.setVisibility(View.VISIBLE);

                attached = true;
            }
        }

        // Files are gated on tbjiHasPictures too, the flag saveJobItem sets when the item has
        // pictures or files.
        if (c.getInt(c.getColumnIndexOrThrow("tbjiHasPictures")) == 1) {
            if (etbFiles.hasExternalFiles(FILES_DIR, itemId, context5)) {
                etbFiles fv = new etbFiles((Activity) context5);
                fv.bindWithFlags(FILES_DIR, "tbtJobItems", itemId, attachPublic, true);

                // Row files views are read-only: attaching is refused and only the expanded state
                // is kept.
                fv.setOnAttachFileListener(new etbFiles.FileAttachListener() {
                    @Override
                    public void onExpandedChanged(long tag, boolean expanded) {
                        attachPublic = expanded;
                    }

                    @Override
                    public boolean canAttachFiles() {
                        return false;
                    }

                    @Override
                    public void onAttachRequested() {
                    }

                    @Override
                    public void onFilesUpdated() {
                    }
                });

                holder.fileContainer.addView(fv);
                holder.fileContainer.setVisibility(View.VISIBLE);

                attached = true;
            }
        }

        return attached;
    }

    /**
     * Writes the start and finish of a schedule row into two text views: all-day values show the
     * date only, timed values add the time, a date of 0 shows nothing, and actual dates use the
     * header text color.
     */
    private static void bindDateRange (View view, Context context, Cursor c, TextView dateView, TextView countView) {

        CursorState displayStart = new CursorState();
        CursorState displayFinish = new CursorState();

        displayStart.date = c.getLong(c.getColumnIndexOrThrow("tbscDisplayStartDate"));
        long allDay = c.getLong(c.getColumnIndexOrThrow("tbscDisplayStartAllDay"));
        displayStart.allDay = (allDay == 1);
        displayStart.actual = c.getLong(c.getColumnIndexOrThrow("tbscDisplayStartIsActual")) == 1;

        displayFinish.date = c.getLong(c.getColumnIndexOrThrow("tbscDisplayFinishDate"));
        allDay = c.getLong(c.getColumnIndexOrThrow("tbscDisplayFinishAllDay"));
        displayFinish.allDay = (allDay == 1);
        displayFinish.actual = c.getLong(c.getColumnIndexOrThrow("tbscDisplayFinishIsActual")) == 1;

        // An all-day finish date is moved by AppUtils.addToDate with -1 in its first amount before
        // display.
        if (displayFinish.allDay) {
            displayFinish.date = AppUtils.addToDate(displayFinish.date, -1,0,0, null);
        }

        String startText = DateUtils.formatDateTime(context,
                displayStart.date,
                DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_NUMERIC_DATE);

        if (!displayStart.allDay) {
            startText += " " + DateUtils.formatDateTime(context,
                    displayStart.date,
                    DateUtils.FORMAT_SHOW_TIME);
        }

        dateView.setText(displayStart.date == 0 ? null : startText);
        dateView.setTextColor(context.getResources().getColor(displayStart.actual ? R.color.etbScreenHeaderTextColor : R.color.etbSmallText));

        String finishText = DateUtils.formatDateTime(context,
                displayFinish.date,
                DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_NUMERIC_DATE);

        if (!displayFinish.allDay) {
            finishText += " " + DateUtils.formatDateTime(context,
                    displayFinish.date,
                    DateUtils.FORMAT_SHOW_TIME);
        }

        countView.setText(displayFinish.date == 0 ? null : finishText);
        countView.setTextColor(context.getResources().getColor(displayFinish.actual ? R.color.etbScreenHeaderTextColor : R.color.etbSmallText));
    }


    /**
     * Fills the cost and charge panel of a Finance row and returns whether it had anything to
     * show.
     */
    private boolean bindCostTotals(Context context, Cursor c, ItemViewHolder holder) {
        long numUnits = !hasJobContext ? c.getLong(c.getColumnIndex("tbjiUnits")) : 0;
        long costTotal = c.getLong(c.getColumnIndex("tbjiCostTotal"));
        long chargeTotal = c.getLong(c.getColumnIndex("tbjiChargeTotal"));
        long jobCostTotal = hasJobContext ? c.getLong(c.getColumnIndex("jobCost")) : 0;
        long jobChargeTotal = hasJobContext ? c.getLong(c.getColumnIndex("jobCharge")) : 0;

        // The panel shows when any total is nonzero, or without job context when the quantity is
        // nonzero.
        boolean needsCharge = (costTotal != 0 || chargeTotal != 0 || jobCostTotal != 0 || jobChargeTotal != 0 || (!hasJobContext && numUnits != 0));

        if (needsCharge) {

            holder.extraGroup.setVisibility(View.VISIBLE);
            holder.attachmentContainer.setVisibility(View.VISIBLE);

            holder.costLabel.setText("Cost:");
            holder.detailsContainer.setVisibility(View.VISIBLE);
            holder.amountText.setText("Sell:");

            // With job context the columns are job-level, items and total, e.g. job cost 100 with
            // cost total 350 shows 100, 250 and 350.
            if (hasJobContext) {
                holder.amountView2.setText(null);

                holder.value6.setText("Job-level");
                holder.value7.setText("Items");
                holder.value8.setText("Total");

                holder.dateView.setText(CurrencyFormat.formatMoney(jobCostTotal));
                holder.noteText.setText(CurrencyFormat.formatMoney(costTotal - jobCostTotal));
                holder.countView.setText(CurrencyFormat.formatMoney(costTotal));

                holder.costView.setText(CurrencyFormat.formatMoney(jobChargeTotal));
                holder.amountView.setText(CurrencyFormat.formatMoney(chargeTotal - jobChargeTotal));
                holder.addressText.setText(CurrencyFormat.formatMoney(chargeTotal));

                // A nonzero charge also shows the row with charge minus cost, e.g. 500 - 350 =
                // 150.
                if (chargeTotal != 0) {
                    holder.chargeRow.setVisibility(View.VISIBLE);
                    holder.alarmContainer.setVisibility(View.VISIBLE);
                    holder.badgeView.setText(CurrencyFormat.formatMoney(chargeTotal - costTotal));
                }
            }
            else {
                // Without job context only quantity, cost total and charge total are shown.
                holder.amountView2.setText("Qty:");
                holder.value6.setText(CurrencyFormat.formatMoney(numUnits));
                holder.value7.setText(null);
                holder.value8.setText(null);

                holder.dateView.setText(CurrencyFormat.formatMoney(costTotal));
                holder.noteText.setText(null);
                holder.countView.setText(null);

                holder.costView.setText(CurrencyFormat.formatMoney(chargeTotal));
                holder.amountView.setText(null);
                holder.addressText.setText(null);
            }
        }

        return needsCharge;
    }


    /**
     * Drops the three editor views and any pending restore state, so the next strip bind inflates
     * and binds the editors again; the recorder is reset first.
     */
    private void resetState () {
        rebuildDrawerItems();
        editHeaderShown = false;
        manageView = null;
        jobView = null;
        financeView = null;

        lastPosition = 0;
        lastOffset = 0;
        expandedIds = null;
        childIds = null;
    }

    /**
     * Enters or leaves edit mode: sets the flag, drops the editors, swaps the theme and button
     * bar, and lets the subclass update the toolbar titles.
     */
    private void setEditMode(boolean active) {
        hasUnsavedChanges = active;

        resetState();
        updateViewSwitch(active);
        tabIndicator.setBackgroundResource(active ? R.color.etbColorEdit : R.color.etbColorPrimary);
        buttonBar.setVisibility(active ? View.VISIBLE : View.GONE);

        isStartupActivity();
    }

    // Subclasses set the toolbar title and subtitle for the current mode.
    protected abstract void isStartupActivity();

    /**
     * Also swaps the theme and animates the button bar in or out; pagerAdapter2 must already be
     * set, since its chat tab index is read.
     */
    private void updateViewSwitch(boolean showFormView) {
        // the second child is shown while editing or while the chat tab is current
        int viewIndex = (!showFormView && pagerAdapter2.chatTabIndex != pager.getCurrentItem()) ? 0 : 1;
        if (editSwitcher.getDisplayedChild() != viewIndex) {
            editSwitcher.setDisplayedChild(viewIndex);
        }

        if (showFormView) {
            applyEditTheme();
            AppUtils.animateGrowIn(buttonBar, null);
        } else {
            applyPrimaryTheme();
            AppUtils.animateShrinkOut(buttonBar, null);
        }
    }

    private SparseArray<Parcelable> detailsState;
    private SparseArray<Parcelable> pagerStates;
    private SparseArray<Parcelable> financeState;
    private TextView whoView = null;
    private TextView tagsView = null;
    private ViewGroup detailsContainer = null;

    private ViewGroup ensureDetailsViewGroup() {
        return manageView;
    }

    /**
     * Binds the details editor: a company spinner when a new job with job context can choose among
     * several companies, then the worker and tag pickers and the custom field editors for the
     * current owner.
     */
    public void bindEditDetailsView(final View view, final Context context, Cursor cursor) {

        final boolean hasData = cursor != null && cursor.getPosition() >= 0;

        detailsContainer = (ViewGroup) view.findViewById(R.id.etbJobEditDetails);
        // Only a new job with job context may choose its company; with one company or none,
        // ownerId is reset to 0.
        if (hasJobContext && jobId == 0L) {
            final List<JobQueries.CompanyEntry> companies = JobQueries.listCompanies(context);
            if (companies.size() <= 1) {
                // No need to show for just one company
                ownerId = 0L;
            } else {
                // Add new job to a company spinner
                final TextView label = (TextView) inflater3.inflate(R.layout.etb_standard_field_prompt, detailsContainer, false);
                label.setText("Add this new job to Company/Account:");
                detailsContainer.addView(label);
                final Spinner companySpinner = (Spinner) inflater3.inflate(R.layout.etb_custom_spinner, detailsContainer, false);
                AppUtils.populateSpinner(context, companySpinner, companies, ownerId, "Add this new job to Company/Account:");
                companySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Compare previous and selected companies
                        final long selectedOwnerId = companies.get(i).ownerId;
                        if (selectedOwnerId != ownerId) {
                            // Changing company rebuilds the fields, so existing input is confirmed
                            // first; cancelling moves the spinner back to the company matching
                            // ownerId.
                            if (hasAnyData()) {
                                // Ask before discarding entered data
                                AppUtils.showMessageDialog(context5, "Change Company", "You are changing the job's company/account.\nHowever, this action re-initializes the job fields and all entered data will be lost.\n\nDo you want to proceed with the change?", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        switch(i) {
                                            case DialogInterface.BUTTON_POSITIVE :
                                                // Reset owner, reinitialize
                                                ownerId = selectedOwnerId;
                                                refreshLayout(false);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE :
                                                // Revert spinner to original company
                                                for(int index = 0; index < companies.size(); index++) {
                                                    if (companies.get(index).ownerId == ownerId) {
                                                        companySpinner.setSelection(index);
                                                        break;
                                                    }
                                                }
                                                break;
                                        }

                                    }
                                });
                            } else {
                                ownerId = selectedOwnerId;      // Save changed company
                                refreshLayout(false);       // Reinitialize company fields
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {}

                });
                detailsContainer.addView(companySpinner);
            }
        }

        // Worker picker
        whoView = (TextView) view.findViewById(R.id.etbJobItemWho);
        whoView.setOnClickListener(whoClickListener);
        // Set worker tag
        bindWhoField(context5, database, whoView, jobItemId, "JobItemWho",
                "JobItemWho", ownerId);
        whoView.setHint(hasJobContext? "Add job owners" : "Add workers");
        // Baseline of worker ids; hasAnyData and saveJobItem compare the current tag list with it
        // to detect a change.
        currentTag = TextUtils.join(",", (List) whoView.getTag());
        // A picker dialog opened before a rebind is pointed at the new text view.
        if (whoDialog != null) {
            whoDialog.setWhoView(whoView);
        }

        // Load tags from tbxr
        tagsView = (TextView) view.findViewById(R.id.etbJobItemTags);
        tagsView.setOnClickListener(tagsClickListener);
        loadLinkedIds(database, tagsView, jobItemId, "JobItemTags",
                "JobItemTags");
        if (tagsDialog != null) {
            tagsDialog.setTagView(tagsView);
        }

        // Init custom fields
        String titleText = null;
        if (hasData) {
            titleText = cursor.getString(cursor.getColumnIndexOrThrow("tbjiTitle"));
            if (DEBUG2)Log.e("bindEditDetailsView", "Custom data: " + titleText);
        }
        // With job context the job's custom fields are edited, otherwise the item's.
        String prefSection = hasJobContext ? "JobDetails" : "JobItemDetails";

        RecyclerView managePager = pagerAdapter2.getStripList("Manage");

        etbPrefsJobSectionFields.attachFieldViews(this, prefSection, ownerId, detailsContainer, titleText, managePager);

    }

    /**
     * Loads the worker ids linked to the item (none for an unsaved item), renders them into
     * whoView, and copies the value updateWhoView leaves under the etbWho tag into etbJobItemWho;
     * saveJobItem compares these two tags to see whether that state changed.
     */
    private static void bindWhoField(Context context, SQLiteDatabase database, TextView whoView, Long jobItemId,
                                     String subMaster, String subSlave, Long ownerId) {
        // Load worker list from tbxr
        final List<Long> whoIds = jobItemId != 0 ?
                JobQueries.listJobItemXrefIds(context, database, jobItemId, subMaster, subSlave) : null;

        // Appends list of workers to whoView
        Long whatId = WorkerPickerDialog.findOrCreateWorkerRow(context, database,
                subSlave, ownerId);
        WorkerPickerDialog.updateWhoView(context, database, whoView, whoIds,
                whatId, true);
        whoView.setTag(R.id.etbJobItemWho, (int) (Integer) whoView.getTag(R.id.etbWho));
    }

    /**
     * Collects ids linked to the item through the cross reference view for the given sub names,
     * stores the list as the view's tag and renders it with TagSelectDialog.
     */
    private static void loadLinkedIds(SQLiteDatabase database, TextView view, Long jobItemId, String subMaster, String subSlave) {
        List<Long> linkedIds = new ArrayList<Long>();
        Cursor cursor = database.query("tbvTablesWithXref", null,
                "tbxrMasterName = 'tbtJobItems'" +
                        " AND tbxrMasterId = " + jobItemId.toString() +
                        " AND tbxrMasterSubName = '" + subMaster +
                        "' AND tbxrSlaveSubName = '" + subSlave + "'", null, null, null, null);
        while (cursor.moveToNext()) {
            linkedIds.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        }
        cursor.close();
        view.setTag(linkedIds);
        TagSelectDialog.bindSelection(database, view, linkedIds);
    }

    /**
     * Binds the Job editor from the Job adapter's cursor; nothing happens without that adapter.
     */
    private void bindWhatCursor(ViewGroup group) {

        // Load description from cursor
        Adapter adapter = adapters.get("Job");
        if (adapter != null) {
            Cursor cursor = ((SimpleCursorAdapter) adapter).getCursor();
            bindWhatView(ensureWhatView(0, null, group), context5, cursor);
        }
    }

    /**
     * Returns the cached Job editor, inflating it on first use; the view type tag 10 matches the
     * type getItemViewType gives the Job row while editing.
     */
    private View ensureWhatView(int viewType, View convertView, ViewGroup container) {
        View view = convertView;
        if (convertView == null || jobView == null) {
            // Lazy inflate
            if (jobView == null) {
                jobView = (ViewGroup) inflater3.inflate(R.layout.etb_job_edit_what, editHeaderView, false);
                jobView.setTag(R.id.view_type, 10);
            }
            view = jobView;
        }
        return view;
    }

    /**
     * Binds the description checklist, the autocomplete and the media views; media bind to
     * jobItemId, or to newItemId for an item not yet saved, and stay hidden while they hold
     * nothing.
     */
    public void bindWhatView(final View view, final Context context, final Cursor cursor3) {
        // Load description from cursor
        final boolean hasData = cursor3 != null && cursor3.getPosition() >= 0;
        descriptionEdit =  (etbAutoCompleteTextView) view.findViewById(R.id.etbJobItemDescription);
        descriptionCheckList = (CheckListView) view.findViewById(R.id.etbJobItemCheckList);

        descriptionText2 = null;
        if (hasData) {
            descriptionText2 = cursor3.getString(cursor3.getColumnIndexOrThrow("tbjiDescription"));
        }
        descriptionCheckList.setView(descriptionText2);

        // Fill unique descriptions for autocomplete
        loadDescriptionSuggestions();

        // Show photos
        cameraView = (etbCamera) view.findViewById(R.id.etbCamera);
        cameraView.setOnTakePictureListener(cameraListener);
        cameraView.setVisibility(etbCamera.GONE);

        recorderView = (etbRecorder) view.findViewById(R.id.etbRecorder);
        recorderView.setOnRecordListener(recorderListener);
        recorderView.setVisibility(etbRecorder.GONE);

        filesView = (etbFiles) view.findViewById(R.id.etbFiles);
        filesView.setOnAttachFileListener(filesListener);
        filesView.setVisibility(View.GONE);

        // 0 when the item is new and no media were added yet; the media views then stay hidden
        // until initNewItemId reserves an id.
        final Long justGeneratedId = jobItemId != 0 ? jobItemId : newItemId;
        if (justGeneratedId != 0) {
            // Existing or just generated id
            if (cameraView.loadPictures(PICTURES_DIR, justGeneratedId, bitmapCache, false)) {
                if (atBottom) {
                    cameraView.scrollToLast();
                } else {
                    // A non-null tag marks the gallery for reload by stopEditMedia when scrolling
                    // stops.
                    cameraView.setTag(new Object());
                }
            }
            cameraView.setVisibility(cameraView.hasPictures() ? etbCamera.VISIBLE : etbCamera.GONE);

            if (atBottom) {
                recorderView.setRecordingPath(VOICE_DIR, justGeneratedId, false);
            } else {
                recorderView.setTag(new Object());
            }
            recorderView.setVisibility(etbRecorder.hasFilesFor(VOICE_DIR, justGeneratedId, context5) ? etbRecorder.VISIBLE : etbRecorder.GONE);

            filesView.bindWithFlags(FILES_DIR, "tbtJobItems", justGeneratedId, attachPublic, false);
            filesView.setVisibility(etbFiles.hasExternalFiles(FILES_DIR, justGeneratedId, context5) ? View.VISIBLE : View.GONE);
        }

    }

    private void loadDescriptionSuggestions() {
        // Most recent descriptions of the same item type, excluding this item
        String fromClause = "(SELECT _id, tbjiDescription,tbjiRecDateChanged" +
                " FROM tbtJobItems WHERE tbjiItemType=" + itemType + " AND _id != " + jobItemId +
                " ORDER BY tbjiRecDateChanged DESC LIMIT 50)";
        String colClause = "SELECT MAX(_id) AS _id, tbjiDescription,";
        String colClause2 = "    MAX(tbjiRecDateChanged) AS tbjiRecDateChanged FROM ";
        final String sectionClause = " GROUP BY tbjiDescription ORDER BY tbjiRecDateChanged DESC LIMIT 10";

        final String autoCompleteSql = colClause + colClause2 + fromClause;
        // The inner select keeps the 50 most recently changed items and the clause passed
        // separately groups by description and keeps 10; posted so it runs after the current work
        // on this thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (descriptionEdit != null) {
                    descriptionEdit.initialize((Activity) context5, "tbjiDescription",
                            autoCompleteSql, sectionClause, jobView);
                }
            }
        });
    }

    /**
     * Only resets the recorder view; called from resetState, from onPause when finishing, and from
     * the sync reload path.
     */
    protected void rebuildDrawerItems() {
        if (recorderView != null) {
            recorderView.resetRecording();
        }
    }

    /**
     * Returns true if the files of one of the media views changed on disk since they were listed
     * (e.g. by a sync), and false while any view is not yet bound.
     */
    protected boolean openJobList() {
        return cameraView != null && recorderView != null && filesView != null  &&
                (
                    cameraView.closeOpenViews() ||
                    recorderView.isPlaying() ||
                    filesView.filesChanged()
                );
    }

    /**
     * Releases the Job editor's recorder, camera and files views; each may be null before the
     * editor is first bound.
     */
    protected void releaseMedia() {
        if (recorderView != null) {
            recorderView.unbindRecorder();
        }
        if (cameraView != null) {
            cameraView.release();
        }
        if (filesView != null) {
            filesView.release();
        }
    }

    /**
     * An item id is reserved at the first picture or recording of a new item, so the media files
     * have an id to be stored under. Once newItemId is set, later calls do nothing.
     */
    private void initNewItemId() {
        // Reserve the item id before the first attachment of a new item
        if (jobItemId == 0 && newItemId == 0) {
            // All three media views are bound to the reserved id at once, so whichever medium
            // starts first, the others share the same id.
            newItemId = JobQueries.reserveJobItemId(database);
            cameraView.loadPictures(PICTURES_DIR, newItemId, bitmapCache, true);
            recorderView.setRecordingPath(VOICE_DIR, newItemId, true);
            filesView.bind(FILES_DIR, "tbtJobItems", newItemId);
        }
    }

    /**
     * Shows the recorder and files views when they hold something and requests a sync.
     */
    private void ensureCameraReady() {
        updateMediaViews();
        AppUtils.autoSendSync(context5);
    }

    // Shows the recorder and files views once they hold something for the item.
    private void updateMediaViews() {
        final Long itemId = jobItemId != 0 ? jobItemId : newItemId;
        recorderView.setVisibility(etbRecorder.hasFilesFor(VOICE_DIR, itemId, context5) ? View.VISIBLE : View.GONE);
        filesView.setVisibility(etbFiles.hasExternalFiles(FILES_DIR, itemId, context5) ? View.VISIBLE : View.GONE);
    }

    /**
     * When the last attachment of a medium is gone, saves, which rewrites the media flags, and
     * rebuilds; a sync is requested in every case.
     */
    private void finishPictureCapture(boolean hasAttachedFiles) {
        // Check if last attachment removed
        if (!hasAttachedFiles) {
            saveIfNeeded();
            refreshLayout(true);
        }
        AppUtils.autoSendSync(context5);

    }

    /**
     * Binds the Finance editor from the Finance adapter's cursor; nothing happens without that
     * adapter.
     */
    private void bindFinanceCursor(ViewGroup group) {
        // Load cost and amount
        Adapter adapter = adapters.get("Finance");
        if (adapter != null) {
            final Cursor cursor = ((SimpleCursorAdapter) adapter).getCursor();
            bindFinanceFields(ensureFinanceView(0, null, group), context5, cursor);
        }
    }

    /**
     * Returns the cached Finance editor, inflating it on first use; tag 11 matches the Finance row
     * type while editing.
     */
    private View ensureFinanceView(int viewType, View convertView, ViewGroup container) {
        View view = convertView;
        if (convertView == null || financeView == null) {
            // Lazy inflate
            if (financeView == null) {
                financeView = (ViewGroup) inflater3.inflate(R.layout.etb_job_edit_finance, editHeaderView, false);
                financeView.setTag(R.id.view_type, 11);
            }
            view = financeView;
        }
        return view;
    }

    /**
     * Binds the three editors from their cursors, then applies once the state stashed by
     * readSavedState: view hierarchies, worker and tag selections, focus and cursor, and a picture
     * reload that arrived early. The binds overwrite field contents, so the saved hierarchy states
     * must come after them.
     */
    private void restoreViewState(ViewGroup group) {
        // Refresh fields from cursor
        bindManageCursor(group);
        bindWhatCursor(group);
        bindFinanceCursor(group);

        if (detailsState != null) {
            manageView.restoreHierarchyState(detailsState);
            detailsState = null;
        }
        if (pagerStates != null) {
            jobView.restoreHierarchyState(pagerStates);
            pagerStates = null;
        }
        if (financeState != null) {
            financeView.restoreHierarchyState(financeState);
            financeState = null;
        }
        if (childIds != null) {
            // Restore selected workers
            TextView whoView = (TextView) manageView.findViewById(R.id.etbJobItemWho);
            // Saved worker ids replace those the bind just loaded from the database.
            List<Long> childIds2 = new ArrayList<Long>();
            for(int i = 0; i < childIds.length; i++) {
                childIds2.add(childIds[i]);
            }
            Long whoId = WorkerPickerDialog.findOrCreateWorkerRow(context5, database,
                    "JobItemWho", ownerId);
            WorkerPickerDialog.updateWhoView(context5, database, whoView, childIds2, whoId, true);

            childIds = null;
        }
        if (expandedIds != null) {
            // Restore selected tags
            TextView tagsView = (TextView) manageView.findViewById(R.id.etbJobItemTags);
            List<Long> childIds2 = new ArrayList<Long>(expandedIds.length);
            for(int i = 0; i < expandedIds.length; i++) {
                childIds2.add(expandedIds[i]);
            }
            TagSelectDialog.bindSelection(database, tagsView, childIds2);
            expandedIds = null;
        }
        // The focused view id is searched in the details, Job and Finance editors in turn.
        if (lastPosition != 0) {
            View focusedView = manageView.findViewById(lastPosition);
            if (focusedView == null) {
                focusedView = jobView.findViewById(lastPosition);
            }
            if (focusedView == null) {
                focusedView = financeView.findViewById(lastPosition);
            }
            if (focusedView != null) {
                // Restore input focus and cursor location
                focusedView.requestFocus();
                // The cursor position is clamped, e.g. offset 12 in a 5-character field becomes 5.
                if (focusedView instanceof EditText) {
                    ((EditText) focusedView).setSelection(
                            Math.min(lastOffset, ((EditText) focusedView).getText().length()));
                }
            }
            lastPosition = 0;
            lastOffset = 0;
        }
        // The deferred picture result is applied now that the Job editor exists.
        if (pendingCameraReload) {
            ensureCameraReady();
            cameraView.loadPictures(PICTURES_DIR, jobItemId != 0 ? jobItemId : newItemId, bitmapCache, true);
            cameraView.setVisibility(cameraView.hasPictures() ? etbCamera.VISIBLE : etbCamera.GONE);
            pendingCameraReload = false;
        }
        editHeaderShown = true;
    }

    /**
     * Runs only while editing and once all three editors exist; stores their hierarchy states, the
     * worker and tag id lists as long arrays, and the focused view id with its cursor position.
     */
    private void saveViewState(Bundle bundle) {
        if (hasUnsavedChanges && manageView != null && jobView != null && financeView != null) {
            SparseArray<Parcelable> sa0, sa1, sa2;
            sa0 = new SparseArray<Parcelable>();
            manageView.saveHierarchyState(sa0);
            bundle.putSparseParcelableArray("mEditDetailsView", sa0);
            sa1 = new SparseArray<Parcelable>();
            jobView.saveHierarchyState(sa1);
            bundle.putSparseParcelableArray("mEditWhatView", sa1);
            sa2 = new SparseArray<Parcelable>();
            financeView.saveHierarchyState(sa2);
            bundle.putSparseParcelableArray("mEditFinanceView", sa2);

            TextView whoView = (TextView) manageView.findViewById(R.id.etbJobItemWho);
            List<Long> whoIds = (List<Long>) whoView.getTag();
            if (whoIds != null) {
                long[] ids = new long[whoIds.size()];
                for (int i = 0; i < whoIds.size(); i++) {
                    ids[i] = whoIds.get(i);
                }
                bundle.putLongArray("mWho", ids);
            }
            TextView tagsView = (TextView) manageView.findViewById(R.id.etbJobItemTags);
            List<Long> tagIds = (List<Long>) tagsView.getTag();
            if (tagIds != null) {
                long[] ids = new long[tagIds.size()];
                for (int i = 0; i < tagIds.size(); i++) {
                    ids[i] = tagIds.get(i);
                }
                bundle.putLongArray("mTags", ids);
            }
            // Save focused view and cursor position
            View view = getCurrentFocus();
            if (view != null) {
                int viewId = view.getId();
                int cursorPos = 0;
                if (view instanceof EditText) {
                    cursorPos = ((EditText) view).getSelectionStart();
                }
                bundle.putInt("mEditedFocusId", viewId);
                bundle.putInt("mEditedCursorLoc", cursorPos);
            }
        }
    }

    /**
     * Only stashes the values; restoreViewState applies them when the editors are next bound.
     */
    private void readSavedState(Bundle savedInstanceState) {
        Bundle bundle = savedInstanceState;
        // Read saved state
        if (bundle != null) {
            detailsState = bundle.getSparseParcelableArray("mEditDetailsView");
            pagerStates = bundle.getSparseParcelableArray("mEditWhatView");
            financeState = bundle.getSparseParcelableArray("mEditFinanceView");
            expandedIds = bundle.getLongArray("mTags");
            childIds = bundle.getLongArray("mWho");
            lastPosition = bundle.getInt("mEditedFocusId");
            lastOffset = bundle.getInt("mEditedCursorLoc");
        }
    }

    /**
     * Packs the section's index in SchemaConstants.featureNames into the top byte and adds 1, so for
     * index 2 the key is (2 << 56) + 1 = 0x0200000000000001. gotoEditableSection looks up this key
     * in the strip and falls back to key - 1 when it is absent.
     */
    private long makeSectionKey(String section) {
        // Section index in the top byte
        return ((long) SchemaConstants.featureNames.indexOf(section) << 56) + 1;
    }

    /**
     * Enters edit mode from a tapped row, then on the next frame scrolls that section's strip to
     * its editor row and plays a ripple on it.
     */
    private void gotoEditableSection(View clickedView, final String section) {
        // Find the list row that holds the clicked view
        View the_view = clickedView;
        while (the_view != null) {
            ViewParent parentView = the_view.getParent();
            if (parentView instanceof RecyclerView) {
                break;
            }
            the_view = (View) parentView;
        }
        // A null view, or one outside any RecyclerView, does nothing.
        if (the_view == null) {
            return;
        }
        ItemViewHolder holder = (ItemViewHolder) the_view.getTag();
        final long key = makeSectionKey(section);
        // The tapped row's bottom or top becomes the scroll offset, so the editor lands near where
        // the row was.
        final int offset = holder.expanded ? the_view.getBottom() : the_view.getTop();

        setEditMode(true);
        refreshLayout(true);

        pager.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup editableView = (section.equals("Manage") ? manageView :
                        section.equals("Job") ? jobView : financeView);
                int tabPos = pagerAdapter2.tabIndexOf(section);
                ItemStripAdapter itemAdapter =
                        pagerAdapter2.getStrip(tabPos);
                // The editor row's strip id is the section key (child id 1) and the header's is
                // key - 1, so the fallback finds the header when there is no editor row.
                int gotoPos = itemAdapter.getPositionForId(key);
                if (gotoPos < 0) {
                    gotoPos = itemAdapter.getPositionForId(key - 1);
                }
                if(DEBUG2)Log.e("etbItemsStrip", "gotoEditableSection(): tabPos: " + tabPos +
                        "   gotoPos: " + gotoPos + "   editableView: " + editableView);
                if (gotoPos >= 0) {
                    final RecyclerView recyclerView = pagerAdapter2.getStripList(tabPos);
                    if (recyclerView != null && !isPositionVisible(recyclerView, gotoPos)) {
                        LinearLayoutManager linearLayoutManager =
                                (LinearLayoutManager) recyclerView.getLayoutManager();
                        final int pos = gotoPos;
                        linearLayoutManager.scrollToPositionWithOffset(gotoPos, offset);
                        // If the jump did not bring the row into view, a smooth scroll is tried on
                        // the next frame.
                        if (!isPositionVisible(recyclerView, gotoPos)) {
                            final RecyclerView view = recyclerView;
                            final ViewGroup internalView = editableView;
                            pager.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (internalView != null) {
                                        view.smoothScrollToPosition(pos);
                                    }
                                }
                            });
                        }
                    }
                }
                // The ripple starts after a short delay so it plays once the scroll has settled.
                if (editableView != null) {
                    final RippleView ripple = (RippleView) editableView.findViewById(R.id.rippleView);
                    if (ripple != null) {
                        if (DEBUG2)Log.e("etbItemsStrip", "gotoEditableSection(): rippleView.animateRipple");
                        pager.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ripple.animateRipple(0.0F, 0.0F);
                            }
                        }, 300);
                    }
                }
            }
        });
    }

    /**
     * Binds the details editor from the Manage adapter's cursor; nothing happens without that
     * adapter.
     */
    private void bindManageCursor(ViewGroup group) {
        Adapter adapter = adapters.get("Manage");
        if (adapter != null) {
            Cursor cursor = ((SimpleCursorAdapter) adapter).getCursor();
            bindEditDetailsView(ensureDetailsView(0, null, group), context5, cursor);
        }
    }

    /**
     * Returns the cached details editor, inflating it on first use; tag 9 matches the Manage row
     * type while editing.
     */
    private View ensureDetailsView(int viewType, View convertView, ViewGroup container) {
        View view = convertView;
        if (convertView == null || manageView == null) {
            // Lazy inflate
            if (manageView == null) {
                manageView = (ViewGroup) inflater3.inflate(R.layout.etb_job_edit_details, editHeaderView, false);
                manageView.setTag(R.id.view_type, 9);
            }
            view = manageView;
        }
        return view;
    }
    
    /**
     * Nav entries of the sections currently built, in order; showAddMenu and scheduleNavigation
     * index into it, and applyThemeColors reads the entry at a given index.
     */
    protected List<etbPrefsJobSections.NavEntry> jobSectionConfigs = new ArrayList<etbPrefsJobSections.NavEntry>(); 
	/**
	 * Whether the owner may view financials, set each time the Finance editor is bound.
	 */
	private boolean mFinanceVisible = true;
	private boolean financeCheckEnabled = true;
    
	/**
	 * Rebuilds jobSectionConfigs and sections from the saved nav entries for a new or existing
	 * record and a context type.
	 */
	protected void loadSections(Context context, boolean newrec, int contextTypeId, boolean inflating) {
		
		// With inflating set, entries that were checked and had no subtitle before the rebuild are
		// remembered so they stay shown.
		List<String> hidden = null;
		if (inflating) {
			hidden = new ArrayList<String>();
			for (etbPrefsJobSections.NavEntry en : jobSectionConfigs) {
				if (en.defaultChecked && (en.subtitle == null)) {
					hidden.add(en.name);
				}
			}
		}
			
		jobSectionConfigs.clear();
		sections.clear();
		
		List<etbPrefsJobSections.NavEntry> all = etbPrefsJobSections.loadNavEntries(context, newrec);
		for (etbPrefsJobSections.NavEntry en : all) {
			
	        // Shown for a new record or a context type of 1 or less; otherwise Schedule only for
	        // type 3 and Task for any type but 2, e.g. type 2 hides both, type 4 hides Schedule
	        // only.
	        boolean show = ((newrec) 
	        		|| (contextTypeId <= 1)
	        		|| !(en.name.equals("Schedule") && (contextTypeId != 3)) //$NON-NLS-1$
	        		&& !(en.name.equals("Task") && (contextTypeId == 2)) //$NON-NLS-1$
	        		);
	        
			if (inflating) {
				if (hidden.contains(en.name)) {
					show = true;
					en.defaultChecked = true;
				}
			}
				
			// A hidden entry still shows when its section has data.
			if (!show) {
				show = sectionHasData(en.name, adapters.get(en.name));
			}
        
			if (show) {
				jobSectionConfigs.add(en);
			    // Builds the Section for the entry just appended; applyThemeColors may still leave
			    // it out.
			    applyThemeColors(jobSectionConfigs.size()-1, -1);
			}
		}
	}
	
	
	/**
	 * Fills the six money fields from the item row, or with zeros when there is none, blocks
	 * editing of the money fields when the owner cannot view financials, records the values in the
	 * tags and attaches the watchers last, so the setText calls here start no recalculation.
	 */
	public void bindFinanceFields(View views, Context context, Cursor cur) {
    	
    	boolean hasData = (cur != null) && (cur.getPosition() >= 0);
    	
        qtyEdit = (EditText) views.findViewById(R.id.etbJobItemFinanceQty);
        rateField = (EditText) views.findViewById(R.id.etbJobItemFinanceUnitCost);
        amountField = (EditText) views.findViewById(R.id.etbJobItemFinanceTotalCost);
        taxField = (EditText) views.findViewById(R.id.etbJobItemFinanceUnitCharge);
        discountField = (EditText) views.findViewById(R.id.etbJobItemFinanceTotalCharge);
        profitEdit = (EditText) views.findViewById(R.id.etbJobItemFinanceProfit);
        
        rateField.setOnFocusChangeListener(focusListener);
        taxField.setOnFocusChangeListener(focusListener);
        qtyEdit.setOnFocusChangeListener(focusListener);
        amountField.setOnFocusChangeListener(focusListener);
        discountField.setOnFocusChangeListener(focusListener);
        profitEdit.setOnFocusChangeListener(focusListener);
        
    	if (hasData) {
	    	qtyEdit.setText(CurrencyFormat.formatMoney(cur.getLong(cur.getColumnIndexOrThrow("tbjiUnits"))));
	    	rateField.setText(CurrencyFormat.formatMoney(cur.getLong(cur.getColumnIndexOrThrow("tbjiCostUnit"))));
	    	long amt = cur.getLong(cur.getColumnIndexOrThrow("tbjiCostTotal"));
	    	amountField.setText(CurrencyFormat.formatMoney(amt));
	    	taxField.setText(CurrencyFormat.formatMoney(cur.getLong(cur.getColumnIndexOrThrow("tbjiChargeUnit"))));
	    	long prof = cur.getLong(cur.getColumnIndexOrThrow("tbjiChargeTotal"));
	    	discountField.setText(CurrencyFormat.formatMoney(prof));
	    	// Profit is charge total minus cost total, e.g. 50000 - 30000 gives 20000.
	    	profitEdit.setText(CurrencyFormat.formatMoney(prof - amt));
        } else {
        	qtyEdit.setText(CurrencyFormat.formatMoney(0l));
        	rateField.setText(CurrencyFormat.formatMoney(0l));
        	amountField.setText(CurrencyFormat.formatMoney(0l));
        	taxField.setText(CurrencyFormat.formatMoney(0l));
        	discountField.setText(CurrencyFormat.formatMoney(0l));
        	profitEdit.setText(CurrencyFormat.formatMoney(0l));
        }
        
        if (financeCheckEnabled) {
	        
	        mFinanceVisible = AppUtils.canViewFinancials(context5, ownerId);
	        if (!mFinanceVisible) {
	            AppUtils.disableEditing(rateField);
	            AppUtils.disableEditing(amountField);
	            AppUtils.disableEditing(taxField);
	            AppUtils.disableEditing(discountField);
	            AppUtils.disableEditing(profitEdit);
	        }
	    }
    	
    	tagFinanceValues();
        attachWatchers();
	}

     /**
      * Recomputes the dependent money fields after one field changes. Totals are quantity times
      * unit value divided by 10000, e.g. quantity 20000 and unit cost 15000 give a cost total of
      * 30000.
      */
     private void recalculateFinance(View src) {
         long numVal;
         long rateVal;
         long taxVal;
         long amountVal;
         long discountVal;        
         long profitVal;

         String qtyInput = qtyEdit.getText().toString();
         long qty = CurrencyFormat.parseMoney(qtyInput);

         removeWatchers();
         
         // For a quantity change the other values come from the tags, i.e. the values before this
         // edit; for any other source only the edited field is read and the rest start at 0.
         if (src.equals(qtyEdit)) {
             numVal = (Long) rateField.getTag();
             taxVal = (Long) taxField.getTag();
             amountVal = (Long) amountField.getTag();
             discountVal = (Long) discountField.getTag();
             profitVal = (Long) profitEdit.getTag();
         } else if (src.equals(rateField)) {
             String rateInput = rateField.getText().toString();
             numVal = CurrencyFormat.parseMoney(rateInput); 
             taxVal = 0;
             amountVal = 0;
             discountVal = 0;
             profitVal = 0;
         } else if (src.equals(taxField)) {
             String taxInput = taxField.getText().toString();
             taxVal = CurrencyFormat.parseMoney(taxInput);
             numVal = 0;
             amountVal = 0;
             discountVal = 0;
             profitVal = 0;
         } else if (src.equals(amountField)) {
             String amountInput = amountField.getText().toString();
             amountVal = CurrencyFormat.parseMoney(amountInput);
             numVal = 0;
             taxVal = 0;
             discountVal = 0;
             profitVal = 0;
         } else if (src.equals(discountField)) {
             String discountInput = discountField.getText().toString();
             discountVal = CurrencyFormat.parseMoney(discountInput);
             numVal = 0; 
             taxVal = 0;
             amountVal = 0;
             profitVal = 0;
         } else if (src.equals(profitEdit)) {
             String profitInput = profitEdit.getText().toString();
             profitVal = CurrencyFormat.parseMoney(profitInput);
             numVal = 0; 
             taxVal = 0;
             amountVal = 0;
             discountVal = 0;
         } else {
             numVal = 0; 
             taxVal = 0;
             amountVal = 0;
             discountVal = 0;
             profitVal = 0;
         }
         
         //make zero to 1 or 1 to zero toggle zeros and 1s in ui
         if (qty == 0) {
             // A quantity of 0 becomes 10000 as soon as another field gets a nonzero value, so the
             // products below are not zero.
             if (src.equals(rateField) && (numVal != 0)) {
                 qty = 10000L;
                 qtyEdit.setText(CurrencyFormat.formatMoney(10000L));
             } else if (src.equals(taxField) && (taxVal != 0)) {
                 qty = 10000L;
                 qtyEdit.setText(CurrencyFormat.formatMoney(10000L));
             } else if (src.equals(amountField) && (amountVal != 0)) {
                 qty = 10000L;
                 qtyEdit.setText(CurrencyFormat.formatMoney(10000L));
             } else if (src.equals(discountField) && (discountVal != 0)) {
                 qty = 10000L;
                 qtyEdit.setText(CurrencyFormat.formatMoney(10000L));
             } else if (src.equals(profitEdit) && (profitVal != 0)) {
                 qty = 10000L;
                 qtyEdit.setText(CurrencyFormat.formatMoney(10000L));
             }
         } else if (qty == 10000L) {
             if ((numVal == 0) && (taxVal == 0) && (amountVal == 0) && (discountVal == 0) 
             		&& (profitVal == 0)) {
            	 if (src.equals(rateField) || src.equals(taxField) || src.equals(amountField)
            			 || src.equals(discountField) || src.equals(profitEdit)) {
		             qty = 0;
		             qtyEdit.setText(CurrencyFormat.formatMoney(0L));
            	 }
             }
         }

         // The cost total follows unit cost edits, and quantity edits when a unit cost exists or
         // no cost total does.
         if ((src.equals(rateField)) || 
                 (src.equals(qtyEdit) && ((numVal != 0) 
                 		|| (amountVal == 0)))) {
             amountVal = qty * numVal / 10000L;
             amountField.setText(CurrencyFormat.formatMoney(amountVal));
         }
         
         // The charge total follows unit charge edits, and quantity edits when a unit charge
         // exists or no charge total does.
         if ((src.equals(taxField)) || 
                 (src.equals(qtyEdit) && ((taxVal != 0) 
                 		|| (discountVal == 0)))) {
             discountVal = qty * taxVal / 10000L;
             discountField.setText(CurrencyFormat.formatMoney(discountVal));
         }
         
         // The unit cost is derived from an edited cost total, or on a quantity change when only a
         // total exists, e.g. 30000 at quantity 20000 gives 30000 * 10000 / 20000 = 15000;
         // quantity 0 gives 0.
         if ((src.equals(amountField)) || 
                 ((src.equals(qtyEdit) && (numVal == 0)) && (amountVal != 0))) {
             numVal = (qty == 0) ? 0 : (amountVal * 10000L) / qty;
             rateField.setText(CurrencyFormat.formatMoney(numVal));
         }
         
         // The unit charge is derived the same way from the charge total.
         if ((src.equals(discountField)) || 
                 ((src.equals(qtyEdit) && (taxVal == 0)) && (discountVal != 0))) {
             taxVal = (qty == 0) ? 0 : (discountVal * 10000L) / qty;
             taxField.setText(CurrencyFormat.formatMoney(taxVal));
         } 
         
         // A profit edit keeps the cost and sets the charge total to profit plus cost total, then
         // the unit charge from it; any other edit recomputes profit as charge total minus cost
         // total.
         if (src.equals(profitEdit)) {
             amountVal = CurrencyFormat.parseMoney(amountField.getText().toString());
             discountVal = profitVal + amountVal;
             discountField.setText(CurrencyFormat.formatMoney(discountVal));
             taxVal = (qty == 0) ? 0 : (discountVal * 10000L) / qty;
             taxField.setText(CurrencyFormat.formatMoney(taxVal));
         } else {
             discountVal = CurrencyFormat.parseMoney(discountField.getText().toString());
             amountVal = CurrencyFormat.parseMoney(amountField.getText().toString());
             profitEdit.setText(CurrencyFormat.formatMoney(discountVal - amountVal));
         }

         attachWatchers();

     }

     /**
      * Each field gets the one watcher that removeWatchers takes off; the pair brackets each
      * programmatic setText, so a recalculation does not trigger further recalculations.
      */
     private void attachWatchers() {
         rateField.addTextChangedListener(quantityWatcher);
         taxField.addTextChangedListener(taxWatcher);
         qtyEdit.addTextChangedListener(amountWatcher);
         amountField.addTextChangedListener(discountWatcher);
         discountField.addTextChangedListener(totalChargeWatcher);
         profitEdit.addTextChangedListener(profitWatcher);
     }

     private void removeWatchers() {
         rateField.removeTextChangedListener(quantityWatcher);
         taxField.removeTextChangedListener(taxWatcher);
         qtyEdit.removeTextChangedListener(amountWatcher);
         amountField.removeTextChangedListener(discountWatcher);
         discountField.removeTextChangedListener(totalChargeWatcher);
         profitEdit.removeTextChangedListener(profitWatcher);
     }

     /**
      * Stores each field's parsed value as a Long tag; a quantity change reads these as the
      * previous values.
      */
     private void tagFinanceValues() {
         rateField.setTag(CurrencyFormat.parseMoney(rateField.getText().toString()));
         taxField.setTag(CurrencyFormat.parseMoney(taxField.getText().toString()));
         amountField.setTag(CurrencyFormat.parseMoney(amountField.getText().toString()));
         discountField.setTag(CurrencyFormat.parseMoney(discountField.getText().toString()));
         profitEdit.setTag(CurrencyFormat.parseMoney(profitEdit.getText().toString()));
     }

	/**
	 * Writes the item only when hasAnyData finds something entered; returns jobId, which
	 * saveJobItem sets for a new job, and the tree adapter's getJobId callback relies on that.
	 */
	protected Long saveIfNeeded() {
		// saves only when something has been entered
		if (hasAnyData()) {
			saveJobItem();
		} else {
		    jobItemId.longValue();
		}
		return jobId;
	}

	/**
	 * Checks in order, stopping at the first hit: a saved item with job context, media,
	 * description, a changed worker list, tags, custom fields, then quantity, unit cost, cost
	 * total, unit charge and charge total. All editors must be bound, since each check reads them.
	 */
	private boolean hasAnyData() {

		boolean hasData = (hasJobContext && (jobItemId > 0));
		
		if (!hasData) {
	        hasData = recorderView.isRecording() || cameraView.hasPictures() || filesView.hasFiles();
	    }
		
		if (!hasData) {
	        hasData = descriptionCheckList.hasContent();
	    }
		
	    if (!hasData) {
	        //check if who changed
	    	hasData = !TextUtils.equals(currentTag, android.text.TextUtils.join(",", (List<?>) whoView.getTag()));
	    }
	    
	    if (!hasData) {
	    	hasData = !TextUtils.isEmpty(tagsView.getText().toString().trim());
	    }
	    
	    if (!hasData) {
	    	hasData = etbPrefsJobSectionFields.hasFieldValues(context5, detailsContainer);
	    }
	    
	    if (!hasData) {
	    	hasData = CurrencyFormat.parseMoney(qtyEdit.getText().toString().trim()) != 0;
	    }
	    
	    if (!hasData) {
	    	hasData = CurrencyFormat.parseMoney(rateField.getText().toString().trim()) != 0;
	    }
	    
	    if (!hasData) {
	    	hasData = CurrencyFormat.parseMoney(amountField.getText().toString().trim()) != 0;
	    }
	    
	    if (!hasData) {
	    	hasData = CurrencyFormat.parseMoney(taxField.getText().toString().trim()) != 0;
	    }
	    
	    if (!hasData) {
	    	hasData = CurrencyFormat.parseMoney(discountField.getText().toString().trim()) != 0;
	    }
		
	    if (DEBUG2) Log.e("saveOrDeleteJobItem", "hasData: " + hasData + "   mJobId: " + jobId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    return hasData;
	}

	private void saveJobItem() {
		final long mJobIdPrev = jobId;
	    final long mJobItemIdPrev = jobItemId;

	    // Everything below runs in one transaction; a failed insert or update returns before
	    // setTransactionSuccessful, so endTransaction in the finally block rolls it back, and an
	    // exception is printed with the same result.
	    database.beginTransaction();
	    try {
	        Long oldItemId = 0L;
	        
	        // With job context the reserved newItemId goes to saveJob, and when res.changed is set
	        // res.itemId names an existing row to update instead of inserting.
	        if (jobId == 0) {
		        if (hasJobContext) {
					JobQueries.SaveJobResult res = JobQueries.saveJob(context5, database, ownerId, 0L, newItemId);
					if (res.changed) {
						oldItemId = res.itemId;
					}
					jobId = res.jobId;
					newItemId = 0L;
		        } else {
					JobQueries.SaveJobResult res = JobQueries.saveJob(context5, database, ownerId, 0L, 0L);
					jobId = res.jobId;
		        }
		        
		        //save default for new jobs
		        AppUtils.setDefaultOwnerId(context5, ownerId.longValue());
		    }
	
	        // A job id of 0 or less here means the job could not be created, and nothing else is
	        // written.
	        if (jobId > 0) {
	            
	        	String description = descriptionCheckList.getViewData();
	        	String who = whoView.getText().toString();
				Integer whoState = (Integer) whoView.getTag(R.id.etbWho);
				// The etbWho tag holds the who state; 0 when it was never set.
				int whoHasMe = (whoState == null) ? 0 : (Integer) whoView.getTag(R.id.etbWho);
	        	String tags = tagsView.getText().toString();
	        	
				// The media flags come from the editor's views, so removing the last picture
				// clears tbjiHasPictures.
				boolean hasNewVoice = recorderView.isRecording();
				boolean hasNewPictures = cameraView.hasPictures() || filesView.hasFiles();
				
	        	//create values for insert or update statements
	            ContentValues values = new ContentValues();
				
	            values.put("tbjiItemType", itemType);
	            values.put("tbjiDescription", TextUtils.isEmpty(description) ? null : description);
				values.put("tbjiWho", TextUtils.isEmpty(who.trim()) ? null : who);
				values.put("tbjiWhoHasMe", whoHasMe);
				values.put("tbjiTags", TextUtils.isEmpty(tags.trim()) ? null : tags);
	            
				// Media flags are written only when external storage is mounted; otherwise the
				// stored flags stay as they are.
				if (AppUtils.isExternalStorageMounted(context5, false)) {
					values.put("tbjiHasVoice", hasNewVoice ? 1 : 0);
					values.put("tbjiHasPictures", hasNewPictures ? 1 : 0);
				}
				
				// readViewValues puts the custom field columns into values and returns the string
				// stored in tbjiTitle.
				String title = etbPrefsJobSectionFields.readViewValues(context5, detailsContainer, 
						"tbtJobItems", values);
				values.put("tbjiTitle", title);
	            
				// Money columns are written only when the owner may view financials, so hidden
				// values are not overwritten.
				if (AppUtils.canViewFinancials(context5, ownerId)) {
					values.put("tbjiUnits", CurrencyFormat.parseMoney(qtyEdit.getText().toString()));
					values.put("tbjiCostUnit", CurrencyFormat.parseMoney(rateField.getText().toString()));
					values.put("tbjiCostTotal", CurrencyFormat.parseMoney(amountField.getText().toString()));
					values.put("tbjiChargeUnit", CurrencyFormat.parseMoney(taxField.getText().toString()));
					values.put("tbjiChargeTotal", CurrencyFormat.parseMoney(discountField.getText().toString()));
	            }
				
				if (!TextUtils.equals(currentTag, android.text.TextUtils.join(",", (List<?>) whoView.getTag()))) {
					//who list changed: store a new sync value
					values.put("_syncValue", String.valueOf(new Random().nextLong()));
				}
					
	            if (jobItemId == 0) {//SAVE FOR THE FIRST TIME
	            	
	                //*** INSERT RECORD AND GET ITS jobItemid VALUE ***
	                
	                values.put("tbjiJobId", jobId);
	                values.put("tbjiSeqNum", seqNum);
	                values.put("tbjiIndentation", indent);
	                
                    values.put("_syncOwnerContactId", ownerId);
                    // A reserved id becomes the row's _id, so media already stored under it stay
                    // with the item.
                    if (newItemId > 0) {
                    	values.put("_id", newItemId);
               			newItemId = 0L;
                    }

                    // oldItemId is nonzero only when saveJob reported an existing item row to
                    // update.
                    long newRecId = oldItemId;
                    if (newRecId == 0) {
						jobItemId = SyncDatabase.insertSynced(context5, database, "tbtJobItems", null, values);
						// -1 means the insert failed.
						if (jobItemId == -1) {
							return;
						}
                    } else {
                        String where = "_id = " + newRecId;
                        int rows = SyncDatabase.updateSynced(context5, database, "tbtJobItems", 
                        		values, where, null);
                        if (rows == 0) {
							return;
						}
                        jobItemId = newRecId;
                    }
                    
                    // After the first save the media views are rebound from the reserved id to the
                    // saved id.
                    if (cameraView != null) {
                    	cameraView.loadPictures(AbstractJobItemsActivity.PICTURES_DIR, jobItemId, this.bitmapCache, true);
            		}
                    
		            if (recorderView != null) {
		            	recorderView.setRecordingPath(VOICE_DIR, jobItemId, true);
		            }
		            
		            if (filesView != null) {
		            	filesView.bind(FILES_DIR, "tbtJobItems", jobItemId);
		            }
	                
	            } else {//UPDATING EXISTENT RECORD
	            	
                    // An existing row is updated by id; 0 rows updated ends the save without
                    // committing.
                    String where = "_id = " + jobItemId.toString();
                    int rows = SyncDatabase.updateSynced(context5, database, "tbtJobItems", values, where, null);
                    if (rows == 0) {
						return;
					}
                    
                }
	            
	            // Stores the new sync time, so the shutdown callback does not treat this save as
	            // an outside change.
	            refreshSyncTime();
	            
				// With job context the job row gets the same description, owners, media flag and
				// custom fields.
				if (hasJobContext) {
					ContentValues jvalues = new ContentValues();
					
				    jvalues.put("tbjbDescription", description);
				    jvalues.put("tbjbOwners", TextUtils.isEmpty(who.trim()) ? null : who);
				    if (AppUtils.isExternalStorageMounted(context5, false)) {
				    	jvalues.put("tbjbHasVoiceNotes", (hasNewVoice || hasNewPictures) ? 1 : 0);
				    }
				    
					if (!TextUtils.equals(currentTag, android.text.TextUtils.join(",", (List<?>) whoView.getTag()))) {
						//who list changed: store a new sync value
						jvalues.put("_syncValue", String.valueOf(new Random().nextLong()));
					}
				    etbPrefsJobSectionFields.readViewValues(context5, detailsContainer, "tbtJobs", jvalues);
					
				    String jwhere = "_id = " + jobId.toString();
					SyncDatabase.updateSynced(context5, database, "tbtJobs", jvalues, jwhere, null);
				
					// Events are refreshed only when the description differs from the one loaded
					// into the editor.
					if (!TextUtils.equals(descriptionText2, description)) {
						EventSyncManager.refreshEntityEvents(context5, EventSyncManager.EntityType.JOB, jobId, true);
					}
					
				} else {
					if (!TextUtils.equals(descriptionText2, description)) {
						EventSyncManager.refreshEntityEvents(context5, EventSyncManager.EntityType.JOB_ITEM, jobItemId, true);
					}
				}
				
				// The link tables follow the picked worker and tag ids; with job context the job
				// row gets the same links.
				List<Long> naValues = (List<Long>) whoView.getTag();
				List<Long> tagValues = (List<Long>) tagsView.getTag();
				
				JobQueries.syncXrefSlaves(context5, database, naValues, "tbtJobItems", 
						jobItemId, "JobItemWho", "JobItemWho");
				
				JobQueries.syncXrefSlaves(context5, database, tagValues, "tbtJobItems", 
						jobItemId, "JobItemTags", "JobItemTags");
				
				if (hasJobContext) {
					JobQueries.syncXrefSlaves(context5, database, naValues, "tbtJobs", 
							jobId, "JobItemWho", "JobItemWho");
					
					JobQueries.syncXrefSlaves(context5, database, tagValues, "tbtJobs", 
							jobId, "JobItemTags", "JobItemTags");
				}
			    
			    //resync schedule events when the who state changed
				Integer rowItemWho = (Integer) whoView.getTag(R.id.etbJobItemWho);
				// Compares the who state copied at load (etbJobItemWho) with the current one
				// (etbWho), each reduced to null, 0 or 1 versus anything else; e.g. loaded 0 and
				// now 2 differ, so schedule events are resynced.
				boolean rowItemNa = (rowItemWho == null) 
						|| (rowItemWho == 0) 
						|| (rowItemWho == 1);
				
				Integer rowWho = (Integer) whoView.getTag(R.id.etbWho);
				boolean wasActive = (rowWho == null) 
						|| (rowWho == 0) 
						|| (rowWho == 1);
				
				// The copy is updated after the resync, so the next save compares against the new
				// state.
				if (rowItemNa != wasActive) {

                    JobQueries.syncScheduleEvents(context5, database, jobItemId, null, wasActive, ownerId);
				    
	                whoView.setTag(R.id.etbJobItemWho, (rowWho == null) ? Integer.valueOf(0) : rowWho);
	            }
				
				database.setTransactionSuccessful();
				
				// The new worker baseline is taken only after the transaction was marked
				// successful.
				currentTag = android.text.TextUtils.join(",", (List<?>) whoView.getTag());
				
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        // The options menu is rebuilt whether or not the save succeeded.
	        invalidateOptionsMenu();
	
	        database.endTransaction();
	    }
	    
        // When a save created the job, or a new item in item band mode, the tree model is pointed
        // at the new ids.
        if ((jobId != mJobIdPrev) || (showJobItemBand 
        		&& (jobItemId != mJobItemIdPrev))) {
        	if (changeListener != null) {
            	changeListener.setContext(ownerId, jobId, jobItemId, seqNum, indent);
            }
        }
	}

	/**
	 * Reads the item's _syncTimeChanged into lastItemId for the sync check in the shutdown
	 * callback.
	 */
	private void refreshSyncTime() {
		String where = "_id = " + jobItemId.toString();
		lastItemId = JobQueries.queryLong(database, "tbtJobItems", 
				"_syncTimeChanged", where, 0L);
	}



    /**
     * Let the Event and ActionNote sections count as having data, and show their filter icons,
     * even with empty adapters.
     */
    protected boolean hasEventData = false;
    protected boolean hasNoteData = false;
    protected boolean actionNoteFilterActive = false;

    /**
     * Builds the Section for jobSectionConfigs[i] and adds it to sections, at idx when idx is 0 or
     * more, else at the end.
     */
    protected void applyThemeColors(int i, int idx) {
        etbPrefsJobSections.NavEntry nav = jobSectionConfigs.get(i);
        Adapter adapter = adapters.get(nav.name);

        boolean hasData = sectionHasData(nav.name, adapter);
        // While editing with job context, an unchecked empty Finance entry becomes checked when
        // any item of the job has a cost or charge total.
        if (hasUnsavedChanges && hasJobContext && !nav.defaultChecked && !hasData){
            if (nav.name.equals("Finance")) {
                String whereClause = "tbjiJobId = " + jobId + " AND ( ifnull(tbjiCostTotal,0) != 0  OR  ifnull(tbjiChargeTotal,0) != 0 )";
                Cursor cursor = database.query("tbtJobItems", new String[]{"_id"}, whereClause, null, null, null, null, "1");
                nav.defaultChecked = (cursor.getCount() > 0);
                cursor.close();
            }
        }
        // Skipped: Chat for an unsaved job, any unchecked entry without data, and an unchecked sms
        // entry even with data.
        if ((jobId == 0 && nav.name.equals("Chat")) ||
                (!nav.defaultChecked && (!hasData || nav.name.equals("sms")) ) ){
            return;
        }
        Section section = new Section();
        etbPrefsJobSections.SectionInfo sInfo = sectionConfigs.get(nav.name);

        section.title = nav.name;
        section.subtitle = nav.subtitle;
        section.count = i;
        section.position =nav.tabIndex;
        section.headerRes = nav.color;
        section.adapter = adapter;

        // The row count is 0 unless editing or the section has data.
        section.itemCount = hasUnsavedChanges || hasData ? (adapter == null ? 0 : adapter.getCount()) : 0;
        // While editing, Manage, Job and Finance each show their one editor view, also for a record not saved yet.
        if (hasUnsavedChanges && adapter != null && (nav.name.equals("Manage") || nav.name.equals("Job") || nav.name.equals("Finance")))
            section.itemCount = 1;
        // Items rows stay hidden until expanded, e.g. 12 items with expandAllText false give
        // visibleCount 0 and itemCount 12.
        section.visibleCount = section.title.equals("Items") && !expandAllText ? 0 : section.itemCount;

        section.footerCount = sInfo.iconRes;
        section.title2 = sInfo.title;
        section.visible = hasData;
        section.collapsed = sInfo.multiInstance;
        section.enabled = nav.defaultChecked && (nav.name.equals("sms")) ;

        if (idx < 0 )
            sections.add(section);
        else
            sections.add(idx,section);

        if (DEBUG_FLAG_B) Log.e("loadStripSection", "section.type: " + section.title + "   section.hasData: " + section.visible + "   section.size: " + section.itemCount);
    }

    /**
     * Decides per section type whether it has something to show; Task, ActionNote and Event also
     * count as having data through their flags, and Items asks the tree model.
     */
    private boolean sectionHasData(String  type, Adapter adapter) {
        if (DEBUG_FLAG_B) Log.e("sectionHasData", "type: " + type + "   adapter.getCount(): " + ((adapter == null) ? "null adapter" : adapter.getCount()));

        if (type.equals("Task")) {
            if (adapter == null || (adapter.getCount()== 0 && !hasOpenTasks))
                return false;

        } else if (type.equals("ActionNote")) {
            if (adapter == null || (adapter.getCount()== 0 && !hasNoteData && !actionNoteFilterActive))
                return false;

        } else if (type.equals("Event")) {
            if (adapter == null || (adapter.getCount()== 0 && !hasEventData))
                return false;

        } else if (type.equals("Items")) {
            if (changeListener == null || (changeListener.getAllItemCount() == 0))
                return false;

        } else {

            if (adapter == null || adapter.getCount() == 0)
                return false;

            // Without job context the Manage row counts only when workers other than "<Me>", tags
            // or custom values are set; with job context one cursor row is enough.
            if (!hasJobContext && type.equals("Manage")) {
                Cursor c = ((SimpleCursorAdapter) adapter).getCursor();
                c.moveToFirst();
                String who = c.getString(c.getColumnIndexOrThrow("tbjiWho"));
                if (who != null) who = who.trim();
                if (!TextUtils.isEmpty(who) && !"<Me>".equals(who))
                    return true;
                String tags = c.getString(c.getColumnIndexOrThrow("tbjiTags"));
                if (tags != null)tags = tags.trim();
                if (!TextUtils.isEmpty(tags))
                    return true;
                String title = c.getString(c.getColumnIndex("tbjiTitle"));
                return etbPrefsJobSectionFields.hasAnyValue(fieldDefs, title);
            } else if (type.equals("Finance")) {
                Cursor c = ((SimpleCursorAdapter) adapter).getCursor();

                // Finance with job context needs a nonzero cost or charge total; without it any of
                // the five money columns may be nonzero.
                if (!c.moveToFirst()) return false;

                if (hasJobContext) {
                    if (c.getLong(c.getColumnIndexOrThrow("tbjiCostTotal")) == 0 &&
                            c.getLong(c.getColumnIndexOrThrow("tbjiChargeTotal")) == 0)
                        return false;
                } else {
                    if (c.getLong(c.getColumnIndexOrThrow("tbjiUnits")) == 0 &&
                            c.getLong(c.getColumnIndexOrThrow("tbjiCostUnit")) == 0 &&
                            c.getLong(c.getColumnIndexOrThrow("tbjiCostTotal")) == 0 &&
                            c.getLong(c.getColumnIndexOrThrow("tbjiChargeUnit")) == 0 &&
                            c.getLong(c.getColumnIndexOrThrow("tbjiChargeTotal")) == 0)
                        return false;
                }
            }
        }

        return true;
    }

    /**
     * Called when scrolling stops: in edit mode refreshes the editor's media, otherwise the media
     * of each visible row.
     */
    private void stopListMedia(AbsListView listView) {
        if (hasUnsavedChanges)
            stopEditMedia(listView);
        else {
            stopChildMedia(listView);
        }
    }

    /**
     * Loads the editor gallery and recording that were tagged for later while scrolling, and
     * clears the tags.
     */
    private void stopEditMedia(AbsListView listView) {
        if (cameraView != null){
            if (cameraView.getTag() != null) {
                cameraView.updateGallery();
                cameraView.setTag(null);
            }
            cameraView.refreshGallery();
        }
        if (recorderView != null && recorderView.getTag() != null) {
            recorderView.setRecordingPath(VOICE_DIR, jobItemId, true);
            recorderView.setTag(null);
        }
    }

    /**
     * Loads media deferred during scrolling for every visible row; header holders and rows without
     * a holder are skipped.
     */
    private void stopChildMedia(AbsListView listView) {
        for (int i = 0; i < listView.getChildCount(); i++){
            View v = listView.getChildAt(i);
            ItemViewHolder holder = (ItemViewHolder) v.getTag();
            if (holder == null || holder.expanded) continue;
            if (holder.cameraContainer != null && holder.cameraContainer.getChildCount() == 1){
                etbCamera etbCamera = (etbCamera) holder.cameraContainer.getChildAt(0);
                if (etbCamera.getTag() != null) {
                    etbCamera.updateGallery();
                    etbCamera.setTag(null);
                }
                etbCamera.refreshGallery();
            }
            if (holder.recorderContainer != null && holder.recorderContainer.getChildCount() == 1) {
                etbRecorder etbRecorder = (etbRecorder) holder.recorderContainer.getChildAt(0);
                if (etbRecorder.getTag() != null) {
                    // Recordings of Note rows come from the notes folder and Job rows from
                    // VOICE_DIR; rows of other types are only untagged.
                    if ("Note".equals(holder.itemType))
                        etbRecorder.setRecordingPath(etbNote.voiceNotesDir, holder.itemId, true);
                    else if ("Job".equals(holder.itemType))
                        etbRecorder.setRecordingPath(VOICE_DIR, holder.itemId, true);
                    etbRecorder.setTag(null);
                }
            }
        }
    }

    /**
     * Opens a child item for editing in etbItemsStripJobItem, copying this screen's extras without
     * the goto section and pick flag and passing the current edit state; request code 15 is among
     * those onResultReceived handles by adopting job and item ids.
     */
    protected void startJobItemTree(Long itemId) {
        if (DEBUG2) Log.e("startJobItemTree()", "mJobId: " + jobId + "   mJobItemId: " + jobItemId);
        Intent intent = new Intent(context5, etbItemsStripJobItem.class);
        intent.setAction("android.intent.action.EDIT");
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
            intent.removeExtra("etb_extra_job_item_goto_section");
        }
        intent.removeExtra("etb_extra_context_action_pick_job_item");
        intent.putExtra("etb_extra_owner_id", ownerId);
        intent.putExtra("etb_extra_job_id", jobId);
        intent.putExtra("etb_extra_job_item_id", itemId);
        intent.putExtra("etb_extra_called_by_parent", true);
        intent.putExtra("etb_extra_edit_view", hasUnsavedChanges);
        AppUtils.launchActivityForResult((Activity) context5, intent, 15);
        ((Activity) context5).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    /**
     * Lists sections that are not on screen yet, skipping Chat, Prefs and Help, each with command
     * i + 1, then an entry with id 0, which jobItemListener ignores since it acts only on positive
     * commands, and Customize.
     */
    private void showAddMenu() {
        ContextMenu2 menu = new ContextMenu2(context5, jobItemListener, true, pendingHistory);

        menu.setTitle("Add data");

        for (int i = 0; i < jobSectionConfigs.size(); i++) {
            etbPrefsJobSections.NavEntry nav = jobSectionConfigs.get(i);
            String type = nav.name;
            if (type.equals("Chat") || type.equals("Prefs") || type.equals("Help") || indexOfSection(type) >= 0) continue;
            etbPrefsJobSections.SectionInfo section =  sectionConfigs.get(nav.name);
            menu.addItem(i + 1, 0, section.title, section.iconRes, section.helpKey);
        }
        menu.addItem(0,0,"",-1);
        menu.addItem(10001,0,"Customize", R.drawable.ic_btn_round_settings_v233);
        menu.show();
    }
    /**
     * Prefs opens the section settings; other types run their add action (except sms and the
     * editor sections), get their entry checked so applyThemeColors keeps them, and are scrolled
     * to after a refresh.
     */
    private void scheduleNavigation(int index) {
        String type = jobSectionConfigs.get(index).name;

        if (type.equals("Prefs")) {
            final Intent preferences = new Intent(context5, etbPrefsJobSections.class);
            preferences.putExtra("etb_extra_context_job", hasJobContext);
            preferences.putExtra("etb_extra_owner_id", ownerId);

            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            startActivityForResult(preferences, 1001);
            return;
        }

        if (sections == null) return;

        if (!type.equals("sms") && !type.equals("Manage") && !type.equals("Job") && !type.equals("Finance")){
            onTagClicked((View) null, type);
        }
        // Checking the entry makes applyThemeColors keep the section even without data.
        jobSectionConfigs.get(index).defaultChecked = true;
        scrollToSection(type);
    }

    /**
     * Two posts: the first refreshes the views, the second selects the tab once the refreshed
     * strips exist.
     */
    protected void scrollToSection(final String type) {
        pager.post(new Runnable() {
            public void run() {
                refreshView(true);
                pager.post(new Runnable() {
                    public void run() {
                        pagerAdapter2.selectTab(type);
                    }
                });
            }
        });
    }

    /**
     * Closes every open cursor behind the SimpleCursorAdapters before dropping all adapters, so a
     * reload does not leave cursors open.
     */
    protected void clearSectionAdapters(){
        for (Map.Entry<String, Adapter> entry : adapters.entrySet()) {
            if (DEBUG2) Log.e("onPostExecute", "Type: " + entry.getKey() + " adapter getCount(): " + entry.getValue().getCount());
            Adapter adapter = entry.getValue();
            if (adapter instanceof  SimpleCursorAdapter){
                Cursor cursor = ((SimpleCursorAdapter) adapter).getCursor();
                if (cursor != null  && ! cursor.isClosed())
                    cursor.close();
            }
        }
        adapters.clear();
    }

    /**
     * Detaching a contact works only from a job screen, i.e. showJobItemBand false, with a saved
     * job and a real contact id; otherwise a toast points to the job screen.
     */
    @Override
    protected void onContactSelected(Long pickContactId) {
        if (!showJobItemBand && jobId != 0 && pickContactId != 0) {
            removeContactLink(pickContactId, jobId);
            reloadData();
        }else
            Toast.makeText(context5, "Please Select Detach Action from a Job Screen", Toast.LENGTH_LONG).show();
    }

    /**
     * This and the removal callbacks below only reload the data through the subclass.
     */
    @Override
    protected void onLocationDetached(Long locationId) {
        reloadData();
    }

    protected abstract void  reloadData();

    @Override
    protected void onEventDeleted(Long eventId, boolean isEmpty) {
        reloadData();
    }

    @Override
    protected abstract void onMessageDeleted(Long eventId, String title);

    @Override
    protected void onEventRemoved(Long eventId) {
        reloadData();
    }

    @Override
    protected void onScheduleRemoved(Long id) {
        reloadData();
    }

    @Override
    protected void onContactPrimaryChanged(Long newPrimaryContactId) {
        reloadData();
    }

    @Override
    protected void onJobItemRemoved(Long jobItemId) {
        reloadData();
    }

    @Override
    protected void onNoteDeleted(Long id) {
        reloadData();
    }

    /**
     * Run when the item type title row is tapped; this version does nothing.
     */
    protected void onSetupHook() {

    }

    /**
     * Index of the first section with this key, or -1; the keys are section names such as "Task",
     * not display titles.
     */
    protected int indexOfSection(String sectionName){
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).title.equals(sectionName)) return i;
        }
        return -1;
    }

    /**
     * True only for completely visible positions, e.g. with positions 3 to 7 fully shown, 2 gives
     * false, 5 true and 8 false.
     */
    private static boolean isPositionVisible(RecyclerView recyclerView, int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position < firstVisible) return false;
        if (position == firstVisible) return true;
        return position <= layoutManager.findLastCompletelyVisibleItemPosition();
    }

    /**
     * Returns the current item and job ids to the caller.
     */
    private void returnJobItemResult() {
        Intent intent = new Intent();

        intent.putExtra("etb_extra_job_item_id", jobItemId);
        intent.putExtra("etb_extra_job_id", jobId);

        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Rewrites the item's stored worker or tag text from its current links; other field types are
     * ignored.
     */
    public static void updateJobItemField(Context context, SQLiteDatabase database, Long jobItemId, String value, String fieldType) {
        if (fieldType.equals("JobItemWho")) {
            updateJobItemWho(context, database, jobItemId, value, fieldType);
        } else if (fieldType.equals("JobItemTags")) {
            updateJobItemTags(context, database, jobItemId, value, fieldType);
        }
    }

    /**
     * Renders the linked workers into a throwaway TextView to reuse bindWhoField's text, then
     * writes tbjiWho and tbjiWhoHasMe directly through the database; the item with seqNum 0 also
     * copies the owners onto its job row.
     */
    public static void updateJobItemWho(Context context, SQLiteDatabase database, Long jobItemId, String value, String fieldType) {
        String whereClause = "_id = " + jobItemId;
        Cursor cursor = database.query("tbtJobItems", null, whereClause, null, null, null, null);
        if (cursor.moveToFirst()) {
            Long contactId = cursor.getLong(cursor.getColumnIndexOrThrow("_syncOwnerContactId"));
            TextView view = new TextView(context);
            bindWhoField(context, database, view, jobItemId, value, fieldType, contactId);
            ContentValues values = new ContentValues();
            String who = view.getText().toString();
            values.put("tbjiWho", TextUtils.isEmpty(who.trim()) ? null : who);
            values.put("tbjiWhoHasMe", Integer.valueOf(view.getTag(R.id.etbWho) == null ? 0
                    : ((Integer) view.getTag(R.id.etbWho)).intValue()));
            database.update("tbtJobItems", values, whereClause, null);
            // the first item of a job mirrors its owners onto the job row
            if (cursor.getInt(cursor.getColumnIndexOrThrow("tbjiSeqNum")) == 0) {
                values.clear();
                values.put("tbjbOwners", who);
                database.update("tbtJobs", values,
                        "_id = " + Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("tbjiJobId"))).toString(),
                        null);
            }
        }
        cursor.close();
    }

    /**
     * Renders the linked tags into a throwaway TextView, then writes tbjiTags directly through the
     * database; the item with seqNum 0 also copies the tags onto its job row.
     */
    public static void updateJobItemTags(Context context, SQLiteDatabase database, Long jobItemId, String value, String fieldType) {
        String whereClause = "_id = " + jobItemId;
        Cursor cursor = database.query("tbtJobItems", null, whereClause, null, null, null, null);
        if (cursor.moveToFirst()) {
            TextView view = new TextView(context);
            loadLinkedIds(database, view, jobItemId, value, fieldType);
            ContentValues values = new ContentValues();
            String tags = view.getText().toString();
            values.put("tbjiTags", TextUtils.isEmpty(tags.trim()) ? null : tags);
            database.update("tbtJobItems", values, whereClause, null);
            // the first item of a job mirrors its tags onto the job row
            if (cursor.getInt(cursor.getColumnIndexOrThrow("tbjiSeqNum")) == 0) {
                values.clear();
                values.put("tbjbTags", tags);
                database.update("tbtJobs", values,
                        "_id = " + Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("tbjiJobId"))).toString(),
                        null);
            }
        }
        cursor.close();
    }

    /**
     * Routes results by request code: contact picks link the contact, the listed job and item
     * codes adopt picked ids when this screen had none, worker picker codes go to the open dialog,
     * picture and file codes go to the media views, chat codes to the chat view, and 1001 rebuilds
     * the layout.
     */
    @Override
    protected void onResultReceived(int requestCode, final int resultCode, Intent intent, Long pickedContactId, Long pickedJobId, Long pickedJobItemId) {
        switch (requestCode) {
            case 1:
            case 2:
                if (pickedContactId > 0)
                    linkContact(pickedContactId);
                break;

            case 4:
            case 5:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                if (DEBUG2) Log.e("processActivityResult()", "mJobId: " + jobId + "   mJobItemId: " + jobItemId + "   mIsJobItemContext: " + showJobItemBand + "   selectedJobItemId: " + pickedJobItemId + "   getJobItemIdForJob(mJobId): " + JobQueries.getFirstSeqItemId(database, jobId));
                long prevJobId = jobId;
                long prevJobItemId = jobItemId;
                // jobId adopts the picked job only when this screen had none; jobItemId adopts the
                // picked item in item band mode, otherwise the job's first item by sequence.
                if (jobId == 0) jobId = pickedJobId;
                if (jobItemId == 0)
                    if (showJobItemBand) jobItemId = pickedJobItemId;
                    else jobItemId = JobQueries.getFirstSeqItemId(database, jobId);
                // Only a real change of ids retargets the tree model.
                if (jobId != prevJobId || (showJobItemBand && jobItemId != prevJobItemId)) {
                    if (changeListener != null)
                        changeListener.setContext(ownerId, jobId, jobItemId, seqNum, indent);
                }
                break;

            case 60001:
            case 60002:
            case 60003:
                if (whoDialog != null)
                    whoDialog.onActivityResult(requestCode, resultCode, intent);
                break;

            case 62100:
                // descriptionEdit is null until the Job editor is bound; the reload is deferred to
                // restoreViewState.
                if (descriptionEdit == null) {
                    pendingCameraReload = true;
                    break;
                }
                ensureCameraReady();

                cameraView.loadPictures(PICTURES_DIR, jobItemId != 0 ? jobItemId : newItemId, bitmapCache, true);
                cameraView.setVisibility(cameraView.hasPictures() ? View.VISIBLE : View.GONE);
                break;
            case 62101:
                // Without a files view the attach result is dropped and logged through
                // FlurryLogger.
                if (this.filesView != null) {
                    this.filesView.attachFromIntent(intent);
                    break;
                }
                FlurryLogger.logEventWithParam("Debug-AttachFile-NullmEtbFiles", "data", intent == null ? "null" : intent.toUri(0));
                break;
            case 62102:
            case 62103:
                if (this.chatView != null) {
                    this.chatView.onActivityResult(requestCode, resultCode, intent);
                    break;
                }
                break;
            // The preferences screen returns here; sections and fields are rebuilt.
            case 1001:
                refreshLayout(false);

        }
        invalidateOptionsMenu();
    }

    /**
     * Help state lives in pendingHistory, saved under mHelpShowing and passed to every header so
     * its help icon follows it.
     */
    @Override
    protected void showHelp() {
        pendingHistory = true;
        AppUtils.showHelpButtons(this, findViewById(android.R.id.content), pendingHistory);
        invalidateOptionsMenu();
    }

    @Override
    protected void hideHelp() {
        pendingHistory = false;
        AppUtils.showHelpButtons(this, findViewById(android.R.id.content), pendingHistory);
        invalidateOptionsMenu();
    }

    public boolean isExpandLongText() {
        return expandLongText;
    }

    /**
     * Line limit for long text: 5 normally, 10000 when expanded.
     */
    private int maxTextLines() {
        return expandLongText ? 10000 : 5;
    }

    /**
     * Stores the current expandLongText as the start-up preference, explains the option once when
     * expanding until the user unchecks the box, opens the Items rows when expanding and redraws.
     */
    protected void toggleExpandText() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context5);
        prefs.edit().putBoolean("preferences_show_job_text_expanded_onstart", expandLongText).commit();

        // The message shows only when expanding and while its "show again" preference is true.
        if (expandLongText && prefs.getBoolean("preferences_show_job_text_expanded_onstart_msg", true)) {

            CheckBox checkBox = (CheckBox) AppUtils.showCheckboxMessageDialog(context5, "Expand Long Text", "Normally, only the first few lines of very long text fields are showing.\n\nUse this menu option to expand or contract the entire text.", "Show this message again?",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            CheckBox cb = (CheckBox) ((AlertDialog) dialog).findViewById(R.id.etbDialogCheckbox);
                            boolean showAgain = cb.isChecked();
                            if (!showAgain)
                                prefs.edit().putBoolean("preferences_show_job_text_expanded_onstart_msg", false).commit();
                        }
                    }).findViewById(R.id.etbDialogCheckbox);
            checkBox.setChecked(true);

        }
        if (expandLongText) {
            expandAllText = true;
        }

        invalidateOptionsMenu();
        refreshView(true);
    }
    /**
     * Opens the section settings; the 1001 result is handled in onResultReceived by rebuilding the
     * layout.
     */
    protected void openPreferences() {

        final Intent preferences = new Intent(context5, etbPrefsJobSections.class);
        preferences.putExtra("etb_extra_context_job", hasJobContext);
        preferences.putExtra("etb_extra_owner_id", ownerId);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        startActivityForResult(preferences, 1001);

    }

    protected abstract void refreshView(boolean refresh);

	/**
	 * Cursor adapter for the Finance section: in edit mode getView returns the Finance editor
	 * itself, otherwise rows show the cost summary. getItemId is fixed at 1, so the row's strip id
	 * equals makeSectionKey("Finance").
	 */
	protected class FinanceItemAdapter extends SimpleCursorAdapter {
		public FinanceItemAdapter(Context context, Cursor c) {
			super(context, com.belvemex.onthejob.R.layout.etb_items_strip_list_item, c, financeFromColumns, financeToIds);
		}

		public void bindFinanceItem(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			ItemViewHolder holder = (ItemViewHolder)view.getTag();
			// holder.itemId becomes the section key instead of a row id.
			Long id = makeSectionKey("Finance");
			bindRowSeparators(view, holder, cursor, id);
			holder.itemType = "Finance";
			bindCostTotals(context, cursor, holder);
			
			view.setOnClickListener(financeClickListener);
			view.setOnLongClickListener(financeLongClickListener);
		}
		
		/**
		 * While editing the strip shows the one Finance editor view in place of a row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (hasUnsavedChanges)
				return financeView;
			return super.getView(position, convertView, parent);
		}
		
		View.OnClickListener financeClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				financeHintShown = true;
				gotoEditableSection(view, "Finance");
			}
		};
		
		/**
		 * Long presses are consumed so they do nothing.
		 */
		View.OnLongClickListener financeLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return true;
			}
		};
		
		/**
		 * In edit mode only the base bind runs; the row is replaced by the editor anyway.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			if (hasUnsavedChanges) {
				return;
			}
			bindFinanceItem(view, context, cursor);
		}
		
        @Override
        public long getItemId(int position) {
        	return 1;
        }		
	}
	
	/**
	 * Binds message rows: the relative time aligned left for incoming and right for outgoing
	 * messages, and the text in the received or sent view.
	 */
	protected class SmsItemAdapter extends SimpleCursorAdapter {
		public SmsItemAdapter(Context context, Cursor c) {
			super(context, com.belvemex.onthejob.R.layout.etb_items_strip_list_item, c, noTags, noTagIds);
		}

		/**
		 * A tap sends to descriptionText.
		 */
		View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ((Long)view.getTag(com.belvemex.onthejob.R.id.etbItems) == null) {
					sendSmsTo(descriptionText);
				} else {
					sendSmsTo(descriptionText);
				}
			}
		};
		
		/**
		 * A long press opens the message menu with the row's id and the address stored in its tag.
		 */
		View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				String address = (String)view.getTag(com.belvemex.onthejob.R.id.etbItemsCount);
				ItemViewHolder holder = (ItemViewHolder)view.getTag();
				showMessageMenu(holder.itemId, address);
				return true;
			}
		};
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			
			ItemViewHolder holder = (ItemViewHolder)view.getTag();
			Long id = cursor.getLong(cursor.getColumnIndex("_id"));
			bindRowSeparators(view, holder, cursor, id);
			
			holder.itemType = "sms";
			// The direction decides both the time alignment and which text view shows the message.
			boolean isIncoming = isIncomingMessage(cursor);
			long t = cursor.getLong(cursor.getColumnIndex("normalized_date"));
			CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(t);		
			holder.label3.setText(relativeDate);
			
			int gravity = isIncoming ? Gravity.LEFT : Gravity.RIGHT;
			holder.label3.setGravity(gravity);
			holder.label3.setVisibility(View.VISIBLE);
			
			String subject = getMessageText(cursor, view);
			
	        if (isIncoming) {
	        	holder.label6.setVisibility(View.VISIBLE);
	        	holder.label6.setText(subject);
	        	holder.label7.setVisibility(View.GONE);
	        } else {
	        	holder.label7.setVisibility(View.VISIBLE);
	        	holder.label7.setText(subject);
	        	holder.label6.setVisibility(View.GONE);
	        }
	        
			holder.bottomDivider.setVisibility(View.INVISIBLE);
			
	        // The first thread id seen is kept in lastThreadId.
	        Long threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
	        view.setTag(com.belvemex.onthejob.R.id.etbItems, threadId);
	        if (lastThreadId == 0)
	        	lastThreadId = threadId;
	        
	        view.setOnClickListener(itemClickListener);
	        view.setOnLongClickListener(itemLongClickListener);
		}
	};
	
	/**
	 * Binds action notes; rows with status 2 get no check box. Check box taps take effect only in
	 * edit mode; otherwise the tap is undone and a toast is shown.
	 */
	protected class ActionNoteAdapter extends SimpleCursorAdapter {
		public ActionNoteAdapter(Context context, Cursor c) {
			super(context, com.belvemex.onthejob.R.layout.etb_items_strip_list_item, c, actionFromColumns, actionToIds);
		}
		
		/**
		 * A tap opens the note in etbTask.
		 */
		View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ItemViewHolder holder = (ItemViewHolder)view.getTag();
				Long reminderId = holder.itemId;
				Intent intent = new Intent(mContext, etbTask.class);
				intent.putExtra("etb_extra_task_id", reminderId);
				intent.putExtra("etb_extra_context_job_what", true);
				intent.putExtra("etb_extra_task_type", 100);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				launchIntent(intent);
				AppUtils.launchActivityForResult((Activity)mContext, intent, 18);
			}
		};
		
		View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				ItemViewHolder holder = (ItemViewHolder)view.getTag();
				Long reminderId = holder.itemId;
				showActionNoteMenu(reminderId);
				return true;
			}
		};

		/**
		 * Writes the new completed state through SyncDatabase and remembers it in actionChecked,
		 * so a rebind shows it before the cursor is reloaded.
		 */
		View.OnClickListener checkClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!hasUnsavedChanges) {
					((CheckBox)view).setChecked(!((CheckBox)view).isChecked());
					Toast.makeText(mContext, "To change, tap the edit button first.", Toast.LENGTH_SHORT).show();
					return;
				}
	    		Long id = (Long) view.getTag();
	            int status = ((CheckBox) view).isChecked() ? 1 : 0;
	        	String selection = "_id = " + id;
	    		ContentValues values = new ContentValues();
	    		values.put("tbtsCompleted", status);
	            SyncDatabase.updateSynced(mContext, database, "tbtTasks", values, selection, null);
	            actionChecked.put(id, status != 0);
	            openJobItemList();
			}
		};

		/**
		 * Binds the description and the check box; the check box is dimmed outside edit mode.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			ItemViewHolder holder =  (ItemViewHolder)view.getTag();
			Long itemId = cursor.getLong(cursor.getColumnIndex("_id"));
			bindRowSeparators(view, holder, cursor, itemId);
			
			holder.itemType = "ActionNote";
			int actionStatus = cursor.getInt(cursor.getColumnIndexOrThrow("tbtsCompleted"));
			// status 2 marks a private action note, which has no check box
			boolean hasCheckBox = actionStatus != 2;
			// Checked when the cursor status is 1, unless this session's choice in actionChecked
			// says otherwise.
			boolean priceByItem = actionStatus == 1;
			
			if (actionChecked.containsKey(itemId))
				priceByItem = actionChecked.get(itemId);
			
			String label = cursor.getString(cursor.getColumnIndex("tbtsDescription"));
			if (!TextUtils.isEmpty(label)) {
				holder.label5.setText(label);
				holder.label5.setVisibility(View.VISIBLE);
			}
			
			if (hasCheckBox) {
				holder.checkContainer.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setChecked(priceByItem);
				holder.checkBox.setOnClickListener(checkClickListener);
				holder.checkBox.setTag(itemId);
				holder.checkBox.setAlpha(!hasUnsavedChanges ? 0.2f : 1.0f);
			} else
				holder.checkContainer.setVisibility(View.INVISIBLE);
			
			view.setOnClickListener(itemClickListener);
			view.setOnLongClickListener(itemLongClickListener);
		}
	};
	
	/**
	 * Binds task rows: description, relative due date with a reminder bell and overdue color,
	 * workers and tags, notes, call and priority icons, and a check box that strikes through the
	 * text of completed tasks.
	 */
	protected class TaskItemAdapter extends SimpleCursorAdapter {
		public TaskItemAdapter(Context context, Cursor c) {
			super(context, com.belvemex.onthejob.R.layout.etb_items_strip_list_item, c, noLabels, noLabelIds);
		}
		/**
		 * Types 1 and 2 open etbMissedCalls, other types open etbTask with request code 13.
		 */
		View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ItemViewHolder holder = (ItemViewHolder)view.getTag();
				Long reminderId = holder.itemId;		
				String filter = "_id = " + reminderId;
				int type = JobQueries.queryInt(database, "tbtTasks", "tbtsType", filter, -1L);
				// types 1 and 2 are phone calls
				if (type == 1 || type == 2) {
					Intent intent2 = new Intent(mContext, etbMissedCalls.class);
					intent2.putExtra("etb_extra_context_job_what", true);
			    	intent2.putExtra("etb_extra_task_id", reminderId);
			    	startActivity(intent2);	
				} else {
					Intent intent2 = new Intent(mContext, etbTask.class);
					intent2.putExtra("etb_extra_task_id", reminderId);
					intent2.putExtra("etb_extra_context_job_what", true);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					launchIntent(intent2);
					AppUtils.launchActivityForResult((Activity)mContext, intent2, 13);
				}
			}
		};
		
		View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				ItemViewHolder holder = (ItemViewHolder)view.getTag();
				Long reminderId = holder.itemId;
				showReminderMenu(reminderId);
				return true;
			}
		};

		/**
		 * Writes the new completed state through SyncDatabase and remembers it in priceByItem,
		 * which also keeps the task in the list while the incomplete-only filter is on.
		 */
		View.OnClickListener checkClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!hasUnsavedChanges) {
					((CheckBox)view).setChecked(!((CheckBox)view).isChecked());
					Toast.makeText(mContext, "To change, tap the edit button first.", Toast.LENGTH_SHORT).show();
					return;
				}
	    		Long id = (Long) view.getTag();
	            int status = ((CheckBox) view).isChecked() ? 1 : 0;
	        	String selection = "_id = " + id;
	    		ContentValues values = new ContentValues();
	    		values.put("tbtsCompleted", status);
	            SyncDatabase.updateSynced(mContext, database, "tbtTasks", values, selection, null);
	            priceByItem.put(id, status != 0);
	            openJobItemList();
			}
		};

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			ItemViewHolder holder =  (ItemViewHolder)view.getTag();
			Long itemId = cursor.getLong(cursor.getColumnIndex("_id"));
			bindRowSeparators(view, holder, cursor, itemId);
			
			holder.itemType = "Task";
			
			int status = cursor.getInt(cursor.getColumnIndexOrThrow("tbtsCompleted"));
			boolean priceByItem = status == 1;
			
			// This session's choice overrides the cursor's completed state.
			if (AbstractJobItemsActivity.this.priceByItem.containsKey(itemId))
				priceByItem = AbstractJobItemsActivity.this.priceByItem.get(itemId);
			
			String label = cursor.getString(cursor.getColumnIndex("tbtsDescription"));
			// The description is rendered through CheckListView like the Job row.
			label = CheckListView.formatData(label, true, CheckListView.ExportFormat.CODE);
			if (!TextUtils.isEmpty(label)) {
				holder.label5.setText(CheckListView.toImageSpans(label));
				holder.label5.setVisibility(View.VISIBLE);
			}
			
			long dueDate = cursor.getLong(cursor.getColumnIndex("tbtsDueDate"));
			// The bell shows when the reminder is still in the future; an incomplete task past its
			// due date turns red.
			if (dueDate > 0) {
				holder.label8.setText(DateUtils.getRelativeTimeSpanString(dueDate));
				
				long reminderDate = cursor.getLong(cursor.getColumnIndex("tbtsReminderDate"));
				if (reminderDate > System.currentTimeMillis()) {
					int rid = com.belvemex.onthejob.R.drawable.bell_16;
					Drawable drawable = context.getResources().getDrawable(rid);
					holder.label8.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
					holder.label8.setCompoundDrawablePadding(5);
				}
				
				if (!priceByItem && dueDate < System.currentTimeMillis())
					holder.label8.setTextColor(Color.RED);
				holder.label8.setVisibility(View.VISIBLE);
			} 
			String who = cursor.getString(cursor.getColumnIndex("tbtsWho"));
			if (TextUtils.isEmpty(who) || who.equals("<Me>"))
				who = "";
			String tags = cursor.getString(cursor.getColumnIndex("tbtsTags"));
			if (TextUtils.isEmpty(tags))
				tags = "";
			// separator only when both who and tags are present
			String type = who + (TextUtils.isEmpty(who) || TextUtils.isEmpty(tags) ? "" : " | ") + tags;
			if (!TextUtils.isEmpty(type)) {
				holder.value3.setText(type);
				holder.value3.setVisibility(View.VISIBLE);
			}
			
			String note =cursor.getString(cursor.getColumnIndex("tbtsNotes"));
			if (!TextUtils.isEmpty(note)) {
				holder.value4.setText(note);
				holder.value4.setVisibility(View.VISIBLE);
			}
			
			// Task types 1 and 2 get the call badge.
			int flag = 0;
			int taskType = cursor.getInt(cursor.getColumnIndex("tbtsType"));
			if (taskType == 1 || taskType == 2) {
				flag = com.belvemex.onthejob.R.drawable.badge_action_call_16;
				holder.leftIcon.setImageResource(flag);
				holder.leftIcon.setVisibility(View.VISIBLE);
			}

			flag = 0;
			// Priority 1 shows a yellow flag, priority 2 a red one, anything else none.
			int priority = cursor.getInt(cursor.getColumnIndex("tbtsPriority"));
			if (priority == 1)
				flag = com.belvemex.onthejob.R.drawable.flag_yellow_16;
			else if (priority == 2)
				flag = com.belvemex.onthejob.R.drawable.flag_red_16;
			if (flag > 0) {
				holder.rightIcon.setImageResource(flag);
				holder.rightIcon.setVisibility(View.VISIBLE);
			}

			holder.checkContainer.setVisibility(View.VISIBLE);
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setChecked(priceByItem);
			holder.checkBox.setOnClickListener(checkClickListener);
			holder.checkBox.setTag(itemId);
			holder.checkBox.setAlpha(!hasUnsavedChanges ? 0.2f : 1.0f);

			// Completed tasks get struck through, dimmed text; resetRow removes both when the row
			// is reused.
			if (priceByItem) {
				holder.label4.setPaintFlags(holder.label4.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.label4.setTextColor(context.getResources().getColor(android.R.color.secondary_text_dark));
				holder.label8.setPaintFlags(holder.label8.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.label8.setTextColor(context.getResources().getColor(android.R.color.secondary_text_dark));
				holder.value3.setPaintFlags(holder.value3.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.value3.setTextColor(context.getResources().getColor(android.R.color.secondary_text_dark));
				holder.value4.setPaintFlags(holder.value4.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.value4.setTextColor(context.getResources().getColor(android.R.color.secondary_text_dark));
			}
			
			view.setOnClickListener(itemClickListener);
			view.setOnLongClickListener(itemLongClickListener);
		}
	};	
	
	/**
	 * Binds schedule rows with the start and finish dates and opens the schedule with request code
	 * 12 on tap.
	 */
	protected class ScheduleItemAdapter extends SimpleCursorAdapter {
		public ScheduleItemAdapter(Context context, Cursor c) {
			super(context, com.belvemex.onthejob.R.layout.etb_items_strip_list_item, c, scheduleFromColumns, scheduleToIds);
		}

		View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, etbSchedule.class);
				ItemViewHolder holder =  (ItemViewHolder)view.getTag();
				intent.putExtra("etb_extra_schedule_id", holder.itemId);
	            launchIntent(intent);
				AppUtils.launchActivityForResult((Activity)mContext, intent, 12);
			}
		};
		
		View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				ItemViewHolder holder =  (ItemViewHolder)view.getTag();
				Long scheduleId = holder.itemId;
				showScheduleMenu(scheduleId);
				return true;
			}
		};
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			ItemViewHolder holder =  (ItemViewHolder)view.getTag();
			Long itemId = cursor.getLong(cursor.getColumnIndex("_id"));
			bindRowSeparators(view, holder, cursor, itemId);
			
			holder.itemType = "Schedule";
			
			// Start goes into the first half-width text view and finish into the second.
			bindDateRange(view, context, cursor, holder.priorityView, holder.value2);
			
			holder.buttonGroup.setVisibility(View.VISIBLE);
			holder.value3.setVisibility(View.VISIBLE);
			
			view.setOnClickListener(itemClickListener);
			view.setOnLongClickListener(itemLongClickListener);
		}
		
	};
	
	/**
	 * Binds time entry rows: hours, mileage when nonzero and profit; a tap opens the time list for
	 * the job, narrowed to the item in item band mode.
	 */
	protected class TimeItemAdapter extends SimpleCursorAdapter {
		public TimeItemAdapter(Context context, Cursor c) {
			super(context, com.belvemex.onthejob.R.layout.etb_items_strip_list_item, c, noKeys, noRefs);
		}

		View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, etbTimeListActivity.class);
				intent.putExtra("etb_extra_job_id", jobId);
				if (showJobItemBand)
					intent.putExtra("etb_extra_job_item_id", jobItemId);
				intent.putExtra("etb_extra_start_no_drawer_menu", true);
				mContext.startActivity(intent);
			}
		};
		
		View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return true;
			}
		};

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			Long itemId = cursor.getLong(cursor.getColumnIndex("_id"));
			bindRowSeparators(view, holder, cursor, itemId);

			holder.itemType = "Time";
			
			holder.extraGroup.setVisibility(View.VISIBLE);

			holder.amountView2.setText("Hours:");
			// Duration is formatted through TimeDuration.
			long value = cursor.getLong(cursor.getColumnIndex("duration"));
			String str = TimeDuration.formatDurationUnwrapped(value);
			holder.value6.setText(str);
			holder.value7.setText(null);
			holder.value8.setText(null);

			long miles = cursor.getLong(cursor.getColumnIndex("miles"));
			if (miles != 0) {
				holder.attachmentContainer.setVisibility(View.VISIBLE);
				holder.costLabel.setText("Mileage:");
				holder.dateView.setText(""+miles);
				holder.noteText.setText(null);
				holder.countView.setText(null);
			}
			
			holder.detailsContainer.setVisibility(View.VISIBLE);
			holder.amountText.setText("Profit:");
			// The local reused from mileage now holds the profit column.
			miles = cursor.getLong(cursor.getColumnIndex("profit"));
			String str2 = CurrencyFormat.formatMoney(miles);
			holder.costView.setText(str2);
			holder.amountView.setText(null);
			holder.addressText.setText(null);
			
			view.setOnClickListener(itemClickListener);
			view.setOnLongClickListener(itemLongClickListener);
		}
	};	

	/**
	 * Binds note rows: creation time, text and, when the note has media, its pictures, recordings
	 * and files from the note folders.
	 */
	protected class NoteAdapter extends SimpleCursorAdapter
	{

		View.OnClickListener onNoteClick = new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				ItemViewHolder holder = (ItemViewHolder) v.getTag();
				editNote(holder.itemId);
			}
		};

		View.OnLongClickListener onNoteLongClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v)
			{
				ItemViewHolder holder = (ItemViewHolder) v.getTag();
				showNoteMenu(holder.itemId);
				return true;
			}
		};

		public NoteAdapter(Context context, Cursor cursor)
		{
			super(context, R.layout.etb_items_strip_list_item, cursor, noteFromColumns, linkIds);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			super.bindView(view, context, cursor);
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			Long noteId = cursor.getLong(cursor.getColumnIndex("_id"));
			bindRowSeparators(view, holder, cursor, noteId);
			holder.itemType = "Note";
			String dateStr = (String)DateUtils.getRelativeTimeSpanString(
					cursor.getLong(cursor.getColumnIndex("tbntRecDateCreated")));
			holder.label3.setText(dateStr);
			holder.label3.setTextColor(context.getResources().getColor(
					android.R.color.tertiary_text_light));
			holder.label3.setVisibility(View.VISIBLE);
			String text = cursor.getString(cursor.getColumnIndex("tbntTextNote"));
			holder.label5.setText(text);
			holder.label5.setVisibility(View.VISIBLE);
			// Media are shown only when tbntHasVoiceNotes is 1; each medium is then added only if
			// files exist for the note.
			if (cursor.getInt(cursor.getColumnIndexOrThrow("tbntHasVoiceNotes")) == 1) {
				etbCamera cameraView = new etbCamera((Activity) mContext, true, 50);
				if (cameraView.loadPictures(etbNote.pictureNotesDir, noteId, bitmapCache, false))
				{
					// While scrolling the view is tagged for loading later, as in the Job row.
					if (atBottom) {
						cameraView.updateGallery();
					} else {
						cameraView.setTag(this);
					}
					holder.cameraContainer.addView(cameraView);
					holder.cameraContainer.setVisibility(View.VISIBLE);
				}
				if (etbRecorder.hasFilesFor(etbNote.voiceNotesDir, noteId, mContext)) {
					etbRecorder recorderView = new etbRecorder((Activity) mContext, true);
					if(atBottom) {
						recorderView.setRecordingPath(etbNote.voiceNotesDir, noteId, false);
					} else {
						recorderView.setTag(this);
					}
					holder.recorderContainer.addView(recorderView);
					holder.recorderContainer.setVisibility(View.VISIBLE);
				}
				if (etbFiles.hasExternalFiles(etbNote.noteFilesDir, noteId, mContext)) {
					etbFiles filesView = new etbFiles((Activity) mContext);
					filesView.bindWithFlags(etbNote.noteFilesDir, "tbtNotes", noteId, attachedNoteIds.contains(noteId), true);
					filesView.setOnAttachFileListener(new etbFiles.FileAttachListener()
					{
						@Override
						public boolean canAttachFiles()
						{
							return false;
						}

						@Override
						public void onFilesUpdated()
						{
						}

						@Override
						public void onAttachRequested()
						{
						}

						// The expanded state is kept per note id so rebinding keeps it.
						@Override
						public void onExpandedChanged(long tagId, boolean expanded)
						{
							if (expanded) {
								attachedNoteIds.add(tagId);
							} else {
								attachedNoteIds.remove(tagId);
							}
						}
					});
					holder.fileContainer.addView(filesView);
					holder.fileContainer.setVisibility(View.VISIBLE);
				}
			}
			view.setOnClickListener(onNoteClick);
			view.setOnLongClickListener(onNoteLongClick);
		}
	}
	/**
	 * List adapter over changeListener: count, ids, view types and views come from the tree model,
	 * and the constructor binds the model to the current job and item and registers callbacks that
	 * keep the Items section in step.
	 */
	protected class JobTreeAdapter extends BaseAdapter
	{

		/**
		 * Pick mode returns the tapped item; move mode passes the tap to the model; otherwise the
		 * item opens.
		 */
		View.OnClickListener onTreeItemClick = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				int position = (Integer) view.getTag();
				StripJobTreeAdapter.JobItem jitem = changeListener.getVisibleItem(position);
				Long objectId = jitem.itemId;
				// Pick mode returns the chosen item and its job to the caller and closes, so move
				// mode and opening the item are never reached in that mode.
				if(pickMode) {
					Intent data = new Intent();
					data.putExtra("etb_extra_job_item_id", objectId);
					data.putExtra("etb_extra_job_id", jobId);
					setResult(RESULT_OK, data);
					finish();
				} else if (changeListener.isMoveMode()) {
					changeListener.onItemTapped(position);
				} else {
					startJobItemTree(objectId);
				}
			}
		};

		View.OnLongClickListener onTreeItemLongClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view)
			{
				// A long press toggles move mode unless picking read-only.
				if(!pickMode || !hasSingleItemType) {
					changeListener.toggleMoveMode();
				}
				return true;
			}
		};

		@Override
		public Object getItem(int position)
		{
			return getTreeItem(position);
		}

		// Adapter's constructor
		public JobTreeAdapter() {
			if(DEBUG2) {
				Log.e("ItemsAdapter", "The adapter has been initialized");
			}
			// changeListener must already be set; the model is bound to the current owner, job,
			// item and position.
			changeListener.setContext(ownerId, jobId, jobItemId, seqNum, indent);
			// Items start expanded in pick mode or with 16 or fewer items, e.g. 20 items start
			// collapsed unless expanded before.
			expandAllText = expandAllText || pickMode ||
					changeListener.getCount() <= 16;
			changeListener.setCallbacks(new StripJobTreeAdapter.Callbacks()
			{
				@Override
				public void onDataChanged()
				{
					// Updates the Items section's counts and redraws; an Items section must exist
					// in sections.
					Section section2 = sections.get(indexOfSection("Items"));
					section2.itemCount = getCount();
					section2.visible = changeListener.getAllItemCount() > 0;
					section2.visibleCount = expandAllText ? section2.itemCount : 0;
					pagerAdapter2.refreshCurrent();
					tabIndicator.notifyDataSetChanged();
				}

				@Override
				public void onStructureChanged()
				{
					reloadData();
				}

				@Override
				public boolean isEditing()
				{
					return hasUnsavedChanges;
				}

				@Override
				public void onItemSelected(Long id)
				{
					startJobItemTree(id);
				}

				// Saving first gives a new item's children a job id to attach to.
				@Override
				public Long getJobId()
				{
					return saveIfNeeded();
				}
			});
		}

		@Override
		public int getItemViewType(int position)
		{
			return changeListener.getItemViewType(position);
		}

		/**
		 * Expects the strip's own row view with an ItemViewHolder as convertView; the tree model
		 * draws into the actions container.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
			holder.itemId = getItemId(position);
			boolean isLast = position == getCount() - 1;
			holder.bottomDivider.setVisibility(isLast? View.INVISIBLE : View.VISIBLE);
			holder.footerView.setVisibility(isLast? View.VISIBLE : View.INVISIBLE);
			holder.itemType = "Items";
			changeListener.getView(position, convertView, holder.actionsContainer);
			holder.actionsContainer.setVisibility(View.VISIBLE);
			holder.topDivider.setVisibility(View.GONE);
			View jobItem = convertView.findViewById(R.id.jobTreeItem);
			jobItem.setTag(position);
			jobItem.setOnClickListener(onTreeItemClick);
			return convertView;
		}

		@Override
		public int getCount()
		{
			return changeListener.getCount();
		}

		@Override
		public long getItemId(int position)
		{
			return changeListener.getItemId(position);
		}

		public StripJobTreeAdapter.JobItem getTreeItem(int position) {
			return changeListener.getVisibleItem(position);
		}
	}

	/**
	 * Binds event rows with the formatted time and description; rows without a tbevAndroidId are
	 * drawn in a fixed text color, inactive ones are struck through, and a tbevAndroidDtend of 0
	 * adds the repeat icon.
	 */
	protected class EventAdapter extends SimpleCursorAdapter
	{
		View.OnClickListener onEventClick = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				ItemViewHolder holder = (ItemViewHolder) view.getTag();
				editEvent(holder.itemId);
			}
		};
		View.OnLongClickListener onEventLongClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view)
			{
				ItemViewHolder holder = (ItemViewHolder) view.getTag();
				showEventDeleteMenu(holder.itemId);
				return true;
			}
		};

		public EventAdapter(Context context, Cursor cursor) {
			super(context, R.layout.etb_items_strip_list_item, cursor, blankTexts, blankRefs);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			super.bindView(view, context, cursor);
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			Long eventId = cursor.getLong(cursor.getColumnIndex("_id"));
			bindRowSeparators(view, holder, cursor, eventId);
			holder.itemType = "Event";
			TextView eventDateView = holder.label4;
			eventDateView.setVisibility(View.VISIBLE);
			if(cursor.getLong(cursor.getColumnIndexOrThrow("tbevAndroidId")) == 0) {
				eventDateView.setTextColor(0xFF9F9F9F);
			}
			if(cursor.getLong(cursor.getColumnIndexOrThrow("tbevActive")) == 0) {
				eventDateView.setPaintFlags(eventDateView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
			eventDateView.setText(EventSyncManager.formatEventTime(context, cursor));
			if(0 == cursor.getLong(cursor.getColumnIndexOrThrow("tbevAndroidDtend"))) {
				eventDateView.setCompoundDrawablesWithIntrinsicBounds(
						null, null,
						context.getResources().getDrawable(R.drawable.ic_repeat_dark),
						null);
				eventDateView.setCompoundDrawablePadding(5);
			}
			// Line breaks are replaced by spaces so the description fits in one line.
			String detailStr = EventSyncManager.buildEventDescription(cursor, " - ");
			detailStr = detailStr.replace("\n", "  ");
			if(detailStr.length() > 0) {
				holder.label4.setMinLines(1);
				holder.value4.setMaxLines(1);
				holder.value4.setText(detailStr);
				holder.value4.setVisibility(View.VISIBLE);
			}
			view.setOnClickListener(onEventClick);
			view.setOnLongClickListener(onEventLongClick);
		}

	}

	/**
	 * Binds location rows with the formatted address; a tap or long press opens the location menu
	 * with the source ids and source name stored in the row's tags.
	 */
	protected class LocationAdapter extends SimpleCursorAdapter
	{
		View.OnClickListener onLocationClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Long clientId = (Long)view.getTag(R.id.etbItemsCount);
				Long destId = (Long)view.getTag(R.id.etbItemsEmail);
				String destType = (String)view.getTag(R.id.etbItemsGoto);
				ItemViewHolder holder = (ItemViewHolder) view.getTag();
				showLocationMenu(holder.itemId, destType, clientId, destId);
			}
		};

		View.OnLongClickListener onLocationLongClick = new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				Long clientId = (Long)view.getTag(R.id.etbItemsCount);
				Long destId = (Long)view.getTag(R.id.etbItemsEmail);
				String destType = (String)view.getTag(R.id.etbItemsGoto);
				ItemViewHolder holder = (ItemViewHolder) view.getTag();
				showLocationMenu(holder.itemId, destType, clientId, destId);
				return true;
			}
		};

		public LocationAdapter(Context context, Cursor cursor) {
			super(context, R.layout.etb_items_strip_list_item, cursor, blankKeys, blankIds);
		}

		/**
		 * Stores the source ids and name in tags for the click handlers.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			super.bindView(view, context, cursor);
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			Long locationId = cursor.getLong(cursor.getColumnIndex("_id"));
			bindRowSeparators(view, holder, cursor, locationId);
			holder.itemType = "Location";
			holder.label4.setText(JobQueries.formatAddress(cursor));
			holder.label4.setVisibility(View.VISIBLE);
			view.setTag(R.id.etbItemsCount, cursor.getLong(cursor.getColumnIndexOrThrow("tblcSourceId1")));
			view.setTag(R.id.etbItemsEmail, cursor.getLong(cursor.getColumnIndex("tblcSourceId2")));
			view.setTag(R.id.etbItemsGoto, cursor.getString(cursor.getColumnIndex("tblcSourceName")));
			view.setOnClickListener(onLocationClick);
			view.setOnLongClickListener(onLocationLongClick);
		}
	}

	/**
	 * Cursor adapter for the Job section: in edit mode getView returns the Job editor, otherwise
	 * rows show the description and media. getItemId is fixed at 1, so the row id equals
	 * makeSectionKey("Job").
	 */
	protected class JobAdapter extends SimpleCursorAdapter
	{
		View.OnClickListener onJobClick = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				gotoEditableSection(view, "Job");
			}
		};

		public JobAdapter(Context context, Cursor cursor) {
			super(context, R.layout.etb_items_strip_list_item, cursor, blankStrings, blankInts);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return hasUnsavedChanges ?
					jobView :
					super.getView(position, convertView, parent);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			super.bindView(view, context, cursor);
			if(!hasUnsavedChanges) {
				bindJobRow(view, context, cursor);
			}
		}

		/**
		 * Uses the section key as holder id and binds description and attachments; a tap opens the
		 * Job editor.
		 */
		public void bindJobRow(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			Long jobId = makeSectionKey("Job");
			bindRowSeparators(view, holder, cursor, jobId);
			holder.itemType = "Job";
			bindDescriptionAndAttachments(context, cursor, holder);
			view.setOnClickListener(onJobClick);
		}

		@Override
		public long getItemId(int position)
		{
			return 1L;
		}
	}

	/**
	 * Binds contact rows with the display name; a tap or long press opens the contact menu.
	 */
	protected class ContactAdapter extends SimpleCursorAdapter
	{
		View.OnClickListener onContactClick = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				ItemViewHolder holder = (ItemViewHolder) view.getTag();
				showContactMenu(holder.itemId);
			}
		};

		View.OnLongClickListener onContactLongClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view)
			{
				ItemViewHolder holder = (ItemViewHolder) view.getTag();
				showContactMenu(holder.itemId);
				return true;
			}
		};

		public ContactAdapter(Context context, Cursor cursor) {
			super(context, R.layout.etb_items_strip_list_item, cursor, contactFromColumns, contactToViews);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			super.bindView(view, context, cursor);
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			Long contactId = cursor.getLong(cursor.getColumnIndex("_id"));
			bindRowSeparators(view, holder, cursor, contactId);
			holder.itemType = "Contact";
			holder.label2.setText(cursor.getString(cursor.getColumnIndex("tbcnAndroidDisplayName")));
			holder.label2.setVisibility(View.VISIBLE);
			view.setOnClickListener(onContactClick);
			view.setOnLongClickListener(onContactLongClick);
		}
	}

	/**
	 * Cursor adapter for the Manage section: in edit mode getView returns the details editor,
	 * otherwise rows show workers, tags and custom fields. getItemId is fixed at 1, so the row id
	 * equals makeSectionKey("Manage").
	 */
	protected class ManageAdapter extends SimpleCursorAdapter
	{
		View.OnClickListener onManageClick = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				gotoEditableSection(view, "Manage");
			}
		};
		View.OnLongClickListener onManageLongClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view)
			{
				return true;
			}
		};

		public ManageAdapter(Context context, Cursor cursor) {
			super(context, R.layout.etb_items_strip_list_item, cursor, manageFromColumns, manageToViews);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return hasUnsavedChanges ?
					manageView :
					super.getView(position, convertView, parent);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			super.bindView(view, context, cursor);
			if(!hasUnsavedChanges) {
				bindManageRow(view, context, cursor);
			}
		}

		/**
		 * Uses the section key as holder id and fills the row with bindUserFields; a tap opens the
		 * details editor.
		 */
		public void bindManageRow(View view, Context context, Cursor cursor) {
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			Long sectionId = makeSectionKey("Manage");
			bindRowSeparators(view, holder, cursor, sectionId);
			holder.itemType = "Manage";
			bindUserFields(context, cursor, holder);
			view.setOnClickListener(onManageClick);
			view.setOnLongClickListener(onManageLongClick);
		}

		@Override
		public long getItemId(int position)
		{
			return 1L;
		}
	}
	/**
	 * Filter states toggled by the Event and ActionNote filter icons before reloading.
	 */
	protected boolean eventFilterActive = false;
	protected boolean actionNoteFilterFlag = false;

	/**
	 * Flattens the sections of one tab into RecyclerView positions and supports dragging Items
	 * rows. With dragging set, position 0 is the item type title row; each section then adds
	 * getSectionRowCount rows, header first; outside pick mode a bottom row ends the list. E.g.
	 * dragging on with sections of 3 and 2 rows: 0 title, 1 to 3 first section, 4 to 5 second, 6
	 * bottom, 7 in all.
	 */
	public class ItemStripAdapter
		extends PinnedSectionRecyclerView.PinnedSectionAdapter<ItemStripAdapter.ItemHolder>
		implements com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter<ItemStripAdapter.ItemHolder>
	{
		/**
		 * Tab number this strip shows; sections with another position count zero rows here.
		 */
		private int dragStartOption;
		/**
		 * True on the first page when showJobItemBand is set; position 0 then holds the item type
		 * title row.
		 */
		private boolean dragging;
		/**
		 * Whether the current drag started from the group handle; passed to
		 * changeListener.startMove.
		 */
		boolean changed = false;

		public class ItemHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
		{
			public ItemHolder(View itemView)
			{
				super(itemView);
			}
		}
		/**
		 * Header tap: ignored for the Manage and Job headers while editing; otherwise runs the
		 * section action when jobExists is true.
		 */
		View.OnClickListener onSectionClick = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				ItemViewHolder holder = (ItemViewHolder) view.getTag();
				String stripType = holder.itemType;
				if (hasUnsavedChanges &&
						(stripType.equals("Manage") ||
								stripType.equals("Job"))) {
					return;
				} else {
					// Actions go ahead only when jobExists is true; otherwise a toast is
					// shown and nothing else happens.
					if (!jobExists) {
						AppUtils.showNoChangesToast(context5);
						return;
					}
					onTagClicked(view, stripType);
				}
			}
		};
		/**
		 * First header icon: while editing, the Job header takes a picture; others run the section
		 * action.
		 */
		View.OnClickListener onSectionTagClick = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				if (!jobExists) {
					AppUtils.showNoChangesToast(context5);
					return;
				}
				String stripType = (String) view.getTag();
				if(hasUnsavedChanges && stripType.equals("Job")) {
					cameraView.takePicture();
				} else {
					onTagClicked(view, stripType);
				}
			}
		};
		/**
		 * Second header icon: Manage opens the custom field settings when ownerId is 0, Items
		 * opens or closes the filter menu, and the Job header while editing starts recording and
		 * hides the icon.
		 */
		View.OnClickListener onActionClick = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				String stripType = (String)view.getTag();

				if (!jobExists) {
					AppUtils.showNoChangesToast(context5);
					return;
				}
				if (stripType.equals("Manage")) {
					if (0 != ownerId) {
						AppUtils.showOwnedByOtherToast(context5);
						return;
					} else {
						Intent intent = new Intent(context5, etbPrefsJobSectionFields.class);
						intent.putExtra("etb_extra_custom_name", "JobDetails");
						intent.putExtra("etb_extra_custom_title", sectionConfigs.get(stripType).title);
						intent.putExtra("etb_on_finish_animation", "etb_animation_fade");
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						startActivityForResult(intent, 1001);
					}
				} else if (stripType.equals("Items")) {
					// The new filter menu state is saved as the start-up preference.
					filtersVisible = ! filtersVisible;
					final ImageView filterIcon = (ImageView)view.findViewById(R.id.icon_2_image);
					ViewGroup container = (ViewGroup) view.getTag(R.id.menuContainer);
					if (filtersVisible) {
						AppUtils.expandView(container, new Runnable()
						{
							@Override
							public void run()
							{
								filterIcon.setImageResource(R.drawable.ic_filter_variant_off_grey600_24dp);
							}
						});
					} else {
						AppUtils.collapseView(container, new Runnable() {
							@Override
							public void run()
							{
								filterIcon.setImageResource(R.drawable.ic_filter_variant_grey600_24dp);
							}
						});
					}
					PreferenceManager.getDefaultSharedPreferences(AbstractJobItemsActivity.this.context5).edit()
							.putBoolean("preferences_show_item_actions_onstart", filtersVisible).commit();
				} else if (hasUnsavedChanges && stripType.equals("Job")) {
					// The icon hides itself once recording starts.
					recorderView.setVisibility(View.VISIBLE);
					recorderView.startRecordIfInitialized();
					view.setVisibility(View.GONE);
				}
			}
		};
		/**
		 * Third header icon: toggles the Task, ActionNote or Event filter and reloads, toggles
		 * move mode for Items, or refreshes the files view for Job while editing.
		 */
		View.OnClickListener onFilterClick = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				String stripType = (String)view.getTag();
				if ("Task".equals(stripType)) {
					autoSave = !autoSave;
					// Turning the task filter back on forgets this session's toggles, so completed
					// tasks leave the list.
					if (autoSave && priceByItem.size() > 0) {
						priceByItem.clear();
					}
					reloadData();
				} else if ("ActionNote".equals(stripType)) {
					actionNoteFilterFlag = !actionNoteFilterFlag;
					if (actionNoteFilterFlag && actionChecked.size() > 0) {
						actionChecked.clear();
					}
					reloadData();
				} else if (stripType.equals("Event")) {
					eventFilterActive = !eventFilterActive;
					reloadData();
				} else if (stripType.equals("Items")) {
					// Drag starts on movement only while move mode is on.
					changeListener.toggleMoveMode();
					animationAdapter.setInitiateOnMove(changeListener.isMoveMode());
				} else if (hasUnsavedChanges && stripType.equals("Job")) {
					filesView.refreshIfInitialized();
				}
			}
		};
        boolean dragActive = false;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        /**
         * Stable ids from getItemId let RecyclerView keep rows across notifyDataSetChanged and let
         * getPositionForId find rows.
         */
        public ItemStripAdapter(int leader, int dragStartPosition) {
            super();
            setHasStableIds(true);
            dragging = showJobItemBand && leader == 0;
            dragStartOption = dragStartPosition;
        }

        /**
         * Inflates a view for the type; createRowView, createHeaderView and the others set the
         * holder.
         */
        public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
			if (DEBUG2) {
				Log.e("etbItemsStrip", "onCreateViewHolder(): tabPos: " + dragStartOption + "   viewType: " + viewType + "   parent: " + parent);
			}
			View view = inflateView(parent, viewType);
			ItemHolder vh = new ItemHolder(view);
			return vh;
		}

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int tabPos) {
            if (DEBUG2) {
                Log.e("etbItemsStrip", "onBindViewHolder(): tabPos: " + dragStartOption + "   position: " + tabPos + "   holder: " + holder);
            }
            bindView2(holder.itemView, tabPos);
        }

		/**
		 * Header kind for PinnedSectionRecyclerView: 0 for headers of Items, Note and Task, 1 for
		 * other headers and the bottom row, 2 for section rows and the title row.
		 */
		@Override
		public int getHeaderType(int partition) {
            int partitionCount = getItemCount();
            int lastPartition = partitionCount-1;
            if (dragging && partition == 0) {
                return 2;
            } else if (!pickMode && (partition == lastPartition)) {
                return 1;
            }
            if (dragging) partition--;
            for (Section section : sections) {
                int count = getSectionRowCount(section);
                if (count == 0) continue;
				if (partition == 0) {
    				if ("Items".equals(section.title) || "Note".equals(section.title) || "Task".equals(section.title)) {
                        return 0;
                    }
                    return 1;
				}
				if (partition < count  ) { 
					return 2;
				}
				partition -= count;            
            }
            return 2;
		}

        /**
         * Title row plus the rows of every section on this tab plus, outside pick mode, the bottom
         * row.
         */
        @Override 
        public int getItemCount() {
            int count = dragging ? 1 : 0;
            for (Section section :sections) {
                 count += getSectionRowCount(section);
            }
            if (!pickMode)
                count++;
            return count;
        }
		
		// 0: header, 1: row, 2: item type row, 8: bottom, 9/10/11: editable details/job/finance
		@Override
		public int getItemViewType(int partition) {
            // Items rows take the tree adapter's own view type, read at row index partition - 1 to
            // skip the header; onCheckCanStartDrag accepts only types 2 to 6.
            int partitionCount = getItemCount();
            int lastPartition = partitionCount - 1;
            if (pickMode || partition != lastPartition) {
                if (dragging && partition == 0) return 2;
                if (dragging) partition--;
                for (Section section : sections) {
                    int count = getSectionRowCount(section);
                    if (count == 0)
                        continue;
                    if (partition == 0) {
                        return 0;
                    }
                    if (partition < count) {
                        if ("Items".equals(section.title)) {
                            return section.adapter.getItemViewType(partition - 1);
                        } else if (hasUnsavedChanges && "Manage".equals(section.title)) {
                            return 9;
                        } else if (hasUnsavedChanges && "Job".equals(section.title)) {
                            return 10;
                        } else if (hasUnsavedChanges && "Finance".equals(section.title)) {
                            return 11;
                        }
                        return 1;
                    }
                    partition -= count;
                }
                return 8;
            }
      	    // Outside pick mode the last position is the bottom row.
      	    return 8;
		}
		
		/**
		 * Builds a stable id from the section index and the row's adapter id, so the same row
		 * keeps its id across tabs and rebuilds.
		 */
		@Override
		public long getItemId(int partition) {
            // Reserved section values past the end of featureNames: size + 8 marks the bottom row and
            // size + 2 the item type row, so neither can clash with a real tab index.
            long sectionId = SchemaConstants.featureNames.size() + 8;
            long childId = 0;
            int partitionCount = getItemCount();
            int lastPartition = partitionCount-1;
            if (!pickMode && partition == lastPartition) {
                sectionId = SchemaConstants.featureNames.size() + 8;
            } else if (dragging && partition == 0) {
                sectionId = SchemaConstants.featureNames.size() + 2;
			} else {
                if (dragging)
                    partition--;
                for (Section section: sections) {
                    int count = getSectionRowCount(section);
                    if (count == 0) continue;
                    if (partition < count) {
				        // indexOf returns -1 when the title is not in featureNames, and -1 shifted
				        // left 56 sets the top byte to all ones.
				        sectionId = SchemaConstants.featureNames.indexOf(section.title);
                        // Header rows keep childId 0; adapter rows use the adapter's id, so the
                        // Manage, Job and Finance rows (id 1) match makeSectionKey.
                        if (partition > 0) {
                            childId = section.adapter.getItemId(partition-1);
                        }
                        break;
                    }
                    partition -= count;
                }
            }
            // section index in the top byte, row id in the rest
            long id = (sectionId << 56) + childId;
    	    return id;
		}
		
		/**
		 * Types 9, 10 and 11 each get an empty editable container that bindView2 fills with the
		 * matching editor; an unknown type throws.
		 */
		public View inflateView(ViewGroup parent, int viewType) {
			View view;
			switch (viewType) {
			case 0:
				view =  createHeaderView(parent);
				break;
			case 1:
			case 3:
            case 4:
            case 5:
            case 6:
				view =  createRowView(parent);
				break;
			case 2:
				view =  createJobItemView(parent);
				break;
			case 8:
				view =  createBottomView(parent);
				break;
			case 9:
                view = inflater3.inflate(R.layout.etb_items_strip_list_editable_container, parent, false);
				break;
			case 10: 
				view = inflater3.inflate(R.layout.etb_items_strip_list_editable_container, parent, false);
				break;
			case 11:
				view = inflater3.inflate(R.layout.etb_items_strip_list_editable_container, parent, false);
				break;
			default:
				throw new IllegalArgumentException("Invalid view type: " + viewType);
			}
            view.setTag(R.id.view_type, viewType);
			return view;
		}

		/**
		 * Binds one position: the first bind of an edit session creates editHeaderView and binds
		 * and restores the editors; the position is then resolved like getItemViewType and bound
		 * as title, header, editor or adapter row.
		 */
		public View bindView2(View view, int partition) {
			long t0 = DEBUG_FLAG_D ? System.currentTimeMillis() : 0;
            int partitionCount = getItemCount();
            int lastPartition = partitionCount-1;
			Section foundSection = null;
			int sectionPos = -1;
			// The edit header is inflated once and kept for the later binds while editing.
			if (hasUnsavedChanges && !editHeaderShown) {
				if (editHeaderView == null) {
					editHeaderView = (ViewGroup)inflater3.inflate(R.layout.etb_items_strip_list_editable_container,(ViewGroup)view.getParent(),false);
                }
                // The editors are bound here before any row that holds them.
                restoreViewState((ViewGroup) null);
			}
			// The bottom row needs no binding.
			if (!pickMode && (partition == lastPartition)) {
			} else if (dragging && partition == 0) {
				view = bindTitleView(view);
			} else {
				int size;
                int pParttion = dragging ? partition-1 : partition;
                for (Section section : sections) {
                    size = getSectionRowCount(section);
                    if (size == 0)
                        continue;
					if (pParttion == 0) {
						fillHeader(section, view);
						foundSection = section;
						break;
					} else {
						if (pParttion < size) {
							sectionPos = pParttion - 1;
							if (hasUnsavedChanges && "Manage".equals(section.title)) {
								// An editor view can have only one parent, so it is detached from
								// its previous row before being added here.
								ViewGroup group = (ViewGroup)view;
						    	group.removeAllViews();
						    	if (manageView.getParent() != null)
						    		((ViewGroup)manageView.getParent()).removeView(manageView);
						    	group.addView(manageView);

							} else if (hasUnsavedChanges && "Job".equals(section.title)) {
								ViewGroup group = (ViewGroup)view;
						    	group.removeAllViews();
						    	if (jobView.getParent() != null)
						    		((ViewGroup)jobView.getParent()).removeView(jobView);
						    	group.addView(jobView);
							} else if (hasUnsavedChanges && "Finance".equals(section.title)) {
								ViewGroup group = (ViewGroup)view;
						    	group.removeAllViews();
						    	if (financeView.getParent() != null)
						    		((ViewGroup)financeView.getParent()).removeView(financeView);
						    	group.addView(financeView);
							} else {
								// resetRow clears what the previous use of this row left behind.
								resetRow(section, view);
							}
							if (DEBUG2) Log.e("etbItemsStrip", "StripAdapter-->getView()  Section: " + section.title2 + "   size: " + size);
							// The section adapter fills the row at its own index, one less than
							// the position within the section.
							view = section.adapter.getView(sectionPos, view, null);
							foundSection = section;
							break;
						} else {
							pParttion -= size;
						}
					}
				}
			}
			if (DEBUG_FLAG_D) {
				 long t1 = System.currentTimeMillis();
	                String itemType = "UNKNOWN";
	                if (view != null && (view.getTag(R.id.view_type) != null))
	                    switch ((Integer) view.getTag(R.id.view_type)) {
	                        case 0:
	                            itemType = "TYPE_UNPINNED_HEADER";
	                            break;
	                        case 1:
	                            itemType = "TYPE_ROW";
	                            break;
	                        case 3:
	                            itemType = "TYPE_ROW_ITEM_BASE";
	                            break;
	                        case 4:
	                            itemType = "TYPE_ROW_ITEM_FINANCE";
	                            break;
                            case 5:
                                itemType = "TYPE_ROW_ITEM_SCHEDULE";
                                break;
                            case 6:
                                itemType = "TYPE_ROW_ITEM_TASK";
                                break;
	                        case 2:
	                            itemType = "TYPE_ROW_ITEM_TYPE";
	                            break;
	                        case 8:
	                            itemType = "TYPE_BOTTOM";
	                            break;
	                        case 7:
	                            itemType = "TYPE_MORE";
	                            break;
	                        case 9:
	                        	itemType = "TYPE_EDIT_DETAILS";
	                            break;
	                        case 10:
	                        	itemType = "TYPE_EDIT_WHAT";
	                            break;
	                        case 11:
	                        	itemType = "TYPE_EDIT_FINANCE";
	                            break;
	                    }
	                Log.e("etbItemsStrip", "StripAdapter-->getView():   Tab: " + pagerAdapter2.getPageTitle(pagerAdapter2.tabPositions.indexOf(dragStartOption)) + (foundSection == null ? "" : "   Section: " + foundSection.title2) + "   Position: " + partition + (sectionPos < 0 ? "" : "   Section position: " + sectionPos) + "   View type: " + itemType + "   *** Duration: " + (t1 - t0) + " ***");	
			}
			return view;
		}

        /**
         * Row index within its section's adapter, or -1 for headers and the title and bottom rows;
         * e.g. without a title row and sections of 3 and 2 rows, position 2 gives 1, 3 gives -1
         * and 4 gives 0.
         */
        public int getSectionRow(int partition) {
            int partitionCount = getItemCount();
            int lastPartition = partitionCount-1;
			int sectionPos = -1;
			if (!pickMode && (partition == lastPartition)) {
				sectionPos = -1;
			} else if (dragging && partition == 0) {
				sectionPos = -1;
			} else {
				int size;
                int pParttion = dragging ? partition-1 : partition;
                for (Section section : sections) {
                    size = getSectionRowCount(section);
                    if (size == 0)
                        continue;
					if (pParttion == 0) {
						break;
					} else {
						if (pParttion < size) {
							sectionPos = pParttion - 1;							
							break;
						} else {
							pParttion -= size;
						}
					}
				}
			}
			return sectionPos;
		}

		private int getSectionRowCount(Section section) {
			if (section.position != dragStartOption) return 0;
			if (section.subtitle != null) return 0;
			if (pickMode) {
				if (! "Items".equals(section.title) ) return 0;
			}
			int count = section.visibleCount;
			// The header row shows while editing or when the section is visible or enabled.
			count += (hasUnsavedChanges || section.visible || section.enabled) ? 1 : 0;
			count += financeHintShown && !section.collapsed ? 1 : 0;
			// While editing, the Finance section drops one row unless the finance row is shown or
			// the section is visible. Example: visibleCount 1, editing, neither flag set gives 1 +
			// 1 - 1 = 1.
			count -= (hasUnsavedChanges &&"Finance".equals(section.title) && !(financeRowShown || section.visible)) ? 1 : 0;
			return count;
		}
		
		/**
		 * Linear search through getItemId; -1 when no position has the id.
		 */
		public int getPositionForId(long id) {
			int partitionCount = getItemCount();
			for (int i=0; i<partitionCount; i++) {
				if (getItemId(i) == id) {
					return i;
				}
			}
			return -1;
		}
		
		/**
		 * Position of the section's first row on this strip, or -1 when the section does not
		 * exist.
		 */
		public int getPositionForSection(String title) {
            int partition = dragging ? 1 : 0;
			for (Section section :sections) {
				if (section.title.equals(title)) {
					return partition;
				} else {
					partition += getSectionRowCount(section);
				}
			}
			return -1;
		}
	
		/**
		 * The position just after the section's first row, or -1 when the section has no rows
		 * here.
		 */
		public int getSectionHeaderPosition(String title) {
            int partition = dragging ? 1 : 0;
            for (Section section : sections) {
                if (section.title.equals(title)) {
                    if (getSectionRowCount(section) > 0) {
                        return partition + 1;
                    } else {
                        return -1;
                    }
                } else {
                    partition += getSectionRowCount(section);
                }
            }
            return -1;
		}
		
		
		/**
		 * Title row: a blank row whose body holds the item type layout; a tap runs onSetupHook.
		 */
		private View createJobItemView(ViewGroup parent) {
			View view = createRowView(parent);
			resetRow(null, view);
		    final ItemViewHolder holder = (ItemViewHolder)view.getTag();
		    ViewGroup jobGroup = (ViewGroup)inflater3.inflate(R.layout.etb_items_strip_list_item_job_item_type,holder.bodyGroup,false);
		    holder.bodyGroup.setVisibility(View.VISIBLE);
		    holder.bodyGroup.addView(jobGroup);
		    view.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					onSetupHook();		
				}
			});
		    return view;
		}
        	
    	/**
    	 * Shows the item type name; a new item uses the edit-mode title view.
    	 */
    	private View bindTitleView(View view) {
			ViewGroup jobGroup = (ViewGroup)((ItemViewHolder)view.getTag()).bodyGroup.getChildAt(0);		    
			TextView titleText = (TextView)jobGroup.findViewById(R.id.text);
			TextView titleTextEdit = (TextView) jobGroup.findViewById(R.id.textEditMode);
            String itemName = AppUtils.getTypeName(itemType);
			if (addingItem) {
				titleText.setVisibility(View.GONE);
				titleTextEdit.setVisibility(View.VISIBLE);
				titleTextEdit.setText(itemName);
			} else {
				titleText.setVisibility(View.VISIBLE);
                titleTextEdit.setVisibility(View.GONE);
				titleText.setText(itemName);
			}
    		return view;
		} 
    	private View createBottomView(ViewGroup parent) {
    		return inflater3.inflate(R.layout.etb_items_strip_list_bottom, parent, false);
    	}
    	
	    /**
	     * Headers get an empty holder, which fillHeader fills with the section key.
	     */
	    private View createHeaderView(ViewGroup parent) {
	        View view = inflater3.inflate(R.layout.etb_items_strip_list_header, parent, false);
	        view.setTag(new ItemViewHolder());
	        return view;
	    }

        /**
         * Binds a section header: title with counts, add hint, icon states and listeners, and for
         * Items the expander, the filter menu and, in the finances view, a totals panel.
         */
        private View fillHeader(final Section section, View view) {
            if (DEBUG2) Log.e("etbItemsStrip", "getHeaderView()->section.type: " + section.title);

            boolean hasText;
            boolean isJob = section.title.equals("Items");

            final ItemViewHolder holder2;
            String s;
            holder2 = (ItemViewHolder) view.getTag();
            holder2.itemType = section.title;
            // Marks header holders so stopChildMedia skips them.
            holder2.expanded = true;

            final ViewGroup container = (ViewGroup)view.findViewById(R.id.container);
            View expandIcon = view.findViewById(R.id.expandIcon);
            ViewGroup icon1Container = (ViewGroup)view.findViewById(R.id.icon_1);
            ImageView icon1Image = (ImageView)view.findViewById(R.id.icon_1_image);
            ViewGroup icon2Container = (ViewGroup)view.findViewById(R.id.icon_2);
            ImageView icon2Image = (ImageView)view.findViewById(R.id.icon_2_image);
            ViewGroup icon3Container = (ViewGroup)view.findViewById(R.id.icon_3);
            ImageView icon3Image = (ImageView)view.findViewById(R.id.icon_3_image);

            container.setTag(holder2);
            container.setOnClickListener(onSectionClick);
            icon1Container.setTag(section.title);
            icon1Container.setOnClickListener(onSectionTagClick);
            icon2Container.setTag(section.title);
            icon2Container.setOnClickListener(onActionClick);
            icon3Container.setTag(section.title);
            icon3Container.setOnClickListener(onFilterClick);

            view.findViewById(R.id.spacer).setVisibility((section.visibleCount > 0) ? View.GONE : View.VISIBLE);

            // The add hint shows for a section without data that is collapsed, or for Finance
            // while its hint row is off.
            hasText = (!section.visible && (section.collapsed
                    || (section.title.equals("Finance") && !financeHintShown)));
            if (hasText) {
                etbPrefsJobSections.SectionInfo sectionInfo = sectionConfigs.get(section.title);
                // An addHintRes of 0 means no hint text.
                s = (sectionInfo.addHintRes == 0) ? null : (String) context5.getText(sectionInfo.addHintRes);
                TextView label2 = (TextView)view.findViewById(R.id.hintText);
                label2.setText(s);
                view.findViewById(R.id.spacer).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.spacer).setVisibility(View.GONE);
            }

            expandIcon.setVisibility(View.GONE);
            s = section.title2;
            final TextView label = (TextView)view.findViewById(R.id.titleExt);
            label.setVisibility(View.GONE);

            if (isJob && section.visible) {
                final int activeFilterCount;
                if (changeListener != null) {
                    activeFilterCount = changeListener.getAllItemCount();
                } else {
                    activeFilterCount = 0;
                }
                // The item count is prefixed, e.g. a title "Items" with 3 items gives "3 Items".
                if (activeFilterCount != 0) {
                    s = activeFilterCount + " " + s;
                }
                // singular title for a single item
                if (activeFilterCount == 1) {
                    s = s.substring(0, s.length() - 1);
                }

                // Number of items hidden by the filter, shown beside the title.
                int hiddenCount = changeListener.getFilterMatchCount();
                if (hiddenCount > 0) {
                    label.setVisibility(View.VISIBLE);
                    label.setText("(" + hiddenCount + " filtered)");
                }

                if (!pickMode) {
                    if (activeFilterCount > 0) {
                        expandIcon.setVisibility(View.VISIBLE);
                    }

                    // set expander icon and listener
                    view.findViewById(R.id.imgExpanderMaximized).setVisibility(expandAllText ? View.VISIBLE : View.INVISIBLE);
                    view.findViewById(R.id.imgExpanderMinimized).setVisibility(expandAllText ? View.INVISIBLE : View.VISIBLE);
                    // Replaces the onSectionClick listener set above, so tapping the Items header
                    // expands or collapses the rows.
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            expandAllText = !expandAllText;
                            section.visibleCount = expandAllText ? section.itemCount : 0;
                            pagerAdapter2.notifyDataSetChanged();
                        }
                    });
                }

            }

            TextView label2 = (TextView)view.findViewById(R.id.title);
            label2.setText(s);
            // Headers use the edit accent while editing, else one color for Items and another for
            // the rest.
            final int headerColor = hasUnsavedChanges ? R.color.etbColorEditAccent :
                    isJob ? R.color.etbJobItemColor : R.color.etbColorOrange700;
            label2.setTextColor(getResources().getColor(headerColor));

            TextView label3 = (TextView)view.findViewById(R.id.subTitle);
            label3.setVisibility(View.GONE);

            // The Job header's three icons add a photo, a recording or a file. They show only
            // while there are unsaved changes and the item has no files of that medium yet.
            if (section.title.equals("Job")) {
                boolean t;

                t = etbCamera.hasPictureFiles(PICTURES_DIR, jobItemId, context5);
                icon1Container.setVisibility((hasUnsavedChanges && !t) ? View.VISIBLE : View.GONE);
                icon1Image.setImageResource(R.drawable.ic_camera_alt_grey600_24dp);

                t = etbRecorder.hasFilesFor(VOICE_DIR, jobItemId, context5);
                icon2Container.setVisibility((hasUnsavedChanges && !t) ? View.VISIBLE : View.GONE);
                icon2Image.setImageResource(R.drawable.ic_mic_grey600_24dp);

                t = etbFiles.hasExternalFiles(FILES_DIR, jobItemId, context5);
                icon3Container.setVisibility((hasUnsavedChanges && !t) ? View.VISIBLE : View.GONE);
                icon3Image.setImageResource(R.drawable.ic_attach_file_grey600_24dp);

            } else {
                // The icon shows only for a visible section that is collapsed or sms, as the add
                // icon; for Items it stays invisible while changeListener.allExpanded is set.
                boolean isEditMode = section.collapsed || !section.visible || section.title.equals("sms");
                icon1Image.setImageResource(isEditMode ? R.drawable.ic_add_circle_purple_32dp : R.drawable.ic_mode_edit_grey600_24dp);
                icon1Container.setVisibility((pickMode && hasSingleItemType) || !section.visible || !isEditMode ?
                        View.GONE : (isJob && changeListener.allExpanded) ? View.INVISIBLE : View.VISIBLE);

                // The filter icon and menu are offered only for Items with at least one item.
                boolean isFilter = isJob && (changeListener.getAllItemCount() > 0);
                icon2Container.setVisibility(isFilter ? View.VISIBLE : View.GONE);
                if (isFilter) {
                    icon2Image.setImageResource(filtersVisible ?
                            R.drawable.ic_filter_variant_off_grey600_24dp :
                            R.drawable.ic_filter_variant_grey600_24dp);
                }

                // Task, ActionNote and Event show the filter icon when their flags say there is
                // something to filter; Items with more than one item shows the expand-all icon
                // instead.
                boolean hasFilter = (section.visible && section.title.equals("Task") && hasOpenTasks);
                hasFilter |= (section.visible && section.title.equals("ActionNote") && (hasNoteData || actionNoteFilterActive));
                hasFilter |= (section.visible && section.title.equals("Event") && hasEventData);
                boolean isExpand = (section.visible && isJob && (!pickMode) && (changeListener.getAllItemCount() > 1));
                icon3Container.setVisibility((hasFilter || isExpand) ? View.VISIBLE : View.GONE);
                if (section.visible && section.title.equals("Task") && hasOpenTasks) {
                    icon3Image.setImageResource(autoSave ? R.drawable.ic_filter_remove_grey600_24dp : R.drawable.ic_filter_grey600_24dp);
                } else if (section.visible && section.title.equals("Event") && hasEventData) {
                    icon3Image.setImageResource(eventFilterActive ? R.drawable.ic_filter_remove_grey600_24dp : R.drawable.ic_filter_grey600_24dp);
                } else if (section.visible && section.title.equals("ActionNote") && (hasNoteData || actionNoteFilterActive)) {
                    icon3Image.setImageResource(actionNoteFilterFlag ? R.drawable.ic_filter_remove_grey600_24dp : R.drawable.ic_filter_grey600_24dp);
                } else if (isExpand) {
                    icon3Image.setImageResource(R.drawable.ic_arrow_all_grey600_24dp);
                    // The expand-all icon is tinted while all items are expanded.
                    if ((changeListener != null) && changeListener.allExpanded) {
                        icon3Image.setColorFilter(
                                ContextCompat.getColor(context5, R.color.etbColorOrange),
                                PorterDuff.Mode.SRC_ATOP);
                    } else {
                        icon3Image.clearColorFilter();
                    }
                }

                final ViewGroup line2Content = (ViewGroup)view.findViewById(R.id.line2Content);
                // The second line is rebuilt from scratch on each bind.
                line2Content.removeAllViews();
                if (isFilter) {
                    line2Content.setVisibility(View.VISIBLE);
                    inflater3.inflate(R.layout.etb_items_strip_items_tree_views, line2Content, true);
                    final ViewGroup menuContainer = (ViewGroup)line2Content.findViewById(R.id.menuContainer);
                    final Toolbar treeToolbar = (Toolbar)menuContainer.findViewById(R.id.treeToolbar);
                    treeToolbar.inflateMenu(R.menu.etb_items_strip_items_tree_views);
                    // move the toolbar's menu view into the container in place of the toolbar
                    ActionMenuView toolbar = (ActionMenuView) AppUtils.findViewByClass(treeToolbar, ActionMenuView.class);
                    treeToolbar.removeAllViews();
                    menuContainer.removeView(treeToolbar);
                    menuContainer.addView(toolbar);
                    menuContainer.setVisibility(filtersVisible ?  View.VISIBLE : View.GONE);
                    icon2Container.setTag(R.id.menuContainer, menuContainer);
                    // The tree model takes over the menu and the subtitle view.
                    changeListener.attachMenu(toolbar, label3);
                    final int viewMode = changeListener.getViewMode();

                    // In the finances view a totals panel is added. It uses the Job adapter's first
                    // cursor row, and nothing is added when that adapter or cursor is missing or
                    // empty.
                    if (viewMode == StripJobTreeAdapter.VIEW_FINANCES) {
                        SimpleCursorAdapter adapter = (SimpleCursorAdapter)adapters.get("Job");
                        if (adapter != null) {
                            Cursor c = adapter.getCursor();
                            if ((c != null) && c.moveToFirst()) {
                                View financeTotals = null;
                                StripJobTreeAdapter.Totals totals = changeListener.getTotals();
                                long costTotal = c.getLong(c.getColumnIndex("tbjiCostTotal"));
                                long chargeTotal = c.getLong(c.getColumnIndex("tbjiChargeTotal"));
                                // The panel is added only when the item itself or its child items
                                // have a cost or charge total.
                                hasText = (costTotal != 0) || (chargeTotal != 0)
                                        || (totals.totalCost != 0) || (totals.totalCharge != 0);
                                if (hasText) {
                                    financeTotals = inflater3.inflate(R.layout.etb_items_strip_job_tree_item_finance, line2Content, false);
                                    financeTotals.findViewById(R.id.etbItemFinanceTotalsLabel).setVisibility(View.VISIBLE);
                                    // hide details portion
                                    financeTotals.findViewById(R.id.etbItemFinanceQtyContainer).setVisibility(View.GONE);
                                    financeTotals.findViewById(R.id.etbItemFinanceQtyLineContainer).setVisibility(View.GONE);
                                    financeTotals.findViewById(R.id.etbItemFinanceQtyTotalsContainer).setVisibility(View.GONE);

                                    financeTotals.setBackgroundColor(ContextCompat.getColor(context5, R.color.etbColorAccentLightBackground));
                                    label3  = (TextView)financeTotals.findViewById(R.id.etbItemFinanceTotalsLabel);
                                    label3.setText((hasJobContext ? "Job" : "Item") + " totals:");

                                    financeTotals.findViewById(R.id.etbItemFinance).setVisibility(View.GONE);
                                    if ((costTotal != 0) || (chargeTotal != 0)) {
                                        financeTotals.findViewById(R.id.etbItemFinance).setVisibility(View.VISIBLE);
                                        label3 = (TextView)financeTotals.findViewById(R.id.etbItemFinanceCost);
                                        label3.setText(CurrencyFormat.formatMoney(costTotal));
                                        label3 = (TextView)financeTotals.findViewById(R.id.etbItemFinanceCharge);
                                        label3.setText(CurrencyFormat.formatMoney(chargeTotal));
                                    }

                                    financeTotals.findViewById(R.id.etbItemFinanceLines).setVisibility(View.GONE);
                                    financeTotals.findViewById(R.id.etbItemFinanceTotals).setVisibility(View.GONE);
                                    if (totals.totalCost != 0 || (totals.totalCharge != 0)) {
                                        // Without own totals only the labels show; with both, the
                                        // separator lines show; the grand totals add own and child
                                        // totals, e.g. own cost 100 plus 250 gives 350.
                                        if ((costTotal == 0) && (chargeTotal == 0)) {
                                            financeTotals.findViewById(R.id.etbItemFinanceCostTotalLabel).setVisibility(View.VISIBLE); // show Cost
                                            financeTotals.findViewById(R.id.etbItemFinanceChargeTotalLabel).setVisibility(View.VISIBLE); // show Charge
                                        } else {
                                            financeTotals.findViewById(R.id.etbItemFinanceLines).setVisibility(View.VISIBLE); // show line breaks
                                        }
                                        financeTotals.findViewById(R.id.etbItemFinanceTotals).setVisibility(View.VISIBLE); // show filtered totals
                                        label2 = (TextView)financeTotals.findViewById(R.id.etbItemFinanceCostTotal);
                                        label2.setText(CurrencyFormat.formatMoney(costTotal + totals.totalCost));
                                        label2 = (TextView)financeTotals.findViewById(R.id.etbItemFinanceChargeTotal);
                                        label2.setText(CurrencyFormat.formatMoney(chargeTotal + totals.totalCharge));
                                    }

                                    line2Content.addView(financeTotals);
                                }
                            }
                        }
                    }
                } else {
                    line2Content.setVisibility(View.GONE);
                }
            }

            // tag the help icon with this section's help page
            String helpPage = sectionConfigs.get(holder2.itemType).helpKey;
            view.findViewById(R.id.helpIconContainer).setTag((helpPage == null) ? null : "help::" + helpPage);
            AppUtils.showHelpButtons(context5, view, pendingHistory);
            return view;
        }

        /**
         * Inflates a list row and wires its holder, storing each view under two names. It also
         * records the row's default padding, colors and gravity in activity fields, which resetRow
         * uses to undo per-row styling such as strike-through or red text.
         */
        private View createRowView(ViewGroup parent) {
            View view = inflater3.inflate(R.layout.etb_items_strip_list_item, parent, false);
            ItemViewHolder holder = new ItemViewHolder();
            holder.label1 = holder.largeFontText = (TextView) view.findViewById(R.id.largeFontText);
            holder.label2 = holder.mediumFontText = (TextView) view.findViewById(R.id.mediumFontText);
            holder.label3 = holder.text1 = (TextView) view.findViewById(R.id.text1);
            holder.label4 = holder.text2 = (TextView) view.findViewById(R.id.text2);
            holder.label5 = holder.text2link = (TextView) view.findViewById(R.id.text2link);
            holder.label8 = holder.text3 = (TextView) view.findViewById(R.id.text3);
            holder.label6 = holder.smsReceivedText = (TextView) view.findViewById(R.id.textSmsReceived);
            holder.label7 = holder.smsSentText = (TextView) view.findViewById(R.id.textSmsSent);
            holder.bottomDivider = holder.divider1 = view.findViewById(R.id.divider1);
            holder.bodyGroup = holder.customFieldsContainer = (ViewGroup) view.findViewById(R.id.customFieldsContainer);
            holder.divider2 = view.findViewById(R.id.divider2);
            holder.buttonGroup = holder.halfText3 = (ViewGroup) view.findViewById(R.id.halfText3);
            holder.priorityView = holder.halfText3a = (TextView) view.findViewById(R.id.halfText3a);
            holder.value2 = holder.halfText3b = (TextView) view.findViewById(R.id.halfText3b);
            holder.value3 = holder.text4 = (TextView) view.findViewById(R.id.text4);
            holder.value4 = holder.text5 = (TextView) view.findViewById(R.id.text5);
            holder.extraGroup = holder.promptText1 = (ViewGroup) view.findViewById(R.id.promptText1);
            holder.amountView2 = holder.promptText1Title = (TextView) view.findViewById(R.id.promptText1Title);
            holder.value6 = holder.promptText1Text = (TextView) view.findViewById(R.id.promptText1Text);
            holder.value7 = holder.promptText1Text2 = (TextView) view.findViewById(R.id.promptText1Text2);
            holder.value8 = holder.promptText1Text3 = (TextView) view.findViewById(R.id.promptText1Text3);
            holder.attachmentContainer = holder.promptText2 = (ViewGroup) view.findViewById(R.id.promptText2);
            holder.costLabel = holder.promptText2Title = (TextView) view.findViewById(R.id.promptText2Title);
            holder.dateView = holder.promptText2Text = (TextView) view.findViewById(R.id.promptText2Text);
            holder.noteText = holder.promptText2Text2 = (TextView) view.findViewById(R.id.promptText2Text2);
            holder.countView = holder.promptText2Text3 = (TextView) view.findViewById(R.id.promptText2Text3);
            holder.detailsContainer = holder.promptText3 = (ViewGroup) view.findViewById(R.id.promptText3);
            holder.amountText = holder.promptText3Title = (TextView) view.findViewById(R.id.promptText3Title);
            holder.costView = holder.promptText3Text = (TextView) view.findViewById(R.id.promptText3Text);
            holder.amountView = holder.promptText3Text2 = (TextView) view.findViewById(R.id.promptText3Text2);
            holder.addressText = holder.promptText3Text3 = (TextView) view.findViewById(R.id.promptText3Text3);
            holder.alarmContainer = holder.promptText4 = (ViewGroup) view.findViewById(R.id.promptText4);
            holder.chargeRow = holder.promptText5 = (ViewGroup) view.findViewById(R.id.promptText5);
            holder.badgeView = holder.promptText5Text = (TextView) view.findViewById(R.id.promptText5Text);
            holder.cameraContainer = (ViewGroup) view.findViewById(R.id.cameraContainer);
            holder.recorderContainer = (ViewGroup) view.findViewById(R.id.recorderContainer);
            holder.fileContainer = (ViewGroup) view.findViewById(R.id.filesContainer);
            holder.actionsContainer = holder.customLayoutContainer = (ViewGroup) view.findViewById(R.id.customLayoutContainer);
            holder.leftIcon = holder.icon1Image = (ImageView) view.findViewById(R.id.icon_1_image);
            holder.rightIcon = holder.icon2Image = (ImageView) view.findViewById(R.id.icon_2_image);
            holder.checkContainer = holder.checkboxFrame = (ViewGroup) view.findViewById(R.id.checkbox_frame);
            holder.actionIcon = holder.checkboxImage = (ImageView) view.findViewById(R.id.checkbox_image);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox_view);
            holder.footerView = holder.bottomSpacer = view.findViewById(R.id.bottomSpacer);
            holder.topDivider = holder.divider = view.findViewById(R.id.divider);
            holder.headerView = holder.sectionHeader = holder.sectionDivider = view.findViewById(R.id.sectionDivider);
            // remember the layout defaults so rows can be restored later
            rowPaddingLeft = view.getPaddingLeft();
            rowPaddingRight = view.getPaddingRight();
            text1Color = holder.text1.getTextColors().getDefaultColor();
            text1Gravity = holder.text1.getGravity();
            text2Color = holder.text2.getTextColors().getDefaultColor();
            text3Color = holder.text3.getTextColors().getDefaultColor();
            halfText3aColor = holder.halfText3a.getTextColors().getDefaultColor();
            halfText3bColor = holder.halfText3b.getTextColors().getDefaultColor();
            text4Color = holder.text4.getTextColors().getDefaultColor();
            text5Color = holder.text5.getTextColors().getDefaultColor();
            view.setTag(holder);
            return view;
        }

        /**
         * Returns a reused row to its blank state before an adapter binds it: hides every optional
         * part, empties the media containers (unbinding any recorder), and restores padding,
         * colors, strike-through, drawables and line limits.
         */
        private View resetRow(Section section, View view) {
            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            holder.label1.setVisibility(View.GONE);
            holder.label2.setVisibility(View.GONE);
            holder.label3.setVisibility(View.GONE);
            holder.label3.setGravity(text1Gravity);
            holder.label4.setVisibility(View.GONE);
            holder.label5.setVisibility(View.GONE);
            holder.label8.setVisibility(View.GONE);
            holder.label6.setVisibility(View.GONE);
            holder.label7.setVisibility(View.GONE);
            holder.headerView.setVisibility(View.GONE);
            // Items rows keep their body views, since the tree model reuses them.
            if (section == null  ||  ! "Items".equals(section.title))
                holder.bodyGroup.removeAllViews();
            holder.bodyGroup.setVisibility(View.GONE);
            holder.divider2.setVisibility(View.GONE);
            holder.buttonGroup.setVisibility(View.GONE);
            holder.value3.setVisibility(View.GONE);
            holder.value4.setVisibility(View.GONE);
            holder.extraGroup.setVisibility(View.GONE);
            holder.attachmentContainer.setVisibility(View.GONE);
            holder.detailsContainer.setVisibility(View.GONE);
            holder.chargeRow.setVisibility(View.GONE);
            holder.alarmContainer.setVisibility(View.GONE);
            holder.cameraContainer.setVisibility(View.GONE);
            holder.recorderContainer.setVisibility(View.GONE);
            holder.fileContainer.setVisibility(View.GONE);
            holder.actionsContainer.setVisibility(View.GONE);
            holder.leftIcon.setVisibility(View.GONE);
            holder.rightIcon.setVisibility(View.GONE);
            holder.sectionHeader.setVisibility(View.GONE);
            holder.actionIcon.setVisibility(View.INVISIBLE);
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.topDivider.setVisibility(View.VISIBLE);
            holder.cameraContainer.removeAllViews();
            if (holder.recorderContainer.getChildCount() > 0) {
                etbRecorder recorder = (etbRecorder) holder.recorderContainer.getChildAt(0);
                recorder.unbindRecorder();
                holder.recorderContainer.removeAllViews();
            }
            holder.fileContainer.removeAllViews();
            holder.actionsContainer.removeAllViews();
            // Uses the defaults captured by createRowView, so at least one row must have been
            // created before a reset.
            view.setPadding(rowPaddingLeft, view.getPaddingTop(), rowPaddingRight, view.getPaddingBottom());
            holder.label3.setTextColor(text1Color);
            // Line limits follow the expand long text setting.
            int maxLines = maxTextLines();
            holder.label4.setPaintFlags(holder.label4.getPaintFlags() & ~ Paint.STRIKE_THRU_TEXT_FLAG);
            holder.label4.setTextColor(text2Color);
            holder.label4.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.label4.setMinLines(bodyMinLines);
            holder.label4.setMaxLines(maxLines);
            holder.label5.setPaintFlags(holder.label5.getPaintFlags() & ~ Paint.STRIKE_THRU_TEXT_FLAG);
            holder.label5.setTextColor(text2Color);
            holder.label5.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.label5.setMinLines(bodyMinLines);
            holder.label5.setMaxLines(maxLines);
            holder.label8.setPaintFlags(holder.label8.getPaintFlags() & ~ Paint.STRIKE_THRU_TEXT_FLAG);
            holder.label8.setTextColor(text3Color);
            holder.label8.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.value3.setPaintFlags(holder.value3.getPaintFlags() & ~ Paint.STRIKE_THRU_TEXT_FLAG);
            holder.value3.setTextColor(text4Color);
            holder.value3.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.value3.setMaxLines(maxLines);
            holder.value4.setPaintFlags(holder.value4.getPaintFlags() & ~ Paint.STRIKE_THRU_TEXT_FLAG);
            holder.value4.setTextColor(text5Color);
            holder.value4.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.value4.setMaxLines(maxLines);
            holder.priorityView.setTextColor(halfText3aColor);
            holder.value2.setTextColor(halfText3bColor);
            return view;
        }

        @Override
        public boolean onCheckCanStartDrag(ItemHolder holder, int adapterPosition, int touchX, int touchY) {
            // advrecyclerview 0.11.0 passes no start option: each drag is checked as one from the handles
            // (single or group); it never asks for indent info, so a drag can't change an item's indent
            final int option = 2;
            if (DEBUG2)
                Log.e("etbItemsStrip", "onCheckCanStartDrag(): position: " + adapterPosition + "   holder: " + holder + "   dragStartOption: " + option);
            // Only view types 2 to 6 can be dragged.
            int type = getItemViewType(adapterPosition);
            if (type < 2 || type > 6)
                return false;
            boolean result = false;
            // 0: single item drag, 2: drag started from one of the handles, 3: group drag
            switch (option) {
                case 0:
                    changed = false;
                    result = true;
                    break;
                case 3:
                    changed = true;
                    result = true;
                    break;
                // The drag starts only on a handle: the single handle moves one item, the group
                // handle sets changed for a group move.
                case 2:

                    View itemView = holder.itemView;

                    changed = false;
                    if (isPointInside(itemView, itemView.findViewById(R.id.singleDragHandle), touchX, touchY)) {
                        result = true;
                    } else if (isPointInside(itemView, itemView.findViewById(R.id.groupDragHandle), touchX, touchY)) {
                        changed = true;
                        result = true;
                    }
                    break;
            }
            return result;
        }

        /**
         * Converts the handle's position into item view coordinates by adding each parent's offset
         * up to the item view plus the item's rounded translation; e.g. a handle at left 10 inside
         * a parent at left 20 gives vx 30, and touch x 35 lies inside when the handle is wider
         * than 5.
         */
        private boolean isPointInside(View itemView, View dragHandleView, int x, int y) {
            int w = dragHandleView.getWidth();
            int h = dragHandleView.getHeight();
            int vx = dragHandleView.getLeft() + (int)(itemView.getTranslationX() + 0.5f);
            int vy = dragHandleView.getTop() + (int)(itemView.getTranslationY() + 0.5f);
            for (View p = (View)dragHandleView.getParent(); p != null && p != itemView; p = (View)p.getParent()) {
                vx += p.getLeft();
                vy += p.getTop();
            }
            return x >= vx && x < vx + w && y >= vy && y < vy + h;
        }

        /**
         * Starts the move in the tree model at this position's section row and picks the group or
         * normal drag shadow from its answer.
         */
        @Override
        public com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange onGetItemDraggableRange(ItemHolder holder, int adapterPosition) {
            if (holder != null) {
                int bg = changeListener.startMove(getSectionRow(adapterPosition), changed) ? R.drawable.drag_bg_group : R.drawable.drag_bg_normal;
                animationAdapter.setDraggingItemShadowDrawable((NinePatchDrawable) ContextCompat.getDrawable(context5, bg));
            }
            return null;
        }

        /**
         * Indent limits for a draggable row come from the tree model; other rows get null.
         */
        public com.h6ah4i.android.widget.advrecyclerview.draggable.ItemIndentInfo onGetItemIndentInfo(ItemHolder holder, int adapterPosition) {
            int type = getItemViewType(adapterPosition);
            if (type < 2 || type > 6)
                return null;
            int sectionPosition = getSectionRow(adapterPosition);
            if (DEBUG2)
                Log.e("etbItemsStrip", "onGetItemIndentInfo(): position: " + adapterPosition + "   sectionPosition: " + sectionPosition);
            return changeListener.getIndentBounds(sectionPosition);
        }

        /**
         * Passes a new indent for the row at this position to the tree model.
         */
        public void onIndentItem(int adapterPosition, int newIndent) {
            int sectionPosition = getSectionRow(adapterPosition);
            if (DEBUG2)
                Log.e("etbItemsStrip", "onIndentItem(): sectionPosition: " + sectionPosition + "   newIndent: " + newIndent);
            changeListener.indentItem(sectionPosition, newIndent);
        }

        @Override
        public void onItemDragStarted(int adapterPosition) {
        }

        /**
         * Positions are turned into section rows before the tree model moves the item.
         */
        @Override
        public void onMoveItem(int draggingPosition, int dropPosition) {
            int fromRow = getSectionRow(draggingPosition);
            int toRow = getSectionRow(dropPosition);
            if (DEBUG2)
                Log.e("etbItemsStrip", "onItemMove(): fromPosition: " + fromRow + "   toPosition: " + toRow);
            changeListener.moveItem(fromRow, toRow);
        }

        /**
         * A drop is allowed only between rows of the same view type.
         */
        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            if (DEBUG2)
                Log.e("etbItemsStrip", "onCheckCanDrop(): draggingPosition: " + draggingPosition + "   dropPosition: " + dropPosition);
            return getItemViewType(draggingPosition) == getItemViewType(dropPosition);
        }

        /**
         * The raw adapter positions and the result go to the tree model to finish the move.
         */
        @Override
        public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
            changeListener.endMove(fromPosition, toPosition, result);
        }
	}

	/**
	 * Drag manager of the Items tab, created in instantiateItem; the Items filter icon changes its
	 * start-on-move setting.
	 */
	private com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager animationAdapter;
	/**
	 * Read by getSectionRowCount when counting Finance rows in edit mode.
	 */
	private boolean financeRowShown = false;

    // default colors, gravity and padding of a freshly inflated row
    private int text1Color;
    private int text1Gravity;
    private int text2Color;
    private int text3Color;
    private int halfText3aColor;
    private int halfText3bColor;
    private int text4Color;
    private int text5Color;
    private int rowPaddingLeft;
    private int rowPaddingRight;
    /**
     * Action note totals used by getPageTitle for the ActionNote count.
     */
    protected int actionNoteCount, actionNoteDoneCount;
    /**
     * False while the chat tab is being set up, true once its delayed party refresh has run.
     */
    protected boolean chatReady;
    /**
     * The Items tab adapter wrapped by the drag manager.
     */
    private RecyclerView.Adapter dragAdapter;


    /**
     * One page per distinct section position, in sorted order; the chat tab is an EtbChatView,
     * every other tab a RecyclerView strip. tabPositions maps a page index to its tab number, and
     * groupsByTab and stripsByTab are keyed by tab number.
     */
    public class TabPagerAdapter extends PagerAdapter {

        SparseArray<ViewGroup> groupsByTab = new SparseArray<>();
        SparseArray<ItemStripAdapter> stripsByTab = new SparseArray<>();

        ArrayList<Integer> tabPositions = null;
        public int itemsTabIndex = -1, chatTabIndex = -1;

        public TabPagerAdapter() {
            rebuildTabs();
        }

        /**
         * Rebuilds the tab list and notifies every live strip before the pager itself.
         */
        @Override
        public void notifyDataSetChanged() {
            rebuildTabs();
            for (int i=0; i<stripsByTab.size(); i++) {
                ItemStripAdapter adapter = stripsByTab.valueAt(i);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            super.notifyDataSetChanged();
        }

        /**
         * Redraws only the strip of the current page.
         */
        public void refreshCurrent() {
            ItemStripAdapter adapter = getStrip(pager.getCurrentItem());
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Collects the tab numbers of the sections to show, sorted, and records the pages of the
         * Items and Chat tabs, -1 when absent.
         */
        private void rebuildTabs() {
            int chatTabPosition = -1, itemsTabPosition = -1;
            itemsTabIndex = -1;
            chatTabIndex = -1;
            tabPositions = new ArrayList<>();

            for (Section section: sections) {
                // Pick mode keeps only Items; with showEmptySections false, sections without data
                // that are not enabled are dropped, except Chat while chatEnabled is set.
                if (pickMode  &&  !"Items".equals(section.title)  ||  !showEmptySections && !section.visible && !section.enabled && (!chatEnabled || !"Chat".equals(section.title)))
                    continue;

                if ("Chat".equals(section.title))
                    chatTabPosition = section.position;
                else if ("Items".equals(section.title))
                    itemsTabPosition = section.position;

                if (! tabPositions.contains(section.position))
                    tabPositions.add(section.position);
            }

            // E.g. positions 0, 2, 2 and 5 give tabs 0, 2 and 5, so a section at position 2 is on
            // page 1.
            Collections.sort(tabPositions);
            itemsTabIndex = tabPositions.indexOf(itemsTabPosition);
            chatTabIndex = tabPositions.indexOf(chatTabPosition);
            if (tabIndicator != null) {
                // The indicator hides when there is only one tab.
                tabIndicator.setVisibility(tabPositions.size() > 1 ? View.VISIBLE : View.GONE);
            }
            if (DEBUG2)
                Log.e("etbItemsStrip", "PagerAdapter.setTabs(): chatTabPosition: " + chatTabIndex + "   itemsTabPosition: " + itemsTabIndex);
        }

        @Override
        public int getCount() {
            return tabPositions.size();
        }

        /**
         * Title in upper case plus a colored count in parentheses, built as HTML.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            int tabNo = tabPositions.get(position);
            String title = "";
            int totalCount = 0;
            boolean foundChat = false, foundTask = false, foundActionNote = false;
            for (Section section : sections) {
                // The chat count replaces the running total instead of adding to it.
                if (section.title.equals("Chat")  &&  section.position == tabNo) {
                    if (chatView == null)
                        totalCount = ChatUtils.countUnviewedForParty(context5, SchemaConstants.listKindJobItemOrdinal, jobItemId);
                    else
                        totalCount = chatView.countUnviewed(SchemaConstants.listKindJobItemOrdinal, jobItemId);
                    foundChat = true;
                } else if (section.position == tabNo  &&  section.visible) {
                    if (section.title.equals("Task")) {
                        totalCount += taskCount;
                        foundTask = true;
                    } else if (section.title.equals("ActionNote")) {
                        totalCount += actionNoteCount;
                        foundActionNote = true;
                    } else if (section.title.equals("Items"))
                        totalCount += changeListener.getAllItemCount();
                    else if (section.collapsed  && section.itemCount > 0
                            &&  !section.title.equals("sms")  &&  !section.title.equals("Event")  &&  !section.title.equals("Contact")  &&  !section.title.equals("Location")
                            ) {
                        totalCount += section.itemCount;
                    }
                }
            }
            if (totalCount > 0) {
                title += "<font color='#" + (foundChat? "FF0000" : (showEmptySections? "2196F3" : "009688")) + "'> (";
                // With completed tasks the count shows as a fraction, e.g. 5 tasks with 3 open
                // give (3/5).
                if (foundTask && hasOpenTasks)
                    title += totalCount - taskCount + openTaskCount + "/" + totalCount;
                else if (foundActionNote && hasNoteData)
                    title += totalCount - actionNoteCount + actionNoteDoneCount + "/" + totalCount;
                else
                    title += totalCount;
                title += ")</font>";
            }
            return Html.fromHtml(sectionNames.get(tabNo).toUpperCase(Locale.ENGLISH) + title);
        }

        /**
         * Creates the page for a position: the shared chat view for the chat tab, or a new strip
         * with its own adapter; the Items tab's strip is wrapped by the drag manager.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            if (DEBUG_FLAG_D)
                Log.e("PagerAdapter", "instantiateItem: " + position);

            int tabNo = tabPositions.get(position);
            ViewGroup tabView;
            if (DEBUG2)
                Log.e("etbItemsStrip", "PagerAdapter.instantiateItem(): position: " + position + "   chatTabPosition: " + chatTabIndex + "   itemsTabPosition: " + itemsTabIndex);
            if (position == chatTabIndex) {
                // Saved chat state is restored only on the chat view's first creation, and not
                // when calledByHistory is set.
                boolean restore = chatView == null  &&  !calledByHistory  &&  savedState != null;
                chatReady = false;
                if (chatView == null) {
                    chatView = new EtbChatView(context5);
                    tabView = chatView;
                    tabView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    chatView.setChatActionsListener(new EtbChatView.ChatActionsListener() {
                        @Override
                        public void onAction() {
                            tabIndicator.notifyDataSetChanged();
                        }
                    });
                } else
                    tabView = chatView;
                chatView.setEditable(jobExists);
                // The party is set after a short delay, and chatReady turns true only then.
                chatView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        chatView.setPartyAndRefresh(SchemaConstants.ListKind.JOB_ITEM, jobItemId, -1, null);
                        if (restore)
                            chatView.restoreState(savedState);
                        chatReady = true;
                    }
                }, 50 /* ms */);
                tabView.setTag(R.id.pager_tab_id, tabNo);
                groupsByTab.put(tabNo, tabView);
            } else {
                RecyclerView recyclerView;
                tabView = (ViewGroup) inflater3.inflate(R.layout.etb_items_strip_tab, container, false);
                tabView.setTag(R.id.pager_tab_id, tabNo);
                groupsByTab.put(tabNo, tabView);
                recyclerView = (RecyclerView) tabView.findViewById(R.id.stripList);
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(context5));
                recyclerView.setVerticalScrollBarEnabled(false);
                // The page index decides the title row, which only page 0 can get; the tab number
                // decides which sections appear.
                ItemStripAdapter adapter = new ItemStripAdapter(position, tabPositions.get(position));
                stripsByTab.put(tabNo, adapter);
                // Only the Items tab gets drag and drop.
                if (position != itemsTabIndex)
                    recyclerView.setAdapter(adapter);
                else {
                    // the items tab supports drag & drop
                    animationAdapter = new com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager();
                    animationAdapter.setInitiateOnTouch(false);
                    animationAdapter.setInitiateOnMove(true);
                    animationAdapter.setInitiateOnLongPress(true);
                    animationAdapter.setDraggingItemAlpha(0.65f);
                    animationAdapter.setCheckCanDropEnabled(true);
                    animationAdapter.setDraggingItemShadowDrawable((NinePatchDrawable) ContextCompat.getDrawable(context5, R.drawable.drag_bg_normal));
                    animationAdapter.attachRecyclerView(recyclerView);

                    dragAdapter = animationAdapter.createWrappedAdapter(adapter);
                    recyclerView.setAdapter(dragAdapter);

                    com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator anim = new com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator();
                    anim.setRemoveDuration(120);
                    anim.setAddDuration(120);
                    anim.setChangeDuration(120);
                    anim.setMoveDuration(120);
                    recyclerView.setItemAnimator(anim);
                }
            }
            container.addView(tabView);
            return tabView;
        }

        /**
         * Forgets the page's view and strip under its tab number and removes the view.
         */
        @Override
        public void destroyItem(ViewGroup collection, int position, Object vView) {
            int tabNo = (Integer) ((View)vView).getTag(R.id.pager_tab_id);
            groupsByTab.remove(tabNo);
            stripsByTab.remove(tabNo);
            ((ViewPager) collection).removeView((ViewGroup) vView);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == (ViewGroup) arg1;
        }

        /**
         * POSITION_NONE for a tab that no longer exists, so the pager removes it; otherwise its
         * new index.
         */
        @Override
        public int getItemPosition(Object object) {
            int tabNo = (Integer) ((View)object).getTag(R.id.pager_tab_id);
            int n = tabPositions.indexOf(tabNo);
            return n < 0? POSITION_NONE : n;
        }

        /**
         * The strip's RecyclerView, or null when that page has not been created.
         */
        public RecyclerView getStripList(int position) {
            int tabId = tabPositions.get(position);
            ViewGroup tabView = groupsByTab.get(tabId);
            if (tabView == null)
                return null;
            return (RecyclerView) tabView.findViewById(R.id.stripList);
        }

        public RecyclerView getStripList(String sectionTitle) {
            int position = tabIndexOf(sectionTitle);
            if (position < 0)
                return null;
            return getStripList(position);
        }

        public ItemStripAdapter getStrip(int position) {
            int tabNo = tabPositions.get(position);
            return stripsByTab.get(tabNo);
        }

        /**
         * Page index of the tab holding a section, or -1 when the section or its tab is not shown.
         */
        public int tabIndexOf(String sectionTitle) {
            int i = indexOfSection(sectionTitle);
            if (i < 0)
                return -1;
            Section section = sections.get(i);
            if (section == null)
                return -1;
            return tabPositions.indexOf(section.position);
        }

        public boolean selectTab(String sectionTitle) {
            return selectTab(sectionTitle, false);
        }

        /**
         * Switches to the section's tab, without animation when multi is set, then scrolls its
         * strip so the section is in view; returns whether the section was found on its strip.
         */
        public boolean selectTab(String sectionTitle, boolean multi) {
            boolean found = false;
            int currentTabIndex = tabIndexOf(sectionTitle);
            if (currentTabIndex >= 0) {
                if (pager.getCurrentItem() != currentTabIndex) {
                    if (multi)
                        pager.setCurrentItem(currentTabIndex, false);
                    else
                        pager.setCurrentItem(currentTabIndex);
                }
                ItemStripAdapter stripAdapter = pagerAdapter2.getStrip(currentTabIndex);
                int sectionPosition = stripAdapter.getPositionForSection(sectionTitle);
                if (sectionPosition >= 0) {
                    found = true;
                    int headerPosition = stripAdapter.getSectionHeaderPosition(sectionTitle);
                    RecyclerView stripList = pagerAdapter2.getStripList(currentTabIndex);
                    if (stripList != null) {
                        // The position after the first row is scrolled in first, then the
                        // section's first row if still needed.
                        if (headerPosition >= 0  &&  ! isPositionVisible(stripList, headerPosition)) {
                            stripList.smoothScrollToPosition(headerPosition);
                        }
                        if (!isPositionVisible(stripList, sectionPosition))
                            stripList.smoothScrollToPosition(sectionPosition);
                    }
                }
            }
            return found;
        }

    }

}
