/*
 * Draws a scrollable block of scene text that carries inline markup: tags of the form &X...& set
 * colours, positions, lines, images, embedded controls and clickable buttons, and '%' directives
 * are filled in from arguments before display. setScene loads a scene and counts its lines.
 * countMenu rebuilds one child button per button tag, and _paint walks the lines from the scene
 * start, interpreting tags as it draws. Font size and width must be set before a scene is loaded,
 * because line wrapping and the scroll range are computed from them. Pointer events drag the
 * scroll bar, and button clicks report their index through OnSelChange.
 */
package velnerel.lib;

import android.graphics.Paint;
import android.text.TextPaint;

import java.util.Calendar;

public class CtrlRichTextBox extends CtrlBase {
	
	/**
	 * ID base for embedded controls: an &XN& tag looks up the child whose ID is CTRL_ID + N.
	 */
	private static final int CTRL_ID = 0x2000000;
	/**
	 * ID base for the generated buttons: the i-th button tag of a scene maps to child BTN_ID + i,
	 * which stays below CTRL_ID for any i under 0x1000000.
	 */
	private static final int BTN_ID = 0x1000000;
	/**
	 * Minimum pixel width of an &M& button; getLinePixelWidth reserves the same amount when it
	 * measures such a tag.
	 */
	private static final int MIN_BUTTON_WIDTH = 60;
	/**
	 * Sixteen RGB values selected by index 0..15 in &F and &B tags; any index above 15 restores
	 * the colour that was active when painting began.
	 */
	private static final int[] registerdColor = { 0, 0x7f, 0x7f00, 0x7f0000,
			0xff8000, 0x7f7f, 0x7f007f, 0x3f3f3f, 0xa0a0a0, 0xff,
			0xff00, 0xff0000, 0xffff00, 0xa0ff, 0xff00ff, 0xffffff };
	
	private TextFile txt;
	private Paint fnt_paint = null;
	/**
	 * LINE_HEIGHT is derived from the font: setFontSize uses size + 3 and setFont uses size + 2.
	 */
	private int nFntSize = defkey.FONT_SIZE, LINE_HEIGHT = 13;
	private int nScene, nTotalLine;
	private Image[] imgEmbed;
	/**
	 * Owned as a child control; its range is reset by setScene and AutoExpandHeight, and it is
	 * moved by the pointer handlers.
	 */
	private CtrlScrollBar scroll = new CtrlScrollBar(true, 0xff942b, true);
	private boolean bAutoLineFeed;
	
	public static final int TO_LEFT = 0, TO_CENTER = 2;
	private static final int TO_RIGHT = 1;
	/**
	 * Applies only to the text after a line's last tag; TO_RIGHT and TO_CENTER anchor that text to
	 * the right edge or the middle and ignore the current x.
	 */
	public int ALIGN_TEXT = TO_LEFT;
	private int nFGColor = 0xffffff, nBGColor = 0;
	private EventHandler eventHandler = new EventHandler();

	/**
	 * setFontSize runs before txt exists here, so it skips setScene, and the empty text is never
	 * scene-loaded by this constructor.
	 */
	public CtrlRichTextBox(int x, int y, int w, int h, boolean _bAutoLineFeed) {
		addChild(scroll);
		setFontSize(defkey.FONT_SIZE);
		txt = new TextFile();
		txt.create();
		bAutoLineFeed = _bAutoLineFeed;
		setBounds(x, y, w, h);
	}
	/**
	 * setBounds comes before setNewText so that auto line feed wraps against the real width.
	 */
	public CtrlRichTextBox(TextFile _txt, int nScene, int x, int y, int w, int h, boolean bAutoLineFeed) {
		addChild(scroll);
		setFontSize(defkey.FONT_SIZE);
		this.bAutoLineFeed = bAutoLineFeed;
		setBounds(x, y, w, h);
		setNewText(_txt, nScene);
	}
	public CtrlRichTextBox(boolean bAutoLineFeed)
	{
		addChild(scroll);
		setFontSize(defkey.FONT_SIZE);
		this.bAutoLineFeed = bAutoLineFeed;
		txt = new TextFile();
		txt.create();
	}
	public CtrlRichTextBox(boolean bAutoLineFeed, int w)
	{
		addChild(scroll);
		setFontSize(defkey.FONT_SIZE);
		this.bAutoLineFeed = bAutoLineFeed;
		txt = new TextFile();
		txt.create();
		width = w;
	}
	
	/**
	 * Reuses one TextPaint. When text is already loaded, it reloads the current scene so the line
	 * count and scroll range match the new line height; for example, size 16 gives a LINE_HEIGHT
	 * of 19.
	 */
	public CtrlRichTextBox setFontSize(int size) {
		nFntSize = size;
		if (fnt_paint == null)
			fnt_paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		fnt_paint.setStyle(Paint.Style.FILL);
		fnt_paint.setSubpixelText(true);
		fnt_paint.setLinearText(true);
		fnt_paint.setTextSize(size);
		fnt_paint.setStrokeWidth(1);
		LINE_HEIGHT = size + 3;

		if (txt != null) {
			setScene(nScene, true);
			recalcLayout();
		}
		return this;
	}
	
