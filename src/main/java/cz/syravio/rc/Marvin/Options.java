/*
 * Shows the preference screen from R.xml.prefs and keeps each list preference's summary equal to
 * the label of its current value. Each listed key gets this activity as its change listener and
 * one direct call with a null value to fill its initial summary. The joystick keys entry opens
 * RedefineKeys; the key string it returns is saved under "JoyKeysStr" and shown as that entry's
 * summary.
 */
package cz.syravio.rc.Marvin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Options extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	CrashHandler crashHandler = new CrashHandler(this);
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

    	DebugInfo.ctx = this;
    	DebugInfo.crashHandler = crashHandler;
		
		addPreferencesFromResource(R.xml.prefs);
		
		// Set listeners for summary change
		Preference p = findPreference("tapeSpeed");
		p.setOnPreferenceChangeListener(this);
		// Passing null makes onPreferenceChange read the stored value, so the summary is correct
		// before the user changes anything.
		this.onPreferenceChange(p, null);
		
		p = findPreference("screenOrientation");
		p.setOnPreferenceChangeListener(this);
		this.onPreferenceChange(p, null);

		p = findPreference("joystickType");
		p.setOnPreferenceChangeListener(this);
		this.onPreferenceChange(p, null);

		p = findPreference("firePos");
		p.setOnPreferenceChangeListener(this);
		this.onPreferenceChange(p, null);

		p = findPreference("lkey1");
		p.setOnPreferenceChangeListener(this);
		this.onPreferenceChange(p, null);
		
		p = findPreference("lkey2");
		p.setOnPreferenceChangeListener(this);
		this.onPreferenceChange(p, null);
		
		p = findPreference("lkey3");
		p.setOnPreferenceChangeListener(this);
		this.onPreferenceChange(p, null);
		
		p = findPreference("lkey4");
		p.setOnPreferenceChangeListener(this);
		this.onPreferenceChange(p, null);
		
		p = findPreference("lkey5");
		p.setOnPreferenceChangeListener(this);
		this.onPreferenceChange(p, null);
		
		p = findPreference("lkey6");
		p.setOnPreferenceChangeListener(this);
		this.onPreferenceChange(p, null);
		
		p = findPreference("lkey7");
		p.setOnPreferenceChangeListener(this);
		this.onPreferenceChange(p, null);
		
		p = findPreference("lkey8");
		p.setOnPreferenceChangeListener(this);
		this.onPreferenceChange(p, null);
		
		p = findPreference("lkey9");
		p.setOnPreferenceChangeListener(this);
		this.onPreferenceChange(p, null);
		
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		joyKeysPref = this.findPreference("JoystickKeys");
		joyKeysPref.setOnPreferenceClickListener(this);
		// Falls back to the D-pad list as the summary when no key string has been saved yet.
		joyKeysPref.setSummary(pref.getString("JoyKeysStr", "DPAD_LEFT, DPAD_RIGHT, DPAD_UP, DPAD_DOWN, DPAD_CENTER"));
	}

	/**
	 * Every preference routed here must be a ListPreference, because of the cast. The summary
	 * becomes the entry label at the index of the value, so the value must be one of the entry
	 * values or the index is -1. Returning true lets the new value be stored.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Calculate summary
		final ListPreference l = (ListPreference)preference;
		final Object o = newValue == null ? l.getValue() : newValue;
		preference.setSummary(l.getEntries()[l.findIndexOfValue(o.toString())]);
		return true;
	}

	public Preference joyKeysPref;
	SharedPreferences pref;
	public boolean onPreferenceClick(Preference preference) {
		final Intent intent = new Intent(this, RedefineKeys.class);
		intent.setAction(Intent.ACTION_EDIT);
		// RedefineKeys is started with the edit action and request code 4242, which
		// onActivityResult checks.
		startActivityForResult(intent, 4242);
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The debug context is pointed at this activity again on return, since the child activity
		// may have changed it.
		DebugInfo.ctx = this;
		DebugInfo.crashHandler = crashHandler;
		if ((requestCode == 4242) && (resultCode == RESULT_OK)) {
			// Result of the key redefinition activity
			final String s = data.getAction();
			joyKeysPref.setSummary(s);
			SharedPreferences.Editor e = pref.edit();
			e.putString("JoyKeysStr", s);
			e.commit();
		}
	}
}
