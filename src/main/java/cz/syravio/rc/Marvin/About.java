/*
 * Launch and about screen. Started with the "MENU" action it only logs a page view and closes on
 * OK; otherwise it starts an analytics session and, once the first-run flag is cleared, passes
 * straight through start() to the main activity. On a first run it stays visible and writes a few
 * per-model defaults into the shared preferences. start() is the single exit used by the OK button
 * and by dialog clicks.
 */
package cz.syravio.rc.Marvin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class About extends Activity implements DialogInterface.OnClickListener,View.OnClickListener {
	SharedPreferences settings;
	GoogleAnalyticsTracker tracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Appends a session header to the shared debug log; ctx lets later crash dialogs use this
		// activity.
		new DebugInfo();
		DebugInfo.ctx = this;
	    tracker = GoogleAnalyticsTracker.getInstance();
		setContentView(R.layout.about);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		findViewById(R.id.bAboutOk).setOnClickListener(this);
		findViewById(R.id.bAboutWTF).setOnClickListener(this);
		if(getIntent().getAction().equals("MENU")) tracker.trackPageView("/About");
		else {
	    	tracker.startNewSession("UA-000000-0", 60, this.getApplication());
			tracker.trackEvent("run" ,"device" ,Build.DEVICE ,0);
			// The flag defaults to true, so a missing key counts as a first run and keeps this
			// screen shown.
			if(!settings.getBoolean("FirstTimeRun-1.6.2",true)) start();
			else {
				tracker.trackPageView("/InstallScreen");
				// Models are matched lowercased by substring, so any model name containing x10i
				// gets the camera key as the fifth joystick key.
				String m=Build.MODEL.toLowerCase();
				if(m.contains("x10i")) {
					SharedPreferences.Editor e=settings.edit();
					e.putInt("JoyKey5", KeyEvent.KEYCODE_CAMERA);
					e.putString("JoyKeysStr","DPAD_LEFT, DPAD_RIGHT, DPAD_UP, DPAD_DOWN, CAMERA");
					e.commit();
				}
				if(m.contains("htc desire")||m.contains("nexus one")||m.contains("hero")) {
					SharedPreferences.Editor e=settings.edit();
					e.putBoolean("fireVisible", false);
					e.commit();
				}
			}
		}
	}
  
	public void onClick(DialogInterface dialog, int which) {
		start();
	}

    @Override
	public void onDestroy() {
    	super.onDestroy();
	}
	
	
	void start() {
		try {
			if(getIntent().getAction().equals("MENU")) {
				finish();
				return;
			}
			else {
				startActivity(new Intent(this,MainActivity.class));
				SharedPreferences.Editor e=settings.edit();
				// The flag is cleared only after the launch call returns, so if launching throws,
				// the install screen appears again on the next start.
				e.putBoolean("FirstTimeRun-1.6.2", false);
				e.commit();
			}
		}
		catch(Exception ex) {
			DebugInfo.err("Cannot launch main activity",ex);
		}
		finish();
	}

	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.bAboutWTF:
		    tracker.trackPageView("/SpectrumWTF");
			startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.spectrumLink))));
			break;
		case R.id.bAboutOk:
			start();
		}
	}
}
