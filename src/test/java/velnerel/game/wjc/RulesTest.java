package velnerel.game.wjc;

import static org.junit.Assert.*;

import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules under the games: the squares the board offers a selected piece (and bans), check,
 * checkmate, repetition, the 50-move count and the AI's move. Squares are file << 4 | rank.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class RulesTest {
	CCC3 app;
	State st;
	Ai ai;
	CtrlBoard cb;

	@Before
	public void start() {
		app = (CCC3) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.mainview);
	}

	void game(boolean chess) {
		st = chess ? new State_C() : new State_J();
		ai = chess ? new Ai_c() : new Ai_j();
		ai.st = st;
		ai.App = app;
		cb = new CtrlBoard(null);
		cb.setState(st);
		cb.setAi(ai);
		st.reset(0, 0);
		ai.getState();
		cb.UpdatePosition(true);
	}

	/** Only the kings (at their start) and the given units (slot, square) stay on the board. */
	void only(int... slotSquare) {
		st.reset(0, 0);
		for (int i = 0; i < 32; i++)
			if (i != 15 && i != 31)
				st._getUnit(i);
		for (int k = 0; k < slotSquare.length; k += 2) {
			int s = slotSquare[k];
			st.U[s] = (st.U[s] & ~0xff) | slotSquare[k + 1];
			if (st.U[s] >= State.UT_DEAD)
				st.revive(s);
		}
		ai.getState();
		ai.reset();
		cb.UpdatePosition(true);
	}

	/** What the board shows for a selected unit: its targets, banned ones marked "x". */
	String targets(int slot) {
		ai.recalcMove(slot >= 16);
		cb.findMove(slot);
		TreeSet<String> t = new TreeSet<>();
		for (int i = 32; i < 64; i++)
			if (cb.piece[i].nType != 0)
				t.add(String.format("%02x", cb.piece[i].tLife & 0xff) + (cb.piece[i].nState == 0x20000000 ? "x" : ""));
		return String.join(" ", t);
	}

	/** Every legal move (src << 8 | dst) of a side, as the board offers them. */
	TreeSet<Integer> legal(boolean side) {
		TreeSet<Integer> l = new TreeSet<>();
		for (int i = side ? 16 : 0; i < (side ? 32 : 16); i++) {
			if (st.U[i] >= State.UT_DEAD)
				continue;
			targets(i);
			for (int k = 32; k < 64; k++)
				if (cb.piece[k].nType != 0 && cb.piece[k].nState != 0x20000000)
					l.add(cb.piece[k].tLife & 0xffff);
		}
		return l;
	}

	void play(int... moves) {
		for (int m : moves)
			ai.doMove(m);
	}

	@Test
	public void janggiPiecesMoveInAndAlongThePalaceAndCannonsJump() {
		game(false);
		// Cho's soldier: forward or sideways, never back; its guard and king stay in the palace.
		assertEquals("05 16", targets(16));
		assertEquals("38 49", targets(21)); // guard at 0x39: up and right; the king holds the centre
		assertEquals("37 38 47 49 57 58", targets(31));
		// A chariot in the palace corner runs along the diagonal; it gives check to Han's king.
		only(29, 0x37, 15, 0x30, 31, 0x49);
		assertEquals("07 17 27 30 31 32 33 34 35 36 38 39 47 48 57 59 67 77 87", targets(29));
		assertFalse(ai.isKingSafe(false));
		// A cannon needs one piece to jump, never a cannon, and cannot take a cannon.
		only(27, 0x47, 16, 0x45);
		assertEquals("41 42 43 44 49", targets(27));
		only(27, 0x47, 11, 0x45);
		assertEquals("49", targets(27));
		only(27, 0x47, 26, 0x45, 11, 0x43);
		assertEquals("44 49x", targets(27)); // leaving would open the king to Han's cannon
		// A horse is blocked by a piece next to it.
		only(25, 0x19, 16, 0x18);
		assertEquals("38", targets(25));
		// In check from Han's chariot, only the block is legal: the others are banned and marked.
		only(29, 0x07, 13, 0x44);
		assertEquals("00x 01x 02x 03x 04x 05x 06x 08x 09x 17x 27x 37x 47 57x 67x 77x 87x", targets(29));
	}

	@Test
	public void chessCastlesNotThroughCheckTakesEnPassantAndPromotes() {
		game(true);
		// Rooks in the corners: castling both ways; a rook on the f-file forbids the king's side.
		only(28, 0x07, 29, 0x77);
		assertEquals("27 36 37 46 56 57 67", targets(31));
		only(28, 0x07, 29, 0x77, 12, 0x50);
		assertEquals("27 36 37 46 56x 57x", targets(31));
		ai.typePromote = 0;
		only(28, 0x07, 29, 0x77);
		int m = ai.doMove(0x4767);
		assertEquals(State.MV_KINGCASTLE, m & 0x00f00000);
		assertEquals(0x57, st.U[29] & 0xff);
		only(28, 0x07, 29, 0x77);
		assertEquals(State.MV_QUEENCASTLE, ai.doMove(0x4727) & 0x00f00000);
		assertEquals(0x37, st.U[28] & 0xff);

		// En passant right after the double step only.
		only(16, 0x13, 2, 0x21);
		st.nMoveCount[16] = 3;
		play(0x2123);
		assertEquals("12 22", targets(16));
		assertEquals(State.MV_ENPASSANT, ai.doMove(0x1322) & 0x00f00000);
		assertTrue(st.U[2] >= State.UT_DEAD);
		only(16, 0x13, 2, 0x21);
		st.nMoveCount[16] = 3;
		play(0x2123, 0x4746, 0x4041);
		assertEquals("12", targets(16));

		// A pawn reaching the last rank asks for its piece (question 22), and becomes it.
		only(16, 0x11);
		st.nMoveCount[16] = 5;
		assertEquals("10", targets(16));
		ai.typePromote = 0;
		ai.bLastMovedPawnUpgrade = false;
		assertEquals(State.MV_PROMOTE, ai.doMove(0x1110) & State.MV_PROMOTE);
		assertTrue(ai.bLastMovedPawnUpgrade);
		assertEquals(State_C.UT_KNIGHT, ((Ai_c) ai).upgradeLastPawn(3));
		assertEquals(State_C.UT_KNIGHT, st.U[16] & 0x700);
	}

	@Test
	public void checkAndCheckmateInBothGames() {
		game(false);
		// Han's king in the corner, a chariot on the file: check, then mate once the other
		// chariot covers the palace's middle file.
		only(29, 0x37, 15, 0x30);
		ai.recalcMove(false);
		assertFalse(ai.isKingSafe(false));
		assertFalse(ai.isCheckMated(false));
		only(29, 0x37, 30, 0x47, 15, 0x30);
		ai.recalcMove(false);
		assertTrue(ai.isCheckMated(false));

		game(true);
		// Back rank: the rook checks; mate unless the king has a way out.
		only(29, 0x70, 15, 0x40, 0, 0x31, 1, 0x41, 2, 0x51);
		ai.recalcMove(false);
		assertTrue(ai.isCheckMated(false));
		only(29, 0x70, 15, 0x40, 0, 0x31, 2, 0x51);
		ai.recalcMove(false);
		assertFalse(ai.isKingSafe(false));
		assertFalse(ai.isCheckMated(false));
	}

	@Test
	public void repetitionCountsThirdOccurrenceAndPassesKeepTurns() {
		game(false);
		play(0x0908, 0x0001, 0x0809, 0x0100, 0x0908, 0x0001, 0x0809, 0x0100);
		assertFalse(ai.isStalemated());
		play(0x0908);
		assertTrue(ai.isStalemated());

		// A pass keeps the side to move; a pass recorded with check flags replays as a pass.
		game(false);
		int[] before = st.U.clone();
		ai.doMoveExt(0x2000ffff);
		ai.doMoveExt(0x1000ffff);
		assertArrayEquals(before, st.U);
		assertEquals(0xff, ai.history.peek().sp);
		assertTrue(ai.popMove());
		assertArrayEquals(before, st.U);

		// In chess a piece that has moved makes another position (castling rights): the knights'
		// first return does not count, and the third time comes at the tenth ply.
		game(true);
		play(0x6755, 0x6052, 0x5567, 0x5260, 0x6755, 0x6052, 0x5567, 0x5260, 0x6755);
		assertFalse(ai.isStalemated());
		play(0x6052);
		assertTrue(ai.isStalemated());
	}

	@Test
	public void fiftyMoveCountRestartsOnCaptureAndPawnMove() {
		game(true);
		only(28, 0x07, 12, 0x00, 20, 0x46);
		st.nMoveCount[20] = 1;
		int n = 0;
		for (; n < 52; n++)
			play(n % 4 == 0 ? 0x0717 : n % 4 == 1 ? 0x0010 : n % 4 == 2 ? 0x1707 : 0x1000);
		assertTrue(ai.history.getMarked() < ai.history.nSize - 50);
		play(0x4645);
		assertFalse(ai.history.getMarked() < ai.history.nSize - 50);
		play(0x0717, 0x1017);
		assertEquals(ai.history.nSize - 1, ai.history.getMarked());
	}

	@Test
	public void aiAnswersWithALegalMoveInBothGames() {
		for (boolean chess : new boolean[] { false, true }) {
			game(chess);
			play(chess ? 0x4644 : 0x0605);
			TreeSet<Integer> l = legal(false);
			ai.set_ai_param(null);
			ai.findBestMove(false, 1, 3);
			int m = ai.selectOneMove() & 0xffff;
			assertTrue(Integer.toHexString(m), l.contains(m));
		}
	}

	@Test
	public void perilIsAValuableUnitAttackedByACheaperOne() {
		// White's queen on d4 is taken by a black pawn though its rook guards it: peril. A pawn
		// attacked by a knight and guarded is no peril.
		game(true);
		only(30, 0x34, 28, 0x37, 0, 0x23);
		ai.recalcMove(true);
		assertTrue(ai.findPeril(true, 1));
		only(20, 0x34, 28, 0x37, 10, 0x22);
		ai.recalcMove(true);
		assertFalse(ai.findPeril(true, 1));
		// Janggi: Cho's chariot attacked by Han's soldier, guarded by the other chariot.
		game(false);
		only(29, 0x44, 30, 0x47, 0, 0x43);
		ai.recalcMove(true);
		assertTrue(ai.findPeril(true, 1));
	}

	@Test
	public void chessSearchLeavesTheUnitsAsTheyWere() {
		// The knight has moved once: after the AI's search of its moves the words are unchanged.
		game(true);
		play(0x6755, 0x6052);
		int[] before = st.U.clone();
		ai.set_ai_param(null);
		ai.findBestMove(true, 1, 3);
		assertArrayEquals(before, st.U);
	}

	@Test
	public void janggiKingAndGuardStepsStayInThePalace() {
		game(false);
		assertTrue(ai.verifyMove(0x3938));
		assertFalse(ai.verifyMove(0x3929));
		only(21, 0x37, 22, 0x38);
		assertFalse(ai.verifyMove(0x3736));
		assertFalse(ai.verifyMove(0x3847)); // off the palace's diagonals
	}

	@Test
	public void chessPawnProgressCountsForItsOwnSide() {
		// Black's pawn two steps from its last rank scores for Black and against White.
		game(true);
		only(0, 0x15);
		ai.recalcMove(false);
		assertEquals(43, ((Ai_c) ai)._getMaxHit(false));
		assertEquals(-43, ((Ai_c) ai)._getMaxHit(true));
	}
}
