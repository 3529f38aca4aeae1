package com.belvemex.onthejob.reports;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.belvemex.onthejob.items.etbPrefsJobSectionFields;
import com.belvemex.onthejob.util.EtbMutableLong;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Builds full SQL SELECT statements for the reports module.
 * <p>
 * {@link #populateQueries} fills {@code ReportView.queries} with one entry per group-by level
 * followed by one final entry for the detail rows. Group value filters are written as
 * {@code =?} and are replaced with literal values by {@link #bindParams}.
 * Use {@link #buildChildQuery} to generate the SQL for group level k+1 given a
 * cursor positioned at level k.
 */
public abstract class ReportSqlBuilder {

    // -----------------------------------------------------------------------
    // Per-query build state
    // -----------------------------------------------------------------------

    private static class BuildState {
        Context context;
        ReportViews.ReportView view;
        boolean grouped;
        LinkedHashMap<String, TableAlias> tables = new LinkedHashMap<String, TableAlias>();
        ArrayList<Long> columnIds=new ArrayList<Long>();       // field IDs to include in SELECT (_id is added separately)
        ArrayList<Long> sortIds=new ArrayList<Long>();         // sort fields (from view.sortBy or the group-by level)
        ArrayList<String> selectFields=new ArrayList<String>();    // SELECT field expressions AS alias
        ArrayList<String> whereClauses=new ArrayList<String>();   // WHERE clause fragments
        ArrayList<String> groupByExprs=new ArrayList<String>();   // GROUP BY expressions
        ArrayList<String> orderByExprs=new ArrayList<String>();     // ORDER BY expressions (field, direction)
        Long groupFieldId;                              // group-by field of this query's level
        ArrayList<Long> orderedSortIds;                 // final ordered ORDER BY field IDs
        ArrayList<Long> groupByIds;                     // group-by field IDs up to this query's level
    }

    // -----------------------------------------------------------------------
    // Public entry points
    // -----------------------------------------------------------------------

    /**
     * Regenerates {@code view.queries} for all levels:
     * one entry per group-by field plus one final entry for the detail rows.
     */
    public static void populateQueries(Context ctx, ReportViews.ReportView view) {
        // Queries must be rebuilt from empty and appended in level order. addGroupFilters counts
        // the entries already present to decide how many group filters each new query gets.
        view.queries.clear();

        for (EtbMutableLong field : view.groupBy) {
            BuildState state = new BuildState();
            state.context = ctx;
            state.view = view;
            state.grouped = true;
            state.groupFieldId = field.value;

            // Each group query selects its group field so that buildChildQuery can read the value
            // under aliasForField.
            state.columnIds.add(state.groupFieldId);

            FieldRegistry.ReportField rf = FieldRegistry.getField(state.groupFieldId);
            if (rf.keyColumns != null) {
                for (int d : rf.keyColumns)
                    state.columnIds.add((long) d);
            }

            state.sortIds.add(state.groupFieldId);
            view.queries.add(buildSelectSql(state));
        }

        // The detail query is added last. It is built with all group levels already in
        // view.queries, so it is filtered by every group value.
        BuildState finalState = new BuildState();
        finalState.context = ctx;
        finalState.view = view;
        finalState.columnIds = new ArrayList<Long>(view.columnIds);
        for (EtbMutableLong id : view.sortBy)
            finalState.sortIds.add(new Long(id.value));

        view.queries.add(buildSelectSql(finalState));
    }

    // -----------------------------------------------------------------------
    // Core query builder
    // -----------------------------------------------------------------------

    private static String buildSelectSql(BuildState st) {

        // Seed the primary table
        st.tables.put(st.view.tableName, new TableAlias(st.view.fromClause, st.view.tableName));

        // SELECT columns must be built before FROM so that field resolution can add joins
        if (st.grouped) {
            FieldRegistry.ReportField rfl = FieldRegistry.getField(st.groupFieldId);
            String tKey = tableKeyFor(rfl);
            String baseExpr = tKey + "." + rfl.column;
            // Use the column value when it is an integer, otherwise the table's _id
            String idExpr = "CASE WHEN typeof(" + baseExpr + ")='integer' THEN " +
                    baseExpr + " ELSE " + tKey + "._id END";
            // Each group row still needs an _id column for cursors. It is the smallest integer
            // column value, or the row _id when the value is not an integer, and 0 when everything
            // is null.
            st.selectFields.add("MIN(ifnull(" + idExpr + ",0)) AS _id");
            // Counting distinct primary-table ids keeps join fan-out from inflating the per-group
            // count.
            st.selectFields.add("COUNT(DISTINCT " + st.view.tableName + "._id) AS count");
        } else
            st.selectFields.add(st.view.tableName + "._id AS _id");

        // Process type-based filters
        addTypeFilters(st);

        // Process group-value filters (one per expanded group level)
        if (st.view.groupBy.size() > 0 && st.view.queries.size() > 0)
            addGroupFilters(st);

        // Process the requested columns; builds SELECT entries
        addIdColumns(st);

        // Process group-level and sort fields; adds SELECT, GROUP BY and ORDER BY entries
        if (st.grouped)
            collectGroupBy(st);
        // This must run last among the SELECT-building steps. orderedSortIds is only assigned
        // inside it, and buildSelectExpression wraps sort fields in MIN() only once that list is
        // set.
        collectSortFields(st);

        // --- Assemble full SQL string ---

        String sql = "";

        // SELECT
        boolean first = true;
        for (String s : st.selectFields) {
            sql += (first ? "SELECT " : ",\n       ") + s;
            first = false;
        }

        // FROM
        first = true;
        // The ON clauses refer to other joined aliases, so each referenced table has to be
        // inserted earlier in the map.
        for (TableAlias ent : st.tables.values()) {
            String tname = ent.query != null ? ent.query : ent.table;
            sql += (first ? "\nFROM " : "\n   LEFT JOIN ") + tname;
            // A derived-table query always needs an alias. A plain table only gets AS when its key
            // differs from its name.
            if (!ent.alias.equals(tname)) sql += " AS " + ent.alias;
            // The first entry is the FROM table and gets no ON clause.
            if (!first) sql += buildJoinOn(st.view.tableName, ent);
            first = false;
        }

        // WHERE
        first = true;
        for (String s : st.whereClauses) {
            // Null fragments are skipped, so callers can add optional clauses without checking
            // them first.
            if (s == null) continue;
            sql += (first ? "\nWHERE " : "\n   AND ") + s;
            first = false;
        }

        // GROUP BY
        if (st.grouped) {
            first = true;
            for (String s : st.groupByExprs) {
                sql += (first ? "\nGROUP BY " : ",\n         ") + s;
                first = false;
            }
        }

        // ORDER BY
        first = true;
        for (String s : st.orderByExprs) {
            sql += (first ? "\nORDER BY " : ",\n         ") + s;
            first = false;
        }

        return sql;
    }

    // -----------------------------------------------------------------------
    // Build steps
    // -----------------------------------------------------------------------

    /**
     * Adds active type-based filters to the WHERE clause.
     */
    private static void addTypeFilters(BuildState st) {
        ReportFilter rf = st.view.filter;
        for (ReportFilter.TypeFilter tf : rf.mTypeFilters.values()) {
            if (tf.enabled && tf.hasChanged()) {
                ReportFilter.FilterItem item = ReportFilter.items.get(tf.itemId);
                FieldRegistry.ReportField rfl = FieldRegistry.resolveField(item.fieldId, item.customId);
                String expr = selectField(st, rfl);
                String clause = null;
                if (rfl.custom) {
                    if (rfl.type == com.belvemex.onthejob.items.FieldType.VALUE_LIST) {
                        // Quote each value as an SQL literal
                        ArrayList<String> values = new ArrayList<String>();
                        for (Object value : tf.getChangedNames())
                            values.add(String.valueOf(value).replace("'", "''"));
                        clause = expr + " NOT IN ('" + TextUtils.join("','", values) + "')";
                    }
                } else if (rfl.type == com.belvemex.onthejob.items.FieldType.BOOLEAN) {
                    clause = expr + " = 1";
                } else if (rfl.type == com.belvemex.onthejob.items.FieldType.KEY_LIST) {
                    // The excluded keys are written without quotes, as numeric SQL literals.
                    clause = expr + " NOT IN (" + TextUtils.join(",", tf.getChangedIds()) + ")";
                }
                if (clause != null) st.whereClauses.add("(" + clause + ")");
            }
        }
    }

    /**
     * Adds SELECT columns for each ID in {@code st.columnIds}.
     */
    private static void addIdColumns(BuildState st) {
        for (Long id : st.columnIds)
            selectFieldById(st, id);
    }

    /**
     * Populates {@code st.orderedSortIds} with the final ordered list of ORDER BY columns
     * and adds the ORDER BY clauses. Negative IDs sort descending. A column with
     * dependencies is selected itself and sorted by its dependency columns instead;
     * repeated columns are only added once.
     */
    private static void collectSortFields(BuildState st) {
        ArrayList<Long> cols;
        if (st.grouped) {
            cols = new ArrayList<Long>(st.sortIds);
        } else {
            cols = new ArrayList<Long>();

            // Selected sort fields first, followed by the view's default sort fields
            List<long[]> removed=Arrays.asList(st.view.defaultSortIds);
            for (Long id : st.sortIds) {
                if(!removed.contains(id))
                    cols.add(id);
            }
            for (long addId : st.view.defaultSortIds) {
                cols.add(addId);
            }
        }

        ArrayList<Long> result = new ArrayList<Long>();
        for (Long colId : cols) {
            // Descending sorts are stored as negative ids, so the sign is dropped for the lookup
            // and kept in cols.
            FieldRegistry.ReportField rf = FieldRegistry.getField(Math.abs(colId));

            if (rf.dependencies == null) {
                // Duplicates are dropped by exact id, so the same field in both directions keeps
                // both entries.
                if (!result.contains(colId)) result.add(colId);
            } else {
                // Field contains dependency list
                selectFieldById(st, Math.abs(colId));

                for (int dep : rf.dependencies) {
                    long depId = dep;
                    // A custom field's dependency ids are remapped to the same custom field number
                    // via makeKey. This keeps the sort on the columns of the same custom field
                    // instead of a generic one.
                    if (rf.custom) {
                        FieldRegistry.ReportField depRf = FieldRegistry.getField(depId);
                        if (depRf.custom)
                            depId = FieldRegistry.makeKey(depRf.baseId, rf.index);
                    }
                    if (colId < 0) depId = -depId;
                    if (!result.contains(depId)) result.add(depId);
                }
            }
        }

        st.orderedSortIds = result;
        addSortClauses(st, st.orderedSortIds);
    }

    // -----------------------------------------------------------------------
    // Shared helpers
    // -----------------------------------------------------------------------

    private static void addSortClauses(BuildState st, ArrayList<Long> ordered) {
        for (Long fid : ordered) {
            // The SELECT alias is used in ORDER BY, so the expression is selected here if it was
            // not selected earlier.
            String fe = selectFieldById(st, Math.abs(fid));
            st.orderByExprs.add((fid < 0L ? (fe + " DESC") : fe));
        }
    }

    /**
     * The query being built goes into view.queries at index queries.size(). Taking that many
     * filters gives level k exactly k "=?" placeholders, one for each enclosing group level, and
     * the detail query one for every group level. This depends on populateQueries adding queries
     * strictly in level order.
     */
    private static void addGroupFilters(BuildState st) {
        for (int i = 0; i < st.view.queries.size(); i++) {
            EtbMutableLong fid = st.view.groupBy.get(i);
            FieldRegistry.ReportField rfl = FieldRegistry.getField((long) fid.value);
            String expr=selectField(st, rfl);
            st.whereClauses.add("(" + expr+"=?)");
        }
    }

    /** Adds GROUP BY expressions for the group fields up to and including this query's level. */
    private static void collectGroupBy(BuildState st) {
        ArrayList<Long> groupby = new ArrayList<Long>();
        for (EtbMutableLong e : st.view.groupBy) {
            // groupByIds includes this query's own level, so its field is not aggregated with
            // MIN() in the SELECT list.
            groupby.add(e.value);
            String fe = selectFieldById(st, e.value);
            st.groupByExprs.add(fe);
            // Stop at this query's own group level
            if (e.value == st.groupFieldId) break;
        }
        st.groupByIds = groupby;
    }

    /** Looks up a {@link FieldRegistry.ReportField} by its flat numeric ID and selects it. */
    private static String selectFieldById(BuildState st, long fieldId) {
        return selectField(st, FieldRegistry.getField(fieldId));
    }

    /**
     * Adds {@code rf} to the SELECT list under its alias and returns the alias; may also add
     * the required table joins to the FROM clause. Identical SELECT expressions are only
     * added once.
     */
    private static String selectField(BuildState st, FieldRegistry.ReportField rf) {
        ensureTable(st, rf);
        String key = tableKeyFor(rf);
        String alias = qualifyAlias(key, rf);
        String expr = buildSelectExpression(st, key, alias, rf);

        // The check compares the full expression text, including MIN() wrapping and the alias. The
        // same field therefore appears once for each distinct form.
        if (!st.selectFields.contains(expr)) {
            st.selectFields.add(expr);
        }
        return alias;
    }

    private static String buildSelectExpression(BuildState st, String tabAlias, String alias, FieldRegistry.ReportField rf) {
        String colRef;
        if (rf.expression == null)
            colRef = tabAlias + "." + rf.column;
        else {
            // {T} in a field expression is a placeholder for the table key. For example,
            // "upper({T}.name)" with key tbtJobs becomes "upper(tbtJobs.name)".
            colRef = rf.expression.replaceAll("\\{T\\}", tabAlias);
        }

        if (rf.custom && "tbcvValueValue".equals(rf.column)) {
            String defaultVal = FieldRegistry.getListValue(st.context, st.view, rf.section, rf.index);
            if(defaultVal!=null)
                colRef="ifnull("+colRef+", '"+defaultVal.replace("'","''")+"')";
        }

        // In group queries, sort fields that are not group-by fields are aggregated with MIN()
        boolean wrap = st.grouped && st.orderedSortIds!=null && st.orderedSortIds.contains(Long.valueOf(rf.key))
                && (st.groupByIds==null || !st.groupByIds.contains(Long.valueOf(rf.key)));
        String expr = wrap ? ("MIN(" + colRef + ")") : colRef;
        expr+=" AS " + alias;
        return expr;
    }

    /**
     * Builds the canonical output column alias for a field.
     * Use this in cursors to retrieve the correct column name.
     */
    public static String aliasForId(long fieldId) {
        FieldRegistry.ReportField rf = FieldRegistry.getField(fieldId);
        return aliasForField(rf);
    }

    /** Builds the canonical output column alias for a field from its table key. */
    public static String aliasForField(FieldRegistry.ReportField rf) {
        String key = tableKeyFor(rf);
        return qualifyAlias(key, rf);
    }

    /**
     * Builds the qualified alias for a table key and a field.
     */
    public static String qualifyAlias(String tabAlias, FieldRegistry.ReportField rf) {
        String alias = rf.column;

        // Fields of base type 533 also carry their reference name
        if (rf.baseId == 533)
            alias = alias + "_" + rf.viewName;

        // The table key is prefixed so that the same column read through different joins gets
        // different aliases. For example, key tbtXref_JB_CLIENTS and column c give
        // tbtXref_JB_CLIENTS_c.
        return tabAlias + "_" + alias;
    }

    /**
     * Returns the table for {@code rf}, adding it and the joins it requires to
     * {@code st.tables} if necessary.
     */
    private static TableAlias ensureTable(BuildState st, FieldRegistry.ReportField rf) {
        // Joins this field depends on are put in first, so they come before the field's own table
        // in FROM. The ON clauses refer to them.
        addTableJoins(st, rf);
        
        String key = tableKeyFor(rf);
        TableAlias table = st.tables.get(key);
        if (table == null) {
            // The first field seen for a key decides that table's tableQuery, customName,
            // fieldNumber and refName. Later fields with the same key reuse that entry.
            table = new TableAlias(rf.table, key, rf.subquery, rf);
            st.tables.put(key, table);
        }
        return table;
    }

    private static void addTableJoins(BuildState st, FieldRegistry.ReportField rf) {
        // These fields read from the job's first item row (tbjiSeqNum 0)
        switch (rf.baseId) {
            case 512: case 513:
                // The JB alias always means the job's seqnum-0 item row. Job-level custom data
                // joins against it.
                if (!st.tables.containsKey("tbtJobItemsJB"))
                    st.tables.put("tbtJobItemsJB", new TableAlias("(SELECT * FROM tbtJobItems WHERE tbjiSeqNum == 0)", "tbtJobItemsJB", rf));

                break;
        }

        // Custom data fields require the custom data table
        switch (rf.baseId) {
            case 513:
            case 769:
                String key = "tbtCustomData_" + rf.section;
                if (!st.tables.containsKey(key))
                    st.tables.put(key, new TableAlias("tbtCustomData", key, rf));
                break;
        }

        // Cross-referenced fields require the Xref table
        switch (rf.baseId) {
            case 672:
            case 673:
            case 674:
            case 928:
            case 929:
                String key = "tbtXref_" + rf.viewName;
                if (!st.tables.containsKey(key))
                    st.tables.put(key, new TableAlias("tbtXref", key, rf));
                break;
        }

        // Some cross-referenced fields also require the Tables table
        switch (rf.baseId) {
            case 672:
            case 928:
                String key = "tbtTables_" + rf.viewName;
                if (!st.tables.containsKey(key))
                    st.tables.put(key, new TableAlias("tbtTables", key, rf));

                break;
        }
    }

    /**
     * Derives a stable, unique table key from a field's base-type and context.
     * Two fields sharing the same key reference the same table instance.
     */
    public static String tableKeyFor(FieldRegistry.ReportField rf) {
        String suffix = rf.table;
        switch (rf.baseId) {
            case 512:
            case 768:
                // One table per custom section
                suffix = suffix + "_" + rf.section;
                break;

            case 513:
            case 514:
            case 769:
            case 770:
                // One table per custom section and field
                suffix = suffix + "_" + rf.section + "_F" + rf.index;
                break;

            case 672:
            case 673:
            case 674:
            case 928:
            case 929:
                // One table per reference name
                suffix = suffix + "_" + rf.viewName;
                break;
        }
        // For example, table tbtCustomData with customName JobDetails and field 3 under the
        // per-field cases gives "tbtCustomData_JobDetails_F3".
        return suffix;
    }

    // -----------------------------------------------------------------------
    // Child query builder
    // -----------------------------------------------------------------------

    /**
     * Builds the SQL for the child level of {@code parentLevel}, using the group values
     * of {@code groupCursor} for levels 0..parentLevel as literal parameters.
     *
     * @param view        the {@code ReportView} snapshot
     * @param parentLevel the zero-based index of the parent's group-by field
     * @param groupCursor cursor positioned at the parent group row
     * @return the child SQL string
     */
    public static String buildChildQuery(ReportViews.ReportView view, int parentLevel, Cursor groupCursor) {
        // The query at index parentLevel + 1 has one "=?" filter for each of the levels
        // 0..parentLevel. That is why it takes exactly childLevel values.
        int childLevel = parentLevel + 1;
        String[] params = new String[childLevel];

        for (int i = 0; i <= parentLevel; i++) {
            String colName = aliasForField(FieldRegistry.getField(view.groupBy.get(i).value));
            int ci = groupCursor.getColumnIndexOrThrow(colName);
            // A SQL NULL group value is read as null here, and bindParams turns it into IS NULL.
            params[i] = groupCursor.getString(ci);
        }
        return bindParams(view.queries.get(childLevel), params);
    }

    /**
     * Replaces each {@code =?} in {@code sql} with a literal equality or
     * {@code IS NULL} check using the corresponding value from {@code values}.
     * The number of {@code =?} occurrences must equal {@code values.length}.
     * Single quotes in the values are doubled ({@code ''}).
     */
    public static String bindParams(String sql, String[] values) {
        // The -1 limit keeps a trailing empty part, so a statement ending in "=?" still yields
        // placeholders + 1 parts. For example, "a=? AND b=?" gives 3 parts and needs 2 values.
        String[] parts = sql.split("\\=\\?", -1);
        // Any mismatch between value count and placeholder count is rejected here, so no "=?" is
        // left unbound in the output.
        if (values.length != parts.length - 1)
            throw new IllegalArgumentException(
                    "Wrong number of SQL params: param count: " + values.length + ", expected: " + (parts.length - 1));

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            sb.append(parts[i]);
            // A null group value becomes IS NULL because "= NULL" never matches in SQL. Other
            // values are written as quoted literals with single quotes doubled, so O'Hare becomes
            // 'O''Hare'.
            sb.append(values[i] == null ? " IS NULL" : " = '" + values[i].replace("'", "''") + "'");
        }
        sb.append(parts[parts.length - 1]);
        return sb.toString();
    }

    // -----------------------------------------------------------------------
    // Table joins
    // -----------------------------------------------------------------------

    private static String buildJoinOn(String rootTable, TableAlias entry) {
        // A table matching none of the names below gets an empty ON clause.
        String joinCond = "\n        ON  ";
        if("tbtJobs".equals(entry.table))
            joinCond += entry.alias+"._id = " + rootTable + ".tbjiJobId";
        else if("tbtJobItemsJB".equals(entry.alias))
            joinCond += entry.alias+".tbjiJobId = " + rootTable + ".tbjiJobId";
        else if("tbtSyncContactSetup".equals(entry.table))
            joinCond += entry.alias + "._id = ifnull(" + rootTable + "._syncOwnerContactId, 0)";
        else if("tbtCustomData".equals(entry.table)) {
            String entName = entry.alias;
            String sec = entry.customName;
            String subject = rootTable;
            // JobDetails custom data belongs to the job's first item row, not to the root row, so
            // the join goes through tbtJobItemsJB.
            if (sec.equals("JobDetails"))
                subject = "tbtJobItemsJB";
            joinCond += entName + ".tbcdTableId = " + subject + "._id"
                    + "\n        AND " + entName + ".tbcdTableName = 'tbtJobItems'"
                    + "\n        AND " + entName + ".tbcdCustomName = '" + sec + "'";
        } else if("tbtCustomValues".equals(entry.table)) {
            String sec = entry.customName;
            String subject = rootTable;
            if (sec.equals("JobDetails"))
                subject = "tbtJobItemsJB";
            joinCond += entry.alias + ".tbcvOwnerId = ifnull(" + subject + "._syncOwnerContactId, 0)"
                     + "\n        AND " + entry.alias + ".tbcvValueId = tbtCustomData_" + sec + ".F" + entry.fieldNumber
                     + "\n        AND " + entry.alias + ".tbcvCustomName = '" + sec + "'"
                     + "\n        AND " + entry.alias + ".tbcvFieldId = " + entry.fieldNumber;
        }
        else if("tbtContacts".equals(entry.table)) {
            if("JB_WHO_ITEMS".equals(entry.refName)||"JI_WHO_ITEMS".equals(entry.refName))
                joinCond += entry.alias + "._id = " + "tbtTables_" + entry.refName + ".tbtbIntValue";
            else if("JB_CLIENTS".equals(entry.refName))
                joinCond += entry.alias + "._id = " + "tbtXref_" + entry.refName + ".tbxrSlaveId";
        }
        else if("tbtTables".equals(entry.table)) {
            if("JB_WHO_ITEMS".equals(entry.refName) || "JI_WHO_ITEMS".equals(entry.refName)
             ||"JB_TAG_ITEMS".equals(entry.refName) || "JI_TAG_ITEMS".equals(entry.refName))
                joinCond += entry.alias + "._id = " + "tbtXref_" + entry.refName + ".tbxrSlaveId";
        }
        else if("tbtXref".equals(entry.table)) {
            if("JB_WHO_ITEMS".equals(entry.refName))
                joinCond += buildXrefJoinCondition(entry.alias, rootTable, "tbtJobs", "JobItemWho", "tbjiJobId", "tbtTables");
            else if("JI_WHO_ITEMS".equals(entry.refName))
                joinCond += buildXrefJoinCondition(entry.alias, rootTable, "tbtJobItems", "JobItemWho", "_id", "tbtTables");
            else if("JB_TAG_ITEMS".equals(entry.refName))
                joinCond += buildXrefJoinCondition(entry.alias, rootTable, "tbtJobs", "JobItemTags", "tbjiJobId", "tbtTables");
            else if("JI_TAG_ITEMS".equals(entry.refName))
                joinCond += buildXrefJoinCondition(entry.alias, rootTable, "tbtJobItems", "JobItemTags", "_id", "tbtTables");
            else if("JB_CLIENTS".equals(entry.refName))
                joinCond += buildXrefJoinCondition(entry.alias, rootTable, "tbtJobs", null, "tbjiJobId", "tbtContacts");
        }

        return joinCond;
    }

    private static String buildXrefJoinCondition(String ta, String rootTab, String master,
                                                 String sub, String id, String slave) {
        // Master and slave names are fixed literals from the callers. The master id column is
        // qualified with the root table.
        String cond = ta + ".tbxrMasterName = '" + master + "'";
        if (sub != null)
            cond += "\n        AND " + ta + ".tbxrMasterSubName = '" + sub + "'";
        cond += "\n        AND " + ta + ".tbxrMasterId = " + rootTab + "." + id
              + "\n        AND " + ta + ".tbxrSlaveName = '" + slave + "'";

        return cond;
    }

    private static class TableAlias {
        public String table;
        public String alias;
        public String query;

        public String customName;    //For custom tables, identifies internal name
        public int fieldNumber;    //For custom fields, identifies F-number ("F<this>")
        public String refName;

        public TableAlias(String tab, String ta) {
            this(tab, ta, null, null, -1, null);
        }

        public TableAlias(String tab, String disp, String query, FieldRegistry.ReportField rf) {
            this(tab, disp, query, rf.section, rf.index, rf.viewName);
        }

        public TableAlias(String tab, String disp, FieldRegistry.ReportField rf) {
            this(tab, disp, null, rf.section, rf.index, rf.viewName);
        }

        public TableAlias(String tab, String disp, String query, String customName, int fieldNumber, String refName) {

            table = tab;
            alias = disp;
            this.query = query;
            this.customName = customName;
            this.fieldNumber = fieldNumber;
            this.refName = refName;
        }
    }
}
