/*
 * Keeps the game's move record as a scrolling list and writes it to files or reads it back; each
 * move row holds a pair of plies, a title line and an editable comment. nRecordPosition counts the
 * plies up to the current position. getMove maps a ply index to the row whose nImgIndex covers it
 * and reads slot index & 1; the undo, replay, check and end-of-game queries all build on it.
 * addRecord goes through smartInsert, which cuts the history after the position before it reuses
 * or appends a row. Each row's str keeps a title before the first newline and a comment after it,
 * and the title, comment and paint methods all split it that way.
 */
package velnerel.game.wjc;

import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlEdit;
import velnerel.lib.CtrlList;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.CtrlSaveLoad;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.MathExt;

public class CtrlRecordList extends CtrlList {
	/**
	 * Payload kept in a row's data: two ply moves with their display strings, a long parameter,
	 * and an optional 32-int board snapshot U that storeBoard fills and restoreBoard reads.
	 */
	public class record_ {
		/**
		 * Row 0 carries the value passed to saveTempRecord; the last row carries the marker
		 * written by closeGame.
		 */
		long lparam;
		public String[] strMove = new String[2];
		/**
		 * A zero entry means the slot holds no move.
		 */
		public int[] oneMove = { 0, 0 };
		int[] U = null;
	}

	CtrlEdit btnEdit;

	State state;
	int nLastSelect = -1;
	/**
	 * Number of plies from the start up to the current position; ply k lives in the row whose
	 * nImgIndex <= k < nImgIndex + 2.
	 */
	int nRecordPosition = 0;
	/**
	 * Set only after a load or save with modifyTitle succeeds.
	 */
	File fileDefault = null;
	boolean bOnLoadOperation = false;

	public CtrlRecordList(int width, int height, State state) {
		super(width, height);

		this.state = state;
		bTransparent = true;

		// The edit box writes into the selected row's comment on every keystroke and again when
		// editing ends; its pointerReleased returns false, so the release stays with the list.
		btnEdit = new CtrlEdit(null, 0xff) {
			@Override
			public boolean onEditDone(String str) {
				super.onEditDone(str);
				setComment(nSelect, str);
				return false;
			}
			@Override
			public void onEditing(String str) {
				setComment(nSelect, str);
			}
			@Override
			protected boolean pointerReleased(int x, int y) {
				return false;
			}
		};
		btnEdit.bMultiLine = true;
		btnEdit.setFontSize(12);
		btnEdit.strHint = Misc.getString(R.string.rl_remark);
		btnEdit.setBounds(0, 0, 30, 30);
		// Stays hidden and disabled until the selected row is painted.
		btnEdit.bVisible = false;
		btnEdit.bDisabled = true;
		btnEdit.bTransparent = false;
		addChild(btnEdit);

		nRecordPosition = 0;
	}

	static final String FILE_TEMP_TOUR = "_temp_.tour";

	public long loadTempRecord() {
		try {
			File tmpFile = GameView.mContext.getFileStreamPath(FILE_TEMP_TOUR);
			if (!tmpFile.exists())
				return 0;
			// On success both the title and the returned value come from row 0; a missing file, a
			// failed load or an exception gives 0.
			if (OnLoad(tmpFile, false)) {
				strTitle = getTitle(0);
				return getlparam(0);
			}
		} catch (Exception e) {
			Log.e("wjc3", "loadTempRecord error-" + e.toString());
			strTitle = "";
			// Clears the list so that rows read before the failure do not remain.
			line.clear();
			nSelect = 0;
			updateScrollInfo();
		}

		return 0;
	}

	public void saveTempRecord(long lparam) {
		try {
			// The record is written to a separate file and renamed only when OnSave succeeds, so a
			// failed save leaves the previous temp record in place.
			File tmpFile = GameView.mContext.getFileStreamPath("_temp_.bak");
			// Goes into row 0; with an empty list the value is not stored.
			setlparam(0, lparam);
			if (OnSave(tmpFile, false))
				tmpFile.renameTo(GameView.mContext
					.getFileStreamPath(FILE_TEMP_TOUR));
		} catch (Exception e) {
			Log.e("wjc3", "saveTempRecord error-" + e.toString());
		}
	}

