/*
 * Reads one job's records from the app's SQLite database and copies them into plain holder objects
 * that a PDF report builder can lay out. Each load method gets the database from
 * JobQueries.getDatabase, runs one query in a fixed SQL order, copies each row's columns into a
 * nested result class, and closes the cursor before returning. While copying, it sets summary
 * flags such as hasRows, hasWho or hasTags, which tell the renderer which sections or columns are
 * worth showing. The has* methods answer the same questions cheaply through hasRows, and
 * loadSectionFlags gathers them so empty sections can be skipped before any full load. Every
 * method is static and builds a fresh result, so calls share no state and may run in any order.
 */
package com.belvemex.onthejob.docs.pdf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.ContactSync;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.EventSyncManager;
import com.belvemex.onthejob.dashboard.etbDashTasks;
import com.belvemex.onthejob.etbCompany;
import com.belvemex.onthejob.etbNote;
import com.belvemex.onthejob.items.AbstractJobItemsActivity;
import com.belvemex.onthejob.items.etbPrefsJobSectionFields;
import com.belvemex.onthejob.view.checklistview.models.CheckListView;
import com.belvemex.onthejob.view.etbCamera;
import com.belvemex.onthejob.view.etbFiles;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

/**
 * Has no instance state of its own. It only groups the static loaders with the result classes they
 * return.
 */
public class JobReportData {

    /**
     * Header block for the report. The defaults (empty strings, no logo, LETTER page) remain when
     * the company row is missing or a stored value is out of range.
     */
    public static class JobHeader {
        public String name = "";
        public String details = "";
        public Image logo = null;
        public Rectangle pageSize = PageSize.LETTER;
    }

    /**
     * Queries the company by id, passing 0 as the second argument to queryCompany, and fills the
     * name and document details from the first row. It then tries to read a logo from the
     * company's data directory and maps the stored paper-size index to an iText page rectangle. If
     * no row matches, the default header is returned unchanged.
     */
    public static JobReportData.JobHeader loadCompany(Context context, long companyId) {
        JobReportData.JobHeader header = new JobReportData.JobHeader();

        final Cursor tbtCompanies = JobQueries.queryCompany(JobQueries.getDatabase(context), Long.valueOf(companyId), Long.valueOf(0));
        if (tbtCompanies.moveToFirst()) {
            // The directory is keyed by the row's own _id as read back from the cursor, and that
            // id is used for the path below.
            long compId = tbtCompanies.getLong(tbtCompanies.getColumnIndexOrThrow("_id"));

            header.name = tbtCompanies.getString(tbtCompanies.getColumnIndexOrThrow("tbcoName"));
            header.details = tbtCompanies.getString(tbtCompanies.getColumnIndexOrThrow("tbcoDocDetails"));

            String photosDir = AppUtils.getRecordDirPath(etbCompany.COMPANY_DATA_DIR, compId);

            // The logo is only read when a.a, the file etbCompany saves the logo as, exists in the
            // company data directory. The first entry that list() returns is then taken as the image.
            if (AppUtils.checkFileExists(context, photosDir + "/a.a", false)) {
                File photosdirf = new File(photosDir);
                String[] files = photosdirf.list();
                // A directory with no entries leaves the logo null without attempting a decode.
                if (files.length > 0) {
                    String fileName = photosDir + "/" + files[0];

                    try {
                        // The file is decoded and re-encoded as PNG, so iText always receives PNG
                        // bytes whatever format the source was. If decodeFile returns null,
                        // compress throws, and the catch shows a dialog and leaves the logo null;
                        // the rest of the header still loads.
                        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        header.logo = Image.getInstance(stream.toByteArray());
                    } catch (Exception e) {
                        AppUtils.showMessageDialog(context, "Invalid file", "Logo file is not a valid .png or .jpg image file", null);
                    }
                }
            }

            // The column holds an index into PAPER_SIZE_NAMES, and PageSize.getRectangle is looked
            // up by that name. An index of -1, or one equal to or past the list size, keeps
            // LETTER.
            int p = tbtCompanies.getInt(tbtCompanies.getColumnIndexOrThrow("tbcoPaperSize"));
            if (p >= 0 && p < etbCompany.PAPER_SIZE_NAMES.size()) {
                header.pageSize = PageSize.getRectangle(etbCompany.PAPER_SIZE_NAMES.get(p));
            }
        }
        // Closed only after every column read, because the logo and paper size are both taken from
        // the same row.
        tbtCompanies.close();

        return header;
    }

    /**
     * labels and values are parallel lists taken from one FieldValues. Both stay null when the job
     * has no header item or the header item has an empty title, so callers must check for null.
     */
    public static class JobDetails {
        public ArrayList<String> labels = null;
        public ArrayList<String> values = null;
    }

    /**
     * Reads the job's header item, which is the tbtJobItems row with tbjiSeqNum 0. Only when that
     * item has a non-empty title does it load the "JobDetails" field section for the item's owner
     * contact and read label and value pairs from the same cursor row.
     */
    public static JobReportData.JobDetails loadJobDetails(Context context, Long jobId) {
        JobReportData.JobDetails details = new JobReportData.JobDetails();

        SQLiteDatabase db = JobQueries.getDatabase(context);
        Cursor cursor = db.query("tbtJobItems",
                null,
                "tbjiJobId = " + jobId + " AND tbjiSeqNum = 0",
                null,
                null,
                null,
                null);

        // Only the first matching row is used; any further rows with seqNum 0 are ignored.
        if (cursor.moveToFirst()) {
            String jobTitle = cursor.getString(cursor.getColumnIndex("tbjiTitle"));
            if (!TextUtils.isEmpty(jobTitle)) {
                Long ownerContactId = cursor.getLong(cursor.getColumnIndex("_syncOwnerContactId"));
                // The section layout is chosen per owner contact, so jobs with different owners
                // can show different detail fields.
                final com.belvemex.onthejob.items.FieldSection section = etbPrefsJobSectionFields.loadSection(context, "JobDetails", ownerContactId);
                // readFieldValues reads from the cursor's current row, so it must run before the
                // cursor moves or closes. The final false differs from the true that loadJobItems
                // passes.
                final com.belvemex.onthejob.items.FieldValues v = etbPrefsJobSectionFields.readFieldValues(context, section, cursor, jobTitle, false);

                details.labels = v.labels;
                details.values = v.values;
            }

        }

        cursor.close();

        return details;
    }

