/*
 * Shared drawing helpers for the game's screens: popup and window frames, title bars, intro and
 * tour backgrounds with a checkerboard transition, scrolling and boxed text, cloud puffs, tiled
 * fills and a small pool of fireworks. drawWindowFrame records the window's content area in vx,
 * vy, vw and vh. addCloseButton (without id999) and addOnFrame read that area, so drawWindowFrame
 * must run first. initMisc must be called before the instance methods that use App, png or vs.
 * Several helpers reset the stroke width, font size or shader they change.
 */
package velnerel.game.wjc;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.Random;

import velnerel.lib.ArmActivity;
import velnerel.lib.BlurBuilder;
import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.MMF;
import velnerel.lib.MSR;
import velnerel.lib.TextFile;
import velnerel.lib.VectorString;
import velnerel.lib.defkey;

public class Misc {
	/**
	 * Shared by every call to drawCloud, which reseeds it with a fixed seed each time.
	 */
	static Random rnd = new Random();
	/**
	 * Static so that the static clear() can reach the image pool; initMisc sets it.
	 */
	static PNGList png;
	CCC3 App;
	MMF mmfTmp;
	MSR msr;

	public Misc() {
		super();
	}

	/**
	 * Must run before the instance drawing methods, which read App, png and vs through these
	 * fields.
	 */
	void initMisc(CCC3 app) {
		msr = app.msr;
		png = app.png;
		vs = app.vs;
		App = app;
	}

	/**
	 * Content area inside the window that drawWindowFrame drew last; addCloseButton and addOnFrame
	 * place buttons from it.
	 */
	int vw, vh, vx, vy;
	VectorString vs;

	public static String getString(int resId) {
		return ArmActivity.theActivity.getString(resId);
	}

	public static String getString(int resId, Object... value) {
		return ArmActivity.theActivity.getResources().getString(resId, value);
	}

	/**
	 * Returns an empty string instead of throwing when nIndex lies outside the array.
	 */
	public static String getStringArray(int resId, int nIndex) {
		String[] tmp = ArmActivity.theActivity.getResources().getStringArray(
				resId);
		if (nIndex < 0 || tmp.length <= nIndex)
			return "";

		return tmp[nIndex];
	}

	/**
	 * Draws the frame and a title bar that gets 32 pixels narrower per nItem, leaving room for
	 * that many buttons. It then stores the content area below the bar in vx, vy, vw and vh.
	 */
	void drawWindowFrame(Graphics g, int x, int y, int w, int h, String strTitle, int nItem) {
		g.line_paint.setStrokeWidth(1);
		_drawPopupFrame1(g, x, y, w, h, true,
				def.MAIN_RGB,
				0);
		g.setColor(def.MAIN_RGB);
		g.drawRoundRect(x + 4, y + 4, w - 9 - nItem * 32, 30, 3, 3);
		g.setFontColor(def.MAIN_RGB, Color.WHITE);
		g.drawString(strTitle, x + 8, y + 4 + 15, Graphics.LEFT | Graphics.VCENTER);

		vx = x + 4;
		vy = y + 4 + 30 + 2;
		vw = w - 8;
		// Example: h = 300 gives vh = 300 - 4 - 28 - 8 = 260.
		vh = h - 4 - 28 - 8;
	}

	/**
	 * Uses App.nAniTicker as the frame number, so the popup grows as that ticker advances.
	 */
	boolean drawPopupFrame(Graphics g, int x, int y, int w, int h) {
		return drawPopupFrame(g, x, y, w, h, App.nAniTicker, 0);
	}

	/**
	 * Grows the frame around its centre over five frames and returns true once it reaches full
	 * size.
	 */
	boolean drawPopupFrame(Graphics g, int x, int y, int w, int h, int nFrame, int type) {
		if (nFrame > 4)
			nFrame = 4;

		// The sound plays only on the opening frame.
		if (nFrame == 0)
			App.playEffect(R.raw.fx01);

		y += h / 2;
		x += w / 2;
		// By operator precedence this is 1 << (4 - nFrame). Frames 0 to 4 give rates of 85, 93,
		// 97, 99 and 100 percent.
		int rate = 101 - (1 << 4 - nFrame);

		// The scaled frame is centred on the point computed above. Example: w = 200 at rate 93
		// gives a frame 186 wide that starts 93 left of centre.
		_drawPopupFrame1(g, x - (w * rate) / 2 / 100, y - (h * rate) / 2 / 100, (w * rate) / 100, (h * rate) / 100,
				type == 0);

		return rate == 100;
	}

