/*
 * Keeps a fixed table of report filter definitions and, for one report, a per-definition
 * TypeFilter that carries the user's selections. The caller registers filters with addTypeFilter,
 * then initFilters builds each TypeFilter's selectable values from its definition, app state and
 * the database, and re-applies the selections saved earlier. saveAll does the reverse: it turns
 * the current selections into savedFilteredValues. A value only counts as selected when its yes/no
 * state differs from the filter's defaultYes, so only deviations from the default are ever stored.
 */
package com.belvemex.onthejob.reports;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.items.etbPrefsJobSectionFields;
import com.belvemex.onthejob.util.MutableBoolean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportFilter {
    /**
     * Shared by every ReportFilter and filled once by the static block, keyed by FilterItem.id;
     * initFilter reads each TypeFilter's definition from here.
     */
    public static SparseArray<FilterItem> items = new SparseArray<FilterItem>();
    /**
     * Ordered by insertion, so initFilters and saveAll visit the filters in the order
     * addTypeFilter was called; a repeated id replaces the earlier TypeFilter.
     */
    public LinkedHashMap<Integer, TypeFilter> mTypeFilters = new LinkedHashMap<Integer, TypeFilter>();

    /**
     * Static definition of one filter: the field and custom id it resolves through FieldRegistry,
     * its heading, the label used when it is a single BOOLEAN checkbox, and whether its values
     * default to yes.
     */
    public static class FilterItem  {
        int id;
        int fieldId;
        String title;
        String singleLineText;
        public boolean defaultIsYes;
        public int customId;

        public FilterItem(int id, int fieldId, int customId, String title) {
            this(id, fieldId, customId, title, null, true);
        }

        public FilterItem(int id, int fieldId, int customId, String title, String singleLineText, boolean defaultIsYes) {
            this.id = id;
            this.fieldId = fieldId;
            this.customId = customId;
            this.title = title;
            this.singleLineText = singleLineText;
            this.defaultIsYes = defaultIsYes;
        }
    }

    static {
        // The local list shadows the static field; entries are copied into the SparseArray
        // afterwards.
        ArrayList<FilterItem> items = new ArrayList<FilterItem>();
        // Ids are numbered in blocks per group, so n++ yields 201, 202, 203, then 301 to 304, 401
        // and 402, and 501.
        int n = 201;
        items.add(new FilterItem(n++, 530, -1, "SHOW MY/ALL JOBS:", "My jobs only", false));
        items.add(new FilterItem(n++, 513, 0, "SHOW JOB STAGES:"));
        items.add(new FilterItem(n++, 513, 1, "SHOW JOB FINANCIAL STATUSES:"));

        n = 301;
        items.add(new FilterItem(n++, 786, -1, "SHOW MY/ALL ITEMS:", "My items only", false));
        items.add(new FilterItem(n++, 789, -1, "SHOW JOB ITEM TYPES:"));
        items.add(new FilterItem(n++, 769, 0, "SHOW JOB ITEM STATUSES:"));
        items.add(new FilterItem(n++, 769, 1, "SHOW JOB ITEM FINANCIAL STATUSES:"));

        n = 401;
        items.add(new FilterItem(n++, 1044, -1, "ON REMINDERS VIEW:", "Show completed", false));
        items.add(new FilterItem(n++, 1045, -1, "SHOW MY/ALL ITEMS:", "My items only", false));

        n = 501;
        items.add(new FilterItem(n++, 1296, -1, "ON NOTES VIEW:", "Show completed", false));

        for (FilterItem item : items) {
            ReportFilter.items.put(item.id, item);
        }
    }

    public void addTypeFilter(int id) {
        mTypeFilters.put(id, new TypeFilter(id));
    }
    public TypeFilter getTypeFilter(int id) {
        return mTypeFilters.get(id);
    }


    /**
     * Must run before the filters' values are read or saved, because values and field are
     * transient and rebuilt here.
     */
    public void initFilters(Context context) {
        for (TypeFilter typeFilter : mTypeFilters.values()) {
            initFilter(context, typeFilter);
        }
    }

    /**
     * Resets the transient state from the definition, fills values according to the item id, and
     * then restores saved selections in a way that depends on the field type.
     */
    private void initFilter(Context context, TypeFilter typeFilter) {
        FilterItem item = items.get(typeFilter.itemId);
        typeFilter.enabled = true;
        typeFilter.defaultYes = item.defaultIsYes;
        typeFilter.title = item.title;

        // Resolved before the item-specific branches, because the enabled check at the end reads
        // field.type; an item id missing from the table makes item null here.
        typeFilter.field = FieldRegistry.resolveField(item.fieldId, item.customId);
        typeFilter.values = new ArrayList<ValueFilter>();
        // Only 301 to 304 have special handling: 301 and 303/304 can disable the filter, and 302
        // gets four fixed values with ids 2 to 5, each starting at the default.
        if (typeFilter.itemId == 301) {
            // MY ITEMS FIELD
            typeFilter.enabled = AppUtils.hasAssignedJobItems(context);
        } else if (typeFilter.itemId == 302) {
            // JOB ITEM TYPES
            for (int v = 2 ; v <= 5 ; v++)
                typeFilter.values.add(new ValueFilter(v, AppUtils.getTypeName(v), typeFilter.defaultYes));
        } else if (typeFilter.itemId == 303) {
            // 303 and 304 are enabled only when the first or second field of the JobItemDetails
            // section is visible.
            typeFilter.enabled = etbPrefsJobSectionFields.loadSection(context, "JobItemDetails", 0l).getField(0).visible;
        } else if (typeFilter.itemId == 304) {
            typeFilter.enabled = etbPrefsJobSectionFields.loadSection(context, "JobItemDetails", 0l).getField(1).visible;
        }

        // Disabled filters keep empty values; saveFilter also skips them, so their stored
        // selections survive untouched.
        if (typeFilter.enabled) {
            if (typeFilter.field.type == com.belvemex.onthejob.items.FieldType.BOOLEAN) {
                typeFilter.values.clear();
                // A BOOLEAN filter always shows a single checkbox labelled by singleLineText,
                // whatever the earlier branches added.
                typeFilter.values.add(new ValueFilter(item.singleLineText, typeFilter.defaultYes));
                // saveBoolean stores an entry only when the checkbox differed from the default, so
                // a non-empty saved list means the box is flipped: with defaultYes false it is
                // restored as true.
                if (typeFilter.savedFilteredValues.size() > 0)
                    typeFilter.values.get(0).isYes.value = !typeFilter.defaultYes;
            } else if (typeFilter.field.type == com.belvemex.onthejob.items.FieldType.KEY_LIST) {
                // Matches saved ids against the values built above, so only filters whose values
                // were filled in the branches, such as 302, can regain a selection.
                markSavedKeys(typeFilter);
            } else if (typeFilter.field.type == com.belvemex.onthejob.items.FieldType.VALUE_LIST && typeFilter.field.custom) {
                loadValueList(context, typeFilter);
            }
        }
    }

    /**
     * For each saved entry it flips the first value with the same id away from the default; saved
     * ids with no matching value are ignored.
     */
    private void markSavedKeys(TypeFilter t) {
        if (t.savedFilteredValues == null)
            return;
        for (FilteredValue sv : t.savedFilteredValues)
            for (ValueFilter vf : t.values)
                if (vf.id == sv.id) {
                    vf.isYes.value = !t.defaultYes;
                    break;
                }
    }

    /**
     * HashMap key for a value option: the same value id can belong to different owners, so both
     * parts are compared.
     */
    private static class CustomValueKey {
        long ownerId;
        int valueId;

        public CustomValueKey(long id, int valueId) {
            this.ownerId = id;
            this.valueId = valueId;
        }

        @Override
        public int hashCode() {
            // Consistent with equals, which compares both fields; for ownerId 5 and valueId 3 the
            // hash is 5 ^ 3 = 6.
            return (int)ownerId ^ valueId;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (other == null) {
                return false;
            }

            if (getClass()!=other.getClass()) {
                return false;
            }

            CustomValueKey o = (CustomValueKey)other;
            if (ownerId != o.ownerId) {
                return false;
            }

            if (valueId != o.valueId) {
                return false;
            }

            return true;
        }
    }


    /**
     * Rebuilds the values of a custom VALUE_LIST filter. It offers only options actually used in
     * the stored data, merges options with the same label, marks saved selections, and carries
     * over the current on-screen state by name.
     */
    private static void loadValueList(Context context, TypeFilter t) {
        final SQLiteDatabase db = JobQueries.getDatabase(context);
        String table = t.field.sectionKey;
        String section = t.field.section;
        int index = t.field.index;
        List<FilteredValue> savedFilteredValues = t.savedFilteredValues;
        List<ValueFilter> values = t.values;

        List<com.belvemex.onthejob.items.ValueOption> allFilters = etbPrefsJobSectionFields.readValueOptions(db, section, index);
        // Sized so the options fit without rehashing at the default 0.75 load factor: 30 options
        // give 30*4/3+1 = 41 buckets, and 41*0.75 is above 30.
        Map<CustomValueKey, com.belvemex.onthejob.items.ValueOption> map =
                new HashMap<CustomValueKey, com.belvemex.onthejob.items.ValueOption>(allFilters.size() * 4 / 3 + 1);
        com.belvemex.onthejob.items.ValueOption defaultFilter = null;
        // The default option is the one with ownerId 0 and the lowest order; with orders 3 and 1
        // it is the order-1 option, and on a tie the first seen wins because the comparison is
        // strict.
        int minOrder = Integer.MAX_VALUE;
        for (com.belvemex.onthejob.items.ValueOption f : allFilters) {
            f.alwaysVisible = false;
            map.put(new CustomValueKey(f.ownerId, f.id), f);
            if (f.ownerId == 0 && f.order < minOrder) {
                minOrder = f.order;
                defaultFilter = f;
            }
        }



        // Returns each distinct owner/value pair stored in column F<index> of this section's
        // custom data. Every pair that matches an option marks that option as in use.
        String s = "SELECT tbcdOwnerId, F" + index + " AS customValue "
                + "   FROM tbtCustomData "
                + "  WHERE customValue IS NOT NULL"
                + "         AND tbcdCustomName = '" + section + "'"
                + "         AND tbcdTableName = '" + table + "'"
                + "   GROUP By tbcdOwnerId, customValue";

        // Pairs with no matching option are skipped, so stray stored values never become filter
        // entries.
        Cursor c = db.rawQuery(s, null);
        while (c.moveToNext()) {
            long ownerId = c.getLong(0);
            int valueId = c.getInt(1);
            com.belvemex.onthejob.items.ValueOption f = map.get(new CustomValueKey(ownerId, valueId));
            if (f != null)
                f.alwaysVisible = true;
        }
        c.close();

        // we also have to set the "always visible" flag for the default filter
        // if at least one item has no corresponding value in tbtCustomData
        // we do that by running a LEFT JOIN
        if (defaultFilter != null && !defaultFilter.alwaysVisible) {
            // The base rows are all rows of the section's table, narrowed for job items below.
            String x = "SELECT * FROM " + table;

            // job items are restricted by their sequence number depending on the section
            if (table.equals("tbtJobItems"))
                x += " WHERE tbjiSeqNum" + (section.equals("JobDetails") ? " = 0" : " != 0");

            // Wrapped as a named subquery so the LEFT JOIN can refer to baseTable._id.
            x = "(" + x + ") AS baseTable";
            x = "SELECT F" + index + " AS customValue "
                    +  "   FROM " + x
                    +  "      LEFT JOIN tbtCustomData ON tbcdCustomName = '" + section + "'"
                    +  "           AND tbcdTableName = '" + table + "'"
                    +  "           AND tbcdTableId = baseTable._id"
                    +  "   WHERE customValue IS NULL"
                    +  "   LIMIT 1";
            // Any base row without a custom-data row gives a NULL customValue. One such row is
            // enough, hence LIMIT 1, and it makes the default option visible.
            c = db.rawQuery(x, null);
            defaultFilter.alwaysVisible = c.getCount() > 0;
            c.close();
        }


        // Saved selections are matched by owner and value id, and only options still in use get
        // extraFlag; it later inverts their starting state.
        for (FilteredValue sv : savedFilteredValues) {
            long ownerId = sv.ownerId;
            int valueId = sv.id;
            com.belvemex.onthejob.items.ValueOption f = map.get(new CustomValueKey(ownerId, valueId));
            if (f != null && f.alwaysVisible)
                f.extraFlag = true;
        }

        List<com.belvemex.onthejob.items.ValueOption> tmp = new ArrayList<com.belvemex.onthejob.items.ValueOption>(map.size());
        for (Map.Entry<CustomValueKey, com.belvemex.onthejob.items.ValueOption> pair : map.entrySet())
            tmp.add(pair.getValue());
        // Sorting by ValueOption's own ordering decides which option's label appears first and
        // which of several equal labels is kept.
        Collections.sort(tmp);


        // build the list of filter values:
        // 1. ignore values that are not actually used
        // 2. assume that two ValueOption's with the same name
        //    map to the same actual value
        ArrayList<ValueFilter> newValues = new ArrayList<ValueFilter>();
        // Options that are unused or unlabelled are dropped. For duplicate labels only the first
        // in sorted order becomes a ValueFilter, starting at defaultYes ^ extraFlag, so with
        // defaultYes true a saved option starts as false.
        for (com.belvemex.onthejob.items.ValueOption option : tmp) {
            if (option.alwaysVisible && option.label != null) {
                boolean found = false;
                for (ValueFilter vf : newValues)
                    if (option.label.equals(vf.name)) {
                        found = true;
                        break;
                    }
                if (!found)
                    newValues.add(new ValueFilter(option.label, t.defaultYes ^ option.extraFlag));
            }
        }

        // keep the current selection of values that are still present
        if (values != null) {
            // Shares the old MutableBoolean object rather than copying its value, so anything
            // still holding the old flag stays linked. Names that disappeared lose their state.
            for (ValueFilter newv : newValues)
                for (ValueFilter oldv : values)
                    if (newv.name.equals(oldv.name)) {
                        newv.isYes = oldv.isYes;
                        break;
                    }
        }

        // Replaces the list wholesale; ValueFilters built here have id 0, since this filter type
        // is saved by name.
        t.values = newValues;
    }

    /**
     * stores the current selection of every type filter
     * in its saved filtered values
     */
    public void saveAll(Context context) {
        for (TypeFilter tf : mTypeFilters.values()) {
            saveFilter(context, tf);
        }
    }

    /**
     * stores the current selection of a single type filter
     * in its saved filtered values
     */
    public void saveFilter(Context context, TypeFilter t) {
        // Filters not yet initialised, or disabled, keep their previously saved values.
        if (t.field == null)
            return;

        if (!t.enabled)
            return;

        if (com.belvemex.onthejob.items.FieldType.KEY_LIST.equals(t.field.type))
            saveKeyList(t);
        else if (com.belvemex.onthejob.items.FieldType.BOOLEAN.equals(t.field.type))
            saveBoolean(t);
        else if (t.field.type == com.belvemex.onthejob.items.FieldType.VALUE_LIST && t.field.custom)
            saveValueList(context, t);
    }


    /**
     * Stores the id of every value whose state differs from the default, narrowed to int; ownerId
     * and name are left empty.
     */
    private void saveKeyList(TypeFilter t) {
        t.savedFilteredValues.clear();

        for (ValueFilter vf : t.values) {
            if (vf.isYes.value != t.defaultYes)
                t.savedFilteredValues.add(new FilteredValue(0, (int)vf.id, null));
        }

    }

    /**
     * At most one entry, with id 1, is stored; initFilter only checks that the list is non-empty.
     */
    private void saveBoolean(TypeFilter t) {
        t.savedFilteredValues.clear();

        if ((t.values.size() > 0) && (t.values.get(0).isYes.value != t.defaultYes))
            t.savedFilteredValues.add(new FilteredValue(0, 1, null));
    }

    /**
     * Saves by label: every option of the field whose label was changed is stored with its owner
     * and id. A merged name therefore expands back into all options sharing that label, which is
     * what loadValueList matches against.
     */
    private static void saveValueList(Context context, TypeFilter t) {
        SQLiteDatabase db = JobQueries.getDatabase(context);
        List<FilteredValue> values = t.savedFilteredValues;
        values.clear();

        // names of the values that differ from the default
        Set<String> selectedNames = new HashSet<String>();
        // Names are gathered into a set, so duplicate labels are stored only once per option, not
        // once per ValueFilter.
        for (ValueFilter vf : t.values) {
            if (vf.isYes.value != t.defaultYes)
                selectedNames.add(vf.name);
        }

        // With nothing changed the database is not read and the saved list stays empty.
        if (selectedNames.size() > 0) {
            List<com.belvemex.onthejob.items.ValueOption> allFilters =
                    etbPrefsJobSectionFields.readValueOptions(db, t.field.section, t.field.index);
            for (com.belvemex.onthejob.items.ValueOption option : allFilters)
                if (selectedNames.contains(option.label))
                    values.add(new FilteredValue(option.ownerId, option.id, option.label));
        }
    }

    /**
     * Per-report state of one filter. Gson skips transient fields, so only itemId and
     * savedFilteredValues are persisted; everything else is rebuilt by initFilter.
     */
    public static class TypeFilter {
        public transient String title;
        public transient boolean enabled;
        public transient boolean defaultYes;
        public transient FieldRegistry.ReportField field;
        public transient ArrayList<ReportFilter.ValueFilter> values = new ArrayList<ReportFilter.ValueFilter>();
        public int itemId;
        public ArrayList<FilteredValue> savedFilteredValues = new ArrayList<FilteredValue>();

        public TypeFilter(int id) {
            this.itemId = id;
        }

        /**
         * When there are no values a fresh false flag is returned, and changes to it are not kept
         * anywhere.
         */
        public MutableBoolean firstValue()
        {
            return (values.size() > 0) ? values.get(0).isYes : new MutableBoolean(false);
        }

        public boolean firstIsYes()
        {
            return (values.size() > 0) ? values.get(0).isYes.value : false;
        }

        /**
         * True as soon as any value differs from defaultYes, the same test used when saving.
         */
        public boolean hasChanged() {
            boolean result = false;
            for (ValueFilter vf : values) {
                if (vf.isYes.value != defaultYes) {
                    result = true;
                    break;
                }
            }
            return result;
        }

        public ArrayList<Long> getChangedIds() {
            ArrayList<Long> result = new ArrayList<Long>();
            for (ValueFilter vf : values) {
                if (vf.isYes.value != defaultYes)
                    result.add(vf.id);
            }

            return result;
        }

        /**
         * Single quotes are doubled for use in an SQL string literal, e.g. it's becomes it''s; a
         * null name stays null.
         */
        public ArrayList<String> getChangedNames() {
            ArrayList<String> result = new ArrayList<String>();
            for (ValueFilter vf : values) {
                if (vf.isYes.value != defaultYes)
                    result.add((vf.name == null) ? null : vf.name.replace("'", "''"));
            }

            return result;
        }
    }

    /**
     * One selectable entry. isYes is a shared mutable flag so other holders can change the state
     * in place.
     */
    public static class ValueFilter {
        public long id;
        public String name;
        public MutableBoolean isYes;

        public ValueFilter(String name, boolean isYes) {
            this(0, name, isYes);
        }

        public ValueFilter(long id, String name, Boolean isYes) {
            this.id = id;
            this.name = name;
            this.isYes = new MutableBoolean(isYes);
        }
    }

    /**
     * A persisted selection: owner and value id, plus the label for custom value lists, or just an
     * id for key lists and booleans.
     */
    public static class FilteredValue {
        public long ownerId;
        public int id;
        public String name;

        public FilteredValue(long ownerId, int id, String name) {
            this.ownerId = ownerId;
            this.id = id;
            this.name = name;
        }
    }

}
