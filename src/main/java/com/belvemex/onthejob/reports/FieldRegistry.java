/*
 * Maps numeric report field keys to table, column and SQL metadata, and formats field values for
 * reports. A static block registers base ReportField entries in a shared map under their ids. A
 * key packs a base id in its low bits and an occurrence index in its high 32 bits: getField splits
 * a key, and resolveField builds and caches a per-occurrence copy for custom fields. Custom field
 * types, labels and list values come from section definitions, which loadSection loads once per
 * view owner and caches there; formatValue picks a field's effective type through getFieldType
 * before choosing how to render it.
 */
package com.belvemex.onthejob.reports;

import android.content.Context;
import android.text.format.DateUtils;

import com.belvemex.onthejob.items.etbPrefsJobSectionFields;
import com.belvemex.onthejob.items.FieldType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FieldRegistry {

	/**
	 * Holds base fields under their int id widened to long, and custom occurrences under makeKey
	 * keys; resolveField adds entries on first request, so the map grows at run time.
	 */
	private static final Map<Long, ReportField> byId = new HashMap<>();

	/**
	 * Immutable description of one reportable value: source table and column, an optional
	 * subquery, SQL expression and view name, and for custom fields the section and index that
	 * pick a definition. All shorter constructors delegate to the twelve-argument one, passing
	 * null or false for omitted parts.
	 */
	public static class ReportField
	{

		/**
		 * Lookup key in byId; equals baseId for registered fields and, for custom occurrences,
		 * also carries the occurrence in its high 32 bits.
		 */
		public final long key;
		public final int baseId;
		public final FieldType type;
		public final String table;
		public final String column;
		public final String subquery;
		public final String expression;
		public final boolean custom;
		public final String section;
		public final String sectionKey;
		/**
		 * Occurrence number of a custom field, zero for base fields; getSectionFieldType and
		 * getCustomLabel use it as the key into the section's field map.
		 */
		public final int index;
		public final String viewName;
		public final int[] keyColumns;
		public final int[] dependencies;

		public ReportField(int key, FieldType type, String table, String column)
		{
			this(key, type, table, column, null, null, false,
				null, null, null, null, null);
		}

		public ReportField(int key, FieldType type, String table, String column,
						   int[] keyColumns, int[] dependencies)
		{
			this(key, type, table, column, null, null, false,
				 null, null, null, keyColumns, dependencies);
		}

		public ReportField(int key, FieldType type,
			String table, String column,
			boolean custom, String section, String sectionKey)
		{
			this(key, type, table, column, null, null, custom,
				section, sectionKey, null, null, null);
		}

		public ReportField(int key, FieldType type,
								String table, String column,
								boolean custom, String section, String sectionKey, int[] keyColumns, int[] dependencies)
		{
			this(key, type, table, column, null, null, custom,
				section, sectionKey, null, keyColumns, dependencies);
		}

		public ReportField(int key, FieldType type,
			String table, String column,
			String viewName)
		{
			this(key, type, table, column, null, null, false,
							null, null, viewName, null, null);
		}

		public ReportField(int key, FieldType type,
						   String table, String column,
						   String subquery,
						   String viewName)
		{
			this(key, type, table, column, subquery, null, false,
				null, null, viewName, null, null);
		}

		public ReportField(int key, FieldType type,
						   String table, String column,
						   String subquery,
						   String expression,
						   String viewName)
		{
			this(key, type, table, column, subquery, expression, false,
				null, null, viewName, null, null);
		}

		public ReportField(int key, FieldType type,
			String table, String column,
			String subquery,
			String expression,
			boolean custom, String section, String sectionKey,
				String viewName,
				int[] keyColumns, int[] dependencies)
		{
			// A registered field starts with key equal to baseId and index zero; only the copying
			// constructor below gives them distinct values.
			this.key = key;
			this.baseId = key;
			this.type = type;
			this.table = table;
			this.column = column;
			this.subquery = subquery;
			this.expression = expression;
			this.custom = custom;
			this.section = section;
			this.sectionKey = sectionKey;
			this.index = 0;
			this.viewName = viewName;
			this.keyColumns = keyColumns;
			this.dependencies = dependencies;
		}

		/**
		 * Builds the occurrence of base identified by key. Custom bases take the new key and
		 * index, and a column of exactly "F" gets the index appended, so base 512 with index 3
		 * reads column F3 while 513 keeps tbcvValueValue. Non-custom bases keep their own key,
		 * index and column, so the copy matches the base; baseId always points back to the
		 * registered field.
		 */
		public ReportField(ReportField base, long key, int index)
		{
			if (base.custom)
			{
				this.key = key;
				this.index = index;
				column = base.column + ("F".equals(base.column) ? index : "");
			}
			else
			{
				this.key = base.key;
				this.index = base.index;
				this.column = base.column;
			}
			baseId = base.baseId;

			type = base.type;
			table = base.table;
			subquery = base.subquery;
			expression = base.expression;
			custom = base.custom;
			section = base.section;
			sectionKey = base.sectionKey;
			viewName = base.viewName;
			keyColumns = base.keyColumns;
			dependencies = base.dependencies;
		}
	}

	public static ReportField getField(long key)
	{
		return resolveField(getBaseId(key), getOccurrence(key));
	}

	/**
	 * Keeps only the low 16 bits of the magnitude, so bits 16 to 31 are ignored; for 12884902400,
	 * which is makeKey(512, 3), this gives 512.
	 */
	public static int getBaseId(long key)
	{
		return (int)(Math.abs(key) & 0xFFFF);
	}

	/**
	 * Drops the low 32 bits of the magnitude; 12884902400 >> 32 gives 3.
	 */
	public static int getOccurrence(long key)
	{
		return (int)(Math.abs(key) >> 32);
	}

	/**
	 * Non-custom ids return the registered field whatever the index. For custom ids, index 0 makes
	 * a key equal to the id and returns the base entry, and 513 or 769 with -1 or -2 are
	 * redirected by makeKey to registered fields. Any other index gets a copy created on first use
	 * and stored in byId, so later calls return the same instance.
	 */
	public static ReportField resolveField(int id, int lookupIndex)
	{
		ReportField result = byId.get((long)id);

		if (result.custom)
		{
			long key = makeKey(id, lookupIndex);

			ReportField existing = byId.get(key);
			if (existing == null)
			{
				existing = new ReportField(result, key, lookupIndex);

				byId.put(key, existing);
			}
			result = existing;
		}
		return result;
	}

	/**
	 * Returns null for a null value. Types whose ordinal is at or past CUSTOM, and date types when
	 * forFiltering is set, are handled here: dates must be decimal epoch milliseconds, or
	 * Long.valueOf throws, and are shown as a span relative to now, while other types come back
	 * unchanged. All remaining types are formatted by etbPrefsJobSectionFields.formatValue.
	 */
	public static String formatValue(Context context, ReportViews.ReportView view, long key, String val,
									 boolean forFiltering)
	{
		if (val == null)
			return null;

		// Uses the resolved type, so a CUSTOM field is formatted by the type its section
		// definition holds.
		FieldType type = getFieldType(context, view, key);

		String result;
		if (type.ordinal() >= FieldType.CUSTOM.ordinal() ||
			((type == FieldType.DATE || type == FieldType.DATE_TIME) && forFiltering))
		{
			switch (type)
			{
				case DATE:
				case DATE_TIME:
				{
					long timeInMS = Long.valueOf(val);
					result = (String)DateUtils.getRelativeTimeSpanString(timeInMS);
					break;
				}
				default:
					result = val;
					break;
			}
		}
		else
		{
			result = etbPrefsJobSectionFields.formatValue(context, val, type);
		}
		return result;
	}


	/**
	 * fieldIndex is a key into the section's id-to-field map, not a list position.
	 */
	public static com.belvemex.onthejob.items.CustomField getSectionField (Context context, ReportViews.ReportView view, String section, int fieldIndex)
	{
		ReportViews.MappedCustomSection customSection = FieldRegistry.loadSection(context, view, section);

		return customSection.fields.get(fieldIndex);
	}

	public static FieldType getFieldType(Context context, ReportViews.ReportView view, long key)
	{
		ReportField field = getField(key);

		FieldType result = field.type;

		// CUSTOM marks a field whose real type lives in its section definition, looked up by this
		// occurrence's index.
		if (result == FieldType.CUSTOM)
		{
			result = getSectionFieldType(context, view, field.section, field.index);
		}
		return result;
	}

	public static FieldType getSectionFieldType(Context context, ReportViews.ReportView view, String section, int fieldIndex)
	{
		ReportViews.MappedCustomSection customSection = FieldRegistry.loadSection(context,view,  section);
		final com.belvemex.onthejob.items.CustomField field = customSection.fields.get(fieldIndex);
		// The stored type is an ordinal into FieldType, so stored definitions depend on the enum's
		// order.
		return (FieldType.values()[field.type]);
	}


	/**
	 * Returns the label of the first value of a value-list definition, or null when the definition
	 * has another type or no values.
	 */
	public static String getListValue(Context context, ReportViews.ReportView view, String section, int fieldIndex)
	{
		ReportViews.MappedCustomSection customSection = FieldRegistry.loadSection(context, view, section);
		final com.belvemex.onthejob.items.CustomField field = customSection.fields.get(fieldIndex);

		String result = null;

		if ((FieldType.values()[field.type] == FieldType.VALUE_LIST) &&
			(field.values.size() > 0))
		{
			result = field.values.get(0).label;
		}
		return result;
	}

	/**
	 * Non-custom fields yield null; custom ones return the prompt of the section definition keyed
	 * by the occurrence index.
	 */
	public static String getCustomLabel(Context context, ReportViews.ReportView view, long key)
	{
		ReportField field = FieldRegistry.getField(key);
		String result = null;
		if (field.custom)
		{
			ReportViews.MappedCustomSection fields = FieldRegistry.loadSection(context, view, field.section);

			result = fields.fields.get(Integer.valueOf(field.index)).prompt;
		}

		return result;
	}

	/**
	 * Caches each section on the view's owner under its name, so views sharing an owner read a
	 * section once. On a miss the section is read through etbPrefsJobSectionFields.loadSection
	 * with 0L and its fields are indexed by id, a later field with a repeated id replacing an
	 * earlier one.
	 */
	public static ReportViews.MappedCustomSection loadSection(Context context, ReportViews.ReportView view,
															  String sectionName)
	{
		ReportViews.MappedCustomSection result = view.owner.customSections.get(sectionName);

		if (result == null)
		{
			com.belvemex.onthejob.items.FieldSection section = etbPrefsJobSectionFields.loadSection(context, sectionName, 0L);
			result = new ReportViews.MappedCustomSection();
			result.name = sectionName;
			for (com.belvemex.onthejob.items.CustomField field : section.fields)
			{
				result.fields.put(field.id, field);
			}

			view.owner.customSections.put(sectionName, result);
		}

		return result;

	}

	/**
	 * True for base ids 768 through 1023 except 788; the occurrence bits are ignored because only
	 * the base id is tested.
	 */
	public static boolean isJobItemField(long key)
	{
		int id = getBaseId(key);
		return id >= 768 && id <= 1023 && id != 788;

	}

	// The occurrence index goes into the high 32 bits, the base id into the low bits.
	static public long makeKey(int id, int index)
	{
		// Occurrences -1 and -2 of ids 513 and 769 are aliases for registered fields with index 0:
		// 513 maps to 672 or 673, and 769 maps to 928 or 929. Other pairs pass through unchanged,
		// so makeKey(512, 3) is (3 << 32) + 512 = 12884902400.
		switch (id)
		{
			case 513:
			{
				switch (index)
				{
					case -1:
					{
						id = 672;
						index = 0;
						break;
					}
					case -2:
					{
						id = 673;
						index = 0;
					}
				}
				break;
			}
			case 769:
			{
				switch (index)
				{
					case -1:
					{
						id = 928;
						index = 0;
						break;
					}
					case -2:
					{
						id = 929;
						index = 0;
					}
				}
			}
		}
		return (((long)index) << 32) + id;
	}

	static
	{
		List<ReportField> fields = new ArrayList<>();

		// Registers the base fields; custom entries carry a section name and a table, and their
		// occurrences are derived later by resolveField.
		fields.add(new ReportField(1, FieldType.TEXT, null, null));

		fields.add(new ReportField(256, FieldType.CUSTOM,
						"tbtContacts", null, true, null, null));

		fields.add(new ReportField(272, FieldType.TEXT,
			"tbtContacts", "tbcnAndroidDisplayName"));

		// GROUP_JOB ********************

		fields.add(new ReportField(512, FieldType.CUSTOM,
			"tbtCustomData", "F", true, "JobDetails",
								"tbtJobItems", null, new int[]{515, 512}));
		// Lists 515 and its own order field 514 as dependencies, just as 512 lists 515 and itself.
		fields.add(new ReportField(513, FieldType.VALUE_LIST,
			"tbtCustomValues", "tbcvValueValue", true,
									   "JobDetails", "tbtJobItems",
			null, new int[] {515, 514}));
		fields.add(new ReportField(514, FieldType.NUMBER,
			"tbtCustomValues", "tbcvValueOrder", true,
			"JobDetails", "tbtJobItems"));

		// Referenced by the JobDetails dependency arrays; the expression turns a null owner id
		// into 0.
		fields.add(new ReportField(515, FieldType.NUMBER,
			"tbtJobItems", "_syncOwnerContactId",
								null, "ifnull({T}._syncOwnerContactId,0)", null));

		fields.add(new ReportField(528, FieldType.DATE_TIME,
			"tbtJobs", "tbjbCreatedDate"));

		fields.add(new ReportField(531, FieldType.TEXT,
						"tbtJobs", "tbjbTags"));

		// 530 and 529 read the same tbjbOwners column, as BOOLEAN and as TEXT.
		fields.add(new ReportField(530, FieldType.BOOLEAN,
			"tbtJobs", "tbjbOwners"));

		fields.add(new ReportField(529, FieldType.TEXT,
			"tbtJobs", "tbjbOwners"));

		fields.add(new ReportField(532, FieldType.TEXT,
			"tbtJobs", "tbjbDescription"));

		fields.add(new ReportField(534, FieldType.DATE_TIME,
						   "tbtJobs", "vrfjbEventDate"));

		// Reads only the first 64 characters of the description through substr; 788 names 533 as
		// both key column and dependency.
		fields.add(new ReportField(533, FieldType.TEXT,
			"tbtJobs", "tbjbDescription", null, "substr({T}.tbjbDescription, 1, 64)", "64"));

		// Target of makeKey(513, -1); the expression shows <Me> when no contact row is joined and
		// (No Name) when the display name is null.
		fields.add(new ReportField(672, FieldType.TEXT,
			"tbtContacts", "tbcnAndroidDisplayName", null,
			"CASE WHEN {T}._id IS NULL THEN "+
				"'<Me>' ELSE ifnull({T}.tbcnAndroidDisplayName, '(No Name)') END",
								"JB_WHO_ITEMS"));


		// Target of makeKey(513, -2); reads text values from tbtTables rows whose table name is
		// JobItemTags.
		fields.add(new ReportField(673, FieldType.TEXT,
			"tbtTables", "tbtbTextValue",
			"(SELECT * FROM tbtTables WHERE tbtbTableName == 'JobItemTags')",
			"JB_TAG_ITEMS"));

		fields.add(new ReportField(674, FieldType.TEXT,
						"tbtContacts", "tbcnAndroidDisplayName",
						"JB_CLIENTS"));

		// JOB_ITEM ********************

		fields.add(new ReportField(768, FieldType.CUSTOM,
			"tbtCustomData", "F", true, "JobItemDetails",
								"tbtJobItems", null, new int[]{771, 768}));
		// Mirrors 513 for the JobItemDetails section, depending on 771 and the order field 770.
		fields.add(new ReportField(769, FieldType.VALUE_LIST,
			"tbtCustomValues", "tbcvValueValue", true,
						"JobItemDetails", "tbtJobItems",
			null, new int[] {771, 770}));

		fields.add(new ReportField(770, FieldType.NUMBER,
			"tbtCustomValues", "tbcvValueOrder", true,
			"JobItemDetails", "tbtJobItems"));


		// Same expression as 515, referenced by the JobItemDetails dependency arrays.
		fields.add(new ReportField(771, FieldType.NUMBER,
			"tbtJobItems", "_syncOwnerContactId",
								null, "ifnull({T}._syncOwnerContactId,0)", null));

		fields.add(new ReportField(784, FieldType.DATE_TIME,
			"tbtJobItems", "tbjiRecDateCreated"));

		fields.add(new ReportField(785, FieldType.TEXT,
			"tbtContacts", "tbcnAndroidDisplayName"));

		fields.add(new ReportField(786, FieldType.BOOLEAN,
			"tbtJobItems", "tbjiWhoHasMe"));


		fields.add(new ReportField(787, FieldType.TEXT,
						"tbtJobItems", "tbjiTags"));

		// Falls in the job-item range but isJobItemField excludes it.
		fields.add(new ReportField(788, FieldType.NUMBER,
						"tbtJobItems", "tbjiJobId", new int[]{533}, new int[]{533}));

		fields.add(new ReportField(789, FieldType.KEY_LIST,
						   "tbtJobItems", "tbjiItemType"));

		fields.add(new ReportField(790, FieldType.TEXT,
			"tbtJobItems", "tbjiDescription"));

		fields.add(new ReportField(791, FieldType.NUMBER,
			"tbtJobItems", "tbjiSeqNum"));

		fields.add(new ReportField(792, FieldType.NUMBER,
			"tbtJobItems", "tbjiIndentation"));

		// Target of makeKey(769, -1), with the same display expression as 672.
		fields.add(new ReportField(928, FieldType.TEXT,
			"tbtContacts", "tbcnAndroidDisplayName", null,
			"CASE WHEN {T}._id IS NULL THEN "+
				"'<Me>' ELSE ifnull({T}.tbcnAndroidDisplayName, '(No Name)') END",
								"JI_WHO_ITEMS"));

		// Target of makeKey(769, -2), with the same subquery as 673.
		fields.add(new ReportField(929, FieldType.TEXT,
			"tbtTables", "tbtbTextValue",
			"(SELECT * FROM tbtTables WHERE tbtbTableName == 'JobItemTags')",
			"JI_TAG_ITEMS"));

		fields.add(new ReportField(1044, FieldType.BOOLEAN,
						"tbtTasks", "tbtsCompleted"));

		fields.add(new ReportField(1045, FieldType.BOOLEAN,
						"tbtTasks", "vrftsMyItems"));

		// Reads the same tbtsCompleted column as 1044 under a different key.
		fields.add(new ReportField(1296, FieldType.BOOLEAN,
						"tbtTasks", "tbtsCompleted"));

		fields.add( new ReportField(1552, FieldType.TEXT,
						"tbtSyncContactSetup", "tbssContactInitials"));

		// Stores each field under its int key widened to long, the form resolveField looks up; a
		// repeated key would replace the earlier entry.
		for (ReportField field : fields)
		{
			byId.put((long)field.key, field);
		}

	}

}
