/*
 * Holds the static per-column access and editing rules, plus per-table lists of summary columns
 * and syncable columns, all filled by static initializers when the class loads. canAccessWithRule
 * tests one ColumnRule against ownership and sync flags supplied by the caller, and returns true
 * on the first condition that holds. canAccess and isReadOnly look the rule up by column name and
 * hand it to that method, while isAlwaysAllowed reads only the always flag. All three maps are
 * shared static state keyed by exact, case-sensitive column or table names.
 */
package com.belvemex.onthejob.schema;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ColumnRules {
	// make a bitmask form of these ?
	
	static public enum Answer { YES,NO,NA } 
	
	/**
	 * One record of flags per column. Each visibility flag enables one clause of
	 * canAccessWithRule, and flags may be combined: the column is accessible if any enabled clause
	 * holds. A rule with no visibility flag set is never accessible through canAccess.
	 */
	static public class ColumnRule {
		/**
		 * Grants access whatever the other arguments are, and is the only flag that
		 * isAlwaysAllowed reads.
		 */
		boolean always = false;
		boolean whenOwner = false;
		boolean hiddenFromOthers = false;
		boolean hiddenWhenNotOwner = false;
		boolean hiddenWhenNoSync = false;
		boolean visibleForOwner = false;
		boolean visibleForSyncOwner = false;
		boolean hiddenForNonOwner = false;
		
		/**
		 * Read only by isReadOnly; canAccessWithRule ignores it.
		 */
		boolean neverEditable = false;
		String defaultValue = null;
		
		/**
		 * The arguments are positional and in field order. With nine booleans in a row, a swapped
		 * value silently changes a rule, so every entry below must follow this order exactly.
		 */
		public ColumnRule( boolean always,
				boolean whenOwner,
				boolean hiddenFromOthers,
				boolean hiddenWhenNotOwner,
				boolean hiddenWhenNoSync,
				boolean visibleForOwner,
				boolean visibleForSyncOwner,
				boolean hiddenForNonOwner,
				boolean neverEditable,
				String defaultValue
				)
		{
			this.always = always;
			this.whenOwner = whenOwner;
			this.hiddenFromOthers = hiddenFromOthers;
			this.hiddenWhenNotOwner = hiddenWhenNotOwner;
			this.hiddenWhenNoSync = hiddenWhenNoSync;
			this.visibleForOwner = visibleForOwner;
			this.visibleForSyncOwner = visibleForSyncOwner;
			this.hiddenForNonOwner = hiddenForNonOwner;
			this.neverEditable = neverEditable;
			this.defaultValue = defaultValue;
		}
	};
	
	/**
	 * Column name to rule. A column that is not registered is denied by canAccess and counts as
	 * read-only in isReadOnly. A second put with the same name replaces the earlier rule.
	 */
	public static final Map<String, ColumnRule> columnRules  = new TreeMap<String, ColumnRule>();
	static {
		// The sync bookkeeping columns set only the always flag, so canAccess returns true for
		// them under any combination of ownership arguments.
		columnRules.put("_syncDirty", new ColumnRule(true,false,false,false,false,false,false,false,false,null));
		columnRules.put("_syncServerId", new ColumnRule(true,false,false,false,false,false,false,false,false,null));
		columnRules.put("_syncTimeChangedSynced", new ColumnRule(true,false,false,false,false,false,false,false,false,null));
		columnRules.put("_syncCreatorContactId", new ColumnRule(true,false,false,false,false,false,false,false,false,null));
		columnRules.put("_syncOwnerContactId", new ColumnRule(true,false,false,false,false,false,false,false,false,null));
		columnRules.put("_syncValueSynced", new ColumnRule(true,false,false,false,false,false,false,false,false,null));
		columnRules.put("_syncJobRecordUuid", new ColumnRule(true,false,false,false,false,false,false,false,false,null));
		columnRules.put("_syncJobItemRecordUuid", new ColumnRule(true,false,false,false,false,false,false,false,false,null));
		columnRules.put("_syncResourceCreateStatus", new ColumnRule(true,false,false,false,false,false,false,false,false,null));
		columnRules.put("_syncResourceCreateMyId", new ColumnRule(true,false,false,false,false,false,false,false,false,null));

		
		// Sets only hiddenWhenNotOwner. Access needs syncdOwned false, isMine false and
		// amOwnerAnswer NO together.
		columnRules.put("tbtbActive", new ColumnRule(false,false,false,true,false,false,false,false,false,null));
		// Sets always together with neverEditable, so the column is always accessible through
		// canAccess.
		columnRules.put("tbjiHasPictures", new ColumnRule(true,false,false,false,false,false,false,false,true,null));
		columnRules.put("tbjiHasVoice", new ColumnRule(true,false,false,false,false,false,false,false,true,null));
		
		// Sets only hiddenWhenNoSync, so the column is accessible exactly when isSynced is false.
		columnRules.put("tbscAndroidOwnerAccount", new ColumnRule(false,false,false,false,true,false,false,false,false,null));
		// Sets only hiddenForNonOwner, so access needs both isSynced and isMine to be false.
		columnRules.put("tbscEventId", new ColumnRule(false,false,false,false,false,false,false,true,false,null));
		
		// Sets neverEditable but no visibility flag, so every clause in canAccessWithRule fails
		// and canAccess always returns false.
		columnRules.put("tbtsReminderDate", new ColumnRule(false,false,false,false,false,false,false,false,true,null));
		columnRules.put("tbtsReminderAlertState", new ColumnRule(true,false,false,false,false,false,false,false,false,null));
		
		columnRules.put("tbcmStatus", new ColumnRule(false,false,false,false,true,false,false,false,false,null));
		columnRules.put("tbcmViewed", new ColumnRule(true,false,false,false,false,false,false,false,false,null));
		columnRules.put("tbcmViewedTime", new ColumnRule(true,false,false,false,false,false,false,false,false,null));
		columnRules.put("tbcmAlertState", new ColumnRule(true,false,false,false,false,false,false,false,false,null));
		
		columnRules.put("_syncViewedSynced", new ColumnRule(true,false,false,false,false,false,false,false,false,null));
		
		/* contacts */
		columnRules.put("tbcnActive", new ColumnRule(false,false,false,true,false,false,false,false,false,null));
		columnRules.put("tbcnAndroidId", new ColumnRule(true,false,false,false,false,false,false,false,true,null));
		columnRules.put("tbcnAndroidSourceId", new ColumnRule(false,false,false,false,false,false,false,true,false,null));
		columnRules.put("tbcnIsSyncedContact", new ColumnRule(false,false,false,false,false,false,false,true,false,null));
		columnRules.put("tbcnAndroidAccountName", new ColumnRule(false,false,false,false,true,false,false,false,false,null));
		columnRules.put("tbcnAndroidAccountType", new ColumnRule(false,false,false,false,true,false,false,false,false,null));
		columnRules.put("tbcnAndroidDataVersion", new ColumnRule(true,false,false,false,false,false,false,false,false,null));
		columnRules.put("tbcnAndroidDataHashKey", new ColumnRule(false,false,false,false,true,false,false,false,false,null));
		// Example: with isMine false and isSynced false, the hiddenForNonOwner clause grants
		// access. With isMine true, amOwnerAnswer NO and iOwnSyncd true, visibleForOwner grants
		// it. With isMine true, isSynced true and amOwnerAnswer YES, both clauses fail and the
		// result is false.
		columnRules.put("tbcnAndroidDisplayName", new ColumnRule(false,false,false,false,false,true,false,true,true,null));
		
		// Sets only hiddenFromOthers, so the column is accessible whenever syncdOwned is false.
		columnRules.put("tbcnSyncActive", new ColumnRule(false,false,true,false,false,false,false,false,false,null));
		columnRules.put("tbcnSyncContactGroupId", new ColumnRule(false,false,true,false,false,false,false,false,false,null));
		
		// events
		columnRules.put("tbevActive", new ColumnRule(true,false,false,false,false,false,false,false,true,null));
		columnRules.put("tbevAndroidId", new ColumnRule(true,false,false,false,false,false,false,false,true,null));
		
		// Access is granted either when the row is synced, mine, amOwnerAnswer is NO and iOwnSyncd
		// is true, or when the row is neither synced nor mine.
		columnRules.put("tbevAndroidSyncKey", new ColumnRule(false,false,false,false,false,false,true,true,false,null));
		columnRules.put("tbevAndroidLocalKey", new ColumnRule(false,false,false,false,false,false,true,true,false,null));
		
		// Accessible when unsynced, or when mine with amOwnerAnswer NO and iOwnSyncd true.
		columnRules.put("tbevAndroidAccount", new ColumnRule(false,false,false,false,true,true,false,false,false,null));
		columnRules.put("tbevAndroidAccountType", new ColumnRule(false,false,false,false,true,true,false,false,false,null));
		
		columnRules.put("tbevAndroidTitle", new ColumnRule(false,false,false,false,false,false,false,false,true,null));
		columnRules.put("tbevAndroidLocation", new ColumnRule(false,false,false,false,false,false,false,false,true,null));
		columnRules.put("tbevAndroidTimezone", new ColumnRule(false,false,false,false,false,false,false,true,true,null));
		
		columnRules.put("tbevDisplayTitle", new ColumnRule(false,false,false,false,false,false,false,false,true,null));
		columnRules.put("tbevDisplayWhere", new ColumnRule(false,false,false,false,false,false,false,false,true,null));
		
		// misc
		columnRules.put("tbntHasVoiceNotes", new ColumnRule(true,false,false,false,false,false,false,false,true,null));
		columnRules.put("tblcSourceId1", new ColumnRule(true,false,false,false,false,false,false,false,false,null));
		columnRules.put("tblcSourceId2", new ColumnRule(true,false,false,false,false,false,false,false,false,null));
		columnRules.put("tbssSyncedTransId", new ColumnRule(true,false,false,false,false,false,false,false,false,null));
		columnRules.put("tbssSyncReadControl", new ColumnRule(true,false,false,false,false,false,false,false,false,null));
		columnRules.put("tbflCloudLocalStatus", new ColumnRule(true,false,false,false,false,false,false,false,false,null));
		
		// The only registered entry whose defaultValue is not null.
		columnRules.put("tbcnAndroidLookupKey", new ColumnRule(false,false,false,false,true,true,false,false,false,""));  // default value ''
		columnRules.put("tbcnDisplayName", new ColumnRule(false,false,false,false, false, true, false, true, true, null));
		columnRules.put("tbcnSyncContactRawId", new ColumnRule(true,false,false,false,false,false,false,false,true,null)); 
		columnRules.put("tbcnSyncContactRawSourceId", new ColumnRule(false,false,false,false,false,false,false,true,true,null));
		
		columnRules.put("tbjbSyncedOwners", new ColumnRule(true,false,false,false,false,false,false,false,false,null));
		
		columnRules.put("_syncServerJobId", new ColumnRule(true,false,false,false,false,false,false,false,false,null));
		columnRules.put("_syncServerJobItemId", new ColumnRule(true,false,false,false,false,false,false,false,false,null));
		
	}
	
	/**
	 * Table name to column list. The lists come from Arrays.asList, so they are fixed-size and add
	 * or remove throws UnsupportedOperationException. As a HashMap, it iterates tables in no
	 * specified order.
	 */
	public static final Map<String, List<String> > summaryColumns = new HashMap<String, List<String> >(); // list of summary columns
	/**
	 * Built the same way as summaryColumns: fixed-size lists keyed by table name.
	 */
	public static final Map<String, List<String> > syncColumns = new HashMap<String, List<String> >(); // list of syncable columns
	
	/* use this to add and sync Company fields */
	static {
	
		// The static blocks run in source order at class load. Putting an existing table key again
		// would replace its list rather than extend it.
		syncColumns.put("tbtCompanies",  Arrays.asList(
			"tbcoName" , "tbcoDocDetails" , "tbcoPaperSize"					
		));
	}
	
	/* used to add and sync Xref fields */
	static {
		syncColumns.put("tbtXref",  Arrays.asList(
			"tbxrMasterName" , "tbxrMasterId" , "tbxrMasterSubName" , "tbxrSlaveName" , "tbxrSlaveId" , "tbxrSlaveSubName" , "tbxrSlaveType"
		));
	}
	
	/* used to add and sync Tables fields */
	static {
		syncColumns.put("tbtTables",  Arrays.asList(
			"tbtbTableName", "tbtbTextValue", "tbtbIntValue", "tbtbActive"					
		));
	}
	
	/* use this to add and sync Job fields */
	static {
		// The summary and sync lists for tbtJobs are identical, so a new job column shared by both
		// must be added to each list.
		summaryColumns.put( "tbtJobs", Arrays.asList(
				"tbjbDescription" , "tbjbHasVoiceNotes" , "tbjbStatusMajor" , "tbjbStatusMinor"		
		));
		
		syncColumns.put("tbtJobs",  Arrays.asList(
			"tbjbDescription" , "tbjbHasVoiceNotes" , "tbjbStatusMajor" , "tbjbStatusMinor"	
		));
	}
	
	/* use this to add and sync Job Item automatic fields */
	static {
		// Every summary column listed here also appears in the sync list for tbtJobItems below.
		summaryColumns.put( "tbtJobItems", Arrays.asList(
				"tbjiItemType" , "tbjiTitle" , "tbjiDescription" , "tbjiUnits" , "tbjiCostUnit" , "tbjiChargeUnit"
		));
		
		syncColumns.put("tbtJobItems",  Arrays.asList(
				"tbjiJobId" , "tbjiItemType" , "tbjiSeqNum" , "tbjiIndentation", "tbjiTitle" , "tbjiDescription" , "tbjiHasVoice" , "tbjiHasPictures" , "tbjiWho" ,
				"tbjiTags" , "tbjiUnits" , "tbjiCostUnit" , "tbjiChargeUnit"		
		));
		
	}
	
	/* use this to add and sync Schedule automatic fields */
	static {
		summaryColumns.put( "tbtSchedule", Arrays.asList(
				"tbscPlannedStartDate" , "tbscPlannedStartAllDay" , "tbscPlannedFinishDate" , "tbscPlannedFinishAllDay" ,
				"tbscActualStartDate" , "tbscActualStartAllDay" , "tbscActualFinishDate" , "tbscActualFinishAllDay" 
		));
		
		syncColumns.put("tbtSchedule",  Arrays.asList(
			"tbscPlannedStartDate" , "tbscPlannedStartAllDay" , "tbscPlannedFinishDate" , "tbscPlannedFinishAllDay" ,
			"tbscActualStartDate" , "tbscActualStartAllDay" , "tbscActualFinishDate" , "tbscActualFinishAllDay" ,
			"tbscTimezone" , "tbscEventId" , "tbscAndroidOwnerAccount"			
		));
	}
	
	/* use this to add and sync Task automatic fields */
	static {
		summaryColumns.put( "tbtTasks", Arrays.asList(
				"tbtsCompleted" , "tbtsDescription" , "tbtsPriority" , "tbtsDueDate", "tbtsNotes"
		));
		
		syncColumns.put("tbtTasks",  Arrays.asList(
			"tbtsJobId" , "tbtsJobItemId", "tbtsCompleted" , "tbtsDescription" , "tbtsPriority" , "tbtsDueDate" , "tbtsDueAllDay" , "tbscDueTimezone" ,
			"tbtsReminderMinutes" , "tbtsNotes"	
		));
	}
	
	/* use this to add and sync Time automatic fields */
	static {
		// The total columns listed for tbtNumbers summaries do not appear in its sync list, so the
		// two lists are independent.
		summaryColumns.put( "tbtNumbers", Arrays.asList(
				"tbnmDurationCostTotal" , "tbnmDurationChargeTotal" , "tbnmCostTotal" , "tbnmChargeTotal"	
		));	
		
		syncColumns.put("tbtNumbers",  Arrays.asList(
			"tbnmJobId" , "tbnmJobItemId" , "tbnmDescription" , "tbnmStartDayJulian" , "tbnmStartDate" , "tbnmStartAllDay" , "tbnmFinishDate" , "tbnmTimezone" ,
			"tbnmDuration" , "tbnmDurationCostUnit" , "tbnmDurationChargeUnit" , "tbnmStartCount" , "tbnmFinishCount" , 
			"tbnmUnits" , "tbnmCostUnit" , "tbnmChargeUnit" , "tbnmWhoCount" 			
		));		
	}
	
	/* use this to sync Chat Group fields */
	static {		
		syncColumns.put("tbtChatGroups",  Arrays.asList(
			"tbcgName" , "tbcgMembers" , "tbcgAdmins"			
		));
	}
	
	/* use this to sync Chat Message fields */
	static {		
		syncColumns.put("tbtChatMessages",  Arrays.asList(
			"tbcmText" , "tbcmExtraInfo" , "tbcmStatus"		
		));
	}
	
	/* use this to add and sync Contact fields */
	static {	
		// Of these, tbcnAndroidDataHashKey and tbcnSyncActive also carry access rules in
		// columnRules.
		syncColumns.put("tbtContacts",  Arrays.asList(
			"tbcnAndroidData" , "tbcnAndroidDataHashKey",
			"tbcnSyncActive" , "tbcnSyncEmail"		
		));	
	}
	
	/* use this to add and sync Event fields */
	static {
		summaryColumns.put( "tbtEvents", Arrays.asList(
				"tbevAndroidDtstart" , "tbevAndroidDtend" , "tbevAndroidDuration" , "tbevAndroidRrule"	
		));
		
		syncColumns.put("tbtEvents",  Arrays.asList(
			"tbevAndroidSyncKey" , "tbevAndroidDtstart" , "tbevAndroidDtend" , "tbevAndroidDuration", "tbevAndroidAllDay" , "tbevAndroidRrule"		
		));
	}
	
	/* use this to sync Notes */
	static {
		summaryColumns.put( "tbtNotes", Arrays.asList(
				"tbntTextNote"
		));
		
		syncColumns.put("tbtNotes",  Arrays.asList(
				"tbntTextNote"		
		));
	}
	
	/* use this to sync Locations */
	static {
		syncColumns.put("tbtLocations",  Arrays.asList(
				"tblcType" , "tblcSourceName" , "tblcSourceId1" , "tblcSourceId2" , "tblcName" , "tblcStreet" , "tblcNeighborhood" , "tblcCity" , "tblcState" , "tblcCountry", "tblcPhone"
		));
	}
	
	/* use this to sync File uploads */
	static {
		syncColumns.put("tbtFiles",  Arrays.asList(
				"tbflDataType" , "tbflFileName" , "tbflFileSize" , "tbflFileDate" , "tbflFileMd5" , "tbflCloudType" , "tbflCloudKey", "tbflCloudStatus", "tbflThumbnail", "tbflSearchableText"
		));
	}
	
	/* use this to sync Properties */
	static {
		syncColumns.put("tbtProperties",  Arrays.asList(
				"tbprKey" , "tbprValue"
		));
	}
	
	/* use this to add and sync Contact Goups fields */
	static {
		syncColumns.put("tbtSyncContactGroups",  Arrays.asList(
	        "tbsgName" , "tbsgReceiveActive" , "tbsgSendActive" , "tbsgCanView" , "tbsgCanEdit" , "tbsgCanFinancials", "tbsgActive"    
		));
	}
	
	/* use this to add and sync Contact Goup Setup fields */
	static {
		syncColumns.put("tbtSyncContactSetup",  Arrays.asList(
	        "tbssContactId" , "tbssSyncActive" , "tbssContactEmail" , "tbssContactInitials" , 
	        "tbssContactGroupId" ,  
	        "tbssReceiveActive" , "tbssSendActive" , "tbssCanView" , "tbssCanEdit" , "tbssCanFinancials" ,
	        "tbssActive"		
		));
	}
	
	/**
	 * Passes a null rule, so the registered rule for the column is used and unknown columns yield
	 * false.
	 */
	public static boolean canAccess( String column, Answer amOwnerAnswer, boolean isMine, boolean iOwnSyncd, boolean syncdOwned, boolean isSynced )
	{
		return canAccessWithRule(column, amOwnerAnswer, isMine, iOwnSyncd, syncdOwned, isSynced, null);
	}
	
	/**
	 * A non-null columnRule is used as given and column is not looked up, which lets callers test
	 * a rule that is not registered.
	 */
	public static boolean canAccessWithRule( String column, Answer amOwnerAnswer, boolean isMine, boolean iOwnSyncd, boolean syncdOwned, boolean isSynced, ColumnRule columnRule)
	{
		// fall back to the registered rule when none is passed in
		if( columnRule == null ) columnRule = columnRules.get(column);
		
		// Clauses are tried in order and the first one that holds returns true. Because each one
		// returns true, the order changes nothing about the result, only which test is reached
		// first.
		if( columnRule == null ) return false;
		else if( columnRule.always ) return true;
		else if( columnRule.whenOwner && isMine ) return true;
		else if( columnRule.hiddenFromOthers && !syncdOwned ) return true;
		else if( columnRule.hiddenWhenNoSync && !isSynced ) return true;
		else if( columnRule.hiddenWhenNotOwner && !syncdOwned && !isMine && amOwnerAnswer == Answer.NO ) return true;
		else if( columnRule.visibleForOwner && isMine && amOwnerAnswer == Answer.NO && iOwnSyncd) return true;
		else if( columnRule.visibleForSyncOwner && isSynced && isMine && amOwnerAnswer == Answer.NO && iOwnSyncd) return true;
		else if( columnRule.hiddenForNonOwner && !isSynced && !isMine ) return true;
		else return false;
	}
	
	/**
	 * Reports only the always flag and ignores every other flag. An unknown column yields false.
	 */
	public static boolean isAlwaysAllowed( String column )
	{
		ColumnRule columnRule = columnRules.get(column);
		if( columnRule == null )
			return false;
		else return columnRule.always;
	}
	
	/**
	 * Looks up the rule, treats an unregistered column as read-only, and otherwise hands the
	 * looked-up rule to canAccessWithRule with the caller's flags in the positions written below
	 * and negates the answer.
	 */
	public static boolean isReadOnly( String column, Answer amOwnerAnswer, boolean isMine, boolean iAmOwnSyncd )
	{
		ColumnRule columnRule = columnRules.get(column);
		if( columnRule == null)
			return true;
		if( columnRule.neverEditable )
			return false;
		else return !canAccessWithRule(column, amOwnerAnswer, false, true, isMine, iAmOwnSyncd , columnRule);
	}
	
}
