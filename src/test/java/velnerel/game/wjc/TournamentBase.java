package velnerel.game.wjc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.After;
import org.junit.Before;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.GameView;
import velnerel.lib.TextFile;

/** Steps shared by the tournament tests: the menu, registration, entry and the tournament screens. */
abstract class TournamentBase {
	// screen points (1280x720)
	static final int EDIT_X = 640, EDIT_Y = 479, DONE_X = 947, PICTURE_X = 330, BAR_Y = 664, ROTATE_X = 527, ROTATE_Y = 171;
	static final int CONTINUE_X = 1038, QUIT_X = 825, TOP_Y = 66, ENGAGE_X = 602, REVERT_X = 933, VS_Y = 574, CLOSE_X = 1208;
	static final int EXIT_X = 960;

	Device d;

	@Before
	public void start() throws Exception {
		d = new Device();
		d.waitMs(4400);
	}

	@After
	public void stop() {
		d.close();
		Tournament.bBonusRPMode = false;
	}

	Tournament tour() {
		return d.app.tour;
	}

	s_player player(int id) {
		return id == Tournament.my.idDB ? Tournament.my : tour().playerFile.objs.get(-id);
	}

	/** The text of the popup on top, its lines joined (the box breaks long ones), or null when none is shown. */
	String popup() throws Exception {
		if (d.app.curPopup == null)
			return null;
		Field f = CtrlRichTextBox.class.getDeclaredField("txt");
		f.setAccessible(true);
		return ((TextFile) f.get(d.app.curPopup.getChildByIndex(0))).strText.toString().replace("\n", "");
	}

	/** Taps button n of the popup on top. */
	void answer(int n) {
		CtrlBase b = d.app.curPopup.getChildByIndex(0).getChildByID(0x1000000 + n);
		d.tap((int) (b.getScreenX(b.width / 2f) * Device.W / GameView.ASW), (int) (b.getScreenY(b.height / 2f) * Device.H / GameView.ASH));
		d.waitMs(400);
	}

	/** A gallery picture: a green band over red. */
	File picture() throws IOException {
		Bitmap b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.RED);
		Paint p = new Paint();
		p.setColor(Color.GREEN);
		c.drawRect(0, 0, 400, 100, p);
		File f = new File("target/face.png");
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return f;
	}

	/** Tournament from the main menu: the first visit registers a player with a picture. */
	void register(String name) throws IOException {
		d.menu(0);
		d.tap(EDIT_X, EDIT_Y);
		d.type(name);
		d.tap(PICTURE_X, BAR_Y);
		d.pick(picture());
		d.tap(DONE_X, BAR_Y);
		d.waitMs(1000);
	}

	/** Entry, janggi class 1, and yes to question 5. */
	void join() {
		d.menu(0);
		d.menu(0);
		answer(0);
		d.waitMs(600);
	}

	/** Continue until my pairing comes up. */
	void toMyMatch() {
		for (int k = 0; k < 12 && tour().nScene != 21; k++) {
			d.tap(CONTINUE_X, TOP_Y);
			d.waitMs(400);
		}
	}

	/** Starts my match: no video, the first setup of horses and elephants. */
	void engage() {
		d.tap(ENGAGE_X, VS_Y);
		if (tour().nScene == 3 && d.app.curPopup != null)
			answer(1);
		d.waitMs(800);
		if (d.app.curPopup != null)
			answer(0);
		d.waitMs(600);
	}

	/** Taps board square (x, y), as the board draws it (10, 20 in from its corner). */
	void tapSquare(int x, int y) {
		State st = d.app.board.mainState;
		d.tap(Math.round((st.getRealX(x) + 10) * Device.W / GameView.ASW), Math.round((st.getRealY(y) + 20) * Device.H / GameView.ASH));
	}

	/** Moves my castle (unit slot me+13) one square off its home rank. */
	void moveCastle() {
		Board b = d.app.board;
		int sq = b.mainState.U[(b.bMySide ? 16 : 0) + 13] & 0xff, x = sq >> 4, y = sq & 15;
		tapSquare(x, y);
		tapSquare(x, y == 0 ? 1 : y - 1);
		d.waitMs(400);
	}
}