    public static class JobDescription {
        public String description = "";
    }

    /**
     * Reads tbjbDescription from the tbtJobs row whose _id is jobId. When no row matches, the
     * description stays the empty string.
     */
    public static JobReportData.JobDescription loadJobDescription(Context context, Long jobId) {
        JobReportData.JobDescription jobDescription = new JobReportData.JobDescription();

        SQLiteDatabase db = JobQueries.getDatabase(context);
        Cursor cursor = db.query("tbtJobs",
                null,
                "_id = " + jobId.toString(),
                null,
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            jobDescription.description = cursor.getString(cursor.getColumnIndex("tbjbDescription"));
        }

        cursor.close();

        return jobDescription;
    }

    /**
     * contactNames holds one display name per line, and contactCount counts the rows read.
     */
    public static class ContactsSummary {
        public String contactNames = "";
        public int contactCount = 0;
    }

    /**
     * Lead contacts come first, then the rest by Android id and row id. For example, a lead A plus
     * B and C yields "A\nB\nC" with a count of 3.
     */
    public static ContactsSummary loadContacts(Context context, Long jobId) {
        ContactsSummary summary = new ContactsSummary();

        SQLiteDatabase db = JobQueries.getDatabase(context);
        Cursor tbvJobContacts = db.query(
                "tbvContactsWithJobId",
                null,
                "tbcnJobId = " + jobId.toString(),
                null,
                null,
                null,
                "tbcnIsLeadContact DESC, tbcnAndroidId ASC, _id ASC");

        while (tbvJobContacts.moveToNext()) {
            summary.contactCount++;
            // The separator goes in only once something has been appended, so the result has no
            // leading newline.
            if (summary.contactNames.length() > 0) {
                summary.contactNames += "\n";
            }
            summary.contactNames += tbvJobContacts.getString(tbvJobContacts.getColumnIndex("tbcnAndroidDisplayName"));
        }

        tbvJobContacts.close();

        return summary;
    }

    public static class LocationsSummary {
        public String locations = "";
        public int locationCount = 0;
    }

    /**
     * Addresses come newest first (_id DESC), one per line, and each is built by
     * JobQueries.formatAddress from the cursor's current row.
     */
    public static LocationsSummary loadLocations(Context context, Long jobId) {
        LocationsSummary summary = new LocationsSummary();

        SQLiteDatabase db = JobQueries.getDatabase(context);

        Cursor tbvJobLocations = db.query(
                "tbvLocationsWithJobId",
                null,
                "tblcJobId = " + jobId.toString(),
                null,
                null,
                null,
                "_id DESC");

        while (tbvJobLocations.moveToNext()) {
            summary.locationCount++;
            if (summary.locations.length() > 0) {
                summary.locations += "\n";
            }
            summary.locations += JobQueries.formatAddress(tbvJobLocations);
        }

        tbvJobLocations.close();

        return summary;
    }

    /**
     * Shared by loadEvents and loadSchedule. Only loadSchedule sets hasWho and hasSubItems, so
     * those stay false for calendar events.
     */
    public static class EventsReport {
        public boolean hasRows = false;
        public boolean hasWho = false;
        public boolean hasSubItems = false;
        ArrayList<EventEntry> entries = new ArrayList<EventEntry>();
    }
    /**
     * Each loader fills a different subset of fields: loadEvents sets title, location and timing,
     * while loadSchedule sets timing, description, who and isTopLevel.
     */
    public static class EventEntry {
        public boolean isTopLevel = true;
        public long startDate = 0;
        public String description = "";
        public String timing = ""; // Date range
        public String title = "";
        public String location = "";
        public String who = "";
    }

    public static boolean hasEvents(Context context, Long jobId) {
        return hasRows(context, "tbvEventsWithJobId",
                "tbevJobId = " + jobId.toString());
    }

    /**
     * Lists the job's calendar events in ascending Android start time. Each row is passed to three
     * EventSyncManager formatters: formatEventTime fills title, formatRecurrence fills location,
     * and buildEventDescription with a newline separator fills timing.
     */
    public static EventsReport loadEvents(Context context, Long jobId) {
        EventsReport report = new EventsReport();

        SQLiteDatabase db = JobQueries.getDatabase(context);

        Cursor cursor = db.query(
                "tbvEventsWithJobId",
                null,
                "tbevJobId = " + jobId.toString(),
                null,
                null,
                null,
                "tbevAndroidDtstart ASC");

        while (cursor.moveToNext()) {
            EventEntry entry = new EventEntry();

            entry.title = EventSyncManager.formatEventTime(context, cursor);
            entry.location = EventSyncManager.formatRecurrence(context, cursor);
            entry.timing = EventSyncManager.buildEventDescription(cursor, "\n");

            report.entries.add(entry);
            // Set on every row, so it ends true exactly when at least one event was read.
            report.hasRows = true;
        }

        cursor.close();

        return report;
    }