	/**
	 * Adopts the given paint without rescanning the scene, so nTotalLine and the scroll range keep
	 * their old values until the next setScene.
	 */
	public void setFont(TextPaint paint) {
		fnt_paint = paint;
		nFntSize = (int) paint.getTextSize();
		LINE_HEIGHT = (int) (paint.getTextSize() + 2);
	}
	
	public CtrlRichTextBox setDefaultColor(int nFGColor, int nBGColor) {
		this.nFGColor = nFGColor;
		this.nBGColor = nBGColor;
		return this;
	}

	@Override
	public CtrlBase setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		recalcLayout();
		return this;
	}

	/**
	 * Full content height in pixels, independent of the visible height.
	 */
	@Override
	public int getActualHeight() {
		return nTotalLine * LINE_HEIGHT;
	}
	
	/**
	 * Sizes the control to fit every line plus 4 px, for example 5 lines at 13 px give 69. It
	 * gives the scroll bar equal view and content sizes, so nothing is left to scroll.
	 */
	public void AutoExpandHeight() {
		height = nTotalLine * LINE_HEIGHT + 4;
		scroll.height = height;
		scroll.setScrollInfo(height, height, LINE_HEIGHT);
	}
	
	public void setImgEmbed(Image[] img) {
		imgEmbed = img;
	}
	
	public void setNewText(TextFile _txt, int nScene) {
		txt = _txt;
		setScene(nScene, true);
	}
	
	public void return2Top() { scroll.AutoScrollTo(0); nSelect = 0; }
	/**
	 * Scrolls to the total content height, which brings the last lines into view.
	 */
	public void move2End() { scroll.AutoScrollTo(nTotalLine * LINE_HEIGHT);}

	private int _FilePos;
	/**
	 * Central reload step. It records the scene start in _FilePos, which _paint, countMenu and the
	 * X-control scan all begin from. It recomputes the line count, resets scrolling and selection,
	 * and regenerates the button children.
	 */
	private synchronized void setScene(int nScene, boolean bReadText) {
		this.nScene = nScene;
		// bReadText is false when the caller has already positioned and rewritten txt, as the
		// argument-substituting setNewText does.
		if (bReadText) txt.readScene(nScene); 
		_FilePos = txt.nFilePos;
		nTotalLine = txt.countLine(txt.nFilePos);
        // With wrapping on, the count returned by the rewrap replaces the raw newline count.
        if (bAutoLineFeed) nTotalLine = txt.doAutoLineFeed(fnt_paint, width, LINE_HEIGHT, 0, true, true, (ALIGN_TEXT == TO_CENTER));
		
        // Counting and wrapping move the text cursor, so it is put back at the scene start.
        txt.nFilePos = _FilePos;
		// View size, content size and step size; the content is nTotalLine * LINE_HEIGHT.
		scroll.setScrollInfo(height, nTotalLine * LINE_HEIGHT, LINE_HEIGHT);
		scroll.setScrollPos(0);
		nSelect = 0;
		scroll.next = null;
		
		// Must follow the cursor reset, because countMenu scans from _FilePos.
		nMaxMenu = countMenu();
		invalidate();
	}
	/**
	 * Returns the scene text with every &...& tag removed, for example "&F1&Hi" becomes "Hi".
	 */
	@Override public String toString() {
		StringBuilder sb = new StringBuilder(txt.readWholeSceneText());
		int nFrom;
		while ((nFrom = sb.indexOf("&")) >= 0)
			sb.delete(nFrom, sb.indexOf("&", nFrom+1)+1);
		
		return sb.toString();
	}
	/**
	 * Expands '%' directives in the scene through makeString and writes the result back into the
	 * text buffer over the original span. It then calls setScene without rereading, so the
	 * substituted text is what gets counted and drawn.
	 */
	public synchronized void setNewText(TextFile _txt, int nScene, int[] numArgs, String[] strArgs) {
		txt = _txt;
		txt.readScene(nScene);
		_FilePos = txt.nFilePos;
		String strText = txt.readWholeSceneText();
		int nSceneEnd = txt.nFilePos;
		txt.replace(CtrlRichTextBox.makeString(strText, numArgs, strArgs), _FilePos, nSceneEnd);
		txt.nFilePos = _FilePos;
		setScene(nScene, false);
	}
	
	/**
	 * Appends at the end of the buffer instead of at the current cursor.
	 */
	public synchronized void addString(String str) {
		txt.nFilePos = txt.nTotalChar;
		addString(str, 0);
	}
	
	@Override
	public void setText(String s) {
		clear();
		addString(s, 0);
	}
	
	/**
	 * When maxLines is positive and the text now has more lines, the excess is removed; for
	 * example, 12 lines with maxLines 10 removes 2. It then reloads with scene -1.
	 */
	private synchronized void addString(String str, int maxLines) {
		txt.setText(str, true);
		if (maxLines > 0) {
			int nLines = txt.countLine(0);
			if (nLines > maxLines)
				txt.removeLine(nLines - maxLines);
		}
		setScene(-1, true);
	}

	/**
	 * Resets the scene start to 0 but does not recount lines or rebuild buttons; callers such as
	 * setText reload through addString afterwards.
	 */
	public void clear() {
		txt.clear();
		_FilePos = 0;
	}
	
	/**
	 * Turns '<' and '>' into the &,& and &.& tags, which _paint draws back as the literal
	 * characters. Raw '<' also stops the button and X-control scans.
	 */
	public static String makeSafeString(String src) {
		int len = src.length();
		String out = "";
		for (int i=0; i<len; i++) {
			char cc = src.charAt(i);
			switch (cc) {
			case '<': out += "&,&"; break;
			case '>': out += "&.&"; break;
			default:  out += cc; break;
			}
		}
		return out;
	}
	
	/**
	 * Expands '%' directives that are closed by the next '%'. %% gives '%'. %dN and %sN insert
	 * numArgs[N] and strArgs[N], or nothing when the index is out of range or the string is null.
	 * %Y gives the year and %T gives 12-hour time. For example, "HP %d0% left" with numArgs {42}
	 * gives "HP 42 left".
	 */
	public static String makeString(String src, int[] numArgs, String[] strArgs)
	{
		int len = src.length();
		String out = "";
		for (int i=0; i<len; i++) {
			char cc = src.charAt(i);
			if (cc == '%') {
				int idx = i;
				char f = src.charAt(idx + 1);
				switch (f) {
				case '%': out += "%"; break;
				case 'd':
					// The index starts right after the directive letter, so "%d3%" reads 3.
					int nNum = pickNumber(src, idx += 2);
					if (numArgs != null && numArgs.length > nNum)
						out += numArgs[nNum];
					break;
				case 's':
					int nStr = pickNumber(src, idx += 2);
					if (strArgs != null && strArgs.length > nStr && strArgs[nStr] != null)
						out += strArgs[nStr];
					break;
				case 'Y':
					out += ""+Calendar.getInstance().get(Calendar.YEAR);
					break;
				case 'T':
					Calendar cal = Calendar.getInstance();
					// Calendar.HOUR is 0 at noon and midnight, so it is shown as 12; hour and
					// minute are zero-padded to two digits.
					int nHour = cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR);
					out += (cal.get(Calendar.AM_PM) == 0 ? "오전" : "오후") + " "
					+ (nHour < 10 ? "0" : "") + nHour 
					+ ":" + (cal.get(Calendar.MINUTE) < 10 ? "0" : "") + cal.get(Calendar.MINUTE);
					break;
				// For a precomposed Hangul syllable, (code - 0xAC00) % 28 is its final-consonant
				// index per Unicode, so a non-zero value selects the character at i+2; otherwise
				// the character at i+3 is used unless it is the closing '%'.
				case 'E':
					// 앞 글자(한글)에 받침이 있으면 첫 번째, 없으면 두 번째 글자를 쓴다.
					if ((out.charAt(out.length() - 1) - 0xAC00) % 28 > 0) {
						idx += 2;
						out += src.charAt(idx);
					} else {
						idx += 3;
						char c = src.charAt(idx);
						if (c != '%') out += c;
					}
					break;
				// An unknown directive letter emits a literal '%', and the loop goes on with that
				// letter as ordinary text.
				default: out += "%"; continue;
				}
				// Jumps to the closing '%' of the directive; the loop's i++ then steps past it.
				i = src.indexOf('%', i + 1);
			} else
				out += cc;
		}
		return out;
	}
	
	/**
	 * Reads an optional leading '-' and then decimal digits, stopping at the first other character
	 * or at the end of the string. "12&" gives 12, "-5&" gives -5, and a tag with no digits gives
	 * 0.
	 */
	private static int pickNumber(String src, int idx) {
		int x = 0, multi = 1;
		try {
			for (;; idx++) {
				int c = src.charAt(idx);
				if (x == 0 && c == '-') multi = -1;
				else if (c < '0' || c > '9') {
					break;
				} else x = x * 10 + (c - '0');
			}
		} catch (IndexOutOfBoundsException e) {}
		return x * multi;
	}
	
	/**
	 * Parses hex up to the next '&', so "ff8000&" gives 0xff8000; with no closing '&' the
	 * substring call throws and 0 is returned.
	 */
	private static int pickHexNumber(String src, int idx) {
		int nTo = src.indexOf('&', idx);
		try {
			return Integer.parseInt(src.substring(idx, nTo), 16);
		} catch (IndexOutOfBoundsException e) {}
		return 0;
	}
	
	/**
	 * Measures a button title: only the text before the first '&', '<' or newline counts.
	 */
	private float _getPixelWidth(String s) {
		// 문자열에 &, <, 줄바꿈이 나타나기 직전까지의 픽셀 길이를 구한다.
		int i = 0;
		for (i=0; i<s.length(); i++)
			if (s.charAt(i) == '&' || s.charAt(i) == '<' || s.charAt(i) == '\n') break;
		s = s.substring(0, i);
		return GameView.mGameCanvas.getStringPixelLength(s);
	}

	private static float getLinePixelWidth(String s, int idx, boolean baseOnText) {
		return getLinePixelWidth(GameView.mGameCanvas, s, idx, s.length(), baseOnText);
	}
	/**
	 * Sums glyph widths of visible text until a newline or maxLoop and skips tag bodies. When
	 * baseOnText is true, the first '&' closes the tag the caller is inside. &&, &, and &. count
	 * as one glyph, &| as 2 px, &sN as N px, &M reserves MIN_BUTTON_WIDTH, and &t ends the
	 * measurement early.
	 */
	private static float getLinePixelWidth(Graphics g, String s, int idx, int maxLoop, boolean baseOnText) {
		float fWidth = 0, fMinWidth = 0;
		// baseOnText: idx is inside a tag, so text is skipped up to its closing '&'
		boolean escape = baseOnText;
		for (;idx < maxLoop; idx++) {
			char cc = s.charAt(idx);
			if (cc == '&') {
				escape = !escape;
				if (escape) {
					// A pending &M minimum takes effect when the next tag starts or at the end.
					fWidth = Math.max(fWidth, fMinWidth);
					int cc2 = s.charAt(idx + 1);
					if (cc2 == '&' || cc2 == ',' || cc2 == '.')	fWidth += g.getCharPixelLength(cc);
					else if (cc2 == '|') fWidth += 2;
					else if (cc2 == 's') fWidth += pickNumber(s, idx + 2);
					else if (cc2 == 'M') fMinWidth = fWidth + MIN_BUTTON_WIDTH;
					else if (cc2 == 't') return fWidth;
				}
			} else if (!escape) {
				if (cc == '\n') break;
				fWidth += g.getCharPixelLength(cc);
			}
		}
		
		return Math.max(fWidth, fMinWidth);
	}
	

	/**
	 * Two looks: a 20 px rounded rectangle with a dark border when selected, or three image frames
	 * from "imgCommon" (left cap, tiled middle, right cap), shifted by 3 frames when selected.
	 */
	public static void drawBar(Graphics g, int _x, int _y, int width, boolean selected, boolean aInterface) {
		if (!aInterface) {
			g.setColor(0xd0d0d0);
			g.fillRoundRect(_x, _y, width - 2,  20);
			g.setColor(selected ? 0 : 0xa0a0a0);
			g.drawRoundRect(_x, _y, width - 2,  20);
			g.setColor(0xd0d0d0);
		} else {
			int nIdx = selected ? 3 : 0;
			png.drawGeneralImage(g, "imgCommon", nIdx, _x, _y, 20);
			png.drawGeneralImage(g, "imgCommon", nIdx+2, _x+width, _y, 24);
			g.reserveClip();
			// The clip keeps the 10 px middle tiles from spilling over the caps.
			g.clipRect(_x +4, _y, width-10, 22); 
			int i;
			for (i=4; i<width-6; i+=10)
				png.drawGeneralImage(g, "imgCommon", nIdx+1, _x+i, _y, 20);
			g.recoverClip();
		}
	}
	/**
	 * Leaves the current colour set to the fill colour for whatever the caller draws next.
	 */
	public static void drawiBar(Graphics g, int _x, int _y, int width, int height, boolean selected) {
		int c = selected ? 0xff942b : 0;
		g.fillTitleRect(_x + 2, _y + 1, width - 4, height - 2, c);
		g.setColor(0);
		g.drawRoundRect(_x + 1, _y + 1, width - 2,  height - 2);
		g.setColor(c);
	}

	/**
	 * Standalone variant of _paint that handles only the f, F, b, B and && tags. It returns the
	 * total drawn width so callers can continue on the same line.
	 */
	public static float drawColorString(Graphics g, String s, float _x, float _y) {
		int trueTextColor = g.getFontFgColor();
		int trueBGColor = g.getFontBgColor();
		int pt2 = 0, pt = 0;
		float drawnLen = 0;
		while ((pt2 = s.indexOf('&', pt)) != -1) {
			if (pt2 > 0) {
				String sx = (pt == 0) ? s.substring(0, pt2) : s.substring(pt, pt2);
				drawnLen += g.drawString(sx, _x + drawnLen, _y + 10, 134);
			}
			// A negative &B index is passed through as the background colour itself, and _paint
			// fills its background only when that colour is non-negative.
			char c = s.charAt(pt2 + 1);
			switch (c) {
			case 'f': g.setFontFgColor(pickHexNumber(s, pt2 + 2)); break;
			case 'F':
				int x = pickNumber(s, pt2 + 2);
				if (x > 15) g.setFontFgColor(trueTextColor);
				else g.setFontFgColor(registerdColor[x]);
				break;
			case 'b': g.setFontBgColor(pickHexNumber(s, pt2 + 2)); break;
			case 'B':
				x = pickNumber(s, pt2 + 2);
				if (x > 15) g.setFontBgColor(trueBGColor);
				else if (x < 0) g.setFontBgColor(x);
				else g.setFontBgColor(registerdColor[x]);
				break;
			case '&':
				drawnLen += g.drawString("&", _x + drawnLen, _y + 10, 6);
				break;
			}
			// Moves past the tag's closing '&', so the next text segment starts after it.
			pt = pt2 + 1;
			pt2 = s.indexOf('&', pt);
			pt = (pt2 == -1) ? pt : pt2 + 1;
		}
		drawnLen += (pt == 0) ? g.drawString(s, _x + drawnLen, _y + 10, 134) : g.drawString(s.substring(pt), _x + drawnLen, _y + 10, 134);
		return drawnLen;
	}
	
	/**
	 * Temporarily switches the canvas to this box's font size and restores it afterwards, so other
	 * controls keep their own size.
	 */
	@Override public void OnPaint(Graphics g) {
		float FntSize = g.getFontSize();
		if (FntSize != nFntSize) g.setFontSize(nFntSize);
		g.setFontColor(nFGColor, nBGColor);
		// The scroll offset becomes a negative start y, so lines above the viewport are walked but
		// their tagged text is skipped by the y > -LINE_HEIGHT check.
		_paint(g, (int) -scroll.getScrollPosMotion());
		if (FntSize != nFntSize) g.setFontSize(FntSize);
	}
	
	int nMaxMenu = -1;
	/**
	 * Draws lines from _FilePos until y passes the bottom. Within a line, text between tags is
	 * drawn left to right while _x tracks the pen, and BarWidth indents everything for as many
	 * lines as BarHeight covers.
	 */
	public void _paint(Graphics g, int y) {
		if (nSelect == -1) nSelect = 0;
		
		int trueTextColor = g.getFontFgColor();
		int trueBGColor = g.getFontBgColor();
		int BarWidth = 0, BarHeight = 0, pt2 = 0, nEmbedCounter = 0;
		String sx;
		float _x = 0;
		// Every button is hidden first; only the buttons reached by this pass are drawn again.
		hideMenus();
		if (trueBGColor >= 0) {
			g.setColor(trueBGColor);
			g.fillRect(0, 0, width, height);
		}
		
		char c;
		txt.nFilePos = _FilePos;
		// Each frame rereads from the scene start, so the text cursor is shared state that this
		// loop moves.
		while (y < height && (sx = txt.readNextLine()) != null) {
			int nTextY = LINE_HEIGHT / 2;
			int nStartIdx = 0, nAlign = ALIGN_TEXT, pt = 0;
			_x = 0;
			// BarHeight is used up one line at a time; for example, &v39& with a LINE_HEIGHT of 13
			// keeps the BarWidth indent for 3 lines and clears it at the start of the fourth.
			if (BarHeight <= LINE_HEIGHT) {
				BarHeight = BarWidth = 0;
			} else {
				BarHeight -= LINE_HEIGHT;
			}
			s:
			while ((pt2 = sx.indexOf('&', pt)) != -1) {
				if (pt2 > 0 && pt < pt2 && y > -LINE_HEIGHT) _x += g.drawString(sx.substring(pt, pt2), _x + BarWidth, y + nTextY, 6);
				// A line ending in a bare '&' stops the whole paint pass here.
				if (sx.length() <= pt2+1) return;
				// each &X...& tag changes the drawing state or embeds an element
				switch (c = sx.charAt(pt2 + 1)) {
					case '&':   _x += g.drawString("&", _x + BarWidth, y + nTextY, 6); break;
					case ',':   _x += g.drawString("<", _x + BarWidth, y + nTextY, 6); break;
					case '.':   _x += g.drawString(">", _x + BarWidth, y + nTextY, 6); break;
					case 't':
						// With no number, the tab moves to the next multiple of 4 * HANFONT_WIDTH;
						// with a width of 12 and _x at 30, (int)(30 / 48 + 1) * 48 gives 48. &tN
						// moves to N * HANFONT_WIDTH.
						if (sx.charAt(pt2 + 2) == '&') _x = (int) (_x / (g.HANFONT_WIDTH * 4) + 1) * g.HANFONT_WIDTH * 4;
						else _x = pickNumber(sx, pt2 + 2) * g.HANFONT_WIDTH;
						break;
					// Centres the remaining text within N * HANFONT_WIDTH pixels, or within the
					// rest of the line when N is 0.
					case 'c':
						int nLen = pickNumber(sx, pt2 + 2) * g.HANFONT_WIDTH;
						if (nLen == 0) nLen = width - (int) _x;
						_x += (nLen - getLinePixelWidth(sx, pt2 + 2, true)) / 2;
						break;
					// Centres the remaining text on the whole control, for example (200 - 80) / 2
					// = 60.
					case 'C':
						_x = (width - getLinePixelWidth(sx, pt2 + 2, true)) / 2;
						break;
					case 'E':
						_x = width - pickNumber(sx, pt2 + 2) * g.HANFONT_WIDTH;
						break;
					// &sN adds N pixels; &s0& jumps to the right edge.
					case 's':
						int nSpace = pickNumber(sx, pt2 + 2);
						if (nSpace == 0) _x = width - 1;
						else _x += nSpace;
						break;
					case 'S':
						_x = pickNumber(sx, pt2 + 2);
						break;
					case '|':
						g.setColor(g.getFontFgColor());
						g.drawLine((int) _x + BarWidth, y , (int) _x + BarWidth, y + LINE_HEIGHT - 1);
						_x += 2;
						break;
					case '-':
						int nLen2 = pickNumber(sx, pt2 + 2);
						if (nLen2 <= 0) nLen2 = width;
						else nLen2 *= g.HANFONT_WIDTH;
						g.setColor(g.getFontFgColor());
						g.drawLine((int) _x + BarWidth, y + LINE_HEIGHT/2, nLen2, y + LINE_HEIGHT/2);
						break;
					case '_':
						g.setColor(g.getFontFgColor());
						nLen2 = pickNumber(sx, pt2 + 2);
						if (nLen2 <= 0) nLen2 = width;
						else nLen2 *= g.HANFONT_WIDTH;
						g.drawLine((int) _x + BarWidth, y + LINE_HEIGHT, nLen2, y + LINE_HEIGHT);
						break;
					case 'H':
						int nTo = pickNumber(sx, pt2 + 2);
						if (nTo <= 0) 
							g.drawGradientHLine((int) _x + BarWidth, y, width - (int) _x - BarWidth, 3, 0, 0xffffff, 1);
						else 
							g.drawGradientHLine((int) _x + BarWidth, y, nTo, 3, 0, 0xffffff, 1);
						break;
					// Opens a bar of BarHeight pixels. Without a width it draws a 4 px gradient
					// strip; with a preceding &h width it draws a box and widens the indent by 4.
					case 'V':
						BarHeight = pickNumber(sx, pt2 + 2);
						if (BarWidth == 0) 
							g.drawGradientVLine((int) _x, y, 4, BarHeight, 0, 0xffffff, 1);
						else {
							g.drawPopupBox((int) _x, y, BarWidth, BarHeight);
							BarWidth += 4;
						}
						break;
					case 'h':
						BarWidth = pickNumber(sx, pt2 + 2);
						break;
					case 'v':
						BarHeight = pickNumber(sx, pt2 + 2);
						break;
					case 'b':
						g.setFontBgColor(pickHexNumber(sx, pt2 + 2));
						break;
					case 'B':
						int x = pickNumber(sx, pt2 + 2);
						if (x > 15) g.setFontBgColor(trueBGColor);
						else if (x < 0) g.setFontBgColor(x);
						else g.setFontBgColor(registerdColor[x]);
						break;
					case 'f':
						g.setFontFgColor(pickHexNumber(sx, pt2 + 2));
						break;
					case 'F':
						x = pickNumber(sx, pt2 + 2);
						if (x > 15) g.setFontFgColor(trueTextColor);
						else g.setFontFgColor(registerdColor[x]);
						break;
					case 'l':
						x = pickNumber(sx, pt2 + 2);
						g.setColor(g.getFontFgColor());
						if (x <= 0) x = width;
						else x *= g.HANFONT_WIDTH;
						g.drawLine((int) _x + BarWidth, y, x, y);
						break;
					case 'L':
						x = pickNumber(sx, pt2 + 2);
						g.setColor(g.getFontBgColor());
						if (x <= 0) x = width;
						g.fillRect((int) _x + BarWidth, y, x, LINE_HEIGHT);
						break;
					// A count below 10 means that many lines high, spanning to the right edge;
					// larger values pack the width as N / 10 and the lines as N % 10, so 1203 is
					// 120 px wide and 3 lines high.
					case 'o':
						int nLine = Math.max(1, pickNumber(sx, pt2 + 2));
						g.setColor(g.getFontBgColor());
						if (nLine < 10) g.fillRoundRect((int) _x + BarWidth, y, width - BarWidth - (int) _x, nLine * LINE_HEIGHT - 1);
						else g.fillRoundRect((int) _x + BarWidth, y, nLine/10, (nLine%10) * LINE_HEIGHT - 1);
						break;
					// Uses the same number packing as the 'o' tag.
					case 'Q':
						int nLine2 = Math.max(1, pickNumber(sx, pt2 + 2));
						if (nLine2 < 10) g.drawPopupBox((int) _x + BarWidth, y, width - (int) _x - BarWidth - 4, nLine2*LINE_HEIGHT-1);
						else g.drawPopupBox((int) _x + BarWidth, y, nLine2/10, (nLine2%10) * LINE_HEIGHT - 1);
						break;
					// Image codes split as nCode / 100 and nCode % 100, so 1205 passes 12 and 5.
					case 'G':
						int nCode = pickNumber(sx, pt2 + 2);
						Image img = png.prepareImages(nCode/100, nCode%100);
						img.zoom(0.5f, 0.5f);
						if (y > -img.getHeight()) g.drawImage(img, (int)_x + BarWidth, y, 20);
						break;
					case 'U':
						nCode = pickNumber(sx, pt2 + 2);
						img = png.prepareImages(nCode/100, nCode%100);
						img.zoom(0.50f, 0.50f);
						g.drawImage(img, (int)_x + BarWidth, y + LINE_HEIGHT, 36);
						break;
					case 'g':
						nCode = pickNumber(sx, pt2 + 2);
						img = png.prepareImages(nCode/100, nCode%100);
						img.forceSize(BarWidth, BarHeight);
						if (y > -img.getHeight()) g.drawImage(img, (int)_x + BarWidth, y, 24);
						break;
					case 'i':
						nCode = pickNumber(sx, pt2 + 2);
						if (nCode >= 0 && nCode < imgEmbed.length && imgEmbed[nCode] != null) {
							img = imgEmbed[nCode];
							img.forceSize(BarWidth, BarHeight);
							if (y > -img.getHeight()) g.drawImage(img, (int)_x + BarWidth, y, 24);
						}
						break;
					// Button tags consume the child buttons in order through nEmbedCounter, which
					// matches the order countMenu counted them. The tag number becomes
					// nDefaultKey, and the text up to the next '&' becomes the title.
					case 'a':
					case 'A':
					case 'm':
					case 'M':
					case 'P':
						CtrlButton btn = (CtrlButton) getChildByID(BTN_ID + nEmbedCounter);
						btn.nDefaultKey = pickNumber(sx, pt2 + 2);
						// The title starts after the tag's closing '&'.
						nStartIdx = sx.indexOf('&', pt2 + 1) + 1;
						int nEndIdx = sx.indexOf('&', nStartIdx);
						int mx = (int) _x + BarWidth - 4, my = y - (int) (LINE_HEIGHT * 0.25f);
						btn.height = (int) (LINE_HEIGHT * 1.5f);
						if (nEndIdx < 0) nEndIdx = sx.length();
						btn.strTitle = sx.substring(nStartIdx, nEndIdx);
						btn.width = (int) (_getPixelWidth(btn.strTitle) + 8);

						// 'a' widens the button by its number and leaves the title in the text
						// flow, so the title is drawn over the button with no net change to _x.
						// 'P' falls through to 'A' for a two-line, full-width button but keeps no
						// title and lowers the text. 'M' enforces the minimum width.
						switch (c) {
							case 'a':
								btn.width += btn.nDefaultKey;
								_x -= btn.width - 8;
								nEndIdx = nStartIdx;
								break;
							case 'P':
								btn.bPlain = true;
								nTextY = LINE_HEIGHT;
							case 'A':
								btn.height = LINE_HEIGHT * 2;
								btn.width = width - ((int) _x + BarWidth);
								mx += 4;
								my = y;
								break;
							case 'M':
								btn.width = Math.max(btn.width, MIN_BUTTON_WIDTH);
								_x += 8;
								break;
						}
						if (btn.bPlain) {
							btn.strTitle = null;
							nEndIdx = nStartIdx;
						} else _x += btn.width - 8;
						btn.OnEmbededDraw(g, mx, my);
						nEmbedCounter++;
						// Continuing the labelled loop skips the normal tag advance, so the search
						// resumes at the end of the title.
						pt = nEndIdx;
					    continue s;
					// Lays out the child with ID CTRL_ID + N at the pen position. A child with
					// zero width is first sized to the rest of the line, and its visibility
					// follows what its embedded draw returns.
					case 'X':
						nCode = pickNumber(sx, pt2 + 2);
						CtrlBase com = getChildByID(CTRL_ID + nCode);
						if (com != null) {
							if (com.width == 0) com.setBounds(0, 0, width - (int) _x - BarWidth, com.height);
							com.bVisible = com.OnEmbededDraw(g, (int) _x + BarWidth, y);
						}
						break;
				}
				// Moves past the closing '&'; when there is none, pt is set just past the opening
				// '&'.
				pt = sx.indexOf('&', pt2 + 1);
				if (pt == -1)
					pt = pt2;
				pt++;
			}
	
			switch (nAlign) {
			case TO_LEFT:
				if (pt == 0) g.drawString(sx, _x + BarWidth, y + nTextY, 6);
				else g.drawString(sx.substring(pt), _x + BarWidth, y + nTextY, 6);
				break;
			case TO_RIGHT:
				if (pt == 0) g.drawString(sx, width, y + nTextY, 10);
				else g.drawString(sx.substring(pt), width, y + nTextY, 10);
				break;
			case TO_CENTER:
				if (pt == 0) g.drawString(sx, width / 2, y + nTextY, 3);
				else g.drawString(sx.substring(pt), width / 2, y + nTextY, 3);
				break;
			}
			y += LINE_HEIGHT;
		}
		g.setFontColor(trueTextColor, trueBGColor);
	}
	
	private int _xFP;
	/**
	 * Relies on nMaxMenu being the highest button index created by the last countMenu.
	 */
	private void hideMenus() {
		for (int i=0; i<=nMaxMenu; i++)
			getChildByID(BTN_ID+i).bVisible = false;
	}
	/**
	 * Returns the index of the last button tag, or -1 when there is none, and creates buttons for
	 * IDs BTN_ID through BTN_ID + cnt, all using the shared click handler.
	 */
	private int countMenu() {
		int cnt = countMenu(txt.nTotalChar);
		removeChildren(BTN_ID, BTN_ID);
		for (int i=0; i<=cnt; i++)
			((CtrlButton) addChild(new CtrlButton())).registerClickHandler(eventHandler).setID(BTN_ID + i).setProperty(false, true);
		return cnt;
	}
	/**
	 * Counts a, A, m, M and P tags from the scene start, stopping at the given end, at the first
	 * raw '<' or at a tag with no closing '&'.
	 */
	private int countMenu(int pt2) {
		int ret = -1;
		for (int i=_FilePos; i<pt2; i++) {
			switch (txt.strText.charAt(i)) {
			case '&':
				char c = txt.strText.charAt(++i);
				if (c == 'm' || c == 'M' || c == 'a' || c == 'A' || c == 'P') ret++;
				i = txt.strText.indexOf("&", i);
				if (i < 0) return ret;
				break;
			case '<': return ret;
			}
		}
		
		return ret;
	}
	/**
	 * Restarts the X-control scan at the scene start. The _xFP cursor is shared with
	 * getNextXControlID, which then continues from where it stopped.
	 */
	public int getFirstXControlID() {
		_xFP = _FilePos;
		return getNextXControlID();
	}
	/**
	 * Returns the ID of the next &XN& tag with a non-zero N and leaves the cursor after it. A
	 * result of 0 means the end of the text, a raw '<' or an unclosed tag was reached.
	 */
	private int getNextXControlID() {
		int ret = 0;
		for (;_xFP < txt.nTotalChar; _xFP++) {
			switch (txt.strText.charAt(_xFP)) {
			case '&':
				if (txt.strText.charAt(_xFP + 1) == 'X') ret = pickNumber(txt.strText.toString(), _xFP + 2);
				_xFP = txt.strText.indexOf("&", _xFP + 1);
				if (_xFP < 0) return 0;
				if (ret != 0) {
					_xFP += 1;
					return ret;
				}
				break;
			case '<': return 0;
			}
		}
		
		return 0;
	}
	/**
	 * idx is the button's order among the scene's button tags.
	 */
	public void enableMenu(int idx, boolean bSet) {
		getChildByID(BTN_ID + idx).bDisabled = !bSet;
	}
	/**
	 * Converts a clicked button's ID back to its tag index before passing it on as the selection.
	 */
	class EventHandler implements CtrlButton.ClickHandler {

		@Override
		public void onClick(CtrlBase sender) {
			OnSelChange(sender.id - BTN_ID);
		}

	}
	public boolean OnSelChange(int nSelect) {
		this.nSelect = nSelect;
		invalidate();
		return true;
	}
	/**
	 * A press inside the box takes the drag anchor only when the content needs scrolling. The drag
	 * and release handlers act only while this box holds the anchor, and release gives it up.
	 */
	@Override public boolean pointerPressed(int x, int y) {
		if (scroll.isRequired() && inRect(x, y)) {
			GameView.setDraggingAnchor(this);
			scroll.hold(true, y);
			invalidate();
			return true;
		}
		return false;
	}
	@Override public boolean pointerDragged(int x, int y) {
		if (scroll.isRequired() && GameView.IsDragging(this)) {
			scroll.setScrollPosMotion(y);
			invalidate();
			return true;
		}
		return false;
	}
	@Override public boolean pointerReleased(int x, int y) {
		if (scroll.isRequired() && GameView.IsDragging(this)) {
			GameView.setDraggingAnchor(null);
			scroll.hold(false, y);
			invalidate();
			return true;
		}
		return false;
	}
}
