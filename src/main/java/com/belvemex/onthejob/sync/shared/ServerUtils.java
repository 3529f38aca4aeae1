/*
 * Decides whether a row update is chat-related from its table name and, for some tables, from a
 * party-type column. That column is looked up by name in updCols and read at the same index in
 * updVals.
 */
package com.belvemex.onthejob.sync.shared;

import com.belvemex.onthejob.schema.SchemaConstants;

import java.util.List;

public class ServerUtils {

	public static boolean isChatRecord(String tableName, List<String> updCols, List<String> updVals) {
		if ("tbtChatGroups".equals(tableName) ||
				"tbtChatMessages".equals(tableName) ) {
			return true;
		}
		if ("tbtFiles".equals(tableName)) {
			// updCols and updVals must line up by index. tbflChatPartyType is tried first, then
			// tbdlChatPartyType.
			int ctIdx = updCols.indexOf("tbflChatPartyType");
			if (ctIdx<0)
				ctIdx = updCols.indexOf("tbdlChatPartyType");
			// A file row counts as chat only when the found party-type value is neither null nor
			// empty.
			if (ctIdx>=0 && !ServerStringUtils.isEmpty(updVals.get(ctIdx))) {
				return true;
			}
		}
		return false;
	}

	public static boolean isPureChatRecord(String tableName, List<String> updCols, List<String> updVals) {
		if ("tbtChatGroups".equals(tableName) ) {
			return true;
		}
		if ("tbtChatMessages".equals(tableName) ||
				"tbtFiles".equals(tableName) ) {
			// Three party-type column names are tried in order, and the first one present is used.
			int ctIdx = updCols.indexOf("tbcmPartyType");
			if (ctIdx<0)
				ctIdx = updCols.indexOf("tbflChatPartyType");
			if (ctIdx<0)
				ctIdx = updCols.indexOf("tbdlChatPartyType");
			if (ctIdx<0)
				return false;
			// The ordinal is compared as its decimal text, so only an exact string match counts as
			// pure chat.
			if ((""+SchemaConstants.listKindGroupOrdinal).equals(updVals.get(ctIdx)))
				return true;
		}
		return false;
	}
}
