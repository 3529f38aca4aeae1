/*
 * Shows a dialog that lets the user toggle which values of a stored report view's filters are
 * shown, then hands either the edited view or the store's default view to a registered listener. A
 * caller must call setup with the view store and view before the fragment is created, because
 * onCreate reads the view's selected layout. On start the dialog stretches to full height, wires
 * its header buttons and opens a popup menu of filter values anchored on the filter button. Each
 * value picked there is toggled in the shared report view in place, and a save button can persist
 * that view under the strip-filter key.
 */
package com.belvemex.onthejob.items;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.FlurryLogger;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.reports.ReportFilter;
import com.belvemex.onthejob.reports.ReportViews;
import com.belvemex.onthejob.PopupMenu2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class JobTreeFilterDialog extends DialogFragment {
 
	/**
	 * Gates the debug logging in createDefault and onPopupMenuAction.
	 */
	private static final Boolean DEBUG = false;

	private FragmentActivity activity;
    protected SQLiteDatabase db;
    
    private FilterApplyListener listener;	
    private View anchorView;

	
	/**
	 * Stored set of report views for the job item strip, kept under the key
	 * key_job_item_strip_filter; type filter 303 supplies hidden values, 401 the filter state and
	 * 501 the sort state.
	 */
	public static class JobTreeFilterViews extends ReportViews {
		/**
		 * Falls back to a freshly built and stored default set when nothing loads under the key,
		 * so this method never returns null.
		 */
		public static JobTreeFilterViews load(Context context) {
			JobTreeFilterViews views = (JobTreeFilterViews) ReportViews.load(context, JobTreeFilterViews.class, "key_job_item_strip_filter"); 
			if(views==null)
				views=createDefault(context);
			return views;
		}
		
		/**
		 * Builds one view named Default view at order 0, takes its selected layout from the list
		 * view preference (0 when unset), adds the three type filters and stores it; in DEBUG mode
		 * the view is initialised first and logged as pretty JSON.
		 */
		public static JobTreeFilterViews createDefault(Context context)  {
			SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);

			JobTreeFilterViews views=new JobTreeFilterViews();
			ReportView view = new ReportView(views);
			view.name="Default view";
			view.order=0;
			view.selectedView = sp.getInt( "preferences_job_items_list_view_info", 0 );
			view.addTypeFilter( 303 );
			view.addTypeFilter( 401 );
			view.addTypeFilter( 501 );
			if(DEBUG) {
				view.init(context, views);
				Log.e("createNewReportViews", new GsonBuilder().setPrettyPrinting().create().toJson(view));
			}
			views.storeView(context, view, true);
			return views;
		}
		
		/**
		 * Saves through the base store under the same key that load reads from.
		 */
		public void saveFilter(Context context, ReportView newView) {
			super.saveView(context, newView, false, "key_job_item_strip_filter");
		}
		
		/**
		 * Reports whether module 401 has changed; this expects the view to contain that module, as
		 * views from createDefault do.
		 */
		public boolean isFilterEnabled(ReportView view) {
			ReportFilter.TypeFilter module=view.findTypeFilter(401);
			return module.hasChanged();
		}

		public boolean isSortEnabled(ReportView view) {
			ReportFilter.TypeFilter module=view.findTypeFilter(501);
			return module.hasChanged();			
		}

		/**
		 * Collects the names of module 303 values whose yes flag is off, e.g. values A (yes) and B
		 * (no) give {B}; duplicate names collapse in the set.
		 */
		public HashSet<String> getHiddenValues(ReportView view) {
			HashSet<String> selected = new HashSet<String>();
			ReportFilter.TypeFilter module=view.findTypeFilter(303);
			for(ReportFilter.ValueFilter item:module.values) {
				if(!item.isYes.value)
					selected.add(item.name);
			}
			return selected;			
		}
		
	}
		
	/**
	 * Only ownerId and the report view are written to saved instance state; the other fields are
	 * rebuilt or start over.
	 */
	private Long ownerId=0L;
	private Long itemId=0L;
	private Integer selectedView=0;
	private JobTreeFilterViews viewStore;
	ReportViews.ReportView reportView;
	
	/**
	 * Must run before onCreate, which copies the view's selected layout; the click handlers also
	 * read both the store and the view.
	 */
	public void setup(JobTreeFilterViews views, ReportViews.ReportView reportView) {
		this.viewStore=views;
		this.reportView = reportView;		
	}
	
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		activity = getActivity();
		db = JobQueries.getDatabase(activity);

        // After recreation the view is rebuilt from the JSON written in onSaveInstanceState and
        // the dialog closes itself rather than reshowing; only a first creation seeds
        // selectedView.
        if(savedInstanceState != null) {
        	ownerId=savedInstanceState.getLong("mOwnerId");
    		reportView = ReportViews.fromJson(activity, viewStore, savedInstanceState.getString("mReportView"));
    		dismiss();
        }
        else {
        	initSelectedView();
        }
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong("mOwnerId", ownerId);
		// Serialises the view with its current toggles so the restore branch in onCreate can
		// rebuild it.
		outState.putString("mReportView", ReportViews.toJson(activity, reportView));
		super.onSaveInstanceState(outState);
	}

 
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
        // Apply, Cancel and Defaults all route to dialogClickListener, and the builder's buttons
        // also dismiss the dialog after the click.
        AlertDialog.Builder builder = new AlertDialog.Builder ( activity );
        builder.setView( R.layout.etb_items_strip_job_tree_filter);
        builder.setPositiveButton("Apply", dialogClickListener);
        builder.setNegativeButton("Cancel", dialogClickListener);
        builder.setNeutralButton("Defaults", dialogClickListener);
        
        return builder.create();
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	}


    
	@Override
	public void onStart() {
	    super.onStart();
	    
	    // Keeps the window width but makes it full height; the loop below then makes every
	    // ancestor of the filter container match its parent's height, climbing until the parent is
	    // no longer a View, so the container can fill the window.
	    getDialog().getWindow().setLayout(
	    		getDialog().getWindow().getAttributes().width, 
	    		ViewGroup.LayoutParams.MATCH_PARENT);
	    filterContainer = getDialog().findViewById(R.id.filterContainer);
	    View itemView=filterContainer;
	    
	    while(itemView.getParent() instanceof View) {
	    	itemView=(View)itemView.getParent();
	    	itemView.getLayoutParams().height=ViewGroup.LayoutParams.MATCH_PARENT;
	    }
	    

	    // The group button is relabelled but hidden and the sort button is hidden, leaving save
	    // and filter visible.
	    View listFilter = getDialog().findViewById(R.id.listFilter);
	    saveButton=listFilter.findViewById(R.id.etbSaveReport);
	    groupButton=listFilter.findViewById(R.id.etbReportGroup);
	    filterButton=listFilter.findViewById(R.id.etbReportFilter);
	    ((TextView)listFilter.findViewById(R.id.etbReportGroup)).setText("VIEWS");
	    ((TextView)listFilter.findViewById(R.id.etbReportGroup)).setVisibility(View.GONE);
	    ((TextView)listFilter.findViewById(R.id.etbReportSort)).setVisibility(View.GONE);

	    saveButton.setOnClickListener(saveClickListener);
	    groupButton.setOnClickListener(groupClickListener);
	    filterButton.setOnClickListener(filterClickListener);
		// Opens the filter popup automatically only when no popup dialog exists yet; onDismiss
		// clears popupMenu so the next start opens it again.
		if((popupMenu==null)||(popupMenu.dialog==null))
			filterButton.performClick();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Closes any open popup and drops the menu before the dialog goes away.
		dismissPopup();
		popupMenu=null;
		super.onDismiss(dialog);
	}	
	
	public void setListener(FilterApplyListener listener) {
		this.listener=listener;
	}

    /**
     * Apply hands over the edited reportView object itself, so the listener sees the toggles made
     * in the popup; Defaults asks the store for its default view; Cancel only closes. Nothing is
     * sent when no listener is set.
     */
    DialogInterface.OnClickListener dialogClickListener=new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                	if(listener!=null) 
                		listener.onApply(reportView);
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                	if(listener!=null) {
                		listener.onApply(viewStore.getDefaultView(activity));
                	}
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                	break;
            }
        }
    };
	

    /**
     * Seeds the layout number that the group popup marks as checked.
     */
    private void initSelectedView() {
    	selectedView = reportView.selectedView;
    }

	
	/**
	 * Asks before saving the current view through the store; whichever button is pressed, closing
	 * the question re-clicks the last popup anchor so its popup opens again.
	 */
	private void confirmSaveFilter() {
		AppUtils.showYesNoDialog(activity, "Save Current Filter", "Save current filter as default?", new AlertDialog.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which){
	            switch (which){
	                case DialogInterface.BUTTON_POSITIVE: 
	                	viewStore.saveFilter ( activity, reportView );
	                	break; 
	                case DialogInterface.BUTTON_NEGATIVE: 
	                	break; 
	        }
		}
		}).setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
	    		anchorView.performClick();
			}
		});
	}

	
	View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
    		// The open popup is closed first; confirmSaveFilter reopens it once the question is
    		// dismissed.
    		dismissPopup();
			confirmSaveFilter();
			FlurryLogger.logEvent ( "JobItemTreeFilter SAVE_VIEW_CLICK" );
		}
	}; 

	
	/**
	 * Both header buttons open a popup with callback id 0; showPopup picks the menu contents by
	 * comparing the anchor against groupButton and filterButton.
	 */
	View.OnClickListener groupClickListener = new View.OnClickListener() {
		@Override	
		public void onClick(View v) {
			showPopup(0, "", v);	
		}	
	};

	
	View.OnClickListener filterClickListener = new View.OnClickListener() {
		@Override	
		public void onClick(View v) {
			showPopup(0, "", v);	
		}	
	};	
	
	
	
	
	/**************************
	 *    PopupMenu Methods   *
	 *                        *
	 *                        *
	 **************************/
	protected View saveButton;
	protected View groupButton;
	protected View filterButton;
	private View filterContainer;
    protected PopupMenu2 popupMenu;
	
	
	/**
	 * Returns true only when a showing popup was closed, false when there was none or it was
	 * already hidden.
	 */
	public boolean dismissPopup()
	{
		if(popupMenu!=null && popupMenu.dialog!=null && popupMenu.dialog.isShowing()) {
			popupMenu.dialog.dismiss();
			return true;
		}
		return false;
	}	
	
	
	/**
	 * Records the anchor for confirmSaveFilter, replaces any open popup with a new one and tints
	 * the anchor with the light accent colour once shown.
	 */
	public void showPopup(long type1, String title, View anchorView)
	{
		this.anchorView=anchorView;
		dismissPopup();
		popupMenu=new PopupMenu2(activity, anchorView, filterContainer, popupListener, anchorView.equals(filterButton));
		popupMenu.setCallbackId(type1);
		
		// Overview and Compact are always listed, the others only when matching finance, schedule
		// or task entries exist; each is checked when its number equals selectedView, e.g.
		// selectedView 4 checks Item Group Totals.
		if(anchorView.equals(groupButton)) {

			List<com.belvemex.onthejob.items.etbPrefsJobSections.NavEntry> entries = etbPrefsJobSections.loadNavEntries(activity, true);
			boolean CALENDAR_VISIBLE=AppUtils.hasScheduleEntries(activity, true, itemId, null, entries);
			boolean FINANCE_VISIBLE=AppUtils.hasFinanceEntries(activity, true, itemId, null, entries);
			boolean TASKS_VISIBLE=AppUtils.hasTaskEntries(activity, true, itemId, null, entries);
			
		    popupMenu.addItem(10101, "Overview", -1, selectedView==0, false);
	    	popupMenu.addItem ( 10102, "Compact", -1, selectedView==1, false );
	    	if(FINANCE_VISIBLE)
	    		popupMenu.addItem ( 10105, "Item Group Totals", -1, selectedView==4, false );
	    	if(CALENDAR_VISIBLE)
	    		popupMenu.addItem ( 10103, "Schedule", -1, selectedView==2, false );
	    	if(TASKS_VISIBLE)
	    		popupMenu.addItem ( 10106, "Reminders", -1, selectedView==5, false );
		}		
		else if(anchorView.equals(filterButton)) {
			// Each enabled module becomes a title row, then one checkable row per value carrying
			// id 10301, the module's itemId and the value's index so onPopupMenuAction can find it
			// again, then a blank separator row.
			for(ReportFilter.TypeFilter module:reportView.filter.mTypeFilters.values()) {
				if(!module.enabled)
					continue;
				popupMenu.addItem(-1, module.title);
				for(int i=0; i<module.values.size(); i++) {
					ReportFilter.ValueFilter item=module.values.get(i); 
					popupMenu.addItem(10301, module.itemId, i, item.name, -1, item.isYes.value, false);
					
				}
				popupMenu.addItem(0, "");
			}
			
		}
		popupMenu.show();
		anchorView.setBackgroundColor(getResources().getColor(R.color.etbColorAccentLight));
	}	
	
	
	public PopupMenu2.OnActionListener popupListener=new PopupMenu2.OnActionListener() {
		@Override
		public void onItemSelected(int itemId1, long itemId2, long itemId3, long callbackId, ArrayList<Long> memoryMap) {
			onPopupMenuAction(itemId1, itemId2, itemId3, callbackId);
		}
	};

	
	/**
	 * Returns true when the id was handled. Ids 10101 to 10106 set selectedView to 0 through 5 in
	 * order; the ids -1 and 0 used for title and separator rows are not handled and give false.
	 */
	public boolean onPopupMenuAction(int itemId1, long itemId2, long itemId3, long callbackId) {
		if(DEBUG)
			Log.e("etbItemsStripJobTreeFlt", "etbPopupMenuAction(): itemId1: " + itemId1 + "   itemId2: " + itemId2 + "   itemId3: " + itemId3);
		switch ( itemId1 ) {
		
		    case 10101: { 
		    	selectedView=0;
		    	return true;
		    } 
		    case 10102: { 
		    	selectedView=1;
		    	return true;
		    } 
		    case 10103: { 
		    	selectedView=2;
		    	return true;
		    }
		    case 10104: { 
		    	selectedView=3;
		    	return true;
		    }
		    case 10105: { 
		    	selectedView=4;
		    	return true;
		    }
		    case 10106: { 
		    	selectedView=5;
		    	return true;
		    }
	
			case 10301: {
				// Finds the module by the itemId stored in the row and the value by its index,
				// then flips its yes flag: true ^ true gives false and false ^ true gives true.
				// The change lands directly in reportView, which Apply hands to the listener.
				ReportFilter.TypeFilter module = reportView.filter.mTypeFilters.get((int)itemId2);
				ReportFilter.ValueFilter valueItem = module.values.get((int)itemId3);
				valueItem.isYes.value^=true;
				return true;
			}			
        }
		return false;
	}	
	
	////////////////////////////////////////////////////////////////////////////////////

	public interface FilterApplyListener {
        /**
         * Receives the view to apply: the edited view on Apply or the store's default on Defaults.
         */
        public void onApply(ReportViews.ReportView view);
	}	
	
	
	
}
