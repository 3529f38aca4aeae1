package com.belvemex.onthejob.items;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemIndentInfo;
import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.ContextMenu2;
import com.belvemex.onthejob.CurrencyFormat;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.SyncDatabase;
import com.belvemex.onthejob.JobItemStatusDialog;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbMissedCalls;
import com.belvemex.onthejob.etbMoveJobItem;
import com.belvemex.onthejob.etbScheduleAsDialog;
import com.belvemex.onthejob.etbTaskAsDialog;
import com.belvemex.onthejob.reports.ReportViews;
import com.belvemex.onthejob.view.checklistview.models.CheckListView;
import com.belvemex.onthejob.view.etbCamera;
import com.belvemex.onthejob.view.etbFiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class StripJobTreeAdapter extends BaseAdapter
{
	/**
	 * Compile-time switches for extra logging; with both false the Log calls guarded by them are
	 * skipped.
	 */
	private static final Boolean debugLogging = false;
	private static final Boolean timingLogging = false;
	private AppCompatActivity activity;
	private LayoutInflater inflater;
	private boolean allowEdit;
	private boolean filtered;
	private boolean compactOnly;
	private boolean draggable;
	/**
	 * Obtained from JobQueries in the constructor and used for every query and position update in
	 * this adapter.
	 */
	private SQLiteDatabase database = null;
	/**
	 * Null until setContext runs or a saved state restores it; loadData and saveState unbox it, so
	 * one of those must happen first.
	 */
	private Long jobId;
	/**
	 * Used only to delay opening the item editor by 200 ms after an add-item menu choice.
	 */
	private Handler handler = new Handler();
	/**
	 * One end of a schedule: the time in milliseconds, whether it is all-day (the time of day is
	 * then not shown) and whether it is actual, which picks the text colour in getView.
	 */
	private class DateRange
   {
      long  timeMillis  = 0;
      boolean  allDay      = false;
      boolean  actual      = false;
   }

	/**
	 * A schedule attached to a job item, read from tbtSchedule in loadData; getView shows one
	 * sub-row per entry in schedule view.
	 */
	private class ScheduleRow
   {
      Long        scheduleId     = 0L;
      DateRange 			startRange		= new DateRange();
      DateRange			finishRange		= new DateRange();
      String        who            = null;
   }

   /**
    * A reminder or note attached to a job item. isOpen is false when tbtsCompleted is 2 and
    * completed is true when it is 1; the same object is set as the sub-row and checkbox tag, so a
    * checkbox tap updates it in place.
    */
   private class TaskRow
   {
      Long        taskId         = 0L;
      int         taskType       = 0;
      boolean     isOpen         = false;
      boolean     completed      = false;
      String      description    = null;
      String      who            = null;
      String      tags           = null;
      int         priority       = 0;
      Time        dueTime        = new Time();
   }


	/**
	 * One row of tbtJobItems. seqNum fixes the order and indent the depth; an item's subtree is
	 * the run of items right after it with a larger indent. It sorts by seqNum, so
	 * Collections.sort after a move puts the tree back in order.
	 */
	public class JobItem implements Comparable
	{
      public Long itemId = 0L;
      public long seqNum = 0;
      public int indent = 0;
      public int itemType = 0;
      public String description = null;
      public String stageName = null;
      public String statusText = null;
      public boolean highPriority = false;

      public boolean topPriority = false;
      public String who = null;
      public String tags = null;
      public boolean isStage = false;
      public boolean hasVoice = false;
      public boolean hasPictures = false;
      public boolean hasFiles = false;
      public boolean hasTimesheet = false;

		/**
		 * units, costTotal and chargeTotal are this row's own values; the subtotal fields are
		 * filled by computeSubtotals and include the whole subtree.
		 */
		public int units = 0;
		public long costTotal = 0;
		public long chargeTotal = 0;
		public long subtotalCost = 0;
		public long subtotalCharge = 0;

		/**
		 * Filled in loadData from tbtSchedule and tbtTasks; tasks of type 100 go to notes, every
		 * other type to tasks.
		 */
		public List<ScheduleRow> schedules = new ArrayList<>();
		public List<TaskRow> tasks = new ArrayList<>();
		public List<TaskRow> notes = new ArrayList<>();

		/**
		 * hasChildren is set by markParents, expanded is the user's collapse state and isVisible
		 * is set by prepareVisibleList or loadVisibleList.
		 */
		public boolean hasChildren = false;
		public boolean expanded = true;
		public boolean isVisible = false;

		@Override
		public int compareTo(Object o1)
		{
			// The cast means comparing with anything other than a JobItem throws
			// ClassCastException.
			return compareBySeqNum((JobItem) o1);
		}

		public int compareBySeqNum(JobItem other)
		{
			return Long.valueOf(seqNum).compareTo(other.seqNum);
		}


	}

	/**
	 * Every loaded item in seqNum order. Indexes into this list are what visibleRows, movingPos
	 * and itemIndexById store, so a sort or reload invalidates them until the visible list is
	 * rebuilt.
	 */
	private ArrayList<JobItem> items = new ArrayList<>();

	/**
	 * Sums returned by computeSubtotals; endIndex is the last items index of the level that was
	 * summed, letting the caller skip past that subtree.
	 */
	class Totals
	{
		long totalCost = 0;
		long totalCharge = 0;
		int endIndex = 0;
	}

	/**
	 * The tag is the visible position set in getView. On the first collapse after all-expanded
	 * mode, each item's expanded flag is reset to whether it has children, so the mode becomes
	 * explicit per-item state before the one item is collapsed.
	 */
	View.OnClickListener collapseClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (allExpanded)
			{
				for (JobItem i : items)
				{
					i.expanded = i.hasChildren;
				}
				allExpanded = false;
			}

			int pos = (int)v.getTag();
			// Turns the visible position into an index in items.
			int p = visibleRows.get(pos).visibleIndex;
			items.get(p).expanded = false;
			prepareVisibleList();
			notifyDataChanged();
		}
	};

	/**
	 * Leaving groups-only mode first walks the list backwards so a group stays expanded only when
	 * a deeper group lies below it. For G1(indent 1), G2(indent 2), L(indent 3): L gives false, G2
	 * sets maxIndent to 2 and gets false because 2 is not below 2, G1 gets true because 1 is below
	 * 2. The tapped item is then expanded.
	 */
	View.OnClickListener expandClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (groupsOnly)
			{
				int maxIndent = 0;
				for (int p = items.size() - 1; p >= 0; p --)
				{
					StripJobTreeAdapter.JobItem item = items.get(p);
					if (item.itemType == JOB_ITEM_TYPE_GROUP && item.indent > maxIndent)
					{
						maxIndent = item.indent;
					}
					item.expanded = item.hasChildren && item.indent < maxIndent;
					if (item.indent < maxIndent)
						maxIndent = item.indent;
				}
				groupsOnly = false;
			}
			int pos = (int)v.getTag();
			int p = visibleRows.get(pos).visibleIndex;
			items.get(p).expanded = true;
			prepareVisibleList();
			notifyDataChanged();
		}
	};

	/**
	 * The tag is the schedule id set in getView; the schedule opens in the dialog-style schedule
	 * activity.
	 */
	View.OnClickListener scheduleClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(activity, etbScheduleAsDialog.class);
			Long id = (Long)v.getTag();
			intent.putExtra("etb_extra_schedule_id", id);
			intent.putExtra("etb_extra_context_job_what_list", true);
			activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			activity.startActivity(intent);
		}
	};

	/**
	 * Long-press on a schedule sub-row offers deletion through the row context menu.
	 */
	View.OnLongClickListener scheduleLongClick = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			showScheduleMenu((Long)v.getTag());
			return true;
		}
	};


	/**
	 * The tag is the TaskRow; call-type tasks open the missed-calls screen, others the task
	 * dialog.
	 */
	View.OnClickListener taskClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = null;
			TaskRow row = (TaskRow)v.getTag();
			// Task types 1 and 2 are calls
			if (row.taskType == 1 || row.taskType == 2)
			{
				intent = new Intent(activity, etbMissedCalls.class);
				intent.putExtra("etb_extra_task_id", row.taskId);
			}
			else
			{
				intent = new Intent(activity, etbTaskAsDialog.class);
				intent.putExtra("etb_extra_task_id", row.taskId);
				intent.putExtra("etb_extra_context_job_what_list", true);
			}

			activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			activity.startActivity(intent);
		}
	};

	View.OnLongClickListener taskLongClick = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			TaskRow row = (TaskRow)v.getTag();
			showReminderMenu(row.taskId.longValue());
			return true;
		}
	};

	/**
	 * The checkbox has already toggled itself when onClick runs, so when editing is off the check
	 * is flipped back and a hint is shown instead of saving.
	 */
	View.OnClickListener taskCheckClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (! isEditingNow())
			{
				CheckBox chk = (CheckBox)v;
				chk.setChecked(! chk.isChecked());
				Toast.makeText(activity, "To change, tap the edit button first.", Toast.LENGTH_SHORT).show();
				return;
			}

			TaskRow row = (TaskRow)v.getTag();
			// Stores the checkbox state as 1 or 0 in tbtsCompleted through SyncDatabase so the
			// change is also marked for sync.
			String selection = "_id = " + row.taskId;
			ContentValues values = new ContentValues();
			values.put("tbtsCompleted", ((CheckBox)v).isChecked() ? 1 : 0);
			SyncDatabase.updateSynced(activity, database, "tbtTasks", values, selection, null);
			// The row flag is toggled rather than read from the checkbox; it stays in step because
			// the checkbox was set from this flag in getView.
			row.completed = ! row.completed;
			// Recording the id keeps the row on screen even when completed rows are hidden, since
			// getView skips a completed row only when its id is not in the matching map.
			if (row.taskType == TASK_TYPE_NOTE)
				noteCompletion.put(row.taskId, row.completed);
			else
				reminderCompletion.put(row.taskId, row.completed);
			notifyDataChanged();
		}
	};

	/**
	 * Opens the task dialog for a note, passing its task type as well as its id.
	 */
	View.OnClickListener noteClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = null;
			TaskRow row = (TaskRow)v.getTag();
			intent = new Intent(activity, etbTaskAsDialog.class);
			intent.putExtra("etb_extra_task_id", row.taskId);
			intent.putExtra("etb_extra_context_job_what_list", true);
			intent.putExtra("etb_extra_task_type", row.taskType);

			activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			activity.startActivity(intent);
		}
	};

	/**
	 * Long-press on a note offers deletion through the row context menu.
	 */
	View.OnLongClickListener noteLongClick = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			TaskRow row = (TaskRow)v.getTag();
			showNoteMenu(row.taskId.longValue());
			return true;
		}
	};

	View.OnClickListener finishMoveClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			exitMoveMode();
		}
	};

	/**
	 * Moves the selected item or subtree above the visible row just over it. A visible position
	 * below 1 means the row is either at the top or hidden, and both cases sound the error tone.
	 */
	View.OnClickListener moveUpClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (! checkItemSelected())
				return;

			int visPos = findVisiblePosition(movingPos);
			if (visPos < 1)
			{
				playErrorTone();
				return;
			}

			// The new predecessor is the last hidden descendant of the row two places above
			int itemBefore = -1;
			// With visPos 1 the block goes first and itemBefore stays -1, so rangeStart becomes
			// the lower bound.
			if (visPos != 1)
			{
				int p = visibleRows.get(visPos - 2).visibleIndex;
				int indent = items.get(p).indent;
				// Skips the hidden descendants of the row two places up, so the block lands after
				// that row's whole collapsed subtree rather than inside it.
				while (items.get(p + 1).indent > indent && ! items.get(p + 1).isVisible)
				{
					p ++;
				}
				itemBefore = p;
			}

			long lowerLimit;
			if (itemBefore < 0)
				lowerLimit = rangeStart;
			else
				lowerLimit = items.get(itemBefore).seqNum;

			int itemAfter = itemBefore + 1;
			long upperLimit = items.get(itemAfter).seqNum;
			// The gap is split into movingCount + 1 steps. With bounds 100 and 200 and three
			// moving items, skipNum is 25 and the items get 125, 150 and 175.
			long skipNum = (upperLimit - lowerLimit) / (movingCount + 1);
			// When the spacing check fails, renumberItems is called and the bounds and step are
			// read again from the current sequence numbers.
			if (lowerLimit + movingCount * skipNum >= upperLimit)
			{
				renumberItems();

				if (itemBefore < 0)
					lowerLimit = rangeStart;
				else
					lowerLimit = items.get(itemBefore).seqNum;
				skipNum = (items.get(itemAfter).seqNum - lowerLimit) / (movingCount + 1);
			}

			// Each moved item is written to the database immediately; needsSave is set so a later
			// flush sends the sync.
			for (int i = 0; i < movingCount; i ++)
			{
				JobItem item = items.get(movingPos + i);
				item.seqNum = lowerLimit + (i + 1) * skipNum;
				saveItemPosition(item.itemId, item.seqNum, item.indent);
			}
			// After sorting, the block starts right after itemBefore, which is the old itemAfter
			// index.
			movingPos = itemAfter;
			// Sorting must come before the subtotal and visibility passes because both walk items
			// in index order.
			Collections.sort(items);
			computeSubtotals(0);
			prepareVisibleList();
			notifyDataChanged();
		}
	};

	/**
	 * Moves the selected item or subtree below the next visible row and that row's hidden
	 * descendants.
	 */
	View.OnClickListener moveDownClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (! checkItemSelected())
				return;

			// Starts at the first index after the moving block.
			int last = movingPos + movingCount;
			// Advances to the first visible item after the block; if the block ends the list, last
			// equals the size and the error tone sounds.
			while (last + 1 < items.size() && ! items.get(last).isVisible)
			{
				last ++;
			}
			if (last >= items.size())
			{
				playErrorTone();
				return;
			}
			// Extends last over the hidden descendants of that visible row, so the block is placed
			// after its whole subtree.
			while (last + 1 < items.size() && ! items.get(last + 1).isVisible)
			{
				last ++;
			}
			int next = last + 1;

			long lowerLimit = items.get(last).seqNum;
			// Upper bound is the following item or rangeEnd at the end of the list. Example:
			// indices 1 and 2 move, row 3 is visible with hidden child 4 at 400, row 5 is at 500:
			// skipNum is 100 / 3 = 33, giving 433 and 466.
			long skipNum = ((next < items.size() ? items.get(next).seqNum : rangeEnd) - lowerLimit) / (movingCount + 1);
			if (skipNum == 0)
			{
				renumberItems();
				lowerLimit = items.get(last).seqNum;
				skipNum = ((next < items.size() ? items.get(next).seqNum : rangeEnd) - lowerLimit) / (movingCount + 1);
			}

			for (int i = 0; i < movingCount; i ++)
			{
				JobItem item = items.get(movingPos + i);
				item.seqNum = lowerLimit + (i + 1) * skipNum;
				saveItemPosition(item.itemId, item.seqNum, item.indent);
			}
			// Removing the block from in front of next shifts everything down by movingCount; in
			// the example the block starts at 5 - 2 = 3.
			movingPos = next - movingCount;
			Collections.sort(items);
			computeSubtotals(0);
			prepareVisibleList();
			notifyDataChanged();
		}
	};

	/**
	 * Outdents every item of the block by one, keeping the subtree's relative depths; sequence
	 * numbers do not change.
	 */
	View.OnClickListener outdentClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (! checkItemSelected())
				return;

			// The first item must stay at least two levels below selectedIndent, so indent 1 is
			// the floor in an unfiltered list and the pivot's level plus one in a filtered one.
			if (items.get(movingPos).indent - selectedIndent <= 1)
			{
				playErrorTone();
				return;
			}

			for (int i = 0; i < movingCount; i ++)
			{
				JobItem item = items.get(movingPos + i);
				item.indent -= 1;
				saveItemPosition(item.itemId, item.seqNum, item.indent);
			}
			computeSubtotals(0);
			prepareVisibleList();
			notifyDataChanged();
		}
	};

	/**
	 * Indents every item of the block by one and saves it; no upper limit is checked here.
	 */
	View.OnClickListener indentClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (! checkItemSelected())
				return;

			for (int i = 0; i < movingCount; i ++)
			{
				JobItem item = items.get(movingPos + i);
				item.indent += 1;
				saveItemPosition(item.itemId, item.seqNum, item.indent);
			}
			computeSubtotals(0);
			prepareVisibleList();
			notifyDataChanged();
		}
	};

	/**
	 * Forwards every context-menu choice to onMenuAction; pos is the value given to setFirstId, a
	 * visible position for item menus and a record id for schedule, reminder and note menus.
	 */
	ContextMenu2.ActionListener menuListener = new ContextMenu2.ActionListener()
	{
		@Override
		public void onItemSelected(Context context, int menuItemId, long pos, long subId, long subValue, String strValue)
		{
			StripJobTreeAdapter.this.onMenuAction(menuItemId, pos, subId, subValue, strValue);
		}
	};

	/**
	 * Sequence-number bounds of the slice shown. Unfiltered they are 0 and Long.MAX_VALUE;
	 * filtered they are the pivot's seqNum and that of the first later item at the pivot's indent
	 * or shallower.
	 */
	private long rangeStart;
	private long rangeEnd;
	/**
	 * The pivot item's indent when filtered, otherwise 0; it is subtracted from row indentation
	 * and sets the outdent floor.
	 */
	private int selectedIndent;

	/**
	 * Public entry point that sends a sync if positions were saved since the last flush.
	 */
	public void saveChanges()
	{
		flushChanges();
	}

	/**
	 * Implemented by the host: onDataChanged should refresh the list, onStructureChanged is raised
	 * after a status change, and getJobId may report a job id different from the one given to
	 * setContext.
	 */
	interface Callbacks
	{
		void onDataChanged();
		boolean isEditing();
		void onStructureChanged();
		void onItemSelected(Long itemId);
		Long getJobId();
	}

	private Callbacks callbacks = null;

	void setCallbacks(Callbacks cb)
	{
		callbacks = cb;
	}
	
	/**
	 * allowEdit gates every change, filtered limits the list to the selected item's descendants
	 * and compactOnly forces compact view. The view mode comes from preferences unless
	 * compactOnly, and a saved bundle overrides it.
	 */
	StripJobTreeAdapter(AppCompatActivity activity, LayoutInflater inflater, boolean allowEdit, boolean filtered, boolean compactOnly, boolean unusedFlag, boolean draggable, Bundle savedInstanceState)
	{
		this.activity = activity;
		this.inflater = inflater;
		this.allowEdit = allowEdit;
		this.filtered = filtered;
		this.compactOnly = compactOnly;
		this.draggable = draggable;
		// The database reference is held for the adapter's lifetime; reloads reuse it.
		database = JobQueries.getDatabase(activity);

		// indentWidthPx is static, so every instance shares the value, and each new instance sets
		// it again.
		indentWidthPx = AppUtils.dpToPx(activity, 14);

		if (debugLogging || timingLogging) Log.e("StripJobTreeAdapter", "New etbItemsStripJobTreeAdapter instance +++++++++++++++");
		// -2 marks that no selection has been decided yet; loadData resolves it.
		savedPosition = DEFAULT_SELECTIVE_SELECT_POSITION;

		filterSettings = JobTreeFilterDialog.JobTreeFilterViews.load(activity);
		if (compactOnly)
			viewMode = VIEW_COMPACT;
		else
			viewMode = PreferenceManager.getDefaultSharedPreferences(activity).getInt("preferences_job_items_list_view_info", VIEW_STANDARD);

	   // Restoring the hidden and contracted lists makes the next loadData reapply them through
	   // loadVisibleList instead of rebuilding visibility from the flags.
	   if (savedInstanceState != null)
      {
         jobId           = savedInstanceState.getLong("mJobId");
         maxIndent       = savedInstanceState.getInt(TAG_MAX_INDENT);
         viewMode     = savedInstanceState.getInt(TAG_CURRENT_INFO);
         groupsOnly      = savedInstanceState.getBoolean(TAG_SHOW_GROUPS_ONLY);
         allExpanded     = savedInstanceState.getBoolean(TAG_SHOW_ALL_EXPANDED);
         filterApplied   = savedInstanceState.getBoolean(TAG_FILTER_IS_APPLIED);

			reportView = ReportViews.fromJson(activity, filterSettings, savedInstanceState.getString(TAG_REPORT_VIEW));
			// applyFilterPrefs reads reportView, so it must run after reportView is restored.
			applyFilterPrefs();

         long[] aHidItems = savedInstanceState.getLongArray("mHiddenItemsList");
         for (int i = 0; i < aHidItems.length; i ++)
         {
            hiddenItemIds.add(aHidItems[i]);
         }
         long[] aContItems = savedInstanceState.getLongArray("mContractedItemsList");
         for (int i = 0; i < aContItems.length; i ++)
         {
            contractedItemIds.add(aContItems[i]);
         }
      }
	}
	
	public void saveState(Bundle outState)
	{
		// putLong unboxes jobId, so setContext or a restore must have set it before saving.
		outState.putLong("mJobId", jobId);
		outState.putInt(TAG_MAX_INDENT, maxIndent);
		outState.putInt(TAG_CURRENT_INFO, viewMode);
		outState.putBoolean(TAG_SHOW_GROUPS_ONLY, groupsOnly);
		outState.putBoolean(TAG_SHOW_ALL_EXPANDED, allExpanded);
		outState.putBoolean(TAG_FILTER_IS_APPLIED, filterApplied);
		outState.putString(TAG_REPORT_VIEW, ReportViews.toJson(activity, reportView));

		// Hidden and contracted ids are saved so loadVisibleList can rebuild the same view after
		// recreation.
		long[] aHidItems = new long[hiddenItemIds.size()];
		// The id lists are copied into primitive arrays because the bundle stores long arrays.
		for (int i = 0; i < hiddenItemIds.size(); i++)
		{
			aHidItems[i] = hiddenItemIds.get(i);
		}

		outState.putLongArray("mHiddenItemsList", aHidItems);

		long[] aContItems = new long[contractedItemIds.size()];
		for (int i = 0; i < contractedItemIds.size(); i++)
		{
			aContItems[i] = contractedItemIds.get(i);
		}

		outState.putLongArray("mContractedItemsList", aContItems);
	}

	/**
	 * The notify helpers do nothing when no callbacks are set.
	 */
	private void notifyDataChanged()
	{
		if (callbacks != null)
			callbacks.onDataChanged();
	}

	private void notifyStructureChanged()
	{
		if (callbacks != null)
			callbacks.onStructureChanged();
	}

	/**
	 * Without callbacks, editing counts as off, so reminder and note checkboxes refuse changes.
	 */
	private boolean isEditingNow()
	{
		if (callbacks != null)
			return callbacks.isEditing();
		else
			return false;
	}

	private void notifyItemSelected(Long itemId)
	{
		if (callbacks != null)
			callbacks.onItemSelected(itemId);
	}

	/**
	 * Prefers the host's job id and falls back to the one from setContext.
	 */
	private Long getCurrentJobId()
	{
		if (callbacks != null)
			return callbacks.getJobId();
		else
			return jobId;
	}

	boolean isMoveMode()
	{
		return moveMode;
	}

	int getViewMode()
	{
		return viewMode;
	}

	/**
	 * Adds each item's own cost and charge, not the subtotals, so every value is counted once;
	 * endIndex stays 0.
	 */
	Totals getTotals()
	{
		Totals totals = new Totals();
		for (JobItem item : this.items)
		{
			totals.totalCost += item.costTotal;
			totals.totalCharge += item.chargeTotal;
		}
		return totals;
	}

	public int getAllItemCount()
	{
		return items.size();
	}

	/**
	 * Number of items hidden by the stage filter in the last prepareVisibleList pass.
	 */
	public int getFilterMatchCount()
	{
		return filterMatchCount;
	}

	/**
	 * The list shows visible rows only; collapsed or filtered items are not counted.
	 */
	@Override
	public int getCount()
	{
		return visibleRows.size();
	}

	@Override
	public Object getItem(int position)
	{
		return getVisibleItem(position);
	}

	/**
	 * Maps a visible position through visibleRows to the item; a position outside visibleRows
	 * throws.
	 */
	public JobItem getVisibleItem(int position)
	{
		if (debugLogging) Log.d("StripJobTreeAdapter", "getItem(int position) " + position + "   mVisItems.size(): " + visibleRows.size() + "   mVisItems.get(position).itemNum: " + visibleRows.get(position).visibleIndex + "   mItems.get(mVisItems.get(position).itemNum): " + items.get(visibleRows.get(position).visibleIndex));
		return items.get(visibleRows.get(position).visibleIndex);
	}

	/**
	 * Returns the database id, which stays the same when items are sorted after a move.
	 */
	@Override
	public long getItemId(int position)
	{
		return items.get(visibleRows.get(position).visibleIndex).itemId;
	}

	/**
	 * Returns null for a position outside the visible list or an index outside items.
	 */
	public ItemIndentInfo getIndentBounds(int visiblePosition)
	{
		if (visiblePosition < 0 || visiblePosition >= visibleRows.size())
			return null;

		int position = visibleRows.get(visiblePosition).visibleIndex;

		if (position < 0 || position >= items.size())
			return null;

		// Reports the level as indent minus one; indentItem adds the one back.
		return new ItemIndentInfo(0,30, items.get(position).indent - 1, indentWidthPx);
	}

	/**
	 * Applies the level change from a drag to movingCount items starting at the dragged item, so
	 * startMove must have set movingCount. Subtotals and visibility are refreshed later by
	 * endMove.
	 */
	public void indentItem(int visiblePosition, int newIndent)
	{
		if (visiblePosition < 0 || visiblePosition >= visibleRows.size())
			return;

		int position = visibleRows.get(visiblePosition).visibleIndex;

		if (position < 0 || position >= items.size())
			return;

		// Example: an item at indent 3 dragged to level 3 gets indentChange 1, so every item of
		// the block moves one level deeper.
		int indentChange = (newIndent + 1) - items.get(position).indent;
		if (debugLogging) Log.e("StripJobTreeAdapter", "onIndentItem(): visiblePosition: "+ visiblePosition + "   position: " + position + "   newIndent: "+ newIndent + "   indentChange: " + indentChange);
		for (int i = 0; i < movingCount; i++)
		{
			JobItem item = items.get(position + i);
			item.indent += indentChange;
			saveItemPosition(item.itemId, item.seqNum, item.indent);
		}
	}

	/**
	 * from and to are visible positions; equal positions change nothing.
	 */
	public void moveItem(int from, int to)
	{
		if (debugLogging) Log.e("StripJobTreeAdapter", "onItemMove(): fromPosition: "+ from + "   toPosition: "+to);
		// The object is kept because sorting moves it, and indexOf finds its new index afterwards;
		// JobItem does not override equals, so the search is by identity.
		JobItem movingItem = items.get(movingPos);
		if (to > from)
			moveItemDown(to);
		else if (to < from)
			moveItemUp(to);
		movingPos  = items.indexOf(movingItem);
	}

	/**
	 * Starts a drag at a visible position. A long tap on an item with children moves its whole
	 * subtree; a short tap moves the single row.
	 */
	public boolean startMove(int position, boolean longTap)
	{
		movingPos = visibleRows.get(position).visibleIndex;
		movingGroup = false;
		if (longTap)
			movingGroup = items.get(movingPos).hasChildren;

		// Remembered so endMove can expand the group again after it is collapsed for the drag.
		movingWasExpanded = items.get(movingPos).expanded;

		movingCount = countMovingItems();

		((Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(5);

		// A group is collapsed before the drag so it shows as one row, and a second short
		// vibration after a 150 ms pause signals the group move.
		if (movingGroup)
		{
			if (movingWasExpanded)
			{
				items.get(movingPos).expanded = false;
				prepareVisibleList();
				notifyDataChanged();
			}

			try
			{
				Thread.sleep(150);
				((Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(5);
			}
			catch (InterruptedException e1)
			{}
		}
		// Tells the caller whether a group move was started.
		return movingGroup;
	}

	/**
	 * The from, to and hasChanged arguments are not read; the end state comes from the fields set
	 * during the drag.
	 */
	public void endMove(int from, int to, boolean hasChanged)
	{
		// Uses movingPos before it is reset, so the group expanded here is the one that was
		// dragged.
		if (movingWasExpanded)
		{
			items.get(movingPos).expanded = true;
		}

		movingPos = -1;
		movingWasExpanded = false;
		movingGroup = false;
		movingCount = 0;
		// Subtotals and the visible list are rebuilt because the sorts during the drag changed the
		// order.
		computeSubtotals(0);
		prepareVisibleList();
		notifyDataChanged();
	}

	/**
	 * Works out the indent and sequence number for a new item and passes them to the item editor,
	 * launched with request code 16. pos is a visible position, or negative to append after the
	 * last item.
	 */
	private void openItemEditor(int pos, int id, int itemType)
	{
		Intent intent = new Intent(activity, etbItemsStripJobItem.class);
		intent.putExtra("etb_extra_context", "etb_extra_context_job_item");
		intent.putExtra("etb_extra_context_job_what_list", true);
		intent.putExtra("etb_extra_called_by_parent", true);
		intent.putExtra("etb_extra_job_id", jobId);
		intent.putExtra("etb_extra_create_job", createJob);
		intent.putExtra("etb_extra_job_item_type", itemType);
		if (pos >= 0)
		{
			int p = visibleRows.get(pos).visibleIndex;
			newIndent = items.get(p).indent;
			// A sub-item goes one level under the tapped item; a plain new item gets the same
			// level.
			if (id == MENU_ADD_NEW_SUB_ITEM)
			{
				newIndent += 1;
			}
			newSeqNum = computeSeqNum(p, newIndent);
		}
		else
		{
			// An empty list starts one level below baseIndent.
			if (items.size() == 0)
			{
				newIndent = baseIndent + 1;
			}
			else if (itemType == JOB_ITEM_TYPE_GROUP)
			{
				// A new group after a non-group goes one level shallower than the last item.
				// Example: last item labour at indent 3, so the group gets indent 2.
				newIndent = items.get(items.size() - 1).indent;
				if (items.get(items.size() - 1).itemType != JOB_ITEM_TYPE_GROUP)
				{
					newIndent -= 1;
				}
			}
			else
			{
				// A new non-group after a group goes inside it; after a non-group it takes the
				// same level.
				if (items.get(items.size() - 1).itemType == JOB_ITEM_TYPE_GROUP)
					newIndent = items.get(items.size() - 1).indent + 1;
				else
					newIndent = items.get(items.size() - 1).indent;
			}
			// Indent is clamped so it is never below 1.
			if (newIndent < 1)
				newIndent = 1;
			newSeqNum = computeSeqNum(items.size() - 1, newIndent);
		}
		intent.putExtra("etb_extra_job_item_seq_num", newSeqNum);
		intent.putExtra("etb_extra_job_item_indent", newIndent);
		AppUtils.launchActivityForResult(activity, intent, 16);
		activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

	// Working items
	protected long baseSeq = 0L;
	/**
	 * baseSeq is the lower bound computeSeqNum uses when there is no predecessor; baseIndent sets
	 * the level of the first item in an empty list.
	 */
	protected int baseIndent = 0;
	/**
	 * Passed to the stage query in loadData and to the field-visibility check in setContext.
	 */
	private Long contextId;
	/**
	 * The pivot item in filtered mode; loadData unboxes it only when filtered is true.
	 */
	private Long selectedItemId;
	private boolean createJob;
	private boolean showItemDetails;
	/**
	 * An item id to select after the next load; 0 means none.
	 */
	private Long pendingSelectId = 0L;
	/**
	 * Last sequence number and indent handed to the item editor.
	 */
	private long newSeqNum = 0L;
	private int newIndent = 0;
	/**
	 * While true, rows show drag handles, the overflow menu is hidden and taps select the block to
	 * move.
	 */
	private boolean moveMode = false;
	private boolean movingGroup = false;
	private boolean movingWasExpanded = false;
	/**
	 * Index in items of the first moving item, or -1 when none is selected.
	 */
	private int movingPos = -1;
	/**
	 * 1 for a single item, or 1 plus the count of following deeper items when a group is moving.
	 */
	private int movingCount = 0;
	/**
	 * Deepest indent seen in the last prepareVisibleList pass; saved and restored with the state.
	 */
	private int maxIndent = 0;
	private int viewMode = VIEW_STANDARD;
	/**
	 * groupsOnly shows only group items; allExpanded shows every item regardless of collapse
	 * flags. The tree-level menu cycles between them.
	 */
	private boolean groupsOnly = false;
	boolean allExpanded = false;
	private boolean hasGroups = false;
	private boolean hasFinanceView;
	private boolean hasFinanceData = false;
	private boolean hasReminders = false;
	private boolean hasCompletedReminders = false;
	private boolean hideCompletedReminders = false;
	private boolean hasNotes = false;
	private boolean hasCompletedNotes = false;
	private boolean hideCompletedNotes = false;
	private boolean hasSchedules = false;
	private boolean hasScheduleView;
	private boolean hasRemindersView;
	private boolean hasNotesView;
	/**
	 * When off, completed reminders and notes and hidden stages are all shown.
	 */
	private boolean filterApplied = true;
	private int filterMatchCount = 0;
	private JobTreeFilterDialog.JobTreeFilterViews filterSettings;
	private ReportViews.ReportView reportView;
	JobTreeFilterDialog filterDialog = null;

	/**
	 * Ids of reminders and notes toggled in this session; they stay visible while completed rows
	 * are hidden, and the maps are cleared whenever filter settings are reapplied.
	 */
	protected HashMap<Long, Boolean> reminderCompletion = new HashMap<>();
	protected HashMap<Long, Boolean> noteCompletion = new HashMap<>();
	/**
	 * Stage names whose items prepareVisibleList hides.
	 */
	HashSet<String> hiddenStages = new HashSet<>();

	/**
	 * visibleIndex is an index into items, not a visible position.
	 */
	private class VisibleRow
	{
		int visibleIndex;
	}
	private ArrayList<VisibleRow> visibleRows = new ArrayList<>();
	/**
	 * Item id to items index, filled in loadData and used to attach schedules, tasks and timesheet
	 * flags to their items.
	 */
	private HashMap<Long, Integer> itemIndexById = new HashMap<>();
	/**
	 * Both lists are rebuilt by prepareVisibleList, saved by saveState and reapplied by
	 * loadVisibleList.
	 */
	private List<Long> hiddenItemIds = new ArrayList<>();
	private List<Long> contractedItemIds = new ArrayList<>();
	/**
	 * -2 means undecided and -1 means no selection; otherwise a visible position chosen in
	 * loadData.
	 */
	private int savedPosition = DEFAULT_SELECTIVE_SELECT_POSITION;
	/**
	 * Set by saveItemPosition and cleared by flushChanges after requesting a sync.
	 */
	private boolean needsSave = false;
	private static int indentWidthPx;
	/**
	 * Static colours set in attachMenu and used by updateMenu to tint toolbar icons.
	 */
	private static int accentColor;
	private static int jobItemColor;
	/**
	 * Bundle keys for the saved view state.
	 */
	protected final static String TAG_MAX_INDENT = "mMaxIndent";
	protected final static String TAG_CURRENT_INFO = "mCurrentInfo";
	protected final static String TAG_SHOW_GROUPS_ONLY = "mShowGroupsOnly";
	protected final static String TAG_SHOW_ALL_EXPANDED = "mShowAllExpanded";
	protected final static String TAG_FILTER_IS_APPLIED = "mIsFilterApplied";
	protected final static String TAG_REPORT_VIEW = "mReportView";
	/**
	 * Value of savedPosition before loadData has chosen a selection.
	 */
	protected final static int DEFAULT_SELECTIVE_SELECT_POSITION = - 2;
	/**
	 * View mode values, stored in preferences; validateViewMode also handles the value 3.
	 */
	protected final static int VIEW_STANDARD = 0;
	protected final static int VIEW_COMPACT = 1;
	protected final static int VIEW_SCHEDULE = 2;
	protected final static int VIEW_FINANCES = 4;
	protected final static int VIEW_REMINDERS = 5;
	protected final static int VIEW_NOTES = 6;

	/**
	 * Item type values stored in tbjiItemType.
	 */
	private static final int JOB_ITEM_TYPE_GROUP = 2;
	private static final int JOB_ITEM_TYPE_LABOR = 3;
	private static final int JOB_ITEM_TYPE_PARTS = 4;
	private static final int JOB_ITEM_TYPE_QUOTE = 5;
	/**
	 * Task type that marks a tbtTasks row as a note rather than a reminder.
	 */
	private static final int TASK_TYPE_NOTE = 100;

	/**
	 * Persists the view mode; commit writes synchronously.
	 */
	private void saveViewMode()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor e = sp.edit();
		e.putInt("preferences_job_items_list_view_info", viewMode);
		e.commit();
	}

	/**
	 * Binds the adapter to a job and loads it. The default report view is taken only when none was
	 * restored, and the view mode falls back to standard when the job's sections lack the data for
	 * it.
	 */
	public void setContext(Long contextId, Long jobId, Long selectedItemId, long baseSeq, int baseIndent)
	{
		this.contextId = contextId;
		this.jobId = jobId;
		this.selectedItemId = selectedItemId;
		this.baseSeq = baseSeq;
		this.baseIndent = baseIndent;
		// The item-details field controls status text in rows and the Set Status menu entry.
		showItemDetails = etbPrefsJobSectionFields.isFieldVisible(activity, "JobItemDetails", this.contextId, 0);

		if (reportView == null)
		{
			reportView = filterSettings.getDefaultView(activity);
			applyFilterPrefs();
		}

		if (compactOnly)
			viewMode = VIEW_COMPACT;

		List<com.belvemex.onthejob.items.etbPrefsJobSections.NavEntry> navSections = etbPrefsJobSections.loadNavEntries(activity, true);
		// Each flag tells validateViewMode whether that view may be kept.
		hasScheduleView = AppUtils.hasScheduleEntries(activity, true, this.jobId, null, navSections);
		hasFinanceView = AppUtils.hasFinanceEntries(activity, true, this.jobId, null, navSections);
		hasRemindersView = AppUtils.hasTaskEntries(activity, true, this.jobId, null, navSections);
		hasNotesView = AppUtils.hasActionNoteEntries(activity, true, this.jobId, null, navSections);
		validateViewMode();
		loadData();
	}

	/**
	 * Reads the hide-completed flags and hidden stages from the current report view. A completion
	 * map is cleared only when hiding switches on, so earlier toggles do not keep completed rows
	 * visible.
	 */
	private void applyFilterPrefs()
	{
		// Completed reminders are hidden when the view's filter setting is off; notes follow the
		// sort setting in the same way.
		if (hideCompletedReminders != !filterSettings.isFilterEnabled(reportView))
		{
			hideCompletedReminders = !filterSettings.isFilterEnabled(reportView);
			if (hideCompletedReminders)
				reminderCompletion.clear();
		}
		if (hideCompletedNotes != !filterSettings.isSortEnabled(reportView))
		{
			hideCompletedNotes = !filterSettings.isSortEnabled(reportView);
			if (hideCompletedNotes)
				noteCompletion.clear();
		}
		// The set comes from filterSettings itself, so toggleFilter clearing hiddenStages affects
		// the object returned here.
		this.hiddenStages = filterSettings.getHiddenValues(reportView);
	}

	/**
	 * Rebuilds items and every data flag from the database, then restores visibility and resolves
	 * savedPosition. Nothing is loaded when jobId is 0 or less, leaving an empty list.
	 */
	private void loadData()
	{
		long elapsed = timingLogging ? System.currentTimeMillis() : 0;
		this.items.clear();
		this.hasGroups = false;
		this.hasFinanceData = false;
		this.hasSchedules = false;
		this.hasCompletedReminders = false;
		this.hasReminders = false;
		this.hasCompletedNotes = false;
		this.hasNotes = false;
		// Defaults for an unfiltered list; the filtered branch narrows them as rows are read.
		rangeStart = 0;
		rangeEnd = Long.MAX_VALUE;
		selectedIndent = 0;
		// Ids of the filtered slice, used to limit the schedule, task and number queries.
		List<Long> getIdList = new ArrayList<>();
		if (jobId > 0)
		{
			// Items without their own stage value take this job-level status, so they show no
			// status text.
			int stage = JobQueries.getJobStatusMinor(activity, database, contextId);
			// Stage and priority come from custom fields F0 and F4 of the item's details record,
			// and the stage name is looked up per owner. Items with tbjiSeqNum 0 or below are left
			// out.
			String select = "SELECT tbtJobItems.*, customStageValues.tbcvValueValue AS stageName, " +
					"      ifnull(F0, " + stage + ") AS stageId, F4 AS priorityId FROM tbtJobItems LEFT JOIN tbtCustomData " +
					"     ON tbcdTableId = tbtJobItems._id " +
					"        AND tbcdCustomName = 'JobItemDetails' " +
					"        AND tbcdTableName = 'tbtJobItems' " +
      		" LEFT JOIN tbtCustomValues AS customStageValues " +
      		"      ON ifnull(tbtJobItems._syncOwnerContactId, 0) = customStageValues.tbcvOwnerId " +
      		"         AND ifnull(F0, " + stage + ") = customStageValues.tbcvValueId " +
      		"         AND customStageValues.tbcvCustomName = 'JobItemDetails' " +
      		"        AND customStageValues.tbcvFieldId = '0' " +
					"WHERE tbjiJobId = " + jobId.toString() + " " +
					"     AND tbjiSeqNum > 0 " +
					"ORDER BY tbjiSeqNum, tbtJobItems._id";
			Cursor cur1 = database.rawQuery(select, null);
			// Becomes true once the pivot row is read; rows before it are skipped.
			boolean havePivot = false;
			while (cur1.moveToNext())
			{
				long id = cur1.getLong(cur1.getColumnIndexOrThrow("_id"));
				long seq = cur1.getLong(cur1.getColumnIndexOrThrow("tbjiSeqNum"));
				int indent = cur1.getInt(cur1.getColumnIndexOrThrow("tbjiIndentation"));

				// When filtered, only the descendants of the selected item are listed
				if (this.filtered)
				{
					// The pivot itself is not listed but sets selectedIndent and the lower
					// sequence bound.
					if (id == selectedItemId.longValue())
					{
						selectedIndent = indent;
						rangeStart = seq;
						havePivot = true;
						continue;
					}
					if (! havePivot)
						continue;
					// The first row at the pivot's level or shallower ends the slice and becomes
					// the upper bound.
					if (indent <= selectedIndent)
					{
						rangeEnd = seq;
						break;
					}
					getIdList.add(id);
				}


				StripJobTreeAdapter.JobItem item = new StripJobTreeAdapter.JobItem();
				item.itemId = id;
				item.seqNum = seq;
				item.indent = indent;
				item.itemType = cur1.getInt(cur1.getColumnIndexOrThrow("tbjiItemType"));
				item.description = cur1.getString(cur1.getColumnIndexOrThrow("tbjiDescription"));

				// statusText is set only when the item's stage differs from the job's stage and is
				// not 2; a stage of 2 sets isStage instead. Example: job stage 5, item stage 5
				// gives no text.
				int statusId = cur1.getInt(cur1.getColumnIndexOrThrow("stageId"));
				item.stageName = cur1.getString(cur1.getColumnIndexOrThrow("stageName"));
				if (statusId != stage && statusId != 2)
				{
					item.statusText = item.stageName;
				}
				else if (statusId == 2)
				{
					item.isStage = true;
				}
				// Priority 1 flags high priority and 2 flags top priority; anything else neither.
				int priorityId = cur1.getInt(cur1.getColumnIndexOrThrow("priorityId"));
				item.highPriority = priorityId == 1;
				item.topPriority = priorityId == 2;
				item.who = cur1.getString(cur1.getColumnIndexOrThrow("tbjiWho"));
				item.tags = cur1.getString(cur1.getColumnIndexOrThrow("tbjiTags"));

				item.hasVoice = cur1.getLong(cur1.getColumnIndexOrThrow("tbjiHasVoice")) == 1;
				// Disk checks for pictures and files run only when the row's picture flag is 1.
				if (cur1.getLong(cur1.getColumnIndexOrThrow("tbjiHasPictures")) == 1)
				{
					item.hasPictures = etbCamera.hasPictureFiles(
							AbstractJobItemsActivity.PICTURES_DIR, item.itemId, activity);
					item.hasFiles = etbFiles.hasExternalFiles(AbstractJobItemsActivity.FILES_DIR, item.itemId, activity);
				}

				item.units = cur1.getInt(cur1.getColumnIndexOrThrow("tbjiUnits"));
				item.costTotal = cur1.getLong(cur1.getColumnIndexOrThrow("tbjiCostTotal"));
				item.chargeTotal = cur1.getLong(cur1.getColumnIndexOrThrow("tbjiChargeTotal"));
				this.items.add(item);
				// The index is recorded before the next item is added, matching this item's
				// position.
				this.itemIndexById.put(item.itemId, this.items.size() - 1);


				if (item.itemType == JOB_ITEM_TYPE_GROUP)
				{
					this.hasGroups = true;
				}
				// Any nonzero quantity or amount means the finance view has something to show.
				if (item.units != 0 || item.costTotal != 0 || item.chargeTotal != 0)
				{
					this.hasFinanceData = true;
				}
				if (debugLogging) Log.i("loadData()", "jobItemId: " + item.itemId + "   seqNum: " + item.seqNum + "   description: " + item.description);
			}
			cur1.close();


			// ========  Load additional data
			if (this.items.size() > 0)
			{
				String selection = "tbscJobId = " + this.jobId.toString();
				if (filtered)
				{
					// The leading -1 keeps the IN list valid when the slice has no ids.
					selection += " AND tbscJobItemId IN(-1," + TextUtils.join(",", getIdList) + ")";
				}
				Cursor cur2 = database.query("tbtSchedule", null, selection, null, null, null, "tbscDisplayStartDate, _id");
				while (cur2.moveToNext())
				{
					StripJobTreeAdapter.ScheduleRow row = new StripJobTreeAdapter.ScheduleRow();
					row.scheduleId = cur2.getLong(cur2.getColumnIndexOrThrow("_id"));
					row.startRange.timeMillis = cur2.getLong(cur2.getColumnIndexOrThrow("tbscDisplayStartDate"));
					row.startRange.allDay = cur2.getLong(cur2.getColumnIndexOrThrow("tbscDisplayStartAllDay")) == 1;
					row.startRange.actual = cur2.getLong(cur2.getColumnIndexOrThrow("tbscDisplayStartIsActual")) == 1;
					row.finishRange.timeMillis = cur2.getLong(cur2.getColumnIndexOrThrow("tbscDisplayFinishDate"));
					row.finishRange.allDay = cur2.getLong(cur2.getColumnIndexOrThrow("tbscDisplayFinishAllDay")) == 1;
					row.finishRange.actual = cur2.getLong(cur2.getColumnIndexOrThrow("tbscDisplayFinishIsActual")) == 1;
					// All-day finishes are passed through AppUtils.addToDate with -1 before
					// display.
					if (row.finishRange.allDay)
						row.finishRange.timeMillis = AppUtils.addToDate(row.finishRange.timeMillis, -1, 0, 0, null);

					row.who = cur2.getString(cur2.getColumnIndexOrThrow("tbscWho"));
					Long itemId = cur2.getLong(cur2.getColumnIndexOrThrow("tbscJobItemId"));
					// Schedules for items not in the loaded list are dropped.
					Integer pos = this.itemIndexById.get(itemId);
					if (pos != null)
					{
						this.items.get(pos).schedules.add(row);
						this.hasSchedules = true;
					}
				}
				cur2.close();


				selection = "tbtsJobId = " + this.jobId.toString();
				if (filtered)
				{
					selection += " AND tbtsJobItemId IN(-1," + TextUtils.join(",", getIdList) + ")";
				}
				Cursor tasks = database.query("tbtTasks", null, selection, null, null, null, "tbtsDueDate, _id");
				while (tasks.moveToNext())
				{
					StripJobTreeAdapter.TaskRow row = new StripJobTreeAdapter.TaskRow();
					row.taskId = tasks.getLong(tasks.getColumnIndexOrThrow("_id"));
					row.taskType = tasks.getInt(tasks.getColumnIndexOrThrow("tbtsType"));
					// 2 marks a task that is not open and 1 one that is completed; other values
					// leave both flags false.
					int completed = tasks.getInt(tasks.getColumnIndexOrThrow("tbtsCompleted"));
					row.isOpen = completed != 2;
					row.completed = completed == 1;
					row.description = tasks.getString(tasks.getColumnIndexOrThrow("tbtsDescription"));
					// Descriptions are converted by CheckListView.formatData before display.
					row.description = CheckListView.formatData(row.description, true, CheckListView.ExportFormat.CODE);
					row.who = tasks.getString(tasks.getColumnIndexOrThrow("tbtsWho"));
					row.tags = tasks.getString(tasks.getColumnIndexOrThrow("tbtsTags"));
					row.priority = tasks.getInt(tasks.getColumnIndexOrThrow("tbtsPriority"));
					row.dueTime.set(tasks.getLong(tasks.getColumnIndexOrThrow("tbtsDueDate")));
					Long itemId = tasks.getLong(tasks.getColumnIndexOrThrow("tbtsJobItemId"));
					Integer pos = this.itemIndexById.get(itemId);
					if (pos != null)
					{
						// Notes and reminders set separate has and has-completed flags, which the
						// view menu uses to warn when a view is empty.
						if (row.taskType == TASK_TYPE_NOTE)
						{
							this.items.get(pos).notes.add(row);
							this.hasNotes = true;
							if (row.completed)
								this.hasCompletedNotes = true;
						}
						else
						{
							this.items.get(pos).tasks.add(row);
							this.hasReminders = true;
							if (row.completed)
								this.hasCompletedReminders = true;
						}
					}
				}
				tasks.close();


				// => Numbers
				selection = "tbnmJobId = " + this.jobId.toString() + " AND tbnmType = 0";
				// Rows of tbtNumbers with type 0 are grouped by item id; any such row marks the
				// item as having a timesheet.
				if (filtered)
				{
					selection += " AND tbnmJobItemId IN(-1," + TextUtils.join(",", getIdList) + ")";
				}

				String cols[] = new String[] {"tbnmJobItemId"};
				Cursor tmsh = database.query("tbtNumbers", cols, selection, null, "tbnmJobItemId", null, null);
				while (tmsh.moveToNext())
				{
					Long itemId = tmsh.getLong(tmsh.getColumnIndexOrThrow("tbnmJobItemId"));
					Integer pos = this.itemIndexById.get(itemId);
					if (pos != null)
					{
						this.items.get(pos).hasTimesheet = true;
					}
				}
				tmsh.close();
			}
		}

		// Subtotals are filled before any row is drawn.
		computeSubtotals(0);

		// Whether a list was shown before this load, used to keep an earlier no-selection choice.
		boolean hadList = visibleRows.size() > 0;

		// With no remembered hidden or contracted ids, visibility is rebuilt from flags; otherwise
		// the remembered lists are reapplied.
		if ((hiddenItemIds.size() == 0) && (contractedItemIds.size() == 0))
		{
			prepareVisibleList();
		}
		else
		{
			loadVisibleList();
			// If the remembered lists hide everything while items exist, visibility is rebuilt
			// instead so the list is not left empty.
			if (items.size() > 0 && visibleRows.size() == 0)
			{
				prepareVisibleList();
			}
		}

		// No selection when the previous load had none and a list was shown, or when no choice was
		// made yet, more than three rows are visible and no item is pending.
		if (

				(savedPosition == -1 && hadList)
				||
						(savedPosition == DEFAULT_SELECTIVE_SELECT_POSITION && visibleRows.size() > 3 && pendingSelectId <= 0)
		)
		{
			savedPosition = - 1;
		}
		else
		{
			// Otherwise an empty list clears the selection, a pending id selects its visible row
			// or -1, and any other value is clamped into range. Example: savedPosition 7 with 5
			// rows becomes 4.
			if (visibleRows.size() == 0)
			{
				savedPosition = -1;
			}
			else if (pendingSelectId > 0)
			{
				savedPosition = - 1;
				for (int i = 0; i < visibleRows.size(); i ++)
				{
					if (pendingSelectId.equals(items.get(visibleRows.get(i).visibleIndex).itemId))
					{
						savedPosition = i;
						break;
					}
				}
				// The pending id is used once.
				pendingSelectId = 0L;
			}
			else
			{
				if (savedPosition < 0)
					savedPosition = 0;
				else if (savedPosition >= visibleRows.size())
					savedPosition = visibleRows.size() - 1;
			}
		}
		if (timingLogging) Log.e("StripJobTreeAdapter", "loadData(): Ends.  Duration: " + (System.currentTimeMillis() - elapsed));
	}

	// Fills in the subtotals of each item's subtree; returns the sums and the index where the level ends
	private StripJobTreeAdapter.Totals computeSubtotals(int pos)
	{
		// Walks one level from pos; on a deeper next item it recurses for that level and adds the
		// result to the current item's subtotal and the level total.
		StripJobTreeAdapter.Totals subTotals = new StripJobTreeAdapter.Totals();
		// Example: A(indent 1, cost 10), B(2, 5), C(2, 7), D(1, 3). The nested call sums B and C
		// to 12 and returns at C, A's subtotal becomes 22, then D is added, giving 25.
		for (; pos < items.size(); pos ++)
		{
			items.get(pos).subtotalCost = items.get(pos).costTotal;
			items.get(pos).subtotalCharge = items.get(pos).chargeTotal;
			subTotals.totalCost += items.get(pos).costTotal;
			subTotals.totalCharge += items.get(pos).chargeTotal;
			if (pos + 1 < items.size())
			{
				int currIndent = items.get(pos).indent;
				int nextIndent = items.get(pos + 1).indent;
				if (nextIndent > currIndent)
				{
					StripJobTreeAdapter.Totals totals = computeSubtotals(pos + 1);
					items.get(pos).subtotalCost += totals.totalCost;
					items.get(pos).subtotalCharge += totals.totalCharge;
					subTotals.totalCost += totals.totalCost;
					subTotals.totalCharge += totals.totalCharge;
					// Continues after the deeper level's last item.
					pos = totals.endIndex;
					// When the item after that level is also shallower than the current one, this
					// level ends too, which handles a drop of several levels at once.
					if (pos + 1 < items.size() && items.get(pos + 1).indent < currIndent)
					{
						subTotals.endIndex = pos;
						return subTotals;
					}
				}
				else if (nextIndent < currIndent)
				{
					// A shallower next item ends this level at the current item.
					subTotals.endIndex = pos;
					return subTotals;
				}
			}
		}
		// Reached at the end of the list; pos then equals items.size().
		subTotals.endIndex = pos;
		return subTotals;
	}

	/**
	 * Rebuilds visibleRows, the hidden and contracted id lists, maxIndent and filterMatchCount
	 * from the items' flags and the current mode. Items must be sorted first.
	 */
	private void prepareVisibleList()
	{
		if (debugLogging) Log.e("StripJobTreeAdapter", "=============>> prepareVisibleList()");
		hiddenItemIds = new ArrayList <Long>();
		contractedItemIds = new ArrayList <Long>();
		// hasChildren must be current because it decides which items keep collapse state.
		markParents();
		visibleRows.clear();
		maxIndent = 0;
		filterMatchCount = 0;
		// Indent of the nearest collapsed ancestor, or 1000000 when none; deeper items are hidden.
		int minIndent = 1000000;
		for (int i = 0; i < items.size(); i ++)
		{
			JobItem item = items.get(i);

			if (item.indent > maxIndent)
			{
				maxIndent = item.indent;
			}

			// The moving item stays visible so the user can see what is being moved.
			if (i == movingPos)
			{
				item.isVisible = true;
			}
			else if (hiddenStages.contains(item.stageName))
			{
				// Stage-filtered items are hidden and counted for getFilterMatchCount.
				item.isVisible = false;
				filterMatchCount ++;
			}
			else if (groupsOnly)
			{
				// In groups-only mode only group items show, whatever their collapse state.
				item.isVisible = item.itemType == JOB_ITEM_TYPE_GROUP;
			}
			else if (allExpanded)
			{
				item.isVisible = true;
			}
			else
			{
				// Example: A(indent 1, collapsed), B(2), C(1, expanded): A shows and sets the
				// limit to 1, B is hidden because 2 is above 1, C shows and clears the limit.
				item.isVisible = item.indent <= minIndent;
			}
			// Collapse state is recorded even for hidden items so it survives a save and restore.
			if (! item.expanded)
			{
				contractedItemIds.add(item.itemId);
			}
			// An item at or above the limit resets it, whether or not it is shown.
			if (item.indent <= minIndent)
			{
				if (item.expanded)
					minIndent = 1000000;
				else
					minIndent = item.indent;
			}

			if (item.isVisible)
			{
				VisibleRow row = new VisibleRow();
				row.visibleIndex = i;
				visibleRows.add(row);
			}
			else
			{
				hiddenItemIds.add(item.itemId);
			}
		}
	}

	/**
	 * Rebuilds visibility from the remembered id lists instead of the flags; stage filters are not
	 * applied and filterMatchCount is left as it was.
	 */
	private void loadVisibleList()
	{
		if (debugLogging) Log.e("StripJobTreeAdapter", "=============>> loadVisibleList()");
		markParents();
		 visibleRows.clear();
		for (int i = 0; i < items.size(); i ++)
		{
			// Every item not in the hidden list is shown, including items new since the lists were
			// saved.
			items.get(i).isVisible = ! hiddenItemIds.contains(items.get(i).itemId);
			if (items.get(i).isVisible)
			{
				VisibleRow row = new VisibleRow();
				row.visibleIndex = i;
				visibleRows.add(row);
			}
			// Collapse state comes from the contracted list, overriding the flags.
			items.get(i).expanded = ! contractedItemIds.contains(items.get(i).itemId);
		}
	}

	/**
	 * An item has children exactly when the next item is deeper; the last item never has any.
	 */
	private void markParents()
	{
		for (int i = 0; i < items.size() - 1; i ++)
		{
			items.get(i).hasChildren = items.get(i).indent < items.get(i + 1).indent;
		}
		if (items.size() > 0)
			items.get(items.size() - 1).hasChildren = false;
	}

	/**
	 * Writes the sequence number and indentation through SyncDatabase.updateSynced and marks the
	 * adapter as needing a flush.
	 */
	private void saveItemPosition(Long id, long newPos, int newIndent)
	{
		String selection = "_id = " + id;
		ContentValues values = new ContentValues();
		values.put("tbjiSeqNum", newPos);
		values.put("tbjiIndentation", newIndent);
		SyncDatabase.updateSynced(activity, database, "tbtJobItems",
				values, selection, null, true, false);
		needsSave = true;
	}

	/**
	 * Falls back to standard view when the current view's data source is not available for the
	 * job; mode 3 is tied to the finance check like VIEW_FINANCES.
	 */
	private void validateViewMode()
	{
		if (this.viewMode == VIEW_SCHEDULE && ! this.hasScheduleView)
			this.viewMode = VIEW_STANDARD;

		if (this.viewMode == 3 && ! this.hasFinanceView)
			this.viewMode = VIEW_STANDARD;

		if (this.viewMode == VIEW_FINANCES && ! this.hasFinanceView)
			this.viewMode = VIEW_STANDARD;

		if (this.viewMode == VIEW_REMINDERS && ! this.hasRemindersView)
			this.viewMode = VIEW_STANDARD;

		if (this.viewMode == VIEW_NOTES && ! this.hasNotesView)
			this.viewMode = VIEW_STANDARD;
	}

	// Picks a sequence number just after the predecessor's subtree at the target indent
	private long computeSeqNum(int predecessorPos, int targetIndent)
	{
		// predecessorPos may be -1, meaning the new item goes before every item, with baseSeq as
		// the lower bound.
		if (predecessorPos >= 0)
		{
			// For a deeper target the scan skips items at the target depth or deeper, so a new
			// sub-item goes after the predecessor's existing children.
			if (targetIndent > items.get(predecessorPos).indent)
			{
				while (predecessorPos + 1 < items.size() && items.get(predecessorPos + 1).indent >= targetIndent)
				{
					predecessorPos ++;
				}
			}
			else if (targetIndent == items.get(predecessorPos).indent)
			{
				// At the same level the scan skips the predecessor's descendants. A shallower
				// target skips nothing, so the new item follows the predecessor row directly.
				while (predecessorPos + 1 < items.size() && items.get(predecessorPos + 1).indent > targetIndent)
				{
					predecessorPos ++;
				}
			}
		}
		long lowerLimit;
		if (predecessorPos >= 0)
			lowerLimit = items.get(predecessorPos).seqNum;
		else
			lowerLimit = baseSeq;

		long upperLimit;
		// At the end of the list the upper bound is rangeEnd, which is Long.MAX_VALUE when
		// unfiltered.
		if (items.size() == predecessorPos + 1)
			upperLimit = rangeEnd;
		else
			upperLimit = items.get(predecessorPos + 1).seqNum;

		long range = upperLimit - lowerLimit;
		// Gaps under 16 call renumberItems and read the bounds again.
		if (range < 16)
		{
			renumberItems();
			lowerLimit = items.get(predecessorPos).seqNum;
			if (items.size() == predecessorPos + 1)
				upperLimit = rangeEnd;
			else
				upperLimit = items.get(predecessorPos + 1).seqNum;
			range = upperLimit - lowerLimit;
		}
		// The new item takes one sixteenth of the gap. Example: bounds 1000 and 2600 give a range
		// of 1600, an interval of 100 and a result of 1100.
		long interval = range / 16;
		return lowerLimit + interval;
	}

	private void renumberItems()
	{

	}

	/**
	 * A single item counts 1; a group counts itself plus every following item deeper than it. The
	 * local maxIndent hides the field of the same name.
	 */
	private int countMovingItems()
	{
		if (movingPos < 0)
			return 0;

		int maxIndent = items.get(movingPos).indent;
		int count = 1;
		if (movingGroup)
		{
			for (int i = movingPos + 1; i < items.size(); i ++)
			{
				if (items.get(i).indent > maxIndent)
					count ++;
				else
					break;
			}
		}
		return count;
	}
	
	
	/**
	 * Appends a labour item after the last item in the list.
	 */
	public void addNewItem()
	{
		openItemEditor(-1, MENU_ADD_NEW_ITEM, JOB_ITEM_TYPE_LABOR);
	}

	/**
	 * Returns the item and job ids to the caller of this activity and closes it.
	 */
	private void finishWithItem(long itemId)
	{
		Intent intent = new Intent();
		intent.putExtra("etb_extra_job_item_id", itemId);
		intent.putExtra("etb_extra_job_id", jobId);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}

	/**
	 * Opens the screen that moves or copies an item to another job.
	 */
	private void openMoveItem(long id, String name)
	{
		Intent intent = new Intent(activity, etbMoveJobItem.class);
		intent.putExtra("etb_extra_job_id", jobId);
		intent.putExtra("etb_extra_job_item_id", id);
		intent.putExtra("etb_extra_description", name);
		AppUtils.launchActivity(activity, intent);
	}

	/**
	 * Shows the status dialog for one item; i is its index in items, not a visible position.
	 */
	public void showIndentPicker(Long itemId, int i)
	{
		final JobItemStatusDialog iPicker = new JobItemStatusDialog(activity, itemId, items, i, new JobItemStatusDialog.OnStatusSetListener()
		{
			@Override
			public void onStatusSet(int itemNum, int stageId)
			{
				// The host is told the structure changed so it can reload the list.
				notifyStructureChanged();
			}
		});
		// The dialog is shown only when it reports itself ready.
		if (iPicker.isReady())
		{
			iPicker.show();
		}
	}

	/**
	 * Linear search from an items index to its visible position; -1 when the item is hidden.
	 */
	private int findVisiblePosition(int position)
	{
		for (int i = 0; i < visibleRows.size(); i ++)
		{
			if (visibleRows.get(i).visibleIndex == position)
				return i;
		}
		return -1;
	}

	/**
	 * Only move mode reacts to taps here.
	 */
	public void onItemTapped(int visiblePosition)
	{
		if (moveMode)
		{
			int pos = visibleRows.get(visiblePosition).visibleIndex;
			// Tapping the selected item again toggles between moving it alone and moving its
			// subtree, except in groups-only mode; tapping another item selects it together with
			// its subtree when it has children.
			if (pos == movingPos && !groupsOnly)
				movingGroup = ! movingGroup;
			else
			{
				movingPos = pos;
				movingGroup = items.get(movingPos).hasChildren;
			}
			movingCount = countMovingItems();
			notifyDataChanged();
		}
		else
		{
			int pos = savedPosition;
		}
	}

	/**
	 * Keeps the moving index as savedPosition, refreshes the rows without drag handles, then sends
	 * a sync if positions were saved.
	 */
	private void exitMoveMode()
	{
		if (movingPos >= 0)
			savedPosition = movingPos;
		movingPos = -1;
		notifyDataChanged();
		flushChanges();
		moveMode = false;
	}

	/**
	 * A sync is requested only when saveItemPosition ran since the last flush.
	 */
	private void flushChanges()
	{
		if (needsSave)
		{
			AppUtils.autoSendSync(activity);
			needsSave = false;
		}
	}

	/**
	 * Drag version of moving up; i is the target visible position, and the block is placed after
	 * the row above it plus that row's hidden descendants.
	 */
	private void moveItemUp(int i)
	{
		int itemBefore = -1;
		// At visible position 0 there is no predecessor, so rangeStart is the lower bound.
		if (i - 1 >= 0)
		{
			int p = visibleRows.get(i - 1).visibleIndex;
			int indent = items.get(p).indent;
			while (items.get(p + 1).indent > indent && ! items.get(p + 1).isVisible)
			{
				p ++;
			}
			itemBefore = p;
		}

		long lowerLimit;
		if (itemBefore < 0)
			lowerLimit = rangeStart;
		else
			lowerLimit = items.get(itemBefore).seqNum;

		long upperLimit = items.get(itemBefore + 1).seqNum;
		// Same spacing as the button move: the gap split into movingCount + 1 steps.
		long skipNum = (upperLimit - lowerLimit) / (movingCount + 1);
		if (lowerLimit + movingCount * skipNum >= upperLimit)
		{
			renumberItems();

			if (itemBefore < 0)
				lowerLimit = rangeStart;
			else
				lowerLimit = items.get(itemBefore).seqNum;
			upperLimit = items.get(itemBefore + 1).seqNum;
			skipNum = (upperLimit - lowerLimit) / (movingCount + 1);
		}

		if (debugLogging) Log.e("itemMoveUp", "itemMoving: " + movingPos + "  afterItemPos: " + itemBefore + "  movingItemsCount: " + movingCount + "  skipNum: " + skipNum);
		for (int i1 = 0; i1 < movingCount; i1 ++)
		{
			JobItem item = items.get(movingPos + i1);
			item.seqNum = lowerLimit + (i1 + 1) * skipNum;
			saveItemPosition(item.itemId, item.seqNum, item.indent);
		}
		// Only the sort happens here; moveItem finds the new index and endMove rebuilds subtotals
		// and visibility.
		Collections.sort(items);
	}

	/**
	 * Drag version of moving down; the block lands after the row at visible position i and that
	 * row's hidden descendants.
	 */
	private void moveItemDown(int i)
	{
		int itemAfter = visibleRows.get(i).visibleIndex;
		while (itemAfter + 1 < items.size() && ! items.get(itemAfter + 1).isVisible)
		{
			itemAfter ++;
		}
		long lowerLimit = items.get(itemAfter).seqNum;

		long upperLimit;
		if (itemAfter + 1 >= items.size())
			upperLimit = rangeEnd;
		else
			upperLimit = items.get(itemAfter + 1).seqNum;

		// A zero step calls renumberItems and reads the bounds again before placing items.
		long skipNum = (upperLimit - lowerLimit) / (movingCount + 1);
		if (skipNum == 0)
		{
			renumberItems();
			lowerLimit = items.get(itemAfter).seqNum;
			if (itemAfter + 1 >= items.size())
				upperLimit = rangeEnd;
			else
				upperLimit = items.get(itemAfter + 1).seqNum;
			skipNum = (upperLimit - lowerLimit) / (movingCount + 1);
		}

		Log.e("StripJobTreeAdapter","itemMoveDown(): itemMoving: " + movingPos + "  afterItemPos: " + itemAfter + "  movingItemsCount: " + movingCount + "  skipNum: " + skipNum);
		for (int i1 = 0; i1 < movingCount; i1 ++)
		{
			JobItem item = items.get(movingPos + i1);
			item.seqNum = lowerLimit + (i1 + 1) * skipNum;
			saveItemPosition(item.itemId, item.seqNum, item.indent);
		}
		Collections.sort(items);
	}

	/**
	 * Prompts when nothing is selected and sounds the error tone when the selected item is hidden,
	 * for example collapsed away.
	 */
	private boolean checkItemSelected()
	{
		if (debugLogging) Log.e("StripJobTreeAdapter", "checkHasSelectedItemToMove(): mItemMoving: "+ movingPos + "   visible: "+ items.get(movingPos).isVisible+ "   id: "+ items.get(movingPos).itemId+ "   mHiddenItemsList: "+ hiddenItemIds);
		if (movingPos < 0)
		{
			Toast.makeText(activity, "Tap to select an item to move", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (! items.get(movingPos).isVisible)
		{
			playErrorTone();
			return false;
		}
		return true;
	}

	/**
	 * Entering move mode clears any selection, so the user must tap an item first; leaving it
	 * flushes saved positions.
	 */
	public void toggleMoveMode()
	{
		if (moveMode)
			exitMoveMode();
		else if (! allowEdit)
			AppUtils.showNoChangesToast(activity);
		else
		{
			moveMode = true;
			movingPos = -1;
			movingGroup = false;
			movingCount = 0;
			notifyDataChanged();
		}
	}

	/**
	 * Plays a short tone on the notification stream and releases the generator 50 ms later;
	 * exceptions are swallowed so a missing audio device does not interrupt a move.
	 */
	public void playErrorTone()
	{
		try
		{
			final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 50);
			tg.startTone(44, 50);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						tg.release();
					} catch (Exception e) {}
				}
			}, 50);
		}
		catch (Exception e) {}
	}
	
	/**
	 * pos is an index in items. The message warns about children when the item has any.
	 */
	private void confirmDeleteItem(final int pos)
	{
  	final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
  	{
    	@Override
    	public void onClick(DialogInterface dialog, int which)
    	{
      	switch (which)
      	{
        	case DialogInterface.BUTTON_POSITIVE:
        		int indent = items.get(pos).indent;
        		int i = pos;
        		// Deletes every following item deeper than the target, that is its whole subtree,
        		// then the item itself.
        		while (i + 1 < items.size() && items.get(i + 1).indent > indent)
        		{
        			i ++;
        			JobQueries.deleteJobItem(activity, items.get(i).itemId, false);
        		}
        		JobQueries.deleteJobItem(activity, items.get(pos).itemId, false);
						// A full reload refreshes positions, flags and visibility after the
						// deletion.
						loadData();
						notifyDataChanged();
        		break;

        	case DialogInterface.BUTTON_NEGATIVE:
        		return;
      	}
    	}
  	};
  	String message = "";
  	if (items.get(pos).hasChildren)
  		message = "NOTE: Delete this item and all of its children?\n\n";
		message += "This will delete job item timesheet data as well.\n\nAre you sure?";
 		AppUtils.showYesNoDialog(activity, "Delete This Item", message, dialogClickListener);
 	}

	/**
	 * Deletes the schedule after confirmation and reloads all data.
	 */
	private void confirmDeleteSchedule(final Long scheduleId)
	{
		final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						JobQueries.deleteSchedule(activity, scheduleId);
						loadData();
						notifyDataChanged();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						return;
				}
			}
		};
		AppUtils.showYesNoDialog(activity, "Delete This Schedule", "Are you sure?", dialogClickListener);
	}

	/**
	 * Deletes the reminder's task row after confirmation and reloads.
	 */
	private void confirmDeleteReminder(final Long taskId)
	{
		final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						JobQueries.deleteTask(activity, taskId);
						loadData();
						notifyDataChanged();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						return;
				}
			}
		};
		AppUtils.showYesNoDialog(activity, "Delete This Reminder", "Are you sure?", dialogClickListener);
	}

	/**
	 * Notes are tbtTasks rows too, so deletion uses the same task query.
	 */
	private void confirmDeleteNote(final Long taskId)
	{
		final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						JobQueries.deleteTask(activity, taskId);
						loadData();
						notifyDataChanged();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						return;
				}
			}
		};
		AppUtils.showYesNoDialog(activity, "Delete This Note", "Are you sure?", dialogClickListener);
	}


	/**
	 * Every row in a mode gets the same type, so the type changes only with the view mode.
	 */
	@Override
	public int getItemViewType (int position)
	{
		switch(viewMode)
		{
			case VIEW_STANDARD:
			case VIEW_FINANCES:
				return TYPE_MULTI_LINE;
			case VIEW_SCHEDULE:
				return TYPE_SCHEDULE;
			case VIEW_REMINDERS:
			case VIEW_NOTES:
				return TYPE_REMINDERS;
			default:
				return TYPE_COMPACT;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		long elapsed = 0;
		if (timingLogging) elapsed = System.currentTimeMillis();
		if (debugLogging) Log.d("StripJobTreeAdapter", "Adapter-->getView() starting");
		JobItem item = getVisibleItem(position);
		if (debugLogging) Log.d("StripJobTreeAdapter", "Adapter-->getView() Got item");

		// The padding of convertView is reset, and convertView is what getView returns.
		convertView.setPadding(AppUtils.dpToPx(activity, 0), convertView.getPaddingTop(), 0, convertView.getPaddingBottom());

		View itemView;
		// The row layout is kept as the first child of parent, inflated only when parent has none
		// and reused otherwise.
		if (parent.getChildCount() == 0)
		{
			itemView = inflater.inflate(R.layout.etb_items_strip_job_tree_item, parent, false);
			parent.addView(itemView);
		}
		else
		{
			itemView = parent.getChildAt(0);
		}

		if (timingLogging) Log.e("StripJobTreeAdapter", "Adapter-->getView() Got itemView.  Duration: " + (System.currentTimeMillis() - elapsed));

		if (debugLogging) Log.d("StripJobTreeAdapter", "Adapter-->getView() Got itemView");
		View lineInfo = itemView.findViewById(R.id.lineInfo);
		lineInfo.setMinimumHeight(AppUtils.dpToPx(activity, 30));
		View view0 = itemView.findViewById(R.id.lineIndent);
		// Example: indent 3 in an unfiltered list gives two steps of 14 dp; in a filtered list the
		// pivot's level is subtracted first.
		view0.getLayoutParams().width = (item.indent - 1 - selectedIndent) * indentWidthPx;

		// Drag handles show only in move mode and never in a compact draggable list; the group
		// handle stays invisible but takes space for items without children.
		boolean hide = (compactOnly && draggable) || ! moveMode;
		itemView.findViewById(R.id.singleDragHandle).setVisibility(hide? View.GONE: View.VISIBLE);
		itemView.findViewById(R.id.groupDragHandle).setVisibility(hide? View.GONE: item.hasChildren? View.VISIBLE: View.INVISIBLE);
		itemView.findViewById(R.id.rightIndent).setVisibility(hide? View.GONE: View.VISIBLE);

		ImageView imgJobType = (ImageView)itemView.findViewById(R.id.imgJobType);
		switch (item.itemType)
		{
			case JOB_ITEM_TYPE_GROUP:
				imgJobType.setImageResource(R.drawable.ic_file_tree_grey600_18dp);
				break;
			case JOB_ITEM_TYPE_LABOR:
				imgJobType.setImageResource(R.drawable.ic_build_grey600_18dp);
				break;
			case JOB_ITEM_TYPE_PARTS:
				imgJobType.setImageResource(R.drawable.ic_shopping_cart_grey600_18dp);
				break;
			case JOB_ITEM_TYPE_QUOTE:
				imgJobType.setImageResource(R.drawable.ic_local_atm_grey600_18dp);
				break;
		}

		// The host activity must be an AbstractJobItemsActivity; its expandLongText setting lifts
		// the two-line limit.
		boolean showLines 	= ((AbstractJobItemsActivity) activity).expandLongText;
		int maxLines = showLines ? 10000 : 2;
		TextView description = (TextView)itemView.findViewById(R.id.description);
		description.setText(item.description);
		// The base text size in sp and colour are stored on the view once, so group styling can be
		// undone when the view is reused for another item.
		if (description.getTag(R.id.text_size) == null)
		{
			description.setTag(R.id.text_size, description.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity);
			description.setTag(R.id.text_color, description.getCurrentTextColor());
		}
		description.setTextSize((float)description.getTag(R.id.text_size));
		description.setTextColor((int)description.getTag(R.id.text_color));
		// Groups get text 2 sp larger in the accent colour; schedule, reminder and notes views use
		// the light accent for other items.
		if (item.itemType == JOB_ITEM_TYPE_GROUP)
		{
			description.setTextSize((float)description.getTag(R.id.text_size) + 2);
			description.setTextColor(ContextCompat.getColor(activity, R.color.etbColorAccent));
		}
		else if (viewMode == VIEW_SCHEDULE || viewMode == VIEW_REMINDERS || viewMode == VIEW_NOTES)
		{
			description.setTextColor(ContextCompat.getColor(activity, R.color.etbColorAccentLight));
		}

		// The icon line is shown only outside compact view and only when at least one flag or
		// attachment applies; the notes icon alone does not turn it on.
		boolean showInfoLine = viewMode != VIEW_COMPACT
				&& (item.isStage
					|| item.highPriority
					|| item.topPriority
					|| item.hasVoice
					|| item.hasPictures
					|| item.hasFiles
					|| item.tasks.size() > 0
					|| item.schedules.size() > 0
					|| item.hasTimesheet
					);
		itemView.findViewById(R.id.flagsContainer).setVisibility(showInfoLine? View.VISIBLE: View.GONE);
		if (showInfoLine)
		{
			itemView.findViewById(R.id.iconStage).setVisibility(item.isStage ? View.VISIBLE : View.GONE);
			itemView.findViewById(R.id.iconPriorityHigh).setVisibility(item.highPriority ? View.VISIBLE : View.GONE);
			itemView.findViewById(R.id.iconPriorityTop).setVisibility(item.topPriority ? View.VISIBLE : View.GONE);
			itemView.findViewById(R.id.iconVoice).setVisibility(item.hasVoice ? View.VISIBLE : View.GONE);
			itemView.findViewById(R.id.iconPictures).setVisibility(item.hasPictures ? View.VISIBLE : View.GONE);
			itemView.findViewById(R.id.iconFiles).setVisibility(item.hasFiles ? View.VISIBLE : View.GONE);
			itemView.findViewById(R.id.iconTasks).setVisibility(item.tasks.size() > 0 ? View.VISIBLE : View.GONE);
			itemView.findViewById(R.id.iconActionNotes).setVisibility(item.notes.size() > 0 ? View.VISIBLE : View.GONE);
			itemView.findViewById(R.id.iconSchedule).setVisibility(item.schedules.size() > 0 ? View.VISIBLE : View.GONE);
			itemView.findViewById(R.id.iconTimesheet).setVisibility(item.hasTimesheet ? View.VISIBLE : View.GONE);
		}

		if (debugLogging) Log.d("StripJobTreeAdapter", "Adapter-->getView() Line 1 is set");

		LinearLayout statusContainer = (LinearLayout)itemView.findViewById(R.id.line2Container);
		TextView statusText = (TextView)statusContainer.findViewById(R.id.txtStatus);
		TextView line2Text = (TextView)statusContainer.findViewById(R.id.line2Text);
		LinearLayout financeContainer = (LinearLayout)itemView.findViewById(R.id.financeContainer);
		LinearLayout multiLineContainer = (LinearLayout)itemView.findViewById(R.id.etbItemLines);
		// Every optional section is hidden first because the view is reused and may still show the
		// previous item's content.
		statusContainer.setVisibility(View.GONE);
		statusText.setVisibility(View.GONE);
		line2Text.setVisibility(View.GONE);
		financeContainer.setVisibility(View.GONE);
		multiLineContainer.setVisibility(View.GONE);
		switch (viewMode)
		{
			case VIEW_STANDARD:
			case VIEW_FINANCES:
			{
				// Status text shows only when item details are enabled and the item has a status
				// different from the job's.
				boolean showStatus = showItemDetails && item.statusText != null;
				if (showStatus)
				{
					statusContainer.setVisibility(View.VISIBLE);
					statusText.setVisibility(View.VISIBLE);
					statusText.setText(item.statusText);
				}

				String who = item.who;
				// The literal who value "<Me>" is not shown.
				if ("<Me>".equals(who))
					who = null;
				String tags = item.tags;
				boolean showLine2 = ! TextUtils.isEmpty(who) || ! TextUtils.isEmpty(tags);

				if (showLine2)
				{
					statusContainer.setVisibility(View.VISIBLE);
					line2Text.setVisibility(View.VISIBLE);
					if (TextUtils.isEmpty(who))
						who = "";
					if (TextUtils.isEmpty(tags))
						tags = "";
					String sep = "";
					if (! TextUtils.isEmpty(who) && ! TextUtils.isEmpty(tags))
						sep = " | ";

					// Example: who X and tags Y give "X | Y", and " | X | Y" when the status text
					// is also shown.
					line2Text.setText((showStatus? " | ": "") + who + sep + tags);
				}

				if (viewMode == VIEW_STANDARD)
				{
					((TextView)itemView.findViewById(R.id.description)).setMaxLines(maxLines);
				}
				else
				{
					// The finance layout is inflated into its container once and reused.
					if (financeContainer.getChildCount() == 0)
						inflater.inflate(R.layout.etb_items_strip_job_tree_item_finance, financeContainer, true);
					View lineFinance = itemView.findViewById(R.id.etbItemFinance);
					View lineFinanceTotals = itemView.findViewById(R.id.etbItemFinanceTotals);
					View lineFinanceSubLine = itemView.findViewById(R.id.etbItemFinanceLines);

					lineFinance.setVisibility(View.GONE);
					lineFinanceTotals.setVisibility(View.GONE);
					lineFinanceSubLine.setVisibility(View.GONE);
					// The quantity and amount line shows when any of the three values is nonzero.
					boolean showUnits = item.units != 0 || item.costTotal != 0 || item.chargeTotal != 0;
					if (showUnits) {
						financeContainer.setVisibility(View.VISIBLE);
						lineFinance.setVisibility(View.VISIBLE);
						((TextView) lineFinance.findViewById(R.id.etbItemFinanceQty)).setText(CurrencyFormat.formatMoney(item.units));
						((TextView) lineFinance.findViewById(R.id.etbItemFinanceCost)).setText(CurrencyFormat.formatMoney(item.costTotal));
						((TextView) lineFinance.findViewById(R.id.etbItemFinanceCharge)).setText(CurrencyFormat.formatMoney(item.chargeTotal));
					}

					boolean showTotals = false;
					// Subtotal lines show only for parents and groups, and only when there is
					// something nonzero to show.
					if (viewMode == VIEW_FINANCES && (item.hasChildren || item.itemType == JOB_ITEM_TYPE_GROUP))
						showTotals = showUnits || item.subtotalCost != 0 || item.subtotalCharge != 0;
					if (showTotals)
					{
						financeContainer.setVisibility(View.VISIBLE);
						lineFinanceSubLine.setVisibility(View.VISIBLE);
						lineFinanceTotals.setVisibility(View.VISIBLE);
						((TextView) lineFinanceTotals.findViewById(R.id.etbItemFinanceCostTotal)).setText(CurrencyFormat.formatMoney(item.subtotalCost));
						((TextView) lineFinanceTotals.findViewById(R.id.etbItemFinanceChargeTotal)).setText(CurrencyFormat.formatMoney(item.subtotalCharge));
					}
					TextView descriptionView = (TextView)itemView.findViewById(R.id.description);
					if (showLines)
					{
						descriptionView.setMaxLines(10000);
					}
					else
					{
						// The description drops to one line when extra lines appear below it,
						// unless long text is expanded.
						descriptionView.setMaxLines(showLine2 || showUnits || showTotals ? 1 : 2);
					}
				}
				break;
			}
			case VIEW_COMPACT:
				// Compact view shows only the description line.
				itemView.findViewById(R.id.lineInfo).setMinimumHeight(AppUtils.dpToPx(activity, 30));
				break;
			case VIEW_SCHEDULE:
				if (item.schedules.size() > 0)
				{
					// Sub-rows are indented by 23 dp from the row's left edge.
					int leftMargin = AppUtils.dpToPx(activity, 23);
					int childNum = 0;
					for (ScheduleRow row : item.schedules)
					{
						LinearLayout child = null;
 						// The container holds divider and sub-row pairs: index 2k is a divider and
 						// 2k+1 a sub-row. Existing pairs are reused; the first divider stays
 						// hidden.
 						if (childNum * 2 + 1 < multiLineContainer.getChildCount())
						{
							multiLineContainer.getChildAt(childNum * 2).setVisibility(childNum == 0? View.GONE: View.VISIBLE);
							child = (LinearLayout)multiLineContainer.getChildAt(childNum * 2 + 1);
							child.setVisibility(View.VISIBLE);
						}
						else
						{
							// A missing pair is inflated and its listeners attached once, when it
							// is created.
							View view1 = inflater.inflate(R.layout.etb_horizontal_divider, multiLineContainer, false);
							if (childNum > 0)
							{
								ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view1.getLayoutParams();
								lp.leftMargin = leftMargin;
							}
							view1.setVisibility(childNum == 0? View.GONE: View.VISIBLE);
							multiLineContainer.addView(view1);

							child = (LinearLayout)inflater.inflate(R.layout.etb_schedule_list_item, multiLineContainer, false);
							multiLineContainer.addView(child);
							child.setBackgroundResource(R.drawable.abc_item_background_holo_light);
							child.setPadding(leftMargin, 0, 0, 0);
							child.setOnClickListener(scheduleClick);
							child.setOnLongClickListener(scheduleLongClick);
						}
						// The schedule id is the tag the click handlers read.
						child.setTag(row.scheduleId);

						childNum ++;
						TextView startText = (TextView)child.findViewById(R.id.etbItemScheduleStart);
						TextView finishText = (TextView)child.findViewById(R.id.etbItemScheduleFinish);
						// Dates are shown numerically and the time in 24-hour format unless the
						// end is all-day.
						String start = DateUtils.formatDateTime(activity, row.startRange.timeMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
						if (! row.startRange.allDay)
							start += " " + DateUtils.formatDateTime(activity, row.startRange.timeMillis, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR);
						// A timestamp of 0 leaves that end blank.
						if (row.startRange.timeMillis == 0)
							start = null;
						startText.setText(start);
						// Actual times use the header colour, planned ones the small-text colour.
						startText.setTextColor(activity.getResources().getColor(row.startRange.actual? R.color.etbScreenHeaderTextColor : R.color.etbSmallText));
						startText.setTextSize(12);

						String finish = DateUtils.formatDateTime(activity, row.finishRange.timeMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
						if (! row.finishRange.allDay)
							finish += " " + DateUtils.formatDateTime(activity, row.finishRange.timeMillis, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR);
						if (row.finishRange.timeMillis == 0)
							finish = null;
						finishText.setText(finish);
						finishText.setTextColor(activity.getResources().getColor(row.finishRange.actual? R.color.etbScreenHeaderTextColor : R.color.etbSmallText));
						finishText.setTextSize(12);

						TextView who = (TextView)child.findViewById(R.id.etbLine2Text);
						who.setText(row.who);
					}
					// Pairs left over from an item with more entries are hidden.
					for (int i = childNum * 2; i < multiLineContainer.getChildCount(); i ++)
					{
						multiLineContainer.getChildAt(i).setVisibility(View.GONE);
					}
					if (childNum > 0)
					{
						multiLineContainer.setVisibility(View.VISIBLE);
					}
				}
				break;
			case VIEW_REMINDERS:
				if (item.tasks.size() > 0)
				{
					int leftMargin = AppUtils.dpToPx(activity, 23);
					int childNum = 0;
					for (TaskRow row : item.tasks)
					{
						boolean completed = row.completed;
						// A completed reminder is skipped only when completed rows are hidden and
						// it was not toggled in this session.
						if (hideCompletedReminders && completed && ! reminderCompletion.containsKey(row.taskId))
							continue;

						LinearLayout child = null;
						if (childNum * 2 + 1 < multiLineContainer.getChildCount())
						{
							multiLineContainer.getChildAt(childNum * 2).setVisibility(childNum == 0? View.GONE: View.VISIBLE);
							child = (LinearLayout)multiLineContainer.getChildAt(childNum * 2 + 1);
							child.setVisibility(View.VISIBLE);
						}
						else
						{
							View view1 = inflater.inflate(R.layout.etb_horizontal_divider, multiLineContainer, false);
							if (childNum > 0)
							{
								ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view1.getLayoutParams();
								lp.leftMargin = leftMargin;
							}
							view1.setVisibility(childNum == 0? View.GONE: View.VISIBLE);
							multiLineContainer.addView(view1);

							child = (LinearLayout)inflater.inflate(R.layout.etb_task_list_item, multiLineContainer, false);
							multiLineContainer.addView(child);
							child.setBackgroundResource(R.drawable.abc_item_background_holo_light);
							child.setPadding(leftMargin, 0, 0, 0);
							child.setOnClickListener(taskClick);
							child.setOnLongClickListener(taskLongClick);
						}
						// The TaskRow is the tag, so click, long-press and checkbox handlers act
						// on this exact row.
						child.setTag(row);

						childNum ++;
						TextView line1 = (TextView)child.findViewById(R.id.etbLine1Text);
						TextView line2 = (TextView)child.findViewById(R.id.etbLine2Text);
						TextView line3 = (TextView)child.findViewById(R.id.etbLine3Text);
						ImageView callIcon = (ImageView)child.findViewById(R.id.icon_call);
						ImageView priorityIcon = (ImageView)child.findViewById(R.id.icon_priority);
						CheckBox chkView = (CheckBox)child.findViewById(R.id.completed);

						line1.setTextSize(14);
						line1.setMaxLines(maxLines);
						line1.setTextColor(activity.getResources().getColor(R.color.etbSmallText));
						line2.setTextColor(activity.getResources().getColor(R.color.etbSmallText));
						line3.setTextColor(activity.getResources().getColor(R.color.etbSmallText));
						// Strike-through is set or cleared explicitly because the sub-row may be
						// reused from another task.
						if (completed)
						{
							line1.setPaintFlags(line1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
							line2.setPaintFlags(line2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
							line3.setPaintFlags(line3.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						}
						else
						{
							line1.setPaintFlags(line1.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
							line2.setPaintFlags(line2.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
							line3.setPaintFlags(line3.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
						}

						String s0 = row.description;
						if (TextUtils.isEmpty(s0))
						{
							line1.setVisibility(View.GONE);
						}
						else
						{
							line1.setVisibility(View.VISIBLE);
							line1.setText(CheckListView.toImageSpans(s0));
						}

						// A due time at the epoch means no due date, and the line is hidden.
						if (Time.isEpoch(row.dueTime))
						{
							line2.setVisibility(View.GONE);
						}
						else
						{
							line2.setVisibility(View.VISIBLE);
							line2.setText(DateUtils.getRelativeTimeSpanString(row.dueTime.toMillis(false)));
						}

						String s1 = row.who;
						// Who and tags are joined with " | " only when both are present; "<Me>"
						// counts as empty.
						s1 = TextUtils.isEmpty(s1) || s1.equals("<Me>") ? "" : s1;
						String s2 = row.tags;
						s2 = TextUtils.isEmpty(s2)? "": s2;
						String s3 = s1 + (TextUtils.isEmpty(s1) || TextUtils.isEmpty(s2) ? "" : " | ") + s2;
						if (TextUtils.isEmpty(s3))
						{
							line3.setVisibility(View.GONE);
						}
						else
						{
							line3.setVisibility(View.VISIBLE);
							line3.setText(s3);
						}

						// Task types 1 and 2 show the call badge.
						boolean showCallIcon = row.taskType == 1 || row.taskType == 2;
						callIcon.setVisibility(showCallIcon ? View.VISIBLE : View.GONE);
						if (showCallIcon)
						{
							callIcon.setImageResource(R.drawable.badge_action_call_16);
						}

						// Priority 1 shows a yellow flag and 2 a red flag; other values show none.
						int badgeImg = 0;
						if (row.priority == 1)
							badgeImg = R.drawable.flag_yellow_16;
						else if (row.priority == 2)
							badgeImg = R.drawable.flag_red_16;
						priorityIcon.setVisibility(badgeImg > 0 ? View.VISIBLE : View.GONE);
						if (badgeImg > 0)
							priorityIcon.setImageResource(badgeImg);

						chkView.setChecked(completed);
						chkView.setTag(row);
						chkView.setOnClickListener(taskCheckClick);
						// The checkbox is dimmed when editing is off, and its click handler then
						// reverts any change.
						chkView.setAlpha(isEditingNow()? 1.0f: 0.2f);
					}
					for (int i = childNum * 2; i < multiLineContainer.getChildCount(); i ++)
					{
						multiLineContainer.getChildAt(i).setVisibility(View.GONE);
					}
					if (childNum > 0)
					{
						multiLineContainer.setVisibility(View.VISIBLE);
					}
				}
				break;
			case VIEW_NOTES:
				if (item.notes.size() > 0)
				{
					int leftMargin = AppUtils.dpToPx(activity, 23);
					int childNum = 0;
					for (TaskRow row : item.notes)
					{
						boolean completed = row.completed;
						// Notes follow the same hiding rule as reminders, using the notes
						// completion map.
						if (hideCompletedNotes && completed && ! noteCompletion.containsKey(row.taskId))
							continue;

						LinearLayout child = null;
						if (childNum * 2 + 1 < multiLineContainer.getChildCount())
						{
							multiLineContainer.getChildAt(childNum * 2).setVisibility(childNum == 0? View.GONE: View.VISIBLE);
							child = (LinearLayout)multiLineContainer.getChildAt(childNum * 2 + 1);
							child.setVisibility(View.VISIBLE);
						}
						else
						{
							View view1 = inflater.inflate(R.layout.etb_horizontal_divider, multiLineContainer, false);
							if (childNum > 0)
							{
								ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view1.getLayoutParams();
								lp.leftMargin = leftMargin;
							}
							view1.setVisibility(childNum == 0? View.GONE: View.VISIBLE);
							multiLineContainer.addView(view1);

							child = (LinearLayout)inflater.inflate(R.layout.etb_task_list_item, multiLineContainer, false);
							multiLineContainer.addView(child);
							child.setBackgroundResource(R.drawable.abc_item_background_holo_light);
							child.setPadding(leftMargin, 0, 0, 0);
							child.setOnClickListener(noteClick);
							child.setOnLongClickListener(noteLongClick);
						}
						child.setTag(row);

						childNum ++;
						TextView line1 = (TextView)child.findViewById(R.id.etbLine1Text);
						TextView line2 = (TextView)child.findViewById(R.id.etbLine2Text);
						TextView line3 = (TextView)child.findViewById(R.id.etbLine3Text);
						CheckBox chkView = (CheckBox)child.findViewById(R.id.completed);

						line1.setTextSize(14);
						line1.setMaxLines(maxLines);
						line1.setTextColor(activity.getResources().getColor(R.color.etbSmallText));
						// Notes show only their description line, without due date, who, tags or
						// badges.
						line2.setVisibility(View.GONE);
						line3.setVisibility(View.GONE);

						if (TextUtils.isEmpty(row.description))
						{
							line1.setVisibility(View.GONE);
						}
						else
						{
							line1.setVisibility(View.VISIBLE);
							line1.setText(row.description);
						}

						child.findViewById(R.id.icon_call).setVisibility(View.GONE);
						child.findViewById(R.id.icon_priority).setVisibility(View.GONE);

						// Only open notes get a checkbox; INVISIBLE keeps the space so
						// descriptions line up.
						if (row.isOpen)
						{
							chkView.setVisibility(View.VISIBLE);
							chkView.setChecked(completed);
							chkView.setTag(row);
							chkView.setOnClickListener(taskCheckClick);
							chkView.setAlpha(isEditingNow()? 1.0f: 0.2f);
						}
						else
						{
							chkView.setVisibility(View.INVISIBLE);
						}
					}
					for (int i = childNum * 2; i < multiLineContainer.getChildCount(); i ++)
					{
						multiLineContainer.getChildAt(i).setVisibility(View.GONE);
					}
					if (childNum > 0)
					{
						multiLineContainer.setVisibility(View.VISIBLE);
					}
				}
				break;
			default:
				break;
		}	// === End switch on view mode

		// Both expander icons sit in the row, and exactly one is visible for an item with
		// children.
		boolean showExpander = item.hasChildren;
		itemView.findViewById(R.id.expandIcon).setVisibility(showExpander ? View.VISIBLE : View.INVISIBLE);
		if (showExpander)
		{
			View expander = itemView.findViewById(R.id.imgExpanderMaximized);
			// An item counts as expanded in all-expanded mode, or when its own flag is set and
			// groups-only mode is off.
			boolean hasExpanded = allExpanded || (item.expanded && ! groupsOnly);
			expander.setVisibility(hasExpanded ? View.VISIBLE : View.INVISIBLE);
			// The visible position is the tag, which collapseClick and expandClick map back to
			// items.
			expander.setTag(Integer.valueOf(position));
			expander.setOnClickListener(collapseClick);
		}
			
		if (showExpander)
		{
			View expander = itemView.findViewById(R.id.imgExpanderMinimized);
			boolean hasExpanded = allExpanded || (item.expanded && ! groupsOnly);
			expander.setVisibility(hasExpanded ? View.INVISIBLE : View.VISIBLE);
			expander.setTag(Integer.valueOf(position));
			expander.setOnClickListener(expandClick);
		}

		final View expander1 = itemView.findViewById(R.id.overflowContextMenu);
		int menuVisibility;
		// The overflow menu stays invisible in a compact draggable list and is removed in move
		// mode.
		if (compactOnly && draggable)
			menuVisibility = View.INVISIBLE;
		else
			menuVisibility = moveMode? View.GONE: View.VISIBLE;
		expander1.setVisibility(menuVisibility);
		expander1.setTag(Integer.valueOf(position));
		expander1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int pos = (int)v.getTag();
				showItemMenu(pos);
			}
		});

		if (debugLogging) Log.d("StripJobTreeAdapter", "Adapter-->getView() ending");
		if (timingLogging) Log.e("StripJobTreeAdapter", "Adapter-->getView() ends.  Duration: " + (System.currentTimeMillis() - elapsed));

		// convertView is returned, as noted above.
		return convertView;
	}

	/**
	 * Ids for context-menu entries; onMenuAction uses them to tell whether pos is a visible
	 * position or a record id.
	 */
	private static final int MENU_FINISH_WITH_ITEM = 10001;
	private static final int MENU_MOVE_ITEMS = 10002;
	private static final int MENU_FINISH_WITH_ITEMS = 10003;
	private static final int MENU_ADD_NEW_ITEM = 10004;
	private static final int MENU_ADD_NEW_SUB_ITEM = 10005;
	private static final int MENU_EDIT_STAGE = 10050;
	private static final int MENU_ADD_REMINDER = 10051;
	private static final int MENU_ADD_NOTE = 10052;
	private static final int MENU_ADD_SCHEDULE = 10053;
	private static final int MENU_ADD_TIME = 10054;
	private static final int MENU_EDIT_ITEM = 10101;
	private static final int MENU_DELETE_ITEM = 10102;
	private static final int MENU_MOVE_TO_JOB = 10103;
	private static final int MENU_DELETE_REMINDER = 11001;
	private static final int MENU_DELETE_NOTE = 12001;
	private static final int MENU_DELETE_SCHEDULE = 13001;

   /**
    * Row type values returned by getItemViewType.
    */
   private static final int TYPE_COMPACT = 3;
	private static final int TYPE_MULTI_LINE = 4;
   private static final int TYPE_SCHEDULE = 5;
   private static final int TYPE_REMINDERS = 6;

	private ActionMenuView actionMenu;
	private TextView viewLabel;

	/**
	 * Binds the toolbar and the view label, caches the tint colours, draws the current state and
	 * routes toolbar clicks to onMenuItemSelected.
	 */
	void attachMenu(ActionMenuView toolbar, TextView label)
	{
		this.actionMenu = toolbar;
		this.viewLabel = label;
		accentColor = ContextCompat.getColor(activity, R.color.etbColorAccent);
		jobItemColor = ContextCompat.getColor(activity, R.color.etbJobItemColor);
		updateMenu();
		toolbar.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				return onMenuItemSelected(item);
			}
		});
	}

	/**
	 * Applying the dialog replaces the report view, reads its settings again, forgets session
	 * completion toggles and rebuilds the visible rows.
	 */
	private void showFilterDialog()
	{
		filterDialog = new JobTreeFilterDialog();
		filterDialog.setup(filterSettings, reportView);
		filterDialog.setListener(new JobTreeFilterDialog.FilterApplyListener()
		{
			@Override
			public void onApply(ReportViews.ReportView view)
			{
				// Applying from the dialog always turns the filter on.
				filterApplied = true;
				reportView = view;
				applyFilterPrefs();
				reminderCompletion.clear();
				noteCompletion.clear();
				prepareVisibleList();
				notifyDataChanged();
			}
		});
		filterDialog.show(activity.getSupportFragmentManager(), "mItemsStripJobTreeFilter");
	}

	/**
	 * Turning the filter off shows completed reminders, completed notes and every stage; turning
	 * it on reads the report view settings again.
	 */
	private void toggleFilter()
	{
		filterApplied = ! filterApplied;
		if (filterApplied)
		{
			applyFilterPrefs();
			reminderCompletion.clear();
			noteCompletion.clear();
		}
		else
		{
			// Clearing hiddenStages empties the set held by the filter settings; the next
			// applyFilterPrefs replaces the reference.
			hideCompletedReminders = false;
			hideCompletedNotes = false;
			hiddenStages.clear();
		}
		prepareVisibleList();
		notifyDataChanged();
	}

	/**
	 * Redraws toolbar state: level icon tint, filter icon and which view icon is tinted, plus the
	 * label that names the view.
	 */
	private void updateMenu()
	{
		Menu menu = actionMenu.getMenu();
		MenuItem levelItem = menu.findItem(R.id.etbTreeLevel);
		// Groups-only tints the level icon with the accent colour and all-expanded with the job
		// item colour; normal mode clears the tint.
		if (groupsOnly)
			levelItem.getIcon().mutate().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
		else if (allExpanded)
			levelItem.getIcon().mutate().setColorFilter(jobItemColor, PorterDuff.Mode.SRC_ATOP);
		else
			levelItem.getIcon().mutate().clearColorFilter();

		// The filter icon shows the remove variant while the filter is applied.
		actionMenu.getMenu().findItem(R.id.etbFilterApply).setIcon(filterApplied? R.drawable.ic_filter_remove_grey600_18dp: R.drawable.ic_filter_grey600_18dp);

		String viewName = null;
		int menuItemId    = R.id.etbTreeViewStandard;
		// Tints are cleared first because mutate gives each icon its own drawable state, which
		// keeps the last tint otherwise.
		menu.findItem(R.id.etbTreeViewStandard).getIcon().mutate().clearColorFilter();
		menu.findItem(R.id.etbTreeViewCompact).getIcon().mutate().clearColorFilter();
		menu.findItem(R.id.etbTreeViewFinances).getIcon().mutate().clearColorFilter();
		menu.findItem(R.id.etbTreeViewSchedule).getIcon().mutate().clearColorFilter();
		menu.findItem(R.id.etbTreeViewReminders).getIcon().mutate().clearColorFilter();
		switch (viewMode)
		{
			case VIEW_COMPACT:
				menuItemId = R.id.etbTreeViewCompact;
				viewName = "Compact";
				break;
			case VIEW_REMINDERS:
				menuItemId = R.id.etbTreeViewReminders;
				viewName = "Reminders";
				break;
			case VIEW_NOTES:
				menuItemId = R.id.etbTreeViewActionNotes;
				viewName = "Notes";
				break;
			case VIEW_SCHEDULE:
				menuItemId = R.id.etbTreeViewSchedule;
				viewName = "Schedule";
				break;
			case VIEW_FINANCES:
				menuItemId = R.id.etbTreeViewFinances;
				viewName = "Finance";
				break;
		}
		// Standard view keeps the default menu id and a null name, so its icon is tinted and the
		// label is hidden.
		menu.findItem(menuItemId).getIcon().mutate().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
		viewLabel.setText(viewName != null? viewName + " view": null);
		viewLabel.setVisibility(viewName == null? View.GONE: View.VISIBLE);
	}

	/**
	 * Handles toolbar choices and always reports them as consumed.
	 */
	private boolean onMenuItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		switch (itemId)
		{
			case R.id.etbFilterApply:
				toggleFilter();
				break;
			case R.id.etbFilterSetup:
				showFilterDialog();
				break;
			case R.id.etbTreeLevel:
			{
				// Cycles through: normal -> groups only -> all expanded -> normal
				boolean changed = false;
				// From groups-only, the next state is all-expanded only if some item is collapsed,
				// otherwise normal.
				if (groupsOnly)
				{
					groupsOnly = false;
					// Read before prepareVisibleList rebuilds the contracted list.
					allExpanded = contractedItemIds.size() > 0;
					changed = true;
				}
				else if (allExpanded)
				{
					allExpanded = false;
					changed = true;
				}
				else if (hasGroups)
				{
					groupsOnly = true;
					changed = true;
				}
				else if (contractedItemIds.size() <= 0)
				{
					// Without groups and with nothing collapsed there is no other level to show,
					// so only a message appears.
					Toast.makeText(activity, "There are no Item Groups", Toast.LENGTH_SHORT).show();
				}
				else
				{
					allExpanded = true;
					changed = true;
				}
				if (changed)
				{
					prepareVisibleList();
					notifyDataChanged();
				}
				break;
			}
			case R.id.etbTreeViewActionNotes:
				// Each view choice is saved to preferences and warns when the job has no data for
				// it, but the view still switches.
				viewMode = VIEW_NOTES;
				if (! hasNotes)
					Toast.makeText(activity, "Notes view: No data found", Toast.LENGTH_SHORT).show();
				saveViewMode();
				notifyDataChanged();
				break;
			case R.id.etbTreeViewCompact:
				viewMode = VIEW_COMPACT;
				saveViewMode();
				notifyDataChanged();
				break;
			case R.id.etbTreeViewFinances:
				viewMode = VIEW_FINANCES;
				if (! hasFinanceData)
					Toast.makeText(activity, "Qty/Price view: No data found", Toast.LENGTH_SHORT).show();
				saveViewMode();
				notifyDataChanged();
				break;
			case R.id.etbTreeViewReminders:
				viewMode = VIEW_REMINDERS;
				if (! hasReminders)
					Toast.makeText(activity, "Reminders view: No data found", Toast.LENGTH_SHORT).show();
				saveViewMode();
				notifyDataChanged();
				break;
			case R.id.etbTreeViewSchedule:
				viewMode = VIEW_SCHEDULE;
				if (! hasSchedules)
					Toast.makeText(activity, "Schedule view: No data found", Toast.LENGTH_SHORT).show();
				saveViewMode();
				notifyDataChanged();
				break;
			case R.id.etbTreeViewStandard:
				viewMode = VIEW_STANDARD;
				saveViewMode();
				notifyDataChanged();
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * pos is a visible position and is passed on as the menu's first id, so it comes back to
	 * onMenuAction unchanged.
	 */
	protected void showItemMenu(long pos)
	{
		// No item menu is shown during move mode.
		if (moveMode)
			return;

		ContextMenu2 menu = new ContextMenu2(activity, menuListener);
		
		JobItem item = items.get(visibleRows.get((int)pos).visibleIndex);
		menu.setTitle(item.description);
		menu.setFirstId(pos);

		menu.addItem(MENU_ADD_NEW_ITEM, 0, "Add New Item", R.drawable.pencil_add);
		menu.addItem(MENU_ADD_NEW_SUB_ITEM, 0, "Add New Sub-Item", R.drawable.pencil_go);

		String childText = "";
		if (item.hasChildren)
			childText = " and its Children";

		if (! compactOnly)
		{
			if (showItemDetails && item.itemType != JOB_ITEM_TYPE_GROUP)
			{
				// Entries with id 0, empty text and icon -1 act as separators.
				menu.addItem(0, 0, "", -1);
				menu.addItem(MENU_EDIT_STAGE, 0, "Set Status", R.drawable.lorry_flatbed);
			}
			menu.addItem(0, 0, "", -1);
			if (item.itemType != JOB_ITEM_TYPE_GROUP)
			{
				menu.addItem(MENU_ADD_NOTE, 0, "Add Note", R.drawable.note);
				menu.addItem(MENU_ADD_REMINDER, 0, "Add Reminder", R.drawable.task_blue);
				if (item.itemType == JOB_ITEM_TYPE_LABOR)
					menu.addItem(MENU_ADD_SCHEDULE, 0, "Add Schedule", R.drawable.calendar);
				menu.addItem(MENU_ADD_TIME, 0, "Add Time & Mileage", R.drawable.clock);

				menu.addItem(0, 0, "", -1);
			}
			menu.addItem(MENU_MOVE_TO_JOB, 0, "Move/Copy Item" + childText + " to another job", R.drawable.copying_and_distribution);
		}
		else
		{
			menu.addItem(0, 0, "", - 1);
      	menu.addItem(MENU_EDIT_ITEM, 0, "Edit Item" + childText, R.drawable.pencil);
		}

		menu.addItem(MENU_DELETE_ITEM, 0, "Delete Item" + childText, R.drawable.pencil_delete);
		// The move entry needs at least two items in the list, or a row below the first.
		if (! compactOnly && (pos > 0 || (pos == 0 && items.size() > 1)))
		{
			menu.addItem(0, 0, "", -1);
			menu.addItem(MENU_MOVE_ITEMS, 0, (moveMode? "Finish ": "") + "Move/Indent Items", R.drawable.arrow_inout);
		}

		menu.show();
	}

	/**
	 * The schedule id becomes the first id, so onMenuAction receives it as pos.
	 */
	private void showScheduleMenu(long schedId)
	{
		ContextMenu2 menu = new ContextMenu2(activity, menuListener);
		menu.setTitle("Action");
		menu.setFirstId(schedId);
		menu.addItem(MENU_DELETE_SCHEDULE, 0, "Delete Schedule", R.drawable.delete);
		menu.show();
	}

	/**
	 * The task id becomes the first id, so the delete handler receives it as pos.
	 */
	private void showReminderMenu(long taskId)
	{
		ContextMenu2 menu = new ContextMenu2(activity, menuListener);
		menu.setTitle("Action");
		menu.setFirstId(taskId);
		menu.addItem(MENU_DELETE_REMINDER, 0, "Delete Reminder", R.drawable.delete);
		menu.show();
	}

	/**
	 * Same scheme as the reminder menu, for notes.
	 */
	private void showNoteMenu(long taskId)
	{
		ContextMenu2 menu = new ContextMenu2(activity, menuListener);
		menu.setTitle("Action");
		menu.setFirstId(taskId);
		menu.addItem(MENU_DELETE_NOTE, 0, "Delete Note", R.drawable.delete);
		menu.show();
	}

	   /**
	    * The delete choices for schedules, reminders and notes treat pos as a record id; every
	    * other choice treats it as a visible position.
	    */
	   public boolean onMenuAction(int menuItemId, long pos, long subId, long subValue, String strValue)
	   {
			// Each delete is refused with a toast when editing is not allowed, before any
			// confirmation is shown.
			if (menuItemId == MENU_DELETE_REMINDER)
			{
				if (! allowEdit)
				{
					AppUtils.showNoChangesToast(activity);
					return true;
				}
				confirmDeleteReminder(pos);
				return true;
			}
			else if (menuItemId == MENU_DELETE_NOTE)
			{
				if (! allowEdit)
				{
					AppUtils.showNoChangesToast(activity);
					return true;
				}
				confirmDeleteNote(pos);
				return true;
			}
			else if (menuItemId == MENU_DELETE_SCHEDULE)
			{
				if (! allowEdit)
				{
					AppUtils.showNoChangesToast(activity);
					return true;
				}
				confirmDeleteSchedule(pos);
				return true;
			}

		// The remaining entries resolve pos through visibleRows, so the visible list must not
		// change between showing the menu and choosing.
		switch (menuItemId)
		{
			case MENU_FINISH_WITH_ITEM:
				finishWithItem(items.get(visibleRows.get((int)pos).visibleIndex).itemId.longValue());
				return true;

			case MENU_MOVE_ITEMS:
			case MENU_FINISH_WITH_ITEMS:
					toggleMoveMode();
				return true;

			case MENU_ADD_NEW_ITEM:
			case MENU_ADD_NEW_SUB_ITEM:
				if (! allowEdit)
				{
					AppUtils.showNoChangesToast(activity);
					return true;
				}
				// Copied into finals for the delayed runnable; the editor opens 200 ms later.
				final int finalMenuItemId = menuItemId;
				final long finalPos = pos;
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						openItemEditor((int)finalPos, finalMenuItemId, JOB_ITEM_TYPE_LABOR);
					}
				}, 200);
				return true;

			case MENU_EDIT_STAGE:
				if (! allowEdit)
				{
					AppUtils.showNoChangesToast(activity);
					return true;
				}
				if (isEditingNow())
					getCurrentJobId();
				// The status dialog needs an items index, so the visible position is mapped first.
				int visnum = (int)pos;
				int itemNum = visibleRows.get(visnum).visibleIndex;
				showIndentPicker(items.get(itemNum).itemId, itemNum);
				return true;

			// Reminders, notes, schedules and time entries go to the host activity, which must be
			// an AbstractJobItemsActivity for the first two and an etbItemsStripJob for the
			// others, or the cast throws.
			case MENU_ADD_REMINDER:
				if (! allowEdit)
				{
					AppUtils.showNoChangesToast(activity);
					return true;
				}
				if (isEditingNow())
					getCurrentJobId();
				((AbstractJobItemsActivity) activity).createTask(items.get(visibleRows.get((int)pos).visibleIndex).itemId);
				return true;

			case MENU_ADD_NOTE:
				if (! allowEdit)
				{
					AppUtils.showNoChangesToast(activity);
					return true;
				}
				if (isEditingNow())
					getCurrentJobId();
				((AbstractJobItemsActivity) activity).createReminder(items.get(visibleRows.get((int)pos).visibleIndex).itemId);
				return true;

			case MENU_ADD_SCHEDULE:
				if (! allowEdit)
				{
					AppUtils.showNoChangesToast(activity);
					return true;
				}
				if (isEditingNow())
					getCurrentJobId();
				((etbItemsStripJob) activity).openSchedule(items.get(visibleRows.get((int)pos).visibleIndex).itemId);
				return true;

			case MENU_ADD_TIME:
				if (! allowEdit)
				{
					AppUtils.showNoChangesToast(activity);
					return true;
				}
				if (isEditingNow())
					getCurrentJobId();
				((etbItemsStripJob) activity).openTimeActivity(items.get(visibleRows.get((int)pos).visibleIndex).itemId);
				return true;

			case MENU_EDIT_ITEM:
				if (! allowEdit)
				{
					AppUtils.showNoChangesToast(activity);
					return true;
				}
				notifyItemSelected(items.get(visibleRows.get((int)pos).visibleIndex).itemId);
				return true;

			case MENU_DELETE_ITEM:
				if (! allowEdit)
				{
					AppUtils.showNoChangesToast(activity);
					return true;
				}
				// Converted to an items index here because confirmDeleteItem works on items
				// directly.
				final int finalPos1 = visibleRows.get((int)pos).visibleIndex;
				confirmDeleteItem(finalPos1);
				return true;

			case MENU_MOVE_TO_JOB:
				if (! allowEdit)
				{
					AppUtils.showNoChangesToast(activity);
					return true;
				}
				JobItem moveItem = items.get(visibleRows.get((int)pos).visibleIndex);
				openMoveItem(moveItem.itemId.longValue(), moveItem.description);
				return true;

			// The ids 14001 to 14004 open the editor for a group, labour, parts or quote item;
			// subId is passed as the menu id, so MENU_ADD_NEW_SUB_ITEM there makes a sub-item, and
			// while editing the job id is refreshed from the host first.
			case 14001:
				if (isEditingNow())
					jobId = getCurrentJobId();
				openItemEditor((int)pos, (int)subId, JOB_ITEM_TYPE_GROUP);
				return true;

			case 14002:
				if (isEditingNow())
					jobId = getCurrentJobId();
				openItemEditor((int)pos, (int)subId, JOB_ITEM_TYPE_LABOR);
				return true;

			case 14003:
				if (isEditingNow())
					jobId = getCurrentJobId();
				openItemEditor((int)pos, (int)subId, JOB_ITEM_TYPE_PARTS);
				return true;

			case 14004:
				if (isEditingNow())
					jobId = getCurrentJobId();
				openItemEditor((int)pos, (int)subId, JOB_ITEM_TYPE_QUOTE);
				return true;

			default:
				return false;
		}
	}

}
