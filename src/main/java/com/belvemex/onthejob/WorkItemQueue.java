/*
 * Persists per-queue lists of work items in SharedPreferences and hands them out in priority
 * order. Each queue is one string under "key_work_" plus its id, holding items as
 * "queueId:priority:id:param1:running" joined with ";". addWorkItem() enqueues or reactivates an
 * item, takeNextWorkItem() marks the highest-priority item running and returns it while leaving it
 * stored, and finishWorkItem() then removes it. Every load, change and save runs under one static
 * lock, so calls within the process do not interleave. Loading the class first calls
 * etbApplication.initialize().
 */
package com.belvemex.onthejob;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

@RequiresApi(api = 26)
public class WorkItemQueue {
	private static final Object		lock = new Object();
	
	private static final void initialize() {
		etbApplication.initialize();
	}
	
	static{
		initialize();
	}
	
	public static class WorkItem implements Comparable {
		
		final String separator = ":";
		
		int queueId;
		int priority;
		int id;
		long param1 = 0;
		boolean running = false;
		
		
		@Override
		public int compareTo(Object another) {
			return comparePriority((WorkItem) another);
		}

		WorkItem(int queueId, int priority, int id, long param1) {
			this.queueId = queueId;
			this.priority = priority;
			this.id = id;
			this.param1 = param1;
		}
		/**
		 * Reads the five ":" fields in serialize() order, e.g. "2:5:17:300:1" gives queue 2,
		 * priority 5, id 17, param1 300, running. A null or blank string leaves id 0, which
		 * isValid() rejects.
		 */
		WorkItem(String s) {
			if (s != null && s.trim().length() > 0) {
				String[] fields = s.split(separator);
				this.queueId = Integer.valueOf(fields[0]);
				this.priority = Integer.valueOf(fields[1]);
				this.id = Integer.valueOf(fields[2]);
				this.param1 = Long.valueOf(fields[3]);
				this.running = "1".equals(fields[4]);
			}
		}
		
		// Higher priority sorts first
		public int comparePriority (WorkItem another) {
			// For priorities 5 and 1 this returns -4 when this is 5, so 5 sorts before 1; equal
			// priorities keep stored order because Collections.sort is stable.
			return another.priority - this.priority;
		}
		
		@Override
		public boolean equals(Object another) {
			// Identity is id plus param1 only; queueId, priority and running are ignored, and
			// hashCode() uses the same two fields.
			return another != null && another instanceof WorkItem && this.id == ((WorkItem) another).id &&
					this.param1 == ((WorkItem) another).param1;
		}
		
		@Override
		public int hashCode() {
			return (this.id + separator + this.param1).hashCode();
		}
		
		public  boolean isValid() {
			return this.id > 0;
		}
		
		public String serialize() {
			String s = this.queueId + separator +
					this.priority + separator +
					this.id + separator +
					this.param1 + separator +
					(this.running ? "1" : "0");
			return s;
		}
	}
	
	private static class WorkItemList {
		final String separator = ";";
		
		ArrayList<WorkItem> items = new ArrayList<>();
		
		/**
		 * Parts that parse to an id of 0 or less are dropped.
		 */
		WorkItemList(String serializedList) {
			if (serializedList != null && serializedList.trim().length() > 0) {
				String[] list = serializedList.split(separator);
				for(String s : list) {
					WorkItem item = new WorkItem(s);
					if (item.isValid()) {
						items.add(item);
					}
				}
			}
		}
		
		public void sortItems() {
			Collections.sort(items);
		}
		
