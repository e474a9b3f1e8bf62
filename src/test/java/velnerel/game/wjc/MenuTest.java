package velnerel.game.wjc;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.graphics.Bitmap;

import velnerel.lib.CtrlButton;
import velnerel.lib.Graphics;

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

	@Test
	public void menuButtonsDrawPushedFilledAndDisabledOutlined() {
		Bitmap bmp = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
		Graphics g = new Graphics(bmp);
		bmp.eraseColor(0xffffffff);
		CtrlButton.drawButton(g, null, 0, 0, 100, 60, false, true); // disabled
		assertEquals(0xffffffff, bmp.getPixel(50, 30));
		CtrlButton.drawButton(g, null, 0, 0, 100, 60, true, false); // pushed
		assertEquals(0xffff942b, bmp.getPixel(50, 30));
	}
}
