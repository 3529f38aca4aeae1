/*
 * Shared schema constants: kind enums with their ordinals cached as ints, a map from each table
 * name to the prefix its column names use, and fixed lists of names. Every member is static and
 * filled when the class loads.
 */
package com.belvemex.onthejob.schema;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;



public class SchemaConstants
{

	static public enum ListKind { GROUP, JOB_ITEM };
	static public enum ContactKind { CONTACT, GROUP };
	
	/**
	 * A fixed-size list from Arrays.asList; its elements can be replaced with set but it cannot
	 * grow or shrink.
	 */
	static public List<String> ignoredFields = Arrays.asList("tbjiTitle", "tbtsDescription");
	
	static public final List featureNames = Arrays.asList("Manage","Contact","Job","Location","Event","Note","ActionNote","sms","mms","Chat", "Time","Task","Schedule","Finance","Items","Prefs","Help")	;
	static public final Long unsetId = 0L;
	static public final Long unsetIdCopy = 0L;
	
	static public final List<String> googleDomains = Arrays.asList( "gmail.com", "googlemail.com" );
	
	/**
	 * The prefixes match the column names in ColumnRules; for example, tbtJobs maps to tbjb, as in
	 * tbjbDescription.
	 */
	static final public Map<String, String> tableAbbreviations = new HashMap<String, String>();
	static {
		// table name to column prefix
		tableAbbreviations.put("tbtCompanies", "tbco");
		tableAbbreviations.put("tbtXref", "tbxr");
		tableAbbreviations.put("tbtTables", "tbtb");
		tableAbbreviations.put("tbtJobs", "tbjb");
		tableAbbreviations.put("tbtJobItems", "tbji");
		tableAbbreviations.put("tbtSchedule", "tbsc");
		tableAbbreviations.put("tbtTasks", "tbts");
		tableAbbreviations.put("tbtNumbers", "tbnm");
		tableAbbreviations.put("tbtChatGroups", "tbcg");
		tableAbbreviations.put("tbtChatMessages", "tbcm");
		tableAbbreviations.put("tbtContacts", "tbcn");
		tableAbbreviations.put("tbtEvents", "tbev");
		tableAbbreviations.put("tbtNotes", "tbnt");
		tableAbbreviations.put("tbtLocations", "tblc");
		tableAbbreviations.put("tbtFiles", "tbfl");
		tableAbbreviations.put("tbtSyncContactGroups", "tbsg");
		tableAbbreviations.put("tbtSyncContactSetup", "tbss");
		tableAbbreviations.put("tbtProperties", "tbpr");
		tableAbbreviations.put("tbtSyncDeleted", "tbdl");
		tableAbbreviations.put("tbtSyncLog", "tbsl");
		tableAbbreviations.put("tbtSyncLogDisplay", "tbsd");
		tableAbbreviations.put("tbtSms", "tbms");			
	}
	
	/**
	 * Ordinals follow the declaration order of the enum constants, giving CONTACT 0 and GROUP 1,
	 * so reordering the constants changes these values.
	 */
	static public final int contactKindContactOrdinal = ContactKind.CONTACT.ordinal();
	static public final int contactKindGroupOrdinal = ContactKind.GROUP.ordinal();
	static public final int listKindGroupOrdinal = ListKind.GROUP.ordinal();
	static public final int listKindJobItemOrdinal = ListKind.JOB_ITEM.ordinal();
	
	static public final String[] extraFieldNames = {"JobItemWho"};
	
}
