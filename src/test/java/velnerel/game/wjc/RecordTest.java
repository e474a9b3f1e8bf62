package velnerel.game.wjc;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.graphics.Bitmap;

import velnerel.lib.CtrlEdit;
import velnerel.lib.CtrlSaveLoad;
import velnerel.lib.Graphics;

/** Game records as a player reaches them from the practice menu: move list, comments, save and load, board edit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class RecordTest {
	// screen points of the game's controls (logical 546x320 scaled to 1280x720)
	static final int[] UNDO = { 883, 66 }, LOAD = { 964, 66 }, SAVE = { 1044, 66 }, EDIT = { 1125, 66 }, MORE = { 1205, 66 };
	static final int[] PLAYERS_TAB = { 825, 168 }, RECORD_TAB = { 968, 168 }, FIRST = { 811, 641 }, NEXT = { 1000, 641 }, LAST = { 1197, 641 };
	static final int[] ROW1 = { 1000, 320 }, ROW2 = { 1000, 392 }, AI_RESUME = { 1005, 330 };
	// save dialog: name edit, save button, new folder, close or back, the first row and the delete or load button beside it
	static final int[] NAME = { 525, 547 }, SAVE_AS = { 891, 547 }, NEW_DIR = { 895, 178 }, CLOSE = { 968, 178 };
	static final int[] LIST0 = { 640, 250 }, DELETE0 = { 972, 250 }, LOAD0 = { 915, 250 };
	static final int[] MSG_EDIT = { 640, 256 }, MSG_OK = { 455, 542 }, MSG_ONLY_OK = { 640, 542 };
	static final int[] EDIT_CLEAR = { 800, 66 }, EDIT_DONE = { 1040, 66 }, QUESTION_FIRST = { 540, 400 };

	Device d;
	Board b;

	@Before
	public void start() throws Exception {
		d = new Device();
		b = d.app.board;
	}

	@After
	public void stop() {
		d.close();
	}

	void until(String what, BooleanSupplier c) {
		for (int i = 0; !c.getAsBoolean(); i++) {
			if (i > 400)
				fail("waited for " + what);
			d.frame();
		}
	}

	void tap(int[] p) {
		d.tap(p[0], p[1]);
	}

	/** Opens the record tab, or the save or load dialog, and lets its rows settle. */
	void open(int[] button) {
		tap(button);
		d.waitMs(600);
	}

	/** Screen point of a chess square seen from white's side, e.g. "e2". */
	void square(String s) {
		int x = s.charAt(0) - 'a', y = '8' - s.charAt(1);
		d.tap(Math.round((37 + 36.0625f * x) * 1280 / 546), Math.round((41 + 36.0625f * y) * 720 / 320));
	}

	void idleAt(int ply) {
		until("the board at ply " + ply, () -> b.ctrlRecord.nRecordPosition == ply && b.nScene == 1 && Board.workThread == null);
	}

	void move(String from, String to, int ply) {
		square(from);
		square(to);
		idleAt(ply);
	}

	/** The practice menu's chess or janggi game against the computer. */
	void startPractice(boolean chess) {
		until("the menu", () -> d.app.nGameState == CCC3.GAME_MENU);
		d.waitMs(800); // the wheel turns in
		d.tap(958, 508);
		d.tap(1015, 382);
		until("the practice wheel", () -> d.app.mvMenu.KEY_SCENE == 1020);
		if (chess) {
			d.tap(958, 508);
			d.waitMs(800);
		}
		d.tap(1015, 382);
		if (!chess) {
			until("the opening question", () -> d.app.nGameState == CCC3.GAME_DIALOG);
			d.tap(610, 300);
		}
		until("the board", () -> d.app.nGameState == CCC3.GAME_GAMMING && b.nState == 1);
		idleAt(0);
	}

	/** The two players' chess game, after white's e4. */
	void twoPlayersChessAfterE4() {
		until("the menu", () -> d.app.nGameState == CCC3.GAME_MENU);
		d.waitMs(800); // the wheel turns in
		d.tap(827, 562); // Two players
		d.tap(1015, 382);
		until("its wheel", () -> d.app.mvMenu.KEY_SCENE == 1070);
		d.tap(958, 508); // chess
		d.waitMs(800);
		d.tap(1015, 382);
		until("the board", () -> d.app.nGameState == CCC3.GAME_GAMMING && b.nState == 1 && b.nScene == 1);
		move("e2", "e4", 1);
	}

	int[] position() {
		int[] u = new int[32];
		for (int i = 0; i < 32; i++)
			u[i] = b.mainState.U[i] & 0x0800FFFF; // square, type and captured
		return u;
	}

	CtrlRecordList.record_ row(int i) {
		return (CtrlRecordList.record_) b.ctrlRecord.getAt(i).data;
	}

	/** The comment kept in a row, after its title line. */
	static String comment(CtrlRecordList r, int i) {
		String s = r.getAt(i).str;
		return s == null ? null : s.substring(s.indexOf('\n') + 1);
	}

	String plain(String move) {
		return move.replaceAll("&[^&]*&", "");
	}

	@Test
	public void moveListUndoAndReplayMoveTheBoardAndPauseTheComputer() {
		startPractice(true);
		int[] start = position();
		move("e2", "e4", 2);
		int[] afterFirst = position();
		move("d2", "d4", 4);
		open(RECORD_TAB);
		assertEquals(3, b.ctrlRecord.getSize()); // title and two move rows
		assertEquals("e4", plain(row(1).strMove[0]));
		assertEquals("d4", plain(row(2).strMove[0]));

		tap(UNDO);
		idleAt(2);
		assertArrayEquals(afterFirst, position());
		assertTrue(CtrlPlayerInfo.bPaused);
		tap(FIRST);
		idleAt(0);
		assertArrayEquals(start, position());
		tap(NEXT); // the computer's turn, but it waits while browsing
		d.waitMs(1500);
		assertEquals(1, b.ctrlRecord.nRecordPosition);
		assertEquals(1, b.mainAI.history.nSize);
		tap(LAST);
		idleAt(4);
		tap(ROW1);
		idleAt(2);
		assertArrayEquals(afterFirst, position());

		// a new move after going back replaces the rest
		move("g1", "f3", 4);
		assertEquals(3, b.ctrlRecord.getSize());
		assertEquals("Nf3", plain(row(2).strMove[0]));
		assertEquals(4, b.ctrlRecord.countValidMoveRecord());

		// browsing to the computer's turn pauses it until Resume
		tap(UNDO);
		idleAt(2);
		tap(NEXT);
		d.waitMs(1500);
		assertEquals(3, b.ctrlRecord.nRecordPosition);
		tap(PLAYERS_TAB);
		tap(AI_RESUME);
		idleAt(4);
		assertFalse(CtrlPlayerInfo.bPaused);
		assertEquals("Nf3", plain(row(2).strMove[0]));
	}

	@Test
	public void commentTypedOnTheSelectedRowStaysWithItsMoveAndIsSaved() throws Exception {
		startPractice(true);
		move("e2", "e4", 2);
		open(RECORD_TAB);
		tap(ROW1); // the selected row: opens its comment
		d.type("a quiet start");
		assertEquals("a quiet start", comment(b.ctrlRecord, 1));
		move("d2", "d4", 4);
		assertEquals("a quiet start", comment(b.ctrlRecord, 1));
		assertNull(comment(b.ctrlRecord, 2));

		open(SAVE);
		tap(SAVE_AS); // under the game's own title
		until("the board", () -> d.app.nGameState == CCC3.GAME_GAMMING);
		File f = CtrlSaveLoad.getEncodedFile(new File(d.act.getFilesDir(), "CB"), "Player vs Normal AI");
		assertTrue(f.isFile());
		CtrlRecordList saved = new CtrlRecordList(30, 30, b.mainState);
		assertTrue(saved.OnLoad(f, true));
		assertEquals("a quiet start", comment(saved, 1));
		assertEquals(4, saved.countValidMoveRecord());
	}

	@Test
	public void saveDialogNamesFoldersOverwritesDeletesAndLoadsFromEitherStorage() throws Exception {
		startPractice(true);
		move("e2", "e4", 2);
		File root = new File(d.act.getFilesDir(), "CB");

		open(SAVE);
		assertEquals(CCC3.GAME_SAVELOAD, d.app.nGameState);
		tap(NAME);
		d.type("");
		tap(SAVE_AS); // an empty name gives the hint
		assertEquals("File name", ShadowToast.getTextOfLatestToast());
		assertEquals(CCC3.GAME_SAVELOAD, d.app.nGameState);
		tap(NEW_DIR);
		tap(MSG_EDIT);
		d.type("openings");
		tap(MSG_OK);
		assertTrue(CtrlSaveLoad.getEncodedFile(root, "openings").isDirectory());
		tap(LIST0); // the selected folder opens
		tap(NAME);
		d.type("first");
		tap(SAVE_AS);
		until("the board", () -> d.app.nGameState == CCC3.GAME_GAMMING);
		File first = CtrlSaveLoad.getEncodedFile(CtrlSaveLoad.getEncodedFile(root, "openings"), "first");
		assertTrue(first.isFile());
		assertEquals("first", b.ctrlRecord.getTitle(0));

		move("d2", "d4", 4);
		open(SAVE);
		tap(LIST0);
		tap(SAVE_AS); // the same name again asks before overwriting
		assertEquals(CCC3.GAME_SAVELOAD, d.app.nGameState);
		tap(MSG_OK);
		until("the board", () -> d.app.nGameState == CCC3.GAME_GAMMING);
		CtrlRecordList written = new CtrlRecordList(30, 30, b.mainState);
		assertTrue(written.OnLoad(first, false));
		assertEquals(4, written.countValidMoveRecord());

		open(SAVE);
		tap(DELETE0); // delete the selected folder: it is not empty
		tap(MSG_OK);
		assertTrue(CtrlSaveLoad.getEncodedFile(root, "openings").isDirectory());
		tap(MSG_ONLY_OK); // the refusal closes the dialog
		until("the board", () -> d.app.nGameState == CCC3.GAME_GAMMING);
		open(SAVE);
		tap(LIST0);
		d.waitMs(600);
		tap(DELETE0); // delete the file inside
		tap(MSG_OK);
		assertFalse(first.exists());
		tap(CLOSE);
		tap(CLOSE);
		until("the board", () -> d.app.nGameState == CCC3.GAME_GAMMING);

		// "save at" the card: options of the game, Misc tab, On
		tap(MORE);
		d.tap(640, 322);
		d.tap(765, 275);
		d.tap(801, 374);
		tap(CLOSE);
		tap(CLOSE);
		assertTrue(CtrlSaveLoad.bUsingSDCard);
		open(RECORD_TAB);
		tap(ROW2); // the selected last row
		d.type("mine");
		open(SAVE);
		tap(NAME);
		d.type("on card");
		tap(SAVE_AS);
		until("the board", () -> d.app.nGameState == CCC3.GAME_GAMMING);
		assertTrue(CtrlSaveLoad.getEncodedFile(new File(d.act.getExternalFilesDir(null), "CB"), "on card").isFile());
		assertFalse(CtrlSaveLoad.getEncodedFile(root, "on card").exists());

		// the game goes on; loading brings the saved one back move by move, with its comment
		int[] saved = position();
		tap(UNDO);
		idleAt(2);
		open(LOAD);
		tap(LOAD0);
		until("the loaded game", () -> d.app.nGameState == CCC3.GAME_GAMMING && b.nScene == 1);
		assertEquals("on card", b.ctrlRecord.getTitle(0));
		assertEquals(4, b.ctrlRecord.nRecordPosition);
		assertEquals(4, b.mainAI.history.nSize);
		assertArrayEquals(saved, position());
		assertEquals("mine", comment(b.ctrlRecord, 2));
	}

	@Test
	public void boardEditMovesRemovesAndAddsPiecesThenPlaysOnFromThePosition() throws Exception {
		startPractice(true);
		move("e2", "e4", 2);
		tap(EDIT); // the record is not saved: question 40
		assertEquals(CCC3.GAME_DIALOG, d.app.nGameState);
		tap(QUESTION_FIRST);
		until("edit mode", () -> b.ctrlBoard.isEdit());
		assertEquals(1, b.ctrlRecord.getSize());

		d.drag(594, 660, 509, 498); // knight g1 to f3
		assertEquals(0x55, b.mainState.U[27] & 0xff);
		d.drag(679, 579, 900, 300); // pawn h2 off the board
		assertTrue(b.mainState.U[23] >= 0x8000000);
		d.drag(425, 660, 900, 300); // the king stays
		assertEquals("The king cannot be removed.", ShadowToast.getTextOfLatestToast());
		assertEquals(0x47, b.mainState.U[31] & 0xff);
		d.drag(1175, 635, 679, 498); // the removed pawn back from the player's row, onto h3
		assertEquals(0x75, b.mainState.U[23] & 0x80000ff);

		tap(EDIT_CLEAR); // only the kings are left
		for (int i = 0; i < 32; i++)
			assertEquals("unit " + i, i == 15 || i == 31, b.mainState.U[i] < 0x8000000);
		d.drag(883, 635, 340, 417); // a white queen onto d4
		assertEquals(0x34, b.mainState.U[30] & 0x80000ff);
		tap(EDIT_DONE);
		until("play", () -> !b.ctrlBoard.isEdit() && b.nScene == 1);
		int[] startOfGame = position(), stored = new int[32];
		assertTrue(b.ctrlRecord.restoreBoard(0, stored)); // the start of the new game's record
		for (int i = 0; i < 32; i++)
			stored[i] &= 0x0800FFFF;
		assertArrayEquals(startOfGame, stored);

		move("e1", "e2", 2); // white plays, the computer answers from the edited position
		assertEquals(2, b.ctrlRecord.countValidMoveRecord());
		open(RECORD_TAB);
		tap(FIRST);
		idleAt(0);
		assertArrayEquals(startOfGame, position());
	}

	@Test
	public void loadedRecordEndingOnWhitesMoveGivesBlackTheTurn() {
		twoPlayersChessAfterE4();
		open(SAVE);
		tap(SAVE_AS);
		until("the board", () -> d.app.nGameState == CCC3.GAME_GAMMING);
		move("e7", "e5", 2);
		open(LOAD);
		tap(LOAD0);
		until("the loaded game", () -> d.app.nGameState == CCC3.GAME_GAMMING && b.nScene == 1);
		assertEquals(1, b.ctrlRecord.nRecordPosition);
		assertFalse(b.thinkingPlayer.bSide);
		square("d2"); // white may not move again
		square("d4");
		assertEquals(1, b.mainAI.history.nSize);
		move("e7", "e5", 2);
	}

	@Test
	public void anEditWithoutALimitOpensAndADroppedEditLeavesTheCommentBeingTyped() {
		startPractice(true);
		move("e2", "e4", 2);
		open(RECORD_TAB);
		CtrlEdit free = new CtrlEdit(null, 0), dropped = new CtrlEdit(null, 8);
		free.beginEdit(0, 0); // a max length of 0: no limit
		d.type("no limit");
		assertEquals("no limit", free.strTitle);
		tap(ROW1);
		dropped.finalize(); // as the collector drops it
		d.frame();
		d.type("a quiet start");
		assertEquals("a quiet start", comment(b.ctrlRecord, 1));
	}

	/** Keeps the strings drawn and their tops. */
	static class Strings extends Graphics {
		List<String> s = new ArrayList<>();
		List<Float> y = new ArrayList<>();

		Strings() {
			super(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
			scale2Screen(1, 1);
		}

		@Override
		public float drawString(String str, float x, float top, int align) {
			s.add(str);
			y.add(top);
			return 0;
		}
	}

	@Test
	public void commentEditDrawsEveryCharacterOfAWrappedLineAndTheCursorLineInItsBox() {
		startPractice(true);
		move("e2", "e4", 2);
		open(RECORD_TAB);
		tap(ROW1);
		String text = "a quiet start, then the queen's pawn two squares and the knight out";
		d.type(text);
		Strings g = new Strings();
		b.ctrlRecord.btnEdit.OnPaint(g);
		assertTrue(g.s.size() > 1); // it wraps
		assertEquals(text, String.join("", g.s));

		CtrlEdit e = new CtrlEdit("1\n2\n3\n4", 0); // the cursor at the end of the fourth line
		e.setBounds(0, 0, 100, 40);
		e.posCursor = 7;
		e.OnPaint(g = new Strings());
		assertEquals("4", g.s.get(3));
		assertTrue(g.y.get(3) + e.nLineHeight <= e.height);
	}

	@Test
	public void blacksMoveFromAnEditedPositionKeepsItsRow() {
		twoPlayersChessAfterE4();
		tap(EDIT);
		if (d.app.nGameState == CCC3.GAME_DIALOG)
			tap(QUESTION_FIRST);
		until("edit mode", () -> b.ctrlBoard.isEdit());
		tap(EDIT_DONE);
		until("play", () -> !b.ctrlBoard.isEdit() && b.nScene == 1);
		assertFalse(b.thinkingPlayer.bSide); // black is to move
		move("e7", "e5", 2);
		assertEquals("e5", plain(row(1).strMove[1]));
		assertEquals(2, b.ctrlRecord.countValidMoveRecord());
	}
}
