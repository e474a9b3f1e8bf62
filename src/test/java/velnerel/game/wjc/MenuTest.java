package velnerel.game.wjc;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class MenuTest {
	Device d;

	@Before
	public void start() {
		d = new Device();
	}

	@After
	public void stop() {
		d.close();
	}

	@Test
	public void introPassesToWheelMenuWhoseItemsOpenAndClose() {
		d.waitMs(2000);
		assertNotEquals(CCC3.GAME_MENU, d.app.nGameState);
		d.waitMs(2000);
		assertEquals(CCC3.GAME_MENU, d.app.nGameState);
		assertEquals(1000, d.app.mvMenu.KEY_SCENE);
		d.tap(958, 508); // Practice: turns to the front
		assertEquals(1000, d.app.mvMenu.KEY_SCENE);
		d.tap(1015, 382); // opens its wheel
		d.waitMs(1000);
		assertEquals(1020, d.app.mvMenu.KEY_SCENE);
		d.tap(1208, 66); // close
		d.waitMs(1000);
		assertEquals(1000, d.app.mvMenu.KEY_SCENE);
	}
}
