/*
 * Shows one client context as a column of collapsible sections: who, job, what, where, when, note,
 * sms and email. Each section has a header, a one-line summary, a count label and a list. onCreate
 * binds the views inside each section and attaches the click listeners. The load methods query the
 * database or the messaging provider. They fill the summary from the first row, store that row's
 * id as the section's tag, set the count label, size the list frame and attach an adapter. Tapping
 * a count flips that section's expanded flag, and setSectionExpanded switches between the summary
 * row and the list. The section handlers read the counts and tags, so a section's load must run
 * before its handlers can act on a single item.
 */
package com.belvemex.onthejob.items;

import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.permissions.Permissions;

/**
 * The database, the cursors, context, contactId, selectedJobId and the row heights used below are
 * not declared here, so they come in through ItemsBaseActivity.
 */
public abstract class ItemsByTypeActivity extends ItemsBaseActivity 
{
	/**
	 * Header row above the sections; tapping it opens the contact whose id is in contactId.
	 */
	protected View				headerWho;
	protected ImageView			headerWhoQuality;
	protected TextView			headerWhoName;
	protected TextView			headerWhoAddress;
	
	protected View				account;
	protected TextView			accountText;
	
	/**
	 * Every section layout reuses the same child ids (etbItemsListFrame, etbItemsList,
	 * etbItemsCount and so on), so these children must be looked up inside their own section view
	 * and not through the activity.
	 */
	protected LinearLayout		whoSection;
	protected FrameLayout 		whoListFrame;
	protected ListView 			whoList;
	protected TextView			whoCountView; 
	
	protected LinearLayout		jobSection;
	protected FrameLayout 		jobListFrame;
	protected ImageView 		jobGoto;
	protected ListView 			jobList;
	protected TextView			jobCountView; 
	
	protected LinearLayout		whatSection;
	protected FrameLayout 		whatListFrame;
	protected ImageView 		whatGoto;
	protected ListView 			whatList;
	protected TextView			whatCountView; 
	
	protected LinearLayout		whereSection;
	protected FrameLayout 		whereListFrame;
	protected ImageView 		whereGoto;
	protected ListView 			whereList;
	protected TextView			whereCountView; 
    protected ImageView			whereIcon;
	
	protected LinearLayout		whenSection;
	protected FrameLayout 		whenListFrame;
	protected ImageView 		whenGoto;
	protected ListView 			whenList;
	protected TextView			whenCountView; 
	
	protected LinearLayout		noteSection;
	protected FrameLayout 		noteListFrame;
	protected ImageView 		noteGoto;
	protected ListView 			noteList;
	protected TextView			noteCountView; 
    protected ImageView			noteIcon;
	
	protected LinearLayout		smsSection;
	protected FrameLayout 		smsListFrame;
	protected ImageView 		smsGoto;
	protected ListView 			smsList;
	protected TextView			smsCountView;
	
	/**
	 * The email section has only its frame, which initEmailSection sizes; no listeners are
	 * attached to it.
	 */
	protected LinearLayout		emailSection;
	protected FrameLayout 		emailListFrame;

	// View state variables:
	// ---------------------
	
	protected String 	filterText					= "";
					
	/**
	 * Per-section item counts; the section handlers branch on whether a count is 0, 1 or more. The
	 * loaders set jobCount, whenCount, noteCount and smsCount from their cursor's getCount().
	 */
	protected Integer	whoCount 	= 0;
	protected Integer	jobCount 	= 0;
	protected Integer	whatCount 	= 0;
	protected Integer	whereCount	= 0;
	protected Integer	whenCount	= 0;
	protected Integer	noteCount	= 0;
	protected Integer	smsCount	= 0;


	/**
	 * False means collapsed (summary row shown); a count-label tap flips the flag and reapplies it
	 * through setSectionExpanded.
	 */
	protected boolean	accountExpanded	= false;
	protected boolean	whoExpanded		= false;
	protected boolean	jobExpanded  	= false;
	protected boolean	whatExpanded	= false;
	protected boolean	whereExpanded	= false;
	protected boolean	whenExpanded	= false;
	protected boolean	noteExpanded	= false;
	protected boolean	smsExpanded		= false;
	
	
	
