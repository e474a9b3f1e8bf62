package velnerel.game.wjc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Environment;
import android.speech.tts.TextToSpeech;

import velnerel.lib.CtrlSaveLoad;
import velnerel.lib.GameView;
import velnerel.lib.MSR;
import velnerel.lib.Sound;

/** The options dialog from the main menu: each tab, where its settings act, and CCC3cfg across a restart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class OptionsTest {
	// screen points of the dialog (1280x720)
	static final int CLOSE_X = 968, CLOSE_Y = 178, TAB_Y = 275;
	static final int[] TAB_X = { 340, 478, 632, 765 };
	static final int[] PIECE_X = { 520, 607, 693, 780, 866, 953 };

	Device d;

	@Before
	public void start() {
		d = new Device();
		d.waitMs(4400);
		assertEquals(CCC3.GAME_MENU, d.app.nGameState);
	}

	void openOptions() {
		d.tap(640, 382); // Opt turns to the front
		d.tap(1015, 382); // and opens
		d.waitMs(600);
		assertEquals(CCC3.GAME_OPTIONS, d.app.nGameState);
	}

	@After
	public void stop() {
		d.close();
	}

	/** Closes the dialog, then starts the app again on the same files. */
	void closeAndRestart() {
		d.tap(CLOSE_X, CLOSE_Y);
		assertEquals(CCC3.GAME_MENU, d.app.nGameState);
		d.close();
		d = new Device();
	}

	static Object field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	@Test
	public void soundTabSetsVolumesAndVoice() throws Exception {
		openOptions();
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		d.drag(736, 357, 875, 357); // music 50 -> 80
		assertEquals(80, d.app.volMusic);
		MediaPlayer bgm = (MediaPlayer) field(Sound.class, "bgm");
		assertEquals(0.8f, shadowOf(bgm).getLeftVolume(), 0.001f);

		ShadowSoundPool pool = shadowOf((SoundPool) field(Sound.class, "sp"));
		pool.clearPlayed();
		d.tap(643, 436); // effects 50 -> 30: the sample plays at the new volume
		assertEquals(30, d.app.volFX);
		assertEquals(1, pool.getResourcePlaybacks(R.raw.fx12).size());
		assertEquals(0.3f, pool.getResourcePlaybacks(R.raw.fx12).get(0).leftVolume, 0.001f);
		d.tap(643, 436); // the same value plays nothing
		assertEquals(1, pool.getResourcePlaybacks(R.raw.fx12).size());

		// voice on: a sample is spoken, and where Korean can't be spoken the message says so
		int toasts = ShadowToast.shownToastCount();
		d.tap(520, 520);
		TextToSpeech tts = (TextToSpeech) field(GameView.class, "mTts");
		assertTrue(shadowOf(tts).getSpokenTextList().contains(d.act.getString(R.string.ccc_voiceon)));
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(d.act.getString(R.string.ccc_voicenotavailable), ShadowToast.getTextOfLatestToast());
		d.tap(613, 520); // off, and on again where Korean is available: no message
		ShadowTextToSpeech.addLanguageAvailability(Locale.KOREA);
		d.tap(520, 520);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());

		closeAndRestart();
		assertEquals(80, d.app.volMusic);
		assertEquals(30, d.app.volFX);
		assertTrue((Boolean) field(GameView.class, "bText2Speech"));
	}

	@Test
	public void displayAndPracticeTabsTakeEffectOnTheBoard() throws Exception {
		d.app.unlockPiece(2, true);
		d.app.unlockPiece(3, false);
		openOptions();
		d.tap(TAB_X[1], TAB_Y);
		int toasts = ShadowToast.shownToastCount();
		d.tap(PIECE_X[4], 351); // a locked chess set: the help to unlock, nothing chosen
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(d.act.getString(R.string.ccc_tounlock), ShadowToast.getTextOfLatestToast());
		assertEquals(0, d.app.nPieceType[0]);
		d.tap(PIECE_X[2], 351);
		d.tap(PIECE_X[3], 432);
		d.tap(886, 515); // the background two to the right
		d.waitMs(600);
		assertArrayEquals(new int[] { 2, 3 }, d.app.nPieceType);
		assertEquals(2, d.app.nPattern);

		d.tap(TAB_X[2], TAB_Y);
		d.tap(625, 374); // AI level Easy
		d.tap(864, 486); // the AI moves first
		assertEquals(1, d.app.nTrainAILevel);
		assertFalse(d.app.bDoFirst);

		// chess practice: Opt is at the front, Play top left; C-AI below J-AI
		d.tap(CLOSE_X, CLOSE_Y);
		d.tap(694, 254);
		d.tap(1015, 382);
		d.waitMs(600);
		d.tap(958, 508);
		d.tap(1015, 382);
		d.waitMs(1500);
		Board b = d.app.board;
		assertEquals(CCC3.GAME_GAMMING, d.app.nGameState);
		assertTrue(b.bChess);
		MSR set = new MSR();
		assertTrue(set.openChunkFile("imgC2"));
		assertTrue(set.loadChunkImage(0).bmp.sameAs(State_C.imgUnit[1].bmp));
		Bitmap tile = set.openChunkFile("imgMisc") ? set.loadChunkImage(2).bmp : null;
		assertEquals(tile.getPixel(0, 0), d.screen.getPixel(1, 1)); // the background
		assertEquals(Board.RatedAI[1], b.player2.ai);
		assertFalse(b.bMySide);

		d.close();
		d = new Device();
		assertArrayEquals(new int[] { 2, 3 }, d.app.nPieceType);
		assertEquals(2, d.app.nPattern);
		assertEquals(1, d.app.nTrainAILevel);
		assertFalse(d.app.bDoFirst);
	}

	@Test
	public void miscTabSetsStorageVideosAndZoom() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		openOptions();
		d.tap(TAB_X[3], TAB_Y);
		d.tap(473, 374); // chat is only for res_type "ko": disabled
		assertFalse(d.app.bTalk);
		d.tap(801, 374); // no external storage: "on" is disabled
		assertFalse(CtrlSaveLoad.bUsingSDCard);
		d.tap(567, 486); // videos off
		d.tap(801, 486); // magnify on
		assertFalse(MainActivity.bDownloadVideo);
		assertEquals(1.5f, d.app.fMaxZoomRate, 0);

		d.tap(CLOSE_X, CLOSE_Y);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		d.tap(1015, 382);
		d.waitMs(600);
		d.tap(TAB_X[3], TAB_Y);
		d.tap(801, 374);
		assertTrue(CtrlSaveLoad.bUsingSDCard);

		// a restart reads them back: no video ad is readied on the menu
		MainActivity.bDownloadVideo = true;
		CtrlSaveLoad.bUsingSDCard = false;
		closeAndRestart();
		assertFalse(MainActivity.bDownloadVideo);
		assertTrue(CtrlSaveLoad.bUsingSDCard);
		assertEquals(1.5f, d.app.fMaxZoomRate, 0);
		d.waitMs(4400);
		assertEquals(CCC3.GAME_MENU, d.app.nGameState);
		assertNull(d.act.video);
	}

	@Test
	public void musicStoppedWhilePausedStaysStopped() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(60000, 0)); // tracks that play
		d.app.playMMFRaw(R.raw.misc00, true);
		d.waitMs(200);
		assertTrue(((MediaPlayer) field(Sound.class, "bgm")).isPlaying());
		d.app.MidiPause(true); // the app goes to the background
		d.app.MidiStop();
		d.app.MidiPause(false);
		MediaPlayer bgm = (MediaPlayer) field(Sound.class, "bgm");
		assertTrue(bgm == null || !bgm.isPlaying());
	}

	@Test
	public void aLoopedEffectStartsAfterTheSameEffectPlayedOnce() throws Exception {
		ShadowSoundPool pool = shadowOf((SoundPool) field(Sound.class, "sp"));
		pool.clearPlayed();
		Sound.play(R.raw.fx12, false);
		for (int i = 0; i < 100 && pool.getResourcePlaybacks(R.raw.fx12).isEmpty(); i++)
			Thread.sleep(10);
		Thread.sleep(50);
		Sound.play(R.raw.fx12, true);
		for (int i = 0; i < 100 && pool.getResourcePlaybacks(R.raw.fx12).size() < 2; i++)
			Thread.sleep(10);
		assertEquals(2, pool.getResourcePlaybacks(R.raw.fx12).size());
		assertEquals(-1, pool.getResourcePlaybacks(R.raw.fx12).get(1).loop);
		Sound.stop();
	}
}
