/*
 * Drives a Device through the wheel menu to the help list and the About page, and checks the game
 * states and detail numbers it reaches. It also checks the pages of txtMisc/1 that those screens
 * read. Each topic's title is scene n, and its page is scene n+1. Further tests exercise TextFile
 * directly: reading from a short or failing stream, and automatic line feeds with a word wider
 * than the line. A last test reads the middle pixel of a gradient bar.
 */
package velnerel.game.wjc;

import static org.junit.Assert.*;

import android.graphics.Paint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.graphics.Color;

import velnerel.lib.CtrlList;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.TextFile;

/** Help and About from the main menu, with the pages of txtMisc/1.txt they show. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class HelpTest {
	/**
	 * Screen point of the dialog's close button on the 1280x720 Device screen.
	 */
	static final int CLOSE_X = 968, CLOSE_Y = 178;
	Device d;

	@Before
	public void start() {
		d = new Device();
		// 4400 ms of frames carries the game past its intro, and the assert confirms it has
		// reached the wheel menu.
		d.waitMs(4400);
		assertEquals(CCC3.GAME_MENU, d.app.nGameState);
	}

	@After
	public void stop() {
		// Ends the game's worker thread, so it does not keep drawing after the test.
		d.close();
	}

	/** The text of scene n as the page's text box laid it out (it shares the app's text file). */
	String laidOut(int n) {
		// Reads through the app's own TextFile, so the call moves the app's current scene.
		d.app.txt.readScene(n);
		return d.app.txt.readWholeSceneText();
	}

	@Test
	public void helpListOpensATopicAndGoesBack() {
		d.tap(694, 508); // Help turns to the front
		d.tap(1015, 382); // and opens its list
		d.waitMs(600);
		assertEquals(CCC3.GAME_HELP_LIST, d.app.nGameState);
		CtrlList list = d.app.helplist;
		assertEquals(8, list.getSize());
		assertEquals("2.Rules of Chess", list.getText(1));

		d.tap(500, 352); // the second topic
		assertEquals(CCC3.GAME_HELP_DETAIL, d.app.nGameState);
		// The second topic opens as detail 20. Its page is scene 21, one after its title scene.
		assertEquals(20, d.app.nHelpDetail);
		d.tap(CLOSE_X, CLOSE_Y);
		assertTrue(laidOut(21).startsWith("Chess is played on 8 by 8 squares."));
		assertEquals(CCC3.GAME_HELP_LIST, d.app.nGameState);
		d.tap(CLOSE_X, CLOSE_Y);
		assertEquals(CCC3.GAME_MENU, d.app.nGameState);

		// every topic has its title and page in the file, and each page lays out
		TextFile t = new TextFile();
		t.read(TextFile.TYPE_MISC, 1);
		for (int i = 0; i < list.getSize(); i++) {
			int n = list.getImageIndex(i);
			assertTrue(t.readScene(n));
			// List entries are the title's first line prefixed by its 1-based position and a dot.
			// For example, topic 1 reads "Rules of Chess" and shows as "2.Rules of Chess".
			assertEquals(list.getText(i), (i + 1) + "." + t.readNextLine());
			assertTrue(t.readScene(n + 1));
			// The page must lay out to text that is not blank. Ten slots are given to each array
			// makeString takes.
			assertFalse(CtrlRichTextBox.makeString(t.readWholeSceneText(), new int[10], new String[10]).trim().isEmpty());
		}
	}

	@Test
	public void aboutShowsVersionAndBuild() {
		d.tap(694, 254); // About turns to the front
		d.tap(1015, 382); // and opens
		d.waitMs(600);
		assertEquals(CCC3.GAME_HELP_DETAIL, d.app.nGameState);
		assertEquals(90, d.app.nHelpDetail);
		d.tap(CLOSE_X, CLOSE_Y);
		assertEquals(CCC3.GAME_MENU, d.app.nGameState);
		String page = laidOut(91);
		// The page must hold "v" with the version name and "Build" with the version code, each on
		// a line of its own.
		assertTrue(page, page.contains("\nv " + CCC3.getVersionName() + "\nBuild " + CCC3.getVersionCode() + "\n"));
	}

	@Test
	public void aStreamThatEndsEarlyOrFailsEndsTheRead() throws Exception {
		TextFile t = new TextFile();
		t.create();
		// A stream shorter than the given size still counts as a full read, and the text gains a
		// trailing newline.
		assertTrue(readsWithin(t, new ByteArrayInputStream("abc".getBytes()), 10));
		assertEquals("abc\n", t.strText.toString());
		// A stream that throws on its first read makes read return false instead of throwing.
		assertFalse(readsWithin(t, new InputStream() {
			public int read() throws IOException {
				throw new IOException("gone");
			}
		}, 10));
	}

	/**
	 * Runs the read on a daemon thread and waits at most 5 s. A read that never ends fails the
	 * assert, and the daemon flag lets the test run exit anyway.
	 */
	static boolean readsWithin(TextFile t, InputStream is, int size) throws InterruptedException {
		// A one-element array lets the lambda hand the result back to this thread.
		boolean[] ok = new boolean[1];
		Thread r = new Thread(() -> ok[0] = t.read(is, size, false));
		r.setDaemon(true);
		r.start();
		r.join(5000);
		assertFalse("the read hangs", r.isAlive());
		return ok[0];
	}

	@Test
	public void measuringALongWordLeavesTheTextAsItIs() {
		TextFile t = new TextFile();
		t.create();
		t.setText("ab cdefghijklmnopqrstuvwxyz\n", false);
		Paint p = new Paint();
		// The width fits "ab cdefghijkl" scaled by rxAdjust, plus 10 px. That is narrower than the
		// long word, which must come out unchanged.
		t.doAutoLineFeed(p, (int) (p.measureText("ab cdefghijkl") * TextFile.rxAdjust) + 10, 1, 0, false, true, false);
		assertEquals("ab cdefghijklmnopqrstuvwxyz\n", t.strText.toString());
	}

	@Test
	public void aTextBarIsAnOpaqueGradient() {
		Graphics g = Image.createImage(100, 10).getGraphics();
		g.drawGradientVLine(0, 0, 99, 9, 0, 0xffffff, 1); // the &V tag's bar, black to white, made wide
		int c = g._bmp.getPixel(50, 5);
		assertEquals(255, Color.alpha(c));
		// Halfway across a black-to-white bar the red channel should be near 127, within 8, and
		// alpha must be fully opaque at 255.
		assertEquals(127, Color.red(c), 8);
	}
}