	public static void deleteTempRecord() {
		File tmpFile = GameView.mContext.getFileStreamPath(FILE_TEMP_TOUR);
		tmpFile.delete();
	}

	/*
	 * record file format: boolean (state.HEIGHT == 7), int row count, then per
	 * row: int nImgIndex, int string length, chars, boolean hasMoves
	 * [int move0, int move1, long lparam, boolean hasBoard [32 ints]]
	 */
	boolean OnLoad(File file, boolean modifyTitle) {
		boolean ret = false;

		// Flag is raised only for the duration of the load.
		bOnLoadOperation = true;

		try (RandomAccessFile fs = new RandomAccessFile(file, "r")) {
			ret = load(fs);
			if (ret && modifyTitle) {
				strTitle = CtrlSaveLoad.getDecodedFileName(file);
				UpdateRecordTitle(0, strTitle);
				fileDefault = file;
			}
		} catch (Exception e) {
			Log.d("WJC3", "File load error:" + e.toString());
		}

		bOnLoadOperation = false;

		return ret;
	}

	boolean load(RandomAccessFile fs) throws Exception {
		synchronized (line) {
			line.clear();
			fs.seek(0);
			// The leading flag must match the current board-height test, so a file written for the
			// other layout is rejected before any row is read.
			if (fs.readBoolean() != (state.HEIGHT == 7))
				return false;
			for (int count = fs.readInt(); count-- > 0;) {
				RowElement row = new RowElement();
				row.nImgIndex = fs.readInt();
				int nLength = fs.readInt();
				if (nLength > 0) {
					int nLeft;
					// Strings are stored as a char count followed by that many 16-bit chars,
					// matching writeChars in save.
					StringBuffer sb = new StringBuffer(nLeft = nLength);
					while (nLeft-- > 0) {
						sb.append(fs.readChar());
					}
					row.str = sb.toString();
				}
				boolean hasRecord = fs.readBoolean();
				if (hasRecord) {
					record_ mr = new record_();
					for (int i = 0; i < 2; i++) {
						int move = mr.oneMove[i] = fs.readInt();
						// A zero move keeps a null display string.
						if(move != 0)
							mr.strMove[i] = state.MoveToString(move);
					}
					mr.lparam = fs.readLong();
					boolean hasBoard = fs.readBoolean();
					if (hasBoard) {
						mr.U = new int[32];
						for (int i = 0; i < 32; i++) {
							mr.U[i] = fs.readInt();
						}
						
					}
					row.data = mr;
				}
				line.add(row);
			}
			// After loading, the selection resets to row 0 and OnSelChange is called for the first
			// row and then the last; with an empty file the second call receives -1.
			nSelect = 0;
			updateScrollInfo();
			OnSelChange(0);
			OnSelChange(line.size() - 1);
			return true;
		}
	}

	boolean OnSave(File file, boolean modifyTitle) {
		boolean ret = false;
		try (RandomAccessFile fs = new RandomAccessFile(file, "rw")) {
			ret = save(fs);
			if (ret && modifyTitle) {
				strTitle = CtrlSaveLoad.getDecodedFileName(file);
				UpdateRecordTitle(0, strTitle);
				fileDefault = file;
			}
		} catch (Exception e) {
			Log.d("WJC3", "File save error:" + e.toString());
		}
		
		return ret;
	}

	boolean save(RandomAccessFile fs) throws Exception {
		fs.seek(0);
		fs.writeBoolean(state.HEIGHT == 7);
		fs.writeInt(line.size());
		for (RowElement row : line) {
			fs.writeInt(row.nImgIndex);
			// A null str is written as length 0 and reads back as null.
			if (row.str != null) {
				fs.writeInt(row.str.length());
				fs.writeChars(row.str);
			} else {
				fs.writeInt(0);
			}
			record_ mr = (record_) row.data;
			if (mr != null) {
				fs.writeBoolean(true);

				fs.writeInt(mr.oneMove[0]);
				fs.writeInt(mr.oneMove[1]);
				fs.writeLong(mr.lparam);
				if (mr.U != null) {
					fs.writeBoolean(true);
					for (int i = 0; i < 32; i++) {
						fs.writeInt(mr.U[i]);
					}
				} else {
					fs.writeBoolean(false);
				}
			} else {
				fs.writeBoolean(false);
			}
		}

		return true;
	}

