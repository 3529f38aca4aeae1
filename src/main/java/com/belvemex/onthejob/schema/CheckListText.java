/*
 * Handles text that may embed check lists, each stored as a block between START_MARKER and
 * END_MARKER. CheckList parses a block, or plain lines, into CheckItems kept by id in order and
 * serializes them back; each CheckItem carries its current text and flags plus a base copy that
 * snapshot, commitChanges and clearChanges move. renderCheckBoxes rewrites every block in a text,
 * while mergeCheckLists pairs each remote block with a local one and, through mergeItem, unionKeys
 * and mergeItems, keeps remote items changed since their base and local ones otherwise.
 * toDisplayText and toPlainText produce readable forms.
 */
package com.belvemex.onthejob.schema;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class CheckListText {

    /**
     * Swaps the internal bullet strings for the display bullet chars plus a space; text must not
     * be null.
     */
    public static String toDisplayText(String text) {
        return text.replace(CheckList.CHECKED_BULLET, "" + CheckList.CHECKED_BULLET_CHAR + " ")
                .replace(CheckList.UNCHECKED_BULLET, "" + CheckList.UNCHECKED_BULLET_CHAR + " ");
    }

    /**
     * Repackages text by snapshotting existing check lists or removing their deleted items.
     * Moves non check list text found outside of check lists as is.
     *
     * @return repackaged check list text
     */
    public static String renderCheckBoxes(String text, boolean resetBaseLevels, boolean removeDeletedItems) {
        if (text == null)
            return null;

        // Text between blocks is copied verbatim and each complete block is replaced;
        // prevCheckListEnd is the index of the last character already handled, so the next copy
        // starts just after it.
        StringBuilder processedText = new StringBuilder();
        boolean done = false;
        int prevCheckListEnd = -1;

        int checkListStart = text.indexOf(CheckList.START_MARKER);
        while (checkListStart >= 0 && !done) {
            // A block at index 0 has no text before it, so nothing is copied.
            if (checkListStart > 0) {
                processedText.append(text.substring(prevCheckListEnd + 1, checkListStart));
                prevCheckListEnd = checkListStart -1;
            }

            int checkListEnd = text.indexOf(CheckList.END_MARKER, checkListStart +1);
            // A start marker with no later end marker stops the loop; the rest of the text from
            // prevCheckListEnd + 1, that marker included, is copied unchanged after the loop.
            if (checkListEnd > checkListStart) {
                String checkListBlock = text.substring(checkListStart, checkListEnd +1);
                CheckList checkList = CheckList.parse(checkListBlock);
                if (checkList != null) {
                    // removeDeletedItems takes priority; resetBaseLevels only matters in the
                    // snapshot branch.
                    if (removeDeletedItems)
                        checkList.removeDeleted();
                    else
                        checkList.snapshot(resetBaseLevels);

                    String serialized = checkList.serialize();
                    // serialize returns null for a list with no items, so such a block is dropped;
                    // a list neither in check mode nor holding a checked item comes back as plain
                    // lines without markup.
                    if (serialized != null)
                        processedText.append(serialized);
                } else {
                    processedText.append(checkListBlock);
                }
                prevCheckListEnd = checkListEnd;
            } else {
                done = true;
            }

            checkListStart = text.indexOf(CheckList.START_MARKER, checkListEnd +1);
        }

        // Example: for "ab", a block at indexes 2 to 6, then "cd", the loop copies "ab", replaces
        // the block and sets prevCheckListEnd to 6, and this step copies "cd".
        if (prevCheckListEnd + 1 < text.length()) {
            processedText.append(text.substring(prevCheckListEnd + 1));
        }

        return processedText.toString();
    }

    /**
     * Unencoded text parses as one item per line, so any non-blank plain text counts; an encoded
     * block whose items all fail to parse does not.
     */
    public static boolean isCheckListText(String text) {
        if (text == null || text.trim().length() == 0)
            return false;

        CheckList checkList = CheckList.parse(text);
        if (checkList == null) {
            return false;
        } else {
            return checkList.hasItems();
        }
    }

    /**
     * Keeps the remote text's layout and non-list text; only remote blocks whose local counterpart
     * differs are replaced by a merge. Null on either side, or identical texts, return remoteText
     * unchanged.
     */
    public static String mergeCheckLists(String localText, String remoteText, boolean shouldSnapshot) {
        if (localText == null || remoteText == null || equalStrings(localText, remoteText))
            return remoteText;

        StringBuilder mergedText = new StringBuilder();
        boolean done = false;
        int prevCheckListEnd = -1;

        int checkListStart = remoteText.indexOf(CheckList.START_MARKER);
        while (checkListStart >= 0 && !done) {
            if (checkListStart > 0) {
                mergedText.append(remoteText.substring(prevCheckListEnd + 1, checkListStart));
                prevCheckListEnd = checkListStart -1;
            }

            int checkListEnd = remoteText.indexOf(CheckList.END_MARKER, checkListStart +1);
            if (checkListEnd > checkListStart) {
                String remoteCheckList = remoteText.substring(checkListStart, checkListEnd +1);

                String mergedCheckList = remoteCheckList;
                // Locate the matching local check list by the character preceding its start marker
                String prevChar = checkListStart > 0 ? remoteText.substring(checkListStart -1, checkListStart) : "";
                String notSnapshotted = prevChar + CheckList.START_MARKER;
                int notSnapshottedStart = notSnapshotted.length();
                // The first local occurrence of that key is taken; a block at the very start of
                // the remote text uses the marker alone as key. For key "x" plus START_MARKER
                // found at 10, the key length is 2 and the local block is read from index 11, the
                // marker itself, through its END_MARKER.
                int snapshotStart = localText.indexOf(notSnapshotted);
                if (snapshotStart >= 0) {
                    int snapshotIdEnd = localText.indexOf(CheckList.END_MARKER, notSnapshottedStart + snapshotStart);
                    if (snapshotIdEnd > snapshotStart) {
                        String localCheckList = localText.substring(snapshotStart + notSnapshottedStart -1, snapshotIdEnd +1);
                        // Identical blocks skip mergeItem and keep the remote copy.
                        if (!equalStrings(localCheckList, remoteCheckList)) {
                            mergedCheckList = mergeItem(localCheckList, remoteCheckList, shouldSnapshot);
                        }
                    }
                }

                mergedText.append(mergedCheckList);

                prevCheckListEnd = checkListEnd;
            } else {
                done = true;
            }

            checkListStart = remoteText.indexOf(CheckList.START_MARKER, checkListEnd +1);
        }

        if (prevCheckListEnd + 1 < remoteText.length()) {
            mergedText.append(remoteText.substring(prevCheckListEnd + 1));
        }

        return mergedText.toString();
    }

    /**
     * Returns the remote list whenever it is unparsable or empty, equal to the local list, or
     * already built on every local item's base state, and the local list when it is built on every
     * remote item's base state. Otherwise the two lists are merged item by item.
     */
    private static String mergeItem(String localItem, String remoteItem, boolean shouldSnapshot) {
        CheckListText.CheckList localCheckList = CheckListText.CheckList.parse(localItem);
        CheckListText.CheckList remoteCheckList = CheckListText.CheckList.parse(remoteItem);
        if (    localCheckList == null ||
                remoteCheckList == null  ||
                !localCheckList.hasItems() ||
                !remoteCheckList.hasItems() ||
                remoteCheckList.sameAs(localCheckList) ||
                remoteCheckList.containsAllOf(localCheckList)) {
            return remoteItem;
        } else if (localCheckList.containsAllOf(remoteCheckList)) {
            // The local list wins here but still takes the remote checkListMode.
            localCheckList.checkListMode = remoteCheckList.checkListMode;
            return localCheckList.serialize();
        }
        else {
            // Neither list contains the other, so items are combined per key in the order
            // unionKeys gives.
            remoteCheckList.items = mergeItems(localCheckList, remoteCheckList,
                                               unionKeys(localCheckList, remoteCheckList), shouldSnapshot);

            return remoteCheckList.serialize();
        }
    }

    /**
     * Starts from the remote order and inserts each local-only id right after the id that precedes
     * it locally. Local a, b, c with remote a, c give a, b, c; local x, y with remote z give x, y,
     * z, since x goes first and y follows x.
     */
    private static ArrayList<String> unionKeys(CheckListText.CheckList localCheckList, CheckListText.CheckList remoteCheckList) {
        ArrayList<String> localKeys = new ArrayList<String>(localCheckList.items.keySet());
        ArrayList<String> remoteKeys = new ArrayList<String>(remoteCheckList.items.keySet());

        for(int i = 0; i < localKeys.size(); i++) {
            String itemId = localKeys.get(i);
            if (!remoteKeys.contains(itemId)) {
                // New item, add at its local position
                if (i == 0) {
                    // First item, so insert in beginning of list
                    remoteKeys.add(0, itemId);
                } else {
                    // Insert after previous key from local list (or at beginning if it is missing)
                    int anchor = Math.max(0, remoteKeys.indexOf(localKeys.get(i -1)) +1);
                    remoteKeys.add(anchor, itemId);
                }
            }
        }

        return remoteKeys;
    }

    /**
     * For each key the remote item is used when the local list lacks it or when it differs from
     * its own base in text, checked or deleted; otherwise the local item is used. Keys come from
     * both lists, so a key missing remotely always has a local item.
     */
    private static LinkedHashMap<String, CheckItem> mergeItems(
            CheckList localCheckList,
            CheckList remoteCheckList,
            ArrayList<String> keys,
            boolean shouldSnapshot) {
        LinkedHashMap<String, CheckItem> mergedItems = new LinkedHashMap<String, CheckItem>();

        for(String key : keys) {
            CheckItem localItem = localCheckList.items.get(key);
            CheckItem remoteItem = remoteCheckList.items.get(key);

            // Use remote item if it has been modified
            if (remoteItem !=null && (localItem == null ||
                    !equalStrings(remoteItem.text, remoteItem.baseText) ||
                    remoteItem.checked != remoteItem.baseChecked ||
                    remoteItem.deleted != remoteItem.baseDeleted)) {
                // Reset base level of changes since this is the new remote state
                if (shouldSnapshot) {
                    remoteItem.commitChanges(true);
                }
                mergedItems.put(key, remoteItem);
            } else {
                mergedItems.put(key, localItem);
            }
        }

        return mergedItems;
    }

    /**
     * Null-safe equality: two nulls are equal, one null is not.
     */
    public static boolean equalStrings(String string1, String string2) {
        return string1 == null ? string2 == null : string1.equals(string2);
    }

    /**
     * Items kept in order and keyed by itemId; checkListMode makes serialize show bullets and
     * always keep the markup.
     */
    public static class CheckList {

        public static char CHECKED_BULLET_CHAR = (char) 0x2611;
        public static char UNCHECKED_BULLET_CHAR  = (char) 0x2610;

        public static String CHECKED_BULLET = String.valueOf((char) 0xfff1);
        public static String UNCHECKED_BULLET  = String.valueOf((char) 0xfff0);

        public static String START_MARKER = String.valueOf((char)0xf810);
        public static String END_MARKER = String.valueOf((char)0xf818);

        public static String ITEM_SEPARATOR = String.valueOf((char)0xf812);
        public static String PART_SEPARATOR = String.valueOf((char)0xf813);

        public static String NOT_SNAPSHOTTED_MARKER = String.valueOf((char)0xffff);

        public boolean checkListMode;
        public LinkedHashMap<String, CheckItem> items = new LinkedHashMap<String, CheckItem>();

        /**
         * Fills a missing id. An id already present replaces the earlier item but keeps that
         * item's place in the order, as LinkedHashMap does on re-insertion.
         */
        public void addItem(CheckItem item) {
            if (item.itemId == null)
                item.itemId = IdGenerator.newId();

            items.put(item.itemId, item);
        }

        /**
         * The markup form is START_MARKER, the mode digit, PART_SEPARATOR, the display text
         * wrapped in NOT_SNAPSHOTTED_MARKER, PART_SEPARATOR, every item including deleted ones
         * joined by ITEM_SEPARATOR, and END_MARKER. The display text lists only non-deleted items,
         * one per line, with a bullet in check mode.
         */
        public String serialize() {
            if (items.size() > 0) {
                StringBuilder checkListName = new StringBuilder();

                for (CheckItem item : items.values()) {
                    if (!item.deleted) {
                        if (checkListName.length() > 0) checkListName.append("\n");
                        if (checkListMode) checkListName.append(item.checked ? CHECKED_BULLET : UNCHECKED_BULLET).append(" ");
                        checkListName.append(item.text == null ? "" : item.text);
                    }
                }

                // Outside check mode with nothing checked only the display lines are returned, so
                // item ids, base state and deleted items are not kept.
                if (checkListMode) {
                    // Always serialize check list markup in check list mode
                }  else if (hasCheckedItem()) {
                    // This is not a check list marked up text, so must have checked items to render it as a checklist
                } else {
                    // Render check list without markup
                    return checkListName.toString();
                }

                StringBuilder itemsText = new StringBuilder();
                for(CheckItem item : items.values()) {
                    if (itemsText.length() > 0) itemsText.append(ITEM_SEPARATOR);
                    itemsText.append(item.serialize());
                }

                return  START_MARKER +
                        (checkListMode ? "1" : "0") + PART_SEPARATOR +
                        NOT_SNAPSHOTTED_MARKER + checkListName.toString() + NOT_SNAPSHOTTED_MARKER + PART_SEPARATOR +
                        itemsText.toString() +
                        END_MARKER;
            }

            return null;
        }

        /**
         * Returns null only for null or empty input. NOT_SNAPSHOTTED_MARKER is stripped first; an
         * encoded block must then split into exactly three parts (mode, display text, items), and
         * the display text part is not used. Items that fail CheckItem.parse are skipped.
         */
        public static CheckList parse(String itemsText) {
            if (itemsText == null || itemsText.length() <= 0)
                return null;
            itemsText = itemsText.replace(NOT_SNAPSHOTTED_MARKER, "");

            CheckList checkList = null;
            if (isEncoded(itemsText)) {
                String[] nameAndItemsText = itemsText.substring(1, itemsText.length() -1) // Strip encoding tags
                        .split(PART_SEPARATOR, -1);
                if (nameAndItemsText.length == 3) {
                    checkList = new CheckList();
                    checkList.checkListMode = "1".equals(nameAndItemsText[0]);

                    String[] splitItems = nameAndItemsText[2].split(ITEM_SEPARATOR, -1);
                    for(String encodedItem : splitItems) {
                        CheckItem item = CheckItem.parse(encodedItem);
                        if (item != null) {
                            checkList.addItem(item);
                        }
                    }
                }
            }
            if (checkList == null) {
                // No CheckData found, so turn string into items as plain text
                checkList = new CheckList();
                checkList.checkListMode = false;

                // Used for unencoded text or a wrong part count: every line, empty ones included
                // since split with -1 keeps trailing empties, becomes an unchecked item with a
                // fresh id, so "a\n\nb" gives three items.
                String[] splitItems = itemsText.split("\n", -1);
                for (String text : splitItems) {
                    CheckItem item = new CheckItem();
                    item.text = text;
                    checkList.addItem(item);
                }
            }

            return checkList;
        }

        private boolean hasCheckedItem() {
            for(CheckItem item : items.values()) {
                if (item.checked && !item.deleted)
                    return true;
            }

            return false;
        }

        /**
         * Compares the first and last chars with the same values as START_MARKER and END_MARKER;
         * text shorter than two chars never counts as encoded.
         */
        public static boolean isEncoded(String itemsText) {
            return itemsText != null && itemsText.length() >= 2 &&
                   itemsText.charAt(0) == (char)0xf810 &&
                   itemsText.charAt(itemsText.length() -1) == (char)0xf818;
        }

        /**
         * Keeps non-deleted items in order and clears their change tracking, so their base fields
         * drop to null and false and synced to false.
         */
        private void removeDeleted() {
            LinkedHashMap<String, CheckItem> newItems = new LinkedHashMap<String, CheckItem>();
            for (CheckItem item : items.values()) {
                if (!item.deleted) {
                    item.clearChanges();
                    newItems.put(item.itemId, item);
                }
            }
            this.items = newItems;
        }

        /**
         * Makes each item's current state its base; with resetBaseLevel true each item is also
         * marked synced.
         */
        public void snapshot(boolean resetBaseLevel) {
            for (CheckItem item : items.values()) {
                item.commitChanges(resetBaseLevel);
            }
        }

        public boolean hasItems() {
            return items.size() > 0;
        }

        /**
         * Compares mode, size and items pairwise in order by id, text, checked and deleted only;
         * base fields and synced are ignored, and the same items in another order do not match.
         */
        public boolean sameAs(CheckList checkList) {
            if (this == checkList)
                return true;
            if (this.checkListMode != checkList.checkListMode)
                return false;
            if (this.items.size() != checkList.items.size())
                return false;

            ArrayList<CheckItem> localItemsList = new ArrayList<CheckItem>(items.values());
            ArrayList<CheckItem> remoteItemsList = new ArrayList<CheckItem>(checkList.items.values());
            for (int i=0; i < items.size(); i++) {
                CheckItem localItem = localItemsList.get(i);
                CheckItem remoteItem = remoteItemsList.get(i);
                if (!localItem.sameAs(remoteItem))
                    return false;
            }

            return true;
        }

        /**
         * True when every item of the other list has an item here with the same id whose base
         * equals the other's current state, so this list was built on top of the other. An item
         * unchecked there, with base unchecked here but now checked, matches. An empty other list
         * always passes.
         */
        public boolean containsAllOf(CheckList checkList) {
            for (CheckItem remoteItem : checkList.items.values()) {
                CheckItem localItem = this.items.get(remoteItem.itemId);
                if (localItem == null || !localItem.matchesBase(remoteItem))
                    return false;
            }
            return true;
        }

        /**
         * Non-deleted item texts, one per line, without bullets; null only for null or empty
         * input.
         */
        public static String toPlainText(String itemsText) {
            CheckList checkList = CheckList.parse(itemsText);
            if (checkList == null)
                return null;

            StringBuilder checkListName = new StringBuilder();

            for (CheckItem item : checkList.items.values()) {
                if (!item.deleted) {
                    if (checkListName.length() > 0)
                        checkListName.append("\n");
                    checkListName.append(item.text == null ? "" : item.text);
                }
            }

            return checkListName.toString();
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("\nCheckListData: -------------------------------------------------------------\n");
            sb.append("     isCheckList: ").append(checkListMode).append("\n");
            sb.append("     Item count: ").append(items.size()).append("\n");
            if (items.size() > 0) {
                sb.append("     Items:\n");
                for (CheckItem item : items.values()) {
                    if (item == null)
                        sb.append("     Item is null");
                    else
                        sb.append("     ").append(item.toString());
                    sb.append("\n");
                }
            }
            sb.append("CheckListData ends: --------------------------------------------------------");

            return sb.toString();
        }
    }

    /**
     * Current text and flags plus base copies of text, checked and deleted; a difference between
     * the two is what mergeItems treats as a remote change. Each new item gets an id at
     * construction.
     */
    public static class CheckItem {
        public int position;
        public String itemId = IdGenerator.newId();
        public String text;
        public boolean checked;
        public boolean deleted;
        public boolean synced;

        public String baseText;
        public boolean baseChecked;
        public boolean baseDeleted;

        /**
         * Writes id, text, base text and flags, each shifted by shiftChars and joined by the
         * 0xf811 delimiter; null text and base text become empty, so they parse back as empty
         * strings, not null.
         */
        public String serialize() {
            if (itemId == null)
                itemId = IdGenerator.newId();

            int checkedBit = (1 << 0);
            int deletedBit = (1 << 1);
            int syncedBit = (1 << 2);
            int baseCheckedBit = (1 << 4);
            int baseDeletedBit = (1 << 5);

            // Bit 8 is always set, so the flags number is never empty; checked plus baseChecked
            // gives 256 + 1 + 16 = 273.
            int flags = 1 << 8;
            if (checked)
                flags |= checkedBit;
            if (deleted)
                flags |= deletedBit;
            if (synced)
                flags |= syncedBit;
            if (baseChecked)
                flags |= baseCheckedBit;
            if (baseDeleted)
                flags |= baseDeletedBit;

            String delimiter = String.valueOf((char)0xf811);

            return shiftChars(itemId, true) + delimiter +
                   shiftChars(text == null ? "" : text, true) + delimiter +
                   shiftChars(baseText == null ? "" : baseText, true) + delimiter +
                   shiftChars("" + flags, true);
        }

        /**
         * Needs exactly four parts, otherwise returns null. A flags part that does not shift back
         * to digits throws NumberFormatException.
         */
        public static CheckItem parse(String text) {
            if (text != null) {
                String[] parts = text.split(String.valueOf((char)0xf811), -1);

                if (parts.length == 4) {
                    CheckItem item = new CheckItem();
                    item.itemId = shiftChars(parts[0], false);
                    if (item.itemId == null) {
                        item.itemId = IdGenerator.newId();
                    }
                    item.text = shiftChars(parts[1], false);
                    item.baseText = shiftChars(parts[2], false);

                    int flags = Integer.valueOf(shiftChars(parts[3], false));
                    item.checked = (flags & (1 << 0)) != 0;
                    item.deleted = (flags & (1 << 1)) != 0;
                    item.synced = (flags & (1 << 2)) != 0;
                    item.baseChecked = (flags & (1 << 4)) != 0;
                    item.baseDeleted = (flags & (1 << 5)) != 0;

                    return item;
                }
            }
            return null;
        }

        /**
         * Resets deleted, synced and the base fields but leaves text and checked as they are.
         */
        public void clearChanges() {
            deleted = false;
            synced = false;

            baseChecked = false;
            baseText = null;
            baseDeleted = false;
        }

        /**
         * Copies the current text and flags into the base; true also sets synced to true, and
         * false leaves synced alone.
         */
        public void commitChanges(boolean resetSyncedFlag) {
            baseChecked = this.checked;
            baseText = this.text;
            baseDeleted = this.deleted;

            if (resetSyncedFlag) {
                this.synced = true;
            }
        }

        /**
         * Adds or subtracts 127 from every char; the char cast wraps modulo 65536, so subtracting
         * exactly undoes adding for any char, e.g. 'a' (97) becomes 224 and back. Null and empty
         * strings are returned unchanged.
         */
        private static String shiftChars(String text, boolean add) {
            if (text == null || text.length() == 0)
                return text;
            char[] chars = text.toCharArray();
            for(int i = 0; i < chars.length; i++) {
                chars[i] = (char)(add ? chars[i] + 127 : chars[i] - 127);
            }
            return new String(chars);
        }

        public boolean sameAs(CheckItem checkItem) {
            return equalStrings(this.itemId, checkItem.itemId) &&
                   this.checked == checkItem.checked &&
                   equalStrings(this.text, checkItem.text) &&
                   this.deleted == checkItem.deleted;
        }

        /**
         * For a deleted item only its base deleted flag is compared with the other's deleted flag;
         * otherwise base checked, base text and base deleted must all equal the other's current
         * values.
         */
        public boolean matchesBase(CheckItem checkItem) {
            return this.deleted ? this.baseDeleted == checkItem.deleted
                    : (this.baseChecked == checkItem.checked &&
                       equalStrings(this.baseText, checkItem.text) &&
                       this.baseDeleted == checkItem.deleted);
        }

        /**
         * Debug line showing the flags, which fields differ from their base, and the text.
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("isChecked: ").append(checked).append(checked ? " " : "")
              .append("   isSynced: ").append(synced).append(synced ? " " : "")
              .append("   isDeleted: ").append(deleted).append(deleted ? " " : "")
              .append("   textChanged: ").append(!equalStrings(text, baseText)).append(!equalStrings(text, baseText) ? " " : "")
              .append("   checkedChanged: ").append(checked != baseChecked).append(checked != baseChecked ? " " : "")
              .append("   deletedChanged: ").append(deleted != baseDeleted).append(deleted != baseDeleted ? " " : "")
              .append("   text: ").append(text);

            return sb.toString();
        }
    }
}
