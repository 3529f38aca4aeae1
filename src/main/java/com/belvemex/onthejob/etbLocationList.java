/*
 * Lists the active locations of one owner, with live search, and returns the chosen location to
 * the caller. Tapping a row saves the choice through JobQueries.saveLocation and finishes with
 * both ids in the result. A long press opens a menu to edit the location in etbLocation or to
 * deactivate it. reloadCursor is the single path that rebuilds the cursor and adapter; resume,
 * search changes, removals and sync callbacks all go through it.
 */
package com.belvemex.onthejob;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class etbLocationList extends BaseListActivity {
	private SQLiteDatabase database = null;
    private Context context;
    private Long ownerId = 0L;
    private Long jobId = 0L;
    private boolean createJob;
    private View emptyView;
    private ListView listView;
    /**
     * Owned by this activity; replaced in reloadCursor and closed in onDestroy.
     */
    private Cursor cursor = null;
    private LocationCursorAdapter adapter;
    /**
     * True while the search action view is expanded; searchQuery is null when no search text
     * applies.
     */
    private boolean searchActive;
    private String searchQuery = null;
    private SearchView searchView;
    final Handler handler = new Handler();
    
    /**
     * The adapter maps no columns automatically; bindView fills the row views by hand.
     */
    static final String[] emptyFromColumns = {};
	static final int[] emptyToViews = {};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.etb_location_list);
		context = this;

        // Set the toolbar
        Toolbar toolbar = (Toolbar)findViewById(R.id.headerToolbar);
        toolbar.setTitle("Where: Location");
        setSupportActionBar(toolbar);
        
        // Get intent value
        Intent intent = getIntent();
        ownerId=intent.getLongExtra("etb_extra_owner_id", 0);
        jobId=intent.getLongExtra("etb_extra_job_id", 0);
        createJob = intent.getBooleanExtra("etb_extra_create_job",false);

        // Set long help text
        TextView t = (TextView)findViewById(R.id.etbEmptyText);
        // The help text is HTML, turned into styled text by Html.fromHtml for the empty view.
        final StringBuilder E = new StringBuilder();
        E.append("<p>Locations are places which are not associated with a specific contact, e.g. a coffee shop used for a meeting.</p>");
        E.append("<p>To add a location to this list, choose 'Create New Location' from the previous menu.</p>");
        t.setText(Html.fromHtml(E.toString()));

        // Get reference to list view and matching empty view
		listView = (ListView)findViewById(android.R.id.list);
        emptyView = findViewById(android.R.id.empty);
        // A tap selects a location and a long press opens its item menu.
        listView.setOnItemClickListener(itemClickListener);

        // Setup long tap for the item menu
        listView.setOnItemLongClickListener(itemLongClickListener);

        database = JobQueries.getDatabase(context);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listen to sync callback
        registerSyncListener();

        // Load location list
        reloadCursor();
    }

    @Override
    public void onDestroy() {
        // The cursor may already be closed by the managed-cursor logic, so it is checked before
        // closing.
        if (cursor!=null && !cursor.isClosed()) {
            cursor.close();
        }
        super.onDestroy();
    }

    private void registerSyncListener() {
        etbApplication.setShutdownCallback(new com.belvemex.onthejob.etbApplication.ShutdownCallback() {
            @Override
            public void onRelease() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs on the UI thread through the handler; any failure is printed
                            // and ignored.
                            reloadCursor();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }});
            }});
    }

    private void reloadCursor() {
        //Get cursor for all location and turn them into list
        if (cursor!=null) {
        	// The adapter is detached before the old cursor is closed, so the list does not read
        	// from a closed cursor.
        	setListAdapter((ListAdapter)null);
        	adapter = null;
        	stopManagingCursor(cursor);
	        cursor.close();
        }
		
        // Locations (type 0), active, and owned by ownerId; ifnull treats a null owner as 0, so
        // ownerId 0 matches rows without an owner.
        String where = "tblcType = 0 AND tblcActive = 1 AND ifnull(_syncOwnerContactId,0) = " + ownerId;
        String[] whereArgs = null;
        if(searchQuery!=null) {
            where += " AND tblcSearchField LIKE ?";
            // The search text is bound as an argument and wrapped for a substring match, e.g.
            // "cafe" becomes "%cafe%".
            whereArgs = new String[] { "%" + searchQuery + "%" };
        }
        
		// Reads from the search view, sorted by name, with at most 12 rows returned.
		cursor = database.query("tbvSearchLocations", null, where, whereArgs, null, null, "tblcName", "12");
		startManagingCursor(cursor);
		
		adapter = new LocationCursorAdapter(this, cursor);
		setListAdapter(adapter);

        // Show proper empty view (List empty message vs. search empty message)
        emptyView.setVisibility( ((cursor.getCount()==0) && (searchQuery==null || searchQuery.trim().length()==0)) ? View.VISIBLE : View.GONE);
    }

    private void removeLocation(final Long locationId) {
        // Remove location from the list (make inactive)
        DialogInterface.OnClickListener dialogResponse = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Deactivation happens only on the Yes button; the list is then reloaded so
                    // the row disappears.
                    JobQueries.deactivateLocation(context, database, locationId);
                    reloadCursor();
                }
            }
        };

        // Show confirmation box
        AppUtils.showYesNoDialog(context, "Remove Location", "Remove location from this list.\n\nAre you sure?", dialogResponse);
    }
    
	private class LocationCursorAdapter extends SimpleCursorAdapter {

		public LocationCursorAdapter(Context context, Cursor c) {
			super(context, R.layout.etb_location_list_item, c, emptyFromColumns, emptyToViews);
		}
	
		@Override
        public void bindView(View row, Context context, Cursor cursor) {
        	super.bindView(row, context, cursor);
        	String str;
        	TextView name;
            TextView info;
            
        	// A blank or missing name hides its line instead of leaving an empty gap.
        	name = (TextView) row.findViewById(android.R.id.text1);
		    str = cursor.getString(cursor.getColumnIndex("tblcName"));
		    
		    if(str==null || str.trim().length()==0) {
		      	name.setVisibility(View.GONE);
		    } else {
		      	name.setVisibility(View.VISIBLE);
		      	name.setText(str);
		    }
		    
        	info = (TextView) row.findViewById(android.R.id.text2);
		    // Street, city and country are joined by two spaces and trimmed, e.g. "Main St",
		    // "Lyon", "" gives "Main St  Lyon".
		    str = cursor.getString(cursor.getColumnIndex("tblcStreet")) + "  " + cursor.getString(cursor.getColumnIndex("tblcCity"));
		    str += "  " + cursor.getString(cursor.getColumnIndex("tblcCountry"));
		    str = str.trim();
		    
		    if(str==null || str.trim().length()==0) {
		    	info.setVisibility(View.GONE);
		    } else {    	
		    	info.setVisibility(View.VISIBLE);
		    	info.setText(str);
		    }
		}
	}    //LocationCursorAdapter

    private void setupSearch(Menu menu, MenuItem item, SearchView searchView) {
        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Expanding again while search is active does not reset the query.
                if (searchActive)
                    return true;
                searchActive = true;
                // Opening search starts with no filter and reloads the full list.
                searchQuery = null;
                reloadCursor();

                // Return true to expand action view
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                searchActive = false;
                // Collapsing reloads only if a query was set, to avoid a needless requery.
                if (searchQuery != null) {
                    searchQuery = null;
                    reloadCursor();
                }
                // Return true to collapse action view
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String char_sequence) {
                // Each keystroke requeries the database with the new text.
                searchQuery = char_sequence;
                reloadCursor();
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit handling to the SearchView, since the list already
                // updates as the text changes.
                return false;
            }
        });

    }

	@Override
		public boolean onCreateOptionsMenu(Menu menu) {
		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.etb_location_list, menu);
		    return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the find field in action bar
        MenuItem item = menu.findItem(R.id.etbMenuSearch);
        // Runs each time the menu is prepared, so listeners are attached to the current action
        // view.
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setQueryHint("Search locations...");
        setupSearch(menu,item,searchView);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
		public boolean onOptionsItemSelected(MenuItem item) {
		    super.onOptionsItemSelected(item);

            if (item.getItemId() == R.id.etbMenuAdd) {
                // Opens etbLocation as a new location for the same owner, with no job and no job
                // creation.
                Intent intent_e = new Intent(context, etbLocation.class);
                intent_e.setAction(Intent.ACTION_INSERT);
                intent_e.putExtra("etb_extra_owner_id", ownerId);
                intent_e.putExtra("etb_extra_job_id", 0L);
                intent_e.putExtra("etb_extra_create_job", false);
                startActivity(intent_e);
            }
			return true;
		}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            // Use the selected location
            JobQueries.SaveLocationResult result = JobQueries.saveLocation("LocationList",context, ownerId, jobId, createJob, null, 0L, id);
            // Return values to calling activity
            Intent intent = new Intent();
            intent.putExtra("etb_extra_location_id", result.jobId);
            intent.putExtra("etb_extra_job_id", result.locationId);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
            // The row id is carried into the menu and passed back in the action callback.
            showItemMenu(id);
            return true;
        }
    };

    private void showItemMenu(long locationId) {
        ContextMenu2 contextMenu = new ContextMenu2(context, actionCallback);
        contextMenu.setTitle("Action");
        contextMenu.setFirstId(locationId);
        int group_id = 0;
        // These action ids must match the cases in handleMenuAction.
        contextMenu.addItem(10001, group_id, "Edit Location", R.drawable.cup_edit);
        contextMenu.addItem(10002, group_id, "Remove Location from List",R.drawable.cup_delete);
        contextMenu.show();
    }

    ContextMenu2.ActionListener actionCallback = new ContextMenu2.ActionListener() {

        @Override
        public void onItemSelected(Context context,int actionId, long id, long extraId1, long extraId2, String extraStr) {
            // Forwards every menu selection to handleMenuAction, which returns false for ids it
            // does not know.
            handleMenuAction(actionId, id, extraId1, extraId2, extraStr);
        }
    };

    public boolean handleMenuAction(int actionId, long id, long extraId1, long extraId2, String extraStr) {

        switch (actionId) {

            case 10001: // Edit Location
                // Start 'edit location' activity
                Intent intent_e = new Intent(context, etbLocation.class);
                intent_e.setAction(Intent.ACTION_EDIT);
                intent_e.putExtra("etb_extra_owner_id", ownerId);
                intent_e.putExtra("etb_extra_job_id", jobId);
                intent_e.putExtra("etb_extra_create_job", createJob);
                // The edit form gets the same owner, job and create flag as this list, plus the
                // chosen location id.
                intent_e.putExtra("etb_extra_location_id", id);
                startActivity(intent_e);
                return true;

            case 10002: // Remove Location from List
                removeLocation(id);
                return true;

            default:
                break;
        }

        return false;
    }

}