    public static class TaskNotesReport {
        public ArrayList<TaskNote> notes = new ArrayList<>();
    }

    /**
     * completed holds the raw tbtsCompleted integer, not a boolean as in TaskEntry.
     */
    public static class TaskNote {
        public int completed;
        public String dateText = null;
        public String text = "";
        public String title = "";
    }

    public static boolean hasTaskNotes(Context context, Long jobId) {
        return hasRows(context, "tbvTasksNotes",
                "tbtsJobId = " + jobId.toString());
    }

    /**
     * Joins each note-type task to its job item so the item's description can serve as the title.
     * Rows come oldest first by creation time, and the INNER JOIN drops any note whose item row is
     * missing.
     */
    public static TaskNotesReport loadTaskNotes(Context context, Long jobId) {
        TaskNotesReport report = new TaskNotesReport();

        SQLiteDatabase db = JobQueries.getDatabase(context);
        String selectWhere = "tbtsJobId = " + jobId.toString();

        Cursor cursor = db.rawQuery("SELECT tbvTasksNotes.*, tbjiDescription, tbjiSeqNum FROM tbvTasksNotes INNER JOIN tbtJobItems     ON tbtJobItems._id = tbtsJobItemId WHERE "
                        + selectWhere
                        + " ORDER BY tbtsRecDateCreated"
                , null);

        while (cursor.moveToNext()) {
            TaskNote taskNote = new TaskNote();

            taskNote.text = cursor.getString(cursor.getColumnIndexOrThrow("tbtsDescription"));
            // Empty or null text gets a placeholder, so the report never prints a blank note.
            if (TextUtils.isEmpty(taskNote.text)) {
                taskNote.text = "(Note without text)";
            }
            final long _recDateCreated = cursor.getLong(cursor.getColumnIndexOrThrow("tbtsRecDateCreated"));
            {
                // The false argument is passed as formatTime's all-day flag, matching the false
                // loadNotes passes for creation times.
                taskNote.dateText = AppUtils.formatTime(context, _recDateCreated, false);
            }

            taskNote.completed = cursor.getInt(cursor.getColumnIndex("tbtsCompleted"));

            taskNote.title = cursor.getString(cursor.getColumnIndexOrThrow("tbjiDescription"));

            report.notes.add(taskNote);
        }

        cursor.close();

        return report;
    }

    /**
     * One flag per optional report section. Each is filled by a one-row existence query instead of
     * a full load.
     */
    public static class SectionFlags {
        public boolean hasEvents = false;
        public boolean hasSchedule = false;
        public boolean hasNotes = false;
        public boolean hasTaskNotes = false;
        public boolean hasTasks = false; // Completed
        public boolean hasIncompleteTasks = false;
        public boolean hasCostItems = false;
        public boolean hasNumbers = false;
        public boolean hasTimedNumbers = false;
    }

    /**
     * Issues one LIMIT 1 query per flag, up to nine in all.
     */
    public static SectionFlags loadSectionFlags(Context context, Long jobId) {
        SectionFlags flags = new SectionFlags();

        flags.hasEvents = hasEvents(context, jobId);
        flags.hasSchedule = hasSchedule(context, jobId);

        flags.hasNotes = hasNotes(context, jobId);
        flags.hasTaskNotes = hasTaskNotes(context, jobId);

        flags.hasTasks = hasCompletedTasks(context, jobId);
        flags.hasIncompleteTasks = hasIncompleteTasks(context, jobId);

        flags.hasCostItems = hasCostItems(context, jobId);

        flags.hasNumbers = hasNumbers(context, jobId);
        // The timed-numbers filter is the numbers filter plus an extra AND on money columns, so it
        // can only find rows when hasNumbers did. Skipping it in that case saves a query and gives
        // the same false.
        flags.hasTimedNumbers = flags.hasNumbers ? hasTimedNumbers(context, jobId) : false;

        return flags;
    }

    public static boolean hasSchedule(Context context, Long jobId) {
        return hasRows(context, "tbtSchedule",
                "tbscJobId = " + jobId.toString());
    }

    /**
     * Joins each schedule row to its job item and sorts by display start date, then _id. who uses
     * ifnull to fall back from the schedule's own tbscWho to the item's tbjiWho, so a row with no
     * who of its own shows the item's.
     */
    public static EventsReport loadSchedule(Context context, Long jobId) {
        EventsReport report = new EventsReport();

        SQLiteDatabase db = JobQueries.getDatabase(context);

        String selectWhere = "tbscJobId = " + jobId.toString();

        Cursor cursor = db.rawQuery("SELECT tbtSchedule.*, tbjiDescription, ifnull(tbscWho, tbjiWho) AS who, tbjiSeqNum FROM tbtSchedule INNER JOIN tbtJobItems     ON tbtJobItems._id = tbscJobItemId WHERE "
                        + selectWhere
                        + " ORDER BY tbscDisplayStartDate, _id"
                , null);

        while (cursor.moveToNext()) {
            EventEntry entry = new EventEntry();

            long dsd = cursor.getLong(cursor.getColumnIndexOrThrow("tbscDisplayStartDate"));
            long dfd = cursor.getLong(cursor.getColumnIndexOrThrow("tbscDisplayFinishDate"));
            int dsad = cursor.getInt(cursor.getColumnIndexOrThrow("tbscDisplayStartAllDay"));
            // The flag is true only for a stored 1; any other value formats the range with times.
            boolean displayStartAllDay = (dsad == 1);
            String who = cursor.getString(cursor.getColumnIndexOrThrow("who"));

            // The formatted start-to-finish range goes into timing. The null argument is passed
            // as-is to formatDateRange.
            entry.timing = AppUtils.formatDateRange(context, dsd, dfd, null, displayStartAllDay);
            entry.description = cursor.getString(cursor.getColumnIndexOrThrow("tbjiDescription"));
            entry.who = who;
            // Only the header item has tbjiSeqNum 0, so rows for sub-items are marked as not
            // top-level.
            entry.isTopLevel = (cursor.getLong(cursor.getColumnIndexOrThrow("tbjiSeqNum")) == 0);

            report.hasRows = true;
            // A who column is shown only if some row has someone other than "<Me>". Rows that are
            // all empty or "<Me>" leave hasWho false, and once it is true the check
            // short-circuits.
            if (!report.hasWho && !TextUtils.isEmpty(entry.who) && !"<Me>".equals(entry.who)) {
                report.hasWho = true;
            }
            if (!entry.isTopLevel) {
                report.hasSubItems = true;
            }

            report.entries.add(entry);
        }

        cursor.close();

        return report;
    }

