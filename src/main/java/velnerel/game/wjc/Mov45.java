/*
 * Intro animation control. Every paint fills white and centres the loaded image. The first paint
 * only advances the scene; later paints add five jagged purple rings that grow with elapsed time,
 * with repaints requested until 4 s after construction. The constructor opens the imgIntro chunk,
 * loads image 2 and closes the chunk again.
 */
package velnerel.game.wjc;

import android.os.SystemClock;

import java.util.Random;

import velnerel.lib.CtrlBase;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.MathExt;

public class Mov45 extends CtrlBase {
	int cx;
	int cy;

	Random rnd = new Random();
	long tmStart = SystemClock.uptimeMillis();
	int nScene = 0;
	PNGList png;
	GameView App;
	Image bg;

	Mov45(GameView app) {
		png = app.png;
		App = app;

		app.msr.openChunkFile("imgIntro");
		bg = app.msr.loadChunkImage(2);
		bg.forceWidth(208.f);
		app.msr.closeChunkFile();
	}

	public void prepare(int areaX, int areaY, int w, int h) {
		cx = areaX + w / 2;
		// The ring centre sits 73 pixels above the middle of the area.
		cy = areaY + h / 2 - 73;
		setBounds(areaX, areaY, w, h);
	}

	@Override
	public void OnPaint(Graphics g) {
		long tm = SystemClock.uptimeMillis();
		long now = tm - tmStart;

		g.setColor(0xFFFFFF);
		g.fillRect(x, y, width, height);
		g.drawImage(bg, cx, y + height / 2, Graphics.HCENTER | Graphics.VCENTER);

		switch (nScene) {
			case 0:
				++nScene;
				break;
			case 1:
				final int DIV = 10; // 10분할
				// Example: 1000 ms elapsed gives MAX = 100, so ring 0 alternates between radii 100
				// and 110.
				final int MAX = (int) (now) / DIV;

				for (int i = 0; i < 5; i++) {
					drawFuzzyCircle(g, (i + DIV) * MAX / DIV, (i + DIV + 1) * MAX / DIV);
				}
				break;
		}

		if (now < 4000)
			invalidate();
	}

	/**
	 * Draws a polygon whose vertices alternate between radii r and tr at random angle steps of 15
	 * to 44 degrees. The first vertex is kept so the final line closes the shape.
	 */
	void drawFuzzyCircle(Graphics g, int r, int tr) {
		g.setColor(0x846EE4);
		int X = 0, Y = 0, PX = 0, PY = 0, fX = 0, fY = 0;
		int T = 0;
		int m = r;
		while (T < 360) {
			if (m == r) {
				m = tr;
			} else {
				m = r;
			}
			X = (MathExt.cos(T) * m) >> 10;
			Y = (MathExt.sin(T) * m) >> 10;

			if (T > 0) {
				g.drawLine(PX + cx, PY + cy, X + cx, Y + cy);
			} else {
				fX = X;
				fY = Y;
			}
			T += Math.abs(rnd.nextInt() % 30) + 15;
			PX = X;
			PY = Y;
		}
		g.drawLine(fX + cx, fY + cy, X + cx, Y + cy);
	}
}
