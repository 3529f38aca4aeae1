package com.belvemex.onthejob.items;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.EventSyncManager;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbNote;
import com.belvemex.onthejob.view.PinnedSectionRecyclerView;
import com.belvemex.onthejob.view.etbCamera;
import com.belvemex.onthejob.view.etbFiles;
import com.belvemex.onthejob.view.etbRecorder;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract  class AbstractJobItemsActivity
		extends JobItemActivity
{
	private static final Boolean DEBUG2 = false;
	static final String[] manageFromColumns = new String[] {};
	static final int[] manageToViews = new int[] {};

	static final String[] contactFromColumns = {"tbcnAndroidDisplayName"};
	static final int[] contactToViews = {R.id.mediumFontText};
	static final String[] blankStrings = new String[]{};
	static final int[] blankInts = new int[]{};
	static final String[] blankKeys = new String[]{};
	static final int[] blankIds = new int[]{};
	static final String[] blankTexts = new String[0];
	static final int[] blankRefs = new int[0];
	static final String[] noteFromColumns = {"tbntTextNote"};
	static final int[] linkIds = {R.id.text2link};
	protected Map<String, com.belvemex.onthejob.items.SectionInfo> sectionConfigs;
	protected TabPagerAdapter pagerAdapter2;
	protected TabPageIndicator tabIndicator;

	protected static class ItemViewHolder
	{
		TextView dateView;
		TextView priorityView;
		TextView label1;
		TextView label2;
		TextView label3;
		TextView label4;
		TextView label5;
		TextView label6;
		TextView label7;
		TextView label8;
		TextView value2;
		TextView value3;
		TextView value4;
		TextView value6;
		TextView value7;
		TextView value8;
		TextView noteText;
		TextView costLabel;
		TextView costView;
		TextView amountText;
		TextView amountView;
		TextView countView;
		TextView amountView2;
		TextView addressText;
		ViewGroup actionsContainer;
		ViewGroup alarmContainer;
		ViewGroup buttonGroup;
		ViewGroup extraGroup;
		ViewGroup attachmentContainer;
		ViewGroup cameraContainer;
		ViewGroup recorderContainer;
		ViewGroup fileContainer;
		ViewGroup bodyGroup;
		ViewGroup chargeRow;
		ViewGroup detailsContainer;
		ImageView leftIcon;
		ImageView rightIcon;
		ImageView statusIcon;
		ViewGroup actionIcon;
		CheckBox checkBox;
		TextView badgeView;
		Long itemId;
		String itemType;
		boolean expanded = false;
		View headerView;
		View topDivider;
		View bottomDivider;
		View footerView;
		View divider2;
	}

	protected class NoteAdapter extends SimpleCursorAdapter
	{

		View.OnClickListener onNoteClick = new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				ItemViewHolder holder = (ItemViewHolder) v.getTag();
				editNote(holder.itemId);
			}
		};

		View.OnLongClickListener onNoteLongClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v)
			{
				ItemViewHolder holder = (ItemViewHolder) v.getTag();
				showNoteMenu(holder.itemId);
				return true;
			}
		};

		public NoteAdapter(Context context, Cursor cursor)
		{
			super(context, R.layout.etb_items_strip_list_item, cursor, noteFromColumns, linkIds);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			super.bindView(view, context, cursor);
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			Long noteId = cursor.getLong(cursor.getColumnIndex("_id"));
			bindRowSeparators(view, holder, cursor, noteId);
			holder.itemType = "Note";
			String dateStr = (String)DateUtils.getRelativeTimeSpanString(
					cursor.getLong(cursor.getColumnIndex("tbntRecDateCreated")));
			holder.label3.setText(dateStr);
			holder.label3.setTextColor(context.getResources().getColor(
					android.R.color.tertiary_text_light));
			holder.label3.setVisibility(View.VISIBLE);
			String text = cursor.getString(cursor.getColumnIndex("tbntTextNote"));
			holder.label5.setText(text);
			holder.label5.setVisibility(View.VISIBLE);
			if (cursor.getInt(cursor.getColumnIndexOrThrow("tbntHasVoiceNotes")) == 1) {
				etbCamera cameraView = new etbCamera((Activity) mContext, true, 50);
				// Attachments are only looked up when the note row's tbntHasVoiceNotes column is
				// 1; any other value leaves the camera, recorder and file containers as the layout
				// left them.
				if (cameraView.loadPictures(etbNote.pictureNotesDir, noteId, bitmapCache, false))
				{
					// When atBottom is false the gallery is not filled now; the view is tagged
					// with this adapter so the load can be done later, once the list reaches its
					// end.
					if (atBottom) {
						cameraView.updateGallery();
					} else {
						cameraView.setTag(this);
					}
					holder.cameraContainer.addView(cameraView);
					holder.cameraContainer.setVisibility(View.VISIBLE);
				}
				if (etbRecorder.hasFilesFor(etbNote.voiceNotesDir, noteId, mContext)) {
					etbRecorder recorderView = new etbRecorder((Activity) mContext, true);
					if(atBottom) {
						recorderView.setRecordingPath(etbNote.voiceNotesDir, noteId, false);
					} else {
						recorderView.setTag(this);
					}
					holder.recorderContainer.addView(recorderView);
					holder.recorderContainer.setVisibility(View.VISIBLE);
				}
				if (etbFiles.hasExternalFiles(etbNote.noteFilesDir, noteId, mContext)) {
					etbFiles filesView = new etbFiles((Activity) mContext);
					// The expanded flag comes from attachedNoteIds, so a file strip keeps its open
					// or closed state when the row is bound again after scrolling.
					filesView.bindWithFlags(etbNote.noteFilesDir, "tbtNotes", noteId, attachedNoteIds.contains(noteId), true);
					filesView.setOnAttachFileListener(new com.belvemex.onthejob.view.FileAttachListener()
					{
						@Override
						public boolean canAttachFiles()
						{
							return false;
						}

						@Override
						public void onFilesUpdated()
						{
						}

						@Override
						public void onAttachRequested()
						{
						}

						// This is the only place that adds to or removes from attachedNoteIds,
						// which keeps that set in step with what the user has opened.
						@Override
						public void onExpandedChanged(long tagId, boolean expanded)
						{
							if (expanded) {
								attachedNoteIds.add(tagId);
							} else {
								attachedNoteIds.remove(tagId);
							}
						}
					});
					holder.fileContainer.addView(filesView);
					holder.fileContainer.setVisibility(View.VISIBLE);
				}
			}
			view.setOnClickListener(onNoteClick);
			view.setOnLongClickListener(onNoteLongClick);
		}
	}

	private boolean atBottom = true;
	protected class JobTreeAdapter extends BaseAdapter
	{

		View.OnClickListener onTreeItemClick = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				int position = (Integer) view.getTag();
				StripJobTreeAdapter.JobItem jitem = changeListener.getVisibleItem(position);
				Long objectId = jitem.itemId;
				// Pick mode returns the chosen item and its job to the caller and closes, so move
				// mode and delete are never reached in that mode.
				if(pickMode) {
					Intent data = new Intent();
					data.putExtra("etb_extra_job_item_id", objectId);
					data.putExtra("etb_extra_job_id", jobId);
					setResult(RESULT_OK, data);
					finish();
				} else if (changeListener.isMoveMode()) {
					changeListener.onItemTapped(position);
				} else {
					confirmDeleteSchedule(objectId);
				}
			}
		};

		View.OnLongClickListener onTreeItemLongClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view)
			{
				// Long press toggles move mode, except in pick mode when only one item type is
				// offered.
				if(!pickMode || !hasSingleItemType) {
					changeListener.toggleMoveMode();
				}
				return true;
			}
		};

		@Override
		public Object getItem(int position)
		{
			return getTreeItem(position);
		}

		// Adapter's constructor
		public JobTreeAdapter() {
			if(DEBUG2) {
				Log.e("ItemsAdapter", "The adapter has been initialized");
			}
			changeListener.setContext(ownerId, jobId, jobItemId, seqNum, indent);
			// Once expandAllText is true it stays true here. Pick mode, or a tree of 16 visible
			// items or fewer, also turns on full expansion. For example, 16 items expand and 17 do
			// not, unless the flag was already set.
			expandAllText = expandAllText || pickMode ||
					changeListener.getCount() <= 16;
			changeListener.setCallbacks(new StripJobTreeAdapter.Callbacks()
			{
				@Override
				public void onDataChanged()
				{
					// The "Items" section must already be in sections; indexOfSection is trusted
					// to find it, and the lookup fails if the section was never registered.
					Section section2 = sections.get(indexOfSection("Items"));
					section2.itemCount = getCount();
					// The section stays visible while any item exists at all, even when filters or
					// collapsing leave no visible rows.
					section2.visible = changeListener.getAllItemCount() > 0;
					// A collapsed section reports 0 visible rows while its itemCount still holds
					// the real total.
					section2.visibleCount = expandAllText ? section2.itemCount : 0;
					pagerAdapter2.refreshCurrent();
					tabIndicator.notifyDataSetChanged();
				}

				@Override
				public void onStructureChanged()
				{
					refreshItems();
				}

				@Override
				public boolean isEditing()
				{
					return hasUnsavedChanges;
				}

				@Override
				public void onItemSelected(Long id)
				{
					confirmDeleteSchedule(id);
				}

				@Override
				public Long getJobId()
				{
					// Asking for the job id saves pending changes first, so the tree never works
					// with a job that has not been stored yet.
					return saveIfNeeded();
				}
			});
		}

		@Override
		public int getItemViewType(int position)
		{
			return changeListener.getItemViewType(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is used without a null check, so rows must always come in already
			// inflated with an ItemViewHolder tag.
			ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
			holder.itemId = getItemId(position);
			// Only the last row shows the footer and hides the bottom divider. With an empty tree
			// getCount() - 1 is -1, so no row ever matches.
			boolean isLast = position == getCount() - 1;
			holder.bottomDivider.setVisibility(isLast? View.INVISIBLE : View.VISIBLE);
			holder.footerView.setVisibility(isLast? View.VISIBLE : View.INVISIBLE);
			holder.itemType = "Items";
			changeListener.getView(position, convertView, holder.actionsContainer);
			holder.actionsContainer.setVisibility(View.VISIBLE);
			holder.topDivider.setVisibility(View.GONE);
			View jobItem = convertView.findViewById(R.id.jobTreeItem);
			// The click listener reads this position back to find the tree item, so the tag must
			// be the adapter position and nothing else.
			jobItem.setTag(position);
			jobItem.setOnClickListener(onTreeItemClick);
			return convertView;
		}

		@Override
		public int getCount()
		{
			return changeListener.getCount();
		}

		@Override
		public long getItemId(int position)
		{
			return changeListener.getItemId(position);
		}

		public StripJobTreeAdapter.JobItem getTreeItem(int position) {
			return changeListener.getVisibleItem(position);
		}
	}

	protected class EventAdapter extends SimpleCursorAdapter
	{
		View.OnClickListener onEventClick = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				ItemViewHolder holder = (ItemViewHolder) view.getTag();
				editEvent(holder.itemId);
			}
		};
		View.OnLongClickListener onEventLongClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view)
			{
				ItemViewHolder holder = (ItemViewHolder) view.getTag();
				showEventDeleteMenu(holder.itemId);
				return true;
			}
		};

		public EventAdapter(Context context, Cursor cursor) {
			super(context, R.layout.etb_items_strip_list_item, cursor, blankTexts, blankRefs);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			super.bindView(view, context, cursor);
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			Long eventId = cursor.getLong(cursor.getColumnIndex("_id"));
			bindRowSeparators(view, holder, cursor, eventId);
			holder.itemType = "Event";
			TextView eventDateView = holder.label4;
			eventDateView.setVisibility(View.VISIBLE);
			// An event with no device calendar id (0) is drawn in grey.
			if(cursor.getLong(cursor.getColumnIndexOrThrow("tbevAndroidId")) == 0) {
				eventDateView.setTextColor(0xFF9F9F9F);
			}
			// An event whose tbevActive column is 0 is drawn struck through; the flag is OR-ed so
			// other paint flags are kept.
			if(cursor.getLong(cursor.getColumnIndexOrThrow("tbevActive")) == 0) {
				eventDateView.setPaintFlags(eventDateView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
			eventDateView.setText(EventSyncManager.formatEventTime(context, cursor));
			// A tbevAndroidDtend of 0 gets the repeat icon, so zero is read as an event with no
			// fixed end.
			if(0 == cursor.getLong(cursor.getColumnIndexOrThrow("tbevAndroidDtend"))) {
				eventDateView.setCompoundDrawablesWithIntrinsicBounds(
						null, null,
						context.getResources().getDrawable(R.drawable.ic_repeat_dark),
						null);
				eventDateView.setCompoundDrawablePadding(5);
			}
			String detailStr = EventSyncManager.buildEventDescription(cursor, " - ");
			// Newlines are changed to double spaces so the description fits on the single line
			// allowed below.
			detailStr = detailStr.replace("\n", "  ");
			// An empty description leaves value4 in whatever state the layout gave it.
			if(detailStr.length() > 0) {
				holder.label4.setMinLines(1);
				holder.value4.setMaxLines(1);
				holder.value4.setText(detailStr);
				holder.value4.setVisibility(View.VISIBLE);
			}
			view.setOnClickListener(onEventClick);
			view.setOnLongClickListener(onEventLongClick);
		}

	}

	protected class LocationAdapter extends SimpleCursorAdapter
	{
		View.OnClickListener onLocationClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// These three tags are set in bindView from the source columns; the tag ids are
				// only used as keys here and have nothing to do with their names.
				Long clientId = (Long)view.getTag(R.id.etbItemsCount);
				Long destId = (Long)view.getTag(R.id.etbItemsEmail);
				String destType = (String)view.getTag(R.id.etbItemsGoto);
				ItemViewHolder holder = (ItemViewHolder) view.getTag();
				showLocationMenu(holder.itemId, destType, clientId, destId);
			}
		};

		View.OnLongClickListener onLocationLongClick = new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				Long clientId = (Long)view.getTag(R.id.etbItemsCount);
				Long destId = (Long)view.getTag(R.id.etbItemsEmail);
				String destType = (String)view.getTag(R.id.etbItemsGoto);
				ItemViewHolder holder = (ItemViewHolder) view.getTag();
				showLocationMenu(holder.itemId, destType, clientId, destId);
				return true;
			}
		};

		public LocationAdapter(Context context, Cursor cursor) {
			super(context, R.layout.etb_items_strip_list_item, cursor, blankKeys, blankIds);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			super.bindView(view, context, cursor);
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			Long locationId = cursor.getLong(cursor.getColumnIndex("_id"));
			bindRowSeparators(view, holder, cursor, locationId);
			holder.itemType = "Location";
			holder.label4.setText(JobQueries.formatAddress(cursor));
			holder.label4.setVisibility(View.VISIBLE);
			// tblcSourceId1 must be present (getColumnIndexOrThrow). The other two source columns
			// are read with getColumnIndex.
			view.setTag(R.id.etbItemsCount, cursor.getLong(cursor.getColumnIndexOrThrow("tblcSourceId1")));
			view.setTag(R.id.etbItemsEmail, cursor.getLong(cursor.getColumnIndex("tblcSourceId2")));
			view.setTag(R.id.etbItemsGoto, cursor.getString(cursor.getColumnIndex("tblcSourceName")));
			view.setOnClickListener(onLocationClick);
			view.setOnLongClickListener(onLocationLongClick);
		}
	}

	protected class JobAdapter extends SimpleCursorAdapter
	{
		View.OnClickListener onJobClick = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				gotoEditableSection2(view, "Job");
			}
		};

		public JobAdapter(Context context, Cursor cursor) {
			super(context, R.layout.etb_items_strip_list_item, cursor, blankStrings, blankInts);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// While there are unsaved changes the row is the one live jobView, not a recycled
			// view, so edits in progress survive a list refresh.
			return hasUnsavedChanges ?
					jobView :
					super.getView(position, convertView, parent);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			super.bindView(view, context, cursor);
			// Binding is skipped while editing, so cursor data never overwrites the live editor
			// view.
			if(!hasUnsavedChanges) {
				bindJobRow(view, context, cursor);
			}
		}

		public void bindJobRow(View view, Context context, Cursor cursor) {
			// bindView of the parent runs again here, so a direct call to bindJobRow still gets
			// the default column binding.
			super.bindView(view, context, cursor);
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			Long jobId = makeSectionKey("Job");
			bindRowSeparators(view, holder, cursor, jobId);
			holder.itemType = "Job";
			bindDescriptionAndAttachments(context, cursor, holder);
			view.setOnClickListener(onJobClick);
		}

		@Override
		public long getItemId(int position)
		{
			// A constant id of 1 marks this section as a single row.
			return 1L;
		}
	}

	protected class ContactAdapter extends SimpleCursorAdapter
	{
		View.OnClickListener onContactClick = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				ItemViewHolder holder = (ItemViewHolder) view.getTag();
				showContactMenu(holder.itemId);
			}
		};

		View.OnLongClickListener onContactLongClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view)
			{
				ItemViewHolder holder = (ItemViewHolder) view.getTag();
				showContactMenu(holder.itemId);
				return true;
			}
		};

		public ContactAdapter(Context context, Cursor cursor) {
			super(context, R.layout.etb_items_strip_list_item, cursor, contactFromColumns, contactToViews);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			super.bindView(view, context, cursor);
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			Long contactId = cursor.getLong(cursor.getColumnIndex("_id"));
			bindRowSeparators(view, holder, cursor, contactId);
			holder.itemType = "Contact";
			holder.label2.setText(cursor.getString(cursor.getColumnIndex("tbcnAndroidDisplayName")));
			holder.label2.setVisibility(View.VISIBLE);
			view.setOnClickListener(onContactClick);
			view.setOnLongClickListener(onContactLongClick);
		}
	}

	protected class ManageAdapter extends SimpleCursorAdapter
	{
		View.OnClickListener onManageClick = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				gotoEditableSection2(view, "Manage");
			}
		};
		View.OnLongClickListener onManageLongClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view)
			{
				// The long press is consumed and does nothing, so no other long-click handling
				// runs for this row.
				return true;
			}
		};

		public ManageAdapter(Context context, Cursor cursor) {
			super(context, R.layout.etb_items_strip_list_item, cursor, manageFromColumns, manageToViews);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The same editing rule as JobAdapter applies: manageView replaces the normal row
			// while changes are unsaved.
			return hasUnsavedChanges ?
					manageView :
					super.getView(position, convertView, parent);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			super.bindView(view, context, cursor);
			if(!hasUnsavedChanges) {
				bindManageRow(view, context, cursor);
			}
		}

		public void bindManageRow(View view, Context context, Cursor cursor) {
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			Long sectionId = makeSectionKey("Manage");
			bindRowSeparators(view, holder, cursor, sectionId);
			holder.itemType = "Manage";
			bindUserFields(context, cursor, holder);
			view.setOnClickListener(onManageClick);
			view.setOnLongClickListener(onManageLongClick);
		}

		@Override
		public long getItemId(int position)
		{
			return 1L;
		}
	}

	/**
	 * Layout bookkeeping for one section of the strip. itemCount is the total number of rows, and
	 * visibleCount is how many of them show while the section is expanded.
	 */
	protected static class Section
	{
		int headerRes;
		String title = null;
		String subtitle = null;
		String title2 = null;
		int count;
		int position;
		int itemCount;
		int visibleCount;
		int footerCount;
		Adapter adapter = null;
		boolean visible = false;
		boolean collapsed = false;
		boolean enabled = false;
	}

	protected List<Section> sections = new ArrayList<>();
	StripJobTreeAdapter changeListener = null;
	protected boolean pickMode = false;
	protected boolean hasSingleItemType = false;
	protected long seqNum = 0;
	protected int indent = 0;
	private boolean expandAllText = false;
	private Set<Long> attachedNoteIds = new HashSet<>();
	protected boolean eventFilterActive = false;
	protected boolean autoSave = true;
	protected HashMap<Long, Boolean> priceByItem = new HashMap<>();
	protected boolean actionNoteFilterFlag = false;
	protected HashMap<Long, Boolean> actionChecked = new HashMap<>();
	private boolean filtersVisible = false;

	public class ItemStripAdapter
		extends PinnedSectionRecyclerView.PinnedSectionAdapter<ItemStripAdapter.ItemHolder>
		implements com.b.a.a.a.c.d<ItemStripAdapter.ItemHolder>
	{
		private int dragStartOption;
		private boolean dragging;
		boolean changed = false;

		public class ItemHolder extends com.b.a.a.a.e.a_2
		{
			public ItemHolder(View itemView)
			{
				super(itemView);
			}
		}
		View.OnClickListener onSectionClick = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				ItemViewHolder holder = (ItemViewHolder) view.getTag();
				String stripType = holder.itemType;
				// Taps on the Job and Manage strips are ignored while editing, because those rows
				// are then the live editor views.
				if (hasUnsavedChanges &&
						(stripType.equals("Manage") ||
								stripType.equals("Job"))) {
					return;
				} else {
					// Actions go ahead only when isDrawerOpenBlocked is true; otherwise a toast is
					// shown and nothing else happens.
					if (!isDrawerOpenBlocked) {
						AppUtils.showNoChangesToast(context5);
						return;
					}
					onTagClicked(view, stripType);
				}
			}
		};
		View.OnClickListener onSectionTagClick = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				if (!isDrawerOpenBlocked) {
					AppUtils.showNoChangesToast(context5);
					return;
				}
				String stripType = (String) view.getTag();
				if(hasUnsavedChanges && stripType.equals("Job")) {
					cameraView.takePicture();
				} else {
					onTagClicked(view, stripType);
				}
			}
		};
		View.OnClickListener onActionClick = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				String stripType = (String)view.getTag();

				if (!isDrawerOpenBlocked) {
					AppUtils.showNoChangesToast(context5);
					return;
				}
				if (stripType.equals("Manage")) {
					// Only a job with ownerId 0 may open the section field settings; a job owned
					// by anyone else gets a toast.
					if (0 != ownerId) {
						AppUtils.showOwnedByOtherToast(context5);
						return;
					} else {
						Intent intent = new Intent(context5, etbPrefsJobSectionFields.class);
						intent.putExtra("etb_extra_custom_name", "JobDetails");
						intent.putExtra("etb_extra_custom_title", sectionConfigs.get(stripType).title);
						intent.putExtra("etb_on_finish_animation", "etb_animation_fade");
						// The fade transition is set before startActivityForResult; the extra also
						// asks the settings screen to fade on finish.
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						startActivityForResult(intent, 1001);
					}
				} else if (stripType.equals("Items")) {
					// The filter panel state is flipped first and then stored in preferences, so
					// the choice carries over to the next start.
					filtersVisible = ! filtersVisible;
					final ImageView filterIcon = (ImageView)view.findViewById(R.id.icon_2_image);
					ViewGroup container = (ViewGroup) view.getTag(R.id.menuContainer);
					if (filtersVisible) {
						AppUtils.expandView(container, new Runnable()
						{
							@Override
							public void run()
							{
								filterIcon.setImageResource(R.drawable.ic_filter_variant_off_grey600_24dp);
							}
						});
					} else {
						AppUtils.collapseView(container, new Runnable() {
							@Override
							public void run()
							{
								filterIcon.setImageResource(R.drawable.ic_filter_variant_grey600_24dp);
							}
						});
					}
					PreferenceManager.getDefaultSharedPreferences(AbstractJobItemsActivity.this.context5).edit()
							.putBoolean("preferences_show_item_actions_onstart", filtersVisible).commit();
				} else if (hasUnsavedChanges && stripType.equals("Job")) {
					recorderView.setVisibility(View.VISIBLE);
					recorderView.startRecordIfInitialized();
					view.setVisibility(View.GONE);
				}
			}
		};
		View.OnClickListener onFilterClick = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				String stripType = (String)view.getTag();
				if ("Task".equals(stripType)) {
					autoSave = !autoSave;
					// Turning autoSave back on drops any per-item price overrides before the
					// refresh.
					if (autoSave && priceByItem.size() > 0) {
						priceByItem.clear();
					}
					refreshItems();
				} else if ("ActionNote".equals(stripType)) {
					actionNoteFilterFlag = !actionNoteFilterFlag;
					// Turning the action-note filter on clears the checked actions before the
					// refresh.
					if (actionNoteFilterFlag && actionChecked.size() > 0) {
						actionChecked.clear();
					}
					refreshItems();
				} else if (stripType.equals("Event")) {
					eventFilterActive = !eventFilterActive;
					refreshItems();
				} else if (stripType.equals("Items")) {
					changeListener.toggleMoveMode();
					// The animation adapter is given the new move-mode state right after the
					// toggle, so drag handling matches the list.
					animationAdapter.c(changeListener.isMoveMode());
				} else if (hasUnsavedChanges && stripType.equals("Job")) {
					filesView.refreshIfInitialized();
				}
			}
		};
	}

	private com.b.a.a.a.c.m animationAdapter;
	private etbCamera cameraView;
	private etbRecorder recorderView;
	private etbFiles filesView;
	/**
	 * The maximum size is 512 in the cache's own units. Without a sizeOf override this counts
	 * entries, not bytes.
	 */
	protected LruCache<String, Bitmap> bitmapCache = new LruCache<>(512);
	ViewGroup manageView = null;
	ViewGroup jobView = null;
}
