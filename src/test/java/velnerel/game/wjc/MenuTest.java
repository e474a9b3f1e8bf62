package velnerel.game.wjc;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.VectorString;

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
	public void aDisabledItemsIconIsTintedHalfRed() {
		Image white = Image.createImage(4, 4);
		white.bmp.eraseColor(Color.WHITE);
		Graphics g = Image.createImage(4, 4).getGraphics();
		g.setRedImageColorFilter(); // as the wheel draws a disabled item
		g.drawImage(white, 0, 0, Graphics.LEFT_TOP);
		int c = g._bmp.getPixel(2, 2);
		assertEquals(255, Color.red(c));
		assertEquals(127, Color.green(c), 1);
	}

	@Test
	public void aSmallRotatedVectorStringIsDrawn() throws Exception {
		VectorString vs = new VectorString();
		vs.setScale(4, 4);
		Method m = VectorString.class.getDeclaredMethod("setAngle", int.class);
		m.setAccessible(true);
		m.invoke(vs, 30);
		Graphics g = Image.createImage(40, 40).getGraphics();
		Thread t = new Thread(() -> vs.drawString(g, "A", 10, 10, 0));
		t.setDaemon(true);
		t.start();
		t.join(5000);
		assertFalse(t.isAlive());
	}
}
