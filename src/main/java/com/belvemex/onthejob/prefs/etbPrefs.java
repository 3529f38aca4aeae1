/*
 * Builds one of two preference screens in a single activity class: the main settings screen, or a
 * time and mileage form when the launching intent carries the boolean extra "etb_extra_time_form".
 * onCreate reads that extra once into m_fTimeFormMode. The flag decides which XML is loaded and
 * which change handler runs for every later shared-preference change. On the main screen, click
 * listeners on individual entries open other activities or message dialogs. The time entry
 * relaunches this same class with the extra set. Both forms rewrite list-preference summaries when
 * they are built and again after each preference change.
 */
package com.belvemex.onthejob.prefs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;

import com.belvemex.calendar22.CalendarPreferenceActivity;
import com.belvemex.onthejob.BasePreferenceActivity;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbCompany;
import com.belvemex.onthejob.etbCustomDrawerPictures;
import com.belvemex.onthejob.etbMain;
import com.belvemex.onthejob.items.etbPrefsJobSectionFields;
import com.belvemex.onthejob.sync.SyncUtil;
import com.belvemex.onthejob.sync.etbSyncSetup;
import com.belvemex.onthejob.sync.etbSyncStatus;

public class etbPrefs extends BasePreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Written only in onCreate and read by onSharedPreferenceChanged, so the change handler always
	 * matches the form that was built.
	 */
	private boolean m_fTimeFormMode = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
		Intent intent = getIntent();
		// A missing extra defaults to false, so a plain launch gets the main screen.
		m_fTimeFormMode = intent.getBooleanExtra( "etb_extra_time_form", false );
		if( m_fTimeFormMode )
		{
			showTimeForm();
		}
		else
		{
			showMainPrefs();
		}

        // Must come after showTimeForm or showMainPrefs, because getPreferenceScreen has a screen
        // to return only once one of them has loaded its XML.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
    	// The listener is shared by both forms, so the mode flag picks the handler whose
    	// preference keys actually exist on this screen.
    	if( m_fTimeFormMode )
    	{
    		onTimePrefsChanged( prefs, key );
    	}
    	else
    	{
    		onMainPrefsChanged( prefs, key );
    	}
    }
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) 
	{
		// The superclass result is discarded; this override decides the return value itself.
		super.onPreferenceTreeClick	(preferenceScreen, preference );
		
	    // The two ifs act as one condition; any preference that is not a nested screen falls
	    // straight through to return false.
	    if( preference != null )
	    if( preference instanceof PreferenceScreen )
	    {
	        // nested screens open in their own dialog; give it this activity's background
	        if( ((PreferenceScreen)preference).getDialog() != null )
	        {
	            ((PreferenceScreen)preference).getDialog().getWindow().getDecorView().setBackgroundDrawable( this.getWindow().getDecorView().getBackground().getConstantState().newDrawable() );
	        }
	    }      
	    // Returning false marks the click as not consumed here, so the framework's normal handling
	    // of the preference continues.
	    return false;
	}

	/**
	 * Preferences are added before setContentView, and the toolbar lookup comes after it, because
	 * findViewById can only find the header once the layout is set.
	 */
	private void showTimeForm()
	{
        addPreferencesFromResource( R.xml.etbtimeprefs );
    	setContentView( R.layout.etb_preferences_layout );
    	
		Toolbar toolbar = (Toolbar) findViewById( R.id.headerToolbar );
		toolbar.setTitle( "Time and Mileage Settings" );

        updateMileageSummary();
	}
	
    /**
     * Every key change refreshes the mileage summary, whichever key changed.
     */
    public void onTimePrefsChanged(SharedPreferences prefs, String key)
    {
        updateMileageSummary();
    }

    /**
     * The summary text comes from AppUtils.getMileageUnitLong, not from the ListPreference's own
     * entry. The cast and the call assume the etbtimeprefs XML defines this key.
     */
    private void updateMileageSummary()
    {
		ListPreference pref = (ListPreference)findPreference("preferences_mileage_unit");
		pref.setSummary( AppUtils.getMileageUnitLong(this) );
    }
    
	/**
	 * Loads the main XML and header, then attaches one click listener per navigation entry. Each
	 * listener returns true to report the click as handled. It then fills the build-version
	 * summary and the startup-list summaries.
	 */
	private void showMainPrefs()
	{
        addPreferencesFromResource( R.xml.etbprefs );

    	setContentView( R.layout.etb_preferences_layout );
    	
		Toolbar toolbar = (Toolbar) findViewById( R.id.headerToolbar );
		toolbar.setTitle( R.string.preferences_application_title );


        // Each findPreference result is used without a null check, so every key looked up in this
        // method must exist in the etbprefs XML.
        Preference customPref = (Preference) findPreference("custom_fields_preference");
        customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
        		// This listener and the next open the same field-editor activity with the same
        		// title. Only etb_extra_custom_name differs: "JobDetails" here, "JobItemDetails"
        		// below.
        		Intent intent = new Intent( etbPrefs.this, etbPrefsJobSectionFields.class);
        		
        		intent.putExtra( "etb_extra_custom_name", "JobDetails" );
        		intent.putExtra( "etb_extra_custom_title", "Details" );

        		// Launched through AppUtils.launchActivity rather than startActivity, unlike the
        		// entries further down, which set flags themselves.
        		AppUtils.launchActivity( etbPrefs.this, intent );

                return true;
            }
        });

        customPref = (Preference) findPreference("item_custom_fields_preference");
        customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
        		Intent intent = new Intent( etbPrefs.this, etbPrefsJobSectionFields.class);
        		
        		intent.putExtra( "etb_extra_custom_name", "JobItemDetails" );
        		intent.putExtra( "etb_extra_custom_title", "Details" );

        		AppUtils.launchActivity( etbPrefs.this, intent );

                return true;
            }
        });

        customPref = (Preference) findPreference("features_preferences");
        customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
        		Intent intent = new Intent( etbPrefs.this, etbFeaturesPrefs.class);
        		
        		// REORDER_TO_FRONT brings an instance of the target already in the task to the
        		// front instead of stacking a second one. SINGLE_TOP avoids a new instance when
        		// the target is already on top.
        		intent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP );
                startActivity(intent);        		

                return true;
            }
        });

        customPref = (Preference) findPreference("drawer_menu_images_preferences");
        customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
        		Intent intent = new Intent( etbPrefs.this, etbCustomDrawerPictures.class);
        		
        		// The drawer-pictures screen receives "etb_extra_context_prefs" under
        		// etb_extra_context, naming the screen it was opened from.
        		intent.putExtra( "etb_extra_context", "etb_extra_context_prefs" );

        		intent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP );
                startActivity(intent);        		

                return true;
            }
        });

        customPref = (Preference) findPreference("sync_preferences");
        customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
        	  	// Reads SyncUtil's preferences, not this screen's, defaulting to false. Until
        	  	// "sync_first_upload_done" is true the entry opens the setup screen; afterwards it
        	  	// opens the status screen.
        	  	boolean fFirstUploadMade = SyncUtil.getPreferences( etbPrefs.this).getBoolean( "sync_first_upload_done", false);

        		Intent intent = new Intent( etbPrefs.this, fFirstUploadMade ? etbSyncStatus.class : etbSyncSetup.class);
        		
        		intent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP );
                startActivity(intent);        		

                return true;
            }
        });

        customPref = (Preference)findPreference("calendar_preferences");
        customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
        		Intent intent = new Intent( etbPrefs.this, CalendarPreferenceActivity.class);
        		
        		intent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP );
                startActivity(intent);        		

                return true;
            }
        });
        
        customPref = (Preference)findPreference("documents_preferences");
        customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
        		Intent intent = new Intent( etbPrefs.this, etbCompany.class);
        		
        		intent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP );
                startActivity(intent);        		

                return true;
            }
        });

        customPref = (Preference)findPreference("task_preferences");
        customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
        		Intent intent = new Intent( etbPrefs.this, etbTaskPrefs.class);
        		
        		intent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP );
                startActivity(intent);        		

                return true;
            }
        });

        customPref = (Preference)findPreference("time_preferences");
        customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
        		// Starts a new instance of this same class with the time-form extra set; that
        		// instance's onCreate then takes the showTimeForm branch.
        		Intent intent = new Intent( etbPrefs.this, etbPrefs.class);
        		
        		intent.putExtra( "etb_extra_time_form", true );
        		
          		AppUtils.launchActivity( etbPrefs.this, intent );

                return true;
            }
        });

        
        customPref = (Preference)findPreference("version_history");
        customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
              
        		// The dialog's title is the version text and its body is the release notes.
        		String strVersion = etbMain.getVersionText( etbPrefs.this );
        		String strNotes = etbMain.getReleaseNotes();

         	    AlertDialog dlg = AppUtils.showMessageDialog( etbPrefs.this, strVersion, strNotes, null );
         		// Cancelability is set only when a dialog object was returned, so back or an
         		// outside tap can dismiss it.
         		if( dlg != null )
         		{
         			dlg.setCancelable(true);
         		}
         		
                return true;
            }
        });

        
        customPref = (Preference)findPreference("legal_information");
        customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
              	// The EULA body is read from a raw resource on each click and shown in the same
              	// kind of cancelable message dialog.
              	String s = JobQueries.readRawResource( etbPrefs.this, R.raw.eula );
         	    AlertDialog dlg = AppUtils.showMessageDialog( etbPrefs.this, "EULA" ,s, null );
         		if( dlg != null )
         		{
         			dlg.setCancelable(true);
         		}
	  	
                return true;
            }
        });

        // The summary is the package versionName, two spaces, then "db" followed by the SQLite
        // database's user version from getVersion.
        try 
        {
        	SQLiteDatabase db	= JobQueries.getDatabase( this );
        	
        	PackageInfo pack = getPackageManager().getPackageInfo(getPackageName(), 0 );   
        	String vName = pack.versionName + "  " + "db" + db.getVersion();
        	Preference pref = (Preference)findPreference( "build_version" );
        	pref.setSummary( vName );
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
        	// Only a failed package lookup is caught here; in that case the summary becomes "?".
        	Preference pref = (Preference)findPreference( "build_version" );
        	pref.setSummary( "?" );
        }	
        
        // Called last, after the XML is loaded, so the initial summaries reflect the stored values
        // before any change event arrives.
        updateStartupSummaries();
	}

    /**
     * Any key change refreshes both list summaries; the key is not inspected.
     */
    public void onMainPrefsChanged(SharedPreferences prefs, String key)
    {
        updateStartupSummaries();
    }
    
    /**
     * getEntry returns the display label for the stored value. If the stored value matches no
     * entry it returns null, and the summary is cleared.
     */
    private void updateStartupSummaries()
    {
		ListPreference pref = (ListPreference)findPreference("preferences_startup_screen");
		pref.setSummary( pref.getEntry() );
		
		pref = (ListPreference)findPreference("preferences_job_section_sort_order");
		pref.setSummary( pref.getEntry() );
    }
    
}
