/*
 * Draws an interactive game board and turns touches and queued moves into game moves. Slots 0..31
 * of `piece` mirror the units in `State.U`, and slots 32..63 are temporary ghost markers for
 * possible destinations, which `findMove` fills in. A press goes through `getHotItem` into
 * `OnSelect`/`findMove`, and a drop goes through `findSuitablePlace`, which asks `Ai` (or `State`
 * in edit mode) to make the change. After that, `UpdatePosition` re-reads every unit. `OnPaint`
 * draws the cached background, draws pieces sorted by y while easing them toward their targets,
 * fades out captured pieces, shows the centre message, and runs any move queued with
 * `registerAutomatedMove`.
 */
package velnerel.game.wjc;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import velnerel.lib.CtrlBase;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.MathExt;
import velnerel.lib.defkey;

public class CtrlBoard extends CtrlBase
{
	/**
	 * Modes 1..3 select help text `cb_modehelp[nMode - 1]` in `setBoardState`; `pointerPressed`
	 * treats every mode from `MODE_PAUSED` upward as not accepting moves.
	 */
	static final int MODE_NORMAL	= 0;
	static final int MODE_EDIT		= 1;
	static final int MODE_PAUSED	= 2;
	static final int MODE_DRAW		= 3;

	/**
	 * Stored in `Piece.info`, where 0 means no label; `drawInfo` shows `cb_info[info - 1]`.
	 */
	static final int INFO_CASTLING	= 1;
	static final int INFO_ENPASSANT	= 2;
	static final int INFO_PASSTURN	= 3;
	static final int INFO_BANMOVE	= 4;
	static final int INFO_STALEMATE	= 5;
	
	/**
	 * `drawPieces` subtracts 30 from `tLife` per painted frame, so a captured piece fades over 20
	 * frames.
	 */
	static final int FADEOUT_TIME = 600;
	
	/**
	 * Static, so shared by every board: it switches coordinate labels, en-passant/castling labels
	 * and pawn-based promotion on import.
	 */
	static boolean bChess;
	static boolean bDrawShadow = false;

	public Ai ai = null;
	private CtrlRecordList ctrlRecord;
	private Image imgBoard;
	private State state;
	
	/**
	 * `x`, `y`, `z` are the drawn position and `nx`, `ny`, `nz` the targets eased toward on each
	 * paint. `tLife` is a fade countdown for dead units but holds the move code in ghost slots
	 * 32..63.
	 */
	class Piece
	{
		public int nType = 0;
		public int nState;
		public float x, y, z;
		public float nx, ny, nz;
		public int nIndex;
		public int tLife;
		public int info;
		
		public Piece(int i)
		{
			nIndex = i;
		}
	}
	
	public void finalize()
	{
		super.finalize();
	}
	
	public void setAi(Ai ai)
	{
		this.ai = ai;
	}
	
	public void setRecord(CtrlRecordList ctrl)
	{
		ctrlRecord = ctrl;
	}
	
	public void setState(State s)
	{
		state = s;
	}
	
	public State getState()
	{
		return state;
	}
	
	/**
	 * Counts only slots 0..31, compares the whole type field exactly, and skips dead units.
	 */
	public int countType(int type)
	{
		int i, count = 0;
		
		for (i = 0; i < 32; i++)
		{
			if (piece[i].nType == type)
				if (piece[i].nState != State.UT_DEAD)
					count++;
		}
		return count;
	}
	
	/**
	 * White uses slots 16..30 and black 0..14; the 15 iterations leave out slots 31 and 15. Each
	 * live unit adds the priority of kind bits 8..10, e.g. `nType` 0x0300 gives kind 3.
	 */
	public int calcScore(boolean bWhite)
	{
		int i = bWhite ? 16 : 0;
		int nCount = 0;
		
		for (int j = 0; j < 15; j++, i++)
		{
			if (piece[i].nState != State.UT_DEAD)
			{
				nCount += state.getPriority((piece[i].nType >> 8) & 0x7);
			}
		}
		return nCount;
	}
	
	public void setBoard(Image img)
	{
		imgBoard = img;
		redrawBoard();
	}
	
	/**
	 * Dropping the cached background and raising `bOnFirstDraw` makes the next `drawBoard` repaint
	 * the board image and labels and save them again.
	 */
	public void redrawBoard()
	{
		if (imgBackground != null)
		{
			imgBackground.release();
			imgBackground = null;
		}
		
		bOnFirstDraw = true;
		invalidate();
	}
	
	public void setBoardState(int nState)
	{
		nMode = nState;
		if (nMode == MODE_NORMAL)
		{
			strMsg = null;
			fMsgAlpha = 0;
		}
		else
		{
			setBoardMessage(Misc.getStringArray(R.array.cb_modehelp, nMode - 1), true);
		}
	}
	