	@Override
	public CtrlBase setBounds(int x, int y, int width, int height) {
		// The edit box is 12 narrower than the list and 27 high, the same 27 that addRecord and
		// addMessage add to a row's expanded height.
		btnEdit.setBounds(0, 0, width - 12, 27);
		return super.setBounds(x, y, width, height);
	}

	@Override
	public void updateScrollInfo() {
		getActualHeight();
		scroll.setScrollInfo(height, yTotal, 0);
		invalidate();
	}

	/**
	 * Counts only slots holding a positive move, across all rows; message rows without data add
	 * nothing.
	 */
	public synchronized int countValidMoveRecord() {
		int count = 0;
		synchronized (line) {
			for (RowElement row : line) {
				if (row.data != null) {
					for (int i = 0; i < 2; i++)
						if (((record_) row.data).oneMove[i] > 0)
							count++;
				}
			}
		}
		return count;
	}

	public boolean isValidPosition(int index) {
		return getMove(index) != 0;
	}
	
	/**
	 * Looks only at rows with data. Example: index 5 matches the row with nImgIndex 4 and returns
	 * its slot 1; with no covering row the result is 0.
	 */
	private int getMove(int index) {
		synchronized (line) {
			for (RowElement row : line) {
				if (row.data == null)
					continue;
				if (row.nImgIndex<=index && row.nImgIndex+2>index) {
					return ((record_) row.data).oneMove[index & 1];
				}
			}
		}
		return 0;
	}

	/**
	 * An offset of -1 returns the last played ply.
	 */
	public int getPrevMove(int offset) {
		return getMove(nRecordPosition + offset);
	}

	/**
	 * Replays forward: returns the ply at nRecordPosition and advances the position by one, until
	 * it reaches the count of stored positive moves.
	 */
	public int getNextValidMove() {
		if (nRecordPosition < countValidMoveRecord()) {
			return getMove(nRecordPosition++);
		} else {
			return 0;
		}
	}

	/**
	 * Cuts the history at nRecordPosition. When the position is odd, the second slot of the row
	 * holding it is cleared. The first data row with nImgIndex beyond the position is removed,
	 * together with every row after it, message rows included. Example: position 4 with rows at 0,
	 * 2, 4, 6 keeps the row at 4 and removes 6 onward.
	 */
	public void invalidateMoveAfter() {
		int rowIndex = 0;
		for (RowElement row : line) {
			if (row.data != null) {
				record_ mr = (record_) row.data;
				if ((nRecordPosition & 1) == 1) {
					if (row.nImgIndex <= nRecordPosition
							&& row.nImgIndex + 2 > nRecordPosition) {
						mr.oneMove[1] = 0;
						mr.strMove[1] = null;
					}
				}
				if (row.nImgIndex > nRecordPosition) { // remove the rowElement
														// after this position
					while (rowIndex < line.size())
						line.remove(rowIndex);
					updateScrollInfo();
					break;
				}
			}
			// Counts every row visited, so removal starts exactly at the first row past the
			// position.
			rowIndex++;
		}
	}

	/**
	 * If a data row covering the position has a first move, the history after it is cut and its
	 * text cleared so the row can be rewritten. Otherwise a new line is appended, with the stored
	 * move count as its first argument.
	 */
	private synchronized RowElement smartInsert() {
		for (RowElement row : line) {
			if (row.data != null) {
				record_ mr = (record_) row.data;
				if (row.nImgIndex <= nRecordPosition
						&& row.nImgIndex + 2 > nRecordPosition
						&& mr.oneMove[0] != 0) {
					invalidateMoveAfter();
					row.str = null;
					return row;
				}
			}
		}
		return addLine(countValidMoveRecord(), null, null, null);
	}