    /**
     * The listener fields below are instance initializers, so they already exist when onCreate
     * attaches them. setContentView must run before any findViewById call or every lookup returns
     * null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.etb_items_by_type);
    	
        //******************************
        // Initialize ui variables:
        //******************************

        headerWho 				= (View) findViewById(R.id.etbItemsHeaderWho);
        headerWhoQuality 		= (ImageView) findViewById(R.id.etbItemsHeaderWhoQuality);
        headerWhoName 			= (TextView) findViewById(R.id.etbItemsHeaderWhoName);
        headerWhoAddress 		= (TextView) findViewById(R.id.etbItemsHeaderWhoAddress);
        
        
    	account					= (View) findViewById(R.id.account);
    	accountText				= (TextView) findViewById(R.id.accountText);
    	
    	whoSection 				= (LinearLayout) findViewById(R.id.etbItemsWho);
    	// Scoped lookups on whoSection; an activity-wide findViewById for etbItemsListFrame would
    	// return the first section that has that id.
    	whoListFrame 			= (FrameLayout) whoSection.findViewById(R.id.etbItemsListFrame);
    	whoList 				= (ListView) whoSection.findViewById(R.id.etbItemsList);
    	whoCountView	 		= (TextView) whoSection.findViewById(R.id.etbItemsCount); 
    	
    	jobSection 				= (LinearLayout) findViewById(R.id.etbItemsJob);
    	jobListFrame 			= (FrameLayout) jobSection.findViewById(R.id.etbItemsListFrame);
    	jobGoto					= (ImageView) jobSection.findViewById(R.id.etbItemsGoto);
    	jobList 				= (ListView) jobSection.findViewById(R.id.etbItemsList);
    	jobCountView			= (TextView) jobSection.findViewById(R.id.etbItemsCount); 
    	
    	whatSection				= (LinearLayout) findViewById(R.id.etbItemsWhat);
    	whatListFrame			= (FrameLayout) whatSection.findViewById(R.id.etbItemsListFrame);
    	whatGoto				= (ImageView) whatSection.findViewById(R.id.etbItemsGoto);
    	whatList				= (ListView) whatSection.findViewById(R.id.etbItemsList);
    	whatCountView			= (TextView) whatSection.findViewById(R.id.etbItemsCount); 
    	
    	whereSection 			= (LinearLayout) findViewById(R.id.etbItemsWhere);
    	whereListFrame 			= (FrameLayout) whereSection.findViewById(R.id.etbItemsListFrame);
    	whereGoto				= (ImageView) whereSection.findViewById(R.id.etbItemsGoto);
    	whereList 				= (ListView) whereSection.findViewById(R.id.etbItemsList);
    	whereCountView			= (TextView) whereSection.findViewById(R.id.etbItemsCount);
        whereIcon				= (ImageView) whereSection.findViewById(R.id.etbItemsIcon);
    	
    	whenSection 			= (LinearLayout) findViewById(R.id.etbItemsWhen);
    	whenListFrame 			= (FrameLayout) whenSection.findViewById(R.id.etbItemsListFrame);
    	whenGoto				= (ImageView) whenSection.findViewById(R.id.etbItemsGoto);
    	whenList 				= (ListView) whenSection.findViewById(R.id.etbItemsList);
    	whenCountView			= (TextView) whenSection.findViewById(R.id.etbItemsCount);
    	
    	noteSection 			= (LinearLayout) findViewById(R.id.etbItemsNote);
    	noteListFrame 			= (FrameLayout) noteSection.findViewById(R.id.etbItemsListFrame);
    	noteGoto				= (ImageView) noteSection.findViewById(R.id.etbItemsGoto);
    	noteList 				= (ListView) noteSection.findViewById(R.id.etbItemsList);
    	noteCountView			= (TextView) noteSection.findViewById(R.id.etbItemsCount);
        noteIcon				= (ImageView) noteSection.findViewById(R.id.etbItemsIcon);
        
    	smsSection 				= (LinearLayout) findViewById(R.id.etbItemsSms);
    	smsListFrame 			= (FrameLayout) smsSection.findViewById(R.id.etbItemsListFrame);
    	smsGoto					= (ImageView) smsSection.findViewById(R.id.etbItemsGoto);
    	smsList 				= (ListView) smsSection.findViewById(R.id.etbItemsList);
    	smsCountView			= (TextView) smsSection.findViewById(R.id.etbItemsCount); 
    	
    	emailSection 			= (LinearLayout) findViewById(R.id.etbItemsEmail);
    	emailListFrame 			= (FrameLayout) emailSection.findViewById(R.id.etbItemsListFrame);

    	
    	
        //******************************
        // Set listeners: (single click)
        //******************************

    
        headerWho.setOnClickListener(whoHeaderClick);
    	
        // For each section the layout, the goto icon, the count label and the list rows each get
        // their own handler; the who section has no goto icon.
        whoSection.setOnClickListener(whoSectionClick);
        whoCountView.setOnClickListener(whoCountClick);
        whoList.setOnItemClickListener(whoItemClick);

        jobSection.setOnClickListener(jobSectionClick);
        jobGoto.setOnClickListener(jobGotoClick);
        jobCountView.setOnClickListener(jobCountClick);
        jobList.setOnItemClickListener(jobItemClick);
		
        whatSection.setOnClickListener(whatSectionClick);
        whatGoto.setOnClickListener(whatGotoClick);
        whatCountView.setOnClickListener(whatCountClick);
        whatList.setOnItemClickListener(whatItemClick);
		
        whereSection.setOnClickListener(whereSectionClick);
        whereGoto.setOnClickListener(whereGotoClick);
        whereCountView.setOnClickListener(whereCountClick);
        whereIcon.setOnClickListener(whereIconClick);
        whereList.setOnItemClickListener(whereItemClick);
		
        whenSection.setOnClickListener(whenSectionClick);
        whenGoto.setOnClickListener(whenGotoClick);
        whenCountView.setOnClickListener(whenCountClick);
        whenList.setOnItemClickListener(whenItemClick);
		
        noteSection.setOnClickListener(noteSectionClick);
        noteGoto.setOnClickListener(noteGotoClick);
        noteCountView.setOnClickListener(noteCountClick);
        noteList.setOnItemClickListener(noteItemClick);
        
        smsSection.setOnClickListener(smsSectionClick);
        smsGoto.setOnClickListener(smsGotoClick);
        smsCountView.setOnClickListener(smsCountClick);
        smsList.setOnItemClickListener(smsItemClick);
        

        //******************************
        // Set listeners: (long click)
        //******************************

        whoList.setOnItemLongClickListener(whoItemLongClick);
        // Long presses go to the section views and their lists; the who section only has a list
        // long-press handler.
        jobSection.setOnLongClickListener(jobSectionLongClick);
        jobList.setOnItemLongClickListener(jobItemLongClick);
        whatSection.setOnLongClickListener(whatSectionLongClick);
        whatList.setOnItemLongClickListener(whatItemLongClick);
        whereSection.setOnLongClickListener(whereSectionLongClick);
        whereList.setOnItemLongClickListener(whereItemLongClick);
        whenSection.setOnLongClickListener(whenSectionLongClick);
        whenList.setOnItemLongClickListener(whenItemLongClick);
        noteSection.setOnLongClickListener(noteSectionLongClick);
        noteList.setOnItemLongClickListener(noteItemLongClick);
        smsSection.setOnLongClickListener(smsSectionLongClick);
        smsList.setOnItemLongClickListener(smsItemLongClick);
    	
    	
    	
    	
        //******************************
    	// Set fixed labels:
        //******************************
        
    	whereIcon.setImageResource(R.drawable.icon_map); // the small icon
        noteIcon.setImageResource(R.drawable.sound); // the small icon

    	
    	
    }


    
    
    
    
	/** Sets view state for client sections: */
	