	long tMsgAlive;
	/**
	 * Restarts the message at full opacity for 10000 time units. `sizeMsg` is shrunk to 15x3 so
	 * `drawCenterMsg` grows the cloud back toward the measured text size.
	 */
	public synchronized void setBoardMessage(String msg, boolean bOverwrite)
	{
		fMsgAlpha = 255;
		tMsgAlive = 10000;
		
		if (bOverwrite || strMsg == null)
		{
			strMsg = msg;
		}
		else
		{
			strMsg += "\n" + msg;
		}
		defkey.RandomSeed++;
		sizeMsg.x = 15;
		sizeMsg.y = 3;
		
		invalidate();
	}
	
	public int getBoardState()
	{
		return nMode;
	}
	
	public boolean isNormal()
	{
		return nMode == MODE_NORMAL;
	}
	
	public boolean isEdit()
	{
		return nMode == MODE_EDIT;
	}
	
	public boolean isPaused()
	{
		return nMode == MODE_PAUSED;
	}
	
	public boolean isDrawed()
	{
		return nMode == MODE_DRAW;
	}

	private boolean bWhiteMove = true, bBlackMove = true;
	public boolean bBatchMode = false;
	public String strMsg = null;
	float fMsgAlpha = 0;
	private int nMode = MODE_NORMAL;
	/**
	 * `pieceByY` is a per-frame copy of `piece` reordered by y for painting.
	 */
	Piece piece[] = new Piece[64];
	Piece pieceByY[] = new Piece[64];
	public EventHandler eventHandler = null;

	public interface EventHandler
	{
		public void OnUpdatePlayerInfo();
		public void OnMoveDone();
		public void OnPawnUpgrade();
		public void OnCancelKingMove();
		public void OnTimeExpired(CtrlPlayerInfo ctrl);
	}

	float originX, originY, originZ;
	boolean bOnFirstDraw = true;
	
	public CtrlBoard(EventHandler handler)
	{
		for (int i = 0; i < 64; i++)
			piece[i] = new Piece(i);
		eventHandler = handler;
	}
	
	public void enableSide(boolean bWhite, boolean bOn)
	{
		if (bWhite)
			bWhiteMove = bOn;
		else
			bBlackMove = bOn;
	}

	public boolean isEnabled(boolean bWhite)
	{
		return bWhite ? bWhiteMove : bBlackMove;
	}
	
	/**
	 * Re-syncs unit slots 0..31 from `State`. Immediate mode snaps x and y (not z) and cancels
	 * fades; otherwise a unit that has just died starts its fade. Clearing `nType` in slots 32..63
	 * hides all ghosts.
	 */
	public void UpdatePosition(boolean bImmediate)
	{
		state.laydownAll();
		for (int i = 0; i < 32; i++)
		{
			int old = piece[i].nState;
			UpdatePosition(i);
			if (bImmediate)
			{
				piece[i].x = piece[i].nx;
				piece[i].y = piece[i].ny;
				piece[i].tLife = 0;
			}
			else if (old != State.UT_DEAD && piece[i].nState == State.UT_DEAD)
			{
				piece[i].tLife = FADEOUT_TIME;
			}
		}
		for (int i = 32; i < 64; i++)
			piece[i].nType = 0;
		
		invalidate();
	}
	
	/**
	 * Unit layout: bits 8..15 are the type, bits 4..7 the column, bits 0..3 the row, and bits 24
	 * and up the state; e.g. a low half of 0x0325 gives type 0x0300 at column 2, row 5.
	 */
	public void UpdatePosition(int idx)
	{
		int unit = state.U[idx];
		piece[idx].nType = unit & 0xFF00;
		piece[idx].nState = unit & ~0xFFFFFF;
		piece[idx].nx = state.getRealX((unit >> 4) & 0xF);
		piece[idx].ny = state.getRealY(unit & 0xF);
	}

	boolean bPositionUpdated = true;
	
	public void OnPaint(Graphics g)
	{
		// Any animation or pending move clears this during the frame; only a frame with nothing
		// moving ends batch mode at the bottom.
		bPositionUpdated = true;

		// draw board background
		restoreBackground(g);
		if (imgBackground != null)
			g.drawImage(imgBackground, 0f, 0f, Graphics.TOP | Graphics.LEFT);
		drawBoard(g);
		
		// draw pieces
		if (isEdit())
			drawCanPlace(g);
		drawPieces (g);
		
		// draw center message if any
		if (strMsg != null && fMsgAlpha > 0)
		{
			// The extra 10 and 20 are the left and top margins also subtracted in the pointer
			// handlers.
			int mx = (width + 10) / 2, my = (height + 20) / 2;
			
			Misc.drawCloud(g, (int) fMsgAlpha, mx - sizeMsg.x / 2 - 5, my - sizeMsg.y / 2 - 5,
						sizeMsg.x + 10, sizeMsg.y + 10, 0, 0);
			g.setAlpha((int) fMsgAlpha);
			drawCenterMsg(g, strMsg, mx, my);
			g.setAlpha(255);
			
			// The message stays fully opaque until `tMsgAlive` runs out, then fades toward 0 each
			// frame.
			if (tMsgAlive < 0)
				fMsgAlpha = MathExt.approach(fMsgAlpha, 0, 0.2f, 10f);
			tMsgAlive -= mGameView.getDT();
			invalidate();
		}
		
		doAutomatedMove();
		
		if (bPositionUpdated)
			bBatchMode = false;
	}
	