	/**
	 * bFirstMove selects slot 0 or 1. A first move replaces the row's record with a fresh one and
	 * sets the position to nImgIndex + 1. A second move keeps the row's record and sets it to
	 * nImgIndex + 2.
	 */
	synchronized RowElement addRecord(boolean bFirstMove, int move, String str) {
		RowElement row;
		record_ mr;
		int index = bFirstMove ? 0 : 1;
		if (bFirstMove) {
			mr = new record_();
			row = smartInsert();
			row.data = mr;
			// The row starts collapsed; when selected it expands by 27 to make room for the edit
			// box.
			row._height = row.nMinHeight;
			row.nMaxHeight = row.nMinHeight + 27;
			nRecordPosition = row.nImgIndex + 1;

		} else {
			row = smartInsert();
			// A new row that receives a second move gets a placeholder first move shown as "...",
			// so slot 1 still lines up with an odd ply.
			if (row.data == null) {
				mr = new record_();
				mr.oneMove[0] = Ai.NULL_MOVE;
				mr.strMove[0] = "...";
				row.data = mr;
			} else {
				mr = (record_) row.data;
			}
			nRecordPosition = row.nImgIndex + 2;
		}
		mr.oneMove[index] = move;
		mr.strMove[index] = str;
		invalidate();
		return row;
	}

	/**
	 * On an empty list the first message also becomes strTitle. With bNewLine a title-only row is
	 * appended; otherwise the last row's title is replaced.
	 */
	void addMessage(String strMessage, boolean bNewLine) {
		if (line.size() == 0)
			strTitle = strMessage;
		if (bNewLine) {
			RowElement newrow = addLine(countValidMoveRecord() - 2, null, null,
					null);
			newrow.str = strMessage + "\n";
			newrow._height = newrow.nMaxHeight = newrow.nMinHeight + 27;
		} else {
			UpdateRecordTitle(line.size() - 1, strMessage);
		}
		invalidate();
	}

	/**
	 * True only when str contains a newline with at least one character before it.
	 */
	boolean hasMsg(int index) {
		RowElement row = getAt(index);
		if (row == null)
			return false;
		if (row.str != null && row.str.indexOf('\n') > 0)
			return true;
		return false;
	}

	/**
	 * Returns the text after the first newline; null when there is no such text or the newline is
	 * the first character.
	 */
	String getMsg(int index) {
		String msg = null;
		RowElement row = getAt(index);
		if (row == null)
			return null;
		if (row.str != null) {
			int pos = row.str.indexOf('\n');
			if (pos > 0 && pos + 1 < row.str.length()) {
				msg = row.str.substring(pos + 1);
			}
		}
		return msg;
	}

	/**
	 * Text before the first newline, which is empty when str starts with one; null when str has no
	 * newline.
	 */
	String getTitle(int index) {
		RowElement row = getAt(index);
		if (row == null)
			return null;
		if (row.str != null) {
			int pos = row.str.indexOf('\n');
			if (pos >= 0) {
				return row.str.substring(0, pos);
			}
		}
		return null;
	}

	/**
	 * Keeps the newline and the comment after it; a str without a newline is left unchanged.
	 */
	void UpdateRecordTitle(int index, String title) {
		RowElement row = getAt(index);
		if (row == null)
			return;
		if (row.str != null) {
			int pos = row.str.indexOf('\n');
			if (pos >= 0) {
				row.str = title + row.str.substring(pos);
			}
		} else {
			row.str = title + "\n";
		}
		invalidate();
	}

	/**
	 * Drops everything after the first newline and appends comment; if str has no newline, the
	 * comment is appended to the whole str. Example: "Opening\nold" with "new" becomes
	 * "Opening\nnew".
	 */
	boolean setComment(int row_index, String comment) {
		RowElement row = getAt(row_index);
		if (row == null)
			return false;
		if (row.str != null) {
			int pos = row.str.indexOf('\n');
			if (pos >= 0)
				row.str = row.str.substring(0, pos + 1);
		} else {
			row.str = "\n";
		}
		if (comment != null)
			row.str += comment;
		invalidate();
		return true;
	}

	/**
	 * Returns 0 both for a missing row and for a row without a record.
	 */
	long getlparam(int index) {
		RowElement row = getAt(index);
		if (row == null)
			return 0;
		record_ mr = (record_) row.data;
		if (mr == null)
			return 0;
		else
			return mr.lparam;
	}

	/**
	 * Creates a record when the row has none; an index outside the list stores nothing.
	 */
	void setlparam(int index, long lparam) {
		RowElement row = getAt(index);
		if (row != null) {
			record_ mr = (record_) row.data;
			if (mr == null) {
				mr = new record_();
				row.data = mr;
			}
			mr.lparam = lparam;
		}
	}

