/*
 * Holds a set of saved report views and persists them as JSON in the app's shared preferences
 * through Gson. After a view is loaded, it must be passed through init, which rebuilds transient
 * state and its filters. Before it is written out, refreshFilters turns the current selections
 * into stored values; storeView, saveView and toJson do this first. Views are identified by ids
 * handed out from a counter, and a default view id picks which one getDefaultView returns.
 */
package com.belvemex.onthejob.reports;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.google.gson.Gson;
import com.belvemex.onthejob.items.etbPrefsJobSectionFields;
import com.belvemex.onthejob.sync.SyncUtil;
import com.belvemex.onthejob.util.EtbMutableLong;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ReportViews {
    /**
     * Never empty on an instance returned by load; getDefaultView relies on that by falling back
     * to the first view.
     */
    ArrayList<ReportView> mReportViews = new ArrayList<ReportView>();
    private int mDefaultViewId = 0;
    /**
     * Incremented for each new view and persisted with the object, so ids stay unique across
     * saves.
     */
    private long mNextViewId = 0;
    transient HashMap<String, MappedCustomSection> customSections = new HashMap<String, MappedCustomSection>();


    /**
     * Deserialises the subclass given in clazz. It returns null for a missing or empty preference,
     * for text not starting with '{', for a view list with no entries, and for a first view
     * without a filter.
     */
    static public ReportViews load(Context context, Class clazz, String key) {
        Gson gson = new Gson();
        SharedPreferences prefs = SyncUtil.getPreferences(context);

        String s = prefs.getString(key, null);
        if ((s != null) && (s.length() > 0) && (s.charAt(0) != '{'))
            s = null;

        ReportViews reports = null;
        if (s != null)
            reports = (ReportViews) gson.fromJson(s, clazz);

        // discard stored views that are empty or have no filter
        if (reports != null) {
            if (reports.mReportViews.size() == 0 || reports.mReportViews.get(0).filter == null)
                reports = null;
        }

        return reports;
    }

    public void save(Context context, String key) {
        Gson gson = new Gson();
        SharedPreferences prefs = SyncUtil.getPreferences(context);

        String reportsPref = gson.toJson(this);

        SharedPreferences.Editor e = prefs.edit();
        // commit writes synchronously before returning.
        e.putString(key, reportsPref).commit();
    }

    /**
     * Falls back to the first view when the default id is not found; the chosen view is
     * initialised before it is returned.
     */
    public ReportView getDefaultView(Context c) {
        int index = indexOfViewId(mDefaultViewId);
        ReportView view = null;

        if (index >= 0 && index < mReportViews.size())
            view = mReportViews.get(index);
        else
            view = mReportViews.get(0);

        if (view != null)
            view.init(c, this);

        return view;
    }

    public void saveView(Context context, ReportView view, boolean isNew, String prefKey) {
        storeView(context, view, isNew);
        save(context, prefKey);
    }

    /**
     * Refreshing first makes the stored savedFilteredValues match the current selection. Existing
     * views are replaced at their index; new or unknown ones get the next id, e.g. counter 3 gives
     * id 3 and leaves 4.
     */
    public long storeView(Context context, ReportView view, boolean isNew) {
        if (view != null)
            view.refreshFilters(context);

        int index = -1;
        if (!isNew)
            index = indexOfViewId(view.id);

        if (index >= 0)
            mReportViews.set(index, view);
        else {
            view.id = mNextViewId++;
            mReportViews.add(view);
        }

        return view.id;
    }

    public int indexOfViewId(long id) {
        for (int i = 0 ; i < mReportViews.size() ; i++)
            if (mReportViews.get(i).id == id)
                return i;

        return -1;
    }

    public static String toJson(Context context, ReportView view) {
        return toJson(context, view, new Gson());
    }

    /**
     * Refreshes the filters so the JSON carries the current selection, since the live values are
     * transient and not serialised.
     */
    private static String toJson(Context context, ReportView view, Gson gson) {
        view.refreshFilters(context);
        return gson.toJson(view);
    }

    public static ReportView fromJson(Context context, ReportViews reports, String s) {
        return fromJson(context, reports, s, new Gson());
    }

    /**
     * Returns null when Gson yields null; otherwise the view is initialised against reports.
     */
    public static ReportView fromJson(Context context, ReportViews reports, String s, Gson gson) {
        ReportView view = gson.fromJson(s, ReportView.class);
        if (view != null)
            view.init(context, reports);

        return view;
    }

    public void clearCache() {
        customSections.clear();
    }

    /**
     * One saved report: name, grouping and sort field ids, and filter are persisted, while fields
     * marked transient exist only at run time.
     */
    public static class ReportView {
        public long id;
        public String name;
        public int order;
        public ArrayList<EtbMutableLong> groupBy = new ArrayList<EtbMutableLong>();
        public ArrayList<EtbMutableLong> sortBy = new ArrayList<EtbMutableLong>();
        public ReportFilter filter = new ReportFilter();
        public Integer selectedView;

        /**
         * Gson does not restore transient fields, and without a no-argument constructor their
         * initialisers may not run, so init replaces any that are null.
         */
        public transient long[] groupIds = new long[0];
        public transient ReportViews owner;
        public transient String cachedTitle;
        public transient String cachedSubtitle;
        public transient ArrayList<Long> pendingIds = new ArrayList<Long>();
        public transient ArrayList<String> pendingNames = new ArrayList<String>();
        // Set by the list before ReportSqlBuilder.populateQueries: the rows' source (a table or a
        // subquery) and the name they go by, the field ids to select and the sort fields appended
        // after sortBy; populateQueries fills queries with one SQL per level.
        public transient String fromClause;
        public transient String tableName;
        public transient ArrayList<Long> columnIds = new ArrayList<Long>();
        public transient long[] defaultSortIds = new long[0];
        public transient ArrayList<String> queries = new ArrayList<String>();

        public ReportView(ReportViews owner) {
            this.owner = owner;
        }

        public ReportFilter.TypeFilter findTypeFilter(int itemId) {
            return filter.getTypeFilter(itemId);
        }


        public ReportView addTypeFilter(int itemId) {
            filter.addTypeFilter(itemId);
            return this;
        }

        public void init(Context context, ReportViews owner) {
            if (groupIds == null)
                groupIds = new long[0];
            if (this.owner == null)
                this.owner = owner;
            if (pendingIds == null)
                pendingIds = new ArrayList<Long>();
            if (pendingNames == null)
                pendingNames = new ArrayList<String>();
            if (columnIds == null)
                columnIds = new ArrayList<Long>();
            if (defaultSortIds == null)
                defaultSortIds = new long[0];
            if (queries == null)
                queries = new ArrayList<String>();

            // Rebuilds every TypeFilter from its saved values; it must run after owner is set, and
            // before the filters are read.
            filter.initFilters(context);
        }

        public void refreshFilters(Context context) {
            filter.saveAll(context);
        }

        public boolean hasGroupBy() {
            return (groupBy.size() > 0);
        }

        public long getGroupValue(int index) {
            return groupBy.get(index).value;
        }

        public ArrayList<String> getGroupNames(int index) {
            ArrayList<String> result = new ArrayList<String>();
            result.add(ReportSqlBuilder.aliasForField(FieldRegistry.getField(groupBy.get(index).value)));
            return result;
        }

        /**
         * Shows the first sort field instead of fieldId when it differs from both fieldId and
         * otherFieldId and is not pending. For example, with sortBy -7, fieldId 3 and otherFieldId
         * -4, the sign is stripped and field 7 is formatted.
         */
        public String formatCell(Context context, ReportView view, Cursor cursor, long fieldId, long otherFieldId, boolean forDisplay) {
            long resultId = fieldId;
            if (sortBy.size() > 0) {
                long sortField = Math.abs(sortBy.get(0).value);
                if (sortField != fieldId && sortField != Math.abs(otherFieldId))
                    if (!pendingIds.contains(sortField))
                        resultId = sortField;
            }

            // The column is looked up by the alias of the chosen field id, so the query must have
            // selected that alias.
            return FieldRegistry.formatValue(context, view, resultId, cursor.getString(cursor.getColumnIndex(ReportSqlBuilder.aliasForId(resultId))), forDisplay);
        }
    }

    static class MappedCustomSection {
        public String name;
        public HashMap<Integer, com.belvemex.onthejob.items.CustomField> fields = new HashMap<Integer, com.belvemex.onthejob.items.CustomField>();
    }
}
