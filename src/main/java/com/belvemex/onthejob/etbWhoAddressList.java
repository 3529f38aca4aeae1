/*
 * Lets the user pick a postal address belonging to the customer contacts of a job, then saves it
 * as the job's location. onCreate reads the owner, job and create-job flag from the launching
 * intent, gets the job's contact ids from the local database, and queries the Contacts Provider
 * for those contacts' postal rows. A tap passes the chosen row to JobQueries to build and save the
 * location. The saved ids go back to the caller as the activity result.
 */
package com.belvemex.onthejob;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/*******************************************************************************
Allow the selection of a postal address of the customer contacts entered on a job.
 *******************************************************************************/
public class etbWhoAddressList extends BaseListActivity
{
// Defines a list of columns of specific data to retrieve from the Contacts Provider.
    static final String[] FROM_COLUMNS = new String[]{
    	ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
        ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
    };
// Defines the integers (ids) of the TextViews that will receive the data.
    static final int[] TO_IDS = new int[]{
        android.R.id.text1,
        android.R.id.text2
    };

    /**
     * Local database from JobQueries; used for the contact lookup and again when an address is
     * chosen.
     */
    private SQLiteDatabase database = null;
    private Context context;
    private AddressAdapter adapter;
    private Cursor jobCursor = null, addressCursor = null;
    /**
     * Copied from the intent in onCreate; the click handler relies on them, so onCreate must run
     * first.
     */
    private Long ownerId = 0L, jobId = 0L;
    private boolean createJob;

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        setContentView(R.layout.etb_who_address_list);
// Save the context of this component.
		context = this;
		database = JobQueries.getDatabase(context);
        // Set the title for the header bar
        Toolbar toolbar = (Toolbar)findViewById(R.id.headerToolbar);
		toolbar.setTitle("Where: Client Contact Address");

        final Intent intent = getIntent();
        ownerId = intent.getLongExtra("etb_extra_owner_id", 0L);
        jobId = intent.getLongExtra("etb_extra_job_id", 0L);
        createJob = intent.getBooleanExtra("etb_extra_create_job", false);
// Set the empty text view.
        TextView emptyView = (TextView)findViewById(R.id.etbEmptyText);
        emptyView.setText(Html.fromHtml("To have customer addresses showing, the job must have a customer entered and the customer must have an address."));
// Look for a customer contact
        String contactIdListStr = "0";
		if(jobId > 0)
		{
			String query = "tbcnJobId = " + jobId.toString();
			Cursor cConRS = database.query("tbvContactsWithJobIdAggr", null, query, null, null, null, null);
			// The list is used only when the aggregate row exists and its contactCount is above
			// zero.
			if(cConRS.moveToFirst())
				if(cConRS.getInt(cConRS.getColumnIndexOrThrow("contactCount")) > 0)
					contactIdListStr = cConRS.getString(cConRS.getColumnIndexOrThrow("contactIdList"));
			cConRS.close();
		}
		// contactIdListStr is placed as-is inside IN (...), so it must be a comma-separated id
		// list; for example "12,15" gives raw_contact_id IN (12,15).
		String selectSQL = Data.MIMETYPE + " = '" + StructuredPostal.CONTENT_ITEM_TYPE +"' AND raw_contact_id IN (" + contactIdListStr + ")";
		addressCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, selectSQL, null, "_id");
	    // The activity manages this cursor's lifecycle; onDestroy also closes it if it is still
	    // open.
	    startManagingCursor(addressCursor);
        adapter = new AddressAdapter(this, addressCursor);
        setListAdapter(adapter);
    }

	@Override
    public void onListItemClick(ListView l, View v, int position, long id)
	{
	ContentValues cv = null;
	JobQueries.SaveLocationResult locResult = null;
		// Because the adapter's cursor comes from the Contacts Data table, id is the _id of the
		// tapped postal Data row.
		cv = JobQueries.contactPostalAddressValues(context, database, id, ownerId, true);
		// createJob is passed on, so a job may be created here when none was given.
		locResult = JobQueries.saveLocation("Contact", context, ownerId, jobId, createJob, cv, 0L, 0L);
// Return the saved location to the caller.
	    Intent resultIntent = new Intent();
		resultIntent.putExtra("etb_extra_location_id", locResult.jobId);
		resultIntent.putExtra("etb_extra_job_id", locResult.locationId);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
    }

	@Override
	public void onDestroy()
	{
// Close cursors used.
		if(jobCursor != null && !jobCursor.isClosed())
			jobCursor.close();
		if(addressCursor != null && !addressCursor.isClosed())
			addressCursor.close();
		super.onDestroy();
	}

/*****************************************************************************************************
	Show the address type label and the street and city of each postal address.
******************************************************************************************************/

    private class AddressAdapter extends SimpleCursorAdapter
    {
    
    	/**
    	 * Found once in the constructor and reused for every row; getColumnIndex returns -1 for a
    	 * missing column.
    	 */
    	int labelColumnIndex, streetColumnIndex, cityColumnIndex, typeColumnIndex;
    	
    public AddressAdapter(Context context, Cursor cursor)
	{
       super(context, android.R.layout.simple_list_item_2, cursor, FROM_COLUMNS, TO_IDS);
       typeColumnIndex = cursor.getColumnIndex(StructuredPostal.TYPE);
       labelColumnIndex = cursor.getColumnIndex(StructuredPostal.LABEL);
       streetColumnIndex = cursor.getColumnIndex(StructuredPostal.STREET);
       cityColumnIndex = cursor.getColumnIndex(StructuredPostal.CITY);
   }

    @Override
   public void bindView(View view, Context context, Cursor cursor)
   {
   // The superclass first fills text1 and text2 from LABEL and FORMATTED_ADDRESS; both are
   // overwritten below.
   super.bindView(view, context, cursor);
   String streetStr = "";
   String cityStr = "";

   Integer addressType = cursor.getInt(typeColumnIndex);
   String label = cursor.getString(labelColumnIndex);
   TextView tv = (TextView)view.findViewById(android.R.id.text1);
   // getTypeLabel gives the built-in type name, or the custom label when the type is custom.
   tv.setText(StructuredPostal.getTypeLabel(context.getResources(), addressType, label));

   // Null street or city stays an empty string, so no "null" text is shown.
   if(!cursor.isNull(streetColumnIndex))
   	   streetStr = cursor.getString(streetColumnIndex);
   if(!cursor.isNull(cityColumnIndex))
   	   cityStr = cursor.getString(cityColumnIndex);

   // Trimming removes the two-space joint when one part is empty; street "" and city "Austin"
   // gives "  Austin", shown as "Austin".
   label = streetStr + "  " + cityStr;
   label = label.trim();
   tv = (TextView)view.findViewById(android.R.id.text2);
   tv.setText(label);
   }
   }

}
