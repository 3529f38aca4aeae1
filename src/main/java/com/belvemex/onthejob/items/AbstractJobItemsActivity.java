package com.belvemex.onthejob.items;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.ContextMenu2;
import com.belvemex.onthejob.CurrencyFormat;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.TagSelectDialog;
import com.belvemex.onthejob.WorkerPickerDialog;
import com.belvemex.onthejob.etbApplication;
import com.belvemex.onthejob.sync.chat.EtbChatView;
import com.belvemex.onthejob.view.etbAutoCompleteTextView;
import com.belvemex.onthejob.view.etbCamera;
import com.belvemex.onthejob.view.etbFiles;
import com.belvemex.onthejob.view.etbRecorder;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shared base for the job-item strip screens: builds a tab pager of item sections, switches
 * between view and edit mode, and saves or restores the item, its media and the list state across
 * pause and recreation.
 */
public abstract class AbstractJobItemsActivity extends JobItemActivity {
  private static final Boolean DEBUG2 = false;
  private static final Boolean DEBUG_FLAG_B = false;
  private static final Boolean DEBUG_FLAG_C = false;
  private static final Boolean DEBUG_FLAG_D = false;

  private Bundle savedState;

  /**
   * Subclasses override this to rebuild the pages; the base version only resets state, so every
   * override should still reach resetState().
   */
  protected void refreshLayout(boolean forceRefresh) {
    resetState();
  }

  /**
   * Per-section layout bookkeeping for one tab, holding its adapter and its header, footer and
   * visible counts.
   */
  protected static class Section {
    int count;
    int itemCount;
    int headerRes;
    int footerCount;
    int visibleCount;
    int position;
    String title = null;
    String title2 = null;
    String subtitle = null;
    Adapter adapter = null;
    boolean visible = false;
    boolean collapsed = false;
    boolean enabled = false;
  }

  protected Map<String, com.belvemex.onthejob.items.SectionInfo> sectionConfigs;
  protected List<String> sectionNames;
  /**
   * Points at the same object as the parent's pagerAdapter once setupPager() has run, so both must
   * be assigned together or they drift apart.
   */
  protected TabPagerAdapter pagerAdapter2; // typed reference to parent's pagerAdapter
  protected com.belvemex.onthejob.items.FieldSection fieldDefs;
  protected List<com.belvemex.onthejob.items.NavEntry> navConfigs = new ArrayList<>();
  protected List<Section> sections = new ArrayList<>();
  protected Map<String, Adapter> adapters = new HashMap<>();

  protected String action;
  protected boolean hasJobContext;
  protected LayoutInflater inflater3;

  protected Toolbar toolbar;
  protected TabPageIndicator tabIndicator;
  protected ViewPager pager;
  protected View buttonBar;
  protected EtbChatView chatView;
  protected boolean chatEnabled;
  private ViewSwitcher editSwitcher;
  private com.b.a.a.a.c.m recyclerManager;
  private RecyclerView.Adapter recyclerAdapter;

  private SparseArray<Parcelable> itemViewStates;
  private SparseArray<Parcelable> noteViewStates;
  private SparseArray<Parcelable> tabViewStates;
  private long[] expandedItemIds;
  private long[] selectedItemIds;

  private etbCamera cameraView;
  private etbRecorder recorderView;
  private etbFiles filesView;

  ItemChangeListener changeListener = null;
  private int scrollState = 0;
  private boolean atBottom = true;

  protected int itemType;
  protected boolean isNewItem = false;
  protected boolean calledByParent = false;
  protected boolean pickMode = false;
  protected boolean pickFlag = false;
  protected boolean hasSingleItemType = false;
  protected boolean editing = false;
  protected boolean addingItem = false;
  protected boolean layoutDone = false;
  private boolean pendingCameraReload = false;

  /**
   * Id reserved for an item that has no row yet, so pictures, recordings and files captured before
   * the first save still have a folder to live in; it stays 0 until initNewItemId() runs.
   */
  private Long newItemId = 0L;
  protected long seqNum = 0L;
  protected int indent = 0;

