package velnerel.game.wjc;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.lang.reflect.Method;

import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.graphics.Bitmap;

import velnerel.lib.CtrlMenu;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.VectorString;
import velnerel.lib.CtrlButton;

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
	public void menuTextWhoseItemsEachEndWithASlash() throws Exception {
		CtrlMenu[] m = new CtrlMenu[1];
		Thread t = new Thread(() -> m[0] = new CtrlMenu("Yes/No/", 1, 0, 0, 100, 40));
		t.setDaemon(true); // a menu text that never ends is left spinning, and the test fails
		t.start();
		t.join(10000);
		assertNotNull(m[0]);
		assertEquals(2, m[0].getMenuCount());
		assertEquals("No", m[0].getSelectedMenuText());
	}

	@Test
	public void listMenusStepTouchAndPaintByTheirOwnLines() {
		// a one-column list has a row for each item, and moving a row steps to the next item
		CtrlMenu col = new CtrlMenu("A/B/C//", 0, CtrlMenu.ONE_COLUMN, 0, 0, 100, 60);
		assertEquals(42, col.getActualHeight());
		assertTrue(col.move2Row(true));
		assertEquals(1, col.nSelect);

		// icons two to a line, with more lines than fit: a tap takes the item drawn under it
		CtrlMenu icons = new CtrlMenu("1/2/3/4/5/6//", 0, CtrlMenu.FIXED_ICON, 0, 0, 100, 28);
		assertTrue(icons.pointerPressed(75, 7));
		assertTrue(icons.pointerReleased(75, 7));
		assertEquals(1, icons.nSelect);

		// a list placed lower down draws only the rows its height holds
		List<String> drawn = new ArrayList<>();
		CtrlMenu list = new CtrlMenu("A/B/C//", 0, CtrlMenu.FIXED_VLIST, 0, 200, 100, 28);
		list.OnPaint(new Graphics(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888)) {
			@Override
			public float drawString(String s, float x, float y, int align) {
				drawn.add(s);
				return super.drawString(s, x, y, align);
			}
		});
		assertEquals(Arrays.asList("A", "B"), drawn);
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
