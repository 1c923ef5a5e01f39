/*
 * Runs the emulator's main screen: it starts an EmulThread, builds a ZXView (with an on-screen
 * Keyboard in portrait), and passes key, trackball and menu input to static ZxLib calls. The
 * shared emul.paused flag is set while a save dialog or child activity is open, and cleared by the
 * dialog buttons or by onActivityResult. onPause writes the machine state to appSaveState, and
 * onCreate reloads it once per process through FirstRun.loaded. Files reach loadFile from a VIEW
 * intent or from the LoadMenu result. Zip archives are first extracted into the cache dir, and
 * tapes may go through a 128k/48k dialog whose answer arrives in onClick.
 */
package cz.syravio.rc.Marvin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import cz.syravio.rc.Marvin.InApp.BillingService;
import cz.syravio.rc.Marvin.InApp.MarvinPurchaseObserver;
import cz.syravio.rc.Marvin.InApp.ResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MainActivity extends Activity implements android.content.DialogInterface.OnClickListener {

	ZXView zxView;
	LinearLayout layout;
	/**
	 * Emulation thread; its paused flag is the pause control used throughout, and onDestroy sets
	 * killed and drops the reference.
	 */
	EmulThread emul;
	/**
	 * Maps Android key codes to emulator key codes through kmap.h; keyUpDown consults it only for
	 * keys not bound to the joystick.
	 */
	Keymap kmap;
	/**
	 * Path of the file being loaded, taken from the intent data or the LoadMenu result; after
	 * unzip it holds the extracted path, and onClick reuses it when the tape dialog is answered.
	 */
	String tapeFn;
	/**
	 * Filled by loadSettings; loadFile reads tapeAuto from it, so loadSettings must have run
	 * first.
	 */
	SharedPreferences settings;

	/**
	 * Lives under the private files dir (set in onCreate); written on every onPause and read on
	 * the first start of the process.
	 */
	String appSaveState; // Filename of app's pause game

	/**
	 * Empty means unknown: getLatestQuickSave then fills it from the newest file, and a failed
	 * quick save resets it to empty.
	 */
	String latestQuickSave = ""; // Filename of latest quickSave
	static final int MAX_QUICKSAVE_FILES = 20;

	public boolean prefsTrkFire; // Trackball is fire button, not cursors

	CrashHandler crashHandler = new CrashHandler(this);

	// ///////////////////////////////////////////////////////////////////
	// Tracking link of currently load file to prevent
	// reloading by startup intent on screen rotation)
	static String lastLoaded = "";

	// ///////////////////////////////////////////////////////////////////
	// Resume previous ZX state if just starting up...
	public static class FirstRun {
		/**
		 * Static, so it survives recreation of the activity, e.g. on rotation, within the same
		 * process; the saved state is therefore auto-restored only once.
		 */
		public static boolean loaded = false;
	}

	// ///////////////////////////////////////////////////////////////////
	// Error Alert dialog
	public void Err(String s) {
		// Cancelable alert with the error title, dismissed also by touching outside it.
		AlertDialog dlg = new AlertDialog.Builder(MainActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.error)).setCancelable(true).create();
		dlg.setMessage(s);
		dlg.setCanceledOnTouchOutside(true);
		dlg.show();
	}

	// ///////////////////////////////////////////////////////////////////
	// InApp
	public boolean inAppBought = false;

	/**
	 * Registered with ResponseHandler in onStart and unregistered in onStop.
	 */
	MarvinPurchaseObserver inAppObserver;
	/**
	 * Created and bound in onCreate, unbound in onDestroy.
	 */
	public BillingService mBillingService;


	/**
	 * Static and recreated in every onCreate; the purchase observer posts through it.
	 */
	public static Handler inAppHandler;
	public boolean canBuyInApp;

	// ///////////////////////////////////////////////////////////////////
	// "QuickSave" helpers
	File quickSaveDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Marvin/QuickSave/");

	// Directory of named snapshots
	File stateDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Marvin/SavedStates/");

	/**
	 * Returns an empty list when the directory is missing; otherwise every entry, newest first.
	 * Arrays.asList gives a fixed-size list, so callers may read and sort it but not add or
	 * remove.
	 */
	public List<File> getQuickSaveList() {
		if (!quickSaveDir.exists())
			return new ArrayList<File>();

		File[] files = quickSaveDir.listFiles();
		List<File> lres = Arrays.asList(files);
		Collections.sort(lres, new QuickSaveComparator());

		return lres;
	}

	class QuickSaveComparator implements Comparator<File> {
		// Newest files first, by modification time
		public int compare(final File f1, final File f2) {
			// Returns -1 when f1 is newer so it sorts first; comparing explicitly avoids narrowing
			// a long difference to int.
			return (f1.lastModified() > f2.lastModified() ? -1 : (f1.lastModified() == f2.lastModified() ? 0 : 1));
		}

	}

	/**
	 * Keeps the MAX_QUICKSAVE_FILES newest entries: with 23 files, indices 20, 21 and 22, the
	 * three oldest, are deleted.
	 */
	public void cleanUpQuickSaves() {
		List<File> qs = getQuickSaveList();
		for (int m = MAX_QUICKSAVE_FILES; m < qs.size(); m++)
			qs.get(m).delete();
	}

	/**
	 * Scans the directory only while the cached name is empty; with no quick saves it stays empty.
	 */
	public String getLatestQuickSave() {
		if (latestQuickSave.length() == 0) {
			List<File> qs = getQuickSaveList();
			if (qs.size() > 0)
				latestQuickSave = qs.get(0).getAbsolutePath();
		}

		return latestQuickSave;
	}

	// ///////////////////////////////////////////////////////////////////
	// Joystick
	int[] joyKeys = new int[] { 0, 0, 0, 0, 0 };
	/**
	 * In the same order as joyKeys: left, right, up, down, fire.
	 */
	int[] defKeys = new int[] { KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP,
			KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER };

	// Maps old "trackball_mode" values to joystick types
	static int[] joyMigrateTbl = new int[] { 1, 0, 3, 2 };

	// ///////////////////////////////////////////////////////////////////
	// Reset alert dialog (48k / 128k)
	AlertDialog resetDlg;

	// ///////////////////////////////////////////////////////////////////
	// Google Analytics tracker
	GoogleAnalyticsTracker tracker;

	// ///////////////////////////////////////////////////////////////////
	// On some devices with a virtual keyboard the down and up events of a key
	// can arrive almost together. If the up event of the same key comes
	// within 3 ms of its down event, the key is kept pressed and released
	// 100 ms later.
	long lastKeyTime;
	/**
	 * Emulator key code of the last mapped down event, paired with lastKeyTime.
	 */
	int lastKeyDown;
	/**
	 * Created at field init on the UI thread, so delayed releases run on the main looper. Message
	 * what 42 carries the key code in arg1; setKbd(code, 1) releases it, as keyUpDown uses 0 for
	 * pressed and 1 for released.
	 */
	public Handler lateKeys = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Delayed release of a key
			if (msg.what == 42)
				ZxLib.setKbd(msg.arg1, 1);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		GoogleAnalyticsTracker.getInstance().stopSession();

		YesNoDialog.dismiss();
		// Signals the emulation thread to finish; the null checks in onPause and onResume guard
		// against the cleared reference.
		emul.killed = true;
		emul = null;

		mBillingService.unbind();
	}

	// ///////////////////////////////////////////////////////////////////
	// OnCreate
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Debug settings and check for update
		DebugInfo.ctx = this;
		// DebugInfo gets this activity and the crash handler before anything else logs.
		DebugInfo.crashHandler = crashHandler;
		DebugInfo.msg("Main activity_onCreate");

		ZxLib.context = this;
		// Auto-save snapshot in private storage, written by onPause and read on first start.
		appSaveState = getFilesDir().getAbsolutePath() + "/appState.z80";
		AutoUpdater.checkForUpdate(this, 16);

		// The handler must exist before the observer that is given it.
		inAppHandler = new Handler();
		inAppObserver = new MarvinPurchaseObserver(MainActivity.this, inAppHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);
		mBillingService.checkBillingSupported();

		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-000000-0", 60, this.getApplication());

		// A window feature must be requested before setContentView, which comes later in this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Start emulation thread
		emul = new EmulThread();
		// The thread starts before the view exists; paused is cleared only at the end of the try
		// block below.
		emul.start();

		// View must exist before settings are loaded
		zxView = new ZXView(this);
		// A failure is logged and startup goes on with whatever defaults the view holds.
		try {
			loadSettings();
		} catch (Exception e) {
			DebugInfo.err("Cannot load settings", e);
		}

		// Choose layout var according to orientation
		try {
			layout = new LinearLayout(this);
			layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			// Portrait stacks the on-screen keyboard under the screen; landscape shows the screen
			// alone.
			int orien = getResources().getConfiguration().orientation;
			if (orien == Configuration.ORIENTATION_PORTRAIT) {
				layout.setOrientation(LinearLayout.VERTICAL);

				layout.addView(zxView);
				layout.addView(new Keyboard(this, zxView));
			} else {
				layout.setOrientation(LinearLayout.HORIZONTAL);

				layout.addView(zxView);
			}

			layout.setLongClickable(true);
			setContentView(layout);

			kmap = new Keymap();

			// If it was started to view a file, get filename...
			Intent i = getIntent();
			// A VIEW intent with a MIME type carries the file to open; its path comes from the
			// data URI.
			if (Intent.ACTION_VIEW.equals(i.getAction()) && i.getType() != null) {
				tapeFn = i.getData().getPath();

				// Load startup file only if it wasn't loaded already
				if (!lastLoaded.equals(tapeFn)) {
					// lastLoaded is static, so a recreated activity that receives the same intent
					// again, e.g. after rotation, skips the reload.
					lastLoaded = tapeFn;
					loadFile();

					// Restore last game name
					ZxLib.lastGameName = PreferenceManager.getDefaultSharedPreferences(this).getString("LastGameName",
							"");
				}
			} else if (!FirstRun.loaded) {
				// Load last played state if it wasn't loaded and no file was given
				FirstRun.loaded = true;
				// Passes true, as loadFile does for names ending in .z80, which appState.z80 does.
				ZxLib.loadState(appSaveState, true);
				DebugInfo.msg("Loaded " + appSaveState);

				ZxLib.lastGameName = PreferenceManager.getDefaultSharedPreferences(this).getString("LastGameName", "");
			}

			emul.paused = false;
		} catch (Exception e) {
			DebugInfo.err("Error initializing view:", e);
		}
	}

	/**
	 * The regex keeps the last path segment up to any '?': "a/b/game.tap?x=1" becomes "game.tap".
	 * Input with no slash does not match and is returned unchanged.
	 */
	public String getLastBitFromUrl(final String url) {
		return url.replaceFirst(".*/([^/?]+).*", "$1");
	}

	@Override
	protected void onStart() {
		super.onStart();
		ResponseHandler.register(inAppObserver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ResponseHandler.unregister(inAppObserver);
	}


	@Override
	protected void onPause() {
		if (emul != null) {
			emul.paused = true;
			// Pauses emulation and writes the current state to appSaveState, which the next cold
			// start restores.
			ZxLib.saveState(appSaveState);
		}
		if (zxView != null)
			zxView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (emul != null)
			emul.paused = false;
		if (zxView != null)
			zxView.onResume();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Keys bound to the joystick clear their bit in joyStatus and are consumed. Other keys go
		// to the keyboard map and then to default Activity handling. When one code appears twice
		// in joyKeys, the first index in the order left, right, up, down, fire wins.
		boolean res = true;

		if (keyCode == joyKeys[0]) {
			ZxLib.joyStatus &= ~ZxLib.jLeft;
		} else if (keyCode == joyKeys[1]) {
			ZxLib.joyStatus &= ~ZxLib.jRight;
		} else if (keyCode == joyKeys[2]) {
			ZxLib.joyStatus &= ~ZxLib.jUp;
		} else if (keyCode == joyKeys[3]) {
			ZxLib.joyStatus &= ~ZxLib.jDown;
		} else if (keyCode == joyKeys[4]) {
			ZxLib.joyStatus &= ~ZxLib.jFire;
		} else {
			keyUpDown(keyCode, false);
			res = super.onKeyUp(keyCode, event);
		}

		return res;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Mirror of onKeyUp: joystick keys set their bit, and other keys press the mapped emulator
		// key.
		boolean res = true;

		if (keyCode == joyKeys[0]) {
			ZxLib.joyStatus |= ZxLib.jLeft;
		} else if (keyCode == joyKeys[1]) {
			ZxLib.joyStatus |= ZxLib.jRight;
		} else if (keyCode == joyKeys[2]) {
			ZxLib.joyStatus |= ZxLib.jUp;
		} else if (keyCode == joyKeys[3]) {
			ZxLib.joyStatus |= ZxLib.jDown;
		} else if (keyCode == joyKeys[4]) {
			ZxLib.joyStatus |= ZxLib.jFire;
		} else {
			keyUpDown(keyCode, true);
			res = super.onKeyDown(keyCode, event);
		}

		return res;
	}

	void keyUpDown(int keyCode, boolean down) {
		// Keys missing from the map are ignored entirely, but onKeyDown/onKeyUp still pass them to
		// default handling.
		Integer res = kmap.h.get(keyCode);

		if (res != null) {
			// Up event within 3 ms of the same key's down event: keep the key
			// pressed and release it 100 ms later (see above)
			if (down) {
				// Example: a down at 1000 ms is stored; an up of the same key at 1002 ms (2 ms
				// later) is turned into a press, and a release is queued for about 1102 ms. An up
				// at 1003 ms is not under 3 ms and releases at once.
				lastKeyTime = SystemClock.uptimeMillis();
				lastKeyDown = res;
			} else if (res == lastKeyDown && (SystemClock.uptimeMillis() - lastKeyTime < 3)) {
				down = true;
				Message msg = new Message();
				msg.what = 42;
				msg.arg1 = res;
				lateKeys.sendMessageDelayed(msg, 100);
			}

			// 0 presses and 1 releases the emulator key.
			ZxLib.setKbd(res, down ? 0 : 1);
		}

	}

	// ///////////////////////////////////////////////////////////////////
	// Track ball handling
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Trackball press and release drive the fire bit. Movement beyond ±0.15 on an axis sets
		// that direction's counter to 4. Both axes can fire in one event: x 0.3, y -0.2 sets
		// kright and kup. Movement is left unconsumed only when trkFire is on and the joystick is
		// visible.
		boolean res = true;

		if (event.getAction() == MotionEvent.ACTION_DOWN)
			ZxLib.joyStatus |= ZxLib.jFire;
		else if (event.getAction() == MotionEvent.ACTION_UP)
			ZxLib.joyStatus &= ~ZxLib.jFire;
		else if (!prefsTrkFire || !zxView.renderer.joy.visible) { // No fire from ball, no "joy" button (not active if
			// Joy visible)
			if (event.getX() > 0.15)
				ZxLib.kright = 4;
			if (event.getX() < -0.15)
				ZxLib.kleft = 4;
			if (event.getY() > 0.15)
				ZxLib.kdown = 4;
			if (event.getY() < -0.15)
				ZxLib.kup = 4;
		} else
			res = false;

		return res;
	}

	// ///////////////////////////////////////////////////////////////////
	// Command menu

	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids are the string resource ids themselves, so onOptionsItemSelected switches on
		// R.string values. The order argument sets the display order.
		try {
			menu.add(0, R.string.menu_load, 0, R.string.menu_load);
			menu.add(0, R.string.menu_reset, 1, R.string.menu_reset);
			menu.add(0, R.string.menu_quickSave, 2, R.string.menu_quickSave);
			menu.add(0, R.string.menu_quickLoad, 3, R.string.menu_quickLoad);
			menu.add(0, R.string.menu_options, 4, R.string.menu_options);
			menu.add(0, R.string.menu_save, 5, R.string.menu_save);
			menu.add(0, R.string.pokeDB, 6, R.string.pokeDB);
			menu.add(0, R.string.enterPoke, 7, R.string.enterPoke);
			menu.add(0, R.string.menu_email, 8, R.string.menu_email);
			menu.add(0, R.string.menu_about, 9, R.string.menu_about);
		} catch (Exception e) {
			DebugInfo.err("Error creating menu", e);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any exception is logged and the item is reported as not handled. Cases ending in break
		// fall through to the final return true.
		try {

			switch (item.getItemId()) {

			case R.string.menu_save:
				tracker = GoogleAnalyticsTracker.getInstance();
				if (tracker != null)
					tracker.trackEvent("Clicks", "MenuSave", "clicked", 0);

				// Both dialog buttons, and cancelling it, clear the pause again.
				emul.paused = true;

				// Single-field dialog whose text becomes the snapshot name, with 20 px margins
				// around it.
				LinearLayout saveView = new LinearLayout(this);
				final EditText txt = new EditText(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(20, 20, 20, 20);
				txt.setLayoutParams(lp);
				saveView.addView(txt);

				new AlertDialog.Builder(this).setTitle(getString(R.string.fileName)).setView(saveView)
						.setPositiveButton(getString(R.string.saveSnapshot), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Named snapshots go to stateDir as <text>.z80; an empty name
								// still saves, as a file called .z80.
								if (!stateDir.exists())
									stateDir.mkdirs();

								// 0 means success; -4242 is reported as out of memory, and any
								// other code is shown as its number.
								Integer err = ZxLib.saveState(stateDir.getAbsolutePath() + "/"
										+ txt.getText().toString() + ".z80");

								emul.paused = false;
								if (err != 0)
									Err(getString(R.string.errSavingSnap)
											+ (err == -4242 ? "- out of memory" : ("(err #" + err.toString() + ")")));
							}
						}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								emul.paused = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								emul.paused = false;
							}
						}).create().show();

				return true;

			case R.string.menu_load:
				tracker = GoogleAnalyticsTracker.getInstance();
				if (tracker != null)
					tracker.trackEvent("Clicks", "MenuLoad", "clicked", 0);

				// Stays paused until onActivityResult, which unpauses whatever the result.
				emul.paused = true;

				// Open load menu
				Intent intent = new Intent(MainActivity.this, LoadMenu.class);
				// The request code is the string id, matched again in onActivityResult.
				startActivityForResult(intent, R.string.menu_load);

				break;

			case R.string.menu_options:
				emul.paused = true;

				// On return, onActivityResult reloads the settings.
				startActivityForResult(new Intent(this, Options.class), R.string.menu_options);

				break;

			case R.string.menu_reset:
				// Kept so onClick can tell this dialog from the tape dialog; the positive button
				// leads to reset(1), any other to reset(0).
				resetDlg = YesNoDialog.get(this, "Reset:", "128k", "48k", true, MainActivity.this);
				break;

			case R.string.menu_reset128:
				ZxLib.reset(1);
				break;

			case R.string.menu_reset48:
				ZxLib.reset(0);
				break;

			case R.string.menu_about:
				startActivity(new Intent(this, About.class).setAction("MENU"));
				break;

			case R.string.menu_email:
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@emulator.example" });

				// Subject
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.featureReq));

				// The body carries the DebugInfo text after a separator.
				emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.yourText)
						+ "\n\n\n------------------\nDebugInfo:\n" + DebugInfo.info.toString());

				startActivity(Intent.createChooser(emailIntent, getString(R.string.sendMail)));
				break;

			case R.string.menu_quickSave:
				if (!quickSaveDir.exists())
					quickSaveDir.mkdirs();

				// Names use two-digit year-month-day_hour.minute.second, so two saves within the
				// same second share a name and the second overwrites the first.
				SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd_HH.mm.ss");
				latestQuickSave = quickSaveDir.getAbsolutePath() + "/" + sdf.format(new Date()) + ".z80";
				// Saves without pausing the emulator, unlike the named save above.
				Integer err = ZxLib.saveState(latestQuickSave);

				// On success, older files beyond the limit are trimmed. On failure, the cached
				// name is cleared so the next quick load rescans.
				if (err == 0) {
					Toast.makeText(this, getString(R.string.quickSaved), Toast.LENGTH_SHORT).show();
					// Delete older quick save...
					cleanUpQuickSaves();
				} else {
					latestQuickSave = "";
					Toast.makeText(this, getString(R.string.errQuickSave), Toast.LENGTH_LONG).show();
				}

				break;

			case R.string.menu_quickLoad:
				// Called for its side effect of filling latestQuickSave. When it stays empty, &&
				// skips the load, and a missing save and a failed load show the same message.
				getLatestQuickSave();
				if (latestQuickSave.length() > 0 && ZxLib.loadState(latestQuickSave, true))
					Toast.makeText(this, getString(R.string.quickLoaded), Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(this, getString(R.string.errNoQuickSaves), Toast.LENGTH_LONG).show();
				break;

			case R.string.pokeDB:
				startActivity(new Intent(this, PokeDb.class));
				break;

			case R.string.enterPoke:
				// Poke dialog
				LinearLayout pokeView = new LinearLayout(this);
				pokeView.setOrientation(LinearLayout.VERTICAL);
				final EditText poke = new EditText(this);
				// Both fields take decimal numbers only.
				poke.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

				final EditText value = new EditText(this);
				value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

				TextView lPoke = new TextView(this);
				TextView lValue = new TextView(this);

				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(15, 15, 15, 15);
				poke.setLayoutParams(lp);
				value.setLayoutParams(lp);

				lp.setMargins(15, 8, 15, 4);
				lPoke.setLayoutParams(lp);
				lValue.setLayoutParams(lp);

				pokeView.addView(lPoke);
				lPoke.setText(getString(R.string.pokeAdr));
				pokeView.addView(poke);
				pokeView.addView(lValue);
				lValue.setText(getString(R.string.pokeVal));
				pokeView.addView(value);

				new AlertDialog.Builder(MainActivity.this).setTitle(getString(R.string.enterPoke)).setView(pokeView)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// A parse failure leaves -1, which the range checks below reject.
								int adr = -1;
								try {
									adr = Integer.parseInt(poke.getText().toString());
								} catch (Exception e) {
								}

								int val = -1;
								try {
									val = Integer.parseInt(value.getText().toString());
								} catch (Exception e) {
								}

								int msg;
								// Addresses 16384 to 65535 are accepted (16383 gives
								// invalidPokeAdr) and values 0 to 255. The address is checked
								// first, so when both are bad, only the address message shows.
								if (adr < 16384 || adr > 65535)
									msg = R.string.invalidPokeAdr;
								else if (val < 0 || val > 255)
									msg = R.string.invalidPokeVal;
								else {
									msg = R.string.poked;
									// The cast keeps the low 8 bits: 200 is passed as byte -56,
									// the same bit pattern.
									ZxLib.poke(adr, (byte) val);
								}

								// Every message string is formatted with val first and adr second;
								// success shows briefly and errors longer.
								Toast.makeText(MainActivity.this,
										String.format(getString(msg), val, adr),
										msg == R.string.poked ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();

								emul.paused = false;
							}
						}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								emul.paused = false;
							}
						}).create().show();

				break;

			default:
				// Unknown items are left to the system.
				return false;
			}
		} catch (Exception e) {
			DebugInfo.err("Menu select error", e);
			return false;
		}

		return true;
	}

	// ///////////////////////////////////////////////////////////////////
	// Load file

	// Opening file from command
	protected void loadFile() {
		// Picks a loader by extension after any unzip: tapes go to loadTape or the 128k/48k
		// dialog, and everything else is loaded as a snapshot.
		DebugInfo.msg("load: " + tapeFn);

		// Unzip archive if it is archive
		if (tapeFn.toLowerCase().endsWith(".zip")) {
			// unzip has already shown its error when it returns an empty string.
			tapeFn = unzip(tapeFn);
			if (tapeFn.length() == 0) // Error
				return;
		}

		if (tapeFn.toLowerCase().endsWith(".tap") | tapeFn.toLowerCase().endsWith(".tzx")) {
			// With tapeAuto (default true), the user picks 128k or 48k and onClick resets and
			// loads. Otherwise the tape is inserted into the current machine.
			if (settings.getBoolean("tapeAuto", true))
				YesNoDialog.get(this, getString(R.string.loadTapeAs), "128k", "48k", true, this);
			else {
				if (ZxLib.loadTape(tapeFn, tapeFn.toLowerCase().endsWith(".tzx")))
					Toast.makeText(this, getString(R.string.tapeReady), Toast.LENGTH_SHORT).show();
				else
					Err(getString(R.string.errCorrupted));
			}
		} else {
			// The second argument is true only for names ending in .z80.
			if (!ZxLib.loadState(tapeFn, tapeFn.toLowerCase().endsWith(".z80")))
				Err(getString(R.string.errCorrupted));
		}

	}

	// Upon menu load call result
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// DebugInfo is pointed at this activity again before logging. LoadMenu returns the chosen
		// path in the intent's action string. Null data loads nothing.
		try {
			DebugInfo.ctx = this;
			DebugInfo.crashHandler = crashHandler;
			DebugInfo.msg("onActivityResult");

			if (requestCode == R.string.menu_load) {
				if (data != null) {
					tapeFn = data.getAction();
					loadFile();
				}
			} else if (requestCode == R.string.menu_options)
				loadSettings();
		} catch (Exception e) {
			DebugInfo.err("Load tape error", e);
		}
		// Unpauses after any result, including errors caught above.
		emul.paused = false;
	}

	// ///////////////////////////////////////////////////////////////////
	// Settings

	protected void loadSettings() {

		// When joystickType is still empty, the old trackball_mode index is mapped through
		// joyMigrateTbl (mode 2 becomes type 3) and passed with true; otherwise the stored type is
		// passed with false. Integer.decode also accepts 0x-prefixed hex.
		settings = PreferenceManager.getDefaultSharedPreferences(this);

		// Joystick type migration
		if (settings.getString("joystickType", "").length() == 0)
			ZxLib.setJoystickType(joyMigrateTbl[Integer.decode(settings.getString("trackball_mode", "0"))], true);
		else
			ZxLib.setJoystickType(Integer.decode(settings.getString("joystickType", "1")), false);

		zxView.renderer.prefsJoyVisible = settings.getBoolean("joyVisible", true);
		zxView.renderer.prefsFireVisible = settings.getBoolean("fireVisible", true);
		zxView.renderer.fastScreen = settings.getBoolean("fastGfx", false);

		zxView.prefsSwipeEnabled = settings.getBoolean("swipeEnabled", true);
		zxView.prefsDontSleep = settings.getBoolean("dontSleep", false);
		// Keeps the screen awake while the view is shown if dontSleep is set.
		zxView.setKeepScreenOn(zxView.prefsDontSleep);
		prefsTrkFire = settings.getBoolean("trkFire", true);
		zxView.renderer.prefsKeysVisible = settings.getBoolean("lsKeysVisible", true);

		// Stored as a string preference, hence the decode.
		zxView.renderer.firePos = Integer.decode(settings.getString("firePos", "1"));

		// Joystick --------------------------------------
		for (int k = 0; k < 5; k++)
			joyKeys[k] = settings.getInt("JoyKey" + Integer.toString(k + 1), defKeys[k]);

		// Orientation --------------------------------------
		// Default value = 0 ... sensor
		switch (settings.getString("screenOrientation", "0").charAt(0)) {
		// Only the first character is read, and any other value leaves the requested orientation
		// unchanged.
		case '0':
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		case '1':
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case '2':
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}

		// Tape --------------------------------------
		ZxLib.setTapeOptions(Integer.valueOf(settings.getString("tapeSpeed", "12")),
				settings.getBoolean("tapeFlashLoad", true), settings.getBoolean("tapeFlashNoSmall", true));

		// Custom keys (hex key codes)
		for (int k = 0; k < 9; k++) {
			// lkey1 to lkey9 hold hex codes: "1F" stores 31 in prefsKeys[k]. An invalid value
			// keeps the previous entry.
			String ks = settings.getString("lkey" + Integer.toString(k + 1), "");
			if (ks != "")
				try {
					zxView.renderer.prefsKeys[k] = Integer.parseInt(ks, 16);
				} catch (Exception e) {
				} // Ignore invalid value(s)
		}

	}

	// ///////////////////////////////////////////////////////////////////
	// Unzip files in cache

	protected String unzip(String fn) {
		// The cache is cleared first, so files left by earlier extractions are removed.
		File cache = getCacheDir();
		String result;

		clearCache(cache);

		// Open the zip file
		try {
			ZipFile zip = new ZipFile(fn);

			// Search for first file with good extension, and unzip it
			Enumeration<? extends ZipEntry> entries = zip.entries();

			// The first entry in archive order with a .tap, .tzx or .z80 name wins: readme.txt,
			// game.tzx, game.tap yields game.tzx.
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();

				if (!entry.isDirectory()) {
					String name = entry.getName().toLowerCase();

					if (name.endsWith(".tap") | name.endsWith(".tzx") | name.endsWith(".z80")) {
						// Only the bare file name, so the entry can't leave the cache dir
						File dst = new File(cache, new File(entry.getName()).getName());

						FileOutputStream os = new FileOutputStream(dst);
						InputStream is = zip.getInputStream(entry);

						// Copies in 8 KB chunks until read returns -1.
						byte[] buffer = new byte[8192];

						int r;
						try {
							while ((r = is.read(buffer)) != -1) {
								os.write(buffer, 0, r);
							}
						} finally {
							// The finally block closes both streams and the zip on this return
							// path, even if the copy throws.
							os.close();
							is.close();
							zip.close();
						}

						// loadFile chooses its loader from this extracted name's extension.
						return dst.getAbsolutePath();
					}
				}
			}

			// No matching entry: the error is shown and an empty path returned.
			Err(getString(R.string.errNoZipFiles));
			result = "";
			zip.close();
		} catch (IOException e) {
			// Any I/O failure, while opening or while copying, shows errCantLoad and yields an
			// empty path.
			Err(getString(R.string.errCantLoad));
			result = "";
		}

		return result;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Dialogs are told apart by identity; any dialog other than resetDlg is the tape question
		// from loadFile.
		if (dialog == resetDlg) {
			ZxLib.reset(which == DialogInterface.BUTTON_POSITIVE ? 1 : 0);
		} else {
			DebugInfo.msg("click: " + which);
			// Positive asks goResetAndLoad for true, otherwise false; the tape is then loaded with
			// the .tzx flag from its name.
			int res = which == DialogInterface.BUTTON_POSITIVE ? 1 : 0;
			try {
				ZxLib.goResetAndLoad(res != 0);
				if (!ZxLib.loadTape(tapeFn, tapeFn.toLowerCase().endsWith(".tzx")))
					Err(getString(R.string.errInvalidFile));
			} catch (Exception e) {
				DebugInfo.err("Error loading tape", e);
			}

			emul.paused = false;
		}
	}

	// Delete any files in cache
	public void clearCache(File cacheDir) {
		try {
			// Deletes each entry of the directory. If list() returns null, e.g. when the path is
			// not a directory, the exception is swallowed and nothing is deleted.
			String[] files = cacheDir.list();
			for (int i = 0; i < files.length; i++) {
				File f = new File(cacheDir, files[i]);
				f.delete();
			}
		} catch (Exception e) {
		}
	}
}