  /**
   * Media directories are keyed by item id below these roots, so the same id must be used here and
   * when binding the camera, recorder and files views.
   */
  public static final String VOICE_DIR = AppUtils.getAppDataDirectory() + "/data/media/voice/jobitems/";
  public static final String PICTURES_DIR = AppUtils.getAppDataDirectory() + "/data/media/pictures/jobitems/";
  public static final String FILES_DIR = AppUtils.getAppDataDirectory() + "/data/files/jobitems/";
  
  protected Long lastItemId = 0L;
  protected String descriptionText = "";
  protected boolean showSmsSection = false;
  private boolean expandAllText = false;

  private boolean attachPublic = false;
  private Set<Long> attachedNoteIds = new HashSet<>();
  private int focusIndex;

  protected boolean itemsChanged = false;
  protected boolean notesChanged = false;
  protected boolean sectionsChanged = false;
  protected boolean showEmptySections = true;

  protected HashMap<Long, Boolean> priceByItem = new HashMap<>();
  protected boolean pricesChanged = false;
  protected boolean actionsChanged = false;
  protected boolean dragging = false;
  protected HashMap<Long, Boolean> actionChecked = new HashMap<>();

  protected boolean expandLongText = false;
  /**
   * Bitmap cache shared with the camera view; by default LruCache counts entries, so this holds up
   * to 512 bitmaps unless sizeOf() is overridden.
   */
  protected LruCache<String, Bitmap> bitmapCache = new LruCache<>(512);

  final Handler handler = new Handler();

  private boolean editHeaderShown = false;
  ViewGroup editHeaderView = null;
  private int lastPosition = 0;
  private int lastOffset = 0;

  ViewGroup detailsView = null;
  private String currentTag = null;
  private TextView whoText = null;
  private TextView tagsText = null;
  private ViewGroup detailsGroup = null;
  
  private WorkerPickerDialog whoDialog = null;
  private TagSelectDialog tagsDialog = null;

