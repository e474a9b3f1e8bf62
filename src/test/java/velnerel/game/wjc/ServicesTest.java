/*
 * Robolectric tests of the app's services around the game: the quit prompt, the remove-ads
 * purchase and banner, the interstitial, cloud save and restore, the leaderboard score, the update
 * offer and message boxes. Each test starts a new Device through menu(), which waits for the main
 * menu. It then drives the app with menu picks, taps and dialog answers, and reads results from
 * dialogs, views, static flags and files. stop closes the device and clears the static ad-block
 * flag, because statics outlive the activity.
 */
package velnerel.game.wjc;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.PaidBillingClient;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import velnerel.lib.ArmActivity;
import velnerel.lib.BillingActivity;
import velnerel.lib.GameView;
import velnerel.lib.SaveFile;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class ServicesTest {
	/**
	 * Set by menu(); stop() closes it, so every test has to call menu() before it ends.
	 */
	Device d;

	@After
	public void stop() {
		d.close();
		// bAdBlock is static, so a purchase in one test would otherwise hide the banner in the
		// next.
		CCC3.bAdBlock = false;
	}

	Device menu() {
		d = new Device();
		// Four seconds of device time to get past startup to the main menu.
		d.waitMs(4000);
		return d;
	}

	/**
	 * Looks only at the direct children of the content view, where the banner is added; returns
	 * null when there is no AdView.
	 */
	AdView banner() {
		ViewGroup content = d.act.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof AdView)
				return (AdView) content.getChildAt(i);
		return null;
	}

	@Test
	public void backAsksToQuitAndOnlyYesEndsTheApp() {
		menu().back();
		AlertDialog q = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(d.act.getString(R.string.mcl_Quit), shadowOf(q).getMessage().toString());
		// Button 1 declines: the activity keeps running and the menu state is unchanged.
		d.dialog(1);
		assertFalse(d.act.isFinishing());
		assertEquals(CCC3.GAME_MENU, d.app.nGameState);
		d.back();
		// Button 0 confirms, and only then does the activity finish.
		d.dialog(0);
		assertTrue(d.act.isFinishing());
	}

	@Test
	public void removeAdsIsCancelledByTheStoreAndAdsStay() {
		// Menu entry 6 is remove-ads; with the billing client left as it is, the purchase comes
		// back cancelled.
		menu().menu(6);
		assertEquals("Purchasing is cancelled.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(CCC3.bAdBlock);
		assertEquals(View.VISIBLE, banner().getVisibility());
	}

	@Test
	public void paidRemoveAdsTakesTheBannerAwayAndTheMenuSaysSo() throws Exception {
		menu();
		// mHelper is private to BillingActivity, so reflection swaps in a client whose purchase
		// succeeds.
		Field f = BillingActivity.class.getDeclaredField("mHelper");
		f.setAccessible(true);
		f.set(d.act, new PaidBillingClient(d.act, d.act));
		d.menu(6);
		assertTrue(CCC3.bAdBlock);
		assertEquals(View.GONE, banner().getVisibility());
		// Menu info 1060 then reports the ads as removed.
		assertEquals(d.act.getString(R.string.ms_msg_ADRemoved), d.app.getMenuInfo(1060));
	}

	@Test
	public void bannerShowsOnTheMenuAndHidesInAGameWhoseEndShowsTheInterstitial() throws Exception {
		menu();
		assertEquals(View.VISIBLE, banner().getVisibility());
		d.menu(1);
		d.menu(0);
		d.tap(610, 380); // the formation
		d.waitMs(1000);
		assertEquals(CCC3.GAME_GAMMING, d.app.nGameState);
		assertEquals(View.GONE, banner().getVisibility());
		// The interstitial is held in a private field: it exists during the game and is gone once
		// the game is quit.
		Field f = MainActivity.class.getDeclaredField("interstitialAdmob");
		f.setAccessible(true);
		assertNotNull(f.get(d.act));
		d.tap(800, 66); // exit: the end dialog
		d.waitMs(500);
		d.tap(603, 400); // quit
		d.waitMs(1000);
		assertEquals(CCC3.GAME_MENU, d.app.nGameState);
		assertNull(f.get(d.act));
		assertEquals(View.VISIBLE, banner().getVisibility());
	}

	/** A registered player, so that every file the cloud keeps exists. */
	void registered() {
		// Loading and then saving writes the tournament record, so the files the cloud keeps
		// exist.
		d.app.tour.load();
		d.app.tour.save();
	}

	@Test
	public void cloudSavesTheFilesWhenSignedInAndBringsThemBackAtTheNextStart() {
		menu();
		registered();
		// Icon 8 shows the cloud state: 26 while signed out, 8 once menu entry 7 has signed in.
		assertEquals(26, d.app.getIcon(8));
		d.menu(7);
		d.waitMs(1000);
		assertEquals(8, d.app.getIcon(8));
		assertEquals(1, ArmActivity.getLocalParam("CloudUse", 0));
		File snapshot = new File(d.act.getFilesDir(), "snapshots/DefaultSnapshot");
		assertTrue(snapshot.exists());
		assertFalse(SaveFile.bModified);

		d.app.SaveConfiguration();
		// The saved configuration and the raised modified flag make the app upload again.
		SaveFile.bModified = true;
		long before = snapshot.lastModified();
		// The snapshot is dated 10 s back, so a rewrite shows up as a later modification time.
		snapshot.setLastModified(before - 10000);
		d.waitMs(1000);
		assertTrue(snapshot.lastModified() > before - 10000);

		d.close();
		// Two local save files are deleted before the restart; the restart has to bring them back
		// from the cloud.
		new File(d.act.getFilesDir(), "CCCpd").delete();
		new File(d.act.getFilesDir(), "CCC3cfg").delete();
		menu();
		d.waitMs(1000);
		assertTrue(SaveFile.isAllFileExist());

		d.menu(7);
		// Menu entry 7 again signs out: CloudUse returns to 0 and the icon to 26.
		assertEquals(0, ArmActivity.getLocalParam("CloudUse", 1));
		assertEquals(26, d.app.getIcon(8));
	}

	@Test
	public void aCloudCopyFurtherAlongIsKeptAndOursIsSavedAsAConflict() throws Exception {
		menu();
		registered();
		// Five wins make the uploaded copy further along than the local one after it is reset to
		// 0.
		Tournament.my.Win = 5;
		d.menu(7);
		d.waitMs(1000);
		File dir = new File(d.act.getFilesDir(), "snapshots");
		byte[] cloud = Files.readAllBytes(new File(dir, "DefaultSnapshot").toPath());
		Tournament.my.Win = 0;
		SaveFile.bModified = true;
		d.waitMs(1000);
		// The cloud copy stays unchanged; the local one is kept beside it under a name that starts
		// with Conflict-.
		assertArrayEquals(cloud, Files.readAllBytes(new File(dir, "DefaultSnapshot").toPath()));
		String[] names = dir.list();
		Arrays.sort(names);
		assertEquals(2, names.length);
		assertTrue(names[0].startsWith("Conflict-"));
	}

	@Test
	public void leaderboardGetsRankPointsAndClassAndOpens() {
		menu();
		registered();
		d.menu(7);
		d.menu(0);
		d.menu(5);
		Intent board = shadowOf(d.act).getNextStartedActivityForResult().intent;
		// The score sent with the leaderboard intent packs rank points times 10 plus the class.
		assertEquals((long) (Tournament.my.nRankPoint * 10 + Tournament.my.nClass), board.getLongExtra("score", -1));
	}

	@Test
	public void versionCheckOffersAnUpdateOnlyForANewerVersion() {
		// A stored version equal to the build gives no dialog; one higher gives the Update dialog.
		RuntimeEnvironment.getApplication().getSharedPreferences("WJC_version", 0).edit()
			.putString("version", "" + BuildConfig.VERSION_CODE).commit();
		menu();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		d.close();
		RuntimeEnvironment.getApplication().getSharedPreferences("WJC_version", 0).edit()
			.putString("version", "" + (BuildConfig.VERSION_CODE + 1)).commit();
		menu();
		AlertDialog u = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(d.act.getString(R.string.Update), shadowOf(u).getTitle().toString());
	}

	/**
	 * Local overloads of Robolectric's shadowOf, for dialogs and for activities.
	 */
	static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog a) {
		return org.robolectric.Shadows.shadowOf(a);
	}

	static org.robolectric.shadows.ShadowActivity shadowOf(android.app.Activity a) {
		return org.robolectric.Shadows.shadowOf(a);
	}

	@Test
	public void aSecondNoticeShowsItsOwnText() {
		menu();
		GameView.showMessageBox("first");
		d.waitMs(200);
		d.dialog(0);
		GameView.showMessageBox("second");
		d.waitMs(200);
		assertEquals("second", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void anUploadThatCannotBeWrittenIsNotTakenForDone() throws Exception {
		menu();
		registered();
		// A plain file named snapshots stops the folder from being made, so the upload cannot be
		// written.
		Files.write(new File(d.act.getFilesDir(), "snapshots").toPath(), new byte[0]); // no folder for the cloud's files
		SaveFile.tmPlayedInstance = 5000;
		d.menu(7);
		d.waitMs(1000);
		assertEquals(5000, SaveFile.tmPlayedInstance); // still waits to be uploaded
		SaveFile.tmPlayedInstance = 0;
		// bInSaving is a private static that the failed upload leaves set; it is cleared so later
		// tests can save.
		Field f = SaveFile.class.getDeclaredField("bInSaving"); // as the next start has it
		f.setAccessible(true);
		f.set(null, false);
	}
}
