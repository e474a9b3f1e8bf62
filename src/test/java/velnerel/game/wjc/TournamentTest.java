/*
 * Drives the tournament menu on a simulated device under Robolectric. Tests tap screen points,
 * type text and answer popups, then check the game's state fields, its saved files and the pixel
 * colours of faces and screenshots. Most tests register a player, join a tournament and reach
 * their own match, then play it, quit it or restart the device, and check wins, losses, bracket
 * slots, prizes and medals. The picture used has green on one side and red on the other, so pixel
 * colours show whether it was rotated and kept.
 */
package velnerel.game.wjc;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import velnerel.lib.ArmActivity;
import velnerel.lib.Image;

/** The tournament menu: registering, entering a class, the bracket, my matches and a restart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class TournamentTest extends TournamentBase {

	/**
	 * True when each of the red, green and blue channels differs by less than 40, ignoring alpha,
	 * so decoded or drawn pixels still match; e.g. 0xFF20E010 is near Color.GREEN (red 32, green
	 * 31 and blue 16 off).
	 */
	static boolean near(int c, int rgb) {
		return Math.abs(Color.red(c) - Color.red(rgb)) < 40 && Math.abs(Color.green(c) - Color.green(rgb)) < 40 && Math.abs(Color.blue(c) - Color.blue(rgb)) < 40;
	}

	@Test
	public void registerNamesThePlayerWithAPictureAndAsksBeforeReplacingIt() throws Exception {
		d.menu(0);
		assertEquals(CCC3.GAME_TOURNAMENT, d.app.nGameState);
		assertEquals(Tournament.TOUR_REGISTER, tour().nState);
		// An empty name is refused with a toast, and the game stays in the tournament state.
		d.tap(EDIT_X, EDIT_Y);
		d.type("");
		d.tap(DONE_X, BAR_Y);
		assertEquals("Please enter your name.", ShadowToast.getTextOfLatestToast());
		assertEquals(CCC3.GAME_TOURNAMENT, d.app.nGameState);

		d.tap(EDIT_X, EDIT_Y);
		d.type("Kim");
		d.tap(PICTURE_X, BAR_Y);
		d.pick(picture());
		d.tap(ROTATE_X, ROTATE_Y); // the green band turns to the right side
		d.tap(DONE_X, BAR_Y);
		// Gives the registration time to finish before the menu state is checked.
		d.waitMs(1000);
		assertEquals(CCC3.GAME_MENU, d.app.nGameState);
		assertEquals(1010, d.app.mvMenu.KEY_SCENE);
		assertEquals("Kim", Tournament.my.strName);
		assertEquals(3, tour().nTourCalendar);
		// Registration saves both the player data file CCCpd and the face as myFace.png.
		assertTrue(d.act.getFileStreamPath("CCCpd").exists());
		byte[] png = java.nio.file.Files.readAllBytes(d.act.getFileStreamPath("myFace.png").toPath());
		Bitmap face = BitmapFactory.decodeByteArray(png, 0, png.length);
		// Samples the saved face at mid-height, 5 px in from each side: green on the right and red
		// on the left shows the rotation was kept.
		int h = face.getHeight() / 2;
		assertTrue(near(face.getPixel(face.getWidth() - 5, h), Color.GREEN) && near(face.getPixel(5, h), Color.RED));
		// the player card on the menu shows the picture: face box at logical (14,91) 64x64
		d.shot("tour_card");
		assertTrue(near(d.screen.getPixel(176, 277), Color.GREEN));
		assertTrue(near(d.screen.getPixel(60, 277), Color.RED));

		d.menu(3); // New Player
		assertEquals(Tournament.TOUR_REGISTER, tour().nState);
		// With a player already saved, Done asks first; answer 1 keeps Kim and stays on
		// registration.
		d.tap(DONE_X, BAR_Y);
		assertTrue(popup().startsWith("A player is already saved"));
		answer(1);
		assertEquals("Kim", Tournament.my.strName);
		assertEquals(Tournament.TOUR_REGISTER, tour().nState);
		// Win and the calendar are changed so the replacement can be seen resetting them: answer 0
		// makes a default "Player" with 0 wins and the calendar back at 3.
		Tournament.my.Win = 5;
		tour().nTourCalendar = 9;
		d.tap(DONE_X, BAR_Y);
		answer(0);
		d.waitMs(600);
		assertEquals(CCC3.GAME_MENU, d.app.nGameState);
		assertEquals("Player", Tournament.my.strName);
		assertEquals(0, Tournament.my.Win);
		assertEquals(3, tour().nTourCalendar);
	}

	/** Answers the popups that follow a match (new medals) and returns their texts. */
	String medals() throws Exception {
		// Keeps answering 0 while a popup is open, waiting 400 ms between popups and 600 ms at the
		// end; with no popup it returns the empty string.
		String s = "";
		for (String p; (p = popup()) != null; d.waitMs(400)) {
			s += p;
			answer(0);
		}
		d.waitMs(600);
		return s;
	}

	/** Members of tournament index t, me included, by their bracket slot. */
	s_player[] members(int t) {
		// k from -47 to 0 reaches the 48 computer players through player(k), and k == -48 stands
		// for me. A player is a member when nCurrentTour is not negative and its low byte is t
		// (0x103 means tournament 3). The slot is the low three bits of nPosition. A slot that no
		// one fills stays null, and assertNull fails if two players share a slot.
		s_player[] v = new s_player[8];
		for (int k = -48; k <= 0; k++) {
			s_player p = k == -48 ? Tournament.my : player(k);
			if (p.nCurrentTour >= 0 && (p.nCurrentTour & 0xff) == t) {
				assertNull(v[p.nPosition & 7]);
				v[p.nPosition & 7] = p;
			}
		}
		return v;
	}

	@Test
	public void entryChecksTheClassThenTheBracketPlaysOutAndQuittingEndsTheSeason() throws Exception {
		register("Kim");
		d.menu(0); // Entry
		assertEquals(1200, d.app.mvMenu.KEY_SCENE);
		d.menu(1); // janggi class 2: Mountain League this season
		assertTrue(popup().contains("You cannot enter Mountain League yet.It needs 500 rank points (RP) or license LC 1."));
		answer(0);
		// Putting eight computer players in tournament 3 fills its eight slots, so entry is
		// refused as full; -1 frees them again below.
		for (int k = 0; k < 8; k++)
			player(-k).nCurrentTour = 3;
		d.menu(0);
		assertTrue(popup().startsWith("This tournament is full."));
		answer(0);
		for (int k = 0; k < 8; k++)
			player(-k).nCurrentTour = -1;
		d.menu(0);
		assertTrue(popup().startsWith("Enter Winter Rookie Cup?"));
		answer(0);
		d.waitMs(600);
		assertEquals(Tournament.TOUR_PLAYERLIST, tour().nState);
		// The season's four tournaments sit at indices 3, 8, 13 and 18 (g * 5 + 3), and each must
		// have all eight slots filled.
		assertEquals(3, tour().myTour.nTourIndex);
		for (int g = 0; g < 4; g++)
			for (s_player p : members(g * 5 + 3))
				assertNotNull(p);

		toMyMatch();
		assertEquals(21, tour().nScene);
		int[] next = tour().myTour.idNextBattle;
		assertTrue(next[0] == Tournament.my.idDB || next[1] == Tournament.my.idDB);
		// the first round pairs neighbouring slots, and the pairings before mine were played
		assertEquals((Tournament.my.nPosition & 7) ^ 1, player(next[0] + next[1] - Tournament.my.idDB).nPosition & 7);
		// nPosition & 6 drops the low bit, so from slot 5 the loop checks slots 0 to 3, the two
		// pairings before mine, each with exactly one game played.
		s_player[] mine = members(3);
		for (int k = 0; k < (Tournament.my.nPosition & 6); k++)
			assertTrue(mine[k].Win + mine[k].Lose == 1);
		d.shot("tour_vs");
		d.tap(REVERT_X, VS_Y);
		assertEquals(1, tour().nScene);

		// the champions' licenses then come from their own tournaments' prizes
		for (int k = 0; k < 48; k++)
			player(-k).nClass = 0;
		// Answer 1 cancels the quit and keeps scene 1; answer 0 below ends my season at the
		// champion scene 12, moves the calendar from 3 to 4 and clears my tournament.
		d.tap(QUIT_X, TOP_Y);
		assertTrue(popup().startsWith("Quit this tournament?"));
		answer(1);
		assertEquals(1, tour().nScene);
		d.tap(QUIT_X, TOP_Y);
		answer(0);
		d.waitMs(400);
		assertEquals(12, tour().nScene);
		d.shot("tour_champion");
		assertEquals(4, tour().nTourCalendar);
		assertNull(tour().myTour);
		assertEquals(-1, Tournament.my.nCurrentTour);
		assertTrue(Tournament.my.Lose >= 1);
		assertEquals(0, Tournament.my.Win);
		assertEquals(4, player(d.app.nRData[2]).nPrize[3]);
		// The champion of tournament g must now hold class prize[g]; e.g. the winner at index 8 (g
		// = 1) gets class 2. Classes were set to 0 above, so any class comes from the prize.
		int[] prize = { 1, 2, 3, 3 };
		for (int g = 0; g < 4; g++) {
			int t = g * 5 + 3, n[] = new int[5];
			for (int k = -48; k <= 0; k++) {
				s_player p = k == -48 ? Tournament.my : player(k);
				// n counts the 49 players by prize value 0 to 4 in tournament t, so the counts
				// must add up to 49.
				n[p.nPrize[t]]++;
				if (p.nPrize[t] == 4 && p != Tournament.my)
					assertEquals(prize[g], p.nClass);
			}
			// four quarterfinal losers, two semifinal, one final, one champion
			assertArrayEquals(new int[] { 41, 4, 2, 1, 1 }, n);
		}
		// Leaving the champion screen returns to the menu with the same scene key, 1010, as after
		// registering.
		d.tap(640, 619);
		d.waitMs(800);
		assertEquals(CCC3.GAME_MENU, d.app.nGameState);
		assertEquals(1010, d.app.mvMenu.KEY_SCENE);
	}

	@Test
	public void myMatchRunsOnClocksTheComputerResignsAndTimeLosesTheNext() throws Exception {
		register("Kim");
		join();
		toMyMatch();
		s_player op = player(tour().myTour.idNextBattle[0] == Tournament.my.idDB ? tour().myTour.idNextBattle[1] : tour().myTour.idNextBattle[0]);
		op.nRankPoint = Math.max(1, op.nRankPoint); // above my 0: I play Cho and move first
		float rpOp = op.nRankPoint;
		engage();
		Board b = d.app.board;
		assertEquals(CCC3.GAME_GAMMING, d.app.nGameState);
		assertSame(op, b.player2);
		assertTrue(b.playerinfo1.bTourMode && b.playerinfo2.bTourMode);
		assertEquals(5, b.playerinfo1.nExtendLeft);
		assertTrue(b.playerinfo2.getTimeLeft() > 590000);

		// a lost position for the computer after 40 moves (passes), which this player gives up at once
		assertSame(Tournament.my, b.thinkingPlayer.player);
		for (int i = 7; i < 15; i++)
			b.mainState._getUnit(i);
		for (int i = 16; i < 21; i++)
			b.mainState._getUnit(i);
		b.mainAI.getState();
		b.ctrlBoard.UpdatePosition(true);
		for (int i = 0; i < 40; i++)
			b.mainAI.doMove(0xffff);
		op.mt = -1;
		moveCastle();
		// Polls up to ten times, about 4 s, for the resignation popup.
		for (int k = 0; k < 10 && d.app.curPopup == null; k++)
			d.waitMs(400);
		assertTrue(popup().contains(op.strName + " resigns."));
		answer(0);
		// After the resignation, Exit reports that the game is over, and answering leaves it.
		d.tap(EXIT_X, TOP_Y);
		assertTrue(popup(), popup().contains("This game is over."));
		answer(0);
		d.waitMs(400);
		assertTrue(medals().contains("New medal: First Win"));
		assertEquals(CCC3.GAME_TOURNAMENT, d.app.nGameState);
		assertEquals(1, Tournament.my.Win);
		assertEquals(1, op.Lose);
		assertEquals(1, op.vsLose);
		assertTrue(Tournament.my.nRankPoint > 0 && op.nRankPoint <= rpOp);
		assertEquals(0x10, Tournament.my.nPosition & 0xf8);
		assertTrue(tour().isSet(0));

		// the semifinal, on a short clock: 2 seconds and one extension of 30
		tour().myTour.nTourLimitTime = 2000;
		tour().myTour.nTourMaxExtend = 1;
		toMyMatch();
		engage();
		b = d.app.board;
		// Whoever moves first, the test makes sure the turn comes back to me, waiting up to 8 s
		// for the computer's reply.
		if (b.thinkingPlayer.player == Tournament.my)
			moveCastle();
		for (int k = 0; k < 20 && b.thinkingPlayer.player != Tournament.my; k++)
			d.waitMs(400);
		// 2.4 s runs past the 2 s limit, so the one extension is used up and about 30 s remain;
		// the next 30.4 s run those out.
		d.waitMs(2400);
		assertEquals(0, b.playerinfo1.nExtendLeft);
		assertTrue(b.playerinfo1.getTimeLeft() > 25000);
		d.waitMs(30400);
		assertTrue(popup().contains("Kim ran out of time and loses the game."));
		answer(0);
		d.tap(EXIT_X, TOP_Y);
		answer(0);
		d.waitMs(400);
		assertTrue(medals().contains("New medal: First Defeat"));
		assertEquals(CCC3.GAME_TOURNAMENT, d.app.nGameState);
		assertEquals(1, Tournament.my.Lose);
		assertTrue((Tournament.my.nPosition & 0xf) >= 8);
		d.shot("tour_out");
	}

	@Test
	public void aMatchCutOffByARestartResumesAndLeavingItLoses() throws Exception {
		register("Kim");
		join();
		toMyMatch();
		engage();
		Board b = d.app.board;
		// Plays until it is my turn, lets 3 s run on my clock, then moves and waits for the reply,
		// so the saved match has time spent and moves recorded.
		if (b.thinkingPlayer.player == Tournament.my)
			moveCastle();
		for (int k = 0; k < 20 && b.thinkingPlayer.player != Tournament.my; k++)
			d.waitMs(400);
		d.waitMs(3000); // on my clock
		moveCastle();
		for (int k = 0; k < 20 && b.thinkingPlayer.player != Tournament.my; k++)
			d.waitMs(400);
		// Snapshot of the units, the record length and my clock, compared after the restart.
		int[] u = b.mainState.U.clone();
		int moves = b.ctrlRecord.nRecordPosition;
		long left = b.playerinfo1.getTimeLeft(); // as kept at the computer's reply

		// A running tournament match keeps the temp file _temp_.tour, which is gone after the
		// match is lost.
		assertTrue(d.act.getFileStreamPath("_temp_.tour").exists());
		// Closing and building a new Device restarts the app; after 4.4 s, two taps on the first
		// menu item lead back to the player list.
		d.close();
		d = new Device();
		d.waitMs(4400);
		d.menu(0);
		d.menu(0);
		assertEquals(Tournament.TOUR_PLAYERLIST, tour().nState);
		toMyMatch();
		d.tap(ENGAGE_X, VS_Y);
		// Declines the popup that scene 3 may show, so the saved match is taken up again.
		if (tour().nScene == 3 && d.app.curPopup != null)
			answer(1);
		d.waitMs(1000);
		b = d.app.board;
		assertNull(popup(), d.app.curPopup); // no new setup question
		for (int i = 0; i < 32; i++)
			assertEquals(u[i] & 0x80000ff, b.mainState.U[i] & 0x80000ff);
		assertEquals(moves, b.ctrlRecord.nRecordPosition);
		long now = b.playerinfo1.getTimeLeft(); // not a new clock: 3 s down, running again since the engage
		// Left minus 2 s allows for the clock running since the engage, and staying under 598000
		// ms rules out a restarted clock.
		assertTrue(now > left - 2000 && now < 598000);
		assertSame(Tournament.my, b.thinkingPlayer.player);
		d.shot("tour_resumed");

		// Leaving an unfinished game warns first: answer 1 stays in the game with no loss counted,
		// and answer 0 leaves and counts the loss.
		d.tap(EXIT_X, TOP_Y);
		assertTrue(popup().contains("This game is not over. If you leave now, you lose it."));
		answer(1);
		assertEquals(CCC3.GAME_GAMMING, d.app.nGameState);
		assertEquals(0, Tournament.my.Lose);
		d.tap(EXIT_X, TOP_Y);
		answer(0);
		d.waitMs(400);
		assertTrue(medals().contains("New medal: First Defeat"));
		assertEquals(CCC3.GAME_TOURNAMENT, d.app.nGameState);
		assertEquals(1, Tournament.my.Lose);
		assertFalse(d.act.getFileStreamPath("_temp_.tour").exists());
	}

	@Test
	public void roomsShowRecordsTrophiesAndMedalsAndEachLineOfMedalsGivesAPresent() throws Exception {
		register("Kim");
		d.menu(1); // Record Room
		assertEquals(Tournament.TOUR_RECORDROOM, tour().nState);
		// The record room lists the 48 players and is shown inside the dialog.
		assertEquals(48, tour().playerFile.objs.size());
		assertTrue(tour().dlg.hasChild(tour().playerFile));
		d.shot("tour_records");
		d.tap(CLOSE_X, TOP_Y);
		d.waitMs(600);
		assertEquals(CCC3.GAME_MENU, d.app.nGameState);
		d.menu(2); // Trophy Room
		assertEquals(Tournament.TOUR_TROPHYROOM, tour().nState);
		d.shot("tour_trophies");
		d.tap(CLOSE_X, TOP_Y);
		d.waitMs(600);

		// three lines: the first two groups of five, and the second medal of every group
		for (int k : new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 16, 21, 26 })
			tour().setMedal(k);
		// Before the Medal Room opens, piece set 1 is unavailable for both games. Three completed
		// lines give three popups in turn: Janggi pieces, Chess pieces, and a background that
		// raises nMaxPattern by one.
		assertFalse(d.app.isAvailPiece(1, false) || d.app.isAvailPiece(1, true));
		int patterns = d.app.nMaxPattern;
		d.menu(4); // Medal Room
		assertEquals(Tournament.TOUR_MEDALROOM, tour().nState);
		assertTrue(popup().contains("You unlocked a new Janggi piece set."));
		answer(0);
		assertTrue(popup().contains("You unlocked a new Chess piece set."));
		answer(0);
		assertTrue(popup().contains("You unlocked a new background."));
		answer(0);
		assertNull(popup());
		assertTrue(d.app.isAvailPiece(1, false) && d.app.isAvailPiece(1, true));
		assertEquals(patterns + 1, d.app.nMaxPattern);
		d.shot("tour_medals");
		d.tap(288, 169); // medal 0, earned
		assertTrue(popup().contains("First Win") && popup().contains("You won your first tournament game."));
		answer(0);
		// Medal 29 is not among those set above, so it reports not earned.
		d.tap(992, 574); // medal 29, not earned
		assertTrue(popup().contains("Not earned yet."));
		answer(0);
		d.tap(CLOSE_X, TOP_Y);
		d.waitMs(600);
		d.menu(4); // no line is new any more
		assertNull(popup());
		d.tap(CLOSE_X, TOP_Y);
	}

	@Test
	public void theSignedInIconIsFittedAndRotatedLikeAPickedPictureAndMyFaceReloadsAtItsSize() throws Exception {
		byte[] icon = java.nio.file.Files.readAllBytes(picture().toPath());
		// No picture is picked in this test, so the face is taken from the signed-in icon.
		ArmActivity.mGPGS.bmpUserIcon = BitmapFactory.decodeByteArray(icon, 0, icon.length);
		d.menu(0);
		d.tap(EDIT_X, EDIT_Y);
		d.type("Kim");
		d.tap(ROTATE_X, ROTATE_Y); // the icon's green band turns to the right side
		d.tap(DONE_X, BAR_Y);
		d.waitMs(1000);
		byte[] png = java.nio.file.Files.readAllBytes(d.act.getFileStreamPath("myFace.png").toPath());
		Bitmap face = BitmapFactory.decodeByteArray(png, 0, png.length);
		int h = face.getHeight() / 2;
		assertTrue(near(face.getPixel(face.getWidth() - 5, h), Color.GREEN) && near(face.getPixel(5, h), Color.RED));

		d.close();
		// After the restart, my face is reloaded from myFace.png.
		d = new Device();
		// the player box of a match sizes the face by its width
		assertEquals(24, Tournament.my.imgFace.forceWidth(24).getHeight(), 0.01f);
	}

	@Test
	public void aCopiedImageKeepsThePicture() throws Exception {
		byte[] png = java.nio.file.Files.readAllBytes(picture().toPath());
		// Copying an Image made from a decoded bitmap must keep its pixels: green near the
		// top-left and red at (395, 395), so the picture is at least 396 px.
		Image copy = Image.createImage(Image.createImage(BitmapFactory.decodeByteArray(png, 0, png.length)));
		assertTrue(near(copy.bmp.getPixel(5, 5), Color.GREEN) && near(copy.bmp.getPixel(395, 395), Color.RED));
	}

	@Test
	public void aPictureThatDoesNotDecodeFailsAsAnIOException() throws Exception {
		// Written under target/, relative to the working folder; the unreadable file and the
		// missing asset must both fail with IOException.
		File f = new File("target/face.txt");
		java.nio.file.Files.write(f.toPath(), "no picture".getBytes());
		assertThrows(IOException.class, () -> Image.createImage(Uri.fromFile(f), 128, 128));
		assertThrows(IOException.class, () -> Image.createImage("none.png", 128, 128));
	}
}
