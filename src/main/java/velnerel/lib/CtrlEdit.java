/*
 * Draws a text input box on the game canvas and routes the real typing through one hidden Android
 * EditText (FakeEditText) that all instances share. beginEdit points that widget at this control,
 * copies in the text, limits and input type, then requests the soft keyboard. While the control is
 * activated, each draw of the widget copies its text and selection back into strTitle and
 * posCursor, and OnPaint renders them with a blinking cursor. A tap is mapped to a character index
 * through getHotItem. The Done action or Enter (single-line only) passes the trimmed text to
 * onEditDone and hides the widget; Back hides it without committing.
 */
package velnerel.lib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class CtrlEdit extends CtrlBase {
	/**
	 * Drawn in place of the text whenever strTitle is null.
	 */
	public String strHint = "입력창입니다.";
	// 최대 글자수
	public int nMaxLength = -1;
	public int nFntSize = defkey.FONT_SIZE;
	public int nInputType = InputType.TYPE_CLASS_TEXT;
	/**
	 * Height of the drawn content from the last paint, with 3 px added.
	 */
	public float fTextHeight = 0;
	/**
	 * Row pitch used for scrolling, hit testing and row layout; OnPaint recomputes it from the
	 * font it draws with.
	 */
	public int nLineHeight;
	public boolean bMultiLine = false;
	public boolean bShadow = true;
	/**
	 * True only while the soft keyboard is up and not fullscreen; the cursor and text sync depend
	 * on it.
	 */
	public boolean bActivated = false;

	/**
	 * A single widget serves every CtrlEdit; ownership passes by setting FakeEditText.ctrlLinked.
	 */
	protected static WidgetLayout edit;
	public int posCursor = 0;
	/**
	 * The control that currently owns the widget; createWidget, beginEdit and the tap path all
	 * overwrite it.
	 */
	private static CtrlEdit curEdit;

	/**
	 * Gets the showSoftInput result. In a fullscreen IME the system's own editor shows the text,
	 * so the control stays inactive and draws no cursor.
	 */
	ResultReceiver resultReceiver = new ResultReceiver(null) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			InputMethodManager imm = (InputMethodManager) GameView.mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && !imm.isFullscreenMode()) {
				bActivated = true;
				invalidate();
			} else
				bActivated = false;
			super.onReceiveResult(resultCode, resultData);
		}
	};

	private boolean bClickable = false;

	public CtrlEdit(String strTitle, int nMaxLength) {
		this.strTitle = strTitle;
		this.nMaxLength = nMaxLength;
		createWidget();
	}

	public CtrlEdit(String strTitle, int nMaxLength, int nInputType) {
		this.strTitle = strTitle;
		this.nMaxLength = nMaxLength;
		this.nInputType = nInputType;
		createWidget();
	}

	private void createWidget() {
		nLineHeight = GameView.mGameCanvas.FNT_HEIGHT + 3;
		// A newly built control becomes current at once, so the OnCreated callback below starts
		// editing on the latest control, not the first one.
		curEdit = this;
		if (edit == null) {
			// With no hardware keyboard the widget spans the whole layout; otherwise it is a 1x1
			// view.
			switch (GameView.mContext.getResources().getConfiguration().keyboard) {
			case Configuration.KEYBOARD_NOKEYS:
				edit = new WidgetLayout(FakeEditText.class, 0, 0,
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				break;
			default:
				edit = new WidgetLayout(FakeEditText.class, 0, 0, 1, 1);
			}

			edit.registerEventHandler(new WidgetLayout.EventHandler() {
				@Override
				public void OnCreated(View view) {
					if (curEdit.strTitle != null)
						curEdit.posCursor = curEdit.strTitle.length();
					curEdit.beginEdit();
				}
			});
		}
	}

	@Override
	public void finalize() {
		// Release the shared widget only if this control still owns it.
		if (curEdit == this)
			edit.deactivate();
		super.finalize();
	}

	/**
	 * Every widget setting is reapplied on each call, because the previous owner may have left a
	 * different input type, length limit or line mode.
	 */
	public void beginEdit() {
		curEdit = this;

		FakeEditText widget = (FakeEditText) edit.widget;
		bActivated = false;
		widget.ctrlLinked = this;
		widget.setText(strTitle);
		widget.setInputType(nInputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// A zero or negative nMaxLength means no limit, so any filter left by the previous owner
		// is cleared.
		if (nMaxLength > 0) {
			widget.setFilters(new InputFilter[] { new InputFilter.LengthFilter(nMaxLength) });
		} else {
			widget.setFilters(new InputFilter[0]);
		}
		widget.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		if (bMultiLine)
			widget.setSingleLine(false);
		else
			widget.setSingleLine(true);
		try {
			// setSelection throws when posCursor is beyond the text, for example after strTitle
			// was shortened from code; the cursor then resets to 0.
			if (strTitle != null && !strTitle.isEmpty()) {
				widget.setSelection(posCursor);
			}
		} catch (IndexOutOfBoundsException e) {
			// 커서 위치가 범위를 벗어나면 0으로 초기화
			posCursor = 0;
		}
		widget.requestFocus();
		widget.bFirstDraw = true;
		InputMethodManager imm = (InputMethodManager) GameView.mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Activation waits for resultReceiver, so the cursor appears only after the IME
			// answers.
			imm.showSoftInput(widget, InputMethodManager.SHOW_FORCED, resultReceiver);
		}
		invalidate();
	}

	synchronized public void onEditing(String text) {

	}

	/**
	 * Returning true makes onEditorAction clear strTitle and posCursor afterwards; false keeps the
	 * committed text.
	 */
	synchronized public boolean onEditDone(String strTitle) {
		this.strTitle = strTitle;
		edit.deactivate();
		this.invalidate();
		if (parent != null)
			parent.invalidate();
		return false;
	}

	public String toString() {
		return strTitle;
	}

	public void setFontSize(int nFntSize) {
		this.nFntSize = nFntSize;
	}

	/**
	 * Font size and colours are saved first and restored at the end, so the shared Graphics state
	 * is unchanged for later controls.
	 */
	synchronized public void OnPaint(Graphics g) {

		float fntSize = g.getFontSize();
		int fntColor = g.getFontFgColor();
		int fntBgColor = g.getFontBgColor();
		if (fntSize != nFntSize)
			g.setFontSize(nFntSize);
		nLineHeight = g.FNT_HEIGHT + 3;
		RectF rectBg;
		// With a shadow the box shrinks by 5 px so the 3 px shadow offset stays inside the bounds.
		if (bShadow)
			rectBg = new RectF(0, 0, width - 5, height - 5);
		else
			rectBg = new RectF(0, 0, width, height);

		g.default_paint.setColor(Color.WHITE);
		if (bShadow) {
			g.default_paint.setShadowLayer(2.0f, 3.0f, 3.0f, Color.BLACK);

			g.drawRoundRect(rectBg, 3, 3, g.default_paint);
			g.default_paint.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
		} else
			g.drawRoundRect(rectBg, 3, 3, g.default_paint);

		if (strTitle != null) {
			g.setFontColor(0, Color.WHITE);
			// Text sits 4 px in from every edge, hence width - 8 and height - 8.
			fTextHeight = drawBoxedMsg(g, strTitle, 4, 4, width - 8, height - 8) + 3;
		} else {
			g.setFontColor(0xffffff, 0xffffffff - 3);
			g.drawString(strHint, 4, 4, 20);
			fTextHeight = nLineHeight + 3;
			g.setFontBgColor(Color.WHITE);
		}

		if (fntSize != nFntSize)
			g.setFontSize(fntSize);
		g.setFontColor(fntColor, fntBgColor);
	}

	// 커서가 있는 줄이 보이도록 세로 스크롤 위치를 계산한다.
	int getSmartScrollPos() {
		// Result is 0 or a negative offset that pushes the text up until the cursor's row touches
		// the bottom edge of the box.
		int fnth = GameView.mGameCanvas.FNT_HEIGHT, ypos = 0;
		int next_line = 0;
		int textHeight = 0;
		while (true) {
			next_line = strTitle.indexOf('\n', next_line);

			// Stops at the first newline at or after the cursor, so textHeight counts only the
			// newlines that come before posCursor.
			if (next_line == -1 || next_line >= posCursor) {
				if (next_line >= 0) {
					next_line++;
					if (next_line < posCursor)
						continue;
				}
				break;
			}

			textHeight += nLineHeight;
			next_line++;
		}

		// Example: with nLineHeight 20 and height 68 the inner height is 60. A cursor on row 4
		// gives textHeight 60, 60 + 20 > 60, so it returns 60 - 60 - 20 = -20 and row 1 scrolls
		// out of view.
		if (textHeight > 0 && textHeight + nLineHeight > height - 8) {
			return height - 8 - textHeight - nLineHeight;
		}
		return ypos;
	}

	// 지정된 영역안에 글씨를 아래로 순차적으로 찍어준다.
	int drawBoxedMsg(Graphics g, String msg, int tx, int ty, int w, int h) {
		int pos = 0;
		// Rows follow newlines and also wrap when a character would pass width w. The scroll
		// offset shifts every row by the same amount.
		int ypos = getSmartScrollPos();
		int next_line = 0;
		float lineWidth = 0, lineLast = 0;
		char c = 0;
		do {
			int lineStart = next_line;
			next_line = msg.indexOf('\n', next_line);
			if (next_line == -1)
				next_line = msg.length();
			lineWidth = 0;
			for (pos = lineStart; pos < next_line; pos++) {
				c = msg.charAt(pos);
				lineLast = g.getCharPixelLength(c);
				// The cursor goes before the character at posCursor, checked before the wrap test.
				if (posCursor == pos) {
					drawCursor(g, tx + lineWidth, ty + ypos);
				}
				if (lineWidth + lineLast > w)
					break;
				lineWidth += lineLast;
			}
			String str = msg.substring(lineStart, pos);
			g.drawString(str, tx, ty + ypos, 20);
			ypos += nLineHeight;
			// When the row ended on its newline, pos + 1 steps past it. A trailing newline
			// therefore yields one more empty row. A wrapped row goes on at the character that did
			// not fit.
			next_line = pos > lineStart && pos < next_line ? pos : pos + 1;
		} while (pos <= msg.length() - 1);

		// A cursor at the end of the text belongs after the last drawn row, one nLineHeight
		// (FNT_HEIGHT + 3) above ypos.
		if (posCursor >= pos)
			drawCursor(g, tx + lineWidth, ty + ypos - 3 - g.FNT_HEIGHT);

		// At least one row's height is reported, even for an empty string.
		return Math.max(ypos, g.FNT_HEIGHT + 3);
	}

	void drawCursor(Graphics g, float xpos, float ypos) {
		// Only the owning, activated control draws a cursor.
		if (curEdit != this || !bActivated)
			return;
		// 강제 호출
		this.invalidate();

		// The cursor is hidden in every odd 500-unit slice of tLastTime, which makes it blink.
		long time = mGameView.tLastTime / 500;
		if ((time % 2) == 1)
			return;

		g.setColor(0);
		g.drawLine(xpos, ypos, xpos, ypos + g.FNT_HEIGHT);
	}

	/**
	 * Maps a point to a character index by walking newline-separated rows from the scroll offset.
	 * Automatic wraps are ignored, and a point past a row's end gives that row's end index.
	 */
	int getHotItem(int x, int y) {
		if (strTitle == null || strTitle.length() == 0)
			return 0;

		int ypos = getSmartScrollPos();

		int lineStart = 0;
		int next_line;
		while (true) {
			next_line = strTitle.indexOf('\n', lineStart);
			if (next_line == -1)
				next_line = strTitle.length();

			if (y >= ypos && y < nLineHeight + ypos) {
				float lineWidth = 0;
				int pos;
				for (pos = lineStart; pos < next_line; pos++) {
					char c = strTitle.charAt(pos);
					float lineLast = GameView.mGameCanvas.getCharPixelLength(c);
					if (x >= lineWidth && x < lineWidth + lineLast)
						break;
					lineWidth += lineLast;
				}
				return pos;
			}
			ypos += nLineHeight;
			// Below the last row, the end of the text (or the index of a trailing newline) is
			// returned.
			if (next_line >= strTitle.length() - 1)
				return next_line;
			lineStart = next_line + 1;
		}
	}

	/**
	 * The first tap calls activate, whose OnCreated callback starts editing. Later taps re-show
	 * the widget, and its setVisibility override calls beginEdit.
	 */
	public void beginEdit(int xPos, int yPos) {
		posCursor = getHotItem(xPos, yPos);
		nSelect = -1;
		curEdit = this;
		if (edit.widget == null)
			edit.activate();
		else {
			((FakeEditText) edit.widget).ctrlLinked = this;
			edit.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean pointerPressed(int x, int y) {
		if (inRect(x, y)) {
			bClickable = true;
			if (!bTransparent) {
				GameView.setDraggingAnchor(this);
			}
			return true;
		}
		return false;
	}

	@Override
	protected boolean pointerDragged(int x, int y) {
		// On a transparent control, a real drag cancels the pending tap.
		if (bTransparent && bClickable)
			bClickable = !isActualDragging();
		return bClickable;
	}

	@Override
	protected boolean pointerReleased(int x, int y) {
		// Editing starts only on release, and only if the press began inside and was not cancelled
		// by a drag.
		if (GameView.IsDragging(this))
			GameView.setDraggingAnchor(null);
		if (inRect(x, y) && bClickable) {
			this.invalidate();
			beginEdit(x, y);
			return true;
		}
		return false;
	}

	/**
	 * The real EditText is almost never drawn. draw mostly just copies text and selection into
	 * ctrlLinked so that the canvas control can paint them.
	 */
	static class FakeEditText extends EditText {

		public CtrlEdit ctrlLinked = null;
		private boolean bDirty = false;

		public boolean bFirstDraw = true;

		public FakeEditText(Context context) {
			super(context);
		}

		@Override
		protected void onSelectionChanged(int selStart, int selEnd) {
			super.onSelectionChanged(selStart, selEnd);

			if (ctrlLinked != null) {
				// A selection change while the control is inactive marks the widget for one real
				// draw; while active it repaints the canvas control.
				if (!ctrlLinked.bActivated)
					bDirty = true;
				else
					ctrlLinked.invalidate();
			}
		}

		@Override
		public void setVisibility(int visibility) {
			super.setVisibility(visibility);

			if (visibility == View.VISIBLE && ctrlLinked != null)
				ctrlLinked.beginEdit();
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// In single-line mode Enter acts as Done instead of inserting a newline.
			if (keyCode == KeyEvent.KEYCODE_ENTER && !ctrlLinked.bMultiLine) {// 소프트 키보드 ENTER
				onEditorAction(EditorInfo.IME_ACTION_DONE);
				return true;

			}

			return super.onKeyDown(keyCode, event);
		}

		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {// 백키
				// Back hides the widget without calling onEditDone, so the text already synced
				// stays uncommitted.
				ctrlLinked.bActivated = false;
				edit.setVisibility(View.INVISIBLE);
			}
			return super.onKeyPreIme(keyCode, event);
		}

		@Override
		public void draw(Canvas canvas) {

			if (ctrlLinked != null && ctrlLinked.bActivated) {
				String text = getText().toString();
				if (text.length() == 0)
					text = "";
				ctrlLinked.posCursor = getSelectionStart();
				ctrlLinked.strTitle = text;
			}

			// The real EditText is drawn only for a dirty inactive state, and never on the first
			// draw after beginEdit.
			if (bDirty && !ctrlLinked.bActivated) {
				if (!bFirstDraw)
					super.draw(canvas);
				bDirty = false;
				bFirstDraw = false;
			}
		}

		@Override
		protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
			super.onTextChanged(text, start, lengthBefore, lengthAfter);

			if (ctrlLinked != null && ctrlLinked.bActivated) {
				ctrlLinked.onEditing(text.toString());
			}
		}

		public void onEditorAction(int actionCode) {
			if (actionCode == EditorInfo.IME_ACTION_DONE) {
				// Text that is only whitespace is committed as null, so the hint shows again.
				String text = getText().toString().trim();
				if (text.length() == 0)
					text = null;
				if (ctrlLinked.onEditDone(text)) {
					ctrlLinked.strTitle = null;
					ctrlLinked.posCursor = 0;
				}
				ctrlLinked.bActivated = false;
				edit.setVisibility(View.INVISIBLE);
			}
			super.onEditorAction(actionCode);
		}
	}

}
