/*
 * Robolectric test of the tournament path to a rewarded video: after registering, joining and
 * reaching my pairing, tapping Engage offers a video, and watching it sets the static bonus flag.
 */
package velnerel.game.wjc;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class RewardedVideoTest extends TournamentBase {
	@Test
	public void videoWatchedOnTheEngageScreenDoublesTheNextGain() throws Exception {
		register("Viewer");
		join();
		toMyMatch();
		d.tap(ENGAGE_X, VS_Y);
		assertTrue(popup().startsWith("Watch a short video before the match?"));
		assertFalse(Tournament.bBonusRPMode);
		answer(0); // watch
		d.waitMs(600);
		// The flag stays set after this test ends, so TournamentBase.stop clears it for the tests
		// that follow.
		assertTrue(Tournament.bBonusRPMode);
	}
}
