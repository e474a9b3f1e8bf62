package velnerel.game.wjc;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.graphics.drawable.Drawable;

import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlSaveLoad;

/** The record file, the save dialog's file names, the board edit's placement rules and the replay of a pass. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class RecordFileTest {
	Device d;
	File dir;

	@Before
	public void start() {
		d = new Device();
		dir = d.act.getFilesDir();
	}

	@After
	public void stop() {
		d.close();
	}

	static State_C chess() {
		State_C s = new State_C();
		s.reset(0, 0);
		return s;
	}

	@Test
	public void recordFileKeepsMovesCommentsTheStartBoardAndTheEnd() {
		State_C st = chess();
		st._getUnit(0); // an edited start: pawn a7 gone
		Ai ai = new Ai_c();
		ai.st = st;
		ai.getState();
		CtrlRecordList r = new CtrlRecordList(30, 30, st);
		r.addMessage("Board edited", true);
		r.storeBoard(0, st.U);
		int[] start = st.U.clone();
		int m1 = ai.doMove(0x4644), m2 = ai.doMove(0x4143), m3 = ai.doMove(0x6755); // e4 e5 Nf3
		r.addRecord(true, m1, st.MoveToString(m1));
		r.addRecord(false, m2, st.MoveToString(m2));
		r.setComment(1, "both kings' pawns");
		r.addRecord(true, m3, st.MoveToString(m3));
		r.closeGame();
		File f = CtrlSaveLoad.getEncodedFile(dir, "장기 game");
		assertTrue(r.OnSave(f, true));

		CtrlRecordList back = new CtrlRecordList(30, 30, st);
		assertTrue(back.OnLoad(f, true));
		assertEquals("장기 game", back.getTitle(0));
		assertEquals(r.getSize(), back.getSize());
		for (int i = 0; i < r.getSize(); i++)
			assertEquals(r.getAt(i).nImgIndex, back.getAt(i).nImgIndex);
		assertEquals("\nboth kings' pawns", back.getAt(1).str.substring(back.getAt(1).str.indexOf('\n')));
		assertEquals(3, back.countValidMoveRecord());
		back.nRecordPosition = 0;
		assertEquals(m1, back.getNextValidMove());
		assertEquals(m2, back.getNextValidMove());
		assertEquals(m3, back.getNextValidMove());
		assertEquals(0, back.getNextValidMove());
		assertEquals(st.MoveToString(m3), ((CtrlRecordList.record_) back.getAt(2).data).strMove[0]);
		assertNull(((CtrlRecordList.record_) back.getAt(2).data).strMove[1]);
		int[] u = new int[32];
		assertTrue(back.restoreBoard(0, u));
		assertArrayEquals(start, u);
		assertTrue(back.isGameClosed());

		// a shorter record saved over it loads as itself; the other game's list refuses the file
		CtrlRecordList shorter = new CtrlRecordList(30, 30, st);
		shorter.addMessage("short", true);
		shorter.addRecord(true, m1, "e4");
		assertTrue(shorter.OnSave(f, false));
		assertTrue(back.OnLoad(f, false));
		assertEquals(2, back.getSize());
		assertEquals(1, back.countValidMoveRecord());
		assertFalse(back.isGameClosed());
		CtrlRecordList janggi = new CtrlRecordList(30, 30, new State_J());
		assertFalse(janggi.OnLoad(f, true));
		assertEquals(0, janggi.getSize());
	}

	@Test
	public void fileNamesAreTheNamesBytesInHexAndDecodeBack() {
		assertEquals("4142", CtrlSaveLoad.encode("AB"));
		for (String name : new String[] { "game 1", "장기 기보", "a/b:c?" }) {
			File f = CtrlSaveLoad.getEncodedFile(dir, name);
			assertTrue(f.getName(), f.getName().matches("[0-9A-F]+\\.usr"));
			assertEquals(name, CtrlSaveLoad.getDecodedFileName(f));
		}
		assertEquals("AB", CtrlSaveLoad.decode("4142"));
		assertEquals("ABC", CtrlSaveLoad.decode("ABC.usr")); // not an encoded name: kept as it is
	}

	@Test
	public void editPlacesPiecesOnlyWhereTheRulesAllow() {
		State_C c = chess();
		c._getUnit(12); // rook a8 and rook a1 gone
		c._getUnit(28);
		assertFalse(c.canPlace(0, 0, 0)); // a pawn on its last or first rank
		assertFalse(c.canPlace(16, 0, 7));
		assertTrue(c.canPlace(0, 3, 4));
		assertFalse(c.canPlace(0, 4, 6)); // an occupied square
		c._getUnit(20); // pawn e2 gone
		assertFalse(c.canPlace(15, 4, 6)); // next to the other king
		assertTrue(c.canPlace(15, 4, 5));
		assertTrue(c.canPlace(15, 0, 0));

		State_J j = new State_J();
		j.reset(0, 0);
		assertTrue(j.canPlace(15, 4, 2)); // king and guards keep to their palace
		assertFalse(j.canPlace(15, 4, 3));
		assertFalse(j.canPlace(15, 2, 1));
		assertFalse(j.canPlace(5, 6, 1));
		assertTrue(j.canPlace(31, 4, 7));
		assertFalse(j.canPlace(31, 4, 6));
		assertFalse(j.canPlace(0, 2, 2)); // soldiers never behind their start row
		assertTrue(j.canPlace(0, 1, 4));
		assertFalse(j.canPlace(16, 2, 7));
		assertTrue(j.canPlace(16, 1, 5));

		CtrlBoard b = new CtrlBoard(null);
		CtrlBoard.bChess = true;
		b.setState(c);
		b.UpdatePosition(true);
		assertFalse(b.canAdd(0x100)); // never a king
		assertTrue(b.canAdd(0x300)); // black: the rook a8
		assertFalse(b.canAdd(0x200)); // but no queen, nor a pawn to make one
		assertTrue(b.canAdd(0xb00)); // white: the rook a1
		assertTrue(b.canAdd(0xe00)); // and the pawn e2
		assertTrue(b.canAdd(0xa00)); // a second queen comes from that pawn
		assertFalse(b.importDrag(0, 0, 0x900));
	}

	@Test
	public void replayedPassKeepsTheBoardEvenWithACheckFlag() {
		State_C st = chess();
		Ai ai = new Ai_c();
		ai.st = st;
		ai.getState();
		int[] before = st.U.clone();
		ai.doMoveExt(0x1000FFFF); // a pass as the record keeps it, with the check it gave
		assertArrayEquals(before, st.U);
		assertEquals(1, ai.history.nSize);
		assertTrue(ai.popMove());
		assertArrayEquals(before, st.U);
	}

	@Test
	public void copyOverALongerFileLeavesOnlyTheCopy() throws Exception {
		File f = new File(dir, "copied");
		Files.write(f.toPath(), "an older and longer file".getBytes());
		CtrlSaveLoad.copyInputstream2File(new ByteArrayInputStream("new".getBytes()), f);
		assertEquals("new", new String(Files.readAllBytes(f.toPath())));
	}

	@Test
	public void aTitledButtonKeepsItsHeightWhenItsIconChanges() {
		Drawable icon = d.act.getResources().getDrawable(android.R.drawable.ic_menu_revert);
		CtrlButton b = new CtrlButton(icon, "Back", false);
		b.setBounds(0, 0, 60, 40);
		b.setDrawable(icon);
		assertEquals(40, b.height);
		assertEquals(30, icon.getBounds().height()); // room for the caption
	}
}
