/*
 * Shows sync alert settings and keeps the vibrate and ringtone options consistent with the chosen
 * alert type. When the type's stored value is "2", vibrate is forced to a default value and both
 * options are disabled; any other type enables them. This rule is applied once in onCreate and
 * again whenever the type key changes.
 */
package com.belvemex.onthejob.prefs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;

import com.belvemex.onthejob.BasePreferenceActivity;
import com.belvemex.onthejob.R;

public class etbSyncAlertPrefs extends BasePreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Looked up once in onCreate; updateVibrateState dereferences all three, so it must not run
	 * before they are assigned.
	 */
	ListPreference typePref;
	ListPreference vibratePref;
	RingtonePreference ringtonePref;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource( R.xml.etbsyncalertprefs );
        
        PreferenceScreen ps = getPreferenceScreen();

    	ps.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    	typePref = (ListPreference)ps.findPreference("preferences_sync_alerts_type");
    	vibratePref = (ListPreference)ps.findPreference("preferences_sync_alerts_vibrate_when");
    	ringtonePref = (RingtonePreference)ps.findPreference("preferences_sync_alerts_ringtone");
    	// Applies the rule for the stored type when the screen first opens, before any change
    	// event.
    	updateVibrateState();
    	
    }
    
    @Override 
	public void onSharedPreferenceChanged( SharedPreferences preferences, String key ) 
	{	
		// Only the alert type drives other settings. Initial enabled state is set in onCreate;
		// here it changes after a type change.
		if( key.equals("preferences_sync_alerts_type"))
		{
			updateVibrateState();
		}
	}
    
	/**
	 * With typeVal "2", vibrate is set to the default-false string and both options are disabled.
	 * With any other value, such as "0", both are enabled and vibrate keeps its stored value.
	 */
	private void updateVibrateState()
	{
	    String typeVal =typePref.getValue();
	    
	    if( typeVal.equals("2") /* silent */ )
	    {
	    	// setValue persists the value, which fires onSharedPreferenceChanged for the vibrate
	    	// key. That handler ignores every key but the type, so there is no loop.
	    	vibratePref.setValue( getString(R.string.prefDefault_alerts_vibrate_false) );
	    	
	    	vibratePref.setEnabled(false);
	    	ringtonePref.setEnabled(false);
	    }
	    else
	    {
	    	vibratePref.setEnabled(true);
	    	ringtonePref.setEnabled(true);
	    }
	}
}
