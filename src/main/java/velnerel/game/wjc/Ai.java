/*
 * Game-tree search and tactical analysis for a two-sided board game on a packed grid, where a
 * square index is column<<4 | row and units are numbered 0–15 for one side and 16–31 for the
 * other. Moves go through pushMove and come back through popMove, which keep the local board
 * array, the shared State st and the history stack in step. findBestMove prepares the state, and
 * seekMinMax runs a negamax alpha-beta search whose root candidates go into mvTable for
 * selectOneMove. Per-square attack masks (groundZero, moveLine) and per-unit capture targets
 * (bitLockOn) are rebuilt incrementally at each depth and saved in the _ML/_ZP/_LO arrays.
 * Exchange helpers such as doFight score captures from those masks, and root results are cached in
 * tpTable, which can be saved to and loaded from storage files.
 */
package velnerel.game.wjc;

import java.util.Arrays;

import velnerel.lib.MS_RMS;

public class Ai
{
	Board ui;
	CCC3 App;
	int MAX_ROW;
	int MAX_COL;
	
	public int currentMoveIndex;
	public int totalMoves = 0;
	
	/**
	 * Candidate list for the human move path: doMove(x, y) scans its first nCount entries for a
	 * matching destination.
	 */
	int[] move = new int[32];

	int[] tmpmove = null;
	/**
	 * Square index to occupant: 0 for empty, otherwise the unit's kind/side byte (bits 8–11, side
	 * flag 0x800) OR-ed with its unit index 0–31.
	 */
	int[] board = null;
	int[] moveLine = null; // Ults line.
	/**
	 * Per-square bitmask of units that can move onto the square; bit i is unit i, so the low 16
	 * bits belong to units 0–15 and the high 16 bits to units 16–31.
	 */
	int[] groundZero = null;
	/**
	 * Per-unit bitmask of enemy units it can currently capture, filled by addmove.
	 */
	int[] bitLockOn = new int[32];
	
	int nCheckMateNode;	
	int nCurrentMove;
	int nExpectedScore;
	
	boolean bEndGame;
	boolean bAISide;
	boolean bTouchDown;
	int iLastMoveEffected;
	int bitTotalMajor;
	int bitMajor;
	int errorMask;
	/**
	 * Scratch state for move generation: addmove and isEmpty read the source's unit bit, location,
	 * index and side flag from here instead of taking them as parameters.
	 */
	int _SrcLoc, _iSrc, _bitSrc, _SideKey;
	
	int nCount, nCheckRate;
	
	/**
	 * Squares checked by isBackup; only the first nPeril entries are used.
	 */
	int[] posPeril = new int[32];
	int nPeril;
	
	/**
	 * Score magnitude of a decided game; mate results are AI_MAX minus depth, so a quicker mate
	 * scores higher.
	 */
	static final int AI_MAX = 1048576; 

	/**
	 * Pass move: pushMove records it with source and destination 0xFF, and popMove leaves the
	 * board untouched for it.
	 */
	static final int NULL_MOVE = 0xFFFF;
	int MAX_THINK_TIME = 3000;
	
	static final int MAX_SCAN_LIMIT = 10;
	static final int MAX_DOGFIGHT = 8;
	static final int MAX_GOODMOVE = 30;

	int _mp;
	boolean bOpenningMode = false;
	/**
	 * Kind bits for promotion, in the 0xF00 position; findBestMove resets it and doMoveExt takes
	 * it from the operation.
	 */
	int typePromote = 512;
	boolean bLastMovedPawnUpgrade = false;
	qkStack history = null;
	int[] lockPos = new int[16];
	int[] dmgDefend = new int[16];

	int AI_PARAM_LEVEL = 1;
	int AI_PARAM_AT = 1; // 공격.
	int AI_PARAM_DF = 1; // 방어.
	int AI_PARAM_MT = 100; // 수읽기.
	int AI_PARAM_ER = 0; // 오답율.

	int nDepth = 0;
	int AVG_DEPTH = 0;
	int MAX_DEPTH = 0;

	/**
	 * Per-depth move lists indexed by nDepth; _orgmove/_orgcount keep the list as it was on entry
	 * so _restoreMove can undo the incremental edits.
	 */
	int[][] _move = new int[MAX_SCAN_LIMIT][256];
	int[][] _orgmove = new int[MAX_SCAN_LIMIT][256];
	int[][] _gz  = new int[MAX_SCAN_LIMIT][32];

	int[] _count = new int[MAX_SCAN_LIMIT];
	int[] _orgcount = new int[MAX_SCAN_LIMIT];

	/**
	 * Per-depth snapshots of moveLine, groundZero and bitLockOn, written by _storeMLnZP and read
	 * back by _restoreMLnZP after each child search.
	 */
	int[][] _ML = new int[MAX_SCAN_LIMIT][256]; // saved Ults line.
	int[][] _ZP = new int[MAX_SCAN_LIMIT][256];
	int[][] _LO = new int[MAX_SCAN_LIMIT][32];

	/**
	 * Two most recent best moves per depth, most recent in slot 0; initAI sets both to -1.
	 */
	int[][] _killermove = new int[MAX_SCAN_LIMIT][2];

	int[] _TmpCacheMove = new int[256];
	int[] _TmpCacheValue = new int[256];
	int _iTmpCache = 0;
	int[] _CacheMove = new int[256];
	int[] _CacheValue = new int[256];
	int _iCache = 0;
	/**
	 * Extra unit bits OR-ed into the next recalculation mask in seekMinMax, then cleared there.
	 */
	int _AdditionalBitKey = 0;
	int _AdditionalRemovePosition = -1;
	boolean bRootCacheNode = false;
	State st;

	HashTable tpTable, mvTable; // 위치해시, 움직임 해시

	Ai()
	{
		board = new int[256];
		moveLine = new int[256];
		groundZero = new int[256];
		tpTable = new HashTable(4096);
		mvTable = new HashTable(30);
		history = new qkStack();
	}

	/**
	 * Clears the move cache counter and the whole move history; the board and state are left as
	 * they are.
	 */
	void reset()
	{
		_iCache = 0;
		history.removeAllElements();

	}

	boolean saveTP() // 기보파일 체크함수.
	{
		// Nothing is written unless the table changed since the last save; a failed open returns
		// false and leaves the modified flag set.
		if (tpTable.bModified && (history.nSize <= 32))// 처음 32수까지만 기보를 남긴다.
		{
			MS_RMS file = new MS_RMS(60000);
			// The file name depends on the board width and the AVG_DEPTH in force, so each search
			// depth has its own book file.
			if (file.open(((MAX_COL == 8) ? "tp_c" : "tp_j") + AVG_DEPTH + ".ms", true)) {
				for (int i = 0; i < tpTable.nSize; i++)
					if (tpTable.tps[i].nPly <= 32)
						tpTable.tps[i].save(file);

				file.close();
				tpTable.bModified = false;
			} else
				return false;
		}
		return true;
	}

	boolean loadTP(int slot) // 기보 읽기 함수.
	{
		MS_RMS file = new MS_RMS();

		String s = (MAX_COL == 8) ? "tp_c" : "tp_j";
		tpTable.removeAllElements();

		if (file.open(s + AVG_DEPTH + ".ms", false)) {
			// Each record takes 12 bytes, so the file size divided by 12 gives the number of
			// Ai_hash entries read back.
			for (int i = file.nFileSize / 12; i > 0; i--)
				tpTable.push(new Ai_hash(file));

			file.close();
			return true;
		}
		return false;
	}

	static void deleteAllTP() // 기보파일 삭제함수.
	{
		// Removes both file families for depth suffixes 0 to 3.
		for (int i = 0; i < 4; i++) {
			MS_RMS.delete("tp_c" + i + ".ms");
			MS_RMS.delete("tp_j" + i + ".ms");
		}
	}

	/**
	 * Counts the peril squares this unit can move to; reaching the last entry, posPeril[nPeril-1],
	 * adds 100 more, so a result of 100 or above means that square is covered.
	 */
	int isBackup(int unit, int pos) {
		int res = 0;
		for (int k = 0; k < nPeril; k++)
			if (verifyMove(unit, pos, posPeril[k])) {
				if (k == nPeril - 1)
					res += 100; // 잡힌다.
				res++;
			}
		return res;
	}

	int getTotalMoves() {
		return history.nSize;
	}

