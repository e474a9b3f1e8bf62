package velnerel.game.wjc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import velnerel.lib.ArmActivity;
import velnerel.lib.CtrlFullScreenSimpleDlg;
import velnerel.lib.GameView;

/**
 * The device under the game: a landscape screen whose surface draws into a bitmap, touches, keys,
 * the clock and the gallery. Each frame of the game's own worker thread runs when the clock moves.
 */
public class Device {
	public static final int W = 1280, H = 720;
	static final int FRAME_MS = 40;

	public final MainActivity act;
	public final CCC3 app;
	public final Bitmap screen = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
	public PrintStream out = System.out;

	private final Semaphore grant = new Semaphore(0), locked = new Semaphore(0);
	private int nToasts, nDialogs, nSpoken;
	private Dialog waitDialog;
	private volatile boolean closed;
	private volatile Throwable crash;

	public Device() {
		// As in a new process: the game keeps these in statics, which outlive an earlier test.
		GameView.ASW = 546;
		CtrlFullScreenSimpleDlg.stack.clear();
		Board.workThread = null;
		try {
			for (String[] f : new String[][] { { "velnerel.lib.GameView", "mTts" }, { "velnerel.lib.CtrlEdit", "edit" } }) {
				java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.US);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the card is in
		act = Robolectric.buildActivity(MainActivity.class).setup().get();
		app = (CCC3) act.findViewById(R.id.mainview);
		nToasts = ShadowToast.shownToastCount();
		nDialogs = ShadowDialog.getShownDialogs().size();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = e);
		GameView.mSurfaceHolder = new Holder();
		app.surfaceChanged(GameView.mSurfaceHolder, 0, W, H);
		app.surfaceCreated(GameView.mSurfaceHolder);
		app.requestFocus();
		await();
	}

	/** Ends the game's worker thread; the activity is not destroyed (it would end the JVM). */
	public void close() {
		closed = true;
		grant.release();
		app.surfaceDestroyed(GameView.mSurfaceHolder);
	}

	private void await() {
		try {
			for (int i = 0; !locked.tryAcquire(100, TimeUnit.MILLISECONDS); i++)
				if (crash != null || i > 600)
					throw new IllegalStateException("the game's frame did not finish", crash);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** One frame: the clock moves FRAME_MS, the main thread runs, the game draws and posts. */
	public void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
		grant.release();
		await();
		shadowOf(Looper.getMainLooper()).idle();
		report();
	}

	public void waitMs(int ms) {
		for (int t = 0; t < ms; t += FRAME_MS)
			frame();
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		app.onTouchEvent(e);
		e.recycle();
		frame();
	}

	public void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		waitMs(200);
	}