	protected void setSectionExpanded(View section, boolean expanded, int collapsedText1Visibility, int collapsedIconVisibility)
	{
    	// Expanded: expanded header color, the title moved down 3 pixels, text1, text2 and icon
    	// hidden, list frame shown. Collapsed: the reverse, with text2 always visible and the
    	// caller choosing text1 and icon visibility. For example, updateWhereSection passes GONE
    	// and VISIBLE, so a collapsed where section shows its summary and map icon.
    	View 		header		= (View) section.findViewById(R.id.etbItemsHeader);

    	if (expanded)
    	{
    		header.setBackgroundColor(context.getResources().getColor(R.color.etbItemByTypeHeaderExpandedColor));
    		TextView title = (TextView) section.findViewById(R.id.etbItemsTitle);
    		title.setPadding(0, 3, 0, 0);
    		
    		section.findViewById(R.id.etbItemsText1).setVisibility(View.GONE);
    		section.findViewById(R.id.etbItemsText2).setVisibility(View.GONE);
    		section.findViewById(R.id.etbItemsIcon).setVisibility(View.GONE);

    		section.findViewById(R.id.etbItemsListFrame).setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		header.setBackgroundColor(context.getResources().getColor(R.color.etbItemByTypeHeaderContractedColor));
    		TextView title = (TextView) section.findViewById(R.id.etbItemsTitle);
    		title.setPadding(0, 0, 0, 0);
    		
    		section.findViewById(R.id.etbItemsText1).setVisibility(collapsedText1Visibility);
    		section.findViewById(R.id.etbItemsText2).setVisibility(View.VISIBLE);
    		section.findViewById(R.id.etbItemsIcon).setVisibility(collapsedIconVisibility);
    		
    		section.findViewById(R.id.etbItemsListFrame).setVisibility(View.GONE);
    	}
	}

    /** Sets view state for the who field of the client section: */
 
    protected void updateWhoSection()
    {
    	// Only the who section keeps text1 visible when collapsed; its icon stays hidden.
    	setSectionExpanded(whoSection, whoExpanded, View.VISIBLE, View.GONE);
    }
	
	/** Clicking on the header navigates to the selected client:
	 */

	View.OnClickListener whoHeaderClick = new View.OnClickListener() 
	{
		public void onClick(View view) 
		{
	        openContactActivity(contactId);
		}
	};

	
	View.OnClickListener whoCountClick = new View.OnClickListener() 
	{
		public void onClick(View view) 
		{
			// Toggles only the flag and the views; the list contents stay as loaded.
			whoExpanded = !whoExpanded;
			updateWhoSection();
		}
	};

    /** This means:
     * 1. if the section is not expanded and has at most one item, treat the click as a click on that item;
     * 2. otherwise treat it as a click on the count view.
     */  
	 
	View.OnClickListener whoSectionClick = new View.OnClickListener() 
	{
		public void onClick(View view) 
		{
			// Expanded or more than one contact: the tap acts like a tap on the count label and
			// toggles. Collapsed with none: editContact gets 0L. Collapsed with exactly one: the
			// contact id is read from whoSection's tag, which must hold a Long.
			if (whoExpanded || whoCount > 1)
		        whoCountView.performClick();
			else
			{
				if (whoCount ==  0)
					editContact(0L);
				else if (whoCount ==  1)
					showContactMenu(((Long) whoSection.getTag()).longValue());
			}
		}
	};

	
	/** Single tap: select the client.
	 */

