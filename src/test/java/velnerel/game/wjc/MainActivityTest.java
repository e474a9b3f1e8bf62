/*
 * Starts MainActivity under Robolectric and checks that its main view is a CCC3 and that the
 * static theActivity points to this activity. It also checks that the first start writes CCC3cfg,
 * which loads with AI level 2 and the player moving first.
 */
package velnerel.game.wjc;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsWithGameViewAndWritesDefaultConfiguration() {
		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(act.findViewById(R.id.mainview) instanceof CCC3);
		assertSame(act, MainActivity.theActivity);
		File cfg = new File(act.getFilesDir(), "CCC3cfg");
		assertTrue(cfg.exists());
		CCC3 app = (CCC3) act.findViewById(R.id.mainview);
		assertTrue(app.LoadConfiguration());
		assertEquals(2, app.nTrainAILevel);
		assertTrue(app.bDoFirst);
	}
}
