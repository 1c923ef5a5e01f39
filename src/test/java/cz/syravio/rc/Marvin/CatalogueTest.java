/*
 * Drives the catalogue screens from the load menu against a local CatalogueServer, which is
 * started before and stopped after each test. The helpers chain activities by hand. start builds
 * whatever an activity started for a result and remembers the intent it used. back returns a
 * finished activity's result to its starter through that intent, so a test can walk from LoadMenu
 * through WosList and GameDetail back to MainActivity. Network work is awaited with
 * TestUtil.idleUntil for up to T milliseconds, and stopping the server mid-test makes requests
 * fail and show netErr.
 */
package cz.syravio.rc.Marvin;

import static cz.syravio.rc.Marvin.TestUtil.click;
import static cz.syravio.rc.Marvin.TestUtil.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import catalogue.CatalogueServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Catalogue lists, search, game detail, download and the update check against the catalogue site
 * stand-in (stubs/catalogue)
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
	/**
	 * Upper bound, in milliseconds, passed to every idleUntil in this class.
	 */
	static final int T = 10000;
	CatalogueServer srv;
	/**
	 * Every MainActivity built by main, kept so down can tear each one down; the update check
	 * reads the third one.
	 */
	List<ActivityController<MainActivity>> mains = new ArrayList<>();
	/**
	 * Maps each activity built by start to the intent that started it, which back needs as the
	 * request to answer.
	 */
	Map<Activity, Intent> startedBy = new HashMap<>();

	@Before
	public void up() throws Exception {
		srv = CatalogueServer.start();
	}

	@After
	public void down() {
		srv.stop();
		for (ActivityController<MainActivity> c : mains)
			c.pause().stop().destroy();
	}

	MainActivity main() {
		mains.add(Robolectric.buildActivity(MainActivity.class).setup());
		return mains.get(mains.size() - 1).get();
	}

	/** Starts what `from` started for a result, checking it is a `c` */
	<A extends Activity> A start(Class<A> c, Activity from) {
		// Takes the next activity started for a result, so each call consumes one pending start of
		// `from`.
		Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(c.getName(), i.getComponent().getClassName());
		A a = Robolectric.buildActivity(c, i).setup().get();
		startedBy.put(a, i);
		return a;
	}

	/** Hands what `a` returned to the activity that started it */
	void back(Activity a, Activity to) {
		// The shadow delivers the result code and data to `to` as if the activity it started for
		// that intent had finished.
		shadowOf(to).receiveResult(startedBy.get(a), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	LoadMenu loadMenu(MainActivity m) {
		m.onOptionsItemSelected(new RoboMenuItem(R.string.menu_load));
		return start(LoadMenu.class, m);
	}

	static String list(WosList w) {
		String s = "";
		// Joins each loaded entry as 'name: desc|', giving one string the tests match by prefix or
		// pattern.
		for (App a : w.al)
			s += a.name + ": " + a.desc + "|";
		return s;
	}

	@Test
	public void categoryListsGamesByLetterAndOpensOne() {
		LoadMenu lm = loadMenu(main());
		lm.findViewById(R.id.bWosGames).performClick();
		WosList w = start(WosList.class, lm);
		// The list fills only after a server fetch, so the test idles until the first games
		// appear. A letter button, found by its char as view id, then reloads the list with that
		// letter's games.
		idleUntil(() -> list(w).startsWith("180: 1986 Mastertronic Ltd Darts against seven opponents. |3D"), T);
		w.findViewById('M').performClick();
		idleUntil(() -> list(w).startsWith("Manic Miner: 1983 Bug-Byte Software Ltd Miner Willy"), T);
		// Three games start with M, and clicking the second opens a detail whose data is that
		// game's page address with its id.
		assertEquals(3, w.al.size());
		w.getListView().performItemClick(null, 1, 1);
		assertEquals("http://www.worldofspectrum.org/infoseekid.cgi?id=3310&loadpics=3",
				start(GameDetail.class, w).getIntent().getDataString());
		// a category of one page, no letters
		lm.findViewById(R.id.bWosDemo).performClick();
		WosList d = start(WosList.class, lm);
		// The demo category is a single page, so its two entries load without picking a letter.
		idleUntil(() -> list(d).matches("Shock Megademo: .*\\|Raster Waves: .*\\|"), T);
	}

	static String msg() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null while no alert dialog has been shown, which lets idleUntil poll before the error
		// dialog exists.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	WosList search(LoadMenu lm, String s) {
		((EditText) lm.findViewById(R.id.eSearch)).setText(s);
		lm.findViewById(R.id.bSearch).performClick();
		return start(WosList.class, lm);
	}

	@Test
	public void searchCountsResultsRetriesAndOpensASingleMatch() throws Exception {
		LoadMenu lm = loadMenu(main());
		WosList w = search(lm, "ma");
		// The search shows its count in tvs once results arrive, while a query with no match shows
		// noResults instead.
		idleUntil(() -> w.tvs.getText().toString().equals("Found 4 results"), T);
		WosList n = search(lm, "^zz");
		idleUntil(() -> n.tvs.getText().toString().equals(lm.getString(R.string.noResults)), T);
		// With the server stopped the search fails and shows netErr; after a restart, the dialog's
		// positive button retries.
		srv.stop();
		WosList o = search(lm, "mined");
		idleUntil(() -> lm.getString(R.string.netErr).equals(msg()), T);
		srv = CatalogueServer.start();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A single match is not listed: the list starts its GameDetail directly, so the test waits
		// for that start.
		idleUntil(() -> shadowOf(o).peekNextStartedActivityForResult() != null, T);
		GameDetail gd = start(GameDetail.class, o);
		idleUntil(() -> gd.game != null, T);
		assertEquals("Mined-Out", gd.titleView.getText().toString());
		assertTrue(gd.descView.getText().toString().endsWith("\n" + gd.getString(R.string.downloadNA)));
		// Mined-Out has no files, so the description ends with downloadNA, and child 3, the first
		// button after the text, opens a web search for the title.
		gd.root.getChildAt(3).performClick(); // no files: the web search
		assertTrue(shadowOf(gd).getNextStartedActivity().getDataString().startsWith("http://www.google.com/search?q=Mined-Out"));
	}

	@Test
	public void detailRetriesDownloadsAndTheEmulatorOpensIt() throws Exception {
		MainActivity m = main();
		LoadMenu lm = loadMenu(m);
		lm.findViewById(R.id.bWosGames).performClick();
		WosList w = start(WosList.class, lm);
		w.findViewById('M').performClick();
		idleUntil(() -> list(w).startsWith("Manic Miner"), T);
		// Stopping the server before opening the game makes the detail fetch fail, so the netErr
		// retry is exercised on the detail screen.
		srv.stop();
		w.getListView().performItemClick(null, 0, 0);
		GameDetail gd = start(GameDetail.class, w);
		String netErr = gd.getString(R.string.netErr);
		idleUntil(() -> netErr.equals(msg()), T);
		srv = CatalogueServer.start();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> gd.imgCnt == 2, T);
		assertEquals("Manic Miner", gd.titleView.getText().toString());
		assertEquals("Full title: Manic Miner\nYear of release: 1983\nPublisher: Bug-Byte Software Ltd\n"
				+ "Description: Miner Willy collects the keys in twenty caverns.\n", gd.descView.getText().toString());
		String s = "";
		for (int i = 3; i < 6; i++)
			s += ((TextView) gd.root.getChildAt(i)).getText() + "|";
		// Children 3 to 5 of root are the download buttons, one per file in the order the server
		// lists them.
		assertEquals("Download ManicMiner.tap.zip|Download ManicMiner.z80.zip|Download ManicMiner.tzx.zip|", s);
		// 64 << 2 * i gives width 64 for the inlay at i = 0 and 256 for the screen at i = 1.
		for (int i = 0; i < 2; i++) // inlay, screen
			assertEquals(64 << 2 * i, ((BitmapDrawable) ((ImageView) gd.imgRoot.getChildAt(i)).getDrawable()).getBitmap().getWidth());
		// Downloading the first file saves it under Marvin on external storage and finishes the
		// detail.
		gd.root.getChildAt(3).performClick();
		idleUntil(gd::isFinishing, T);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Marvin/ManicMiner.tap.zip").isFile());
		// The result is passed back through each starter in turn, so MainActivity receives the
		// file, records the game name and asks for the model; its neutral button, 48k, starts the
		// tape.
		back(gd, w);
		back(w, lm);
		back(lm, m);
		assertEquals("Manic Miner", ZxLib.lastGameName);
		click(YesNoDialog.last, AlertDialog.BUTTON_NEUTRAL); // 48k
		assertTrue(CoreProbe.tapePlaying());
	}

	@Test
	public void updateCheckShowsOnlyANewerVersion() {
		// Each answer goes to a fresh MainActivity, and the loop waits until the server has
		// answered that one, so the three checks run in order.
		for (String u : new String[] { "016\r\nOld", "1x7\r\nBad", "017\r\nNew features" }) {
			srv.update = u;
			int n = srv.answered;
			main();
			idleUntil(() -> srv.answered > n, T);
		}
		idleUntil(() -> ShadowDialog.getShownDialogs().size() > 0, T);
		// Only the newer version shows a dialog, and its positive button makes the third activity
		// open MarketURL.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals("New features", msg());
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(AutoUpdater.MarketURL, shadowOf(mains.get(2).get()).getNextStartedActivity().getDataString());
	}
}