	AdapterView.OnItemClickListener whoItemClick = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long selectedContactId)
		{
			// The last parameter is the adapter's row id, used here as the contact id.
			showContactMenu(selectedContactId);
		}
	};
	
	
	/** Long tap also does the same thing as single click:  */
	
	AdapterView.OnItemLongClickListener whoItemLongClick = new AdapterView.OnItemLongClickListener() 
	{
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// Returning true consumes the long press, so no ordinary item click fires after it.
			showContactMenu(id);
			return true;
		}
	};
	
	
	
    
    /** Sets view state for the job field of the client section: */
 
    protected void updateJobSection()
    {
    	// A collapsed job section shows only text2, the description of the newest job.
    	setSectionExpanded(jobSection, jobExpanded, View.GONE, View.GONE);
    }
    
	/** Loads the jobs matching the selection into the job section.
	 */
	protected void loadJobs(String whereClause, String tableName)
	{
		//******************************************
    	// Run query, set managed cursor:
		//******************************************
		
		if (contactCursor != null && !contactCursor.isClosed())
		{
			// The old cursor is taken out of the activity's management before it is closed, so the
			// activity will not later try to requery or close it. Without this step, every reload
			// would leave one cursor open.
			stopManagingCursor(contactCursor);
			contactCursor.close();
		}
	    
		// Fetches all columns, newest job first. The caller's whereClause is used as given, with
		// no selection arguments.
		contactCursor = database.query(
			    	tableName,
	    			null,
	    			whereClause,
	    			null, // selection args
	    			null, // group by
	    			null, // having
	    			"tbjbCreatedDate DESC"); // order by
	    
		// Update UI:
	    
	    startManagingCursor(contactCursor);
	    
	    jobCount = contactCursor.getCount();
		// The count label is blank for 0 or 1 jobs and reads "(3)" for three.
		jobCountView.setText(jobCount <= 1 ? "" : "("+jobCount.toString()+")");

		TextView jobDescription = (TextView) jobSection.findViewById(R.id.etbItemsText2);
		
	    // The summary and the section tag come from the first row, which is the newest job given
	    // the sort order.
	    if (contactCursor.moveToFirst())
	    {
	    	long jobId = contactCursor.getLong(contactCursor.getColumnIndex("_id"));
			String text = contactCursor.getString(contactCursor.getColumnIndex("tbjbDescription"));
			if (TextUtils.isEmpty(text)) text = "(A job without description)";
			
			// Only in the contact context with a positive contactId is the job's lead contact name
			// prepended. It is skipped when that name equals lastDisplayName, so a job led by X on
			// a screen showing Y reads "X - description".
			if ("etb_extra_context_contact".equals(contextName) && contactId > 0)
			{
				String leadName = JobQueries.getLeadContactName(context, jobId);
				if (leadName != null && !leadName.equals(lastDisplayName))
					text = leadName + " - " + text;
			}
			
			jobDescription.setText(text);
	    	// The long is boxed to a Long, which jobSectionClick and jobSectionLongClick cast
	    	// back; with no rows the tag is null.
	    	jobSection.setTag(jobId);
	    }
	    else
	    {
	    	jobDescription.setText("");
	    	jobSection.setTag(null);
	    }

    	//************************************
	    // Fix the height of the job frame:
    	//************************************
		
	    jobListFrame.getLayoutParams().height = Math.max(compactRowHeight, jobCount * (currentRowHeight+2));
		// Changing the height in the existing LayoutParams does not trigger a new layout pass by
		// itself; requestLayout does.
		jobListFrame.requestLayout();

	    whoAdapter = new ContactListAdapter(this, contactCursor);
	    jobList.setAdapter(whoAdapter);
	}
    
	View.OnClickListener jobGotoClick = new View.OnClickListener()
	{
		public void onClick(View view) 
		{
	        // The goto icon opens the job list only when at least one job is loaded.
	        if (jobCount != 0) openJobList2();
		}
	};
	
	View.OnClickListener jobCountClick = new View.OnClickListener() 
	{
		public void onClick(View view) 
		{
			jobExpanded = !jobExpanded;
			updateJobSection();
		}
	};
	
	
	View.OnClickListener jobSectionClick = new View.OnClickListener() 
	{
		public void onClick(View view) 
		{
			// Same rule as the who section, except that no job does nothing and exactly one job
			// opens that job using the id from jobSection's tag.
			if (jobExpanded || jobCount > 1)
		        jobCountView.performClick();
			else
			{
				if (jobCount == 1)
				{
					selectedJobId = (Long) jobSection.getTag();
					openJob();
				}
			}
		}
	};

	
	/** Long tap: job options:
	 */

	View.OnLongClickListener jobSectionLongClick = new View.OnLongClickListener() 
	{
		public boolean onLongClick(View view) 
		{
			if (jobCount == 1)
			{
				// The listener sits on jobSection, so view is jobSection and its tag is the job id
				// stored by loadJobs.
				long jobId = ((Long) view.getTag()).longValue();
				showJobMenu(jobId);
			}
			// The long press is reported as consumed only when the job menu was shown.
			return jobCount == 1;
		}
	};

	
	
	/** Long tap: See showJobMenu()  */
	
	AdapterView.OnItemLongClickListener jobItemLongClick = new AdapterView.OnItemLongClickListener() 
	{
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
		{
			showJobMenu(id);
			return true;
		}
	};
	
	
	/** Single tap: open the selected job:
	 */
	
	AdapterView.OnItemClickListener jobItemClick = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// openJob() takes no argument, so the chosen id is first placed in the shared
			// selectedJobId field.
			selectedJobId = id;
			openJob();
		}
	};
    
    /** Sets view state for the what field of the client section: */
 
    protected void updateWhatSection()
    {
    	// A collapsed what section hides both text1 and the icon.
    	setSectionExpanded(whatSection, whatExpanded, View.GONE, View.GONE);
    }
    
	View.OnClickListener whatGotoClick = new View.OnClickListener()
	{
		public void onClick(View view) 
		{
	        
		}
	};
	
	View.OnClickListener whatCountClick = new View.OnClickListener() 
	{
		public void onClick(View view) 
		{
			whatExpanded = !whatExpanded;
			updateWhatSection();
		}
	};
	
	
	View.OnClickListener whatSectionClick = new View.OnClickListener() 
	{
		public void onClick(View view) 
		{
		}
	};

	
	
	View.OnLongClickListener whatSectionLongClick = new View.OnLongClickListener() 
	{
		public boolean onLongClick(View view) 
		{
			// Shows the job menu for whatever job id selectedJobId currently holds. Returning
			// false leaves the long press unconsumed.
			showJobMenu(selectedJobId);
			return false;
		}
	};

	
	
	/** Long tap: See showJobMenu()
	 */
	
	AdapterView.OnItemLongClickListener whatItemLongClick = new AdapterView.OnItemLongClickListener() 
	{
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
		{
			showJobMenu(id);
			return true;
		}
	};
	
	
	AdapterView.OnItemClickListener whatItemClick = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
		}
	};
    
    /** Sets view state for the where field of the client section: */
 
    protected void updateWhereSection()
    {
    	// The where section is the only one that passes VISIBLE for its icon, so the map icon
    	// shows while collapsed.
    	setSectionExpanded(whereSection, whereExpanded, View.GONE, View.VISIBLE);
    }
    
    
	View.OnClickListener whereCountClick = new View.OnClickListener() 
	{
		public void onClick(View view) 
		{
			whereExpanded = !whereExpanded;
			updateWhereSection();
		}
	};
	
	
	
	View.OnClickListener whereSectionClick = new View.OnClickListener() 
	{
		public void onClick(View view) 
		{
			// Same expand-or-act rule as the who section; with no addresses, editLocation gets 0L.
			if (whereExpanded || whereCount > 1)
		        whereCountView.performClick();
			else
			{
				if (whereCount ==  0)
					editLocation(0L);
				else if (whereCount ==  1)
				{
					// With one address, the menu needs four tagged values from whereSection. They
					// are the row id as the plain tag, then a contact id and a row id as Longs and
					// the address as a String. These are stored under the etbItemsCount,
					// etbItemsEmail and etbItemsGoto ids, which serve here only as tag keys.
					Long rowId = ((Long) whereSection.getTag()).longValue();
					// view here is whereSection, including when whereGotoClick forwards via
					// performClick, so the keyed tags are read from the section.
					Long tbadContactId = (Long) view.getTag(R.id.etbItemsCount);
					Long tbadRowid = (Long) view.getTag(R.id.etbItemsEmail);
					String address = (String) view.getTag(R.id.etbItemsGoto);
					showLocationMenu(rowId, address, tbadContactId, tbadRowid);
				}
			}
		}
	};

	
	View.OnLongClickListener whereSectionLongClick = new View.OnLongClickListener() 
	{
		public boolean onLongClick(View view) 
		{
			// Same menu as the single-address tap; the press is consumed only when that menu
			// opens.
			if (whereCount ==  1)
			{
				Long tbadContactId = (Long) view.getTag(R.id.etbItemsCount);
				Long tbadRowid = (Long) view.getTag(R.id.etbItemsEmail);
				String address = (String) view.getTag(R.id.etbItemsGoto);
				showLocationMenu(((Long) view.getTag()).longValue(), address, tbadContactId, tbadRowid);
			}
			return whereCount == 1;
		}
	};


	
	
    /** Clicking the goto icon acts like clicking the section.
     */

    View.OnClickListener whereGotoClick =new View.OnClickListener()
    {
	    public void onClick(View v) 
	    {
	    	// performClick runs whereSectionClick with whereSection as its view, so the goto icon
	    	// follows the same count-based branches.
	    	whereSection.performClick();
	    }
    };
    
	
    View.OnClickListener whereIconClick = new View.OnClickListener()
	{
		public void onClick(View view) 
		{
			// Shows the map for the row id held in whereSection's tag.
			showLocationOnMap((Long) whereSection.getTag());
		}
	};
	
	
    /** Single tap: show the selected address.
     */

    AdapterView.OnItemClickListener whereItemClick = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// List rows must carry the same keyed tags as the section: contact id, address row id
			// and address string.
			Long tbadContactId = (Long) view.getTag(R.id.etbItemsCount);
			Long tbadRowid = (Long) view.getTag(R.id.etbItemsEmail);
			String address = (String) view.getTag(R.id.etbItemsGoto);
			showLocationMenu(id, address, tbadContactId, tbadRowid);
		}
	};
	
	
    /** Long tap does the same thing as single tap.
     */
	
	AdapterView.OnItemLongClickListener whereItemLongClick = new AdapterView.OnItemLongClickListener() 
	{
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
		{
			Long tbadContactId = (Long) view.getTag(R.id.etbItemsCount);
			Long tbadRowid = (Long) view.getTag(R.id.etbItemsEmail);
			String address = (String) view.getTag(R.id.etbItemsGoto);
			showLocationMenu(id, address, tbadContactId, tbadRowid);
			return true;
		}
	};
	
	
	
	

    
    /** Sets view state for the when field of the client section: */
 
    protected void updateWhenSection()
    {
    	// A collapsed when section shows only text2, the first event's date range.
    	setSectionExpanded(whenSection, whenExpanded, View.GONE, View.GONE);
    }
    
    
	/** Loads the events matching the selection into the when section.
	 */
	protected void loadEvents(String whereClause, String tableName)
	{
		//******************************************
    	// Run query, set managed cursor:
		//******************************************
		
		if (eventCursor != null && !eventCursor.isClosed())
		{
			// Same release-then-close order as in loadJobs, for the event cursor.
			stopManagingCursor(eventCursor);
			eventCursor.close();
		}
	    
		// Events are sorted by start time ascending, so the summary row shows the earliest event.
		eventCursor = database.query(
		    	tableName,
				null,
				whereClause,
				null, // selection args
				null, // group by
				null, // having
				"tbevAndroidDtstart ASC"); // order by
	    
		// Update UI:
	    
	    startManagingCursor(eventCursor);
	    
	    whenCount = eventCursor.getCount();
		whenCountView.setText(whenCount <= 1 ? "" : "("+whenCount.toString()+")");

		TextView eventText = (TextView) whenSection.findViewById(R.id.etbItemsText2);
		// Strike-through and compound drawables are cleared first because the same TextView is
		// reused across reloads. Without this, a previous inactive or open-ended event would leave
		// its styling behind; the computed flags are applied after both branches.
		int paintFlags = eventText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG;
		eventText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		
	    if (eventCursor.moveToFirst())
	    {
	    	long dtStart = eventCursor.getLong(eventCursor.getColumnIndexOrThrow("tbevAndroidDtstart"));
	    	long dtEnd = eventCursor.getLong(eventCursor.getColumnIndexOrThrow("tbevAndroidDtend"));
	    	String duration = eventCursor.getString(eventCursor.getColumnIndexOrThrow("tbevAndroidDuration"));
	    	// All-day is true only when the column equals exactly 1.
	    	boolean allDay = eventCursor.getInt(eventCursor.getColumnIndexOrThrow("tbevAndroidAllDay")) == 1;
	    	eventText.setText(AppUtils.formatDateRange(context, dtStart, dtEnd, duration, allDay));
	    	
	    	// An event without an end time gets the repeat icon:
	    	if (dtEnd == 0L)
	    	{
	    		eventText.setCompoundDrawablesWithIntrinsicBounds(null, null,
	    				context.getResources().getDrawable(R.drawable.ic_repeat_dark), null);
	    		eventText.setCompoundDrawablePadding(5);
	    	}
	    	
	    	// Events whose tbevAndroidId is 0 get the dimmer tertiary text color; whenGotoClick
	    	// uses the same column (> 0) to decide whether calendar events exist.
	    	if (eventCursor.getLong(eventCursor.getColumnIndexOrThrow("tbevAndroidId")) == 0L)
	    		eventText.setTextColor(getResources().getColor(android.R.color.tertiary_text_dark));
	    	
	    	// Inactive events are struck through:
	    	if (eventCursor.getLong(eventCursor.getColumnIndexOrThrow("tbevActive")) == 0L)
	    		paintFlags = eventText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG;
	    	
	    	// The id is stored as an explicit Long so that whenSectionClick and
	    	// whenSectionLongClick can cast it.
	    	whenSection.setTag(Long.valueOf(eventCursor.getLong(eventCursor.getColumnIndex("_id"))));
	    }
	    else
	    {
	    	eventText.setText("");
	    	whenSection.setTag(null);
	    }
	    eventText.setPaintFlags(paintFlags);
		
    	// Fix the height of the event frame:

	    whenListFrame.getLayoutParams().height = Math.max(compactRowHeight, whenCount * (currentRowHeight+2));
		whenListFrame.requestLayout();

	    whenAdapter = new EventListAdapter(this, eventCursor);
	    whenList.setAdapter(whenAdapter);
	    // The event adapter is also stored in the shared listAdapter field.
	    listAdapter = whenAdapter;
	}
	
	
	View.OnClickListener whenGotoClick = new View.OnClickListener()
	{
		public void onClick(View view) 
		{
	        
			if (whenCount != 0)
			{
				// Checks only whether the client has at least one event with tbevAndroidId > 0.
				// contactId is a number concatenated into the SQL, and LIMIT 1 keeps the result to
				// at most one row.
				String query = 	"SELECT tbevContactId" +
								" FROM tbvEventsWithContactIdAll" +
								" WHERE tbevContactId="+contactId+" AND tbevAndroidId > 0" +
								" LIMIT 1";
				Cursor C = database.rawQuery(query, null);
				// getCount is 0 or 1 here, and the cursor is closed right away since only the
				// count is needed.
				int countEvents = C.getCount();
				C.close();
				// For example, a client whose events all have tbevAndroidId 0 gets the dialog and
				// not the calendar view.
				if (countEvents > 0)
					viewWhen(true);
				else
				    AppUtils.showMessageDialog(context, 
					    	"Note",
					    	"Events not found in your calendar for this client",
					    	null);
			}
		}
	};
	
	View.OnClickListener whenCountClick = new View.OnClickListener() 
	{
		public void onClick(View view) 
		{
			whenExpanded = !whenExpanded;
			updateWhenSection();
		}
	};
	
	
	View.OnClickListener whenSectionClick = new View.OnClickListener() 
	{
		public void onClick(View view) 
		{
			// Expanded or more than one event toggles; exactly one opens it for editing using the
			// id in whenSection's tag; none does nothing.
			if (whenExpanded || whenCount > 1)
		        whenCountView.performClick();
			else
			{
				if (whenCount == 1)
				{
					Long eventId = (Long) whenSection.getTag();		
					editEvent(eventId);
				}
			}
		}
	};

	
	
	View.OnLongClickListener whenSectionLongClick = new View.OnLongClickListener() 
	{
		public boolean onLongClick(View view) 
		{
			// view is whenSection, whose tag loadEvents set to the event id; the press is consumed
			// only for a single event.
			if (whenCount ==  1)
				showEventMenu(((Long) view.getTag()).longValue());
			
			return whenCount == 1;
		}
	};

	
	
	/** Long tap: See showEventMenu()
	 */
	
	AdapterView.OnItemLongClickListener whenItemLongClick = new AdapterView.OnItemLongClickListener() 
	{
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
		{
			showEventMenu(id);
			return true;
		}
	};
	
	
	/** Single tap: show the selected event
	 */
	
	AdapterView.OnItemClickListener whenItemClick = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long eventId)
		{
			// The adapter row id is boxed because editEvent receives a Long here.
			editEvent(Long.valueOf(eventId));
		}
	};
	
	
    /** Sets view state for the note field of the client section: */
 
    protected void updateNoteSection()
    {
    	// A collapsed note section shows only text2, the newest note's text or a placeholder.
    	setSectionExpanded(noteSection, noteExpanded, View.GONE, View.GONE);
    }
    
    
	/** Loads the notes matching the selection into the note section.
	 */
	
	protected void loadNotes(String whereClause, String tableName)
	{
		//******************************************
    	// Run query, set managed cursor:
		//******************************************
		
		if (noteCursor != null && !noteCursor.isClosed())
		{
			// Same release-then-close order as the other loaders, for the note cursor.
			stopManagingCursor(noteCursor);
			noteCursor.close();
		}
	    
		// Notes are sorted newest first by tbntRecDateCreated.
		noteCursor = database.query(
		    	tableName,
				null,
				whereClause,
				null, // selection args
				null, // group by
				null, // having
				"tbntRecDateCreated DESC"); // order by
	    
		// Update UI:
	    
	    startManagingCursor(noteCursor);
	    
	    noteCount = noteCursor.getCount();
		noteCountView.setText(noteCount <= 1 ? "" : "("+noteCount.toString()+")");

		TextView noteText = (TextView) noteSection.findViewById(R.id.etbItemsText2);
		
	    if (noteCursor.moveToFirst())
	    {
	    	int hasVoiceNote = noteCursor.getInt(noteCursor.getColumnIndexOrThrow("tbntHasVoiceNotes"));
			noteText.setText(noteCursor.getString(noteCursor.getColumnIndex("tbntTextNote")));
			
			// A note with no text shows etbNoteNoText when tbntHasVoiceNotes is 0 and
			// etbNoteHasVoice otherwise; setText with an int loads that string resource.
			if (TextUtils.isEmpty(noteText.getText()))
				noteText.setText(hasVoiceNote == 0 ? R.string.etbNoteNoText : R.string.etbNoteHasVoice);

	    	// getLong autoboxes to a Long, which noteSectionClick and noteSectionLongClick cast
	    	// back.
	    	noteSection.setTag(noteCursor.getLong(noteCursor.getColumnIndex("_id")));
	    }
	    else
	    {
	    	noteText.setText("");
	    	noteSection.setTag(null);
	    }
		
    	// Fix the height of the note frame:

	    noteListFrame.getLayoutParams().height = Math.max(compactRowHeight, noteCount * (currentRowHeight+2));
		noteListFrame.requestLayout();

	    noteAdapter = new NoteListAdapter(this, noteCursor);
	    noteList.setAdapter(noteAdapter);
	}
	
	
	
	View.OnClickListener noteGotoClick = new View.OnClickListener()
	{
		public void onClick(View view) 
		{
			// openNoteList() runs only when at least one note is loaded.
			if (noteCount ==  0)
			{
		    	if ("etb_extra_context_job".equals(contextName))
		    	{
		    		if (selectedJobId < 0)
							;
		    		else if (selectedJobId == 0)
		    			;
		    	}
			}
			else
				openNoteList();
		}
	};
	
	

	View.OnClickListener noteCountClick = new View.OnClickListener() 
	{
		public void onClick(View view) 
		{
			noteExpanded = !noteExpanded;
			updateNoteSection();
		}
	};
	
	
	View.OnClickListener noteSectionClick = new View.OnClickListener() 
	{
		public void onClick(View view) 
		{
			// Expanded or more than one note toggles; exactly one opens the note whose id is in
			// noteSection's tag.
			if (noteExpanded || noteCount > 1)
		        noteCountView.performClick();
			else
			{
				if (noteCount ==  0)
				{
			    	if ("etb_extra_context_job".equals(contextName))
			    	{
			    		if (selectedJobId < 0)
								;
			    		else if (selectedJobId == 0)
			    			;
			    	}
				}
				else if (noteCount ==  1)
				{
					Long noteId = (Long) noteSection.getTag();
					editNote(noteId);
				}
			}
		}
	};

	
	View.OnLongClickListener noteSectionLongClick = new View.OnLongClickListener() 
	{
		public boolean onLongClick(View view) 
		{
			// The press is consumed only when the single-note menu is shown.
			if (noteCount ==  1)
				showNoteMenu(((Long) view.getTag()).longValue());
			return noteCount == 1;
		}
	};

	
	
	// Note list:

	/** Single tap: show the selected note:
	 */
	
	AdapterView.OnItemClickListener noteItemClick = new AdapterView.OnItemClickListener()
			 {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The adapter row id is passed on as the note id.
			editNote(id);
		}
	};

	
	
	/** Long tap: See showNoteMenu()
	 */
	
	AdapterView.OnItemLongClickListener noteItemLongClick = new AdapterView.OnItemLongClickListener() 
	{
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
		{
			showNoteMenu(id);
			return true;
		}
	};
	
	
	
    //*************************************************
	// Sms cursor and event listeners
    //*************************************************

	/** Loads the sms and mms messages of the given threads; the section is hidden when they can't be read: */
	protected void loadSmsThreads(String threads)
	{
		//******************************************
    	// Run query, set managed cursor:
		//******************************************
		
		if (smsCursor != null && !smsCursor.isClosed())
		{
			// Same release-then-close order as the other loaders, for the sms cursor.
			stopManagingCursor(smsCursor);
			smsCursor.close();
		}
		
		// C stays null when the read-SMS permission topic is not granted or when the query throws.
		// The empty catch turns any failure into a hidden section.
		Cursor C = null;
		
		try
		{
			C = null;
			if (Permissions.hasTopicPermissions(context, "perm_topic_read_sms"))
			{
				final Uri threadUri = Uri.parse("content://mms-sms/complete-conversations");
			
				// Reads the combined conversation view at the mms-sms complete-conversations URI;
				// the index comments give each column's position.
				String[] projection = new String[] {
						"_id", // 0
						"thread_id", // 1
						"normalized_date", // 2
						"body", // 3
						"sub", // 4
						"transport_type" // 5
				};
				
				// threads is inserted into the selection as given, so the caller must pass a
				// comma-separated id list: "12,15" gives "( thread_id IN (12,15) )".
				String selection = "( thread_id IN (" + threads + ") )";
	    
				C = context.getContentResolver().query(
						threadUri,
						projection,
						selection,
						null, // selection args
						"normalized_date DESC "); // sort order, watch out for whitespace
			}
		}
		catch (Exception e)
		{
		}

		smsCursor = C;
		// With no cursor the section is hidden and the method returns before smsCount, the label
		// and the tags are touched, so they keep the values of the previous successful load.
		if (smsCursor == null)
		{
			smsSection.setVisibility(View.GONE);
			return;
		}
		// The section is shown again explicitly, since an earlier failed load may have hidden it.
		smsSection.setVisibility(View.VISIBLE);
		
		startManagingCursor(smsCursor);
	    smsCount = smsCursor.getCount();
		smsCountView.setText(smsCount <= 1 ? "" : "("+smsCount.toString()+")");
		
		TextView smsText = (TextView) smsSection.findViewById(R.id.etbItemsText2);
		
	    if (smsCursor.moveToFirst())
	    {
			smsText.setText(getMessageText(smsCursor, null));
			// The newest message's thread id becomes the plain tag, and its transport_type string
			// goes under the etbItemsCount key for smsSectionLongClick.
			Long threadId = smsCursor.getLong(smsCursor.getColumnIndex("thread_id"));
	    	smsSection.setTag(threadId);
			
			String transportType = smsCursor.getString(smsCursor.getColumnIndex("transport_type"));
	    	smsSection.setTag(R.id.etbItemsCount, transportType);
	    }
	    else
	    {
	    	smsText.setText("");
	    	smsSection.setTag(null);
	    	smsSection.setTag(R.id.etbItemsCount, null);
	    }
		
    	// Fix the height of the sms frame:
    	
	    smsListFrame.getLayoutParams().height = Math.max(compactRowHeight, smsCount * (currentRowHeight+2));
		smsListFrame.requestLayout();

	    smsAdapter = new ThreadListAdapter(this, smsCursor);
	    smsList.setAdapter(smsAdapter);		
	}
	
	

    /** Sets view state for the sms field of the client section: */
 
	protected void updateSmsSection()
	{
    	setSectionExpanded(smsSection, smsExpanded, View.GONE, View.GONE);
	}
	
	protected void refreshSmsSection()
	{
    	setSectionExpanded(smsSection, smsExpanded, View.GONE, View.GONE);
	}
	
	
	View.OnClickListener smsGotoClick = new View.OnClickListener()
	{
		public void onClick(View view) 
		{
			// Whatever the count or tag, the click ends in sendSmsTo(filterText).
			if (smsCount ==  0)
				sendSmsTo(filterText);
			else
			{
				Long th = (Long) smsSection.getTag();
				if (th == null)
					sendSmsTo(filterText);
				else
					sendSmsTo(filterText);
			}
		}
	};
	
	

	View.OnClickListener smsCountClick = new View.OnClickListener() 
	{
		public void onClick(View view) 
		{
			smsExpanded = !smsExpanded;
			updateSmsSection();
		}
	};
	
	
	View.OnClickListener smsSectionClick = new View.OnClickListener() 
	{
		public void onClick(View view) 
		{
			// Expanded or more than one message toggles; otherwise every branch calls
			// sendSmsTo(filterText).
			if (smsExpanded || smsCount > 1)
		        smsCountView.performClick();
			else
			{
				if (smsCount ==  0)
					sendSmsTo(filterText);
				else if (smsCount ==  1)
				{
					Long eventId = (Long) smsSection.getTag();		
					if (eventId == null)
						sendSmsTo(filterText);
					else
				    	sendSmsTo(filterText);
				}
			}
		}
	};

	
	View.OnLongClickListener smsSectionLongClick = new View.OnLongClickListener() 
	{
		public boolean onLongClick(View view) 
		{
			if (smsCount ==  1)
			{
				// Uses the thread id and transport type that loadSmsThreads stored on smsSection;
				// the press is consumed only when the single-message menu opens.
				String d = (String) view.getTag(R.id.etbItemsCount);
				showMessageMenu(((Long) view.getTag()).longValue(), d);
			}
			return smsCount == 1;
		}
	};

	
	
	/** Long tap: See showMessageMenu(long, String)
	 */
	
	AdapterView.OnItemLongClickListener smsItemLongClick = new AdapterView.OnItemLongClickListener() 
	{
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// List rows must carry their transport type under the etbItemsCount tag key for the
			// message menu.
			String d = (String) view.getTag(R.id.etbItemsCount);
			showMessageMenu(id, d);
			return true;
		}
	};
	
	
	/** Single tap: show the messages for the filter text
	 */
	
	AdapterView.OnItemClickListener smsItemClick = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long threadId)
		{
			sendSmsTo(filterText);
		}
	};
	
	
	

	//sms adapter
	private ThreadListAdapter smsAdapter;
	
	//note adapter
	private NoteListAdapter noteAdapter;
	
	//when adapter
	private EventListAdapter whenAdapter;
	
	/**
	 * Each loader replaces its adapter field with a new adapter built on its fresh cursor.
	 */
	private ContactListAdapter whoAdapter;
	
	/** The email section only gets the minimal list height: */
	protected void initEmailSection()
	{
		// The email frame is fixed at compactRowHeight and does not grow with a row count.
		emailListFrame.getLayoutParams().height = compactRowHeight;
		emailListFrame.requestLayout();
	}
	
	
    
}
