/*
 * Follows a poke from MainActivity's poke database menu item to emulator memory. PokeDb lists
 * games filtered by the text in findGame, which starts as the last loaded game's name. Tapping a
 * game opens PokeDetails for a result, and confirming a poke there applies it. That result, handed
 * back to PokeDb, finishes it with RESULT_OK. names joins the listed game names, each followed by
 * a semicolon.
 */
package cz.syravio.rc.Marvin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PokeDbTest {
	/**
	 * The only test builds this, so tearDown does not check for null.
	 */
	ActivityController<MainActivity> main;

	@After
	public void tearDown() {
		main.pause().stop().destroy();
	}

	static String names(ListView lv) {
		String s = "";
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			s += ((ZxLib.PokeGame) lv.getAdapter().getItem(i)).name + ";";
		return s;
	}

	@Test
	public void pokeFromDatabaseReachesMemory() {
		// Set before setup, which runs MainActivity's onCreate.
		MainActivity.FirstRun.loaded = true;
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// PokeDb fills findGame from lastGameName, as the next assertion shows.
		ZxLib.lastGameName = "Manic Miner";
		main.get().onOptionsItemSelected(new RoboMenuItem(R.string.pokeDB));
		PokeDb db = Robolectric.buildActivity(PokeDb.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
		ListView lv = db.getListView();
		assertEquals("Manic Miner", db.findGame.getText().toString());
		assertEquals("Manic Miner;", names(lv));
		// The filter matches anywhere in a name, ignoring case: "IC" finds both Manic Miner and
		// Atic Atac.
		db.findGame.setText("IC");
		assertEquals("Manic Miner;Atic Atac;", names(lv));
		db.findGame.setText("");
		// An empty filter lists the whole database, five games here.
		assertEquals(5, lv.getAdapter().getCount());
		db.findGame.setText("zzz");
		assertEquals("", names(lv));

		db.findGame.setText("miner");
		lv.performItemClick(null, 0, 0);
		IntentForResult req = shadowOf(db).getNextStartedActivityForResult();
		PokeDetails pd = Robolectric.buildActivity(PokeDetails.class, req.intent).setup().get();
		assertEquals("POKEs for Manic Miner", ((TextView) pd.findViewById(R.id.lblGameName)).getText().toString());
		assertEquals(3, pd.getListView().getAdapter().getCount());
		pd.getListView().performItemClick(null, 1, 1);
		// YesNoDialog.last is the confirmation that the item click opened.
		TestUtil.click(YesNoDialog.last, DialogInterface.BUTTON_POSITIVE);
		assertEquals("POKEd Infinite air", ShadowToast.getTextOfLatestToast());
		assertTrue(pd.isFinishing());
		shadowOf(db).receiveResult(req.intent, shadowOf(pd).getResultCode(), shadowOf(pd).getResultIntent());
		assertTrue(db.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(db).getResultCode());
		// The chosen poke writes these three bytes from 36344 onward.
		assertEquals(201, CoreProbe.peek(36344));
		assertEquals(58, CoreProbe.peek(36345));
		assertEquals(7, CoreProbe.peek(36346));
	}
}
