package com.belvemex.onthejob.items;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.CurrencyFormat;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.SyncDatabase;
import com.belvemex.onthejob.etbMissedCalls;
import com.belvemex.onthejob.etbSchedule;
import com.belvemex.onthejob.etbTask;
import com.belvemex.onthejob.etbTimeListActivity;
import com.belvemex.onthejob.util.TimeDuration;
import com.belvemex.onthejob.view.checklistview.models.CheckListView;
import java.util.HashMap;

// Base activity for a job's items: cursor adapters for the SMS, finance, action note,
// task, schedule and time strips, plus the row holder and section types they share.
public abstract class AbstractJobItemsActivity extends JobItemActivity {
	static final String[] noKeys =new String[0], scheduleFromColumns = new String[] {"tbscWho"};
	static final int[] noRefs = new int[0], scheduleToIds = new int[] {com.belvemex.onthejob.R.id.text4};

	static final String[] noLabels =new String[0] , actionFromColumns =new String[0];
	static final int[] noLabelIds = new int[0], actionToIds = new int[0];

	static final String[] financeFromColumns =new String[0];
	static final int[] financeToIds = new int[0];

	static final String[] noTags =new String[0];
	static final int[]  noTagIds = new int[0];
	
	protected String descriptionText = "";
	protected HashMap<Long, Boolean> priceByItem =new  HashMap<Long, Boolean>();

	protected HashMap<Long, Boolean> actionChecked =new  HashMap<Long, Boolean>();

	ViewGroup financeView = null;
	private boolean financeHintShown = false;

	private static class CursorState {
		long time = 0;
		boolean allDay = false, actual = false;
	}
	
	protected static class ItemViewHolder {
		Long itemId;
		String itemType;
		TextView label1, label2, label3, label4, label5;
		TextView label6, label7, label8;
		View topDivider, headerView, footerView;
		TextView noteText, amountText, addressText, badgeView, value2, value3, value4;
		TextView amountView, dateView, countView, costView, priorityView, amountView2, value6, value7, value8, costLabel;
		ViewGroup bodyGroup, detailsContainer, extraGroup, actionsContainer, fileContainer, recorderContainer, cameraContainer, alarmContainer, attachmentContainer, checkContainer;
		ViewGroup buttonGroup, chargeRow;
		View divider2, bottomDivider;
		ImageView actionIcon, leftIcon, rightIcon;
		CheckBox checkBox;
		boolean expanded = false;
	}

	protected class FinanceItemAdapter extends SimpleCursorAdapter {
		public FinanceItemAdapter(Context context, Cursor c) {
			super(context, com.belvemex.onthejob.R.layout.etb_items_strip_list_item, c, financeFromColumns, financeToIds);
		}

		public void bindFinanceItem(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			ItemViewHolder holder = (ItemViewHolder)view.getTag();
			// The finance row has no row id of its own and passes a key made from the section name
			// to bindRowSeparators.
			Long id = makeSectionKey("Finance");
			bindRowSeparators(view, holder, cursor, id);
			holder.itemType = "Finance";
			bindCostTotals(context, cursor, holder);
			
			view.setOnClickListener(financeClickListener);
			view.setOnLongClickListener(financeLongClickListener);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// While hasUnsavedChanges is set, every row position returns the same financeView, so
			// the finance strip shows that view instead of rows bound from the cursor.
			if (hasUnsavedChanges)
				return financeView;
			return super.getView(position, convertView, parent);
		}
		
