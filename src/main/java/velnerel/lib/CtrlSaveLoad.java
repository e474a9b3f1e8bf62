/*
 * Abstract list control that browses saved files in a folder under the app's internal storage, or
 * its external storage when bUsingSDCard is set, and lets subclasses save, load or delete them. On
 * disk each name is stored as uppercase hex of its bytes plus ".usr", and encode and decode
 * convert between that form and the shown name. seekPath lists a folder, orders it with qksort and
 * refills the rows as "time\nname" with the File as row data; _paintLine later splits that text on
 * the newline. The constructor calls openRoot, which sets root and curPath for back, isRoot,
 * createPath and OnSaveAs. Static helpers copy an asset tree into storage, translating hex names
 * for non-Korean resources.
 */
package velnerel.lib;

import android.content.res.AssetManager;
import android.graphics.RectF;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Calendar;

import velnerel.game.wjc.Misc;
import velnerel.game.wjc.R;

public abstract class CtrlSaveLoad extends CtrlList {
    /**
     * Set to the current time in the constructor; getTimeString compares years against it.
     */
    Calendar nowCal = Calendar.getInstance();
	Image imgFile;
	Image imgFolder;
	File root = null, curPath;
	boolean bSave;
	String strAddtionalPath;

	/**
	 * Builds "[year-]month-day hour:minute" and drops the year when it matches nowCal's year.
	 * Calendar counts months from 0, hence the +1.
	 */
	String getTimeString(long nMillis) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(nMillis);
		int nYear = calendar.get(Calendar.YEAR);
		String strYear = nYear == nowCal.get(Calendar.YEAR) ? "" : Long.toString(nYear) + "-";
		return strYear +
			Graphics.FLString(calendar.get(Calendar.MONTH) + 1, 2) + "-" +
			Graphics.FLString(calendar.get(Calendar.DATE), 2) + " " +
			Graphics.FLString(calendar.get(Calendar.HOUR_OF_DAY), 2) + ":" +
			Graphics.FLString(calendar.get(Calendar.MINUTE), 2);
	}
	static boolean mExternalStorageAvailable = false, mExternalStorageWriteable = false;
	/**
	 * Refreshes both static flags and returns true only when the media is writable.
	 */
	public static boolean updateExternalStorageState() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) { // We can read and write the media
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) { // We can only read the media
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    } else {
	        mExternalStorageAvailable = mExternalStorageWriteable = false; // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
	    }
	    return mExternalStorageAvailable && mExternalStorageWriteable;
	}

	boolean openRoot() {
		if (bUsingSDCard) {
			updateExternalStorageState();
			// Parses as !available || (!writable && bSave), so load mode still opens read-only
			// media but save mode does not.
			if (!mExternalStorageAvailable || !mExternalStorageWriteable && bSave) return false;
			root = new File(GameView.mContext.getExternalFilesDir(null).getAbsolutePath() + File.separator + strAddtionalPath);
		} else {
			root = new File(GameView.mContext.getFilesDir().getAbsolutePath() + File.separator + strAddtionalPath);
		}
        // File.mkdir creates only the last level, so the parent storage folder must already exist.
        if (!root.exists()) root.mkdir();
		seekPath(root);
		return true;
	}
	public static boolean bUsingSDCard;
	public CtrlSaveLoad(boolean _bSave, String strAddtionalPath) {
		super(30, 30);
		bSave = _bSave;
		this.strAddtionalPath = strAddtionalPath;
    	imgFile = png.prepareImages("imgCommon", 17).zoom(0.5f, 0.5f);
    	imgFolder = png.prepareImages("imgCommon", 18).zoom(0.5f, 0.5f);

    	nowCal.setTimeInMillis(System.currentTimeMillis());

    	// Only one button is built: btnDelete in save mode, btnLoad in load mode, and the other
    	// stays null. The buttons are hidden and are drawn inside the selected row by _paintLine,
    	// which checks bSave before touching either.
    	if (bSave) {
	        (btnDelete = new CtrlButton(GameView.mContext.getResources().getDrawable(
	        		android.R.drawable.ic_menu_delete), null, false)).registerClickHandler(new CtrlButton.ClickHandler() {
				@Override
				public void onClick(CtrlBase t) {
					OnDeleteFile();
				}
			}).setBounds(0, 0, 24, 24).bVisible = false;
	    	addChild(btnDelete);
    	} else {
	        (btnLoad = new CtrlButton(GameView.mContext.getResources().getDrawable(
	        		android.R.drawable.ic_menu_save), Misc.getString(R.string.csl_load), false)).registerClickHandler(new CtrlButton.ClickHandler() {
				@Override
				public void onClick(CtrlBase t) {
					load();
				}
			}).setBounds(0, 0, 72, 24).bVisible = false;
	    	addChild(btnLoad);
    	}

		openRoot();

	}
	CtrlButton btnDelete, btnLoad;
	public void back() {
		// seekPath returns false and leaves the list unchanged if the parent is not a directory.
		seekPath(curPath.getParentFile());
	}
	public boolean isRoot() {
		return root.compareTo(curPath) == 0;
	}
	public void createPath(String strPath) {
		(getEncodedFile(curPath, strPath)).mkdir();
		seekPath(curPath);
	}

	public static String getDecodedFileName(File file) {
		return decode(file.getName());
	}

	final static String HEX = "0123456789ABCDEF"; // 상수처리한다.
	/**
	 * Strips ".usr" and turns each pair of hex digits back into a byte, using the platform charset
	 * as encode does. An odd-length name makes charAt throw on its last pair, and the name is then
	 * returned without its suffix.
	 */
	public static String decode(String str) {
		if (str.endsWith(".usr"))
			str = str.substring(0, str.length() - 4);

	    try {
		    byte[] data = new byte[str.length() / 2]; // 데이터를 담을 barray생성
		    int j = 0;
		    for(int i = 0;i < str.length();i++,j++) { // 두 문자씩 반복
		        data[j] = (byte) (HEX.indexOf(str.charAt(i)) << 4 | HEX.indexOf(str.charAt(++i))); // 반에 반씩 잘라서 변환한다.
		    }
		    return new String(data); // byte -> String 변환
	    } catch (Exception e) {
	    	return str;
	    }
	}

	public static File getEncodedFile(File file, String strFilename) {
        return new File(file, encode(strFilename) + ".usr");
	}
	/**
	 * Writes every byte as two uppercase digits from HEX, high nibble first; for example "AB"
	 * gives bytes 0x41, 0x42 and so "4142".
	 */
	public static String encode(String str) {
	    byte[] data = str.getBytes();
	    // byte 1개는 문자 2개(4비트 2개)가 된다.
	    String result = "";
	    for(int i = 0;i < data.length;i++) { // 배열길이만큼 반복
	        int decimal = data[i] & 0xff; // byte를 0~255의 int로 변환한다.
	        result += HEX.charAt(decimal >> 4); // 4비트 2개중에 상위 4비트를 문자로 변환한다.
	        result += HEX.charAt(decimal & 0xf); // 4비트 2개중에 하위 4비트를 문자로 변환한다. (& = AND연산)
	    }
	    return result;
	}

	public static void _debugFile(byte[] arr, String strFName) {
		File file = new File(GameView.mContext.getExternalFilesDir(null).getAbsolutePath() + File.separator + strFName);
		try {
			RandomAccessFile out = new RandomAccessFile(file, "rw");
			out.write(arr);
			out.close();
		} catch (Exception e) {
		}
	}
	public static void copyInputstream2File(InputStream is, File file) throws Exception {
    	int nLen = 0;
    	byte[] buf = new byte[4096];
    	RandomAccessFile out = new RandomAccessFile(file, "rw");
    	// Mode "rw" keeps old content past the new end, so the file is truncated first.
    	out.setLength(0);
        while (true) {
        	// read returns -1 at the end of the stream, which stops the loop; the caller closes
        	// the stream.
        	nLen = is.read(buf);
            if (nLen > 0) out.write(buf, 0, nLen); else break;
        }
        out.close();
	}
	static public String getGlobalPathName(String strName) {
			// Names pass through unchanged for Korean resources and for the two names "CB" and
			// "JB". Otherwise the hex name is decoded, known terms are replaced with localized
			// strings and the result is re-encoded.
			if (ArmActivity.mResType.equals("ko")) return strName;
        if (!(strName.equals("CB") || strName.equals("JB"))) {
    		return encode(decode(strName).replaceAll("\uae30\ubcf4\ubaa8\uc74c", Misc.getString(R.string.cvt_gibo))
    				.replaceAll("\ubc15\ubcf4", Misc.getString(R.string.cvt_quiz))
    				.replaceAll("\uc591\uadc0\ub9c8", Misc.getString(R.string.cvt_smms))
    				.replaceAll("\uadc0\ub9c8", Misc.getString(R.string.cvt_msms))
    				.replaceAll("\uc6d0\uc559\ub9c8", Misc.getString(R.string.cvt_mssm))
    				.replaceAll("\uc5f0\uc7a5\uad70", Misc.getString(R.string.cvt_cc))
    				.replaceAll("\ud55c\uc218\ub700", Misc.getString(R.string.cvt_to))
    				.replaceAll("\uc218\uccb4\ud06c\uba54\uc774\ud2b8", Misc.getString(R.string.cvt_movequiz))
    				.replaceAll("\uccb4\ud06c\uba54\uc774\ud2b8", Misc.getString(R.string.cvt_quiz))
    				.replaceAll("\ud751", Misc.getString(R.string.st_black))
    				.replaceAll("\ubc31", Misc.getString(R.string.st_white))
    				.replaceAll("\uc2b9\ub9ac", Misc.getString(R.string.cvt_win))
    				.replaceAll("\ubb34\uc2b9\ubd80", Misc.getString(R.string.cvt_draw))
    				);
        } else
    		return strName;
	}
	static public void copyAssetFiles2System(String strRoot, File rootFile) throws Exception {
		// A null target means the app's internal files folder.
		if (rootFile == null) rootFile = new File(GameView.mContext.getFilesDir().getAbsolutePath());
		if (!rootFile.exists()) rootFile.mkdir();
		AssetManager assets = GameView.mContext.getAssets();
		InputStream is = null;
		String[] strFilter = assets.list(strRoot);
		String strNewName;
		for (String strName: strFilter) {
			// The stored name is translated from the bare asset name before the asset path is
			// prefixed.
			strNewName = getGlobalPathName(strName);
			if (strRoot.length() > 0) strName = strRoot + File.separator + strName;
			// Opening a folder as an asset throws FileNotFoundException, which is how folders are
			// told apart and copied recursively.
			try {
				is = assets.open(strName);
			} catch (FileNotFoundException e) {
				// not a file: treat it as a folder and copy recursively
				copyAssetFiles2System(strName, new File(rootFile, strNewName));
				continue;
			}
			// Assets reporting nothing available are not written, and a failed copy of one file is
			// ignored so the rest still copy.
			if (is.available() > 0) {
				try {
					copyInputstream2File(is, new File(rootFile, strNewName));
				} catch (Exception e) {
				}
			}
			is.close();
		}
	}

	/**
	 * True means lhs goes after rhs. Folders come before files, then newer entries before older
	 * ones by whole minutes, then ascending names. For example, times of 120000 ms and 179999 ms
	 * both fall in minute 2, so the names decide.
	 */
	boolean _comparator(File lhs, File rhs) {
		if (lhs.isDirectory() && rhs.isFile()) return false;
		if (rhs.isDirectory() && lhs.isFile()) return true;
		long nLhs = (lhs.lastModified() / 60000), nRhs = (rhs.lastModified() / 60000);
		if (nLhs > nRhs) return false;
		if (nLhs < nRhs) return true;
		return lhs.getName().compareTo(rhs.getName()) > 0;
	}

	/**
	 * Partitions around the middle element. k moves left past entries that _comparator places
	 * after the pivot, and other entries are swapped toward i. The two sides are then sorted
	 * recursively.
	 */
	void qksort(File[] array, int nLeft, int nRight) {
		if (nLeft >= nRight) return;

		File pivot = array[(nLeft + nRight) >> 1];
		int j = nLeft, i = nLeft, k = nRight;
		while (i <= k) {
			if (_comparator(array[k], pivot)) {
				k--;
				continue;
			}
			File tmp = array[i]; array[i] = array[k]; array[k] = tmp;
			if (!_comparator(array[i], pivot)) {
				tmp = array[j]; array[j] = array[i]; array[i] = tmp; j++;
			}
			i++;
		}
		qksort(array, nLeft, j - 1);
		qksort(array, k + 1, nRight);
	}
	boolean seekPath(File path) {
		// A non-directory leaves the list, curPath and hook untouched.
		if (!path.isDirectory()) return false;
		// listFiles can return null, and the list is then just cleared.
		File[] files = path.listFiles();
		if (files != null) qksort(files, 0, files.length - 1);
		// Clearing and refilling the rows happen while holding the lock on line.
		synchronized (line) {
			removeAll();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					addLine(i, null, getTimeString(files[i].lastModified()) + "\n" + getDecodedFileName(files[i]), files[i]);
				}
			}
		}
		curPath = path;
		OnDirectoryOpen(path);
		invalidate();
		return true;
	}
	/**
	 * Hook for subclasses, called after each successful listing.
	 */
	void OnDirectoryOpen(File path) {}

	/**
	 * Draws a 1-pixel rounded frame, restores the default stroke, and clips text to the box.
	 * Wrapped text returns its height; scrolling text returns 0 and requests repaints while
	 * Misc.drawScrollString reports true.
	 */
	int drawBox(Graphics g, String str, RectF rectF, int nColor, boolean bWordBreak) {
		g.line_paint.setStrokeWidth(1);
		g.line_paint.setColor(nColor);
		g.drawRoundRect(rectF, 3, 3, g.line_paint);
		g.line_paint.setStrokeWidth(g.defStroke);
		int y = 0;
		g.reserveClip();
		g.clipRect(rectF);
		if (bWordBreak)
			y = drawBoxedMsg(g, str, rectF.left + 5, rectF.top + 5, rectF.width() - 5);
		else {
			if (Misc.drawScrollString(g, str, rectF.left + 5, rectF.centerY() - 1, rectF.width() - 5)) invalidate();
		}
		g.recoverClip();
		return y;
	}

	/**
	 * Draws each newline-separated segment, breaking a segment where the next character would pass
	 * fLineWidth, and returns the total height at FNT_HEIGHT + 3 per drawn line. For "ab\ncd" the
	 * first pass draws "ab" and resumes at 3, and the second draws "cd", giving two lines.
	 */
	public int drawBoxedMsg(Graphics g, String strMsg, float sx, float sy, float fLineWidth) {
		int nLineStart = 0, nLineEnd, y = 0;
		int j;

		do {
			nLineEnd = strMsg.indexOf('\n', nLineStart);
			if (nLineEnd == -1) nLineEnd = strMsg.length();
			float x = 0;
			for (j = nLineStart; j < nLineEnd; j++) {
				x += g.getCharPixelLength(strMsg.charAt(j));
				if (x > fLineWidth) break;
			}
			g.drawString(strMsg.substring(nLineStart, j), sx, sy + y, 20);
			y += g.FNT_HEIGHT + 3;
			// After a width break the next line resumes at j. After a newline, or when not even
			// one character fit, it skips one position so the loop always advances.
			nLineStart = j < nLineEnd && j > nLineStart ? j : j + 1;
		} while (j < strMsg.length());

		return y;
	}

	@Override
	protected void _paintLine(Graphics g, RowElement e, int nIndex, int x, int y) {
		final boolean bSelected = nIndex == nSelect;
		int nColor =  bSelected ? 0xffff942b : 0xffa04f00;
		g.setFontColor(nColor, 0xffffffff);
		File file = (File) e.data;
		int h = 0;


		// The selected row shows time and name in one wrapped box. Other rows show the time in a
		// right-hand box 74 px wide and the name to its left. A folder icon shifts the text 30 px
		// right.
		if (e.str != null) {
			int nLF = e.str.indexOf('\n');
			int nIconWidth = 0;
			if (file.isDirectory()) {
				g.drawImage(imgFolder, x + 15, y + 15, 3);
				nIconWidth = 30;
			}

			if (bSelected)
			{
				h = drawBox(g, e.str, new RectF(x + 1 + nIconWidth, y + 4, x + e._width - 4, y + e._height - 4), nColor, true);
			} else
			{
				float fRightMargin = 74;
				drawBox(g, e.str.substring(0, nLF), new RectF(x + e._width - fRightMargin, y + 4, x + e._width - 2, y + e._height - 4), nColor, false);
				drawBox(g, e.str.substring(nLF + 1), new RectF(x + 1 + nIconWidth, y + 4, x + e._width - (fRightMargin + 3), y + e._height - 4), nColor, false);
			}
		}

		int nButtonLeft = (int) (x + e._width - 1);
		int nButtonsWidth = 0;
		// The button sits just past the row's right edge; the row narrows by the button width to
		// make room. Load appears only on files.
		if (bSelected) {
			if (bSave) {
				btnDelete.OnEmbededDraw(g, nButtonLeft, y + 3);
				nButtonsWidth = btnDelete.width + 1;
			} else {
				if (file.isFile()) {
					btnLoad.OnEmbededDraw(g, nButtonLeft, y + 3);
					nButtonsWidth = btnLoad.width + 1;
				}
			}
		}
		// Width and height move toward their targets by 1 per paint via MathExt.approach. Repaints
		// continue while the width differs, and a height change asks for a layout recalculation.
		// The selected height is the wrapped text height plus 15.
		float fw = bSelected ? width - nButtonsWidth : width;
		if (fw != e._width) invalidate();
		e._width = MathExt.approach(e._width, fw, 1, 1);
		float fh = bSelected ? h + 15 : nCellHeight;
		if (fh != e._height) bRecalcLayout = true;
		e._height = MathExt.approach(e._height, fh, 1, 1);
	}
	@Override
	public void OnPaint(Graphics g) {
		// The list is always painted at font size 12 on a black fill, and the caller's size is
		// restored afterwards.
		float fSize = g.getFontSize();
		if (fSize != 12)
			g.setFontSize(12);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		super.OnPaint(g);
		if (fSize != 12)
			g.setFontSize(fSize);
		g.setFontBgColor(0xffffffff);
	}
	public abstract void OnLoad(File file);
	public void OnSaveAs(String strInput) {
		File file = getEncodedFile(curPath, strInput);
		// The second argument is whether a file with that encoded name already existed in curPath.
		OnSave(file, file.exists());
		seekPath(curPath);
	}

	public abstract void OnSave(File file, boolean bRemoved);

	void OnDeleteFile() {
		// Acts on the selected row; the delete button is drawn only on that row.
		File file = (File) getAt(nSelect).data;
		if (file != null) {
			OnDelete(file);
		}
	}

	public abstract void OnDelete(File file);

	void deleteFile(File file) {
		// File.delete fails on a non-empty folder among other cases and reports it through
		// OnError. On success the folder is listed again and the same index is reselected.
		if (!file.delete()) {
			OnError("Error: not empty folder");
		} else {
			seekPath(curPath);
			setSelect(nSelect);
		}

	}

	public abstract void OnError(String string);

	public abstract void OnLongClick(File file);

	@Override
	protected boolean pointerLongPressed(final int nX, final int nY) {
		// Any long press inside the control is consumed. A hit row is selected first, then its
		// File goes to OnLongClick.
		if (inRect(nX, nY)) {
			GameView.setDraggingAnchor(null);
			if (scroll.hold(false, nY)) {
				final int nLine = getHotItem(nX, nY);
				if (nLine >= 0) {
					RowElement e = getAt(nLine);
					OnSelChange(nLine);
					if (e != null)
						OnLongClick((File) e.data);
				}
			}
			invalidate();
			return true;
		}
		return false;
	}

	void load() {
		// The load button is drawn only for files, so this is the selected file.
		final File fileToLoad = (File) getAt(nSelect).data;
		if (fileToLoad != null)
			OnLoad(fileToLoad);
	}

	@Override
	public boolean OnSelChange(int nSel) {
		int nLastSel = nSelect;
		super.OnSelChange(nSel);
		RowElement e = getAt(nSelect);
		File file = (File) e.data;

		// The first tap selects a row. A second tap on the same row opens it if it is a folder.
		if (nLastSel == nSel && file != null) {
			if (file.isDirectory())
				seekPath(file);
		}

		invalidate();
		return true;
	}
}
