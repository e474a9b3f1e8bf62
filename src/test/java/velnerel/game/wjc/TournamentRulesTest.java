/*
 * Unit tests of the Tournament rules, with no screen taps. They cover rating updates with the
 * bonus flag, the entry checks and bracket filling, saving and loading the record, and the
 * win-chance estimate. start() builds a Device and loads the default record. It resets my player
 * with id -100 and takes the first two players from the file as opponents a and b. stop() closes
 * the device and clears the static bonus flag, so it does not carry into the next test.
 */
package velnerel.game.wjc;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import velnerel.lib.Image;

/** Rules under the tournament screens: ratings, entry, the saved record. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class TournamentRulesTest {
	Device d;
	Tournament t;
	/**
	 * my is the static Tournament.my; a and b are the first two entries of the loaded player file.
	 */
	s_player my, a, b;

	@Before
	public void start() {
		d = new Device();
		t = d.app.tour;
		t.load(); // no record yet: reads the 48 players and 20 tournaments
		my = Tournament.my;
		my.init();
		// -100 is the id set for me here; the record test expects it back after a load.
		my.idDB = -100;
		a = t.playerFile.objs.get(1);
		b = t.playerFile.objs.get(2);
	}

	@After
	public void stop() {
		d.close();
		Tournament.bBonusRPMode = false;
	}

	/**
	 * Sets the three rank points at once; a zero is used for the player who is not in the game.
	 */
	void rp(float me, float ra, float rb) {
		my.nRankPoint = me;
		a.nRankPoint = ra;
		b.nRankPoint = rb;
	}

	@Test
	public void ratingsMoveByTheExpectedScoreAndTheBonusDoublesOneGain() {
		// equals: I win 25*512/256 in my first 30 games, the computer loses 15*512/256
		rp(1000, 1000, 0);
		t.updateBattleResult(my, a, 1);
		assertEquals(1050, my.nRankPoint, 0);
		assertEquals(970, a.nRankPoint, 0);
		// dRP[0] holds the last change: +50 here.
		assertEquals(50, my.dRP[0]);
		assertEquals(1, my.Win);
		assertEquals(1, a.Lose);
		// Games between two computer players leave the vs counters alone, as the draw below shows.
		assertEquals(1, a.vsLose); // the computer counts its games against me
		assertEquals(0, my.vsWin);
		// the bonus of a watched video doubles a gain once
		Tournament.bBonusRPMode = true;
		rp(1000, 1000, 0);
		t.updateBattleResult(my, a, 1);
		assertEquals(1100, my.nRankPoint, 0);
		assertFalse(Tournament.bBonusRPMode);
		// and is used up by a loss, which it does not double
		Tournament.bBonusRPMode = true;
		rp(1000, 1000, 0);
		// With me as the loser, the gain for a stays at 30, so the bonus doubles nothing and is
		// still cleared.
		t.updateBattleResult(a, my, 1);
		assertEquals(950, my.nRankPoint, 0);
		assertEquals(1030, a.nRankPoint, 0);
		assertFalse(Tournament.bBonusRPMode);
		// a draw between equals moves nothing
		rp(0, 1000, 1000);
		t.updateBattleResult(a, b, 0);
		assertEquals(1000, a.nRankPoint, 0);
		assertEquals(1000, b.nRankPoint, 0);
		assertEquals(1, a.Draw);
		assertEquals(0, a.vsDraw);
		// 200 RP apart: expected 600/1024 for the stronger, 423 for the weaker
		rp(0, 1200, 1000);
		t.updateBattleResult(a, b, 1);
		assertEquals(1224, a.nRankPoint, 0);
		assertEquals(975, b.nRankPoint, 0);
		// more than 1800 apart the expectation is 1023 against 1
		rp(0, 2000, 100);
		t.updateBattleResult(a, b, 1);
		// For the stronger side a win against the weaker one adds nothing: 2000 stays 2000, and b
		// drops by one point.
		assertEquals(2000, a.nRankPoint, 0);
		assertEquals(99, b.nRankPoint, 0);
		rp(0, 2000, 100);
		// The upset moves 60 points each way.
		t.updateBattleResult(b, a, 1);
		assertEquals(1940, a.nRankPoint, 0);
		assertEquals(159, b.nRankPoint, 0);
		// the factor falls to 10 from 2400 and to 6 from 2800; mine follows it after 30 games
		rp(0, 2500, 2500);
		t.updateBattleResult(a, b, 1);
		assertEquals(2520, a.nRankPoint, 0);
		rp(0, 2900, 2900);
		t.updateBattleResult(a, b, 1);
		assertEquals(2912, a.nRankPoint, 0);
		my.Win = 40;
		rp(1000, 1000, 0);
		t.updateBattleResult(my, a, 1);
		// Past 30 games my factor is the computer's: +30 instead of +50.
		assertEquals(1030, my.nRankPoint, 0);
		// and never below 0
		rp(10, 10, 0);
		t.updateBattleResult(a, my, 1);
		// Losing 10 points from 10 rank points would go below zero, so the result is clamped at 0.
		assertEquals(0, my.nRankPoint, 0);
	}

	Tournament.TourInfo tourInfo(int k) throws Exception {
		java.lang.reflect.Field f = Tournament.class.getDeclaredField("tourFile");
		f.setAccessible(true);
		// tourFile is private; its objs list holds the tournaments in calendar order.
		return ((velnerel.lib.CtrlSlideShow<Tournament.TourInfo>) f.get(t)).objs.get(k);
	}

	@Test
	public void entryTakesTheLicenseOrTheRankPointsAndEightPlayersFillEachBracket() throws Exception {
		t.RocknRoll();
		t.nTourCalendar = 3;
		// Calendar 3 makes tournament 0 open to me; tournament 1 returns -3 and puts its name, the
		// cut-off 500 and the license class 1 into the app's result arrays.
		assertEquals(0, t.testifyTournament(0)); // the open Winter Rookie Cup
		assertEquals(-3, t.testifyTournament(1));
		assertEquals("Mountain League", d.app.strRData[0]);
		assertEquals(500, d.app.nRData[0]);
		assertEquals(1, d.app.nRData[1]);
		my.nRankPoint = 500;
		assertEquals(0, t.testifyTournament(1));
		my.nRankPoint = 499;
		my.nClass = 1;
		// Either the cut-off or the license is enough; tournament 2 needs more than class 1.
		assertEquals(0, t.testifyTournament(1));
		assertEquals(-3, t.testifyTournament(2));
		my.nClass = 0;
		for (int k = 0; k < 8; k++)
			t.playerFile.objs.get(k).nCurrentTour = 3;
		// With the first eight players already in tournament 3, entry returns -1.
		assertEquals(-1, t.testifyTournament(0));
		for (int k = 0; k < 8; k++)
			t.playerFile.objs.get(k).nCurrentTour = -1;

		assertTrue(t.prepareTour());
		assertEquals(0, t.prepareTour(0));
		assertEquals(3, my.nCurrentTour);
		assertEquals(3, t.myTour.nTourIndex);
		// Once done, both forms of preparation refuse a second run: false and -4.
		assertFalse(t.prepareTour());
		assertEquals(-4, t.prepareTour(0));
		// each of the season's four tournaments: eight players in slots 0..7, each meeting its rule
		for (int g = 0; g < 4; g++) {
			Tournament.TourInfo w = tourInfo(g * 5 + 3);
			int slots = g == 0 ? 1 << (my.nPosition & 7) : 0;
			for (s_player p : t.playerFile.objs)
				if (p.nCurrentTour == g * 5 + 3) {
					assertEquals(0, slots & 1 << p.nPosition);
					slots |= 1 << p.nPosition;
					assertTrue(p.nClass >= w.nTourLicense || p.nRankPoint >= w.nTourCutOff);
				}
			// 0xff means that slots 0 to 7 are each taken exactly once.
			assertEquals(0xff, slots);
		}
	}

	@Test
	public void theRecordKeepsPlayersMeAndMedalsAcrossALoad() {
		t.RocknRoll();
		a.Win = 3; a.Lose = 2; a.Draw = 1; a.vsWin = 1; a.vsLose = 2; a.vsDraw = 1;
		a.nPrize[13] = 5;
		a.setRP(1234);
		a.nClass = 2;
		a.nCurrentTour = 0x10d;
		a.nPosition = 0x1a;
		my.strName = "Kim";
		my.iFace = 7;
		my.nRankPoint = 321;
		my.nClass = 1;
		my.Win = 4;
		my.nCurrentTour = 8;
		my.nPosition = 0x12;
		my.nPrize[8] = 2;
		Image face = Image.createImage(30, 20);
		face.write2File("myFace.png");
		t.nTourCalendar = 6;
		t.setMedal(3);
		t.setMedal(29);
		assertTrue(t.save());
		// The stored rank change is read after save, and load must restore that exact value.
		int d0 = a.dRP[0];

		a.Win = a.Lose = a.Draw = a.vsWin = a.vsLose = a.vsDraw = 0;
		a.nPrize[13] = 0;
		a.nRankPoint = 0;
		a.dRP[0] = 0;
		a.nClass = 0;
		a.nCurrentTour = -1;
		a.nPosition = 0;
		my.init();
		my.idDB = -100;
		my.strName = "";
		t.nTourCalendar = 0;
		// Medal 5 is set after the save, so the load must clear it again.
		t.setMedal(5);
		assertTrue(t.load());

		assertEquals(6, t.nTourCalendar);
		assertArrayEquals(new int[] { 3, 2, 1, 1, 2, 1 }, new int[] { a.Win, a.Lose, a.Draw, a.vsWin, a.vsLose, a.vsDraw });
		assertEquals(5, a.nPrize[13]);
		assertEquals(1234, a.nRankPoint, 0);
		assertEquals(d0, a.dRP[0]);
		assertEquals(2, a.nClass);
		assertEquals(0x10d, a.nCurrentTour);
		assertEquals(0x1a, a.nPosition);
		assertEquals("Kim", my.strName);
		assertEquals(-100, my.idDB);
		assertEquals(7, my.iFace);
		assertEquals(321, my.nRankPoint, 0);
		assertEquals(1, my.nClass);
		assertEquals(4, my.Win);
		assertEquals(2, my.nPrize[8]);
		assertEquals(8, my.nCurrentTour);
		assertEquals(0x12, my.nPosition);
		assertEquals(8, t.myTour.nTourIndex);
		for (int k = 1; k < 4; k++) // age, years and job come from face 7 again
			assertEquals(t.playerFile.objs.get(7).strProfile[k], my.strProfile[k]);
		assertEquals(30, my.imgFace.bmp.getWidth());
		assertTrue(t.isSet(3) && t.isSet(29) && !t.isSet(5));
		// Medals 3 and 29 are both set, yet only one is counted.
		assertEquals(1, t.countMedal());
	}

	@Test
	public void theBracketsWinChanceCountsEveryOpponentLeft() throws Exception {
		t.RocknRoll();
		t.nTourCalendar = 3;
		assertEquals(0, t.prepareTour(0));
		my.nPosition = 0;
		my.nRankPoint = 1000;
		t.myTour.ids[0] = my.idDB;
		for (int k = 1; k < 8; k++) { // even opponents in slots 1..7, none met yet
			s_player o = t.playerFile.objs.get(k);
			t.myTour.ids[k] = o.idDB;
			o.nPosition = k;
			o.nRankPoint = 1000;
			o.vsWin = o.vsLose = 0;
		}
		// estimateWinRate is private and is reached by reflection; its result is in thousandths,
		// so 1000 × 0.5³ = 125.
		java.lang.reflect.Method m = Tournament.class.getDeclaredMethod("estimateWinRate");
		m.setAccessible(true);
		assertEquals(125, m.invoke(t)); // even odds over three rounds: 50% cubed
	}
}
