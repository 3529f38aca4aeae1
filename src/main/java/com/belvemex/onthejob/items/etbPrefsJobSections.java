/*
 * Lets the user arrange the sections of the job screen, or of the job item screen when the
 * launching intent asks for item level, into named tabs. They can reorder sections and tabs,
 * rename tabs and choose which sections show on new jobs, and the layout is stored as one
 * delimited string in default shared preferences. On load, built-in defaults are made first and
 * then overlaid with the saved string, giving navEntries (sorted by tab, then position) and
 * tabTitles. rebuildRows flattens these into rows of tab headers and section rows, which
 * NavAdapter draws through TabAdapter or SectionItemAdapter. Each click handler changes navEntries
 * or tabTitles, re-sorts, rebuilds rows and notifies the adapter. Done and Back save the layout,
 * while Cancel leaves without saving.
 */
package com.belvemex.onthejob.items;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.BaseActivity;
import com.belvemex.onthejob.FlurryLogger;
import com.belvemex.onthejob.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class etbPrefsJobSections extends BaseActivity {

    /**
     * True for the job-level screen and false for the job item screen; it chooses the section set,
     * the default tab titles and the preference key.
     */
    protected boolean jobLevel;
    /**
     * Defaults to 0 when the extra is missing; any other value makes the Manage details link show
     * a toast instead of opening the field settings.
     */
    private Long ownerId;
    private AppCompatActivity activity;
    private LayoutInflater inflater;

    protected ListView navList;
    private Button doneButton;
    private Button cancelButton;

    protected NavAdapter adapter;
    /**
     * Number of header rows, including the trailing empty one; only the final loop of rebuildRows
     * assigns it, and TabAdapter reports it as its count.
     */
    private int tabCount;
    private List<NavEntry> navEntries;
    private List<String> tabTitles;
    /**
     * Flat list shown by the ListView: a header row for every tab index from 0 up to
     * tabTitles.size(), each followed by that tab's section rows.
     */
    private ArrayList<Row> rows;
    private Map<String, SectionInfo> sectionInfos;
    /**
     * Kept in a field so the dialog's button listener, built before the dialog exists, can find
     * its EditText when a button is pressed.
     */
    private AlertDialog tabDialog;

    private final static Boolean DEBUG = false;
    /**
     * The index of each title matches the tabIndex given to sections in defaultNavEntries, e.g.
     * Notes is tab 2 and Chat is tab 6 at job level.
     */
    private final static String[] DEFAULT_JOB_TABS = {"Details", "Items", "Notes", "Reminders", "Schedule", "Time & Mileage", "Chat"};
    private final static String[] DEFAULT_ITEM_TABS = {"Details", "Sub Items", "Notes", "Reminders", "Schedule", "Time & Mileage"};

    /**
     * The three separators contain no regex metacharacters, so String.split matches them
     * literally: FIELD_SEP splits a section record, RECORD_SEP splits records and tab titles, and
     * TABS_SEP splits the section list from the title list.
     */
    private static String FIELD_SEP = ":L~:2:~R:";
    private static String RECORD_SEP = ":L~:3:~R:";
    private static String TABS_SEP = ":L~:4:~R:";
    /**
     * ARGB colours picked by index in defaultNavEntries; indexes 1 to 4 and 9 are each shared by
     * more than one section.
     */
    private static final int[] SECTION_COLORS = { 0xffd13300, 0xe01f6fbf, 0xe01f6fbf, 0xe01f6fbf, 0xe01f6fbf,
                   0xff88a914, 0xffe78500, 0xd0d24726, 0xff1f6fbf, 0xff669900, 0xff444444};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        setContentView(R.layout.etb_prefs_job_sections);
        inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
        Intent intent = getIntent();
        // The owner id is read with a default of 0, so a missing extra behaves like an unowned
        // job.
        jobLevel = intent.getBooleanExtra("etb_extra_context_job", false);
        ownerId = intent.getLongExtra("etb_extra_owner_id", 0);
        // The job item band is shown only on the item-level screen; it also tints the toolbar
        // title and selects the slide-out animation in onPause.
        showJobItemBand = !jobLevel;
        Toolbar toolbar = findViewById(R.id.headerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Job " + (jobLevel ? "" : "Item ") + "Data Settings");
        if (showJobItemBand) toolbar.setTitleTextColor(ContextCompat.getColor(activity, R.color.etbJobItemColor));

        navList = this.findViewById(R.id.navList);
        doneButton = this.findViewById(R.id.btnDone);
        cancelButton = this.findViewById(R.id.btnCancel);

        doneButton.setOnClickListener(doneListener);
        cancelButton.setOnClickListener(cancelListener);

        // Order matters: rebuildRows reads both navEntries and tabTitles, and the adapter reads
        // rows, sectionInfos and navEntries.
        sectionInfos = buildSectionInfos(jobLevel);
        navEntries = loadNavEntries(activity, jobLevel);
        tabTitles = loadTabTitles(activity, jobLevel);
        rebuildRows();

        adapter = new NavAdapter();
        navList.setAdapter(adapter);
    }

    /**
     * When an item-level screen finishes, it slides out to the right, the reverse of the
     * slide-left used when subItemsListener opens one.
     */
    @Override
    public void onPause() {
        super.onPause();

        //noinspection ConstantConditions
        if (showJobItemBand && isFinishing()) overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    /**
     * Back saves the current layout before leaving, the same as Done; only Cancel discards
     * changes.
     */
    @Override
    public void onBackPressed() {
        saveNavPrefs(activity, navEntries, tabTitles, jobLevel);
        super.onBackPressed();
    }

    /**
     * One ListView row: either a tab header (rowType 0) or a section (rowType 1).
     */
    private class Row {
        int rowType;       // 0 - tab, 1 - section
        /**
         * For a section row, the index of its entry in navEntries; header rows always hold 0.
         */
        int entryIndex;
        int tabIndex;

        public Row(int rowType, int entryIndex, int tabIndex) {
            this.rowType = rowType;
            this.entryIndex = entryIndex;
            this.tabIndex = tabIndex;
        }
    }

    /**
     * Walks navEntries, which must already be sorted by tab, and puts header rows for any tabs not
     * yet emitted before each entry. For example, entries in tabs 0, 0 and 2 with three titles
     * give H0, S0, S1, H1, H2, S2, H3, and tabCount becomes 4. H1 is an empty tab and H3 is the
     * trailing "New Tab" header.
     */
    private void rebuildRows() {
        rows = new ArrayList<>();
        int t = -1;
        for (int i=0; i<navEntries.size(); i++) {
            int tab = navEntries.get(i).tabIndex;
            // On reaching a higher tab, the while loop adds headers for every tab from the
            // previous one + 1 up to this one, so skipped tabs still appear as empty headers.
            if (tab != t) {
                while (++t <= tab) rows.add(new Row(0, 0, t));
                t = tab;
            }
            rows.add(new Row(1, i, tab));
        }

        // The bound is inclusive, so one header past the last title is always added when the
        // entries do not already reach that index; that header shows as "New Tab".
        for (int i=t+1; i<=tabTitles.size(); i++) {
            tabCount = i+1;
            rows.add(new Row(0, 0, i));
        }
    }

    View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NavEntry entry = (NavEntry) ((View) v.getParent()).getTag();
            SectionInfo info = sectionInfos.get(entry.name);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(info.iconRes);
            builder.setTitle(sectionTitle(entry.name, info.title));

            String summary = (String) activity.getText(info.summaryRes);
            if (info.detailRes != 0) summary += "\n\n" + activity.getText(info.detailRes);
            builder.setMessage(summary);

            builder.setPositiveButton("OK", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };

    View.OnClickListener tabMoveUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This is the tab: swap the entries of this tab with those of the tab above
            int position = (int) ((View) v.getParent().getParent()).getTag();
            // Tab 0 has nowhere to go, and its up button is disabled anyway because it is always
            // the first row.
            if (position <= 0) return;
            // When the trailing placeholder header moves up, a "New Tab" title is added so that
            // its index has a title to swap.
            if (position >= tabTitles.size()) tabTitles.add("New Tab");

            // Swaps the two tabs' contents by exchanging tabIndex values; positions are left as
            // they are, so each tab keeps its internal order once it is re-sorted.
            for (NavEntry entry: navEntries) {
                if (entry.tabIndex == position) {
                    entry.tabIndex--;
                } else if (entry.tabIndex == position-1) {
                    entry.tabIndex++;
                }
            }

            // The titles are swapped too, so each title stays with the entries it labelled.
            String moving = tabTitles.remove(position);
            tabTitles.add(position-1, moving);

            // renumberEntries re-sorts by the new tab indexes and resets positions before the rows
            // are rebuilt from that order.
            renumberEntries(navEntries);
            rebuildRows();

            // Remove spare 'new tab' if there's an empty tab
            if (rows.get(rows.size()-1).rowType == 0 && rows.get((rows.size()-2)).rowType == 0 && "New Tab".equals(tabTitles.get(tabTitles.size()-1))) {
                // The matching trailing header row is dropped along with the title so that only
                // one empty header remains at the end.
                tabTitles.remove(tabTitles.size()-1);
                rows.remove(rows.size()-1);
            }
            adapter.notifyDataSetChanged();
        }
    };

    View.OnClickListener tabMoveDownListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This is the tab: swap the entries of this tab with those of the tab below
            int position = (int) ((View) v.getParent().getParent()).getTag();
            // The trailing placeholder header (index equal to the title count) cannot move down;
            // TabAdapter also disables its button.
            if (position >= tabTitles.size()) return;
            // Moving the last real tab down needs a title at position + 1, so a "New Tab" title is
            // added first.
            if (position == tabTitles.size()-1) tabTitles.add("New Tab");

            for (NavEntry entry: navEntries) {
                if (entry.tabIndex == position) {
                    entry.tabIndex++;
                } else if (entry.tabIndex == position+1) {
                    entry.tabIndex--;
                }
            }

            String moving = tabTitles.remove(position);
            tabTitles.add(position+1, moving);

            renumberEntries(navEntries);
            rebuildRows();
            adapter.notifyDataSetChanged();
        }
    };

    View.OnClickListener editTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag on the tab header view, two levels above the button, is the row's tabIndex
            // as set in TabAdapter.getView.
            int tabIndex = (int) ((View) v.getParent().getParent()).getTag();
            editTabTitle(tabIndex);
        }
    };

    View.OnClickListener moveUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The section row view carries its NavEntry as its tag, and entry.position equals its
            // index in navEntries because every change re-sorts and keeps positions contiguous.
            NavEntry entry = (NavEntry) ((View) v.getParent().getParent()).getTag();
            int index = entry.position;

            // A tab higher than the previous entry's means this entry is first in its tab, so it
            // moves up a tab instead of swapping. SectionItemAdapter attaches this listener only
            // when the entry index is at least 1, so index - 1 is valid.
            if (index > 0 && entry.tabIndex > navEntries.get(index-1).tabIndex) {
                entry.tabIndex--;
                // Special case when the entry directly above is Chat: top is this row's list
                // position, read from the R.id.id tag.
                if ("Chat".equals(navEntries.get(index-1).name)) {
                    int top = (int) ((View) v.getParent().getParent()).getTag(R.id.id);
                    // If the row two above is a section, Chat sits right above this tab's header;
                    // the entry then drops a second tab index and swaps positions with Chat, so it
                    // passes over Chat's tab instead of landing beneath Chat.
                    if (top > 1 && rows.get(top-2).rowType == 1) {
                        entry.tabIndex--;
                        entry.position = index-1;
                        navEntries.get(index-1).position = index;
                    }
                }
            } else {
                // Swap with the entry above in the same tab
                entry.position = index-1;
                // Exchanging the two position values and sorting swaps the pair, keeping positions
                // a permutation of 0..n-1.
                navEntries.get(index-1).position = index;
            }

            // A plain sort is enough here, with no renumber, because the positions are already
            // unique and contiguous.
            Collections.sort(navEntries);
            rebuildRows();

            // Remove spare 'new tab' if there's an empty tab
            if (rows.get(rows.size()-1).rowType == 0 && rows.get((rows.size()-2)).rowType == 0 && "New Tab".equals(tabTitles.get(tabTitles.size()-1))) {
                tabTitles.remove(tabTitles.size()-1);
                rows.remove(rows.size()-1);
            }
            adapter.notifyDataSetChanged();
        }
    };

    View.OnClickListener moveDownListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same lookup as moveUpListener: the row view's NavEntry tag and its contiguous
            // position.
            NavEntry entry = (NavEntry) ((View) v.getParent().getParent()).getTag();
            int index = entry.position;
            // Entries are sorted, so the next entry's tab is never lower; >= therefore means the
            // next entry is in the same tab and the two swap.
            if (index < navEntries.size()-1 && entry.tabIndex >= navEntries.get(index + 1).tabIndex) {
                // Swap with entries below this one
                entry.position = index + 1;
                navEntries.get(index + 1).position = index;
                Collections.sort(navEntries);
                rebuildRows();
                adapter.notifyDataSetChanged();
            } else {
                // Increase tab to move down
                entry.tabIndex++;

                // Otherwise the entry is last in its tab, or last overall, and moves to the next
                // tab, where its lower position makes it that tab's first entry.
                if (index+1 < navEntries.size() && "Chat".equals(navEntries.get(index+1).name)) {
                    // top is the list row just below this one; a header there means this entry
                    // ends its tab. Chat next then means Chat starts the following tab, so the
                    // entry skips a further tab and takes Chat's old position.
                    int top = ((Integer) ((View) v.getParent().getParent()).getTag(R.id.id)) + 1;
                    if (top < rows.size() && rows.get(top).rowType == 0) {
                        entry.tabIndex++;
                        entry.position = index+1;
                        navEntries.get(index+1).position = index;
                    }
                }

                // Moving past the last titled tab, e.g. from tab 6 with seven titles, adds a "New
                // Tab" title so the new index has a title.
                if (entry.tabIndex >= tabTitles.size())
                    tabTitles.add("New Tab");

                Collections.sort(navEntries);
                rebuildRows();
                adapter.notifyDataSetChanged();
            }
        }
    };

    View.OnClickListener visibleCheckListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the in-memory flag changes; it is written to preferences by saveNavPrefs on
            // Done or Back.
            NavEntry entry = (NavEntry) ((View) v.getParent().getParent()).getTag();
            if (entry != null) entry.checked = ((CheckBox) v).isChecked();
        }
    };

    View.OnClickListener manageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A non-zero ownerId shows a toast and stops here, before any entry is read.
            if (ownerId != 0) {
                AppUtils.showOwnedByOtherToast(activity);
                return;
            }
            // The details spacer is a direct child of the row view, so its parent holds the
            // NavEntry tag; only the Manage entry opens the field settings screen.
            NavEntry entry = (NavEntry) ((View) v.getParent()).getTag();
            if (entry.name.equals("Manage")) {
                Intent intent = new Intent(activity, etbPrefsJobSectionFields.class);
                intent.putExtra("etb_extra_context_job_item", showJobItemBand);
                intent.putExtra("etb_extra_custom_name", jobLevel ? "JobDetails" : "JobItemDetails");
                intent.putExtra("etb_extra_custom_title", sectionInfos.get(entry.name).title);
                intent.putExtra("etb_on_finish_animation", "etb_animation_slide");
                AppUtils.launchActivity(etbPrefsJobSections.this, intent);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        }
    };

    View.OnClickListener subItemsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens a second instance of this screen at item level for the same owner; that
            // instance loads and saves the item-level preference key on its own.
            Intent intent = new Intent(activity, etbPrefsJobSections.class);
            intent.putExtra("etb_extra_context_job", false);
            intent.putExtra("etb_extra_owner_id", ownerId);
            AppUtils.launchActivity(etbPrefsJobSections.this, intent);
            activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        }
    };

    View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Saves before finishing so the new layout is stored for the next time the settings
            // are loaded.
            etbPrefsJobSections.saveNavPrefs(activity, navEntries, tabTitles, jobLevel);
            finish();
        }
    };

    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Finishes without saving, so any reordering or renaming done here is dropped.
            finish();
        }
    };

    // TAB Title Management

    protected void editTabTitle(int position) {
        // A position past the last title is the trailing placeholder header; its dialog starts
        // with "New Tab" and saving it appends a new title.
        final int posn = position;
        String tmpTitle;
        if (position > tabTitles.size()-1)
            tmpTitle = "New Tab";
        else
            tmpTitle = tabTitles.get(posn);

        final String originalTitle = tmpTitle;

        // Runs for every dialog button: positive applies the title, and every path closes the soft
        // keyboard.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // tabDialog has been assigned by the time a button is pressed, so the dialog's
                // EditText can be found through it.
                View v = tabDialog.findViewById(R.id.text1);

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    String newTitle = ((EditText) v).getText().toString();
                    // A blank or whitespace-only entry is stored as "No Title".
                    if (newTitle == null || TextUtils.isEmpty(newTitle.trim())) newTitle = "No Title";

                    // Unchanged text does nothing, so confirming the placeholder's default "New
                    // Tab" adds no tab.
                    if (!TextUtils.equals(newTitle, originalTitle)) {
                        // Save the text
                        if (posn > tabTitles.size()-1) {
                            // Appending a title makes the placeholder a real tab, so the rows are
                            // rebuilt to add a new trailing placeholder after it.
                            tabTitles.add(newTitle);
                            rebuildRows();
                        } else {
                            tabTitles.set(posn, newTitle);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }

                // Uses the EditText's window token to hide the keyboard, which runs on either
                // button.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow((v.getWindowToken()), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        };

        // The dialog is prefilled with the current title, or "New Tab" for the placeholder.
        tabDialog = AppUtils.showEditTextDialog(activity, "Tab Title", tmpTitle, listener);
    }

    // Section information

    public static Map<String, SectionInfo> buildSectionInfos(boolean jobLevel) {

        // Builds display data for every section name used by NavEntry, keyed by that name. Job,
        // Manage and Items differ between job and item level, with item-level Items titled "Sub
        // Items", and the remaining sections are shared. Prefs and Help also have entries here
        // although defaultNavEntries never creates them.
        Map<String, SectionInfo> sectionInfos = new HashMap<>();
        if (jobLevel) {
            sectionInfos.put("Job", new SectionInfo(R.drawable.lorry, R.drawable.lorry_bw40, R.drawable.lorry_c70, "What", false, R.string.preferences_job_add_hint_what, R.string.preferences_job_what_summary, 0, null));
            sectionInfos.put("Manage", new SectionInfo(R.drawable.anchor, R.drawable.anchor_bw40, R.drawable.anchor, "Details", false, R.string.preferences_job_add_hint_details, R.string.preferences_job_items_who_active_summary, R.string.preferences_job_items_tags_active_summary, "help_job_details_title:help_job_details_text"));
            sectionInfos.put("Items", new SectionInfo(R.drawable.chart_organisation, R.drawable.chart_organisation_bw40, R.drawable.chart_organisation_c70, "Items", true, R.string.preferences_job_add_hint_item, R.string.preferences_job_items_active_summary, 0, "help_job_items_title:help_job_items_text"));
        } else {
            sectionInfos.put("Job", new SectionInfo(R.drawable.lorry, R.drawable.lorry_bw40, R.drawable.lorry_c70, "Description", false, R.string.preferences_job_item_add_hint_what, R.string.preferences_job_item_what_summary, 0, null));
            sectionInfos.put("Manage", new SectionInfo(R.drawable.anchor, R.drawable.anchor_bw40, R.drawable.anchor, "Details", false, 0, R.string.preferences_job_items_who_active_summary, R.string.preferences_job_items_tags_active_summary, null));
            sectionInfos.put("Items", new SectionInfo(R.drawable.chart_organisation, R.drawable.chart_organisation_bw40, R.drawable.chart_organisation_c70, "Sub Items", true, R.string.preferences_job_item_add_hint_item, R.string.preferences_job_items_active_summary, 0, null));
        }
        sectionInfos.put("Finance", new SectionInfo(R.drawable.coins, R.drawable.coins_bw40, R.drawable.coins_c70, "Quantity and Prices", false, R.string.preferences_job_add_hint_finance, R.string.preferences_job_items_finance_active_summary, 0, "help_job_finance_title:help_job_finance_text"));
        sectionInfos.put("Contact", new SectionInfo(R.drawable.group, R.drawable.group_bw40, R.drawable.group_c70, "Who", true, R.string.preferences_job_add_hint_who, R.string.preferences_job_who_summary, 0, "help_job_who_title:help_job_who_text"));
        sectionInfos.put("Location", new SectionInfo(R.drawable.map, R.drawable.map_bw40, R.drawable.map_c70, "Where", true, R.string.preferences_job_add_hint_where, R.string.preferences_job_where_summary, 0, null));
        sectionInfos.put("Event", new SectionInfo(R.drawable.date, R.drawable.date_bw40, R.drawable.date_c70, "When", true, R.string.preferences_job_add_hint_when, R.string.preferences_job_when_summary, 0, "help_job_when_title:help_job_when_text"));
        sectionInfos.put("Note", new SectionInfo(R.drawable.note, R.drawable.note_bw40, R.drawable.note_c70, "Notes", true, R.string.preferences_job_add_hint_note, R.string.preferences_job_notes_summary, 0, null));
        sectionInfos.put("ActionNote", new SectionInfo(R.drawable.note, R.drawable.note_bw40, R.drawable.note_c70, "Notes", true, R.string.preferences_job_add_hint_note, R.string.preferences_job_item_notes_summary, 0, null));
        sectionInfos.put("Time", new SectionInfo(R.drawable.application_view_detail, R.drawable.application_view_detail, R.drawable.application_view_detail, "Time and Mileage", true, R.string.preferences_job_add_hint_time, R.string.preferences_job_items_time_active_summary, 0, null));
        sectionInfos.put("Schedule", new SectionInfo(R.drawable.calendar, R.drawable.calendar_bw40, R.drawable.calendar_c70, "Work Schedule", true, R.string.preferences_job_add_hint_schedule, R.string.preferences_job_items_schedule_active_summary, 0, "help_job_schedule_title:help_job_schedule_text"));
        sectionInfos.put("Task", new SectionInfo(R.drawable.task_green, R.drawable.task_green_bw150, R.drawable.task_green_c70, "Reminders", true, R.string.preferences_job_add_hint_task, R.string.preferences_job_items_task_active_summary, 0, "help_job_task_title:help_job_task_text"));
        sectionInfos.put("sms", new SectionInfo(R.drawable.sms, R.drawable.sms_bw15, R.drawable.sms_c70, "SMS", true, R.string.preferences_job_add_hint_sms, R.string.preferences_job_sms_summary, 0, "help_job_sms_title:help_job_sms_text"));
        sectionInfos.put("Chat", new SectionInfo(R.drawable.sms, R.drawable.sms_bw15, R.drawable.sms_c70, "Chat", true, R.string.preferences_job_add_hint_chat, R.string.preferences_job_chat_summary, 0, null));
        sectionInfos.put("Prefs", new SectionInfo(R.drawable.cog, R.drawable.cog, R.drawable.cog, "Navigator Settings", false, 0, R.string.preferences_job_navprefs_summary, 0, null));
        sectionInfos.put("Help", new SectionInfo(R.drawable.help, R.drawable.help, R.drawable.help, "Information", false, 0, R.string.preferences_job_navhelp_summary, 0, null));

        return sectionInfos;
    }

    /**
     * Always starts from the full default list, so sections missing from the saved string keep
     * their default tab and order, and saved names not in the defaults are ignored.
     */
    public static List<NavEntry> loadNavEntries(Context context, boolean jobLevel) {

        // Start with a list of the default items in the preferred order
        List<NavEntry> navEntries = defaultNavEntries(jobLevel);

        // Apply the user preferences, these are the actual settings
        return applySavedNavPrefs(context, jobLevel, navEntries);
    }

    public static List<String> loadTabTitles(Context context, boolean jobLevel) {

        List<String> tabs = loadSavedTabTitles(context, jobLevel);
        // With no saved titles, a resizable copy of the defaults is used; the ArrayList wrapper
        // lets tab handlers add and remove titles, which the fixed-size Arrays.asList list would
        // not allow.
        if (tabs == null) tabs = new ArrayList<String>(Arrays.asList((jobLevel) ? DEFAULT_JOB_TABS : DEFAULT_ITEM_TABS));

        return tabs;
    }

    public static List<NavEntry> defaultNavEntries(boolean jobLevel) {

        // Each entry gets the current list size as its position, so insertion order is the order
        // within a tab. After renumberEntries, job level reads: tab 0 Manage, Contact, Job,
        // Location, Event, Finance, sms; then Items, Note, Task, Schedule, Time and Chat in tabs 1
        // to 6.
        List<NavEntry> navEntries = new ArrayList<>();

        // Manage starts checked only at job level; Items, Schedule, Task, Finance and Time start
        // unchecked.
        navEntries.add(new NavEntry("Manage", null, 0, navEntries.size(), SECTION_COLORS[5], true, jobLevel));
        navEntries.add(new NavEntry("Items", null, 1, navEntries.size(), SECTION_COLORS[0], true, false));

        if (jobLevel) navEntries.add(new NavEntry("Contact", null, 0, navEntries.size(), SECTION_COLORS[1], true, true));
        NavEntry jobEntry = new NavEntry("Job", null, 0, navEntries.size(), (jobLevel) ? SECTION_COLORS[2] : SECTION_COLORS[5], true, true);
        navEntries.add(jobEntry);

        if (jobLevel) navEntries.add(new NavEntry("Location", null, 0, navEntries.size(), SECTION_COLORS[3], true, true));
        if (jobLevel) navEntries.add(new NavEntry("Event", null, 0, navEntries.size(), SECTION_COLORS[4], true, true));
        if (jobLevel) navEntries.add(new NavEntry("Note", null, 2, navEntries.size(), SECTION_COLORS[6], true, true));
        if (!jobLevel) navEntries.add(new NavEntry("ActionNote", null, 2, navEntries.size(), SECTION_COLORS[6], true, true));

        navEntries.add(new NavEntry("Schedule", null, 4, navEntries.size(), SECTION_COLORS[7], false, false));
        navEntries.add(new NavEntry("Task", null, 3, navEntries.size(), SECTION_COLORS[8], false, false));
        navEntries.add(new NavEntry("Finance", null, 0, navEntries.size(), SECTION_COLORS[9], false, false));
        navEntries.add(new NavEntry("Time", null, 5, navEntries.size(), SECTION_COLORS[9], false, false));

        if (jobLevel) navEntries.add(new NavEntry("sms", null, 0, navEntries.size(), SECTION_COLORS[10], true, false));
        if (jobLevel) navEntries.add(new NavEntry("Chat", null, 6, navEntries.size(), SECTION_COLORS[10], true, true));

        // Sorts by tab, then position, and resets positions to 0..n-1 so they match list indexes.
        renumberEntries(navEntries);
        return navEntries;
    }

    private static List<NavEntry> applySavedNavPrefs(Context context, boolean jobLevel, List<NavEntry> navEntries) {
        // Each level has its own key, so the job and job item layouts are stored separately.
        String key = (jobLevel) ? "preferences_nav_bar_jobs" : "preferences_nav_bar_job_items";
        String prefString = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);

        if (prefString != null) {
            if (DEBUG) Log.e("etbPrefsJobSections", "Job Screen Prefs: isJobLevel: " + jobLevel + "   Prefs: " + prefString);

            String[] fields;
            // Part 0 holds the section records and part 1, when present, holds the tab titles.
            String[] sections = prefString.split(TABS_SEP);

            // -99 marks "no title list saved", in which case saved tab indexes are used unclamped;
            // otherwise maxTab is the last title index, e.g. 6 for seven titles.
            int maxTab = -99;
            if (sections.length > 1) {
                fields = sections[1].split(RECORD_SEP, -1);
                maxTab = fields.length-1;
            }

            // Each record holds name, colour, available, checked and, when present, tabIndex. The
            // colour field is never read back, so entries keep their default colour.
            String[] records = sections[0].split(RECORD_SEP);
            for (int i=0; i<records.length; i++) {
                fields = records[i].split(FIELD_SEP, -1);
                // Prefs and Help records are skipped, and they are absent from the defaults
                // anyway.
                if (fields[0] == null || fields[0].equals("Prefs") || fields[0].equals("Help")) continue;
                int index = indexOfEntry(navEntries, fields[0]);
                if (index >= 0) {
                    NavEntry entry = navEntries.get(index);
                    // Position becomes the record's order in the saved string; defaults not in the
                    // string keep their old positions and are merged in by the renumber below.
                    entry.position = i;
                    // Flags are stored as "1" or "0"; any other text reads as false.
                    entry.available = fields[2].equals("1");
                    entry.checked = fields[3].equals("1");
                    entry.defaultChecked = entry.checked;
                    // Records without a fifth field keep their default tab.
                    if (fields.length > 4) {
                        int newIndex = Integer.valueOf(fields[4]);
                        if (maxTab == -99)
                            entry.tabIndex = newIndex;
                        else {
                            // Out-of-range tabs are clamped to the last titled tab, e.g. a saved
                            // tab 9 with maxTab 6 becomes 6.
                            if (newIndex < 0 || newIndex > maxTab) newIndex = maxTab;
                            entry.tabIndex = newIndex;
                        }
                    }
                }
            }
            renumberEntries(navEntries);
        }

        // Force the job section to be visible
        if (!jobLevel) {
            // At item level the Job section is always made visible; both levels' defaults include
            // Job, so the lookup finds it.
            navEntries.get(indexOfEntry(navEntries, "Job")).checked = true;
            renumberEntries(navEntries);
        }

        return navEntries;
    }

    private static List<String> loadSavedTabTitles(Context context, boolean jobLevel) {
        String key = (jobLevel) ? "preferences_nav_bar_jobs" : "preferences_nav_bar_job_items";
        // Stays null when nothing is saved or the saved string has no title part, which makes
        // loadTabTitles fall back to the defaults.
        List<String> tabTitles = null;

        String prefString = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        if (prefString != null) {
            String[] fields;
            // The -1 limit keeps trailing empty strings, so empty titles at the end survive as
            // entries.
            String[] sections = prefString.split(TABS_SEP, -1);
            if (sections.length > 1) {
                fields = sections[1].split(RECORD_SEP, -1);
                tabTitles = new ArrayList<>(Arrays.asList(fields));
            }
        }

        return tabTitles;
    }

    private static void renumberEntries(List<NavEntry> navEntries) {
        // Sort key is tab, then position (see NavEntry.compareWith); afterwards each position
        // equals its list index, which the move listeners rely on.
        Collections.sort(navEntries);
        for (int i=0; i<navEntries.size(); i++) {
            navEntries.get(i).position = i;
        }
    }

    public static void saveNavPrefs(Context context, List<NavEntry> navEntries, List<String> tabTitles, boolean jobLevel) {

        // Collects every tab index that holds at least one entry, so titles of populated tabs are
        // never trimmed below.
        HashSet<Integer> tabIndexes = new HashSet<>();
        StringBuilder sb = new StringBuilder(1000);
        // Records are written in list order, which is the sorted order, so the loader's record
        // index matches each entry's position.
        for (NavEntry entry: navEntries) {
            if (sb.length() > 0) sb.append(etbPrefsJobSections.RECORD_SEP);
            sb.append(entry.name);
            sb.append(etbPrefsJobSections.FIELD_SEP);
            sb.append(entry.color);
            sb.append(etbPrefsJobSections.FIELD_SEP);
            sb.append(entry.available ? "1" : "0");
            sb.append(etbPrefsJobSections.FIELD_SEP);
            sb.append(entry.checked ? "1" : "0");
            sb.append(etbPrefsJobSections.FIELD_SEP);
            sb.append(entry.tabIndex);
            tabIndexes.add(entry.tabIndex);
        }

        // Remove empty or unnamed tabs at the end that don't have any entries
        if (tabTitles != null) {
            // Walks back from the last title and stops at the first tab that holds an entry; on
            // the way it removes unused titles that are null, blank or "New Tab". This changes the
            // caller's list.
            for (int i=tabTitles.size()-1; i>=0; i--) {
                if (tabIndexes.contains(i)) break;
                String newTitle = tabTitles.get(i);
                if (newTitle == null || newTitle.trim().length()==0 || "New Tab".equals(newTitle))
                    tabTitles.remove(i);
            }

            sb.append(etbPrefsJobSections.TABS_SEP);
            for (int i=0; i<tabTitles.size(); i++) {
                String newTitle = tabTitles.get(i);
                // Blank titles are written as "No Title" so no empty title is stored.
                if (newTitle == null || newTitle.trim().length()==0) newTitle = "No Title";
                if (i>0) sb.append(etbPrefsJobSections.RECORD_SEP);
                sb.append(newTitle);
            }
        }

        String key = (jobLevel) ? "preferences_nav_bar_jobs" : "preferences_nav_bar_job_items";
        // commit writes synchronously, so the string is stored before the caller goes on to finish
        // the activity.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, sb.toString()).commit();
    }

    public static int indexOfEntry(List<NavEntry> entryList, String name) {
        // Linear search by exact name that returns the first match, or -1 when no entry has that
        // name.
        for (int i=0; i<entryList.size(); i++) {
            if (entryList.get(i).name.equals(name)) return i;
        }

        return -1;
    }

    private void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.preferences_job_sections_title);
        builder.setMessage((jobLevel) ? R.string.preferences_job_sections_summary : R.string.preferences_job_item_sections_summary);
        builder.setPositiveButton("OK", null);
        builder.show();

        // Records that help was opened, tagged with this class's simple name as the location.
        Map<String, String> flurryParams = new HashMap<>();
        flurryParams.put("Location", etbPrefsJobSections.class.getSimpleName());
        FlurryLogger.logEventWithParams("HELP", flurryParams);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.etb_prefs_job_sections_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Only the help item has an action, but true is returned for every item, so no other
        // handler sees a selection.
        if (id == R.id.etbMenuHelp) {
            showHelpDialog();
        }

        return true;
    }

    private String sectionTitle(String name, String defaultTitle) {
        // Returns defaultTitle unchanged; name plays no part in the result.
        String title = defaultTitle;

        return title;
    }

    public class NavAdapter extends BaseAdapter {
        TabAdapter tabAdapter = new TabAdapter();
        SectionItemAdapter itemAdapter = new SectionItemAdapter();

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).rowType;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            if (rows.get(position).rowType == 0) return tabAdapter.getTab(position);
            if (rows.get(position).rowType == 1) return itemAdapter.getEntry(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Tab rows use their tabIndex as the id and section rows use entryIndex + 10000, which
            // keeps the two ranges apart.
            if (rows.get(position).rowType == 0) return tabAdapter.getItemId(position);
            if (rows.get(position).rowType == 1) return itemAdapter.getItemId(position);
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (rows.get(position).rowType == 0) return tabAdapter.getView(position, convertView, parent);
            if (rows.get(position).rowType == 1) return itemAdapter.getView(position, convertView, parent);
            return null;
        }
    }

    public class TabAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public Object getItem(int position) {
            return getTab(position);
        }

        @Override
        public long getItemId(int position) {
            return rows.get(position).tabIndex;
        }

        public Row getTab(int position) {
            return rows.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled view may come from another header, so every label, image and listener
            // below is set again each time.
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.etb_prefs_job_tabs_item, parent, false);
            }

            // Title
            Row row = rows.get(position);
            TextView title = (TextView) view.findViewById(R.id.title);
            // The trailing placeholder header has no title yet, so it shows "New Tab"; real tabs
            // show a 1-based number, e.g. "Tab 3: Notes" for index 2.
            if (row.tabIndex >= tabTitles.size())
                title.setText("New Tab");
            else
                title.setText("Tab " + (row.tabIndex + 1) + ": " + tabTitles.get(row.tabIndex));

            // Up/down buttons
            ImageView moveUp = (ImageView) view.findViewById(R.id.itemMoveUp);

            // The first row is always the header for tab 0, so every other header can move up.
            if (position > 0) {
                moveUp.setImageResource(R.drawable.move_tab_up);
                moveUp.setOnClickListener(tabMoveUpListener);
            } else {
                moveUp.setImageResource(R.drawable.move_up_disabled);
                moveUp.setOnClickListener(null);
            }

            ImageView moveDown = (ImageView) view.findViewById(R.id.itemMoveDown);
            // Only real tabs can move down; the placeholder's down button is disabled.
            if (row.tabIndex < tabTitles.size()) {
                moveDown.setImageResource(R.drawable.move_tab_down);
                moveDown.setOnClickListener(tabMoveDownListener);
            } else {
                moveDown.setImageResource(R.drawable.move_down_disabled);
                moveDown.setOnClickListener(null);
            }

            // Edit title
            ImageView editTitle = (ImageView) view.findViewById(R.id.editTitle);
            editTitle.setOnClickListener(editTabListener);

            // The tab listeners read this tag from two levels above the clicked button to learn
            // which tab to move or edit.
            view.setTag(row.tabIndex);

            return view;
        }
    }

    public class SectionItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return navEntries.size();
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public long getItemId(int position) {
            // Adds 10000 to the entry index so section ids do not collide with tab ids.
            return rows.get(position).entryIndex + 10000;
        }

        public NavEntry getEntry(int position) {
            return navEntries.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.etb_prefs_job_sections_item, parent, false);
            }

            Row row = rows.get(position);
            NavEntry entry = navEntries.get(row.entryIndex);
            SectionInfo section = sectionInfos.get(entry.name);

            // Icon
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            icon.setImageResource(section.iconRes);

            // Title
            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(sectionTitle(entry.name, section.title));

            // Up/down buttons
            int chatIndex = 0;
            // Header and first-section rows both carry entryIndex 0, so this checks whether the
            // first entry is Chat; if it is, the entry after it cannot move up either.
            if ("Chat".equals(navEntries.get(rows.get(1).entryIndex).name))
                chatIndex = 1;
            int topIndex = chatIndex+1;
            ImageView moveUp = (ImageView) view.findViewById(R.id.itemMoveUp);
            moveUp.setVisibility(View.VISIBLE);
            // Chat never moves: its up and down buttons are both disabled, and the first entry
            // (index 0) can never move up.
            if (row.entryIndex >= topIndex && !entry.name.equals("Chat")) {
                moveUp.setImageResource(R.drawable.move_up);
                moveUp.setOnClickListener(moveUpListener);
            } else {
                moveUp.setImageResource(R.drawable.move_up_disabled);
                moveUp.setOnClickListener(null);
            }

            ImageView moveDown = (ImageView) view.findViewById(R.id.itemMoveDown);
            moveDown.setVisibility(View.VISIBLE);
            if (!entry.name.equals("Chat")) {
                moveDown.setImageResource(R.drawable.move_down);
                moveDown.setOnClickListener(moveDownListener);
            } else {
                moveDown.setImageResource(R.drawable.move_down_disabled);
                moveDown.setOnClickListener(null);
            }

            // Visible for new jobs
            CheckBox visible = (CheckBox) view.findViewById(R.id.visibleOnNewJob);
            visible.setChecked(entry.checked);

            // These checkboxes are read-only: sms, Prefs, Help, and Job at item level, whose
            // visibility applySavedNavPrefs forces on.
            if (entry.name.equals("sms") || entry.name.equals("Prefs") || entry.name.equals("Help") || (!jobLevel && entry.name.equals("Job"))) {
                visible.setEnabled(false);
                visible.setOnClickListener(null);
            } else {
                visible.setEnabled(true);
                visible.setOnClickListener(visibleCheckListener);
            }

            // Details
            View spacer = view.findViewById(R.id.showDetails);
            ImageView detailsIcon = (ImageView) view.findViewById(R.id.detailsIcon);
            // Clears any tint left by a recycled Items row, since only the job-level Items row
            // sets one below.
            detailsIcon.clearColorFilter();
            if (entry.name.equals("Manage")) {
                spacer.setVisibility(View.VISIBLE);
                spacer.setOnClickListener(manageListener);
            } else if (jobLevel && entry.name.equals("Items")) {
                spacer.setVisibility(View.VISIBLE);
                spacer.setOnClickListener(subItemsListener);
                detailsIcon.setColorFilter(ContextCompat.getColor(activity, R.color.etbJobItemColor));
            } else {
                spacer.setVisibility(View.INVISIBLE);
                spacer.setOnClickListener(null);
            }

            view.setTag(entry);
            // Besides the entry, the row's list position is stored under R.id.id so the move
            // listeners can inspect the neighbouring rows for Chat.
            view.setTag(R.id.id, position);

            return view;
        }

    }

    /**
     * One section's place and flags. available and checked are saved, and checked also drives the
     * visibility checkbox; defaultChecked keeps the checked value from construction or from the
     * last load.
     */
    public static class NavEntry implements Comparable {
        public String name = null;
        public String subtitle = null;
        public int tabIndex = 0;
        public int position = 0;
        public int color = 0;
        public boolean available = false;
        public boolean checked = false;
        public boolean defaultChecked = false;

        @Override
        public int compareTo(Object another) {
            return compareWith((NavEntry) another);
        }

        NavEntry(String name, String subtitle, int tabIndex, int position, int color, boolean available, boolean checked) {
            this.name = name;
            this.subtitle = subtitle;
            this.tabIndex = tabIndex;
            this.position = position;
            this.color = color;
            this.available = available;
            this.checked = checked;
            this.defaultChecked = checked;
        }

        public int compareWith(NavEntry other) {
            // Orders by tabIndex, and within the same tab by position, which is the order
            // rebuildRows and the saved string both depend on.
            if (this.tabIndex == other.tabIndex) {
                return Integer.valueOf(this.position).compareTo(other.position);
            } else {
                return Integer.valueOf(this.tabIndex).compareTo(other.tabIndex);
            }
        }
    }

    /**
     * Display data for one section, looked up by entry name from buildSectionInfos; here the list
     * uses iconRes and title for each row.
     */
    protected static class SectionInfo {
        String title;
        int iconRes, iconDisabledRes, iconActiveRes, addHintRes, summaryRes, detailRes;
        boolean multiInstance = false;
        String helpKey;

        SectionInfo(int iconRes, int iconDisabledRes, int iconActiveRes, String title, boolean multiInstance, int addHintRes, int summaryRes, int detailRes, String helpKey) {
            this.iconRes = iconRes;
            this.iconDisabledRes = iconDisabledRes;
            this.iconActiveRes = iconActiveRes;
            this.title = title;
            this.multiInstance = multiInstance;
            this.addHintRes = addHintRes;
            this.summaryRes = summaryRes;
            this.detailRes = detailRes;
            this.helpKey = helpKey;
        }
    }
}