  View.OnClickListener whoClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (!jobExists) { AppUtils.showNoChangesToast(context5); return; }
      whoDialog = new WorkerPickerDialog(context5, (TextView)v, "JobItemWho", true, ownerId);
      whoDialog.show();
    }
  };

  View.OnClickListener tagsClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (!jobExists) { AppUtils.showNoChangesToast(context5); return; }
      tagsDialog = new TagSelectDialog(context5, (TextView)v, "JobItemTags", ownerId);
      tagsDialog.show();
    }
  };

  ViewGroup jobView = null;

  private String descriptionText2 = null;
  private etbAutoCompleteTextView descriptionEdit = null;

  // Camera / Recorder / Files wiring (shared across item types)

  com.belvemex.onthejob.view.OnTakePictureListener cameraListener = new com.belvemex.onthejob.view.OnTakePictureListener() {
    @Override
    public void onBeforeTakePicture() {
      // An id is reserved before the first picture is taken, so the file has an item folder even
      // while the item is still unsaved.
      initNewItemId();
    }
    @Override
    public void onPictureDeleted() {
      finishPictureCapture(cameraView.hasPictures());
    }
  };

  com.belvemex.onthejob.view.RecordListener recorderListener = new com.belvemex.onthejob.view.RecordListener() {
    @Override
    public void onRecordStarted() {
      // The same id reservation applies to recordings, so a voice note made on a new item lands
      // under newItemId.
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

  com.belvemex.onthejob.view.FileAttachListener filesListener = new com.belvemex.onthejob.view.FileAttachListener() {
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
      // This hook also reports whether files are present, so picture state stays in step with
      // attachments; it always allows the attach.
      finishPictureCapture(filesView.hasFiles());
      return true;
    }
    @Override
    public void onExpandedChanged(long fileId, boolean expanded) {
      // Reacts only to a real change, so repeated callbacks with the same flag do not expand the
      // files view again.
      if (attachPublic != expanded) {
        attachPublic = expanded;
        if (filesView != null) filesView.setExpanded(expanded);
      }
    }
  };

  ViewGroup financeView = null;
  private boolean financeVisible = true;
  private boolean financeHintShown = false;

  /** Reformats a money field when it loses focus and selects its text when it gains focus. */
  View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      // Money fields are left alone when the job does not exist or the finance block is hidden.
      if (!jobExists || !financeVisible) { return; }

      getCurrentFocus();

      EditText edittext = (EditText) v;
      String text = edittext.getText().toString();
      long value = CurrencyFormat.parseMoney(text);
      String result = text;
      // The left operand is subsumed by hasFocus, so text is reformatted only on focus loss; for
      // example a field holding "12.5" is redisplayed through formatMoney() when the user leaves
      // it.
      if ((hasFocus && value == 0) || hasFocus) {
        // don't re-format if getting focus, for aesthetics
      } else {
        result = CurrencyFormat.formatMoney(value);
      }

      if (!TextUtils.equals(result, text)) {
        // Watchers are detached around setText() so the reformat does not fire
        // recalculateFinance() and re-enter this update.
        detachWatchers();
        edittext.setText(result);
        attachWatchers();
      }

      // Select text when we get focus so user can enter a new value without
      // deleting the old one. Keyboard will come up, after which user can use
      // back button to hide it and view entire value.
      if (hasFocus) { edittext.selectAll(); }

      tagFinanceValues();
    }
  };

  TextWatcher quantityWatcher = new TextWatcher() {
    @Override public void afterTextChanged(Editable s) { }
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Each finance watcher passes a neighbouring field to recalculateFinance(); the pairing is
      // not by name, so check it before changing any watcher.
      recalculateFinance(rateField);
    }
  };

  TextWatcher taxWatcher = new TextWatcher() {
    @Override public void afterTextChanged(Editable s) { }
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      recalculateFinance(taxField);
    }
  };

  TextWatcher amountWatcher = new TextWatcher() {
    @Override public void afterTextChanged(Editable s) { }
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      recalculateFinance(qtyEdit);
    }
  };

  TextWatcher discountWatcher = new TextWatcher() {
    @Override public void afterTextChanged(Editable s) { }
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      recalculateFinance(amountField);
    }
  };

  TextWatcher totalChargeWatcher = new TextWatcher() {
    @Override public void afterTextChanged(Editable s) { }
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      recalculateFinance(discountField);
    }
  };

  TextWatcher profitWatcher = new TextWatcher() {
    @Override public void afterTextChanged(Editable s) { }
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      recalculateFinance(profitEdit);
    }
  };

  private EditText qtyEdit;
  private EditText rateField;
  private EditText amountField;
  private EditText taxField;
  private EditText discountField;
  private EditText profitEdit;

  ContextMenu2.ActionListener jobItemListener = new ContextMenu2.ActionListener() {
    @Override
    public void onItemSelected(Context context, int command, long rowId, long itemId2, long itemId3, String data) {
      // Command 10001 reloads the items and 10002 does nothing; any other positive command is
      // treated as a 1-based navigation index and shifted to 0-based.
      switch (command) {
        case 10001:
          refreshItems();
          break;
        case 10002:
          break;
        default:
          if (command > 0) { scheduleNavigation(command-1); }
          break;
      }
    }
  };

  AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      if (DEBUG2) Log.w("onScrollStateChanged", "scrollState: " + scrollState);
      // Media in the list is stopped only on the change from moving to idle, not on every idle
      // report.
      if ((AbstractJobItemsActivity.this.scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)) {
        stopListMedia(view);
      }
      AbstractJobItemsActivity.this.scrollState = scrollState;
      // atBottom here just means the list is idle, whatever its scroll position.
      atBottom = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
  };

  View.OnClickListener doneClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      AppUtils.hideKeyboard(context5, pager);
      saveIfNeeded();
      // In an edit launched with the edit flag, Done returns the result and closes the screen;
      // otherwise it leaves edit mode and stays open.
      if (editing) {
        returnJobItemResult();
        finish();
      } else {
        setEditMode(false);
        refreshLayout(true);
      }
    }
  };

  View.OnClickListener moreClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (!jobExists) { AppUtils.showNoChangesToast(context5); return; }
      showAddMenu();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A recreated instance skips all setup; onResume, onPause and onDestroy check this flag too,
    // so it needs to be handled the same way everywhere.
    if (isRecreated) return;
    savedState = savedInstanceState;
    inflater3 = getLayoutInflater();

    createJob = true;
    expandLongText = AppUtils.isJobTextExpandedOnStart(context5);
    if (expandLongText) { expandAllText = true; }

    Intent intent = getIntent();
    action = intent.getAction();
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
    // An edit launch starts with unsaved changes, so the Done bar shows at once.
    hasUnsavedChanges = editing;
    if (DEBUG2) Log.e("etbItemsStripJob", "onCreate(): mJobId: " + jobId + "   mJobItemId: " + jobItemId + "   mAction: " + action);
    // Stores jobExists as it stands before the intent extras below are applied.
    getIntent().putExtra("etb_extra_is_editable", jobExists);

    if (pickMode) {
      // When a pick with the read-only flag finds no items, a message is shown and the screen
      // closes; flagC then makes onResume skip its work.
      if (hasSingleItemType && !JobQueries.hasJobItems(context5, jobId)) {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              finish();
            }
        };
        AppUtils.showMessageDialog(context5, "Select Job Item", (CharSequence)"There are no items for this job", listener);
        flagC = true;
        return;
      }
      hasUnsavedChanges = true;
    }

    // Anything that is neither a pick nor ACTION_EDIT is handled as a new item, with the id
    // cleared so the save creates a new row.
    isNewItem = (!pickMode && !Intent.ACTION_EDIT.equals(action));
    if (isNewItem) {
      editing = true;
      hasUnsavedChanges = true;
      addingItem = true;
      jobItemId = 0L;
      if (hasJobContext) {
        // With a contact the job is linked to it; without one the job id is reset to 0.
        if (contactId > 0) { linkContact(contactId); } else { jobId = 0L; }
      }
    }
    setContentView(R.layout.etb_items_strip);
    pager = (ViewPager)findViewById(R.id.pager);
    buttonBar = findViewById(R.id.buttons);
    editSwitcher = (ViewSwitcher) findViewById(R.id.fabEditButtonSwitcher);
    View fabEdit = findViewById(R.id.fab_edit);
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


    // The saved ids override the intent values; the edit-only state is restored only when the
    // screen was not opened from history.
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
        readSavedState(savedInstanceState);
      }
    }

    if (hasUnsavedChanges) updateViewSwitch(true);
    buttonBar.setVisibility(hasUnsavedChanges && !pickMode ? View.VISIBLE : View.GONE);

    pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // A global layout callback fires many times, so this flag makes tab selection run only
        // once, after the adapter has been measured.
        if (layoutDone) return;
        layoutDone = true;

        int tabPos = -1;
        String tabKey = null;
        // Tab source priority: a history tab position (consumed unless recreated), then the saved
        // pager page, then a named section.
        if (getIntent().hasExtra("etb_extra_history_tab_position")) {
          tabPos = getIntent().getIntExtra("etb_extra_history_tab_position", 0);
          if (!isRecreated) { getIntent().removeExtra("etb_extra_history_tab_position"); }
        } else if (savedInstanceState != null && savedInstanceState.containsKey("mPagerCurrentItem")) {
          tabPos = savedInstanceState.getInt("mPagerCurrentItem");
        } else {
          tabKey = getIntent().getStringExtra("etb_extra_job_item_goto_section");
        }
        if (tabPos >= 0) {
          // The page is clamped to the last one, since the saved or passed index may be beyond a
          // smaller tab set; for example a saved tab 5 with 4 tabs opens page 3.
          final int page = (tabPos >= pager.getAdapter().getCount()) ? (pager.getAdapter().getCount() - 1) : tabPos;
          pager.setCurrentItem(page, false);
        } else if (tabKey != null) {
          pagerAdapter2.selectTab(tabKey, false);
        } else {
          // Child 0 is the view-mode button, shown only when nothing is unsaved and the chat tab
          // is not current; otherwise child 1 is shown.
          int safeItem = (!hasUnsavedChanges && pagerAdapter2.chatTabIndex != pager.getCurrentItem()) ? 0 : 1;
          editSwitcher.setDisplayedChild(safeItem);
        }
      }
    });

    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
      @Override public void onPageSelected(int position) {
        int safeItem = (!hasUnsavedChanges && pagerAdapter2.chatTabIndex != position) ? 0 : 1;
        if (editSwitcher.getDisplayedChild() != safeItem) editSwitcher.setDisplayedChild(safeItem);
        tabIndicator.a();
      }
      @Override public void onPageScrollStateChanged(int state) {
      }
    });
    filtersVisible = PreferenceManager.getDefaultSharedPreferences(context5).getBoolean("preferences_show_item_actions_onstart", false);
  }

  protected void setupPager(boolean showAdd) {
    sectionNames = etbPrefsJobSections.loadTabTitles(context5, showAdd);
    sectionConfigs = etbPrefsJobSections.buildSectionInfos(showAdd);
    pagerAdapter2 = new TabPagerAdapter();
    // Every page is kept off-screen so that switching tabs does not destroy the section views and
    // their scroll state.
    pager.setOffscreenPageLimit(sectionNames.size());
    pager.setAdapter(pagerAdapter2);
    // Both adapter fields must refer to the same adapter object.
    pagerAdapter = pagerAdapter2;
    tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);
    tabIndicator.setViewPager(pager);
    tabIndicator.setTabColors(hasUnsavedChanges ? R.color.etbColorEdit : R.color.etbColorPrimary);
  }

  @Override
  public void onResume() {
    super.onResume();
    if (isRecreated) return;
    if (flagC) return;
    if (jobView != null) {
      if (jobItemId != 0) {
        // The media views bind to the real item id when there is one, and otherwise to the
        // reserved id, so captures made before the first save reappear.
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

  @Override
  public void onPause() {
    super.onPause();
    if (isRecreated) return;
    if (changeListener != null) changeListener.saveChanges();
    // Unsaved edits are saved when the screen is paused, but only after the media views exist.
    if (hasUnsavedChanges && cameraView != null) {
      saveIfNeeded();
    }
    if (isFinishing()) {
      rebuildDrawerItems();
    }
    etbApplication.setExitListener(null);
  }

  @Override
  public void onBackPressed() {
    // Back acts like Done while editing, so changes are saved rather than dropped.
    if (hasUnsavedChanges && !pickMode) {
      findViewById(R.id.btnDone).performClick();
    } else {
      super.onBackPressed();
    }
  }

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
      // The current page is also kept in historyRequestCode, and onCreate reads it back under the
      // same key.
      historyRequestCode = pager.getCurrentItem();
      savedInstanceState.putInt("mPagerCurrentItem", historyRequestCode);
    }
    saveViewState(savedInstanceState);
    if (chatView != null) { chatView.saveState(savedInstanceState, true); }
    // Call superclass to save any view hierarchy.
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (isRecreated) return;
    releaseResources();
  }

  protected int titleGravity;
  protected int bodyColor;

  protected int listPosition;
  protected int paddingLeft;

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
  private int dropTarget;
  private int rowHeight;
  private int rowPadding;
  private int iconSize;
  private int textColor;
  private int hintColor;
  private int dividerColor;
  
  private boolean filtersVisible = false;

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
    boolean expanded = false;
  }

}