		public String serialize() {
			String s = "";
			for(WorkItem item : this.items) {
				if (s.length() > 0) {
					s += separator;
				}
				s += item.serialize();
			}
			return s;
		}
	}
	


	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(
				"com.belvemex.onthejob_scheduled_job_preferences", Context.MODE_MULTI_PROCESS);
	}

	private static WorkItemList loadQueue(Context context, int queueId) {
		SharedPreferences preferences = WorkItemQueue.getPrefs(context);
		String serializedList = preferences.getString("key_work_" + queueId, null);

		return new WorkItemList(serializedList);
	}

	private static void saveQueue(Context context, WorkItemList itemList, int queueId) {
		SharedPreferences preferences = WorkItemQueue.getPrefs(context);

		// An empty list removes the key instead of storing an empty string; commit() writes
		// synchronously before the lock is released.
		if (itemList == null || itemList.items.size() == 0) {
			preferences.edit().remove("key_work_" + queueId).commit();
		} else {
			String serializedList = itemList.serialize();
			preferences.edit().putString("key_work_" + queueId, serializedList).commit();
		}
	}

	/**
	 * Matches existing items by id alone, not param1. Returns true whenever workItem is not null,
	 * because the queue then holds either the found item or the added one.
	 */
	public static boolean addWorkItem(Context context, WorkItem workItem) {
		boolean hasItems = false;
		Log.e("etbAsyncTaskQueue", "addWorkItem(): workItem.id: " + workItem.id);
		if (workItem != null) {
			synchronized (lock) {
				int queueId = workItem.queueId;
				WorkItemList itemList = loadQueue(context, queueId);
				
				WorkItem item = null;
				for(WorkItem anItem : itemList.items) {
					if (anItem.id == workItem.id) {
						item = anItem;
						break;
					}
				}

				if (item == null) {
					Log.e("etbAsyncTaskQueue", "addWorkItem(): Adding new item");

					itemList.items.add(workItem);
					saveQueue(context, itemList, queueId);
				} else if (item.running) {
					Log.e("etbAsyncTaskQueue", "addWorkItem(): Item queued already and is running: Reactivating.");
					// Clearing running makes the item eligible again and stops a finishWorkItem()
					// for the earlier run from removing it.
					item.running = false;
					saveQueue(context, itemList, queueId);
				} else {
					// Nothing is saved here, so the queued copy keeps its old param1 and priority.
					Log.e("etbAsyncTaskQueue", "addWorkItem(): Item queued and active already");
				}
				
				hasItems = itemList.items.size() > 0;
			}
		}
		Log.e("etbAsyncTaskQueue", "addWorkItem(): hasItems: " + hasItems);

		return hasItems;
	}
	
	public static WorkItem takeNextWorkItem(Context context, int queueId) {
		WorkItem workItem = null;
		Log.e("etbAsyncTaskQueue", "getNextWorkItemToRun()");
		
		synchronized (lock) {
			try {
				WorkItemList itemList = loadQueue(context, queueId);

				if (itemList.items.size() == 0) {
					workItem = null;
				} else {
					// The sorted order is saved as well; the first item is returned whether or not
					// it is already marked running.
					itemList.sortItems();
					workItem = itemList.items.get(0);
					workItem.running = true;
					saveQueue(context, itemList, queueId);
					Log.e("etbAsyncTaskQueue", "getNextWorkItemToRun(): Got item id: " + workItem.id);
				}
			} catch(Exception e) {
				// Any failure, such as a malformed stored field, returns null and leaves the
				// stored queue as it was.
				Log.e("etbAsyncTaskQueue", "getNextWorkItemToRun(): Exception getting queued item");
				e.printStackTrace();
				workItem = null;
			}
		}
		
		return workItem;
	}
	
	public static void finishWorkItem(Context context, WorkItem workItem) {
		Log.e("etbAsyncTaskQueue", "finishedWorkItem()");
		synchronized (lock) {
			int queueId = workItem.queueId;

			WorkItemList itemList = loadQueue(context, queueId);
			for(WorkItem item : itemList.items) {
				Log.e("etbAsyncTaskQueue", "finishedWorkItem(): item.id: " + item.id + "   item.lParam1: " + item.param1 + "   item.isRunning: " + item.running);
				// Only a running match is removed, so an item reactivated by addWorkItem after it
				// was taken stays queued.
				if (item.equals(workItem) && item.running) {
					itemList.items.remove(item);
					saveQueue(context, itemList, queueId);
					Log.e("etbAsyncTaskQueue", "finishedWorkItem(): Removed item id: " + item.id);
					// Leaving the loop right after remove() avoids iterating over the changed
					// list.
					break;
				}
			}
		}
	}
}
