/*
 * Checks that CCC3 keeps its settings in CCC3cfg through SaveConfiguration and LoadConfiguration.
 * The first test saves changed fields, builds a new CCC3 that reads them back, and then loads a
 * shorter older-layout file, a text file and a two-int file. The second test checks which piece
 * sets isAvailPiece reports as open for each of the two games, and how unlockPiece changes that.
 * Before each test a fresh activity is started, which writes the default file.
 */
package velnerel.game.wjc;

import static org.junit.Assert.*;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.content.Context;

import velnerel.lib.CtrlSaveLoad;
import velnerel.lib.MS_RMS;

/** CCC3cfg as LoadConfiguration and SaveConfiguration keep it, and the piece-set unlock rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class ConfigurationTest {
	MainActivity act;
	CCC3 app;

	@Before
	public void start() {
		// setup() runs the activity through its start, and that start writes CCC3cfg before any
		// test code runs.
		act = Robolectric.buildActivity(MainActivity.class).setup().get();
		app = (CCC3) act.findViewById(R.id.mainview);
	}

	@Test
	public void configurationRoundTripsKeepsAnOldFileAndFallsBackOnABrokenOne() throws Exception {
		// the first start writes the defaults
		assertTrue(act.getFileStreamPath("CCC3cfg").exists());

		app.volMusic = 30;
		app.volFX = 70;
		CtrlSaveLoad.bUsingSDCard = true;
		// The zoom level is checked after loading as fMaxZoomRate, so level 1 comes back as a rate
		// of 1.5.
		app.nZoomLevel = 1;
		app.nTrainAILevel = 4;
		app.bDoFirst = false;
		app.bTalk = true;
		app.nPattern = 3;
		app.nPieceType = new int[] { 2, 1 };
		app.nSpecialOpenC = 5;
		app.nSpecialOpenJ = 3;
		app.nMaxPattern = 7;
		app.nTimeLimit = 12;
		MainActivity.bDownloadVideo = false;
		app.SaveConfiguration();

		// The new view is built on the same activity and is expected to read CCC3cfg while it is
		// constructed, because no load is called before the asserts.
		CCC3 fresh = new CCC3(act, (android.util.AttributeSet) null);
		assertEquals(30, fresh.volMusic);
		assertEquals(70, fresh.volFX);
		assertTrue(CtrlSaveLoad.bUsingSDCard);
		assertEquals(1.5f, fresh.fMaxZoomRate, 0);
		assertEquals(4, fresh.nTrainAILevel);
		assertFalse(fresh.bDoFirst);
		assertFalse(fresh.bTalk); // chat is kept only with res_type "ko"
		assertEquals(3, fresh.nPattern);
		assertArrayEquals(new int[] { 2, 1 }, fresh.nPieceType);
		assertEquals(5, fresh.nSpecialOpenC);
		assertEquals(3, fresh.nSpecialOpenJ);
		assertEquals(7, fresh.nMaxPattern);
		assertEquals(12, fresh.nTimeLimit);
		assertFalse(MainActivity.bDownloadVideo);

		// a file written before the video flag existed: the rest loads, the flag keeps its value
		MS_RMS rms = new MS_RMS();
		assertTrue(rms.open("CCC3cfg", true));
		// Fifteen ints in the saved order. They start with the two volumes and end with
		// nMaxPattern 6 and nTimeLimit 9, and no value follows for the video flag.
		for (int v : new int[] { 20, 40, 0, 0, 0, 1, 1, 0, 2, 3, 0, 1, 1, 6, 9 })
			rms.writeInt(v);
		rms.close();
		// The flag is set to the opposite of its default, so the assert after loading shows that
		// the load left it alone.
		MainActivity.bDownloadVideo = true;
		assertTrue(app.LoadConfiguration());
		assertEquals(20, app.volMusic);
		assertEquals(1, app.nTrainAILevel);
		assertArrayEquals(new int[] { 3, 0 }, app.nPieceType);
		assertEquals(6, app.nMaxPattern);
		assertEquals(9, app.nTimeLimit);
		assertTrue(MainActivity.bDownloadVideo);

		// a file that fails its check, and one cut short, both give the defaults
		for (byte[] broken : new byte[][] { "not a configuration".getBytes(), null }) {
			if (broken != null)
				try (FileOutputStream o = act.openFileOutput("CCC3cfg", Context.MODE_PRIVATE)) {
					o.write(broken);
				}
			else {
				rms = new MS_RMS();
				rms.open("CCC3cfg", true);
				rms.writeInt(20);
				rms.writeInt(40);
				rms.close();
			}
			// These fields get non-default values first, so each assert below proves that the
			// failed load reset them.
			app.nTrainAILevel = 4;
			app.nMaxPattern = 7;
			app.nZoomLevel = 1;
			MainActivity.bDownloadVideo = false;
			assertFalse(app.LoadConfiguration());
			assertEquals(50, app.volMusic);
			assertEquals(50, app.volFX);
			assertEquals(2, app.nTrainAILevel);
			assertTrue(app.bDoFirst);
			assertEquals(5, app.nMaxPattern);
			assertEquals(1, app.nSpecialOpenC);
			assertEquals(1f, app.fMaxZoomRate, 0);
			// Unlike the older file, a failed load does set the video flag back to true.
			assertTrue(MainActivity.bDownloadVideo);
		}
	}

	@Test
	public void pieceSetsUnlockPerGame() {
		// On a fresh start only set 0 is open, and this holds for both values of the game flag.
		for (int i = 0; i < 6; i++) {
			assertEquals(i == 0, app.isAvailPiece(i, true));
			assertEquals(i == 0, app.isAvailPiece(i, false));
		}
		assertTrue(app.isAvailPiece(6, false)); // above the six sets nothing is locked

		app.unlockPiece(3, true);
		assertTrue(app.isAvailPiece(3, true));
		assertFalse(app.isAvailPiece(3, false));
		// Unlocking opens one set for one game only: set 3 in the other game and set 2 in the same
		// game stay locked.
		assertFalse(app.isAvailPiece(2, true));
		app.unlockPiece(5, false);
		assertTrue(app.isAvailPiece(5, false));
		assertTrue(app.isAvailPiece(0, false));
	}
}
