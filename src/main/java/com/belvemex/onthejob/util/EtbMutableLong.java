/*
 * Wraps a long that a callee can change in place. Static helpers copy between lists of these
 * holders and lists of Long, and compare the two kinds of list.
 */
package com.belvemex.onthejob.util;

import java.util.ArrayList;

public final class EtbMutableLong {
	public long value;
	public EtbMutableLong(long value) {
		this.value = value;
	}

	/**
	 * Copies the current values, so later changes to the holders do not alter the returned list.
	 */
	public static ArrayList<Long> copyArrayToLongs(ArrayList<EtbMutableLong> mutableArray) {
		ArrayList<Long> result  = new ArrayList<Long>(mutableArray.size());
		for (EtbMutableLong l : mutableArray) {
			result.add(new Long(l.value));
		}
		return result;
	}
    /**
     * Results go only into the passed list. If null is passed, the new list made here is not
     * returned, so callers must pass a list.
     */
    public static void createArrayFromLongsWithLimit(ArrayList<EtbMutableLong> mutableArray, ArrayList<Long> sourceArray, Long limit) {
    	if (mutableArray==null) {
    		mutableArray = new ArrayList<EtbMutableLong>();
    	} else {
    		mutableArray.clear();
    	}
		for (Long l : sourceArray) {
			// Copying stops at the first null or the first value equal to limit, and that value is
			// excluded. For example, [5, 7, 9] with limit 7 gives [5].
			if (l==null || (limit != null && l.longValue()==limit.longValue())) {
				break;
			}
			mutableArray.add(l==null? null : new EtbMutableLong(l.longValue()));
		}
	}
	
    /**
     * null-safe comparison of ArrayList<EtbMutableLong> and ArrayList<Long>
     */
	public static boolean arraysEqual(ArrayList<EtbMutableLong> a, ArrayList<Long> b) {
		if (a==null && b==null) {
			return true;
		} else if (a==null || b==null) {
			return false;
		}
		// After the size check, elements are compared pairwise. A null matches only null, and
		// other values compare as primitive longs.
		if (a.size() != b.size()) {
			return false;
		}
		for (int i=0; i<a.size(); i++) {
			EtbMutableLong l =  a.get(i);
			Long ll = b.get(i);
			if (l==null && ll==null) {
				continue;
			} else if (l==null || ll==null) {
				return false;
			} else if (l.value != ll.longValue()) {
				return false;
			}
		}
		return true;
	}

}