	int _hIndex = -1;
	int Auto_oneMove = 0;
	boolean bMoveExt = false;
	long Auto_t = 0;
	PointF offset = new PointF();
	Point sizeMsg = new Point();
	
	/**
	 * The move's bits 12..15 and 8..11 give the source column and row that `doAutomatedMove` picks
	 * up.
	 */
	public void registerAutomatedMove(int move, boolean bExt)
	{
		_hIndex = -1;
		Auto_oneMove = move;
		bMoveExt = bExt;
		invalidate();
	}
	
	/**
	 * Runs in two phases across paints. First it grabs the source piece through `getHotItem` with
	 * the side check bypassed, so it shows as selected. More than 100 ms later it makes the move
	 * and re-syncs. If no piece is at the source, the queued move is dropped.
	 */
	public void doAutomatedMove()
	{
		if (Auto_oneMove == 0)
			return;
		
		bPositionUpdated = false;
		
		long tNow = System.currentTimeMillis();
		if (_hIndex == -1)
		{
			Auto_t = tNow;	
			_hIndex = getHotItem((int) state.getRealX((Auto_oneMove >> 12) & 0xF), (int) state.getRealY((Auto_oneMove >> 8) & 0xF), true);
			invalidate();
			if (_hIndex == -1)
				Auto_oneMove = 0;
			return;
		}
		else if (tNow - Auto_t > 100)
		{
			Piece p = piece[_hIndex];
			ai.bLastMovedPawnUpgrade = false;
			if (bMoveExt)
				ai.doMoveExt(Auto_oneMove);
			else
				fLastMove = ai.doMove(Auto_oneMove);
			eventHandler.OnMoveDone();
			state.updateInfo();
			
			UpdatePosition(false);
			// Sets the lifted piece's height target back to the board.
			p.nz = 0;
			OnDeselect();
			
			bMoveExt = false;
			Auto_oneMove = 0;
		}
		invalidate();
	}
	
	/**
	 * Only the prefix before the first slot with `nType` 0 is sorted, so pieces lower on screen
	 * are drawn later and overlap those above them.
	 */
	void SortByVertical()
	{
		synchronized (piece)
		{
			for (int i = 0; i < 64; i++)
				pieceByY[i] = piece[i];
		}
		
		int i = 0;
		for (i = 0; i < 64 && pieceByY[i].nType != 0; i++);
		qksort(pieceByY, 0, i-1);
	}
	
	// three-way partition quicksort by y
	void qksort(Piece arr[], int lo0, int hi0)
	{
		// Invariant: `arr[lo0..lt-1]` < mid, `arr[lt..lo-1]` == mid and `arr[hi+1..hi0]` > mid.
		// The equal band is left out of both recursive calls, so repeated y values cannot deepen
		// the recursion.
		int lo = lo0;
		int hi = hi0;
		int lt = lo0;
		Piece t;
		if (lo >= hi)
			return;
		
		float mid = arr[(lo + hi) >> 1].y;
		
		while (lo <= hi)
		{
			if (arr[hi].y > mid)
			{
				hi--;
				continue;
			}
			
			t = arr[lo];
			arr[lo] = arr[hi];
			arr[hi] = t;
			
			if (arr[lo].y < mid)
			{
				t = arr[lt];
				arr[lt] = arr[lo];
				arr[lo] = t;
				lt++;
			}
			lo++;
		}
		qksort(arr, lo0, lt - 1);
		qksort(arr, hi + 1, hi0);
	}
	
	/**
	 * Halves the gap each call and snaps once it is within 1; from 0 toward 10 this gives 5, 7.5,
	 * 8.75, then 10.
	 */
	float _approach(float cur, float target)
	{
		float next = (cur + target) / 2;
		if (Math.abs(next - target) <= 1.0f)
			next = target;
		return next;
	}
	