	/**
	 * board must hold at least 32 values; U is a fresh array filled with them, not the caller's
	 * array.
	 */
	boolean storeBoard(int index, int[] board) {
		RowElement row = getAt(index);
		if (row == null)
			return false;
		record_ mr = (record_) row.data;
		if (mr == null)
			mr = new record_();
		mr.U = new int[32];
		for (int i = 0; i < 32; i++)
			mr.U[i] = board[i];
		row.data = mr;
		return true;
	}

	/**
	 * Returns false when no snapshot was stored for that row, leaving board untouched.
	 */
	boolean restoreBoard(int index, int[] board) {
		RowElement row = getAt(index);
		if (row == null)
			return false;
		record_ mr = (record_) row.data;
		if (mr == null || mr.U == null)
			return false;
		for (int i = 0; i < 32; i++) {
			board[i] = mr.U[i];
		}
		return true;
	}

	@Override
	protected void _paintLine(Graphics g, RowElement row, int nIndex, int px,
			int py) {
		record_ mr = (record_) row.data;

		// calculate height
		if (nIndex != nSelect) {
			// Height eases toward nMinHeight, or toward nMaxHeight for the selected row, on each
			// paint; bRecalcLayout stays set until the target is reached.
			row._height = MathExt.approach(row._height, row.nMinHeight, 1.0f,
					1.0f);
			if (row._height != row.nMinHeight)
				bRecalcLayout = true;
		} else {
			row._height = MathExt.approach(row._height, row.nMaxHeight, 1.0f,
					1.0f);
			if (row._height != row.nMaxHeight)
				bRecalcLayout = true;
		}

		g.save();
		
		RectF rect = new RectF(px + 4, py + 4, px + width - 4, py + row._height - 4);
		Misc.drawEmbedFrame(g, rect, nIndex == nSelect ? 0xffff942b : 0xff000000);
		g.setFontFgColor(0xffffff);
		g.clipRect(rect);

		int px1 = px + 8;
		// vertical offset of the next text line within the row
		int py1 = 5;
		if (mr != null && mr.oneMove[0] != 0) {
			// The move number is nImgIndex / 2 + 1, so the row at 4 shows "3. ".
			String lineind = Integer.toString(row.nImgIndex / 2 + 1) + ". ";
			// Plies at or after nRecordPosition (undone) get the &B-3& markup before their move
			// text.
			if (row.nImgIndex >= nRecordPosition) { // undone
				lineind += "&B-3&"+mr.strMove[0]+"&B16&";
			} else {
				lineind += mr.strMove[0];
			}
			if (mr.oneMove[1] != 0) {
				if (row.nImgIndex + 1 >= nRecordPosition)
					lineind += " &B-3&"+mr.strMove[1]+"&B16&";
				else
					lineind += " "+mr.strMove[1]+"&B16&";
			}
			CtrlRichTextBox.drawColorString(g, lineind, px1, py + 5);
			py1 += g.FNT_HEIGHT + 3;
		}
		int py2 = py1;
		String title = null, message = null;
		// A str with a newline at index 0 has only a comment; without a newline the whole str is
		// the title.
		if (row.str != null) {
			int pos = row.str.indexOf('\n');
			if (pos > 0) {
				title = row.str.substring(0, pos);
				if (pos < row.str.length() - 1) {
					message = row.str.substring(pos + 1);
					message.trim();
				}
			} else if (pos == 0) {
				title = null;
				message = row.str.substring(pos + 1);
			} else {
				title = row.str;
				message = null;
			}
		}

		if (title != null) {
			if (Misc.drawScrollString(g, title.trim(), px1, py + py2
					+ g.FNT_HEIGHT / 2 + 3, width))
				invalidate();
			py2 += g.FNT_HEIGHT + 3;
		}
		int nEditSpace = 0;
		if (nIndex == nSelect) {
			// setText runs only when the selection has moved to another row, so text being typed
			// is not reset on each frame.
			if (btnEdit.nSelect != nSelect)
				btnEdit.setText(message);
			btnEdit.nSelect = nSelect;
			btnEdit.OnEmbededDraw(g, px1, py + py2 + 6);
			nEditSpace = (int) (btnEdit.fTextHeight + 8);
			btnEdit.height = nEditSpace;
		}
		
		// The collapsed height is the text height plus 10, never below nCellHeight.
		py2 = Math.max(py2+10, nCellHeight);
		
		if (row.nMinHeight != py2) {
			bRecalcLayout = true;
			row.nMinHeight = py2;
		}

		if (row.nMaxHeight != row.nMinHeight + nEditSpace) {
			// Only the selected row forces a relayout when the edit box height changes.
			bRecalcLayout |= nIndex == nSelect;
			row.nMaxHeight = row.nMinHeight + nEditSpace;
		}

		// reset clip;
		g.restore();
	}

