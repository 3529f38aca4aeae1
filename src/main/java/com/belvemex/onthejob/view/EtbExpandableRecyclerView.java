/*
 * A RecyclerView with a linear layout and a divider decoration that turns clicks on group rows
 * into expand or collapse calls on a CursorRecyclerAdapter2 and tells the registered listeners.
 * The adapter's expansion state (expandedKeys, expandedIds, expandFlag) is saved into a parcelable
 * SavedState and put back on restore. Only the CursorRecyclerAdapter2 overload of setAdapter
 * records the adapter that click handling and state saving use.
 */
package com.belvemex.onthejob.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.support.v4.view.AbsSavedState;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;

import com.belvemex.onthejob.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class EtbExpandableRecyclerView extends RecyclerView
{
	protected Context context;
	private CursorRecyclerAdapter2 adapter;
	private boolean shouldResolveIndicators;
	/**
	 * Kept with attrs so package code can read the construction arguments through getAttrs and
	 * getDefStyleAttr.
	 */
	int defStyleAttr;
	AttributeSet attrs;
	private int listEndMargin = 0;

	private OnGroupCollapseListener groupCollapseListener;
	private OnGroupExpandListener groupExpandListener;
	private OnGroupClickListener groupClickListener;
	private OnChildClickListener childClickListener;

	public EtbExpandableRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		this.context = context;
		this.attrs = attrs;
		this.defStyleAttr = defStyleAttr;

		setLayoutManager(new LinearLayoutManager(context));
		addItemDecoration(new ExpandableDividerDecoration(context));
	}

	public EtbExpandableRecyclerView(Context context, AttributeSet attrs)
	{
		// Resolves the platform expandableListViewStyle attribute by name; getIdentifier gives 0
		// when the name is not found.
		this(context, attrs, Resources.getSystem().getIdentifier("expandableListViewStyle", "attr", "android"));
	}

	public EtbExpandableRecyclerView(Context context)
	{
		this(context, null);
	}

	public void setListEndMargin(int i)
	{
		listEndMargin = i;
	}
	public int getListEndMargin()
	{
		return listEndMargin;
	}

	AttributeSet getAttrs()
	{
		return attrs;
	}
	int getDefStyleAttr()
	{
		return defStyleAttr;
	}

	@Override
	public boolean getClipToPadding()
	{
		return super.getClipToPadding();
	}

	/**
	 * Only raises the flag; callers read it with getShouldResolveIndicators and lower it with
	 * resetShouldResolveIndicators.
	 */
	@Override
	public void onRtlPropertiesChanged(int layoutDirection)
	{
		shouldResolveIndicators = true;
	}

	public boolean getShouldResolveIndicators()
	{
		return shouldResolveIndicators;
	}
	public void resetShouldResolveIndicators()
	{
		shouldResolveIndicators = false;
	}

	public void setAdapter(CursorRecyclerAdapter2 adapter)
	{
		this.adapter = adapter;
		super.setAdapter(adapter);
	}

	/**
	 * Type 2 marks a group row; other rows return false. A group click listener that returns true
	 * consumes the click with no toggle, yet true is still returned.
	 */
	boolean onGroupItemClick(View view, int position, int clickX)
	{
		CursorRecyclerAdapter2.ExpandableItem item = adapter.getExpandableItem(position);

		long id = item.id;
		int groupPosition = item.groupPosition;
		final int type = item.type;

		if (type == 2) // group row
		{
			if (    groupClickListener == null ||
					! groupClickListener.onGroupClicked(this, view, groupPosition, id))
			{
				playSoundEffect(SoundEffectConstants.CLICK);
				// True when the click lands within 60 dp of the right edge, e.g. with 60 dp as 180
				// px on a 1080 px row, a click at x 950 gives 1130 > 1080.
				boolean viewOpt3 = (clickX + AppUtils.dpToPx(context, 60)) > view.getWidth();
				adapter.setGroupExpanded(groupPosition, item.key, id, !item.expanded, viewOpt3);
				// item.expanded is read as the state before the toggle, so true fires the collapse
				// listener and false the expand listener.
				if (item.expanded)
				{
					if (groupCollapseListener != null)
					{
						groupCollapseListener.onGroupCollapsed(groupPosition, id);
					}
				} else
				{
					if (groupExpandListener != null)
					{
						groupExpandListener.onGroupExpanded(groupPosition, id);
					}
				}
				return true;
			}
			return true;
		}

		return false;
	}

	public void setOnGroupCollapseListener(OnGroupCollapseListener listener)
	{
		groupCollapseListener = listener;
	}

	public void setOnGroupExpandListener(OnGroupExpandListener listener)
	{
		groupExpandListener = listener;
	}

	public void setOnGroupClickListener(OnGroupClickListener listener)
	{
		groupClickListener = listener;
	}

	public void setOnChildClickListener(OnChildClickListener listener)
	{
		childClickListener = listener;
	}


	public static interface OnGroupCollapseListener
	{
		void onGroupCollapsed(int groupPosition, long id);
	}

	public static interface OnGroupExpandListener
	{
		void onGroupExpanded(int groupPosition, long id);
	}

	public static interface OnChildClickListener
	{
	}

	public static interface OnGroupClickListener
	{
		boolean onGroupClicked(EtbExpandableRecyclerView parent, View view, int groupPosition, long id);
	}


	/***** SavedState ****/

	static class SavedState extends AbsSavedState
	{
		public static final Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>()
		{
			@Override
			public SavedState createFromParcel(Parcel in, ClassLoader loader)
			{
				return new SavedState(in, loader);
			}

			@Override
			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		});

		/**
		 * Sets are copied into lists because the parcel writes lists; the order of entries follows
		 * the set's iteration.
		 */
		private ArrayList<String> strings;
		private ArrayList<Integer> ints;
		private boolean[] flags;

		SavedState(Parcelable superState, HashSet<String> strings, HashSet<Integer> ints, Boolean flag)
		{
			super(superState);
			this.strings = new ArrayList<>(strings);
			this.ints = new ArrayList<>(ints);
			this.flags = new boolean[1];
			this.flags[0] = flag;
		}

		/**
		 * Reads in the same order writeToParcel writes: strings, ints, flags; readBooleanArray
		 * needs the array length written, which is one.
		 */
		SavedState(Parcel in, ClassLoader loader)
		{
			super(in, loader);
			this.strings = new ArrayList<>();
			this.ints = new ArrayList<>();
			this.flags = new boolean[1];
			in.readList(this.strings, LayoutManager.class.getClassLoader());
			in.readList(this.ints, LayoutManager.class.getClassLoader());
			in.readBooleanArray(this.flags);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeList(this.strings);
			dest.writeList(this.ints);
			dest.writeBooleanArray(this.flags);
		}
	}

	// to allow saving of expandable-state on rotate, etc.
	//
	public Parcelable onSaveInstanceState()
	{
		Parcelable superState;
		superState = super.onSaveInstanceState();
		// Without an adapter only the RecyclerView state is saved.
		if (adapter == null)
		{
			return superState;
		}
		return new EtbExpandableRecyclerView.SavedState(superState, adapter.expandedKeys, adapter.expandedIds, adapter.expandFlag);
	}
	/**
	 * Foreign state goes straight to super; the expansion sets replace the adapter's only when the
	 * adapter was set before restore, otherwise they are dropped.
	 */
	public void onRestoreInstanceState(Parcelable state)
	{
		if (!(state instanceof EtbExpandableRecyclerView.SavedState))
		{
			super.onRestoreInstanceState(state);
			return;
		}
		EtbExpandableRecyclerView.SavedState ss = (EtbExpandableRecyclerView.SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		if (adapter != null && ss.strings != null && ss.ints != null && ss.flags != null)
		{
			adapter.expandedKeys = new HashSet<>(ss.strings);
			adapter.expandedIds = new HashSet<>(ss.ints);
			adapter.expandFlag = ss.flags[0];
		}
	}

	@Override
	public CharSequence getAccessibilityClassName()
	{
		return EtbExpandableRecyclerView.class.getName();
	}

}