		View.OnClickListener financeClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Marks the finance hint as shown before moving into the editable finance section.
				financeHintShown = true;
				gotoEditableSection2(view, "Finance");
			}
		};
		
		View.OnLongClickListener financeLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return true;
			}
		};
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The base bind runs even in edit mode; only the finance-specific binding is skipped
			// while there are unsaved changes.
			super.bindView(view, context, cursor);
			if (hasUnsavedChanges) {
				return;
			}
			bindFinanceItem(view, context, cursor);
		}
		
        @Override
        public long getItemId(int position) {
        	// Every position reports id 1, so this adapter's item ids cannot tell its rows apart.
        	return 1;
        }		
	}
	
	protected class SmsItemAdapter extends SimpleCursorAdapter {
		public SmsItemAdapter(Context context, Cursor c) {
			super(context, com.belvemex.onthejob.R.layout.etb_items_strip_list_item, c, noTags, noTagIds);
		}

		View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both branches do the same thing, so the thread id tag does not change what a tap
				// does.
				if ((Long)view.getTag(com.belvemex.onthejob.R.id.etbItems) == null) {
					onDescriptionClicked(descriptionText);
				} else {
					onDescriptionClicked(descriptionText);
				}
			}
		};
		
		View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// The address is read from the etbItemsCount tag of the row view.
				String address = (String)view.getTag(com.belvemex.onthejob.R.id.etbItemsCount);
				ItemViewHolder holder = (ItemViewHolder)view.getTag();
				showMessageMenu(holder.itemId, address);
				return true;
			}
		};
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			
			ItemViewHolder holder = (ItemViewHolder)view.getTag();
			Long id = cursor.getLong(cursor.getColumnIndex("_id"));
			bindRowSeparators(view, holder, cursor, id);
			
			holder.itemType = "sms";
			boolean isIncoming = isIncomingMessage(cursor);
			// normalized_date is passed to getRelativeTimeSpanString, so it is read as epoch
			// milliseconds.
			long t = cursor.getLong(cursor.getColumnIndex("normalized_date"));
			CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(t);		
			holder.label3.setText(relativeDate);
			
			// Incoming messages are aligned left and outgoing ones right.
			int gravity = isIncoming ? Gravity.LEFT : Gravity.RIGHT;
			holder.label3.setGravity(gravity);
			holder.label3.setVisibility(View.VISIBLE);
			
			String subject = getMessageText(cursor, view);
			
	        // Incoming text goes to label6 and outgoing text to label7, and only one of the two is
	        // visible.
	        if (isIncoming) {
	        	holder.label6.setVisibility(View.VISIBLE);
	        	holder.label6.setText(subject);
	        	holder.label7.setVisibility(View.GONE);
	        } else {
	        	holder.label7.setVisibility(View.VISIBLE);
	        	holder.label7.setText(subject);
	        	holder.label6.setVisibility(View.GONE);
	        }
	        
			holder.bottomDivider.setVisibility(View.INVISIBLE);
			
	        Long threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
	        view.setTag(com.belvemex.onthejob.R.id.etbItems, threadId);
	        // lastThreadId is set only while it is 0, so it keeps the thread of the first row
	        // bound after that.
	        if (lastThreadId == 0)
	        	lastThreadId = threadId;
	        
	        view.setOnClickListener(itemClickListener);
	        view.setOnLongClickListener(itemLongClickListener);
		}
	};
	
	protected class ActionNoteAdapter extends SimpleCursorAdapter {
		public ActionNoteAdapter(Context context, Cursor c) {
			super(context, com.belvemex.onthejob.R.layout.etb_items_strip_list_item, c, actionFromColumns, actionToIds);
		}
		
		View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ItemViewHolder holder = (ItemViewHolder)view.getTag();
				Long reminderId = holder.itemId;
				Intent intent = new Intent(mContext, etbTask.class);
				intent.putExtra("etb_extra_task_id", reminderId);
				intent.putExtra("etb_extra_context_job_what", true);
				intent.putExtra("etb_extra_task_type", 100);
				// The fade transition is set before the launch calls that follow.
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				launchIntent(intent);
				// Request code 18 identifies the action note screen result; the task adapter uses
				// 13 and the schedule adapter uses 12.
				AppUtils.launchActivityForResult((Activity)mContext, intent, 18);
			}
		};
		
		View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				ItemViewHolder holder = (ItemViewHolder)view.getTag();
				Long reminderId = holder.itemId;
				showActionNoteMenu(reminderId);
				return true;
			}
		};

		View.OnClickListener checkClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Outside edit mode the tap is undone by flipping the box back, because the tap
				// has already toggled it, and nothing is written.
				if (!hasUnsavedChanges) {
					((CheckBox)view).setChecked(!((CheckBox)view).isChecked());
					Toast.makeText(mContext, "To change, tap the edit button first.", Toast.LENGTH_SHORT).show();
					return;
				}
	    		// The task id comes from the check box tag set in bindView, not from the row
	    		// holder.
	    		Long id = (Long) view.getTag();
	            int status = ((CheckBox) view).isChecked() ? 1 : 0;
	        	String selection = "_id = " + id;
	    		ContentValues values = new ContentValues();
	    		values.put("tbtsCompleted", status);
	            SyncDatabase.updateSynced(mContext, database, "tbtTasks", values, selection, null);
	            // The override map is keyed by task id, so a later bind shows the new state even
	            // while the cursor still holds the old value.
	            actionChecked.put(id, status != 0);
	            // The list is reopened after the update so the strips rebind from current data.
	            openJobItemList();
			}
		};

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			ItemViewHolder holder =  (ItemViewHolder)view.getTag();
			Long itemId = cursor.getLong(cursor.getColumnIndex("_id"));
			bindRowSeparators(view, holder, cursor, itemId);
			
			holder.itemType = "ActionNote";
			int actionStatus = cursor.getInt(cursor.getColumnIndexOrThrow("tbtsCompleted"));
			// status 2 marks a private action note, which has no check box
			boolean hasCheckBox = actionStatus != 2;
			// Only status 1 counts as checked; 0 and 2 both start unchecked.
			boolean priceByItem = actionStatus == 1;
			
			// A value stored by a check box tap in this activity wins over the cursor value.
			if (actionChecked.containsKey(itemId))
				priceByItem = actionChecked.get(itemId);
			
			String label = cursor.getString(cursor.getColumnIndex("tbtsDescription"));
			if (!TextUtils.isEmpty(label)) {
				holder.label5.setText(label);
				holder.label5.setVisibility(View.VISIBLE);
			}
			
			if (hasCheckBox) {
				holder.checkContainer.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setChecked(priceByItem);
				holder.checkBox.setOnClickListener(checkClickListener);
				holder.checkBox.setTag(itemId);
				// The check box is dimmed to 0.2 alpha outside edit mode so it looks disabled but
				// still takes taps, which the click listener reverts.
				holder.checkBox.setAlpha(!hasUnsavedChanges ? 0.2f : 1.0f);
			} else
				holder.checkContainer.setVisibility(View.INVISIBLE);
			
			view.setOnClickListener(itemClickListener);
			view.setOnLongClickListener(itemLongClickListener);
		}
	};
	
	protected class TaskItemAdapter extends SimpleCursorAdapter {
		public TaskItemAdapter(Context context, Cursor c) {
			super(context, com.belvemex.onthejob.R.layout.etb_items_strip_list_item, c, noLabels, noLabelIds);
		}
		View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ItemViewHolder holder = (ItemViewHolder)view.getTag();
				Long reminderId = holder.itemId;		
				String filter = "_id = " + reminderId;
				// If no row matches, the query default of -1 sends the tap to the task screen.
				int type = JobQueries.queryInt(database, "tbtTasks", "tbtsType", filter, -1L);
				// types 1 and 2 are phone calls
				if (type == 1 || type == 2) {
					Intent intent2 = new Intent(mContext, etbMissedCalls.class);
					intent2.putExtra("etb_extra_context_job_what", true);
			    	intent2.putExtra("etb_extra_task_id", reminderId);
			    	startActivity(intent2);	
				} else {
					Intent intent2 = new Intent(mContext, etbTask.class);
					intent2.putExtra("etb_extra_task_id", reminderId);
					intent2.putExtra("etb_extra_context_job_what", true);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					launchIntent(intent2);
					AppUtils.launchActivityForResult((Activity)mContext, intent2, 13);
				}
			}
		};
		
		View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				ItemViewHolder holder = (ItemViewHolder)view.getTag();
				Long reminderId = holder.itemId;
				showReminderMenu(reminderId);
				return true;
			}
		};

		View.OnClickListener checkClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Outside edit mode the tap is undone by flipping the box back, because the tap
				// has already toggled it, and nothing is written.
				if (!hasUnsavedChanges) {
					((CheckBox)view).setChecked(!((CheckBox)view).isChecked());
					Toast.makeText(mContext, "To change, tap the edit button first.", Toast.LENGTH_SHORT).show();
					return;
				}
	    		Long id = (Long) view.getTag();
	            int status = ((CheckBox) view).isChecked() ? 1 : 0;
	        	String selection = "_id = " + id;
	    		ContentValues values = new ContentValues();
	    		values.put("tbtsCompleted", status);
	            SyncDatabase.updateSynced(mContext, database, "tbtTasks", values, selection, null);
	            // The task adapter records overrides in the outer priceByItem map; the action note
	            // adapter uses actionChecked.
	            priceByItem.put(id, status != 0);
	            // The list is reopened after the update so the strips rebind from current data.
	            openJobItemList();
			}
		};

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			ItemViewHolder holder =  (ItemViewHolder)view.getTag();
			Long itemId = cursor.getLong(cursor.getColumnIndex("_id"));
			bindRowSeparators(view, holder, cursor, itemId);
			
			holder.itemType = "Task";
			
			int status = cursor.getInt(cursor.getColumnIndexOrThrow("tbtsCompleted"));
			boolean priceByItem = status == 1;
			
			// The outer map is named explicitly because the local priceByItem hides the field of
			// the same name.
			if (AbstractJobItemsActivity.this.priceByItem.containsKey(itemId))
				priceByItem = AbstractJobItemsActivity.this.priceByItem.get(itemId);
			
			String label = cursor.getString(cursor.getColumnIndex("tbtsDescription"));
			// The description is turned into checklist code form, and toImageSpans then renders
			// that form for display.
			label = CheckListView.formatData(label, true, CheckListView.ExportFormat.CODE);
			if (!TextUtils.isEmpty(label)) {
				holder.label5.setText(CheckListView.toImageSpans(label));
				holder.label5.setVisibility(View.VISIBLE);
			}
			
			long dueDate = cursor.getLong(cursor.getColumnIndex("tbtsDueDate"));
			// A due date of 0 or less means no due date, and the date line stays unchanged.
			if (dueDate > 0) {
				holder.label8.setText(DateUtils.getRelativeTimeSpanString(dueDate));
				
				long reminderDate = cursor.getLong(cursor.getColumnIndex("tbtsReminderDate"));
				// The bell appears only while the reminder time is still in the future.
				if (reminderDate > System.currentTimeMillis()) {
					int rid = com.belvemex.onthejob.R.drawable.bell_16;
					Drawable drawable = context.getResources().getDrawable(rid);
					holder.label8.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
					holder.label8.setCompoundDrawablePadding(5);
				}
				
				// Only open tasks past their due time are shown in red; completed tasks are struck
				// through and greyed further down.
				if (!priceByItem && dueDate < System.currentTimeMillis())
					holder.label8.setTextColor(Color.RED);
				holder.label8.setVisibility(View.VISIBLE);
			} 
			String who = cursor.getString(cursor.getColumnIndex("tbtsWho"));
			// The "<Me>" placeholder is left out of the who text.
			if (TextUtils.isEmpty(who) || who.equals("<Me>"))
				who = "";
			String tags = cursor.getString(cursor.getColumnIndex("tbtsTags"));
			if (TextUtils.isEmpty(tags))
				tags = "";
			// separator only when both who and tags are present
			String type = who + (TextUtils.isEmpty(who) || TextUtils.isEmpty(tags) ? "" : " | ") + tags;
			if (!TextUtils.isEmpty(type)) {
				holder.value3.setText(type);
				holder.value3.setVisibility(View.VISIBLE);
			}
			
			String note =cursor.getString(cursor.getColumnIndex("tbtsNotes"));
			if (!TextUtils.isEmpty(note)) {
				holder.value4.setText(note);
				holder.value4.setVisibility(View.VISIBLE);
			}
			
			int flag = 0;
			int taskType = cursor.getInt(cursor.getColumnIndex("tbtsType"));
			// Call tasks get the call badge on the left icon.
			if (taskType == 1 || taskType == 2) {
				flag = com.belvemex.onthejob.R.drawable.badge_action_call_16;
				holder.leftIcon.setImageResource(flag);
				holder.leftIcon.setVisibility(View.VISIBLE);
			}

			flag = 0;
			int priority = cursor.getInt(cursor.getColumnIndex("tbtsPriority"));
			// Priority 1 gives a yellow flag and 2 a red one; any other value shows no flag.
			if (priority == 1)
				flag = com.belvemex.onthejob.R.drawable.flag_yellow_16;
			else if (priority == 2)
				flag = com.belvemex.onthejob.R.drawable.flag_red_16;
			if (flag > 0) {
				holder.rightIcon.setImageResource(flag);
				holder.rightIcon.setVisibility(View.VISIBLE);
			}

			holder.checkContainer.setVisibility(View.VISIBLE);
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setChecked(priceByItem);
			holder.checkBox.setOnClickListener(checkClickListener);
			holder.checkBox.setTag(itemId);
			// The check box is dimmed to 0.2 alpha outside edit mode so it looks disabled but
			// still takes taps, which the click listener reverts.
			holder.checkBox.setAlpha(!hasUnsavedChanges ? 0.2f : 1.0f);

			// Strike-through is only ever added here, never removed.
			if (priceByItem) {
				holder.label4.setPaintFlags(holder.label4.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.label4.setTextColor(context.getResources().getColor(android.R.color.secondary_text_dark));
				holder.label8.setPaintFlags(holder.label8.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.label8.setTextColor(context.getResources().getColor(android.R.color.secondary_text_dark));
				holder.value3.setPaintFlags(holder.value3.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.value3.setTextColor(context.getResources().getColor(android.R.color.secondary_text_dark));
				holder.value4.setPaintFlags(holder.value4.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.value4.setTextColor(context.getResources().getColor(android.R.color.secondary_text_dark));
			}
			
			view.setOnClickListener(itemClickListener);
			view.setOnLongClickListener(itemLongClickListener);
		}
	};	
	
	protected class ScheduleItemAdapter extends SimpleCursorAdapter {
		public ScheduleItemAdapter(Context context, Cursor c) {
			super(context, com.belvemex.onthejob.R.layout.etb_items_strip_list_item, c, scheduleFromColumns, scheduleToIds);
		}

		View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, etbSchedule.class);
				ItemViewHolder holder =  (ItemViewHolder)view.getTag();
				intent.putExtra("etb_extra_schedule_id", holder.itemId);
	            launchIntent(intent);
				AppUtils.launchActivityForResult((Activity)mContext, intent, 12);
			}
		};
		
		View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				ItemViewHolder holder =  (ItemViewHolder)view.getTag();
				Long scheduleId = holder.itemId;
				showScheduleMenu(scheduleId);
				return true;
			}
		};
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			ItemViewHolder holder =  (ItemViewHolder)view.getTag();
			Long itemId = cursor.getLong(cursor.getColumnIndex("_id"));
			bindRowSeparators(view, holder, cursor, itemId);
			
			holder.itemType = "Schedule";
			
			// priorityView and value2 are passed to bindDateRange to hold the schedule's date
			// range.
			bindDateRange(view, context, cursor, holder.priorityView, holder.value2);
			
			holder.buttonGroup.setVisibility(View.VISIBLE);
			holder.value3.setVisibility(View.VISIBLE);
			
			view.setOnClickListener(itemClickListener);
			view.setOnLongClickListener(itemLongClickListener);
		}
		
	};
	
	protected class TimeItemAdapter extends SimpleCursorAdapter {
		public TimeItemAdapter(Context context, Cursor c) {
			super(context, com.belvemex.onthejob.R.layout.etb_items_strip_list_item, c, noKeys, noRefs);
		}

		View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, etbTimeListActivity.class);
				intent.putExtra("etb_extra_job_id", jobId);
				// The job item id is added only while the job item band is shown; otherwise the
				// list is for the whole job.
				if (showJobItemBand)
					intent.putExtra("etb_extra_job_item_id", jobItemId);
				intent.putExtra("etb_extra_start_no_drawer_menu", true);
				mContext.startActivity(intent);
			}
		};
		
		View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return true;
			}
		};

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			Long itemId = cursor.getLong(cursor.getColumnIndex("_id"));
			bindRowSeparators(view, holder, cursor, itemId);

			holder.itemType = "Time";
			
			holder.extraGroup.setVisibility(View.VISIBLE);

			holder.amountView2.setText("Hours:");
			long value = cursor.getLong(cursor.getColumnIndex("duration"));
			// duration is shown through TimeDuration.formatDurationUnwrapped; the cleared fields
			// stay empty.
			String str = TimeDuration.formatDurationUnwrapped(value);
			holder.value6.setText(str);
			holder.value7.setText(null);
			holder.value8.setText(null);

			long miles = cursor.getLong(cursor.getColumnIndex("miles"));
			// The mileage block is shown only when miles is nonzero.
			if (miles != 0) {
				holder.attachmentContainer.setVisibility(View.VISIBLE);
				holder.costLabel.setText("Mileage:");
				holder.dateView.setText(""+miles);
				holder.noteText.setText(null);
				holder.countView.setText(null);
			}
			
			holder.detailsContainer.setVisibility(View.VISIBLE);
			holder.amountText.setText("Profit:");
			// The miles variable is reused to hold profit, which is passed to
			// CurrencyFormat.formatMoney.
			miles = cursor.getLong(cursor.getColumnIndex("profit"));
			String str2 = CurrencyFormat.formatMoney(miles);
			holder.costView.setText(str2);
			holder.amountView.setText(null);
			holder.addressText.setText(null);
			
			view.setOnClickListener(itemClickListener);
			view.setOnLongClickListener(itemLongClickListener);
		}
	};	
	
	/**
	 * Describes one strip section: its titles, adapter, visible, collapsed and enabled state, and
	 * position and count fields.
	 */
	protected static class Section {
		String title = null, subtitle = null, title2 = null;
		int headerRes, count;
		Adapter adapter = null;
		boolean visible = false, collapsed = false, enabled = false;
		int position, itemCount, visibleCount, footerCount;
	}
}
