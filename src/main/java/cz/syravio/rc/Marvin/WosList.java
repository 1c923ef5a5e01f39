/*
 * Shows a list of games fetched from the web page given as the intent's data URL, and hands the
 * chosen game back to the caller. A URL with %s is a template filled with the lowercase letter of
 * the tapped A-Z or # button, so each tap fetches a new page. Without %s the page loads once, and
 * the buttons only scroll to that letter. A URL containing regexp is a search, shown with a status
 * line instead of buttons. Responses are scanned with a regular expression into the AppList behind
 * the adapter, and the detail activity's OK result finishes this one with the same data.
 */
package cz.syravio.rc.Marvin;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;

public class WosList extends ListActivity implements AsyncResponseListener,
		View.OnClickListener, DialogInterface.OnClickListener {
	GoogleAnalyticsTracker tracker;
	AsyncWebClient wc;
	WLAdapter wla;
	ListView lv;
	AppList al;
	TextView tvs;
	String url;
	boolean search, singleMode;
	Button lastButton;

	CrashHandler crashHandler = new CrashHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			DebugInfo.ctx = this;
			DebugInfo.crashHandler = crashHandler;
			tracker = GoogleAnalyticsTracker.getInstance();
			// An intent without data throws here, and the catch below only logs it.
			url = getIntent().getData().toString();
			singleMode = !url.contains("%s");
			search = url.contains("regexp");
			if (search)
				tracker.trackPageView("/WOS_search");
			else if (singleMode)
				tracker.trackPageView("WOS" + Uri.parse(url).getPath());
			setContentView(R.layout.gamelist);

			LinearLayout ll;
			ll = (LinearLayout) findViewById(R.id.ButtonLayout);

			Button btn, btnHash = new Button(this);

			if (search) {
				tvs = new TextView(this);
				tvs.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);
				tvs.setText(getString(R.string.searching));
				tvs.setPadding(10, 20, 10, 20);
				ll.addView(tvs);
			} else {
				// Button IDs are their own characters, so reload and findPos get the letter back
				// by casting; the # button uses '1', which fills the template for that page.
				btnHash.setId('1');
				btnHash.setText("#");
				ll.addView(btnHash);
				btnHash.setOnClickListener(this);
				for (char x = 'A'; x <= 'Z'; x++) {
					btn = new Button(this);
					btn.setId(x);
					btn.setText("" + x);
					ll.addView(btn);
					btn.setOnClickListener(this);
				}
			}

			al = new AppList();

			lv = (ListView) findViewById(android.R.id.list);
			wla = new WLAdapter(this, al);
			lv.setAdapter(wla);
			lv.setFastScrollEnabled(true);
			// Retry reloads by the last button, also in search mode, where no button is pressed.
			lastButton = btnHash;
			// In single mode the only page is fetched here, and reload ignores the character
			// passed.
			if (singleMode)
				reload((char) btnHash.getId());
			// Search mode has no buttons, so no first click is simulated.
			if (!search)
				onClick(btnHash);
		} catch (Exception e) {
			DebugInfo.err("Error showing WOS list", e);
		}
	}

	// Button with first letter was pressed
	public void onClick(View v) {
		try {
			lastButton = (Button) v;
			if (singleMode)
				lv.setSelection(al.findPos((char) lastButton.getId()));
			else
				reload((char) lastButton.getId());
		} catch (Exception e) {
			DebugInfo.err("Error loading WOS data", e);
		}
	}

	/**
	 * For button 'B' the template gets "b" in place of %s, and for # it gets "1". The request runs
	 * behind a progress dialog, and its text arrives in onResponseReceived.
	 */
	public void reload(char c) {
		String u;
		if (singleMode)
			u = url;
		else {
			u = "" + c;
			u = String.format(url, u.toLowerCase());
			tracker.trackPageView("WOS" + Uri.parse(u).getPath());
		}
		HttpGet hg = new HttpGet(u);
		AsyncWebClient.sendRequestDlg(hg, this, this,
				getString(R.string.accessingWos), R.drawable.wos);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The entry's url is appended to the site root; onActivityResult checks for request code
		// 4242.
		Intent i = new Intent(this, GameDetail.class);
		i.setAction("cz.syravio.rc.Marvin.GetWOSGameDetail");
		i.setData(Uri.parse("http://www.worldofspectrum.org/"
				+ al.get(position).url + "&loadpics=3"));
		startActivityForResult(i, 4242);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 4242 && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	public void onResponseReceived(String response) {
		try {
			// Clearing first means an error or cancel leaves an empty list rather than the
			// previous letter's games.
			al.clear();
			if ((response == "ERR") | (response == "SRVERR"))
				Err(getString(R.string.netErr), this);
			else {
				// A cancelled request closes the list screen.
				if (response == "CANCEL")
					finish();
				else {
					if (search) {
						// Search results are links to infoseek.cgi with a regexp query; the whole
						// match and the text after it build each App, flagged true.
						Pattern p = Pattern
								.compile("/infoseek\\.cgi\\?regexp=[^\"]+\\\">[^>^<]+</A>");
						Matcher m = p.matcher(response);
						while (m.find()) {
							// Up to 400 characters after the link, fewer at the page's end, describe it.
							al.add(new App(m.group(), response.substring(m.end(), Math.min(m
											.end() + 400, response.length())), true));
						}
						if (al.size() == 0)
							tvs.setText(getString(R.string.noResults));
						else
							tvs.setText(getString(R.string.wosFound)
									+ Integer.toString(al.size())
									+ getString(R.string.wosResults));
					} else {
						// Letter pages list links to infoseekid.cgi with a numeric id; each match
						// plus up to 200 following characters becomes an App, flagged false.
						Pattern p = Pattern
								.compile("\"/infoseekid\\.cgi\\?id\\=[0-9]+\\\"\\>[^>^<]+\\<\\/A\\>");
						Matcher m = p.matcher(response);
						while (m.find()) {
							al.add(new App(m.group(),
											response.substring(m.end(),
													Math.min(m.end() + 200, response.length())), false));
						}
					}
					wla.notifyDataSetChanged();
					// A single hit skips the list and opens its detail at once.
					if (al.size() == 1)
						onListItemClick(lv, lv, 0, 0);
				}
			}
		} catch (Exception e) {
			DebugInfo.err("Error parsing WOS list response", e);
		}
	}

	/**
	 * Both buttons go to l; callers here pass this activity, whose dialog onClick handles them.
	 */
	void Err(String s, DialogInterface.OnClickListener l) {
		AlertDialog dlg = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.error))
				.setPositiveButton(getString(R.string.retry), l)
				.setNegativeButton(getString(R.string.cancel), l).create();
		dlg.setMessage(s);
		dlg.show();
	}

	public void onClick(DialogInterface dialog, int button) {
		dialog.cancel();
		// The positive button retries; cancel only closes the dialog.
		if (button == DialogInterface.BUTTON_POSITIVE)
			reload((char) lastButton.getId());
	}
}