    /**
     * id is the note row's _id, the kind of id loadNoteImages takes to find that note's pictures
     * and files.
     */
    public static class NoteEntry {
        public long id = 0; // _id
        public String createdText = null;
        public String text = null;
    }
    public static class NotesReport {
        public ArrayList<NoteEntry> notes = new ArrayList<>();
    }

    public static boolean hasNotes(Context context, Long jobId) {
        return hasRows(context, "tbvNotesWithJobId",
                "tbntJobId = " + jobId.toString());
    }

    /**
     * Lists the job's notes oldest first by creation time, with formatted creation dates.
     */
    public static NotesReport loadNotes(Context context, Long jobId) {
        NotesReport report = new NotesReport();

        SQLiteDatabase db = JobQueries.getDatabase(context);
        Cursor tbvNotesWithJobId = db.query(
                "tbvNotesWithJobId",
                null,
                "tbntJobId = " + jobId.toString(),
                null,
                null,
                null,
                "tbntRecDateCreated");

        while (tbvNotesWithJobId.moveToNext()) {
            String textNote = tbvNotesWithJobId.getString(tbvNotesWithJobId.getColumnIndexOrThrow("tbntTextNote"));
            final long _recDateCreated = tbvNotesWithJobId.getLong(tbvNotesWithJobId.getColumnIndexOrThrow("tbntRecDateCreated"));

            NoteEntry noteEntry = new NoteEntry();

            noteEntry.id = tbvNotesWithJobId.getLong(tbvNotesWithJobId.getColumnIndexOrThrow("_id"));

            // A note with only media or files attached has no text, so a placeholder stands in to
            // keep the entry visible.
            if (TextUtils.isEmpty(textNote)) {
                textNote = "(Note without text. Multi media/file only.)";
            }

            noteEntry.text = textNote;
            noteEntry.createdText = AppUtils.formatTime(context, _recDateCreated, false);

            report.notes.add(noteEntry);
        }
        tbvNotesWithJobId.close();

        return report;
    }

    /**
     * hasOpen is set when any loaded task belongs to a sub-item (seqNum not 0), not from the
     * completed state.
     */
    public static class TasksReport {
        public boolean hasRows = false;
        public boolean hasWho = false;
        public boolean hasOpen = false;
        ArrayList<TaskEntry> tasks = new ArrayList<TaskEntry>();
    }
    public static class TaskEntry {
        public boolean isTopLevel = true;
        public String title = "";
        public boolean completed = false;
        public String text = ""; // (if call: including call, name/num, details)
        public String dueText = "";
        public String who = "";
        public String tags = "";
        public int priority = 0;
        public String notes = "";
    }

    /**
     * The filter is tbtsCompleted = 1. A NULL tbtsCompleted matches neither this nor the != 1
     * query, since SQL comparisons with NULL are never true.
     */
    public static boolean hasCompletedTasks(Context context, Long jobId) {
        return hasRows(context, "tbvTasksTasks",
                "tbtsJobId = " + jobId.toString() + " AND tbtsCompleted = 1");
    }

    public static boolean hasIncompleteTasks(Context context, Long jobId) {
        return hasRows(context, "tbvTasksTasks",
                "tbtsJobId = " + jobId.toString() + " AND tbtsCompleted != 1");
    }

    /**
     * Returns an empty report without querying when both flags are false. Otherwise it selects by
     * the flags and orders rows by the sort order etbDashTasks.getSortOrder builds from the
     * default shared preferences.
     */
    public static TasksReport loadTasks(Context context, Long jobId, boolean includeTasks, boolean includeDone) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        TasksReport report = new TasksReport();

        if (!includeTasks && !includeDone) {
            return report;
        }
        SQLiteDatabase db = JobQueries.getDatabase(context);

        final String jobIdClause = "tbtsJobId = " + jobId.toString();
        final String selectWhere;
        // Only one of the two flags set: restrict to completed or to open tasks
        if (includeTasks && includeDone) {
            selectWhere = jobIdClause;
        } else {
            // includeTasks alone selects completed rows and includeDone alone selects the rest.
            // For example, jobId 5 with only includeTasks gives "tbtsJobId = 5 AND tbtsCompleted =
            // 1".
            selectWhere = jobIdClause + " AND tbtsCompleted"
                    + (includeTasks ? " = 1" : " != 1");
        }

        Cursor cursor = db.rawQuery("SELECT tbvTasksTasks.*, tbjiDescription, tbjiSeqNum FROM tbvTasksTasks INNER JOIN tbtJobItems     ON tbtJobItems._id = tbtsJobItemId WHERE "
                        + selectWhere
                        + " ORDER BY " + etbDashTasks.getSortOrder(prefs)
                , null);