	public void drag(int x1, int y1, int x2, int y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 8; i++)
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 8f, y1 + (y2 - y1) * i / 8f);
		touch(MotionEvent.ACTION_UP, x2, y2);
		waitMs(200);
	}

	public void press(int x, int y, int ms) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		waitMs(ms);
		touch(MotionEvent.ACTION_UP, x, y);
		waitMs(200);
	}

	/** Opens item i of the wheel menu: a tap turns it to the front, a tap there opens it. */
	public void menu(int i) {
		CtrlWheelMenu m = app.mvMenu;
		double a = Math.toRadians((i - m.nSelect) * m.DM_a);
		if (i != m.nSelect)
			tap((int) ((m.CX + m.DM_r * Math.cos(a)) * W / GameView.ASW), (int) ((m.CY + m.DM_r * Math.sin(a)) * H / GameView.ASH));
		tap((int) ((m.CX + m.DM_r) * W / GameView.ASW), (int) (m.CY * H / GameView.ASH));
		waitMs(1000);
	}

	/** A key as the device delivers it: down and up to the activity's window. */
	public void key(int code) {
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		waitMs(200);
	}

	public void back() {
		key(KeyEvent.KEYCODE_BACK);
	}

	/** Types into the focused edit and presses its done key. */
	public void type(String text) {
		View v = act.getWindow().getDecorView().findFocus();
		for (int i = 0; i < 50 && !(v instanceof EditText); i++) { // as a person waits for the keyboard
			frame();
			v = act.getWindow().getDecorView().findFocus();
		}
		if (!(v instanceof EditText))
			throw new IllegalStateException("no edit has the focus");
		EditText e = (EditText) v;
		e.setText(text);
		e.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		waitMs(200);
	}

	/** Answers the open image request with a file. */
	public void pick(File f) {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
		if (req == null)
			throw new IllegalStateException("nothing asks for an image");
		shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		waitMs(200);
	}

	/** Presses button n of the dialog on top, in the order they were printed. */
	public void dialog(int n) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		buttons(d).get(n).performClick();
		waitMs(200);
	}

	private static List<Button> buttons(AlertDialog d) {
		List<Button> l = new java.util.ArrayList<>();
		for (int w : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
			Button b = d.getButton(w);
			if (b != null && b.getVisibility() == View.VISIBLE)
				l.add(b);
		}
		return l;
	}

	public File shot(String name) throws IOException {
		File f = new File("target/play/" + name + ".png");
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		out.println("shot " + f);
		return f;
	}

	/** Prints each toast, dialog, spoken text and wait dialog as it appears. */
	private void report() {
		for (; nToasts < ShadowToast.shownToastCount(); nToasts++)
			out.println("toast: " + ShadowToast.getTextOfLatestToast());
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (; nDialogs < shown.size(); nDialogs++)
			describe(shown.get(nDialogs));
		waitHidden();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		if (tts != null) {
			List<String> said = shadowOf(tts).getSpokenTextList();
			for (; nSpoken < said.size(); nSpoken++)
				out.println("speech: " + said.get(nSpoken));
		}
	}

	/** Android's removeDialog dismisses the dialog; Robolectric's only forgets it. */
	private void waitHidden() {
		if (waitDialog != null && (!waitDialog.isShowing() || shadowOf(act).getDialogById(ArmActivity.SHOW_WAITDIALOG) != waitDialog)) {
			waitDialog.dismiss();
			out.println("wait: hidden");
			waitDialog = null;
		}
	}

	private void describe(Dialog d) {
		if (d instanceof ProgressDialog) {
			waitHidden();
			out.println("wait: " + shadowOf((ProgressDialog) d).getMessage());
			waitDialog = d;
			return;
		}
		if (!(d instanceof AlertDialog)) {
			out.println("dialog");
			return;
		}
		AlertDialog a = (AlertDialog) d;
		StringBuilder s = new StringBuilder("dialog: " + shadowOf(a).getTitle() + " | " + shadowOf(a).getMessage());
		List<Button> b = buttons(a);
		for (int i = 0; i < b.size(); i++)
			s.append(" [").append(i).append("] ").append(b.get(i).getText());
		out.println(s);
	}

	/** The game's surface: each lock waits for the next frame and draws into the screen bitmap. */
	class Holder implements SurfaceHolder {
		public Canvas lockCanvas() {
			if (closed)
				return null;
			locked.release();
			grant.acquireUninterruptibly();
			return closed ? null : new Canvas(screen);
		}

		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		public void unlockCanvasAndPost(Canvas c) {
		}

		public void addCallback(Callback callback) {
		}

		public void removeCallback(Callback callback) {
		}

		public boolean isCreating() {
			return false;
		}

		public void setType(int type) {
		}

		public void setFixedSize(int width, int height) {
		}

		public void setSizeFromLayout() {
		}

		public void setFormat(int format) {
		}

		public void setKeepScreenOn(boolean screenOn) {
		}

		public Surface getSurface() {
			return null;
		}

		public Rect getSurfaceFrame() {
			return new Rect(0, 0, W, H);
		}
	}
}