	void _drawPopupFrame0(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, w, h);
		g.setColor(0x000000);
		g.drawRect(x, y, w - 1, h - 1);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	void _drawPopupFrame1(Graphics g, int x, int y, int w, int h, boolean isNew) {
		_drawPopupFrame1(g, x, y, w, h, isNew, def.MAIN_RGB, 0);
	}

	void _drawPopupFrame1(Graphics g, int x, int y, int w, int h, boolean isNew, int c1, int c2) {
		// A frame that is not new gets a translucent fill. Alpha goes back to 255 before the
		// outline, so the border stays opaque.
		g.setAlpha(isNew ? 255 : 64);
		g.setColor(c2);
		g.fillRoundRect(x + 1, y + 1, w - 3, h - 3, 5.f, 5.f);
		g.setAlpha(255);
		g.setColor(c1);
		g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, 5, 5);
	}

	/**
	 * Draws a light copy shifted by (g.rX, g.rY) first, then the coloured outline at the given
	 * place. The rect is shifted back, so it ends where it started.
	 */
	public static void drawEmbedFrame(Graphics g, RectF rect, int color1) {
		g.line_paint.setStrokeWidth(1.f);
		rect.offset(g.rX, g.rY);
		g.line_paint.setColor(0x40FFFFFF);
		g.drawRoundRect(rect, 3, 3, g.line_paint);
		g.line_paint.setColor(color1);
		rect.offset(-g.rX, -g.rY);
		g.drawRoundRect(rect, 3, 3, g.line_paint);
		// Restores the shared stroke width so later lines are unaffected.
		g.line_paint.setStrokeWidth(g.defStroke);
	}

	public static void drawEmbedFrame2(Graphics g, RectF cr, int color1) {
		g.line_paint.setColor(color1);
		g.line_paint.setStrokeWidth(2.f);
		g.drawRoundRect(cr, 3, 3, g.line_paint);
		g.line_paint.setStrokeWidth(g.defStroke);
	}

	void drawTitle(Graphics g, String str) {
		// Translucent bar across the top of the screen, inset 10 pixels from each edge.
		_drawPopupFrame1(g, 10, 10, GameView.ASW - 20, 40, false);
		g.setFontColor(0xFFFFFF, Color.WHITE);
		g.setFontSize(16);
		g.drawString(str, 20.f, 30.f, Graphics.LEFT | Graphics.VCENTER);
	}

	void drawCover(Graphics g) {
		png.drawGeneralImage(g, PNGList.MSR_INTRO, 1, GameView.cx, GameView.cy, GameView.ASW, GameView.ASH, Graphics.HCENTER
				| Graphics.VCENTER);
	}

	int nLastTourIndex = -1;
	Image imgTourBackground;

	/**
	 * Shows the current tour's background, blurred. The image is rebuilt only when the tour index
	 * changes or nothing is cached. Without a valid tour it falls back to the intro cover.
	 */
	void drawTourCover(Graphics g) {
		if (App.tour.myTour != null && App.tour.myTour.nTourIndex >= 0) {
			if (nLastTourIndex != App.tour.myTour.nTourIndex || imgTourBackground == null) {
				nLastTourIndex = App.tour.myTour.nTourIndex;
				if (imgTourBackground != null) {
					// Frees the previous tour's bitmap before loading the new one.
					imgTourBackground.bmp.recycle();
				}
				imgTourBackground = png.prepareDisposable(PNGList.MSR_TOURB, App.tour.myTour.nTourIndex);

				Bitmap blurred = BlurBuilder.blur(ArmActivity.theActivity, imgTourBackground.bmp, 1.f, 5.f);
				// If blurring produced a new bitmap, the source is freed and only the blurred copy
				// is kept. On null or the same bitmap, the source stays in use.
				if (blurred != null && blurred != imgTourBackground.bmp) {
					imgTourBackground.bmp.recycle();

					imgTourBackground = Image.createImage(blurred);
				}
			}
			imgTourBackground.forceSize(GameView.ASW, GameView.ASH);
			g.drawImage(imgTourBackground, 0.f, 0.f, Graphics.TOP | Graphics.LEFT);
		} else {
			drawCover(g);
		}
	}

	/**
	 * Fills alternate 30-pixel squares in the current colour; bFirst decides whether the top-left
	 * square is filled.
	 */
	void fillCoverChess(Graphics g, boolean bFirst) {
		for (int y = 0; y < GameView.ASH; y += 30) {
			for (int x = 0; x < GameView.ASW; x += 30) {
				if (bFirst)
					g.fillRect(x, y, 30.f, 30.f);
				bFirst = !bFirst;
			}
			// Extra flip at the end of each row. When a row holds an even number of squares, the
			// next row starts in the opposite state, which gives a checkerboard.
			bFirst = !bFirst;
		}
	}

	/**
	 * Eleven-frame transition (0 to 10) in which the two halves of a 40-pixel checkerboard of the
	 * cover slide in opposite directions. It returns true from frame 10 on, and later frames draw
	 * nothing.
	 */
	boolean drawBoardEffect(Graphics g, boolean bFirst, int nFrame) {
		if (nFrame <= 10) {
			App.clear(g, 0);

			// Example: ASW = 480 and nFrame = 3 give a shift of 144. When bFirst is false the
			// shift runs from ASW down to 0, so the halves slide together instead of apart.
			int nXShift = nFrame * GameView.ASW / 10;
			if (!bFirst)
				nXShift = GameView.ASW - nXShift;
			// Passing true and false starts the alternation on opposite cells, so the two calls
			// cover complementary cells.
			drawCoverChess(g, true, nXShift);
			drawCoverChess(g, false, -nXShift);
		}

		return nFrame >= 10;
	}

	void drawCoverChess(Graphics g, boolean bFirst, int nXShift) {
		int w = 40;
		for (int y = 0; y < GameView.ASH; y += w) {
			for (int x = 0; x < GameView.ASW; x += w) {
				// The flip happens before the test, so a cell is drawn only when bFirst turns
				// false.
				bFirst = !bFirst;
				if (bFirst)
					continue;

				// Each cell is clipped to its own square, so only that part of the shifted cover
				// image shows.
				g.reserveClip();
				g.setClip(x, y, 40.f, 40.f);
				png.drawGeneralImage(g, PNGList.MSR_INTRO, 1, GameView.cx + nXShift, GameView.cy, GameView.ASW, GameView.ASH,
						Graphics.HCENTER | Graphics.VCENTER);
				g.recoverClip();
			}
			bFirst = !bFirst;
		}
	}

	void drawBackground(Graphics g) {
		png.drawGeneralImage(g, PNGList.MSR_INTRO, 1, GameView.cx, GameView.cy, GameView.ASW, GameView.ASH, Graphics.HCENTER
				| Graphics.VCENTER);
		// The extra badge image is drawn only for a non-zero client version.
		if (def.nClientVersion != 0)
			png.drawGeneralImage(g, PNGList.MSR_INTRO, 5, GameView.ASW - 10, 10.f, -1, 58, Graphics.RIGHT | Graphics.TOP);
	}

	void drawCopyRight(Graphics g) {
		g.setFontSize(10);
		g.setFontColor(0xFFFFFF, -2);
		g.drawString("V " + GameView.getVersionName() + ",Build " + GameView.getVersionCode(), GameView.cx, GameView.ASH - 20,
				Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString("Copyright 2017 EXAMPLESOFT,Inc. all rights reserved.", GameView.cx, GameView.ASH - 10,
				Graphics.HCENTER | Graphics.BOTTOM);
		// Resets the font size so later text is not drawn at 10.
		g.setFontSize(defkey.FONT_SIZE);
	}

	void drawCoverEffect(Graphics g, int x, int y, int w, int h) {
		drawEffectRect(g, x, y, w, h, 0x200000, 0xFFD900);
	}

	/**
	 * Draws flows along all four edges. The right and bottom flows sit at w - 1 and h - 1 so they
	 * stay inside the rectangle.
	 */
	void drawEffectRect(Graphics g, int x, int y, int w, int h, int cc, int cc2) {
		g.drawHFlow(x, y, w, 0, cc, cc2);
		g.drawVFlow(x, y, 0, h, cc, cc2);
		g.drawHFlow(x, y + h - 1, w, 0, cc, cc2);
		g.drawVFlow(x + w - 1, y, 0, h, cc, cc2);
	}

	/**
	 * With id999 the button goes to the screen's top-right corner at x = ASW - 47, 33 pixels
	 * square. Otherwise it goes at the right end of the title bar that drawWindowFrame drew last.
	 * Either way it gets ID 999 and sends KEY_CLR when clicked.
	 */
	void addCloseButton(CtrlBase ctrl, boolean id999) {
		int xGap = 30 + 1, x = 0, y = 0, w = 0;
		if (id999) {
			x = GameView.ASW - xGap - 16;
			y = 13;
			w = 33;
		} else {
			x = vx + vw - xGap;
			y = vy - 32;
			w = 30;
		}
		CtrlBase bt = ctrl.addChild(new CtrlButton(GameView.mContext.getResources().getDrawable(
				android.R.drawable.ic_menu_revert), null, false).registerClickHandler(new CtrlButton.ClickHandler() {

			@Override
			public void onClick(CtrlBase caller) {
				App.keyPressed(defkey.KEY_CLR);
			}
		}));
		bt.setBounds(x, y, w, w).setID(999);
	}

	/**
	 * Places button i on the title bar, counting leftward in 31-pixel steps. For i = 0, x = vx +
	 * vw - 31, the same slot addCloseButton uses without id999.
	 */
	public void addOnFrame(CtrlBase ctrl, CtrlBase bt, int i) {
		int x = vx + vw - i * 31 - 31;
		int y = vy - 32;
		ctrl.addChild(bt).setBounds(x, y, 30, 30);
	}

	// 스트링 길이가 작으면 흐르지 않음
	static public boolean drawScrollString(Graphics g, String str, float x, float y, float space) {
		boolean ret = false;
		if (str != null && !str.isEmpty()) {
			float len = g.getStringPixelLength(str);
			// Text wider than space scrolls left at one pixel per 20 ms, entering at x + space and
			// repeating once it has passed x. Example: len = 200 and space = 100 give a 6000 ms
			// cycle in which the start moves from x + 100 to x - 200.
			if (len > space) {
				g.drawString(str, x + space
						- (System.currentTimeMillis() % ((int) (len + space) * 20)) / 20,
						y, Graphics.LEFT | Graphics.VCENTER);
			} else {
				g.drawString(str, x, y, Graphics.LEFT | Graphics.VCENTER);
			}
			// Returns whether the text scrolls. Null or empty text draws nothing and returns
			// false.
			ret = len > space;
		}
		return ret;
	}

	/**
	 * Clips to a rounded rectangle so the image, or the black fill, gets rounded corners. It then
	 * adds the outline and a small caption at the top-left.
	 */
	static public void drawFramedImage(Graphics g, Image bg, String str, int x, int y, int w, int h) {
		Path path = new Path();
		path.addRoundRect(new RectF(x + 1, y + 1, x + w - 3, y + h - 3), 5, 5, Path.Direction.CW);
		g.reserveClip();
		g.clipPath(path);
		if (bg != null) {
			bg.forceSize(w, h);
			g.drawImage(bg, x, y, Graphics.LEFT | Graphics.TOP);
		} else {
			g.setColor(0);
			g.fillRect(x, y, w, h);
		}
		// The clip is released before the outline so the border is not cut off.
		g.recoverClip();
		g.setColor(def.MAIN_RGB);
		g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, 5, 5);
		g.setFontSize(8);
		g.drawString(str, x + 5, y + 5, Graphics.LEFT | Graphics.TOP);
		g.setFontSize(defkey.FONT_SIZE);
	}

	/**
	 * Lays msg out in a throwaway rich text box of w by h and paints it translated to (x, y). Save
	 * and restore keep the translation from affecting later drawing.
	 */
	static public void drawBoxedMsg(Graphics g, String msg, int x, int y, int w, int h, int ali, int nCellSize) {
		CtrlRichTextBox ctl = new CtrlRichTextBox(0, 0, w, h, true);
		ctl.setFontSize(nCellSize);
		// TextFile.rxAdjust is static, so this value also applies to other text until it is
		// changed.
		TextFile.rxAdjust = g.rxAdjust;
		ctl.setText(msg);
		ctl.ALIGN_TEXT = ali;
		g.save();
		g.translate(x, y);
		ctl._paint(g, 0);
		g.restore();
	}

	MovFireFly[] tsFly = null;

	/**
	 * Keeps a pool of eight fireworks, created on the first call. Each one gets x from
	 * App.getRnd(200), a start delay in ms from App.getRnd(2500) and its own seed. A firework is
	 * reborn as soon as its play() reports that it has finished.
	 */
	void playFireFly() {
		if (tsFly == null) {
			tsFly = new MovFireFly[8];

			for (int i = 0; i < tsFly.length; i++) {
				tsFly[i] = new MovFireFly(App);
				tsFly[i].birth(App.getRnd(200), App.getRnd(2500), 300, App.rnd.nextLong());
			}
		}

		for (int i = 0; i < tsFly.length; i++) {
			if (!tsFly[i].play()) {
				tsFly[i].birth(App.getRnd(200), App.getRnd(2500), 300, App.rnd.nextLong());
			}
		}
	}

	/**
	 * Draws a cloud of radial-gradient puffs around the centre of the box. The same seed is set on
	 * every call, so sizes, alphas and base positions repeat each frame, and only a small
	 * time-driven wobble moves the puffs.
	 */
	public static void drawCloud(Graphics g, int alpha, int x, int y, int w, int h, int rgb, int rgb2) {
		rnd.setSeed(defkey.RandomSeed);

		double curTime = System.currentTimeMillis();
		// milliseconds taken as degrees, slowed down 16 times
		curTime = curTime * (3.141592 / 180.) / 16.;

		// At least three puffs, otherwise one per 900 square pixels; a 300 by 90 box gives 30.
		final int repeatCount = Math.max(3, (h * w) / 900);
		x += w / 2;
		y += h / 2;
		for (int i = 0; i < repeatCount; i++) {
			// Radius from 10 to 29.
			int r = rnd.nextInt(20) + 10;
			// Puff alpha falls between alpha / 2 and alpha and is moved into the top byte to
			// combine with rgb.
			int a = (int) ((rnd.nextFloat() + 1) * alpha / 2.f) << 24;
			double ry = rnd.nextFloat() - 0.5f;
			// ry in [-0.5, 0.5) is weighted by cos(pi * ry), which drops to zero at the ends.
			// Puffs therefore gather toward the middle, and the offset stays below about a fifth
			// of h.
			float dy = (float) (ry * Math.cos(ry * 3.141592)) * h;
			double rx = rnd.nextFloat() - 0.5f;
			// The horizontal spread is wider: at rx = 0.5 the offset is about 0.35 w.
			float dx = (float) (rx * Math.cos(3.141592 * rx / 2)) * w;

			// Each puff circles within 5 pixels of its base point, with the index i shifting its
			// phase.
			float py = (float) ((y + dy) + Math.cos(i + curTime) * 5);
			float px = (float) ((x + dx) + Math.sin(i + curTime) * 5);
			g.default_paint.setShader(new RadialGradient(px, py, r, a | rgb, rgb2, Shader.TileMode.CLAMP));
			g.fillArc(px, py, r);
		}
		// Clears the shader and resets the colour so later fills on default_paint are plain black.
		g.default_paint.setShader(null);
		g.default_paint.setColor(0xFF000000);
	}

	/**
	 * Tiles MSR_MISC image cc over area, optionally with an emboss filter.
	 */
	static void clear(Graphics g, int cc, Rect area, boolean bEmboss) {
		Image img = png.prepareImages(PNGList.MSR_MISC, cc);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.FILL);
		p.setShader(new BitmapShader(img.bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

		// 필터 적용
		if (bEmboss) {
			float[] direction = new float[] { 1.f, .8f, 1.f };
			float light = 0.3f;
			float specular = 6;
			float blurRadius = 3.5f;
			MaskFilter mf = new EmbossMaskFilter(direction, light, specular, blurRadius);
			p.setMaskFilter(mf);
		}

		// The Rect is divided by the scale factors in place, and the caller's Rect keeps the
		// divided values. Because the canvas is then scaled up, the tiles are drawn enlarged while
		// still covering the original area.
		area.left /= g.rX;
		area.top /= g.rY;
		area.right /= g.rX;
		area.bottom /= g.rY;

		g.scale(g.rX, g.rY);
		g.drawRect(area, p);
		// Undoes the scaling so later drawing uses normal coordinates.
		g.scale(1.f / g.rX, 1.f / g.rY);

		// 필터 해제
		if (bEmboss)
			p.setMaskFilter(null);

		p.setShader(null);
	}
}