	void drawPieces(Graphics g)
	{
		SortByVertical();
		// Outlines the previous move's source and target cells beneath the pieces.
		drawTrail(g, -1);
		for (int i = 0; i < 64; i++)
		{
			Piece p = pieceByY[i];
			if (p == null || p.nType <= 0)
				continue;
			if (p.nState == State.UT_DEAD && p.tLife <= 0)
				continue;
			
			// choose image
			float x = p.x + this.x + 10, y = p.y + this.y + 20;
			Image image = state.getImage(p.nType);
			// Subtracting the image's first reference point aligns the sprite to the cell centre
			// at `x`, `y`.
			image.getPoint(0, offset);
			float nx = x - offset.x, ny = y - offset.y;
			
			// paint
			switch (p.nState)
			{
			// `t - t*t/500` is 0 at t=0 and t=500 and peaks at 125 when t=250, so targets bounce
			// up to 18.75 px. The case then falls through to the normal drawing path.
			case State.UT_CANGO | State.UT_STAKE:
			case State.UT_STAKE:
				{
					// bounce targeted pieces
					float t = System.currentTimeMillis() % 500;
					p.z = Math.abs((t - t * t / 500) * .15f);
					invalidate();
				}
				
			case State.UT_SELECT:
			case State.UT_DEAD:
			case State.UT_NORMAL:
				if (p.nState == State.UT_DEAD)
				{
					if (p.tLife > 0)
					{
						// Fires exactly once, on the fourth fade frame (600 - 4*30 = 480), and
						// stays silent in batch mode.
						if (p.tLife == FADEOUT_TIME - 120 && !bBatchMode)
							mGameView.playEffect(R.raw.fx13);
						g.setAlpha((int) (p.tLife * 255 / FADEOUT_TIME));
						p.tLife -= 30;
						bPositionUpdated = false;
						invalidate();
					}
					else
						break;	// skip draw shadow
				}
				if (bDrawShadow)
				{
					drawShadow(g, image, nx, ny, p.z, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					if (p.nState == State.UT_SELECT)
						drawAura(g, image, nx, ny - p.z);
					g.drawImage(image, nx, ny - p.z,  Graphics.TOP | Graphics.LEFT);
				}
				// Keeps asking for frames until the piece reaches all three targets.
				if (p.x != p.nx || p.y != p.ny || p.z != p.nz)
				{
					p.x = _approach(p.x, p.nx);
					p.y = _approach(p.y, p.ny);
					p.z = _approach(p.z, p.nz);

					bPositionUpdated = false;
					invalidate();
				}
				g.setAlpha(255);
				break;
				
			// Ghost markers were placed on their destination cell by `findMove`.
			case State.UT_CANGO:
				// possible destination
				g.setAlpha(128);
				g.drawImage(image, nx, ny, Graphics.TOP | Graphics.LEFT);
				g.setAlpha(255);
				break;
				
			case State.UT_CANTGO:
				// forbidden destination
				g.setColor(0xFF0000);
				g.drawLine(x - 5, y - 5, x + 5, y + 5);
				g.drawLine(x + 5, y - 5, x - 5, y + 5);
				break;
			}
			
			if (p.info > 0)
				drawInfo(g, p, x, y);
		}
	}
	
	public void drawAura(Graphics g, Image image, float x, float y)
	{
		// A blurred orange copy of the sprite's alpha mask, 2 px larger on every side, drawn under
		// the selected piece.
		Bitmap bitmap = image.extractAlpha();
		float w = image.width, h = image.height;
		g.setBlurDrawFilter(3);
		
		g.default_paint.setColor(0xFFFF942B);
		g.drawBitmap(bitmap, null, new RectF(x - 2, y - 2, x + w + 2, y + h + 2), g.default_paint);
		g.resetBlurFilter();
	}
	
	public void drawShadow(Graphics g, Image image, float x, float y, float height, int anchor)
	{
		int color = g.default_paint.getColor();
		float w = image.width, h = image.height;
		
		// Converts the anchor to a top-left position before drawing.
		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
			x -= w;
		else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
			x -= w / 2;
		if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
			y -= h;
		else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
			y -= h / 2;
		
		g.setBlurDrawFilter(1 + height * .25f);
		g.default_paint.setARGB(128, 0, 0, 0);

		// The silhouette rectangle sits above the translated origin at the sprite's bottom-left,
		// so the skew leans the shadow from the piece's base.
		RectF rectf = new RectF(0, -h, w, 0);
		g.save();
		g.translate(x, y + h);
		g.skew(-.21f, -.15f);
		g.drawBitmap(image.extractAlpha(), null, rectf, g.default_paint);
		g.restore();
		
		y -= height;
		// A negative inset grows the sprite as it rises; at height 10 each edge moves out 1.5 px.
		height = -height * 0.15f;
		rectf.left = x;
		rectf.top = y;
		rectf.right = x + w;
		rectf.bottom = y + h;
		rectf.inset(height, height);
		g.drawBitmap(image.bmp, null, rectf, g.copy_paint);
	
		g.resetBlurFilter();
		g.default_paint.setColor(color);
	}
	
	void drawInfo(Graphics g, Piece p, float x, float y)
	{
		// The pass-turn label is shown only while the piece is still in the cell it was picked up
		// from.
		if (p.info == INFO_PASSTURN)
		{
			int dx = state.getIX(p.x), dy = state.getIY(p.y);
			if (state.getIX(originX) != dx || state.getIY(originY) != dy)
				return;
		}

		g.setFontSize(8);
		g.setFontColor(0xFF942B, -2);
		g.drawString(Misc.getStringArray(R.array.cb_info, p.info - 1), x, y, Graphics.VCENTER | Graphics.HCENTER);
		g.setFontSize(defkey.FONT_SIZE);
	}
	
	/**
	 * In edit mode, while a unit is held, marks with a red X each cell where `canPlace` refuses
	 * it. The loops include `WIDTH` and `HEIGHT` themselves.
	 */
	void drawCanPlace(Graphics g)
	{
		if (_hIndex < 0)
			return;
		
		g.setColor(0xFF0000);
		for (int x = 0; x <= state.WIDTH; x++)
		{
			for (int y = 0; y <= state.HEIGHT; y++)
			{
				if (!state.canPlace(_hIndex, x, y))
				{
					float mx = state.getRealX(x) + 10, my = state.getRealY(y) + 20;
					g.drawLine(mx - 5, my - 5, mx + 5, my + 5);
					g.drawLine(mx + 5, my - 5, mx - 5, my + 5);
				}
			}
		}
	}
	
	void drawBoard(Graphics g)
	{
		int i;
		
		// Labels are drawn only once after `redrawBoard`; `saveBackground` caches the result, and
		// later frames use `restoreBackground`.
		if (!bOnFirstDraw)
			return;
		bOnFirstDraw = false;
		
		g.drawImage(imgBoard, x + 10, y + 20, Graphics.TOP | Graphics.LEFT);
		if (bChess)
		{
			g.setFontSize(8);
			g.setFontColor(0xFFFFFF, -2);
			for (i = 0; i < 8; i++)
			{
				// Reverse mode flips the labels so they match the flipped board.
				int ii = state.bReverseMode ? 7 - i : i;
				String str = "" + (char) ('A' + ii);
				float nx = x + 10 + 36.0625f * i + 27, ny = y + height - 5;
				g.drawString(str, nx, ny, Graphics.VCENTER | Graphics.HCENTER);
				g.drawString(Integer.toString(8 - ii), x + 15, y + 20 + 21 + 36.0625f * i, Graphics.VCENTER | Graphics.HCENTER);
			}
			g.setFontSize(defkey.FONT_SIZE);
		}
		else
		{
			g.setFontSize(8);
			g.setFontColor(0xFFFFFF, -2);
			for (i = 0; i < 9; i++)
			{
				int ii = state.bReverseMode ? 8 - i : i;
				g.drawString(Integer.toString(ii + 1), x + 10 + i * 33.25f + 16, y + height - 5, Graphics.VCENTER | Graphics.HCENTER);
			}
			for (i = 0; i < 10;i ++)
			{
				int ii = state.bReverseMode ? 9 - i : i;
				// The tenth row label wraps to 0 through `% 10`.
				g.drawString(Integer.toString((ii + 1) % 10), x + 5, y + 20 + 15 + i * 27.94f, Graphics.VCENTER | Graphics.HCENTER);
			}
			g.setFontSize(defkey.FONT_SIZE);
		}

		saveBackground(g);
	}

	void drawRectOnPos(Graphics g, int pos, boolean bOutline)
	{
		// The high nibble of `pos` is the column and the low nibble the row.
		float mx = x + 10 + state.getRealX(pos >> 4), my = y + 20 + state.getRealY(pos & 0xF);
		float w = state.getCellWidth(), h = state.getCellHeight();

		g.setColor(0xFF942B);
		if (bOutline)				
			g.drawRoundRect(mx - w / 2, my - h / 2, w, h);
		else
			g.fillRoundRect(mx - w / 2, my - h / 2, w, h);
	}
	
	void drawCursor(Graphics g, int index)
	{
		if (index < 0)
			return;
		
		drawRectOnPos(g, state.U[index] & 0xFF, false);
	}
	
	/**
	 * A return of 0 means there is nothing to show. A null move is skipped by recursing to the
	 * record before it, and bits 8..15 and 0..7 are the cells outlined.
	 */
	boolean drawTrail(Graphics g, int index)
	{
		int lastMove = ctrlRecord.getPrevMove(index);
		if (lastMove == 0)
			return false;
		
		if (lastMove == Ai.NULL_MOVE)
		{
			return drawTrail(g, index - 1);
		}

		drawRectOnPos(g, (lastMove >> 8) & 0xFF, true);
		drawRectOnPos(g, lastMove & 0xFF, true);
		return true;
	}
	
	void drawCenterMsg(Graphics g, String str, int x, int y)
	{
		g.setFontSize(14);
		g.setFontColor(0xFFFFFF, -2);
		
		// count requested space
		int nMaxW = 0, yOffset = 0;
		int pos = 0, end;
		// Starts half the current cloud height above centre so the text block is vertically
		// centred.
		y -= sizeMsg.y / 2;
		
		do
		{
			end = str.indexOf('\n', pos);
			if (end == -1)
				end = str.length();
			
			nMaxW = (int) Math.max(nMaxW, g.drawString(str.substring(pos, end), x, y + yOffset, Graphics.TOP | Graphics.HCENTER));
			yOffset += g.FNT_HEIGHT + 3;
			pos = end + 1;
		} while (end < str.length() - 1);

		g.setFontSize(defkey.FONT_SIZE);
		
		// Eases the cloud size toward the measured text block, so the next frame's cloud fits.
		sizeMsg.y = (int) MathExt.approach(sizeMsg.y, yOffset, 1.0f, 1.0f);
		sizeMsg.x = (int) MathExt.approach(sizeMsg.x, nMaxW, 1.0f, 1.0f);
	}
	
	public int fLastMove;
	/**
	 * In edit mode no move list is built, so a unit can be picked up without move markers.
	 */
	void OnSelect(int index)
	{
		OnDeselect();
		if (nMode != MODE_EDIT)
			findMove(index);
		piece[index].nState = State.UT_SELECT;
		mGameView.playEffect(R.raw.fx11);
		invalidate();
	}
	
	/**
	 * Resets every live slot to normal and every ghost to empty. The release sound plays only if
	 * something was held.
	 */
	void OnDeselect()
	{
		for (int i = 0; i < 64; i++)
		{
			piece[i].info = 0;
			if (piece[i].nState != State.UT_DEAD)
			{
				piece[i].nState = State.UT_NORMAL;
				piece[i].nz = 0;
			}
			if (i >= 32)
				piece[i].nType = 0;
		}
		if (_hIndex >= 0)
			mGameView.playEffect(R.raw.fx12);
		invalidate();
		_hIndex = -1;
	}
	
	/**
	 * `Ai` generates the moves for the unit, and one ghost per move is filled from slot 32 on,
	 * with `tLife` holding the move code. The list is then filtered by king safety. Ghosts whose
	 * move did not survive become red crosses; ghosts over an occupied cell are hidden because the
	 * bouncing target stands in for them.
	 */
	void findMove(int index)
	{
		Piece p = piece[index];
		ai.errorMask = -1;
		ai.findMoveList(index, true);
		for (int i = 0; i < 64; i++)
		{
			piece[i].info = 0;
			if (piece[i].nState != State.UT_DEAD)
				piece[i].nState = State.UT_NORMAL;
			if (i >= 32)
				piece[i].nType = 0;
		}
		if (!bChess && (p.nType & 0x700) == State_J.UT_KING)
			p.info = INFO_PASSTURN;
		
		// True for slots 16..31, the side `calcScore` counts as white.
		boolean bOwnSide = index >= 16;
		int k = 32;
		for (int i = 0; i < ai.nCount; i++)
		{
			// The low byte is the destination cell, so the ghost is drawn where the unit would
			// land.
			int fx = (ai.move[i] >> 4) & 0xF, fy = ai.move[i] & 0xF;
			int tPos = ai.move[i] & 0xFF;
			int tIdx = state._getIndex(tPos);

			// set targeted position
			if (tIdx >= 0 && piece[tIdx].nState != State.UT_DEAD)
				piece[tIdx].nState = State.UT_CANGO | State.UT_STAKE;
				
			// chess game	
			if (bChess)
			{
				// enpassant
				if ((p.nType & 0x700) == State_C.UT_PAWN)
				{
					// Bits 8..15 are the source cell. A pawn changing column onto an empty cell
					// captures the pawn at the destination column and the source row.
					int tMid = ai.move[i] >> 8 & 0xFF, tRow = tPos & 0xF0;
					if ((tMid & 0xF0) != tRow && state._getIndex(tPos) < 0)
					{
						int tPawn = tRow | tMid & 0xF;
						tIdx = state._getIndex(tPawn);
						if (tIdx >= 0 && (piece[tIdx].nType & 0x700) == State_C.UT_PAWN)
						{
							piece[tIdx].nState = State.UT_STAKE;
							piece[k].info = INFO_ENPASSANT;
						}
					}
				}
				if ((p.nType & 0x700) == State_C.UT_KING)
				{
					// A king move of more than one column, from bits 12..15 to the destination, is
					// labelled castling.
					if (Math.abs(((ai.move[i] >> 12) & 0xF) - fx) > 1)
						piece[k].info = INFO_CASTLING;
				}
			}

			piece[k].nType = p.nType;
			piece[k].x = state.getRealX(fx);
			piece[k].y = state.getRealY(fy);
			piece[k].z = 0;
			piece[k].tLife = ai.move[i];
			piece[k].nState = State.UT_CANGO;
			
			if (ai.isStalematingMove(ai.move[i]))
				piece[k].info = bChess ? INFO_STALEMATE : INFO_BANMOVE;
			k++;
		}
		
		// filter the move list again for this side
		ai.nDepth = 0;
		if (ai.isKingSafe(bOwnSide))
			ai.nCount = ai.heuristic(bOwnSide, ai.move, ai.nCount, 0);
		else
			ai.nCount = ai.saveKing(bOwnSide, ai.move, ai.nCount, true);

		// set blocked position
		for (int i = 32; i < k; i++)
		{
			boolean found = false;
			for (int j = 0; j < ai.nCount; j++)
				if ((ai.move[j] & 0xFFFF) == piece[i].tLife)
					{ found = true; break; }
			
			int tPos = piece[i].tLife & 0xFF;
			int tIdx = state._getIndex(tPos);
			if (!found)
			{
				piece[i].nState = State.UT_CANTGO;
				piece[i].y -= .01f;
			}
			else if (tIdx >= 0 && piece[tIdx].nState != State.UT_DEAD)
			{
				piece[i].nState = State.UT_HIDE | State.UT_CANGO;
			}
		}
	}
	
	/**
	 * Builds a hit box one cell large around the touched cell. Slots are scanned from 63 down so
	 * ghosts win over units. For user touches outside edit mode, units of a disabled side are
	 * ignored unless they are capture targets. Hitting a ghost or target makes the move at once
	 * and returns -1.
	 */
	synchronized int getHotItem(int x, int y, boolean bAutomated)
	{
		int fx = state.getIX(x), fy = state.getIY(y);
		float mx = state.getRealX(fx), my = state.getRealY(fy);
		float hitX = state.getCellWidth() / 2, hitY = state.getCellHeight() / 2;

		RectF bounds = new RectF(mx - hitX, my - hitY, mx + hitX, my + hitY);
		for (int i = 63; i >= 0; i--)
		{
			Piece p = piece[i];
			if (nMode != MODE_EDIT && !bAutomated)
			{
				if (i < 32 && p.nState != (State.UT_CANGO | State.UT_STAKE))
				{
					if ((!bWhiteMove && i >= 16) || (!bBlackMove && i < 16))
						continue;
				}
			}
			if (p == null || p.nType <= 0 || p.nState == State.UT_DEAD || p.nState == State.UT_CANTGO)
				continue;
			
			float pmx = x - p.x, pmy = y - p.y;
			if (bounds.contains(p.x, p.y))
			{
				switch (p.nState)
				{
				case State.UT_NORMAL:
					OnSelect(i);
			    	p.nz = 5;
			    	// `originZ` 5 keeps the piece lifted if the release ends without a move;
			    	// reselecting an already selected piece sets 0 so that release deselects
			    	// instead.
			    	originZ = 5;
			    	break;
				case State.UT_SELECT:
			    	originZ = 0;
			    	p.nz = 5;
			    	break;
				case State.UT_CANGO:
				case State.UT_CANGO | State.UT_STAKE:
				case State.UT_HIDE | State.UT_CANGO:
					findSuitablePlace(i);
					return -1;
				}

				dragOffsetX = pmx;
				dragOffsetY = pmy;

				originX = p.x;
				originY = p.y;
				
				return i;
			}
		}
		
		// A touch on an empty cell clears the selection.
		OnDeselect();
		return -1;
	}
	
	/**
	 * A tap that never left its origin cell is not a drop. The result is false for a drop off the
	 * board, a cell refused in edit mode, or a move `Ai` rejects with -1.
	 */
	boolean findSuitablePlace(int idx)
	{
		Piece p = piece[idx];
		int fx = state.getIX(p.x), fy = state.getIY(p.y);
		if (!bDragged && state.getIX(originX) == fx && state.getIY(originY) == fy)
			return false;
		
		originZ = 5;

		if (fx < 0 || fx > state.WIDTH || fy < 0 || fy > state.HEIGHT)
			return false;
		if (nMode == MODE_EDIT)
		{
			mGameView.registerDragImage(null);
			if (!state.canPlace(_hIndex, fx, fy))
				return false;
			// The target cell is packed as column << 4 | row, the same layout used in `State.U`.
			state.updateMove(idx, fx << 4 | fy, true);
			state.revive(idx);
			state.updateInfo();
			UpdatePosition(false);
			eventHandler.OnUpdatePlayerInfo();
		}
		else
		{
			ai.typePromote = 0;
			ai.bLastMovedPawnUpgrade = false;
			fLastMove = ai.doMove(fx, fy);
			if (fLastMove == -1)
				return false;
			state.updateInfo();
			UpdatePosition(false);
			// Promotion hands off to `OnPawnUpgrade` instead of `OnMoveDone`.
			if (ai.bLastMovedPawnUpgrade)
				eventHandler.OnPawnUpgrade();
			else
				eventHandler.OnMoveDone();
		}
		p.nx = state.getRealX(fx);
		p.ny = state.getRealY(fy);
		p.nz = 0;
		OnDeselect();
		return true;
	}
	
	/**
	 * Kind 0x100 is never added. Otherwise a dead unit of the exact type is reused; in chess
	 * another kind can come from a dead pawn of the same colour.
	 */
	public boolean canAdd(int newType)
	{
		int type = newType & 0x700;
		if (type == 0x100)
			return false;
		
		for (int i = 0; i < 32; i++)
			if (piece[i].nType == newType && piece[i].nState == State.UT_DEAD)
				return true;
		
		if (bChess && type != State_C.UT_PAWN)
			return canAdd((newType & State_C.UT_WHITE) | State_C.UT_PAWN);
		return false;
	}
	
	/**
	 * Starts a drag of a dead unit from outside the board, with the pointer position as origin.
	 */
	public boolean importDrag(float x, float y, int newType)
	{
		int type = newType & 0x700;
		if (type == 0x100)
			return false;
		
		for (int i = 0; i < 32; i++)
		{
			if (piece[i].nType == newType && piece[i].nState == State.UT_DEAD)
			{
				bDragged = true;
				_hIndex = i;
				float fx = getWindowX(x), fy = getWindowY(y);
				originX = fx;
				originY = fy;
				dragOffsetX = 0;
				dragOffsetY = 0;

				GameView.setDraggingAnchor(this);
				eventHandler.OnUpdatePlayerInfo();
				mGameView.registerDragImage(state.getImage(newType));
				mGameView.ZoomEnable(true);
				mGameView.playEffect(R.raw.fx11);

				return true;
			}
		}
		
		// promote
		if (bChess && type != State_C.UT_PAWN && importDrag(x, y, (newType & State_C.UT_WHITE) | State_C.UT_PAWN))
		{
			piece[_hIndex].nType = newType;
			state.U[_hIndex] = (state.U[_hIndex] & ~0xFF00) | newType;
			mGameView.registerDragImage(state.getImage(newType));
			return true;
		}
		return false;
	}
	
	float dragOffsetX, dragOffsetY;

	/**
	 * The board area lies right of the 10 px margin and below the 20 px one.
	 */
	public boolean inRect(float xx, float yy)
	{
		return (xx >= 10 && xx < width && yy >= 20 && yy < height);
	}
	
	protected synchronized boolean pointerPressed(int screenX, int screenY)
	{
		if (inRect(screenX, screenY))
		{
			// While paused or drawn, a tap on the board only shows the mode message again for 1000
			// time units.
			if (nMode >= MODE_PAUSED)
			{
				fMsgAlpha = 255;
				tMsgAlive = 1000;
				invalidate();
				return true;
			}
		}

		if (!GameView.IsDragging(this))
		{
			_hIndex = getHotItem(screenX - 10, screenY - 20, false);
			bDragged = false;
			if (_hIndex >= 0)
			{
				GameView.setDraggingAnchor(this);
				mGameView.ZoomEnable(true);
				invalidate();
				return true;
			}
		}
		else
			_hIndex = -1;
		
		return false;
	}
	
	boolean bDragged = false;
	
	protected synchronized boolean pointerDragged(int screenX, int screenY)
	{
		if (GameView.IsDragging(this))
		{
			if (_hIndex >= 0)
			{
				synchronized(piece)
				{

					// The piece follows the pointer while on the board, or always when the drag
					// began outside it, as an import does.
					if (inRect(screenX, screenY) || !inRect(originX + 10, originY + 20))
					{
						Piece p = piece[_hIndex];
						p.nx = p.x = screenX - 10 - dragOffsetX;
						p.ny = p.y = screenY - 20 - dragOffsetY;
						bDragged = isActualDragging();
					}
					else if (nMode == MODE_EDIT)
					{	
						// kings cannot be removed
						if (_hIndex == 15 || _hIndex == 31)
						{
							GameView.showBriefMsg(Misc.getString(R.string.cb_kingmustexist));
						}
						else
						{
							state.resetType(_hIndex);
							piece[_hIndex].nType = state.U[_hIndex] & 0xFF00;
							piece[_hIndex].nState = State.UT_DEAD;
							state.U[_hIndex] = State.UT_DEAD | (state.U[_hIndex] & 0xFFFFFF);
							state.updateInfo();
							eventHandler.OnUpdatePlayerInfo();
							mGameView.playEffect(R.raw.fx13);
						}
						
						piece[_hIndex].nx = originX;
						piece[_hIndex].ny = originY;
						_hIndex = -1;
						OnDeselect();
					}
					else
					{
						piece[_hIndex].nx = originX;
						piece[_hIndex].ny = originY;
						// Outside edit mode leaving the board snaps back, and `originZ` 0 makes
						// the release deselect.
						originZ = 0;
					}
				}
			}
			invalidate();
			return true;
		}
		return false;
	}
	
	protected synchronized boolean pointerReleased(int screenX, int screenY)
	{
		if (GameView.IsDragging(this))
		{
			GameView.setDraggingAnchor(null);
			if (_hIndex >= 0)
			{
				synchronized(piece)
				{
					boolean bCancelled = true;
					if (inRect(screenX, screenY))
					{
						Piece p = piece[_hIndex];
						p.nx = p.x = screenX - 10 - dragOffsetX;
						p.ny = p.y = screenY - 20 - dragOffsetY;
						bCancelled = !findSuitablePlace(_hIndex);
					}

					if (bCancelled)
					{
						piece[_hIndex].nx = originX;
						piece[_hIndex].ny = originY;
						// An imported unit that was never placed goes back to its original type,
						// undoing any promotion done in `importDrag`.
						if (piece[_hIndex].nState == State.UT_DEAD)	// not placed
						{
							state.resetType(_hIndex);
							piece[_hIndex].nType = state.U[_hIndex] & 0xFF00;
							eventHandler.OnUpdatePlayerInfo();
						}

						piece[_hIndex].nz = originZ;
						if (originZ == 0)
						{
							// Outside chess and edit mode, dropping a king of kind `UT_KING` back
							// without moving raises `OnCancelKingMove`.
							if (!isEdit() && !bChess && (piece[_hIndex].nType & 0x700) == State_J.UT_KING)
								eventHandler.OnCancelKingMove();
							
							OnDeselect();
						}
						mGameView.registerDragImage(null);
					}
				}
			}
			invalidate();
			return true;
		}
		return false;
	}
}