        while (cursor.moveToNext()) {
            TaskEntry taskEntry = new TaskEntry();
            final int taskType = cursor.getInt(cursor.getColumnIndexOrThrow("tbtsType"));
            final long seqNum = cursor.getLong(cursor.getColumnIndexOrThrow("tbjiSeqNum"));
            taskEntry.isTopLevel = (seqNum == 0);

            taskEntry.title = cursor.getString(cursor.getColumnIndexOrThrow("tbjiDescription"));
            taskEntry.completed = cursor.getLong(cursor.getColumnIndex("tbtsCompleted")) == 1;

            // (If call: including call, name/num, details):
            taskEntry.text = cursor.getString(cursor.getColumnIndexOrThrow("tbtsDescription"));
            // The raw description is passed through CheckListView.formatData with
            // ExportFormat.TEXT before any call prefix is added.
            taskEntry.text = CheckListView.formatData(taskEntry.text, true, CheckListView.ExportFormat.TEXT);
            // Type 1 tasks point at a contact and type 2 at a phone number. The prefix is added
            // only if the text does not already contain it; for example, number 0123 with text
            // "Quote" becomes "Call 0123\nQuote".
            if (taskType == 1) {
                final Long contactId = cursor.getLong(cursor.getColumnIndexOrThrow("tbtsCallContactId"));
                // An id of 0 or less means no contact, so no lookup is made.
                if (contactId > 0L) {
                    String contactName = ContactSync.getContactName(db, contactId);
                    if (!TextUtils.isEmpty(contactName)) {
                        if (!taskEntry.text.contains(contactName)) {
                            taskEntry.text = "Call " + contactName + "\n" + taskEntry.text;
                        }
                    }
                }
            } else if (taskType == 2) {
                String phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("tbtsCallNumber"));
                if (!TextUtils.isEmpty(phoneNumber)) {
                    if (!taskEntry.text.contains(phoneNumber)) {
                        taskEntry.text = "Call " + phoneNumber + "\n" + taskEntry.text;
                    }
                }
            }

            long dueDateMillis = cursor.getLong(cursor.getColumnIndex("tbtsDueDate"));
            // A due date of 0 or less counts as unset and leaves dueText empty. Otherwise a stored
            // tbtsDueAllDay of 1 formats the date as all-day.
            if (dueDateMillis > 0) {
                final long dueAllDay = cursor.getInt(cursor.getColumnIndexOrThrow("tbtsDueAllDay"));
                taskEntry.dueText = AppUtils.formatTime(context, dueDateMillis, dueAllDay == 1);
            }

            taskEntry.who = cursor.getString(cursor.getColumnIndex("tbtsWho"));
            // who and tags are turned into empty strings when null, but notes is left exactly as
            // the cursor returns it.
            if (taskEntry.who == null) {
                taskEntry.who = "";
            }
            taskEntry.tags = cursor.getString(cursor.getColumnIndex("tbtsTags"));
            if (taskEntry.tags == null) {
                taskEntry.tags = "";
            }
            taskEntry.priority = cursor.getInt(cursor.getColumnIndex("tbtsPriority"));
            taskEntry.notes = cursor.getString(cursor.getColumnIndex("tbtsNotes"));

            report.hasRows = true;
            // Uses the same rule as the schedule: "<Me>" or empty never switches the who column
            // on.
            if (!report.hasWho && !TextUtils.isEmpty(taskEntry.who) && !"<Me>".equals(taskEntry.who)) {
                report.hasWho = true;
            }
            if (!taskEntry.isTopLevel) {
                report.hasOpen = true;
            }

