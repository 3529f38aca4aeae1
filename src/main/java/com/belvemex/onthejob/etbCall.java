/*
 * Lists the people and actions a user can call from a job, grouped into three sections: contacts
 * from one job query, client contacts from a second query, and fixed system actions. Each onResume
 * runs both queries again and installs a new SectionAdapter. That adapter flattens the sections
 * into one list in which every section is a header row followed by its item rows. Tapping a
 * contact row opens the matching device contact card, and its overflow button opens a small menu
 * to view the contact or set a call reminder. System rows start the contacts app or the dialer,
 * and most actions that start another activity also finish this one.
 */
package com.belvemex.onthejob;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class etbCall extends BaseActivity {
	private final static Boolean DEBUG = false;

    private Context context;
    private Long jobId;

    protected ListView listView;
    private View cancelButton;

    protected SQLiteDatabase database = null;
	private LayoutInflater inflater;
	/**
	 * Decides whether the system section shows two rows (People app and dialer) or only the People
	 * app row.
	 */
	private boolean hasTelephony;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.context = this;
        database = JobQueries.getDatabase(context);

    	setContentView(R.layout.etb_call);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Intent intent = getIntent();
		// A missing extra gives 0, which is passed unchanged to both query builders.
		jobId = intent.getLongExtra("etb_extra_job_id", 0);

		listView = (ListView)findViewById(R.id.callList);

        cancelButton = (View)findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(cancelListener);

        PackageManager pm = getPackageManager();
		hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        TextView title = (TextView)findViewById(R.id.title);
        title.setText("Call");
    }

    @Override
    public void onResume(){
    	super.onResume();
    	// Reloading here means contact changes made while the user was away appear on return.
    	loadSections();
    }

    private void loadSections() {
    	// Clearing first stops the sections from piling up on every resume.
    	sections.clear();

		// section 0: job owners and workers
		String sql = JobQueries.buildJobContactsQuery(jobId);
		Cursor jobOwnerCursor = database.rawQuery(sql, null);
		// The row count is taken once here, and the adapter uses it as the number of item rows
		// under this section's header.
		sections.add(new Section(0, "Job owners and workers", jobOwnerCursor.getCount(), jobOwnerCursor));

		// section 1: job clients
		sql = JobQueries.buildContactsQuery(jobId);
		Cursor planCursor = database.rawQuery(sql, null);
		sections.add(new Section(1, "Job clients", planCursor.getCount(), planCursor));

		//System options
		sections.add(new Section(2, "System apps", hasTelephony?2:1, null));
		listView.setAdapter(new SectionAdapter());
    }

    protected List<Section> sections = new ArrayList<Section>();

    /**
     * type 2 marks system rows and any other type marks cursor rows; count excludes the header
     * row.
     */
    protected static class Section {
    	String title = null;
    	int count = 0;
    	Cursor cursor = null;
    	int type = 0;

    	public Section(int type, String title, int count, Cursor cursor) {
    		this.type = type;
    		this.title = title;
    		this.count = count;
    		this.cursor = cursor;
    	}
    }

    View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	protected void openContact(Long contactId) {

		Uri card = ContactSync.getAndroidContactUri(this, database, contactId);
		// A null Uri means no device contact is linked to this id, so the note dialog is shown
		// instead.
		if (card!=null) {
			startActivity(new Intent(Intent.ACTION_VIEW, card));
			// finish runs only on success, so the user stays on the list after the note.
			finish();
		}
		else {
			AppUtils.showMessageDialog(this, "Note",
					"This contact is not in your contact list.\n\n"+
					"The device contact may still be on the way via Google Contact sync. "+
					"Please try again later.",
					null);
		}
	}

	protected void showCallMenu(long contactId, String contactName) {

        PackageManager pm = context.getPackageManager();

		ContextMenu2 dialog = new ContextMenu2(context, menuListener);
		dialog.setTitle("Call "+(contactName==null?"":contactName));
		// Item ids 10008 and 10009 below are the cases that onMenuAction handles.
		dialog.setFirstId(contactId);

    	if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
			dialog.addItem(10008, 0, "Call / View Contact",
					R.drawable.badge_action_call);
    	else
			dialog.addItem(10008, 0, "View Contact",
					R.drawable.group_go);

		dialog.addItem(10009, 0, "Call Later",
				R.drawable.clock);

        dialog.show();
    }

	ContextMenu2.ActionListener menuListener = new ContextMenu2.ActionListener() {
		@Override
		public void onItemSelected(Context context, int id, long contactId, long field, long mimetypeId, String name) {
			onMenuAction(id, contactId, field, mimetypeId, name);
		}
	};

	public boolean onMenuAction(int item, long contactId, long field, long mimetypeId, String number) {

		// Returns true for the two known ids and false for any other.
		switch (item) {
			case 10008:
				openContact(contactId);
				return(true);

			case 10009:
				// The 150 ms sleep runs on the calling thread, and any exception from it is
				// ignored.
				try {Thread.sleep(150);} catch (Exception e) {}
				etbMissedCalls.showCallNotification(context, 0L, contactId, null, false);

				return(true);
		}
		return(false);
	}

   	public class SectionAdapter extends BaseAdapter {

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public int getCount() {
            // Each section adds count+1 rows for its header; for example 3 job contacts, 0 clients
            // and telephony give 4 + 1 + 3 = 8 rows.
            int count = 0;
            for (Section s: sections)
            	count += s.count+1;
            return(count);
        }

		@Override
		public int getViewTypeCount() {
			return(2);
		}

	    @Override
	    public int getItemViewType(int position) {
	    	// For counts 3, 0, 2, position 5 passes section 0 (n=4, leaving 1) and section 1 (n=1,
	    	// leaving 0), so it is section 2's header and gets type 0.
	    	for (Section s: sections) {
	    		int n = s.count+1;
	    		if (position==0)
	    			return(0);
	    		else if (position < n)
	    			return(1);
	    		position -= n;
	    	}
	        // Positions past every section fall back to the item type.
	        return(1);
	    }

	    @Override
	    public boolean isEnabled(int position) {
	        // Only item rows react to taps; headers do not.
	        return(this.getItemViewType(position)==1);
	    }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	View view = convertView;
        	// Uses the same walk as getItemViewType; position-1 is the zero-based row within the
        	// section, so position 6 in the example above becomes system row 0.
        	for (Section s: sections) {
        		int n = s.count+1;
        		if (position==0) {
        			view = getHeaderView(s, convertView, parent);
        			break;
        		}
        		else if (position < n) {
        			view = getItemViewForSection(s, convertView, parent, position-1);
        			break;
        		}
        		position -= n;
        	}
            // A position past every section returns convertView as given.
            return(view);
        }

        private View getHeaderView(Section section, View view, ViewGroup parent)
        {
        	// Reusing convertView works because the two view types keep header and item layouts
        	// apart.
        	if (view==null)
        		view = inflater.inflate(R.layout.etb_call_list_header, parent, false);

    		((TextView)view.findViewById(R.id.description)).setText(section.title);

    		// The empty message appears only when the section has no rows.
    		view.findViewById(R.id.emptyMessage).setVisibility((section.count>0)?View.GONE:View.VISIBLE);

    		return(view);
        }

        private View getItemViewForSection(Section section, View view, ViewGroup parent, int position)
        {
	       	View contentView = null;

	        if (section.type==2) {
	        	contentView = getSystemItemView(section, view, parent,position);
	        }
	        else {
	        	contentView = getCursorItemView(section, view, parent,position);
	       	}

        	return(contentView);
        }

        private View getSystemItemView(Section section, View view, ViewGroup parent, int position)
        {
			if (view==null)
				view = inflater.inflate(R.layout.etb_call_list_item, parent, false);

			// Listeners are set on every bind because a recycled view may still hold a listener
			// from another row.
			switch (position) {
				case 0:
					((TextView)view.findViewById(R.id.description)).setText("Start People app");
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
						   	Intent i = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
						   	context.startActivity(i);
							finish();
						}
					});
					break;
				case 1:
					((TextView)view.findViewById(R.id.description)).setText("Dial a number");
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
						   	Intent i = new Intent(Intent.ACTION_DIAL);
						   	// An empty tel: URI opens the dialer with no number filled in.
						   	i.setData(Uri.parse("tel:"));
						   	context.startActivity(i);
							finish();
						}
					});
					break;
			}

			// System rows hide the overflow button, and getCursorItemView makes it visible again,
			// since recycled views can come from either kind of row.
			view.findViewById(R.id.overflowMenu).setVisibility(View.GONE);

        	return(view);
        }

        private View getCursorItemView(Section section, View view, ViewGroup parent, int position)
        {
			if (view==null)
				view = inflater.inflate(R.layout.etb_call_list_item, parent, false);

			Cursor cursor = section.cursor;
			// Rows map straight to cursor rows; getColumnIndexOrThrow throws if the query lacks
			// the tbcnAndroidDisplayName or _id column.
			cursor.moveToPosition(position);

        	String androidDisplayName = cursor.getString(cursor.getColumnIndexOrThrow("tbcnAndroidDisplayName"));
        	((TextView)view.findViewById(R.id.description)).setText(androidDisplayName);

	        final long contactId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			// The click handler reads the id back from this tag rather than from the local
			// variable.
			view.setTag(contactId);

    		view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openContact((Long)v.getTag());
				}
    		});

    		View menuButton = view.findViewById(R.id.overflowMenu);
			menuButton.setVisibility(View.VISIBLE);
			menuButton.setTag(contactId);
			// A second tag, keyed by R.id.contact_name, carries the name that becomes the menu
			// title.
			menuButton.setTag(R.id.contact_name, androidDisplayName);
			menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCallMenu((Long)v.getTag(), (String)v.getTag(R.id.contact_name));
				}
    		});

        	return(view);
        }
    }
}
