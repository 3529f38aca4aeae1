/*
 * Builds the task alert settings screen with a titled toolbar and keeps its vibrate and ringtone
 * options consistent with the alert type. Type value "2" forces vibrate to a default value and
 * disables both options; other values enable them. Every preference change calls refreshSummaries,
 * and a type change also reapplies the vibrate rule.
 */
package com.belvemex.onthejob.prefs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.support.v7.widget.Toolbar;

import com.belvemex.onthejob.BasePreferenceActivity;
import com.belvemex.onthejob.R;

public class etbTaskPrefs extends BasePreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener 
{
	/**
	 * Assigned in setupScreen and read by updateVibrateState, which runs only after that lookup.
	 */
	ListPreference alertTypePref;
	ListPreference vibrateWhenPref;
	RingtonePreference ringtonePref;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Must precede the listener registration, because the preference screen exists only after
        // setupScreen loads the XML.
        setupScreen();

    	getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override 
	public void onSharedPreferenceChanged( SharedPreferences preferences, String key ) 
	{	
		// Runs for every key, before the type-specific check below.
		refreshSummaries();
		
		// The constant is on the left of equals, so a null key gives false instead of throwing.
		if( "preferences_task_alerts_type".equals(key))
		{
			updateVibrateState();
		}
	}
    
    private void setupScreen()
    {
        addPreferencesFromResource( R.xml.etbtaskprefs );
    	
    	// The layout is set after the preferences are added, and the toolbar is looked up only
    	// once the layout exists.
    	setContentView( R.layout.etb_preferences_layout );    	

		Toolbar toolbar = (Toolbar) findViewById( R.id.headerToolbar );
		
		toolbar.setTitle( R.string.preferences_task_screen_title );

        PreferenceScreen ps = getPreferenceScreen();

    	alertTypePref = (ListPreference)ps.findPreference("preferences_task_alerts_type");
    	vibrateWhenPref = (ListPreference)ps.findPreference("preferences_task_alerts_vibrateWhen");
    	ringtonePref = (RingtonePreference)ps.findPreference("preferences_task_alerts_ringtone");
       
    	refreshSummaries();

        // The listener is not registered yet at this point, so the vibrate value written here
        // fires no callback in this class.
        updateVibrateState();
    }
    
	/**
	 * With typeVal "2", vibrateWhen is reset to the task default-false string and both options are
	 * disabled. Any other value re-enables them and keeps vibrateWhen as it is.
	 */
	private void updateVibrateState()
	{
	    String typeVal =alertTypePref.getValue();
	    
	    if( typeVal.equals("2") /* silent */ )
	    {
	    	// Once the listener is registered, this write fires another change for the vibrateWhen
	    	// key. That event only reaches refreshSummaries, not this method again.
	    	vibrateWhenPref.setValue( getString(R.string.prefDefault_task_alerts_vibrate_false) );
	    	
	    	vibrateWhenPref.setEnabled(false);
	    	ringtonePref.setEnabled(false);
	    }
	    else
	    {
	    	vibrateWhenPref.setEnabled(true);
	    	ringtonePref.setEnabled(true);
	    }
	}
    
	private void refreshSummaries()
	{
	}
}