            report.tasks.add(taskEntry);
        }

        cursor.close();

        return report;
    }

    /**
     * One aggregated line per item type, holding that type's summed units, cost and charge.
     */
    public static class CostLine {
        public boolean isTopLevel = true;
        public int type = 0;
        public long units = 0;
        public long costTotal = 0;
        public long chargeTotal = 0;
    }

    public static class CostSummary {
        public boolean hasRows = false;
        public boolean hasTopLevel = false;
        ArrayList<CostLine> costLines = new ArrayList<>();
    }

    /**
     * Matches items with a nonzero cost or charge total, which is the same row set loadCostSummary
     * aggregates.
     */
    public static boolean hasCostItems(Context context, Long jobId) {
        return hasRows(context, "tbtJobItems",
                "tbjiJobId = " + jobId.toString() + " AND (tbjiCostTotal != 0  OR  tbjiChargeTotal != 0)");
    }

    /**
     * Groups the job's money-bearing items by item type and sums units, cost and charge.
     * min(tbjiSeqNum) marks a type as top-level when the header item is among its rows. For
     * example, a header item of type 2 costing 100 plus a type 2 sub-item charging 50 give one
     * line with cost 100, charge 50 and isTopLevel true.
     */
    public static CostSummary loadCostSummary(Context context, Long jobId) {
        CostSummary summary = new CostSummary();

        SQLiteDatabase db = JobQueries.getDatabase(context);

        // Only items with a nonzero cost or charge are summed, so units on zero-money items never
        // reach the totals; ifnull treats NULL totals as 0.
        String selectWhere = "tbjiJobId = " + jobId + " AND ( ifnull(tbjiCostTotal,0) != 0  OR  ifnull(tbjiChargeTotal,0) != 0 )";

        String groupBy = "tbjiItemType";

        Cursor cursor = db.rawQuery("SELECT tbjiItemType, min(tbjiSeqNum) AS tbjiSeqNum,    sum(tbjiUnits) AS tbjiUnits,    sum(tbjiCostTotal) AS tbjiCostTotal,    sum(tbjiChargeTotal) AS tbjiChargeTotal FROM tbtJobItems WHERE "
                        + selectWhere
                        + " GROUP BY " + groupBy
                        + " ORDER BY tbjiItemType"
                , null);
        while (cursor.moveToNext()) {
            final CostLine line = new CostLine();

            line.isTopLevel = (cursor.getLong(cursor.getColumnIndexOrThrow("tbjiSeqNum")) == 0);
            line.type = cursor.getInt(cursor.getColumnIndex("tbjiItemType"));
            line.units = cursor.getLong(cursor.getColumnIndex("tbjiUnits"));
            line.costTotal = cursor.getLong(cursor.getColumnIndex("tbjiCostTotal"));
            line.chargeTotal = cursor.getLong(cursor.getColumnIndex("tbjiChargeTotal"));

            summary.hasRows = true;
            if (line.isTopLevel) {
                summary.hasTopLevel = true;
            }
            summary.costLines.add(line);
        }
        cursor.close();

        return summary;
    }

    /**
     * One row of tbtJobItems. values is filled only when the shared field section yields labels;
     * otherwise it stays empty.
     */
    public static class JobItem {
        public long id = 0;
        public boolean isTopLevel = true;
        public int type = 0;
        public String description = "";
        public long units = 0;
        public long costTotal = 0;
        public long chargeTotal = 0;
        public long indentation = 0;
        public String who = "";
        public String tags = "";

        public ArrayList<String> values = new ArrayList<>();
    }

    /**
     * The has* flags and labels describe sub-items only. The header item is still placed in items
     * but never sets a flag.
     */
    public static class JobItemsReport {
        public boolean hasRows = false;
        public boolean hasUnits = false;
        public boolean hasCost = false;
        public boolean hasWho = false;
        public boolean hasTags = false;
        public ArrayList<String> labels = new ArrayList<>();
        public boolean hasLabels = false;
        ArrayList<JobItem> items = new ArrayList<>();
    }

    /**
     * Loads all of the job's items ordered by seqNum and _id, so the header item comes first and
     * sub-items follow in sequence. Flags and field values come from sub-items only.
     */
    public static JobItemsReport loadJobItems(Context context, Long jobId) {
        JobItemsReport report = new JobItemsReport();

        SQLiteDatabase db = JobQueries.getDatabase(context);
        Cursor tbtJobItems = db.query(
                "tbtJobItems",
                null,
                "tbjiJobId = " + jobId,
                null,
                null,
                null,
                "tbjiSeqNum, _id");

        com.belvemex.onthejob.items.FieldSection section = null;
        com.belvemex.onthejob.items.FieldValues v = null;

        // The field section is loaded once, from the first titled item, and reused for the rest
        boolean firstItem = true;
        while (tbtJobItems.moveToNext()) {
            JobItem item = new JobItem();

            item.id = tbtJobItems.getLong(tbtJobItems.getColumnIndex("_id"));
            item.isTopLevel = (tbtJobItems.getLong(tbtJobItems.getColumnIndexOrThrow("tbjiSeqNum")) == 0);

            item.type = tbtJobItems.getInt(tbtJobItems.getColumnIndex("tbjiItemType"));
            item.description = tbtJobItems.getString(tbtJobItems.getColumnIndex("tbjiDescription"));
            item.units = tbtJobItems.getLong(tbtJobItems.getColumnIndex("tbjiUnits"));
            item.costTotal  = tbtJobItems.getLong(tbtJobItems.getColumnIndex("tbjiCostTotal"));
            item.chargeTotal  = tbtJobItems.getLong(tbtJobItems.getColumnIndex("tbjiChargeTotal"));
            item.indentation = tbtJobItems.getLong(tbtJobItems.getColumnIndexOrThrow("tbjiIndentation"));
            item.who = tbtJobItems.getString(tbtJobItems.getColumnIndex("tbjiWho"));
            item.tags = tbtJobItems.getString(tbtJobItems.getColumnIndex("tbjiTags"));

            // Flags are set from sub-items only, so costs or units on the header item alone leave
            // hasCost and hasUnits false.
            if (!item.isTopLevel) {
                report.hasRows = true;
                if (item.units != 0) {
                    report.hasUnits = true;
                }
                if (item.costTotal != 0 || item.chargeTotal != 0) {
                    report.hasCost = true;
                }
                if (!report.hasWho && !TextUtils.isEmpty(item.who) && !"<Me>".equals(item.who)) {
                    report.hasWho = true;
                }
                if (!report.hasTags && !TextUtils.isEmpty(item.tags)) {
                    report.hasTags = true;
                }
            }

            if (!item.isTopLevel) {
                String jobTitle = tbtJobItems.getString(tbtJobItems.getColumnIndex("tbjiTitle"));
                if (!TextUtils.isEmpty(jobTitle)) {
                    // The section is loaded once, using the owner of the first titled sub-item,
                    // and reused for every later item. If that first item yields no labels,
                    // hasLabels stays false and later items skip readFieldValues, keeping empty
                    // value lists.
                    if (firstItem) {
                        Long ownerContactId = tbtJobItems.getLong(tbtJobItems.getColumnIndex("_syncOwnerContactId"));
                        section = etbPrefsJobSectionFields.loadSection(context, "JobItemDetails", ownerContactId);
                        v = etbPrefsJobSectionFields.readFieldValues(context, section, tbtJobItems, jobTitle, true);

                        // The first item's labels become the report's column labels; later items'
                        // values are read with the same section.
                        report.hasLabels = v.labels.size() > 0;
                        if (report.hasLabels) {
                            report.labels = v.labels;
                        }

                        firstItem = false;
                    } else if (report.hasLabels) {
                        v = etbPrefsJobSectionFields.readFieldValues(context, section, tbtJobItems, jobTitle, true);
                    }

                    if (report.hasLabels) {
                        // v is reassigned for each titled item, so every item receives its own
                        // values list.
                        item.values = v.values;
                    }
                }
            }

            report.items.add(item);
        }

        tbtJobItems.close();

        return report;
    }

    /**
     * One counted or timed entry. hasDuration and hasUnits record per row whether the scaled
     * duration or the units are nonzero.
     */
    public static class NumberEntry {
        public boolean isTopLevel = true;
        public String title = "";
        public String description = "";
        public long startDate = 0;
        public boolean startAllDay = false;
        public long finishDate = 0;
        public boolean finishAllDay = false;
        public long duration = 0;
        public long durationCost = 0;
        public long durationCharge = 0;
        public long startCount = 0;
        public long finishCount = 0;
        public long units = 0;
        public long cost = 0;
        public long charge = 0;
        public String who = "";
        public String tags = "";

        public boolean hasDuration = false;
        public boolean hasUnits = false;
    }

    public static class NumbersReport {
        public boolean hasRows = false;
        public boolean hasSubItems = false; // !isTopLevel(job item)
        public boolean hasDurationRows = false;
        public boolean hasUnitRows = false;
        public boolean hasCountRange = false;
        public boolean hasCostRows = false;
        public boolean hasWho = false;
        public boolean hasTags = false;
        ArrayList<NumberEntry> entries = new ArrayList<>();
    }

    /**
     * Matches type 0 entries with a nonzero duration or units, the same filter loadNumbers uses.
     */
    public static boolean hasNumbers(Context context, Long jobId) {
        return hasRows(context, "tbtNumbers",
                "tbnmJobId = " + jobId + " AND tbnmType = 0 AND (tbnmDuration != 0  OR  tbnmUnits != 0)");
    }

    public static boolean hasTimedNumbers(Context context, Long jobId) {
        return hasRows(context, "tbtNumbers",
                "tbnmJobId = " + jobId
                        + " AND tbnmType = 0 AND (tbnmDuration != 0  OR  tbnmUnits != 0) AND (tbnmDurationCostTotal != 0  OR  tbnmDurationChargeTotal != 0      OR tbnmCostTotal != 0  OR  tbnmChargeTotal != 0)");
    }

    /**
     * Joins type 0 number rows to their job items, ordered by start date, start count and _id.
     * Duration-based values are scaled by the number of people, and report flags are set for the
     * columns the renderer needs.
     */
    public static NumbersReport loadNumbers(Context context, Long jobId) {
        NumbersReport report = new NumbersReport();

        SQLiteDatabase db = JobQueries.getDatabase(context);

        String selectWhere = "tbnmJobId = " + jobId + " AND tbnmType = 0 AND (tbnmDuration != 0  OR  tbnmUnits != 0)";

        Cursor cursor = db.rawQuery("SELECT tbtNumbers.*, tbjiDescription, tbjiSeqNum FROM tbtNumbers INNER JOIN tbtJobItems     ON tbtJobItems._id = tbnmJobItemId WHERE "
                        + selectWhere
                        + " ORDER BY tbnmStartDate, tbnmStartCount, _id"
                , null);
        while (cursor.moveToNext()) {
            NumberEntry entry = new NumberEntry();

            final long seqNum = cursor.getLong(cursor.getColumnIndexOrThrow("tbjiSeqNum"));
            entry.isTopLevel = (seqNum == 0);

            entry.title = cursor.getString(cursor.getColumnIndexOrThrow("tbjiDescription"));

            final int whoCount = cursor.getInt(cursor.getColumnIndex("tbnmWhoCount"));

            String numberDescription = cursor.getString(cursor.getColumnIndex("tbnmDescription"));
            entry.description = numberDescription;

            entry.startDate = cursor.getLong(cursor.getColumnIndex("tbnmStartDate"));
            entry.startAllDay = (cursor.getLong(cursor.getColumnIndexOrThrow("tbnmStartAllDay")) == 1);
            entry.finishDate = cursor.getLong(cursor.getColumnIndex("tbnmFinishDate"));
            entry.finishAllDay = (cursor.getLong(cursor.getColumnIndexOrThrow("tbnmFinishAllDay")) == 1);

            // Duration and its cost and charge are multiplied by whoCount, while units, cost and
            // charge are not. For example, duration 2 with whoCount 3 gives 6, and a whoCount of 0
            // turns all three into 0.
            entry.duration = cursor.getLong(cursor.getColumnIndex("tbnmDuration")) * whoCount;
            entry.durationCost = cursor.getLong(cursor.getColumnIndex("tbnmDurationCostTotal")) * whoCount;
            entry.durationCharge = cursor.getLong(cursor.getColumnIndex("tbnmDurationChargeTotal")) * whoCount;

            entry.startCount = cursor.getLong(cursor.getColumnIndex("tbnmStartCount"));
            entry.finishCount = cursor.getLong(cursor.getColumnIndex("tbnmFinishCount"));

            entry.units = cursor.getLong(cursor.getColumnIndex("tbnmUnits"));
            entry.cost = cursor.getLong(cursor.getColumnIndex("tbnmCostTotal"));
            entry.charge = cursor.getLong(cursor.getColumnIndex("tbnmChargeTotal"));

            entry.who = cursor.getString(cursor.getColumnIndex("tbnmWho"));
            entry.tags = cursor.getString(cursor.getColumnIndex("tbnmTags"));

            // Adjust:
            if (entry.startAllDay) {
                // Ignore time and use the start date as the finish date too.
                int startDayJulian = cursor.getInt(cursor.getColumnIndex("tbnmStartDayJulian"));
                // The start becomes the moment that Time.toMillis gives for the stored Julian day,
                // so any time of day in tbnmStartDate is dropped.
                Time startDayTime = new Time();
                AppUtils.setTimeFromJulianDay(startDayTime, startDayJulian);
                entry.startDate = startDayTime.toMillis(false);
                entry.finishDate = entry.startDate;
            }

            report.hasRows = true;
            if (entry.duration != 0) {
                report.hasDurationRows = true;
                entry.hasDuration = true;
            }
            if (entry.units != 0) {
                report.hasUnitRows = true;
                entry.hasUnits = true;
            }
            // The count-range columns are needed when any entry is timed (not all-day) or has both
            // a start and a finish count.
            if (!entry.startAllDay) {
                report.hasCountRange = true;
            }
            if (entry.startCount != 0 && entry.finishCount != 0) {
                report.hasCountRange = true;
            }
            if (entry.durationCost != 0 || entry.durationCharge != 0) {
                report.hasCostRows = true;
            }
            if (entry.cost != 0 || entry.charge != 0) {
                report.hasCostRows = true;
            }
            if (!report.hasWho && !TextUtils.isEmpty(entry.who) && !"<Me>".equals(entry.who)) {
                report.hasWho = true;
            }
            // Tags equal to "My car" do not switch the tags column on, just as "<Me>" does not for
            // who.
            if (!report.hasTags && !TextUtils.isEmpty(entry.tags) && !"My car".equals(entry.tags)) {
                report.hasTags = true;
            }
            if (!entry.isTopLevel) {
                report.hasSubItems = true;
            }

            report.entries.add(entry);
        }

        cursor.close();

        return report;
    }

    /**
     * Loads the pictures and files of the job's first-sequence item, found by
     * JobQueries.getFirstSeqItemId, from the job-item directories. It returns an empty list when
     * neither photos nor files are requested.
     */
    public static ArrayList<Image> loadAttachmentImages(Context context, Long jobId, JobPdfSections.ExportOptions productOptions) {
        if (!productOptions.includePhotos && !productOptions.includeFiles) {
            return new ArrayList<>();
        }

        SQLiteDatabase db = JobQueries.getDatabase(context);
        long jobItemId = JobQueries.getFirstSeqItemId(db, jobId);
        return loadImages(context, jobItemId, AbstractJobItemsActivity.PICTURES_DIR, AbstractJobItemsActivity.FILES_DIR);
    }

    /**
     * Same directories as loadAttachmentImages, but the jobId itself is used as the item id when
     * the paths are looked up.
     */
    public static ArrayList<Image> loadJobImages(Context context, Long jobId, JobPdfSections.ExportOptions productOptions) {
        if (!productOptions.includePhotos && !productOptions.includeFiles) {
            return new ArrayList<>();
        }
        return loadImages(context, jobId, AbstractJobItemsActivity.PICTURES_DIR, AbstractJobItemsActivity.FILES_DIR);
    }

    /**
     * Uses the note directories defined on etbNote and keys them by the note's _id.
     */
    public static ArrayList<Image> loadNoteImages(Context context, Long noteId, JobPdfSections.ExportOptions productOptions) {
        if (!productOptions.includePhotos && !productOptions.includeFiles) {
            return new ArrayList<>();
        }
        return loadImages(context, noteId, etbNote.pictureNotesDir, etbNote.noteFilesDir);
    }

    /**
     * Collects photos first, then files, as iText images. A non-positive id, or both directory
     * names empty, yields an empty list without any lookup.
     */
    private static ArrayList<Image> loadImages(Context context, long itemId, String picturesDir, String filesDir) {
        ArrayList<Image> images = new ArrayList<>();
        if (itemId <= 0
                || (TextUtils.isEmpty(picturesDir)
                && TextUtils.isEmpty(filesDir))) {
            return images;
        }

        final String[] photoPaths = etbCamera.getPicturePaths(picturesDir, itemId, context);
        if (photoPaths != null && photoPaths.length > 0) {
            for (String photoPath : photoPaths) {
                try {
                    // Photos go to iText at full size straight from their path.
                    Image image = Image.getInstance(photoPath);
                    images.add(image);
                } catch (Exception e) {
                    // A failing image is skipped and its stack trace printed, so the remaining
                    // photos still load.
                    e.printStackTrace();
                }
            }
        }

        // Attached files are scaled down and re-encoded as JPEG
        final String[] picturePaths = etbFiles.listFilePaths(filesDir, itemId, context);
        if (picturePaths != null && picturePaths.length > 0) {
            for (String picturePath : picturePaths) {
                try {
                    // Each file is loaded with a requested bound of 512 by 512 and then compressed
                    // as JPEG at quality 85. A null result, or a null bitmap in it, is skipped
                    // without an error.
                    AppUtils.ImageInfo imageInfo = AppUtils.loadScaledImage(context, picturePath, 512, 512);
                    if (imageInfo != null && imageInfo.bitmap != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        imageInfo.bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                        Image image = Image.getInstance(stream.toByteArray());
                        images.add(image);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return images;
    }

    /**
     * Checks existence by selecting only _id with a limit of "1", so at most one row is fetched.
     * table may be a view, and selectWhere is a raw SQL fragment with no bound arguments.
     */
    public static boolean hasRows(Context context, String table, String selectWhere) {
        SQLiteDatabase db = JobQueries.getDatabase(context);

        Cursor cursor = db.query(
                table,
                new String[]{"_id"},
                selectWhere,
                null,
                null,
                null,
                null,
                "1"); // limit

        // Because of the limit, the count is only ever 0 or 1.
        boolean result = cursor.getCount() > 0;

        cursor.close();

        return result;
    }
}
