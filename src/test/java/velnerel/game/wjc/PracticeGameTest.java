package velnerel.game.wjc;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.graphics.Bitmap;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlFullScreenSimpleDlg;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.CtrlTab;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.TextFile;

/** Practice and two-player games as they are played from the menu, on the device's screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class PracticeGameTest {
	Device d;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();
	Board b;

	@Before
	public void start() {
		d = new Device();
		d.out = new PrintStream(printed, true);
		b = d.app.board;
	}

	@After
	public void stop() {
		d.close();
	}

	/** Screen point of a janggi square (file << 4 | rank), Cho at the bottom. */
	static int jx(int p) { return Math.round(62 + 77.75f * (p >> 4)); }
	static int jy(int p) { return Math.round(80 + 62.67f * (p & 15)); }
	/** Screen point of a chess square, White at the bottom. */
	static int cx(int p) { return Math.round(86.7f + 84.5f * (p >> 4)); }
	static int cy(int p) { return Math.round(92.25f + 81.14f * (p & 15)); }

	void jtap(int p) { d.tap(jx(p), jy(p)); }
	void jmove(int from, int to) { jtap(from); jtap(to); d.waitMs(600); }
	void ctap(int p) { d.tap(cx(p), cy(p)); }
	void cmove(int from, int to) { ctap(from); ctap(to); d.waitMs(600); }

	/** Menu item: from the main menu, open a wheel (its item's point) and start its entry. */
	void open(int x, int y, boolean second) {
		d.waitMs(4000);
		d.tap(x, y);
		d.tap(1015, 382);
		d.waitMs(1000);
		if (second) {
			d.tap(958, 508);
			d.waitMs(1000);
		}
		d.tap(1015, 382);
		d.waitMs(2000);
	}

	void waitFor(BooleanSupplier c) {
		for (int i = 0; i < 150 && !c.getAsBoolean(); i++)
			d.waitMs(200);
		assertTrue(c.getAsBoolean());
		d.waitMs(600);
	}

	/** The text of the question on top, or "" when none is shown. */
	static String question() {
		if (CtrlFullScreenSimpleDlg.stack.isEmpty())
			return "";
		try {
			Field f = CtrlRichTextBox.class.getDeclaredField("txt");
			f.setAccessible(true);
			return ((TextFile) f.get(CtrlFullScreenSimpleDlg.stack.peek().getChildByIndex(0))).strText.toString().replaceAll("&[^&]*&", "").replaceAll("\\s+", " ").trim();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	int move(int ply) {
		return b.ctrlRecord.getPrevMove(ply - b.ctrlRecord.nRecordPosition);
	}

	int[] squares() {
		int[] s = new int[32];
		for (int i = 0; i < 32; i++)
			s[i] = b.mainState.U[i] >= State.UT_DEAD ? -1 : b.mainState.U[i] & 0xff;
		return s;
	}

	/** Squares the board marks for the selected piece: legal ones, and banned ones with an "x". */
	String targets() {
		TreeSet<String> t = new TreeSet<>();
		for (int i = 32; i < 64; i++)
			if (b.ctrlBoard.piece[i].nType != 0)
				t.add(String.format("%02x", b.ctrlBoard.piece[i].tLife & 0xff) + (b.ctrlBoard.piece[i].nState == 0x20000000 ? "x" : ""));
		return String.join(" ", t);
	}

	/** Board edit as the player does it: Edit, clear, drags from the side panels, Done. */
	void edit(int[][] drags) {
		d.tap(1120, 66);
		d.waitMs(500);
		if (question().startsWith("Edit the board?"))
			d.tap(540, 400);
		d.waitMs(500);
		assertTrue(b.ctrlBoard.isEdit());
		d.tap(805, 66);
		for (int[] g : drags)
			d.drag(g[0], g[1], g[2], g[3]);
		d.tap(1040, 66);
		d.waitMs(1000);
	}

	void voiceOn() {
		d.tap(1205, 66);
		d.tap(640, 322);
		d.waitMs(500);
		d.tap(520, 520);
		d.tap(968, 178);
		d.waitMs(500);
		d.tap(968, 178);
		d.waitMs(500);
	}

	@Test
	public void janggiAgainstAiFormationMovesPassAndEndDialog() {
		open(958, 508, false);
		assertTrue(question(), question().startsWith("Cho: set up"));
		d.tap(610, 380); // Elephant Horse Horse Elephant
		d.waitMs(1000);
		int[] u = squares();
		assertEquals(0x19, u[23]); // elephant, horse, horse, elephant on files 1, 2, 6, 7
		assertEquals(0x29, u[25]);
		assertEquals(0x69, u[26]);
		assertEquals(0x79, u[24]);

		jtap(0x06); // the left soldier: forward or sideways
		assertEquals("05 16", targets());
		d.drag(jx(0x06), jy(0x06), jx(0x05), jy(0x05));
		waitFor(() -> b.ctrlRecord.nRecordPosition == 2);
		assertEquals(0x0605, move(0) & 0xffff);
		assertEquals(0, CtrlPlayerInfo.bPaused ? 1 : 0);
		int[] afterAi = squares();

		jtap(0x48); // the king, tapped twice: pass
		jtap(0x48);
		d.waitMs(500);
		assertTrue(question(), question().startsWith("Pass this turn?"));
		d.tap(540, 380);
		waitFor(() -> b.ctrlRecord.nRecordPosition == 4);
		assertEquals(0xffff, move(2) & 0xffff);
		assertEquals(4, b.mainAI.history.nSize);

		d.tap(885, 66); // Undo takes back the AI's answer and the pass
		d.waitMs(1000);
		assertEquals(2, b.ctrlRecord.nRecordPosition);
		assertArrayEquals(afterAi, squares());

		d.tap(800, 66); // Exit: the end dialog
		d.waitMs(500);
		assertTrue(question(), question().startsWith("The game against Normal AI is over."));
		d.tap(805, 400); // back to the board
		d.waitMs(500);
		assertEquals(Board.BOARD_GOGOGO, b.nState);
		assertEquals("", question());
		d.tap(800, 66);
		d.waitMs(500);
		d.tap(603, 400); // quit
		d.waitMs(1000);
		assertEquals(CCC3.GAME_MENU, d.app.nGameState);
	}

	@Test
	public void janggiCheckBlockAndCheckmateAreShownAndSpokenThenNewGame() {
		open(958, 508, false);
		d.tap(610, 300);
		d.waitMs(1000);
		voiceOn();
		// Han: king in the palace corner, a chariot on the left; Cho: two chariots, king aside.
		edit(new int[][] { { jx(0x41), jy(0x41), jx(0x30), jy(0x30) }, { jx(0x48), jy(0x48), jx(0x59), jy(0x59) },
				{ 875, 640, jx(0x47), jy(0x47) }, { 875, 640, jx(0x27), jy(0x27) }, { 875, 400, jx(0x05), jy(0x05) } });
		assertFalse(b.ctrlBoard.isEdit());
		jmove(0x27, 0x37);
		assertEquals(State.MV_CHECK, move(0) & 0x30000000);
		assertEquals("Janggun! Check!", b.ctrlBoard.strMsg);
		waitFor(() -> b.ctrlRecord.nRecordPosition == 2);
		assertEquals(0x0535, move(1) & 0xffff); // the only answer: the chariot blocks
		assertEquals(State.MV_UNCHECK, move(1) & 0x30000000);
		jmove(0x37, 0x35);
		d.waitMs(1000);
		assertEquals(State.MV_CHECKMATE, move(2) & 0x30000000);
		assertTrue(b.ctrlRecord.isGameClosed());
		assertTrue(b.ctrlBoard.strMsg, b.ctrlBoard.strMsg.startsWith("Checkmate!"));
		String said = printed.toString();
		for (String s : new String[] { "Janggun! Check!", "Check blocked.", "Checkmate!", "Cho wins!" })
			assertTrue(said, said.contains("speech: " + s));

		d.tap(800, 66);
		d.waitMs(500);
		d.tap(423, 400); // new game: the formation is asked again
		d.waitMs(2000);
		assertTrue(question(), question().startsWith("Cho: set up"));
		assertEquals(0, b.ctrlRecord.nRecordPosition);
	}

	@Test
	public void janggiForcedPassesAndBothKingsInCheck() {
		open(958, 508, false);
		d.tap(610, 300);
		d.waitMs(1000);
		// Cho's king alone in the palace corner, every step covered by Han's chariots: Cho passes.
		edit(new int[][] { { jx(0x41), jy(0x41), jx(0x50), jy(0x50) }, { jx(0x48), jy(0x48), jx(0x39), jy(0x39) },
				{ 875, 400, jx(0x40), jy(0x40) }, { 875, 400, jx(0x08), jy(0x08) } });
		d.waitMs(500);
		assertTrue(question(), question().startsWith("You have no legal move, so your turn is passed."));
		d.tap(620, 380);
		d.waitMs(500);
		assertEquals(0xffff, move(0) & 0xffff);
		assertEquals(0xff, b.mainAI.history.buf[0].sp);
		waitFor(() -> b.ctrlRecord.nRecordPosition == 2);

		// Han's king alone in its corner, every step covered by Cho's chariots: after Cho's horse
		// moves, the AI passes.
		edit(new int[][] { { jx(0x41), jy(0x41), jx(0x30), jy(0x30) }, { jx(0x48), jy(0x48), jx(0x59), jy(0x59) },
				{ 875, 640, jx(0x47), jy(0x47) }, { 875, 640, jx(0x81), jy(0x81) }, { 1002, 640, jx(0x07), jy(0x07) } });
		jmove(0x07, 0x28);
		d.waitMs(500);
		assertTrue(question(), question().startsWith("Normal AI passes this turn."));
		d.tap(620, 380);
		d.waitMs(500);
		assertEquals(0xffff, move(1) & 0xffff);

		// Each king in check from the other side's chariot.
		edit(new int[][] { { jx(0x41), jy(0x41), jx(0x30), jy(0x30) }, { jx(0x48), jy(0x48), jx(0x59), jy(0x59) },
				{ 875, 640, jx(0x37), jy(0x37) }, { 875, 400, jx(0x53), jy(0x53) } });
		d.waitMs(500);
		assertTrue(question(), question().startsWith("Both kings are in check."));
		d.tap(620, 420);
		d.waitMs(1000);
		if (question().startsWith("Edit the board?"))
			d.tap(540, 400);
		d.waitMs(500);
		assertTrue(b.ctrlBoard.isEdit());
	}

	@Test
	public void twoPlayersJanggiMoveInTurnUntilRepetitionIsDecidedOnPoints() {
		open(827, 562, false);
		assertTrue(question(), question().startsWith("Han: set up"));
		d.tap(610, 380);
		d.waitMs(1000);
		assertTrue(question(), question().startsWith("Cho: set up"));
		d.tap(610, 460);
		d.waitMs(1000);
		int[] u = squares();
		assertEquals(0x10, u[7]); // Han: elephant, horse, horse, elephant seen from Han's side
		assertEquals(0x70, u[8]);
		assertEquals(0x19, u[25]); // Cho: horse, elephant, elephant, horse
		assertEquals(0x79, u[26]);
		int[][] plies = { { 0x09, 0x08 }, { 0x00, 0x01 }, { 0x08, 0x09 }, { 0x01, 0x00 } };
		for (int n = 0; n < 9; n++) {
			int[] m = plies[n % 4];
			jmove(m[0], m[1]);
			d.waitMs(1000); // nobody moves by himself
			assertEquals(n + 1, b.ctrlRecord.nRecordPosition);
			assertEquals(m[0] << 8 | m[1], move(n) & 0xffff);
		}
		d.waitMs(500);
		assertTrue(question(), question().startsWith("The same position came up three times. The game is decided on points."));
		assertTrue(question(), question().contains("Han:73.5 vs Cho:72.0"));
		assertTrue(b.ctrlRecord.isGameClosed());
	}

	@Test
	public void inGameMenuSwitchesSidesPassesHelpsAndSetsOptions() {
		open(958, 508, false);
		d.tap(610, 300);
		d.waitMs(1000);
		d.tap(1205, 66);
		d.tap(640, 394); // switch sides: the AI now plays Cho and moves first
		waitFor(() -> b.ctrlRecord.nRecordPosition == 1);
		assertFalse(b.playerinfo1.bSide);
		assertTrue(b.mainState.bReverseMode);
		assertEquals(-1, b.mainState._getIndex(move(0) >> 8 & 0xff));
		assertTrue(b.mainState._getIndex(move(0) & 0xff) >= 16);

		d.tap(1205, 66);
		d.tap(640, 466); // pass: the AI answers
		waitFor(() -> b.ctrlRecord.nRecordPosition == 3);
		assertEquals(0xffff, move(1) & 0xffff);

		d.tap(1205, 66);
		d.tap(640, 250); // help, then back
		d.waitMs(1000);
		assertEquals(CCC3.GAME_HELP_LIST, d.app.nGameState);
		d.tap(968, 178);
		d.waitMs(1000);
		assertEquals(CCC3.GAME_GAMMING, d.app.nGameState);
		d.tap(640, 322); // options: the AI level is set to Hard
		d.waitMs(500);
		d.tap(632, 275);
		d.tap(833, 373);
		d.tap(968, 178);
		d.waitMs(500);
		d.tap(968, 178); // back to the board
		d.waitMs(500);
		assertEquals("Hard AI", b.player2.strName);
		assertEquals(Board.RatedAI[3], b.player2.ai);
		assertEquals(Board.BOARD_GOGOGO, b.nState);

		// Han plays from the bottom now; its left soldier steps forward and the AI thinks, with
		// its progress shown.
		d.tap(684, 456);
		d.tap(684, 393);
		boolean progress = false;
		for (int i = 0; i < 1000 && b.ctrlRecord.nRecordPosition < 5; i++) {
			progress |= b.nScene == 501 && b.mainAI.totalMoves > 0;
			d.frame();
		}
		assertEquals(0x0304, move(3) & 0xffff);
		assertEquals(5, b.ctrlRecord.nRecordPosition);
		assertTrue(progress);
	}

	@Test
	public void chessAgainstAiPromotionAndNoLegalMoveDraw() {
		open(958, 508, true);
		assertEquals("", question());
		cmove(0x46, 0x44); // e2-e4, then the AI answers
		waitFor(() -> b.ctrlRecord.nRecordPosition == 2);
		assertTrue(b.mainState._getIndex(move(1) & 0xff) < 16);

		edit(new int[][] { { 1175, 640, cx(0x11), cy(0x11) } });
		ctap(0x11);
		ctap(0x10);
		d.waitMs(500);
		assertTrue(question(), question().startsWith("Promote the pawn to:"));
		d.tap(620, 360); // rook
		d.waitMs(1000);
		int p = b.mainState._getIndex(0x10);
		assertEquals(State_C.UT_ROOK | State_C.UT_WHITE, b.mainState.U[p] & 0xf00);
		assertEquals(0x800000, move(0) & 0x800000);
		waitFor(() -> b.ctrlRecord.nRecordPosition == 2);

		// Black's king in the corner, White's queen takes its last squares without check.
		edit(new int[][] { { cx(0x40), cy(0x40), cx(0x00), cy(0x00) }, { cx(0x47), cy(0x47), cx(0x22), cy(0x22) },
				{ 882, 640, cx(0x15), cy(0x15) } });
		cmove(0x15, 0x12);
		d.waitMs(500);
		assertTrue(question(), question().startsWith("No legal moves left. The game is a draw."));
		assertTrue(b.ctrlRecord.isGameClosed());
	}

	@Test
	public void twoPlayersChessEnPassantThenRepetitionDraw() {
		open(827, 562, true);
		assertEquals("", question());
		int[][] plies = { { 0x46, 0x44 }, { 0x01, 0x02 }, { 0x44, 0x43 }, { 0x31, 0x33 }, { 0x43, 0x32 },
				{ 0x60, 0x52 }, { 0x67, 0x55 }, { 0x52, 0x60 }, { 0x55, 0x67 }, { 0x60, 0x52 }, { 0x67, 0x55 },
				{ 0x52, 0x60 }, { 0x55, 0x67 }, { 0x60, 0x52 }, { 0x67, 0x55 } };
		for (int n = 0; n < plies.length; n++) {
			cmove(plies[n][0], plies[n][1]);
			d.waitMs(600); // nobody moves by himself
			assertEquals(n + 1, b.ctrlRecord.nRecordPosition);
			assertEquals(plies[n][0] << 8 | plies[n][1], move(n) & 0xffff);
			if (n == 4) { // e5xd6 en passant: the pawn on d5 is gone
				assertEquals(State.MV_ENPASSANT, move(n) & 0x00f00000);
				assertEquals(-1, b.mainState._getIndex(0x33));
			}
			if (n < plies.length - 1)
				assertEquals("", question());
		}
		assertTrue(question(), question().startsWith("The same position came up three times. The game is a draw."));
		assertTrue(b.ctrlRecord.isGameClosed());
	}

	@Test
	public void boardBackgroundIsTakenFromUnderTheControl() {
		Bitmap bmp = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff000000);
		bmp.setPixel(55, 5, 0xff00ff00);
		Image[] saved = new Image[1];
		CtrlBase c = new CtrlBase() {
			public void OnPaint(Graphics g) {
				saveBackground(g);
				saved[0] = imgBackground;
			}
		};
		c.setBounds(50, 0, 10, 10);
		c.OnEmbededDraw(new Graphics(bmp), 50, 0);
		assertEquals(0xff00ff00, saved[0].bmp.getPixel(5, 5));
	}

	@Test
	public void tabsAddedAfterRemovingAllShowTheFirstNewOne() {
		CtrlTab t = new CtrlTab();
		t.setBounds(0, 0, 200, 200);
		t.addTab("Info");
		t.removeTabs();
		CtrlBase p = t.addTab("Chat");
		assertSame(p, t.getChildByIndex(0));
	}

	@Test
	public void backKeyOnAQuestionLeavesItToBeAnswered() {
		open(958, 508, false);
		assertTrue(question(), question().startsWith("Cho: set up"));
		d.app.onKeyDown(28, new KeyEvent(KeyEvent.ACTION_DOWN, 28)); // the game's back key, as the focused view gets it
		d.waitMs(200);
		assertTrue(question(), question().startsWith("Cho: set up"));
		d.tap(610, 380);
		d.waitMs(1000);
		assertEquals("", question());
		assertEquals(CCC3.GAME_GAMMING, d.app.nGameState);
		assertEquals(0x19, squares()[23]); // the answer set up the board
	}
}