	@Override
	public void OnPaint(Graphics g) {
		// Paints with font size 12 and restores the previous size afterwards.
		float OldSize = g.getFontSize();
		if (OldSize != 12)
			g.setFontSize(12);
		super.OnPaint(g);
		// Hidden and disabled after each paint, so the edit box appears only through the selected
		// row's OnEmbededDraw.
		btnEdit.bVisible = false;
		btnEdit.bDisabled = true;
		if (OldSize != 12)
			g.setFontSize(OldSize);
		g.setFontBgColor(0xffffffff);
		// Keeps repainting while the edit box is active.
		if (btnEdit.bActivated){
			invalidate();
		}
	}

	boolean isCheckMated(boolean bMoreTest) {
		// bMoreTest scans every stored move; otherwise only the plies before the current position
		// are scanned. Returns true on the first ply that has all MV_CHECKMATE bits set.
		int count = bMoreTest ? countValidMoveRecord() : nRecordPosition;
		while (--count >= 0) {
			if ((getMove(count) & State.MV_CHECKMATE) == State.MV_CHECKMATE)
				return true;
		}
		return false;
	}

	/**
	 * Marks the end by storing the row count as the last row's lparam. Example: with 5 rows, row 4
	 * gets 5; once another row is appended, isGameClosed compares 6 with that row's value and
	 * returns false.
	 */
	void closeGame() {
		int count = line.size();
		setlparam(count - 1, count);
	}

	boolean isGameClosed() {
		return getlparam(line.size() - 1) == line.size();
	}

	/**
	 * Looks at the last played ply, nRecordPosition - 1.
	 */
	boolean wasChecked() {
		return (getMove(nRecordPosition - 1) & State.MV_CHECK) == State.MV_CHECK;
	}

	/**
	 * nSelect counts every row, with or without data, up to the row covering nRecordPosition,
	 * which is then scrolled into view; if no row covers it, the method returns false and nSelect
	 * ends equal to the row count.
	 */
	boolean setSelectAsPosition() {
		nSelect = 0;
		for (RowElement row : line) {
			if (row.data == null) {
				nSelect++;
				continue;
			}
			if(row.nImgIndex<=nRecordPosition && row.nImgIndex+2>nRecordPosition) {
				ensureVisible(nSelect, true);
				return true;
			}
			nSelect++;
		}
		return false;
	}
	
	/**
	 * True only from 30 plies on, when the last ply gave no check and no ply so far carried the
	 * MV_CAPTURE bits.
	 */
	boolean isStalemate() {
		if (nRecordPosition < 30)
			return false;
		int count = nRecordPosition;
		if ((getMove(count - 1) & State.MV_CHECK) == State.MV_CHECK)
			return false;
		while (--count >= 0) {
			if ((getMove(count) & State.MV_CAPTURE) == State.MV_CAPTURE)
				return false;
		}
		return true;
	}

	/**
	 * At the end of a drag, a release that scroll.hold accepts either starts editing (on the
	 * selected row, at coordinates relative to the edit box) or selects the row; the event is
	 * consumed in both cases.
	 */
	@Override
	public boolean pointerReleased(int x, int y) {
		if (GameView.IsDragging(this)) {
			GameView.setDraggingAnchor(null);
			invalidate();
			if (scroll.hold(false, y)) {
				int index = getHotItem(x, y);
				if (index == nSelect) {
					btnEdit.beginEdit(x-btnEdit.x, y-btnEdit.y);
					return true;
				} else if (index >= 0) {
					OnSelChange(index);
				}
			}
			return true;
		}
		return false;
	}

}