	/**
	 * Rescores every candidate move for a side whose king is attacked: bits 20 and up get an order
	 * value above 100 only for moves that leave the king unattacked, bits 16–19 get a window
	 * tiebreak, and the list is sorted descending. Returns how many moves save the king, or
	 * returns 1 at the first saving move when ok is false, leaving later entries unscored.
	 */
	int saveKing(boolean bPlayer, int[] move, int count, boolean ok) {
		int king = st.getKingPos(bPlayer);
		int zpK = groundZero[king];
		// Only the enemy half of the king square's mask is kept; bPlayer true keeps units 0–15.
		int attacker = bPlayer ? zpK & 0xFFFF : zpK & 0xFFFF0000; // 왕을 노리는 기물.
		int lastMove = getLastMoveDst();
		int saved = 0;

		for (int i = 0; i < count; i++) {
			int mv = move[i] & 0xFFFF;
			int src = mv >> 8;
			int des = mv & 0xFF;
			int srcValue = board[src];
			int scoreOrder, window;
			int order = 101;

			if (src == king) {
				if (isSafeMove(bPlayer, src, des)) {
					// A king escape scores 202 on the 8-column board and 201 otherwise, and only
					// 101 while the king's unit has a zero move count.
					scoreOrder = (MAX_COL == 8) ? 202 : 201;
					if (st.nMoveCount[srcValue & 0xFF] == 0)
						scoreOrder = 101;

					int dx, dy;
					if (MAX_COL == 8) {
						// Doubled distance from the board centre: on 8 columns, des 0x33 gives dx
						// = -1 and dy = -1, so window 2.
						dx = (des & 0xF) * 2 - 7;
						dy = (des >> 4) * 2 - 7;
					} else {
						dx = (des & 0xF) * 2 - 10;
						dy = (des >> 4) - 4;
					}
					window = (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
				} else
					window = scoreOrder = 0;
			} 
			else {
				// A non-king move can help only if its source and destination lines together cover
				// every attacking unit; canMakeSafePoint then replays the move to confirm this.
				int line = moveLine[des] | moveLine[src];
				int pass = 0;

				// diagonal move of kind 6 to an empty square: the square beside the source is cleared too.
				if (MAX_COL == 8 && (srcValue & 0x700) == 0x600 && board[des] == 0
						&& (src & 0xF0) != (des & 0xF0)) {
					// pass takes its column from the destination and its row from the source: the
					// square beside the source that is cleared with the move.
					pass = src & 0xF | des & 0xF0;
					line |= moveLine[pass];
				}

				if ((attacker & line) == attacker) {
					if (canMakeSafePoint(bPlayer, src, des, line, king, st.U, pass))
						scoreOrder = 202 - st.getPriority(board[src] >> 8 & 0x7);
					else
						scoreOrder = 0;

					if (MAX_COL == 8) {
						int dx = (des & 0xF) * 2 - 7;
						int dy = (des >> 4) * 2 - 7;
						// Here a square nearer the centre gives a larger window: 15 minus the
						// doubled distance.
						window = 15 - ((dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy));
					} else
						window = 0;
				} else
					window = scoreOrder = 0;
			}

			if (scoreOrder > 100) {
				// A capture adds max(-20, target priority minus mover priority) + 21, which is at
				// least 1; priorities 5 and 2 give +24.
				int target = board[des];
				if (target != 0)
					scoreOrder += Math.max(-20, st.getPriority(target >> 8 & 0x7)
							- st.getPriority(board[src] >> 8 & 0x7)) + 21;
				// getLastMoveDst gives this side's previous move with source and destination
				// swapped, so a move that undoes it stays at the base order 101.
				if (lastMove != mv)
					order = scoreOrder;
				saved++;
				if (!ok)
					return 1;
				scoreOrder = order;
			}
			// The plain move stays in the low 16 bits so callers can mask it out after sorting.
			move[i] = mv | (scoreOrder << 20 | window << 16);
		}

		qksort(move, 0, count - 1);

		return saved;
	}

	/**
	 * Looks through the targets in bitLockOn[unit] for an enemy unit, kings excluded, that is
	 * worth more than the mover or has no other defender. On a hit it records that unit in
	 * iLastMoveEffected and returns its priority; otherwise it returns 0.
	 */
	int isLastMoveSignificant(int unit) {
		int k, l = (unit >= 16 ? 14 : 30); // 출발.
		int unitL = bitLockOn[unit]; // 타켓 모션.
		int moved;

		if (unitL == 0)
			return 0;

		moved = st.getRTValue(unit); 
		// The shift puts bit 14 (or bit 30) into the sign position, so unitL < 0 tests each target
		// bit in turn from the highest non-king index downward.
		for (k = 0, unitL = (unit >= 16 ? unitL << (16 + 1) : unitL << 1); k < 15; k++, l--, unitL <<= 1)
			if ((unitL < 0) && (st.U[l] < 0x8000000)
					&& (st.getRTValue(l) > moved
							|| !isBackupedPosition(unit < 16, l, st.U[l] & 0xFF))) {
				iLastMoveEffected = l;
				return st.getPriorityByIndex(l);
			}
		return 0;
	}

	/**
	 * True when some living non-king unit of this side with runtime value at least priority stands
	 * where isSaferPosition fails; the first one found goes into iLastMoveEffected.
	 */
	boolean findPeril(boolean side, int priority) {
		int k, src;

		int l = ((side) ? 30 : 14); // 출발.

		for (k = 0; k < 15; k++, l--)
			if (((st.U[l] < 0x8000000) && st.getRTValue(l) >= priority)) {
				src = (st.U[l] & 0xFF);
				if (!(isSaferPosition(side, l, src))) {
					iLastMoveEffected = l;
					return true;
				}
			}

		return false;
	}

	/**
	 * Tries the move on the board, then reports false as soon as one flagged attacker, other than
	 * one on des, passes verifyMove to the unit square with the path check failing. The two board
	 * squares are restored before returning.
	 */
	boolean isBlockingMove(boolean side, int attacker, int king, int src, int des, int unit) {
		boolean blocked = true;
		int k, b, l;

		b = (side) ? 16 : 0;
		k = board[des]; board[des] = board[src]; board[src] = 0;
		for (int i = 0; i < 16; i++, b++)
			if ((attacker & (1 << b)) != 0 && (l = (st.U[b] & 0xFF)) != des
					&& !verifyMovePath(st.U[b] & 0x700, l, unit, des, src) && verifyMove(st.U[b] & 0x700, l, unit)) {
				blocked = false;
				break;
			} 
		board[src] = board[des]; board[des] = k;

		return blocked;
	}

	/**
	 * Marks the square in moveLine even when it is occupied, so the blocking unit's square is
	 * still recorded on the mover's line.
	 */
	boolean isEmpty(int x, int y) {
		int k = (x << 4) | y;

		moveLine[k] |= _bitSrc;

		return board[k] == 0; 
	}

	/**
	 * Records the square as attacked and on the line, then appends the move unless a friendly unit
	 * holds it; an enemy occupant is also added to the mover's bitLockOn. Returns true only for an
	 * empty square, so a caller stepping along a line can stop at the first occupied square.
	 */
	boolean addmove(int k) {
		groundZero[k] |= _bitSrc;

		moveLine[k] |= _bitSrc;

		if (board[k] != 0 && ((board[k]) & 0x800) == _SideKey)
			return false; // 아군.
		tmpmove[nCount++] = (k | _SrcLoc);
		if (board[k] != 0)
			bitLockOn[_iSrc] |= (1 << (board[k] & 0xFF));

		return (board[k] == 0);
	}
	
	boolean addmove(int x, int y) {
		int k;

		groundZero[k = ((x << 4) | y)] |= _bitSrc;

		moveLine[k] |= _bitSrc;

		if (board[k] != 0 && ((board[k]) & 0x800) == _SideKey)
			return false; // 아군.
		tmpmove[nCount++] = (k | _SrcLoc);
		if (board[k] != 0)
			bitLockOn[_iSrc] |= (1 << (board[k] & 0xFF));

		return (board[k] == 0);
	}

	boolean isEmpty(int k) {
		moveLine[k] |= _bitSrc;

		return board[k] == 0; // 비어있다.
	}

	/**
	 * Rebuilds board from st.U first, so this form can be called without the search having
	 * prepared the board.
	 */
	boolean verifyMove(int mv) {
		int src;

		getState();
		src = (mv & 0xFF00) >> 8;
		return verifyMove(0xFF00 & board[src], src, (mv & 0x00FF));
	}
	
	/**
	 * True when a unit of the side whose line crossed the move's source or destination can now
	 * reach the opposing king's square, with side true testing units 16–31 against unit 15's
	 * square.
	 */
	boolean isLastMoveCritical(boolean side, int move) {
		int k, pos;
		int unit, range;

		range = (moveLine[move >> 8] | moveLine[move & 0xFF]);
		k = (side ? 16 : 0);
		unit = (side ? range >>> 16 : 0xFFFF & range);
		range = (side ? st.U[15] : st.U[31]);
		pos = (range & 0xFF);

		for (range = 0; range < 16 && unit != 0; k++, range++, unit >>>= 1)
			if ((unit & 1) != 0
					&& st.U[k] < 0x8000000
					&& verifyMove(st.U[k] & 0xF00, st.U[k] & 0xFF, pos))
				return true;
		return false;
	}

	/**
	 * A capture counts as profitable when the target's runtime value is at least the capturing
	 * unit's; a move to an empty square is never profitable.
	 */
	boolean isProfitable(int move) {
		int k;
		
		if ((k = board[(move & 0xFF)]) == 0)
			return false;

		return st.getRTValue(k & 0xFF) >= st.getRTValue(board[move >> 8] & 0xFF);
	}

	/* 이웃한 네 칸 중 아군이 없는 칸의 수. */
	int getAttackWindow(boolean side, int k) {
		int res = 0;

		if (k >= 16 && !isAlly(side, k - 16))
			res++;
		if ((k & 0xF) >= 1 && !isAlly(side, k - 1))
			res++;
		if ((k >> 4) < MAX_COL - 1 && !isAlly(side, k + 16))
			res++;
		if ((k & 0xF) < MAX_ROW - 1 && !isAlly(side, k + 1))
			res++;

		return res;
	}
	
	/**
	 * Counts empty orthogonal neighbours that lie inside the MAX_COL by MAX_ROW area.
	 */
	int getWindow(int k) {
		int res = 0;

		if (k >= 16 && board[k - 16] == 0)
			res++;
		if ((k & 0xF) >= 1 && board[k - 1] == 0)
			res++;
		if ((k >> 4) < MAX_COL - 1 && board[k + 16] == 0)
			res++;
		if ((k & 0xF) < MAX_ROW - 1 && board[k + 1] == 0)
			res++;

		return res;
	}

	/**
	 * Like getWindow(k), except that a neighbour equal to except always counts, even off the board
	 * or occupied.
	 */
	int getWindow(int move, int except) {
		int res = 0;
		int k;

		if (except == (k = (move - 16)) || (move >= 16 && board[k] == 0))
			res++;
		if (except == (k = (move - 1)) || ((move & 0xF) >= 1 && board[k] == 0))
			res++;
		if (except == (k = (move + 16)) || ((move >> 4) < MAX_COL - 1 && board[k] == 0))
			res++;
		if (except == (k = (move + 1)) || ((move & 0xF) < MAX_ROW - 1 && board[k] == 0))
			res++;

		return res;
	}

	boolean isEnemy(boolean side, int k) {
		k = board[k];
		return k != 0 && ((side && (k < 0x800)) || (!side && (k >= 0x800)));
	}

	boolean isAlly(boolean side, int k) {
		k = board[k];
		if (k == 0)
			return false;
		k &= 0xFF;

		return (!side && (k < 16)) || (side && (k >= 16));
	}
	
	/**
	 * Net attack balance: each unit 16–31 bit adds 1 and each unit 0–15 bit subtracts 1, so bits
	 * 2, 17 and 20 give 1 for side true and -1 otherwise.
	 */
	int getHeight(boolean side, int k) {
		int x = 0, m;

		if ((m = groundZero[k]) != 0)
			for (k = 0; k < 32; k++)
				if ((m & (1 << k)) != 0)
					x += (((k) < 16) ? -1 : 1);

		return (side ? x : -x);
	}

	int getHeightWithoutKing(boolean side, int k) {
		int x = 0, g;

		// The mask 0x7FFF7FFF drops bits 15 and 31, the king units.
		if ((g = (groundZero[k] & 0x7FFF7FFF)) != 0)
			for (k = 0; k < 32; k++)
				if ((g & (1 << k)) != 0)
					x += ((k < 16) ? -1 : 1);

		return (side ? x : -x);
	}

	boolean isDefendKing(boolean side, int k) {
		int m = 0xF0;
		// Java evaluates the left operand first, so m is still 0xF0 there and then becomes the
		// king square; the test is same column or same row as the king.
		return (m & k) == (m & (m = st.getKingPos(side)))
				|| (0xF & k) == (0xF & m);
	}

	boolean isHittable(int k) {
		return board[k & 0xFF] != 0;
	}

	/**
	 * Binary-searches the entry-time move list for the depth parity nDepth & 1.
	 */
	boolean isNewMove(int move) {
		return (!isExist(_orgmove[nDepth & 1], _orgcount[nDepth & 1], move));
	}

	/**
	 * move is a unit index here. A square no enemy covers is safe; a square an enemy covers and no
	 * ally covers is not; otherwise it fails if any enemy attacker, kings excluded, has a lower
	 * runtime value than that unit.
	 */
	boolean isSaferPosition(boolean side, int move, int k) {
		int i, j, e;

		e = groundZero[k];

		if (side) {
			i = (e & 0xFFFF);
			j = (e & 0xFFFF0000);
			k = 0;
		} else {
			i = (e & 0xFFFF0000);
			j = (e & 0xFFFF);
			k = 16;
		}

		if(i == 0)
			return true;
		if(j == 0)			
			return false;
		move = st.getRTValue(move);
		for (int n = 0; n < 15; n++, k++)
			if (((i & (1 << k)) != 0) && st.getRTValue(k) < move)
				return false;			

		return true;
	}

	/**
	 * Same test as isSaferPosition, but the unit's value comes from whoever occupies square k.
	 */
	boolean isNearlySafePosition(boolean side, int k) {
		int i, j, x, s, e;

		s = board[k] & 0xFF;
		e = groundZero[k];

		if (side) {
			i = (e & 0xFFFF);
			j = (e & 0xFFFF0000);
			k = 0;
		} else {
			i = (e & 0xFFFF0000);
			j = (e & 0xFFFF);
			k = 16;
		}

		if(i == 0)
			return true;
		if(j == 0)			
			return false;
		x = st.getRTValue(s);
		for (int n = 0; n < 15; n++, k++)
			if (((i & (1 << k)) != 0) && st.getRTValue(k) < x)
				return false;			

		return true;
	}

	boolean isSafePosition(boolean side, int k) {
		return !side ? ((groundZero[k] & 0xFFFF0000) == 0) : ((groundZero[k] & 0xFFFF) == 0);
	}
	
	boolean isGuardSafePosition(boolean side, int k) {
		return !isEnemy(side, k)
				&& (!side ? ((groundZero[k] & 0xFFFF0000) == 0) : ((groundZero[k] & 0xFFFF) == 0));
	}

	/**
	 * True when some unit of the same side other than the one at bit index src also covers square
	 * k.
	 */
	boolean isBackupedPosition(boolean side, int src, int k) {
		return side ? (groundZero[k] & 0xFFFF0000 & (~(1 << src))) != 0
				: ((groundZero[k] & 0xFFFF & (~(1 << src))) != 0);
	}
	
	boolean isKingSafe(boolean side) {
		return isSafePosition(side, st.getKingPos(side));
	}

	boolean isNoBackup(boolean side, int m) {
		return (side ? (groundZero[m] & 0xFFFF0000) == 0
				: (groundZero[m] & 0xFFFF) == 0);
	}

	boolean isSafeMove(boolean side, int move, int des) {
		// Enemies already covering des, plus those whose lines pass the vacated source, are the
		// only units that can reach des after the move.
		int attacker = groundZero[des] | moveLine[move];
		int x, a, src;
		int i = side ? 0 : 16;
		boolean safe = true;

		if ((a = (side) ? attacker & 0xFFFF : attacker >>> 16) == 0)
			return true;

		x = board[des];
		board[des] = board[move];
		board[move] = 0;

		// The board is changed only for this loop and restored below; an attacker standing on des
		// counts as captured and is skipped.
		for (int k = 0; k < 16 && a != 0; k++, a >>= 1)
			if ((a & 1) != 0 && ((src = (st.U[k + i] & 0xFF)) != des)
					&& (verifyMove(st.U[k + i] & 0xFF00, src, des))) {
				safe = false;
				break;
			}

		board[move] = board[des];
		board[des] = x;

		return safe;
	}
	
	boolean canbePin(boolean side, int k) {
		if (k < 0)
			return false;

		int src, x;
		int attacker = moveLine[src = (st.U[k] & 0xFF)];
		
		// Gives up at once when either king's bit (15 or 31) lies on the unit's square.
		if ((attacker & 0x80008000) != 0)
			return false;
		attacker &= (MAX_COL == 8 ? 0x73007300 : 0x7F807F80);

		if (side) {
			attacker &= 0xFFFF;
			k = 0;
		} else {
			attacker &= 0xFFFF0000;
			k = 16;
		}
		x = (st.U[k + 15] & 0xFF);

		if (attacker > 0)
			for (int i = 0; i < 16; i++, k++)
				if ((attacker & (1 << k)) != 0
						&& verifyMovePath(st.U[k] & 0x700, st.U[k] & 0xFF, x, src, 0xFF))
					return true;

		return false;
	}
	
	/**
	 * Scans this side's non-king units from the highest index down for one that is attacked and
	 * that canbePin accepts.
	 */
	boolean findPerilPin(boolean side, int costPin) {
		int attacker;
		int i = ((side) ? 30 : 14), k;
		
		attacker = (side) ? 0xFFFF : 0xFFFF0000;
		
		for (k = 0; k < 15; k++, i--)
			if (st.U[i] < 0x8000000 
					&& (groundZero[(st.U[i] & 0xFF)] & attacker) != 0	
					&& canbePin(side, i))
				return true;
		return false;
	}

	/**
	 * Clears all 256 squares, then places each living unit (capture bit 27 clear) at its square as
	 * kind bits OR its index.
	 */
	void getState() {
		int i;

		for (i = 0; i < (board.length); i++)
			board[i] = 0;

		for (i = 0; i < (32); i++)
			if (st.U[i] < 0x8000000)
				board[(st.U[i] & 0xFF)] = (st.U[i] & 0xFF00) | i;
	}

	/**
	 * Marks history when the destination is occupied, as for a capture; the pass move reads
	 * board[0xFF], which is inside the 256-square array.
	 */
	int doMove(int mv) // 수행.
	{
		if (mv != NULL_MOVE)
			mv = attachInfo(mv);

		if (board[mv & 0xFF] != 0)
			history.setMarked();

		pushMove(mv);

		return mv;
	}

	/**
	 * Uses the first listed move with this destination; returns -1 when none of the first nCount
	 * candidates matches.
	 */
	int doMove(int x, int y) // 사람용.
	{
		int mv, lastPos, src;

		for (int i = 0; i < nCount; i++)
			if (((move[i] & 0xFF) == (lastPos = ((x << 4) | (y))))) {
				src = ((move[i] >> 8) & 0xFF);

				if (board[move[i] & 0xFF] != 0)
					history.setMarked();

				mv = attachInfo(move[i]);
				pushMove(src, lastPos);

				return mv;
			}

		return -1;
	}

	/**
	 * Flag 0x00800000 marks a promotion, whose kind is taken from bits 16–19 of op; other
	 * operations reset the promotion kind to 0x200.
	 */
	void doMoveExt(int op) {
		if ((op & 0x00800000) == 0x00800000) {
			typePromote = (op >> 8) & 0xF00;

			history.setMarked();

			pushMove(op);

		} else {
			typePromote = 2 << 8;

			if (board[op & 0xFF] != 0) {
				history.setMarked();
			}

			pushMove(op);
		}
	}

	int attachInfo(int mv) { // 기보 인코딩.
		// Keeps the move, copies the mover's kind/side bits 8–11 into bits 16–19, and sets
		// 0x100000 when the destination is occupied.
		return ((mv & 0xFFFF) | ((board[(mv >> 8) & 0xFF] << 8) & 0xF0000)) | (board[mv & 0xFF] != 0 ? 0x100000 : 0);
	}

	int getLastMove() {
		if(!history.isEmpty())
			return history.peek().dp;
		return -1;
	}

	/**
	 * Walks back every second history entry (starting at index 1 when max is true), skipping
	 * passes; with no such entry it returns the centre square, 0x44 on an 8 by 8 board.
	 */
	int getLastValidDst(boolean max) {
		int i = (max ? 1 : 0);
		
		while(true)
		{
			_action action = history.peek(i);
			if(action == null)
				return (MAX_COL / 2 << 4) | (MAX_ROW / 2);
			if(action.dp != action.sp)
				return action.dp;
			i += 2;			
		}
	}

	/**
	 * Returns the second-latest move with source and destination swapped, the move that would undo
	 * it.
	 */
	int getLastMoveDst() {
		_action action = history.peek(1);
		if(action == null)
			return NULL_MOVE;
		return (action.dp << 8) | action.sp;
	}

	int getLastEnemyMove() {
		_action action = history.peek();
		if(action == null)
			return NULL_MOVE;
		return (action.sp << 8) | action.dp;
	}

	int getLastMoveSrc() {
		_action action = history.peek(1);
		if(action == null)
			return -1;
		return (action.dp);
	}

	/**
	 * The history hash is Arrays.hashCode of st.U after the update, which hasRepeatedPosition and
	 * the transposition lookup later read.
	 */
	int pushMove(int info) {
		int res;
		if ((info & 0xFFFF) == NULL_MOVE) {
			history.push(0xFF, 0, 0xFF, 0, Arrays.hashCode(st.U));
			return 0;
		} else
			res = pushMove((0xFF00 & info)>>8, (info & 0xFF));
		return res;
	}

	/**
	 * Moves the occupant on the board, asks st to update and mark, and pushes both old square
	 * values so popMove can restore them. Returns the captured unit's value from st._getUnit, or 0
	 * for an empty destination.
	 */
	int pushMove(int srcPos, int desPos) {
		int desValue, srcValue, captured;
		boolean marked;

		srcValue = board[srcPos];
		desValue = board[desPos];

		board[srcPos] = 0; board[desPos] = srcValue;

		captured = (desValue > 0) ? st._getUnit(desValue & 0xFF) : 0;

		marked = st.updateMove(srcValue & 0xFF, desPos, true);

		history.push(srcPos, srcValue, desPos, desValue, Arrays.hashCode(st.U));

		if (marked)
			history.setMarked();

		return captured;
	}

	boolean popMove() {
		if ((!history.isEmpty())) {
			_action action = history.pop();

			// Pass entries have equal source and destination and change nothing here.
			if (action.sp != action.dp) { // 일반수.
				board[action.sp] = action.sv;
				board[action.dp] = action.dv;
				if (action.dv > 0)
					st.revive(action.dv & 0xFF);
				st.updateMove(action.sv & 0xFF, action.sp, false);
			}
			
			return true;
		} 
		else 
			return false;
	}

	void initAI() { // 스캔.
		st.laydownAll();

		getState();

		st.recalcScore();

		mvTable.removeAllElements();
		mvTable.instanciate();

		// Both killer slots of every depth are reset so moves from an earlier search are not
		// reused.
		for (int i = 0; i < MAX_SCAN_LIMIT; i++)
			_killermove[i][1] = _killermove[i][0] = -1;

	}

	void insert(int k, int mv) {
		Ai_hash hash = mvTable.push();
		hash.hash = mv;
		hash.value = k;
	}

	/**
	 * Takes the first entry popped as the choice. While more entries remain, each round may, with
	 * AI_PARAM_ER percent chance halved every round (40, then 20, 10, ...), replace it with the
	 * next entry, but stops when that entry trails the first by more than 256. The table is
	 * emptied afterwards.
	 */
	int selectOneMove() {
		int score, h;
		int chance = AI_PARAM_ER;
		Ai_hash a = mvTable.pop();

		if (a == null)
			return 0;

		nExpectedScore = score = a.value;
		h = a.hash;

		// 오답율에 따라 점수 차가 작은 다음 후보수를 고를 수 있다.
		while (mvTable.nSize > 0 && App.getRnd(100) < chance) {
			chance /= 2;

			a = mvTable.pop();
			if ((score - a.value) > 256)
				break;

			h = a.hash;
			nExpectedScore = a.value;
		}

		mvTable.nSize = 0;
		return h;
	}

	/**
	 * With AVG_DEPTH 0 and MAX_DEPTH -1 the search evaluates at once unless the king is attacked
	 * and saveKing finds no saving move, which returns -1 - AI_MAX and so makes this true.
	 */
	boolean isCheckMated(boolean side) {
		set_ai_param(null);

		return findBestMove(side, 0, -1) <= -AI_MAX;
	}

	void set_ai_param(s_player data) {
		AI_PARAM_AT = 100;
		AI_PARAM_DF = 100;
		AI_PARAM_MT = 100;
		AI_PARAM_ER = 0;
		AI_PARAM_LEVEL = 1;

		if (data != null) {
			AI_PARAM_LEVEL = data.ai;
			AI_PARAM_AT = data.at;
			AI_PARAM_DF = data.df;
			// The reading parameter is stored as data.mt / 50, while AI_PARAM_AT, AI_PARAM_DF and
			// AI_PARAM_ER are copied unchanged.
			AI_PARAM_MT = data.mt / 50;
			AI_PARAM_ER = data.er;
		}
	}

	boolean isStalemated()
	{
		return history.hasRepeatedPosition();
	}

	/**
	 * Plays the move, tests for a repeated position and takes the move back, leaving the history
	 * as it was.
	 */
	boolean isStalematingMove(int action)
	{
		pushMove(action);

		boolean bResult = history.hasRepeatedPosition();

		popMove();

		return bResult;
	}

	int getLastHash(int p)
	{
		_action action = history.peek(p);
		if (action == null)
			return 0;

		return action.h;
	}

	/**
	 * Counts plies back from the top until an entry that captured something; equals the history
	 * size when none did.
	 */
	int calcIdlePly()
	{
		int res;
		for(res = 0; res < history.nSize; res++)
			if(history.peek(res)==null || history.peek(res).dv != 0)
				return res;
		return res;
	}

	int getLastMove(int p) {
		_action action = history.peek(p);
		if (action == null)
			return NULL_MOVE;

		return (action.sp << 8) | action.dp;
	}

	/**
	 * True when the mover at history depth p was unit 15 or 31.
	 */
	boolean isKingMove(int p)
	{
		boolean bResult = false;

		_action action = history.peek(p);
		if (action == null)
			return false;

		p = action.sv & 0xFF;
		if ((p == 15) || (p == 31))
			bResult = true;

		return bResult;
	}



	///////////////////////////////////////////////////////////////////////
	/// / AI 영역.
	///////////////////////////////////////////////////////////////////////
	
	void _storeMLnZP() {
		// Only the first 160 squares are copied, the part of the 16-wide layout that the board
		// area uses.
		System.arraycopy(moveLine, 0, _ML[nDepth], 0, 160);
		System.arraycopy(groundZero, 0, _ZP[nDepth], 0, 160);
		System.arraycopy(bitLockOn, 0, _LO[nDepth], 0, 32);
	}

	void _storeMove() {
		System.arraycopy(_move[nDepth], 0, _orgmove[nDepth], 0, _count[nDepth]);
		_orgcount[nDepth] = _count[nDepth];
	}

	void _restoreMLnZP() {
		System.arraycopy(_ML[nDepth], 0, moveLine, 0, 160);
		System.arraycopy(_ZP[nDepth], 0, groundZero, 0, 160);
		System.arraycopy(_LO[nDepth], 0, bitLockOn, 0, 32);
	}

	void _restoreMove() {
		_count[nDepth] = _orgcount[nDepth];

		System.arraycopy(_orgmove[nDepth], 0, _move[nDepth], 0, _count[nDepth]);
	}

	/**
	 * Regenerates both sides from scratch: side into depth 0, the opponent into depth 1. On 8-row
	 * boards the two king bits of side are then regenerated once more, after the opponent's attack
	 * masks exist.
	 */
	void recalcMove(boolean side) { 
		for (int i = 0; i < moveLine.length; i++)
			groundZero[i] = moveLine[i] = 0;

		for (int i = 0; i < MAX_SCAN_LIMIT; i++)
			_count[i] = 0;

		_diffCalcMove(side, 0, -1, -1);
		_diffCalcMove(!side, 1, -1, -1);
		if (MAX_ROW == 8)
			_diffCalcMove(side, 0, 0x80008000, -1);
	}

	/**
	 * Killer entries keep a move in their top 16 bits; the low 16 bits of the first match are
	 * returned.
	 */
	int _findkiller(int move, int[] killermove, int com) {
		for (int j, k = 0; k < com; k++)
			if ((((j = killermove[k]) & 0xFFFF0000) == (move << 16)))
				return (0xFFFF & j);
		return 0;
	}

	/**
	 * Regenerates moves only for the units flagged in move (-1 means all) of one side. Old entries
	 * of those units, and of the new_move source and _AdditionalRemovePosition, become zero holes;
	 * findMoveList appends new entries through tmpmove and nCount; qktrim then closes the holes.
	 */
	void _diffCalcMove(boolean side, int nDepth, int move, int new_move)
	{ // new_move 상대방 무브. move 재계산할 범위.
		int k, count;
		boolean calc_all = (move == -1);
		k = ((side) ? 16 : 0);

		// A mask with none of this side's bits has nothing to regenerate.
		if (((move & (side ? 0xFFFF0000 : 0x0000FFFF)) == 0))
			return;

		count = _count[nDepth];
		nCount = count;
		tmpmove = _move[nDepth];

		if (_AdditionalRemovePosition >= 0)
			count -= __removeSrcPos(tmpmove, _AdditionalRemovePosition << 8, count);
		
		if (new_move >= 0) // 새로운 수가 등록되었을 경우.
			count -= __removeSrcPos(tmpmove, 0xFF00 & new_move, _count[nDepth]);

		for (int bt = 0, i = k; bt < 16; bt++, i++) { // 앞에 움직일 기물.
			if ((move & (1 << i)) != 0) {
				if (!calc_all)
					count -= __removeSrcPos(tmpmove, (st.U[i] & 0xFF) << 8, _count[nDepth]);
				count += findMoveList(i, false);
			}
		}

		qktrim(tmpmove, nCount);

		_count[nDepth] = count;
	}

	/**
	 * Clears the given unit bits from every board square's masks so that only those units need to
	 * be regenerated.
	 */
	void _removeMLnZP(int move) // prepare to compute only changed combination count.
	{
		move = ~move;
	
		for (int d = 0, k = 0; d < MAX_COL; d++, k = d << 4)
		for (int e = 0; e < MAX_ROW; e++, k++) {
			moveLine[k] &= (move);
			groundZero[k] &= (move);
		}
	}

	int __removeSrcPos(int[] move, int _src, int len) {
		int com = 0;
		int k = 0;
		int v;

		while (k < len) {
			v = move[k];
			// The v > 0 test skips entries already zeroed, so a second removal pass does not count
			// them twice.
			if (v > 0 && (v & 0xFF00) == (_src)) {
				move[k] = 0;
				com++;
			}
			k++;
		}
		return com;
	}
	
	/**
	 * Largest exchange loss, found by isDefendProfitable, that any living unit of this side
	 * currently faces.
	 */
	int getMaxDamage(boolean side) {
		int a, k = 0, score = 0;
		int n = (side ? 16 : 0);

		for (; k <= 15; k++, n++) {
			if ((st.U[n] < 0x8000000))
				if ((a = isDefendProfitable(side, n, (st.U[n] & 0xFF))) > score)
					score = a;
		}
		return score;
	}
	
	int _getMaxHit(boolean side) {
		int a, k = 0, score = 0;
		int n;

		n = (side ? 16 : 0);
		for (; k <= 15; k++, n++) {
			if ((st.U[n] < 0x8000000))
				if ((a = isDefendProfitable(side, n, (st.U[n] & 0xFF))) > score)
					score = a;
		}
		return score;
	}

	/**
	 * Adds up the best attack gains of units that target different enemy units: with gains 300 on
	 * A and 200 on B the result is 500, while a later 400 on A is not added and only replaces the
	 * total if it were larger.
	 */
	int getMaxHit(boolean side) {
		int a, k = 0, s, score = 0;
		
		s = (side ? 16 : 0);
		bitTotalMajor = 0;

		for (; k <= 15; k++, s++)
			if ((st.U[s] < 0x8000000) && (bitLockOn[s] != 0)) {
				if ((a = isAttackProfitable(side, s, st.U)) > 0
						&& score > 0 && (bitMajor & bitTotalMajor) == 0)
					score += a;
				if (a > score)
					score = a;
				
				bitTotalMajor |= bitMajor;
			}

		return score;
	}

	/**
	 * Recursive capture sequence on a copied unit array: attacker true tries units 16–31 flagged
	 * in hit against units 0–15. Capturing the last target index returns AI_MAX. Every trial
	 * capture is undone before the next, and the search stops once a gain reaches lowScore.
	 */
	int doDogFight(boolean attacker, int[] unit, int depth, int hit, int hitmove, int lowScore) {
		int k, l, n, r, s, score, bestScore = 0;

		if ((attacker)) {
			s = 16;
			r = 0xFFFF;
		} else {
			s = 0;
			r = 0xFFFF0000;
		}

		for (k = 0, n = s; k <= 15; n++, k++) {
			int un = unit[n];
			if (un < 0x8000000 && (hit & (1 << n)) != 0) {
				int u = un & 0x700;
				int src = un & 0xFF;
				int m = board[src];
				int line = moveLine[src];

				for (l = 0, s = (attacker ? 0 : 16); l <= 15; s++, l++) {
					int ut = unit[s];
					if (ut < 0x8000000) {
						int move = ut & 0xFF;
						// At the first level the attack masks decide whether a capture is
						// possible; deeper levels ask verifyMove, because the masks no longer
						// match the changed board.
						if (((depth != 0) || ((groundZero[move] | hitmove) & (1 << n)) != 0)
								&& ((depth == 0) || verifyMove(u, src, move))) { // direct hit
							if (l == 15)
								return AI_MAX; // 접수.

							// Bit 27 marks the target as captured for the nested call, and the
							// attacker takes over the target's square.
							unit[s] = ut & 0xFFFFFF | (1 << 27);
							unit[n] = (un & ~0xFF) | move;
							board[src] = 0;
							int desValue = board[move];
							board[move] = m;

							// 전투.
							score = st.RTValue[s];
							int zone = groundZero[move] | line;
							if ((zone & r) != 0)
								score -= doDogFight(!attacker, unit, depth + 1, zone, line, score - lowScore);

							board[src] = m;
							board[move] = desValue;
							unit[s] = ut;
							unit[n] = un;

							if (score > bestScore) {
								bestScore = score;

								if (score >= lowScore)
									return bestScore; // 더이상 스캔하지 않고 리턴.
							}
						}
					}
				}
			}
		}

		return bestScore;
	}

	int isDefendProfitable(boolean side, int m, int n) {
		int k = groundZero[n];
		int enemy, ally;

		if (side) {
			enemy = k & 0xFFFF;
			ally = k & 0xFFFF0000;
		} else {
			enemy = k & 0xFFFF0000;
			ally = k & 0xFFFF;
		}

		// Exchange on this unit's square with the enemy side capturing first; errorMask can hide
		// some enemy attackers.
		return doFight(!side, enemy & errorMask, ally, n, st.U, -1, 8);
	}
	
	/**
	 * Best exchange gain for unit a over the targets in its bitLockOn, scanning from the enemy
	 * king down. Targets pinned against a's own king are skipped. A target pinned against its own
	 * king scores its full runtime value, and other targets are scored by doFight. bitMajor keeps
	 * the bit of the best target.
	 */
	int isAttackProfitable(boolean side, int a, int[] unit) {	
		int l = bitLockOn[a]; // 타켓으로 하는 점.
		int src = st.U[a] & 0xFF;
		int king, enemyKing, k2, best = 0;

		bitMajor = 0;
		if (side) {
			king = st.U[31] & 0xFF;
			enemyKing = st.U[15] & 0xFF;
			k2 = 15;
		} else {
			king = st.U[15] & 0xFF;
			enemyKing = st.U[31] & 0xFF;
			k2 = 31;
		}

		for (int k3 = 15; k3 >= 0; k3--, k2--) {
			int bit = 1 << k2;
			if (st.U[k2] < 0x8000000 && (l & bit) != 0) {
				int mm = st.U[k2] & 0xFF;
				// When the attacker is a king, its own safety is judged at the target square.
				if (a == 15 || a == 31)
					king = mm;
				if (isPinMove(!side, a, src, mm, king))
					continue;

				int m;
				if (isPinMove(side, a, src, mm, enemyKing))
					m = st.RTValue[k2];
				else {
					int zone = groundZero[mm];
					int attack, defend;
					if (!side) {
						attack = zone & 0xFFFF;
						defend = zone & 0xFFFF0000;
					} else {
						attack = zone & 0xFFFF0000;
						defend = zone & 0xFFFF;
					}
					m = doFight(side, attack & errorMask, defend, mm, st.U, a, 8);
				}

				if (m > best) {
					bitMajor = bit;
					best = m;
				}
			}
		}

		return best;
	}

	/**
	 * Static exchange on square from: the target's runtime value minus the best reply, clamped at
	 * 0 because a side may decline to capture. Example: a 300 target whose recapture nets 500
	 * gives -200, returned as 0. answer limits the exchange to 8 captures, and board and unit are
	 * restored before returning.
	 */
	int doFight(boolean side, int attack, int defend, int from, int[] unit, int k, int answer) {
		int score, target, move, order, a, hidden, guard;
		int targetUnit, attackerUnit;

		if (attack == 0 || (answer = (answer - 1)) < 0)
			return 0;

		target = board[from] & 0xFF;
		score = st.RTValue[target];

		// With no attacker given, _isValidGZ picks the first attacker not pinned.
		if (k < 0) {
			if ((k = _isValidGZ(side, attack, from)) == -1) // get attacker.
				return 0;
		}

		move = st.U[k] & 0xFF; // pos.
		targetUnit = unit[target];
		attackerUnit = unit[k];

		unit[target] = targetUnit & 0xFFFFFF | (1 << 27);
		unit[k] = (attackerUnit & ~0xFF) | from;

		order = board[move];
		a = board[from];
		board[move] = 0;
		board[from] = order;

		// Units of the other side whose lines crossed the attacker's old square may now reach
		// from, so those that do join the defenders.
		hidden = st.getBitCombo(k ^ 0x10) & moveLine[move];
		if (hidden != 0) // 포와 관련된 전투.
			defend |= verifyMoveBit(!side, hidden, from, unit);

		if (defend != 0) // 존재하지 않는 수라면 전투가 성립되지 않는다.
		{
			// Units of the attacker's own side lined up behind it are added as later attackers
			// once they can reach from.
			guard = st.getBitCombo(k) & moveLine[move] & ~attack;

			score -= doFight(!side, defend,
					guard != 0 ? attack | verifyMoveBit(side, guard, from, unit) : attack, from, unit, -1,
					answer);
		}

		board[move] = order; // restore board.
		board[from] = a;

		unit[target] = targetUnit;
		unit[k] = attackerUnit;

		return (score >= 0) ? score : 0;
	}

	/**
	 * Keeps only the flagged units of the side that are alive and can reach to; the result uses
	 * absolute bit positions 0–31.
	 */
	int verifyMoveBit(boolean side, int a, int to, int[] unit) {
		int k = (side ? 16 : 0),
		s, res = 0;
	
		a = (0xFFFF & (side ? a >>> 16 : a));

		for (s = 0; s < 16 && a != 0; s++, k++, a >>>= 1) {
			if (unit[k] < 0x8000000 && ((a & 1) != 0)
					&& verifyMove(0xFF00 & unit[k], unit[k] & 0xFF, to))
				res |= 1 << k;
		}
		return res;
	}

	/**
	 * True as soon as one flagged, living unit of the side can reach the king square.
	 */
	boolean verifyMoveBitFast(boolean side, int attacker, int king, int[] unit) {
		int unitBit;
		int i = (side ? 16 : 0);
		
		attacker = (0xFFFF & (side ? attacker >>> 16 : attacker));
	
		for (int a = 0; a < 16 && attacker != 0; i++, a++, attacker >>>= 1)
			if (((unitBit = unit[i]) < 0x8000000))
				if (((attacker & 1) == 1)
						&& verifyMove(0xFF00 & unitBit, unitBit & 0xFF, king))
					return true;
		
		// safe
		return false;
	}

	/**
	 * Tries the move, with the captured unit and any pass unit marked dead through bit 27 and
	 * removed from the board, and asks whether any attacker still reaches the king. Board squares
	 * and bit 27 are restored afterwards.
	 */
	boolean canMakeSafePoint(boolean side, int move, int des, int attacker, int king, int[] unit, int pass) {
		int x;
		int m;
		boolean safe;

		x = board[des];
		board[des] = board[move];
		board[move] = 0;
		if (pass != 0)
		{
			m = board[pass];
			st.U[m & 0xFF] |= (1 << 27);
			board[pass] = 0;
		}
		else
			m = 0;
		if (x != 0)
			st.U[x & 0xFF] |= (1 << 27);

		safe = !verifyMoveBitFast(!side, attacker, king, unit);

		if (x != 0)
			st.U[x & 0xFF] &= 0xF7FFFFFF;
		if (pass != 0)
		{
			board[pass] = m;
			st.U[m & 0xFF] &= 0xF7FFFFFF;
		}
		board[move] = board[des];
		board[des] = x;

		return safe;
	}

	/**
	 * Returns the unit index of the first flagged attacker of side d that is not pinned, or -1. On
	 * the 9-column board a kind 0x300 attacker counts only against a target of another kind and
	 * only when verifyMove accepts it.
	 */
	int _isValidGZ(boolean d, int m, int from) {
		int k = 0;
		int array = (d ? 16 : 0);
		int king, u, s;

		king = (st.U[array + 15] & 0xFF);
		for (m = 0xFFFF & (d ? m >>> 16 : m); k < 16 && m != 0; k++, array++, m >>>= 1)
			if (((u = st.U[array]) < 0x8000000) && ((m & 1)) != 0) {
				s = u & 0xFF;
				if (MAX_COL != 9 || (u & 0x700) != 0x300
						|| ((board[from] & 0x700) != 0x300 && verifyMove(0x300, s, from))) {
					if (k == 15)
						king = from;
					if (!isPinMove(!d, array, s, from, king))
						return array;
				}
			}
		return -1;		
	}

	/**
	 * Fills each zero hole with the last nonzero entry, so order is not kept: [5,0,7,0,9] becomes
	 * [5,9,7,0,0].
	 */
	void qktrim(int[] buffer, int k) {
		int e, f = 0, l;

		l = k - 1;

		for (e = 0; ; e++)
			if ((e >= l) || (buffer[e] == 0))
			{
				for ( ; l > e; l--)
					if (((f = (buffer[l])) != 0))
						break;
				if (e >= l)
					return;
				buffer[e] = f;
				buffer[l] = 0;
			}
	}

	/**
	 * The whole int is compared, so the score bits above bit 16 decide the order before the move
	 * itself.
	 */
	void qksort(int[] buffer, int srcPos, int desPos) // 내림차순.
	{
		int e, a, s, t;
		int el;

		if (srcPos >= desPos)
			return;

		a = buffer[(srcPos + desPos) >> 1];
		e = srcPos;
		el = e;
		s = desPos;

		while (e <= s) {
			if (buffer[s] < a) {
				s--;
				continue;
			}
			t = buffer[e];
			buffer[e] = buffer[s];
			buffer[s] = t;

			if (buffer[e] > a) {
				t = buffer[el];
				buffer[el] = buffer[e];
				buffer[e] = t;
				el++;
			}
			e++;
		}
		qksort(buffer, srcPos, el - 1);
		qksort(buffer, s + 1, desPos);
	}

	/**
	 * Binary search assuming the low 16 bits run in descending order: a larger probe moves the
	 * search to later indices.
	 */
	boolean isExist(int buffer[], int n, int ai_move) {
		int e, s, m;
		int ss;

		ss = n - 1;
		m = 0;
		// 내림차순 정렬된 버퍼의 이진 탐색.
		do {
			e = (m + ss) >> 1;
			if ((s = (buffer[e] & 0xFFFF)) == ai_move)
				return true;
			if (s < ai_move)
				ss = e - 1;
			else
				m = e + 1;
		} while (m <= ss);
		return false;
	}

	void _debug_reportmove(int[] buffer, int cnt, boolean bAI) {
		_debug_reportmove(buffer, 0, cnt, bAI);
	}

	void _debug_reportmove(int[] buffer, int i, int cnt, boolean bAI) {
		String output;
		int score;

		for (; i < cnt; i++) {
			output = "";
			score = buffer[i];

			// AI lists print the order value (bits 20 up) and window (bits 16–19); other lists
			// print the index, followed by source and destination as column:row.
			if (bAI) {
				output += ("[V=") + (score >>> 20) + ":";
				output += (score >> 16 & 0xF);
				output += ("]");
			} else
				output += ("[") + (i) + ("]");
			// movement coordinates
			output += ((score >> 12) & 0xF)
					+ ":"
					+ ((score >> 8) & 0xF)
					+ "."
					+ ((score >> 4) & 0xF)
					+ ":"
					+ (score & 0xF)
			;

			if (i == cnt - 1)
				System.out.println(output);
			else
				System.out.print(output + ",");
		}
	}

	/**
	 * Prints the latest i moves, oldest first.
	 */
	void _debug_stack(int i) {
		for (i--; i >= 0; i--) {
			_action ac = history.peek(i);
			String output = (((ac.sp >> 4) & 0xF) + ":" + ((ac.sp) & 0xF)) + "." + ((ac.dp >> 4) & 0xF) + ":"
					+ ((ac.dp) & 0xF);

			if (i == 0)
				System.out.println(output);
			else
				System.out.print(output + ",");
		}
	}

	void _debug_zero(String args) {
		// The division by zero throws ArithmeticException when unit 0 has lost its kind bits.
		if ((st.U[0] & 0xFF00) == 0) {
			System.out.println("_debug_zero" + args);
			int k = 1 / 0;
		}

	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	synchronized int findBestMove(boolean bAI, int avg_depth, int max_depth) {

		// nDepth starts at -1 because seekMinMax increments it on entry, making the root depth 0.
		MAX_DEPTH = max_depth;
		AVG_DEPTH = avg_depth;

		nDepth = -1;
		nCurrentMove = history.nSize;

		initAI();

		recalcMove(bAI);

		typePromote = 512;
		if (bAI)
			typePromote = 0x200 | 0x800;

		// -1 keeps every attacker bit; the random branch below may swap in a mask that hides some
		// of them from the exchange scoring.
		errorMask = -1;
		if ((AI_PARAM_LEVEL < 25) && (ui != null))
			if (App.getRnd(AI_PARAM_LEVEL+15) <= 10 && App.getRnd(100) < AI_PARAM_ER) // 오류 가능하게코딩.
				errorMask = (MAX_COL == 8 ? -1325420289 : -528490369);

		bOpenningMode = isOpenning();
		bEndGame = isEndGame(bAI);
		bAISide = bAI;
		bTouchDown = false; // 국면의 끝까지 도달한 적이 있었는가?

		return seekMinMax(bAI, -AI_MAX,
			 AI_MAX, NULL_MOVE, 0, 0, false);
	}

	/**
	 * Negamax search with alpha-beta: each child value is negated. Non-forced lines first get a
	 * null window (-alpha-1, -alpha) and are searched again with the full window when the result
	 * falls inside it. depth holds the extension count, FightScore the running capture balance,
	 * and bftf forces full-window search below a check.
	 */
	int seekMinMax(boolean bPlayerSide, int alpha, int beta, int lastmove, int depth, int FightScore, boolean
		bftf)
	{
		bTouchDown = false;
		int actualMove;
		int m;
		Ai_hash e;
		int k;
		boolean bCheck;
		boolean bSearch = false;

		// Bonus passed to heuristic for opponent nodes beyond AVG_DEPTH; the extensions below
		// raise it to 200 or 100.
		k = (nDepth > AVG_DEPTH && bPlayerSide != bAISide) ? 200 : 0;

		nDepth++;

		// A stored entry with nDepth at or below 0 ends the node at once.
		if (nDepth > 0) // hash search with its position.
			if ((e = tpTable.seekHash(history.peek().h, nDepth, AVG_DEPTH - nDepth)) != null 
					&& (e.nDepth <= 0)) {
				nDepth--;
				bTouchDown = true;

				// A value stored at a ply of the other parity is negated to suit this side.
				actualMove = (((e.nPly ^ history.nSize) & 1) == 0 ? e.value : -e.value);

				// Mate scores are pulled back by the current depth: stored AI_MAX - 2 at nDepth 1
				// becomes AI_MAX - 4.
				m = ((actualMove < 0 ? -actualMove : actualMove) > AI_MAX - 20 ? (AI_MAX - (AI_MAX - (actualMove < 0 ? -actualMove : actualMove)) - nDepth - 1)
						* (actualMove <= 0 ? -1 : 1) : actualMove);

				return m;
			}

		if (nDepth > 0) {
			// The side to move at nDepth+1 is the same as at nDepth-1, so that list is copied
			// before the incremental update.
			System.arraycopy(_move[nDepth - 1], 0, _move[nDepth + 1], 0, _count[nDepth - 1]);
			_count[nDepth + 1] = _count[nDepth - 1];

			if (ui != null && nDepth == 1)
				_iTmpCache = 0;
		}

		_storeMove();
		iLastMoveEffected = -1;

		if (lastmove != NULL_MOVE) {
			// Every unit whose line touched the last move's source or destination, plus the extra
			// bits, is regenerated for both sides.
			actualMove = moveLine[(lastmove >> 8) & 0xFF] | moveLine[lastmove & 0xFF] | _AdditionalBitKey;
			_AdditionalBitKey = 0;
			_removeMLnZP(actualMove);

			// Ults 정보 계산
			_diffCalcMove(!bPlayerSide, nDepth + 1, actualMove, lastmove);
			_diffCalcMove(bPlayerSide, nDepth, actualMove, lastmove);

			_AdditionalRemovePosition = -1;

			// If the opponent's king is left attacked, the side to move can take it, so the node
			// scores a win.
			if (!isKingSafe(!bPlayerSide))
			{
				_restoreMove();
				nDepth--;
				bTouchDown = true;
				return (AI_MAX - nDepth);

			}

			// 위험한 기물이 있으면 탐색을 한 수 더 연장한다.
			if (findPeril(bPlayerSide, 256)
					&& nDepth > AVG_DEPTH + depth
					&& FightScore <= -256)
			{
				depth++;
				k = 200;
			}

			if (AVG_DEPTH >= 2
					&& nDepth > AVG_DEPTH + depth
					&& findPerilPin(!bPlayerSide, 0))
			{
				depth++;
				k = 100;
			}
		}

		// Number of candidate moves; heuristic may replace it with a smaller count of ordered
		// moves.
		int currentMove = _count[nDepth];

		if (isKingSafe(bPlayerSide)) {
			if ((nDepth <= MAX_DEPTH) && (AVG_DEPTH >= (nDepth - depth))) {
				// The node is searched only while nDepth stays within MAX_DEPTH and within
				// AVG_DEPTH plus the extensions, and not once heuristic finds no move past
				// AVG_DEPTH.
				currentMove = heuristic(bPlayerSide, _move[nDepth], currentMove, k);
				bSearch = (currentMove != 0 || nDepth <= AVG_DEPTH);
			}

			if (!bSearch) {
				// A leaf is scored as material plus attack gain plus mobility.
				if (MAX_DEPTH == -1 && heuristic(bPlayerSide, _move[0], currentMove, 0) == 0)
					insert(0, NULL_MOVE); // 대국은 계속된다. 전세로서 판단하지않는다.

				_restoreMove();
				nDepth--;
				bTouchDown = true;
				return st.getScore(bPlayerSide)
						+ getMaxHit(bPlayerSide) + getMobileScore(bPlayerSide);
			}

			actualMove = currentMove & 0xFFFF;
			// On 8 columns no legal move while not in check scores a draw.
			if (MAX_COL == 8 && actualMove == 0) {
				if (nDepth == 0)
					insert(0, NULL_MOVE); // 대국은 계속된다. 전세로서 판단하지않는다.
				_restoreMove();

				bTouchDown = true;
				nDepth--;
				return 0;
			}
			bCheck = false;
		} else {
			// In check, only king-saving moves are searched, and their count comes back from
			// saveKing.
			actualMove = saveKing(bPlayerSide, _move[nDepth], currentMove, true);
			if (actualMove == 0) {
				if (nDepth == 1 && AVG_DEPTH > 0)
					nCheckRate = 100;
				_restoreMove();
				nDepth--;
				bTouchDown = true;
				return nDepth - AI_MAX;
			}

			// Check below AVG_DEPTH resets the extension to 1; at or beyond it the search is
			// extended by two plies.
			if (nDepth >= AVG_DEPTH)
				depth += 2;
			else
				depth = 1;

			if (nDepth > MAX_DEPTH) {
				_restoreMove();

				nDepth--;
				bTouchDown = true;
				return st.getScore(bPlayerSide)
						+ getMaxHit(bPlayerSide) + getMobileScore(bPlayerSide);
			}
			bftf = true;
			bCheck = true;
		}

		// The masks are saved once here and restored after each child, because the child rewrites
		// them incrementally.
		_storeMLnZP();

		currentMove = actualMove & 0xFFFF;
		if (nDepth == 0 && ui != null) {
			currentMoveIndex = 0;
			totalMoves = currentMove;
		}

		int savedActual = -AI_MAX - 100;
		int bestIndex = 0;
		int hitScore;
		
		// The extra iteration at i == currentMove is the pass move, tried only on a 9-column board
		// while not in check.
		for (int i = 0; i <= currentMove; i++) {
			if (nDepth == 0)
				currentMoveIndex = i + 1;

			if (i == currentMove) {
				if (MAX_COL != 9 || bCheck) // 한수 쉼은 장군이 아닐 때만.
					continue;
				actualMove = NULL_MOVE;
			} else
				actualMove = (_move[nDepth][i] & 0xFFFF);

			if (nDepth == 0)
				nCheckMateNode = 0; // 체크메이트 국면 초기화.

			// The captured value is added to this side's balance and passed to the child negated.
			hitScore = pushMove(actualMove) + FightScore;

			// A repeated position is scored at once as ±(AI_MAX + 100), the sign chosen from which
			// side leads in normal score; the two board widths use different lead tests.
			if (history.hasRepeatedPosition())
				// 반복 국면은 일반 점수가 앞선 쪽을 기준으로 채점한다.
				m = ((MAX_COL == 8) ? state_whiteLeads() == bPlayerSide
						: st.nNormalWhiteScore > (st.nNormalBlackScore + 1) != bPlayerSide) ? -(AI_MAX + 100) : (AI_MAX + 100);
			else if (bftf) {
				m  = -seekMinMax(!bPlayerSide, -beta, -alpha, actualMove, depth, -hitScore, true);
			} else {
				m  = -seekMinMax(!bPlayerSide, -alpha - 1, -alpha, actualMove, depth, -hitScore, false);

				// A re-search runs only when the child was not settled by a leaf or cache, and the
				// value fell strictly inside the window; the move is replayed so the child starts
				// from the same state.
				if ((!bTouchDown) && (m  > alpha && m  < beta)) {
					_restoreMLnZP();
					popMove();
					pushMove(actualMove);

					if (ui != null && nDepth == 0) {
						nCheckMateNode = 0; // init.
					}

					m  = -seekMinMax(!bPlayerSide, -beta, -m, actualMove, depth, -hitScore, nDepth >= AVG_DEPTH);
				}
			}

			_restoreMLnZP();
			popMove();

			// At depth 1 this counts replies that end in being mated; the share becomes
			// nCheckRate, which the root stores in bits 16 and up of each candidate.
			if (nDepth == 1 && m  < -(AI_MAX - 10))
				nCheckMateNode++;

			// At the root every new best move goes into mvTable; a pass is kept only if it beats
			// the static score.
			if (m  > savedActual) {
				// 가장 좋은 후보수 기록.
				if ((nDepth == 0)
						&& ((actualMove != NULL_MOVE) || (st.getScore(bPlayerSide) < m )))
					insert(m , (nCheckRate << 16) | actualMove);

				savedActual = m ;
				bestIndex = actualMove;
			}

			if (m  > alpha)
				alpha = m ;

			if ((alpha >= beta))
				break;
		}

		_restoreMove();

		if (nDepth == 1)
			nCheckRate = (nCheckMateNode * 100) / (currentMove+1);
		if(nDepth == 3 && alpha > -(AI_MAX - 10))
			m = currentMove/2;

		if (ui != null) {
			// Root results enter the position table only when errorMask did not hide attackers.
			if (nDepth == 0 && errorMask == -1) {
				Ai_hash entry = new Ai_hash();
				entry.hash = st.getHash();
				entry.nDepth = (byte) nDepth;
				entry.nPly = (short) history.nSize;
				entry.nSeekedDepth = (byte) (AVG_DEPTH - nDepth);
				entry.value = savedActual;

				tpTable.updateHash(entry);
			}

			// A new best move enters killer slot 0 and pushes the old one to slot 1; moves already
			// in either slot are ignored.
			if ((bestIndex != 0) && (bestIndex != NULL_MOVE)
					&& _killermove[nDepth][0] != bestIndex && _killermove[nDepth][1] != bestIndex) {
				_killermove[nDepth][1] = _killermove[nDepth][0];
				_killermove[nDepth][0] = bestIndex;
			}
		}

		nDepth--;

		bTouchDown = false;

		return savedActual;
	}

	private boolean state_whiteLeads() {
		return st.nNormalWhiteScore > st.nNormalBlackScore;
	}

	/**
	 * Index of the lowest set bit, or -1 for zero.
	 */
	int _findAttacker(int k) {
		for (int i = 0; i < 32; i++)
			if ((k & (1 << i)) != 0)
				return i;

		return -1;
	}
	
	boolean canWin(boolean side) {
		return true;
	}

	/**
	 * Counts set bits by shifting each one into the sign position.
	 */
	int countBit(int k) {
		int count = 0;

		for (int i = 0; i < 32; i++, k <<= 1)
			if (k < 0)
				count++;

		return count;
	}

	int countHeavyUnit(boolean bPlayerSide) {
		return 0;
	}

	int findMoveList(int unitID, boolean bMoveMode) {
		return 0;
	}

	int getMobileScore(boolean bPlayerSide) {
		return 0;
	}

	int heuristic(boolean bPlayerSide, int[] move, int count, int FightScore) {
		return 0;
	}

	int isAttackMove(boolean bPlayerSide, int unit, int nMoveSrc, int nMoveDst) {
		return 0;
	}

	boolean isEndGame(boolean bAI) {
		return false;
	}

	boolean isLastMovePeril(boolean bPlayerSide, int last) {
		return false;
	}

	boolean isOpenMove(int move, int lin, int src, int des, int pass) {
		return false;
	}

	boolean isOpenning() {
		return false;
	}

	boolean isPinMove(boolean side, int unitID, int nMoveSrc, int nMoveDst, int iKing) {
		return false;
	}

	boolean verifyMove(int unit, int src, int des) {
		return false;
	}

	boolean verifyMovePath(int unit, int nFrom, int nTo, int nPinned, int nBlock)
	{
		return false;
	}

}
