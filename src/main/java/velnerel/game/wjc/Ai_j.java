/*
 * Supplies move generation, move checks and move ordering for a two-player game on 9 files by 10
 * ranks, with squares encoded as file << 4 | rank and 3 by 3 palaces at files 3 to 5, ranks 0 to 2
 * and 7 to 9. findMoveList sets per-piece fields and calls one get_*_move generator, which
 * collects src << 8 | dest codes in tmpmove and ORs the piece's bit into moveLine and groundZero
 * for the squares it reaches; bits 0 to 15 stand for one side's piece indices and bits 16 to 31
 * for the other side's. calcDF, isSaferPosition, isSafePosition, isPinMove and heuristic read
 * those masks, so their answers reflect the latest generation pass. The verify* methods test one
 * move against board, and the *MovePath variants test it as if one square were vacated and another
 * filled. heuristic scores and sorts a move list, and getMobileScore adds positional terms.
 */
package velnerel.game.wjc;

public class Ai_j extends Ai {
		
	/**
	 * Weight per piece index that getMobileScore passes to calcDF as the penalty for an attacked,
	 * undefended piece.
	 */
	static final int[] nCoefficient2 = {2, 2, 2, 2, 2, 3, 3, 3, 3, 5, 5, 7, 7, 13, 13, 500};
		
	/**
	 * Files are x 0..8 and ranks y 0..9; every square value in this class is x << 4 | y.
	 */
	Ai_j() {
		MAX_COL = 9;
		MAX_ROW = 10;
	}

	@Override
	boolean isOpenning() {
		// The opening lasts while the history holds at most 6 entries.
		return history.nSize <= 6;
	}
	@Override
	boolean isEndGame(boolean bSide) {
		// Endgame once fewer than 4 of the side's pieces with indices 7 to 14 are still live, as
		// countHeavyUnit counts them.
		return countHeavyUnit(bSide) < 4;
	}
	
	/**
	 * Returns -nDF when the piece at index has a bit set in the threat half of groundZero and none
	 * in the protect half, otherwise 0; an st.U entry at or above 0x08000000 gives 0. bSide true
	 * reads bits 0 to 15 as threats, so callers pass true for indices 16 to 31.
	 */
	int calcDF(boolean bSide, int index, int nDF) {
		if (st.U[index] >= 0x08000000) {
			return 0;
		}			
		int loc = st.U[index] & 0xFF;
		int nGround = groundZero[loc];
		int threat;
		int protect;
		
		if (bSide) {
			threat = nGround & 0xFFFF;
			protect = nGround & 0xFFFF0000;
		}
		else {
			threat = nGround & 0xFFFF0000;
			protect = nGround & 0xFFFF;
		}

		// pieces 11, 12, 27 and 28 ignore attacks from pieces 11, 12, 27 and 28
		if (index == 11 || index == 12 || index == 27 || index == 28) {		
			threat &= 0xe7ffe7ff;
		}
		if ((threat != 0) && (protect == 0)) {
			return -nDF;
		}
		return 0;
	}
	
	@Override
	int getMobileScore(boolean bSide) {
		if (bOpenningMode) {
			return 0;
		}
		// Scored from the bSide-true viewpoint and negated on return. The two square tests look
		// for a type 0x300 piece of the matching side at 0x47 (file 4, rank 7) or 0x42 (file 4,
		// rank 2) and weigh 576 before move 14 and 16 after.
		int nMobile = 0;
		if (nCurrentMove < 14) {
			if ((board[0x47] & 0xff00) == 0xB00) {
				nMobile += 576;
			}
			
			if ((board[0x42] & 0xff00) == 0x300) {
				nMobile -= 576;
			}
		} else {				
			if ((board[0x47] & 0xff00) == 0xB00) {
				nMobile += 16;
			}
			
			if ((board[0x42] & 0xff00) == 0x300) {
				nMobile -= 16;
			}
			
			// Only one side's hanging pieces are charged: bAISide true checks indices 0 to 14 and
			// each adds its weight, false checks 16 to 30 and each subtracts it. Example:
			// undefended, attacked piece 9 makes calcDF return -5, so nMobile rises by 5.
			for (int i = 0; i < 15; i ++) {					
				int df = nCoefficient2[i];
	
				if (bAISide) {
					nMobile -= calcDF(false, i, df);
				} else {
					nMobile += calcDF(true, i + 16, df);
				}
				
			}
		}
		
		// At every move count, pieces 29 and 30 at rank 3 or lower add 10 each, and pieces 13 and
		// 14 at rank 6 or higher subtract 10 each.
		for (int i = 13; i <= 14; i ++) {
			if ((st.U[i + 16] < 0x08000000) && ((st.U[i + 16] & 0xf) <= 3)) {
				nMobile += 10;
			}
			if ((st.U[i] < 0x08000000) && ((st.U[i] & 0xf) >= 6)) {
				nMobile -= 10;
			}
			
		}
		
		if (nCurrentMove >= 14) {
			for (int i = 11; i <= 12; i ++) {
				// Only the bAISide side is checked: its pieces 27 and 28 (or 11 and 12) inside
				// that side's palace move the score by 6 each.
				if (bAISide && (st.U[i + 16] < 0x08000000) && isInMyPalace(true, st.U[i + 16] & 0xff)) {
					nMobile += 6;
				}
				if (!bAISide && (st.U[i] < 0x08000000) && isInMyPalace(false, st.U[i] & 0xff)) {
					nMobile -= 6;
				}
			}
		}
		
		if (bEndGame) {
			// In the endgame each live piece 0 to 4 adds (side 1) or subtracts (side 0) its
			// calcPawnPV value.
			for (int i = 0; i < 5; i ++) {
				if (st.U[i + 16] < 0x08000000) {
					nMobile += calcPawnPV(true, st.U[i + 16] & 0xff);
				}									
				if (st.U[i] < 0x08000000) {
					nMobile -= calcPawnPV(false, st.U[i] & 0xff);
				}
			}
		}
				
		return (bSide ? nMobile : -nMobile);
	}
		
	/**
	 * Hanging-piece term weighted by st.getPriorityByIndex over all 16 indices of both sides; 0
	 * before 10 history entries or when AI_PARAM_DF is below 50. A hanging side-1 piece subtracts
	 * its priority and a hanging side-0 piece adds it, then the sign follows bSide.
	 */
	int __getMobileScore(boolean bSide) {
		if (history.nSize < 10 || AI_PARAM_DF < 50) {
			return 0;
		}
		
		int priority;
		int nDF = 0;
			
		for (int i = 0; i < 16; i ++) {
			priority = st.getPriorityByIndex(i);
			nDF += calcDF(true, 16 + i, priority) - calcDF(false, i, priority);
		}
	
		return bSide ? nDF : -nDF;
	}
	
	/**
	 * True when moveLine[y] has any of bits 0 to 4 (or 16 to 20 when bEnemy) other than bit x; y
	 * is used here as a square index.
	 */
	boolean isSiblingPawn(boolean bEnemy, int y, int x) {

		int lines = bEnemy ? (0x1f << 16) : (0x1f);
		int mask = lines & ~(1 << x);
		lines = mask & moveLine[y];

		return lines != 0;
	}

	boolean isPalaceUnderAttack(boolean bSide) {

		// Walks the 3 by 3 block from 0x37 or 0x30: loc++ climbs a rank, and after three squares
		// the extra 13 reaches the next file's first rank (3 + 13 = 16). For bSide any value of
		// 0x800 or more returns true, otherwise any non-zero value below 0x800.
		int loc = bSide ? 0x37 : 0x30;
		int piece;

		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				piece = board[loc];
				if (piece > 0) {
					if (bSide && piece >= 0x800) {
						return true;
					} else if (!bSide && piece < 0x800) {
						return true;
					}
				}
				loc++;
			}
			loc += 13;
		}
		
		return false;
	}

	@Override
	int countHeavyUnit(boolean bSide) {
		
		// Counts indices 7 to 14 of the side (offset by 16 for bSide) whose st.U entry is below
		// 0x08000000.
		int id = 7;
		int nCount = 0;
		int base = bSide ? 16 : 0;
		
		for (int i = id; i < id + 8; i++) {
			if (st.U[base + i] < 0x08000000) {
				nCount ++;
			}
		}
		
		return nCount;		
	}
	
	// adds 100 for each cannon on the move lines of src/dest that still reaches ExceptiveTarget after the move
	int isCannonBackup(boolean bSide, int src, int dest, int ExceptiveTarget) {
		
		int nMovement = 0;
		int id;
		// Only bits 11 and 12 (or 27 and 28 for bSide) of the two squares' line masks matter; with
		// neither set no path is checked and 0 is returned.
		int lines = moveLine[src] | moveLine[dest];
		int lineV = lines & (bSide ? (0x3 << 27) : (0x3 << 11));
		
		if (lineV == 0) {
			return nMovement;
		} 
		
		id = bSide ? 27 : 11;
		for (int i = 0; i < 2; i++) {
			if ((lineV & (1 << id)) == 0) {
				id ++;
				continue;
			}
			int loc = st.U[id] & 0xff;
			// The piece standing on src is the one moving, so it is skipped; another counts only
			// when verifyCannonMovePath finds exactly one screen to ExceptiveTarget once src is
			// emptied and dest filled.
			if (src == loc || !verifyCannonMovePath(loc, ExceptiveTarget, src, dest)) {
				id ++;
				continue;
			}
			
			nMovement += 100;
			id ++;
		}
				
		return nMovement;
	}
	
	@Override
	boolean canWin(boolean bSide) {
		
		// Example: 10 live bSide pieces, 2 of them type 0x600, give excellent = 10 - 2 - 1 = 7;
		// against 2 opposing type 0x600 pieces, 2 < 7 returns true.
		int rotten = st.countType(!bSide, 0x600);
		int excellent = st.countAlive(bSide) - st.countType(bSide, 0x600) - 1;
		
		return rotten < excellent && excellent >= 2;
	}
	
	// false when an attacker on loc has a lower RT value than piece id and loc is defended
	@Override
	boolean isSaferPosition(boolean bSide, int id, int loc) {
		
		int nGround = groundZero[loc];
		int nOXP;  // opponent's attackers
		int nMXP;  // own defenders
		int groundID = 0;

		if (bSide) {
			
			// Pieces 27 and 28 ignore attacks on bits 11 and 12, and pieces 11 and 12 ignore bits
			// 27 and 28, the same exclusion calcDF makes.
			if ((id == 27) || (id == 28)) {
				nOXP = nGround & 0x0000e7ff;
			} else {
				nOXP = nGround & 0x0000ffff;
			}
			
			nMXP = nGround & 0xffff0000;
			groundID = 0;
			
		} else {
			
			if ((id == 11) || (id == 12)) {
				nOXP = nGround & 0xe7ff0000;
			} else {
				nOXP = nGround & 0xffff0000;
			}
			
			nMXP = nGround & 0x0000ffff;
			groundID = 16;
		}
		
		if (nOXP == 0) {
			return true;
		}
		if (nMXP == 0) {
			return false;
		}
			
		int rtValue = st.getRTValue(id);
		
		// Only bits 0 to 14 (or 16 to 30) are scanned, so bit 15 or 31 is never compared. Example:
		// a defended piece of RT value 50 attacked by one of value 20 returns false.
		for (int i = 0; i < 15; i ++) {
			if (((nOXP & (1 << groundID)) != 0)	&& (st.getRTValue(groundID) < rtValue)) {
				return false;
			}
			groundID ++;
		}
			
		return true;
	}

	// true when no opposing piece attacks dst
	@Override
	boolean isSafePosition(boolean bSide, int dst) {
			
		int nGround = groundZero[dst];
		if (bSide) {
			// bSide true reads the low 16 bits, the attacks of pieces 0 to 15.
			return (nGround & 0xffff) == 0;
		} else {
			return (nGround & 0xffff0000) == 0;
		}		
	}
			
	// rewrites movelist as score << 20 | distance << 16 | {srcloc:dstloc}, sorts it and returns how many scored above initialScore
	@Override
	int heuristic(boolean bSide, int movelist[], int count, int initialScore) {
		
		int lines;
		int King, DKing;
		int oYLine;
		int enemyBackRank;
		int cannonRank;
		int myBase;
		int oppBase;

		// lines is the line mask through the last-moved piece's square, cut below to the
		// opponent's half, so a quiet move landing on such a line counts as a reply.
		if (iLastMoveEffected >= 0) {
			int loc = st.U[iLastMoveEffected] & 0xff;
			lines = moveLine[loc];
		} else {
			lines = 0;
		}

		// oYLine is the first of four target ranks for the 0x200 and 0x400 bonuses, enemyBackRank
		// and cannonRank are the ranks distance is measured to, and myBase and oppBase offset
		// piece indices.
		if (bSide) {
			King = st.U[31] & 0xff;
			DKing = st.U[15] & 0xff;
			lines = lines & 0x0000ffff;
			oYLine = 0;
			enemyBackRank = 0;
			cannonRank = 8;
			myBase = 16;
			oppBase = 0;
		} else {
			King = st.U[15] & 0xff;
			DKing = st.U[31] & 0xff;
			lines = lines & 0xffff0000;
			oYLine = 6;
			enemyBackRank = 9;
			cannonRank = 1;
			myBase = 0;
			oppBase = 16;
		}

		// myKingFile is only added to 0x400 moves: 4 when AI_PARAM_AT exceeds AI_PARAM_DF, else 2.
		boolean avoidKingDefence = (AI_PARAM_AT > AI_PARAM_DF);
		int myKingFile = (avoidKingDefence) ? 4 : 2;

		int dstLoc = getLastMoveDst();
		int lastX = (dstLoc >> 8) & 0xff;
		// DKing >> 4 is the enemy king's file.
		int dKingX = DKing >> 4;
		int nbest = 0;

		for (int i = 0; i < count; i++) {
			int Score;
			int distance;
			// The low 16 bits are src << 8 | dest, so hashmove >> 12 is the source file used for
			// nEMover.
			int hashmove = movelist[i] & 0xffff;
			
			int mapedSrc = hashmove >> 8;
			int dest = hashmove & 0xff;
			
			int pos = board[mapedSrc] & 0xff;

			// At the root, pieces whose bit is clear in errorMask get score 0 and distance 0.
			if ((nDepth == 0) && ((1 << pos) & errorMask) == 0) {
				Score = 0;
				distance = 0;
			} else if ((nDepth != 0) || (hashmove != _killermove[nDepth][0] && hashmove != _killermove[nDepth][1])) {
				int unitId = pos & 0xf;
				// An unsafe move of index 15, or at depth 0 or 1 a move that opens a line onto
				// King, keeps only its move bits, so it scores 0 and is not counted in nbest.
				if (unitId == 15 && !isSafeMove(bSide, mapedSrc, dest)) {
					movelist[i] = hashmove;
					continue;
				}
							
				if (nDepth <= 1 && unitId < 15 && isPinMove(!bSide, pos, mapedSrc, dest, King)) {
					movelist[i] = hashmove;
					continue;
				}
				
				int xp = board[mapedSrc] & 0xf00;
				int target = (xp & 0x700);			
				int tx = dest >> 4;
				// nEMover ends as the new file gap to file 4 minus the old one, so negative means
				// moving toward the middle file. Example: file 1 to file 2 gives 2 - 3 = -1.
				int txCenter = 4 - tx;
				if (txCenter < 0) txCenter = -txCenter;
				int nEMover = 4 - (hashmove >> 12);
				if (nEMover < 0) nEMover = -nEMover;
				nEMover = txCenter - nEMover;

				int rdy, cdy;
				int sx = mapedSrc >> 4;
				int ty = mapedSrc & 0xf;
				int ey = dest & 0xf;
				rdy = tx - dKingX;
				if (rdy < 0) rdy = -rdy;				
				cdy = enemyBackRank - ey;
				if (cdy < 0) cdy = -cdy;
				// Example for bSide false landing at file 4, rank 7: 15 - (0 + 2) = 13. distance
				// stays within 2 to 15 (cannons set 7 to 15 below), so it fits bits 16 to 19.
				distance = 15 - (txCenter + cdy);
				
				// Forward means keeping or lowering the rank for bSide, keeping or raising it
				// otherwise.
				boolean slideForward = (bSide) ? (ty >= ey) : (ty <= ey);
								
				int mp;
				// Attack bonuses only at depth 0 or beyond AVG_DEPTH: 103 when the move opens a
				// line onto DKing, 1 when verifyMove lets the piece reach DKing from dest.
				if (nDepth == 0 || nDepth > AVG_DEPTH) {
					if (isPinMove(bSide, pos, mapedSrc, dest, DKing))  {
						mp = 103;
					} else if (unitId < 15 && verifyMove(xp, dest, DKing)) {
						mp = 1;
					} else {
						mp = 0;
					}
				} else {
					mp = 0;
				}

				// capturing move
				if (mp == 0 && (board[dest] != 0)) {
					int victim = st.getPriority((board[dest] >> 8) & 0x7);
					int own = st.getPriority(target >> 8);
					int gain = victim - own;
					
					// A capture onto an attacked square of a victim worth no more than the mover,
					// when the mover is not the last-moved piece, gets gain + 21 floored at 1;
					// example victim 30, own 45 gives 6. Other captures get 60 plus any positive
					// gain.
					if (pos != iLastMoveEffected && victim <= own && !isSafePosition(bSide, dest)) {
						if (gain < -20) {
							mp = 1;
						} else {
							mp = gain + 21;
						}
					} else if (gain < 0) {
						mp = 60;
					} else {
						mp = gain + 60;
					}
				}

				// Quiet moves of the last-moved piece, or onto a line through it, start at 250
				// unless of type 0x600; all others start at 101.
				if (mp == 0 && iLastMoveEffected >= 0 && target != 0x600 && (pos == iLastMoveEffected || (moveLine[dest] & lines) != 0)) {
					Score = 250;
				} else {
					Score = 101;
				}
				
				Score += 10;
				// A never-moved piece gains AI_PARAM_MT once nCurrentMove exceeds 20 -
				// AI_PARAM_MT.
				if (mp == 0 && nCurrentMove > (20 - AI_PARAM_MT) && st.nMoveCount[pos] == 0) {
					Score += AI_PARAM_MT;
				}

				if (mp == 0) {
					switch (target) {
					case 0x100: // king
						if (nEMover < 0) Score += 1;
						if (!slideForward) Score += 1;
						// For type 0x100 only a first move onto 0x40 or 0x49 is rewarded, by
						// AI_PARAM_DF / 50; every other move loses 10.
						if (st.nMoveCount[pos] == 0 && (dest == 0x40 || dest == 0x49)) {
							Score += AI_PARAM_DF / 50;
						} else {
							Score -= 10;
						}
						break;
						
					case 0x200: // castle
						if (st.nMoveCount[pos] == 0) {
							Score -= 1;
							// An unmoved piece moving more than 3 ranks gains 11 once either of
							// this side's pieces 11 or 12 has moved.
							if ((ty - ey > 3 || ey - ty > 3)
									&& st.nMoveCount[myBase + 11] + st.nMoveCount[myBase + 12] > 0) {
								Score += 11;
							}
						} else {
							Score += 5;
						}
						// Entering the four ranks from oYLine from outside them adds 5.
						if (ty < oYLine || ty > (oYLine + 3)) {
							if (ey >= oYLine && ey <= (oYLine + 3)) {
								Score += 5;
							}
						}
						break;
						
					case 0x300: { // cannon
						// Distance uses the smaller of the rank gap to cannonRank and the file gap
						// to the enemy king.
						int rankGap = ey - cannonRank;
						if (rankGap < 0) rankGap = -rankGap;
						if (rdy <= rankGap) {
							rankGap = rdy;
						}
						distance = 15 - rankGap;
						int srcToKing = King - mapedSrc;
						int dstToKing = King - dest;
						if (srcToKing < 0) srcToKing = -srcToKing;
						if (dstToKing < 0) dstToKing = -dstToKing;
						// Stepping next to King (1 or 16 away) from a non-adjacent square, or
						// entering the own palace from outside, adds 5 when this side's piece 11
						// or 12 is on file 4, else 10; any other move loses 10.
						if (srcToKing != 1 && srcToKing != 16 && (dstToKing == 1 || dstToKing == 16)) {
							if ((st.U[myBase + 11] & 0xf0) == 0x40 || (st.U[myBase + 12] & 0xf0) == 0x40) {
								Score += 5;
							} else {
								Score += 10;
							}
						} else if (isInMyPalace(bSide, mapedSrc) || !isInMyPalace(bSide, dest)) {
							Score -= 10;
						} else if ((st.U[myBase + 11] & 0xf0) == 0x40 || (st.U[myBase + 12] & 0xf0) == 0x40) {
							Score += 5;
						} else {
							Score += 10;
						}
						break;
					}
						
					case 0x400: // knight
						if (slideForward && nEMover < 0) Score += 2;
						if (st.nMoveCount[pos] == 0 && nEMover < 0) {
							// A first move toward the middle adds 10 minus the start file's gap to
							// file 4, plus myKingFile again on top of the one always added below.
							int fileGap = 4 - sx;
							if (fileGap < 0) fileGap = -fileGap;
							Score += (10 - fileGap) + myKingFile;
						}
						Score += myKingFile;
						if (ty < oYLine || ty > (oYLine + 3)) {
							if (ey >= oYLine && ey <= (oYLine + 3)) {
								Score += 5;
							}
						}
						break;
						
					case 0x500: // elepant
						if (slideForward && nEMover < 0) Score += 5;
						Score += 3;
						// Side 0 only: an unmoved piece moving toward the middle gains 9 from file
						// 7 while opponent piece 4 is unmoved, or from file 1 while opponent piece
						// 0 is unmoved.
						if (myBase == 0 && st.nMoveCount[pos] == 0 && nEMover < 0) {
							int fileGap = 4 - sx;
							if (fileGap == -3 && st.nMoveCount[oppBase + 4] == 0) {
								Score += 9;
							}
							if (fileGap == 3 && st.nMoveCount[oppBase] == 0) {
								Score += 9;
							}
						}
						break;
						
					case 0x600:
						// Loses 9 unless King stands on 0x40 or 0x49 and dest is 0x41 or 0x48;
						// that move gains 10 when piece pos + 6 is on file 4.
						if (King != 0x40 && King != 0x49 || dest != 0x41 && dest != 0x48) {
							Score -= 9;
						} else if ((st.U[pos + 6] & 0xf0) == 0x40) {
							Score += 10;
						}
						break;
						
					case 0x700: // pawn
						// First moves of this side's pieces 0, 4 and 2 get bonuses that depend on
						// unmoved neighbours and on where pieces 9 and 10 stand.
						if (st.nMoveCount[pos] == 0) {
							if (unitId == 0 && nEMover < 0) {
								Score += 5;
								if (st.nMoveCount[myBase + 4] == 0) Score += 5;
								if (st.getPosition(myBase + 9) >> 4 == 2) Score += 2;
							}
							if (unitId == 4 && nEMover < 0) {
								Score += 5;
								if (st.nMoveCount[myBase] == 0) Score += 5;
								if (st.getPosition(myBase + 10) >> 4 == 6) Score += 2;
							}
							if (unitId == 2 && ty == ey) {
								if (st.nMoveCount[myBase + 0] == 0 && mapedSrc > dest) Score += 4;
								if (st.nMoveCount[myBase + 4] == 0 && mapedSrc < dest) Score += 4;
							}
						}
						
						if (bEndGame) {
							if (!isInMyPalace(!bSide, mapedSrc)) {
								if (slideForward) {
									Score += 8;
								}
								if (isInMyPalace(!bSide, dest)) {
									Score += 8;
								}
							}
						} else {
							Score += 2;
						}

						// A forward move from within 2 ranks of enemyBackRank resets the whole
						// score to 101, dropping every bonus above.
						if (slideForward) {
							int backGap = enemyBackRank - ty;
							if (backGap < 0) backGap = -backGap;
							if (backGap <= 2) {
								Score = 101;
							}
						}
						break;
					}
				}

				// Attack and capture moves skip the 250 start and the type bonuses, so they end at
				// 211 + mp, at least 212.
				if (mp > 0) {
					Score += (100 + mp);
				}
					
				if (Score < 0 || mp < 0) { 
					Score = 0;
				}
				
				if (mp == 0) {
					// A quiet move equal to dstLoc or starting at lastX is capped at initialScore
					// + 1 unless it belongs to the last-moved piece.
					int limit = initialScore + 1;
					if (limit < Score && iLastMoveEffected != pos && (hashmove == dstLoc || mapedSrc == lastX))
						Score = limit;
				}
					
				// Killers that already beat initialScore get 50 more.
				if (Score > initialScore && (hashmove == _killermove[nDepth][0] || hashmove == _killermove[nDepth][1])) {
					Score += 50;
				}
			} else { // killer move at the root
				Score = 301;
				distance = 0;
			}

			if (Score > initialScore) {
				nbest++;
			}
			// Score sits from bit 20 and distance in bits 16 to 19, so qksort orders by score,
			// then distance, then move code.
			movelist[i] = Score << 20 | (distance << 16) | hashmove;
		}
		qksort(movelist, 0, count - 1);
		
		// nbest counts moves scoring above initialScore; pruned moves are not among them.
		return nbest;
	}
	
	@Override
	int findMoveList(int src, boolean bMoveMode) {
		// A piece whose st.U entry is 0x08000000 or more yields 0; otherwise the per-piece fields
		// read by addmoveCannon, isEmptyCannon and _cannonmove are set first.
		int id = st.U[src];
		if (id >= 0x08000000) {
			return 0;
		}

		if (bMoveMode) {
			getState();
			// Only a bMoveMode call resets the list. A call with false appends to the current list,
			// and the return value counts just this piece's additions.
			nCount = 0;
			tmpmove = move;
		}
		_iSrc = src;
		_bitSrc = 1 << src;
		bitLockOn[src] = 0;
		int x = (id & 0xf0) >> 4;
		int y = id & 0xf;
		_SideKey = id & 0x800;
		int boundry = nCount;
		int loc = id & 0xff;
		_SrcLoc = loc;
		moveLine[_SrcLoc] |= _bitSrc;
		// Shifted to the high byte so ORing a destination in forms the src << 8 | dest move code.
		_SrcLoc <<= 8;

		// Types 0x100 and 0x600 share the palace-step generator; src >= 16 selects the rank 7 to 9
		// palace.
		switch (id & 0x700) {
		case 0x100: // king
			get_king_move(src >= 16, x, y, loc);
			break;

		case 0x200: // castle
			get_castle_move(x, y, loc);
			break;

		case 0x300: // cannon
			get_cannon_move(x, y, loc);
			break;

		case 0x400: // knight
			get_knight_move(x, y, loc);
			break;

		case 0x500: // elepant
			get_elepant_move(x, y, loc);
			break;

		case 0x600: // moves like the king
			get_king_move(src >= 16, x, y, loc);
			break;

		case 0x700: // pawn
			get_pawn_move(src >= 16, x, y, loc);
			break;
		}

		return nCount - boundry;
	}

	@Override
	boolean verifyMove(int p, int prev, int current) {
		
		// Tests shape and blocking for piece code p from prev to current against board; the side
		// of a piece on current is not examined.
		if (prev == current) {
			return false;
		}
		
		int x1 = prev >> 4;
		int x2 = current >> 4;
		int y1 = prev & 0xf;
		int y2 = current & 0xf;

		int dx = x2 - x1;
		if (dx < 0) dx = -dx;
		int dy = y2 - y1;
		if (dy < 0) dy = -dy;

		switch (p & 0x700) {
		case 0x100: // king
		case 0x600:
			// One step inside files 3 to 5 and ranks 0 to 2 or 7 to 9; a diagonal step needs one
			// end on a palace centre, 0x41 or 0x48.
			if (dx <= 1 && dy <= 1 && (x2 - 4 <= 1 && x2 - 4 >= -1)) {
				if ((y2 - 1 > 1 || y2 - 1 < -1) && (y2 - 8 > 1 || y2 - 8 < -1)) {
					return false;
				}
				if (dx == 1 && dy == 1 && prev != 0x48 && prev != 0x41 && current != 0x48 && current != 0x41) {
					return false;
				}
				return true;
			}
			return false;

		case 0x200: // castle
			if (dx != 0 && dy != 0) {
				if (dx != dy) {
					return false;
				}
				// diagonal steps along the palace lines
				if (dx <= 2) {
					// Palace diagonals are x + y = 5 or 12 and x - y = 3 or -4; a two-step move
					// must go corner to corner across file 4 with the centre empty, a one-step
					// move must touch file 4.
					int sum = x1 + y1;
					if (sum != x2 + y2 && x1 - y1 != x2 - y2) {
						return false;
					}
					if (sum != 5 && sum != 12) {
						int diff = x1 - y1;
						if (diff != 3 && diff != -4) {
							return false;
						}
					}
					if (dx == 2 && x1 + x2 == 8 && board[(y1 + y2) / 2 | 0x40] == 0) {
						return true;
					}
					if (dx == 1 && (x1 == 4 || x2 == 4)) {
						return true;
					}
				}
				return false;
			}
			return verifyCastleMove(prev, current);

		case 0x300: // cannon
			
			if (dx == 0 || dy == 0) {
				return verifyCannonMove(prev, current);
			} 
			
			if (dx != dy) {
				return false;
			}
			
			// Diagonal moves only jump corner to corner across a palace (files summing to 8, ranks
			// to 2 or 16) and cannot land on a 0x300 piece.
			if ((x1 + x2) != 8) {
				return false;
			}
			
			int m = y1 + y2;
			if (m != 2 && m != 16) {
				return false;
			}
			if ((board[current] & 0x700) == 0x300) return false;				
			return verifyCannonMove(prev, current);

		case 0x400: // knight
			if (dx + dy != 3 || (Math.abs(dx - dy) != 1)) {
				return false;
			}
			// dx is reused as the blocking square, one step from prev along the longer axis.
			dx = (dx > dy) ? prev + ((x2 > x1) ? 16 : -16) : prev + ((y2 > y1) ? 1: -1);
			if (board[dx] != 0) {
				return false;
			}
			return true;

		case 0x500: // elepant
			// A 3 by 2 jump; verifyElepantMove checks both squares on its path.
			if (dx + dy != 5 || (Math.abs(dx - dy) != 1)) {
				return false;
			}
			return verifyElepantMove(prev, current);
				
		case 0x700: // pawn
			// One orthogonal step, or one diagonal step touching a palace centre; side below 0x800
			// may not lower its rank, side 0x800 may not raise it, and sideways steps pass.
			if (dx + dy > 2 || dx == 2 || dy == 2) {
				return false;
			}
			if (dx == 1 && dy == 1 && prev != 0x48 && prev != 0x41 && current != 0x48 && current != 0x41) {
				return false;
			}
			if (p < 0x800) {
				if (y2 < y1)
					return false;
			} else {
				if (y1 < y2) // step back
					return false;
			}
			break;
		}
		return true;
	}
	
	void get_king_move(boolean bEnemy, int x, int y, int loc) {
		// Ranks 7 to 9 are folded onto 0 to 2 so one set of palace bounds serves both sides.
		if (bEnemy) y -= 7;
		if (y > 0)	addmove(loc - 1);
		if (y < 2)	addmove(loc + 1);
		if (x > 3)	addmove(loc - 16);
		if (x < 5)	addmove(loc + 16);
		// diagonals from the palace centre
		if (x == 4 && y == 1) {
			// A file is 16 apart, so ±15 and ±17 are the four diagonal neighbours.
			addmove(loc - 17 );
			addmove(loc - 15);
			addmove(loc + 15);
			addmove(loc + 17);
		}
		// from a palace corner to the centre
		if (x != 4 && y != 1) {
			addmove(bEnemy ? 0x48 : 0x41);
		}
	}

	boolean verifyKnightMove(int prev, int current) {
		
		// Only checks that the first square along the longer axis is empty; the shape is not
		// tested here.
		int x1 = prev >> 4;
		int x2 = current >> 4;
		int y1 = prev & 0xf;
		int y2 = current & 0xf;
		int dx = x2 - x1;
		int dy = y2 - y1;

		dx = prev + ((Math.abs(dx) > Math.abs(dy)) ? ((x2 > x1) ? 16 : -16) : ((y2 > y1) ? 1: -1));
		return (board[dx] == 0);
	}
	
	void get_knight_move(int x, int y, int loc) {
		// Each pair of jumps needs its orthogonal leg square empty; offsets are file * 16 + rank,
		// e.g. -18 is one file left and two ranks down.
		if (y > 1 && isEmpty(loc - 1)) {
			if (x > 0) {
				addmove(loc - 18);
			}
			if (x < 8) {
				addmove(loc + 14);
			}
		}
		if (y < 8 && isEmpty(loc + 1)) {
			if (x > 0) {
				addmove(loc - 14);
			}
			if (x < 8) {
				addmove(loc + 18);
			}
		}
		if (x < 7 && isEmpty(loc + 16)) {
			if (y > 0) {
				addmove(loc + 31);
			}
			if (y < 9) {
				addmove(loc + 33);
			}
		}
		if (x > 1 && isEmpty(loc - 16)) {
			if (y > 0) {
				addmove(loc - 33);
			}
			if (y < 9) {
				addmove(loc - 31);
			}
		}
	}

	void get_pawn_move(boolean bRed, int x, int y, int loc) {
		// bRed steps to lower ranks, the other side to higher; both step sideways, and diagonals
		// exist only into or out of a palace centre: from 0x41 both, from corners 0x32 and 0x52
		// into 0x41, mirrored at 0x48, 0x37 and 0x57.
		if (bRed) {
			if (y > 0)	addmove(loc - 1);
			if (loc == 0x41) {
				addmove(loc + 15);
				addmove(loc - 17);
			} else if (loc == 0x32) {
				addmove(loc + 15);
			} else if (loc == 0x52) {
				addmove(loc - 17);
			}
		} else {
			if (y < 9)	addmove(loc + 1);
			if (loc == 0x48) {
				addmove(loc + 17);
				addmove(loc - 15);
			} else if (loc == 0x37) {
				addmove(loc + 17);
			} else if (loc == 0x57) {
				addmove(loc - 15);
			}
		}
		if (x > 0)	addmove(loc - 16);
		if (x < 8)	addmove(loc + 16);

	}

	boolean verifyCastleMove(int prev, int current) {
		
		// up becomes the per-square step, ±1 per rank and ±16 per file, which presumes an
		// orthogonal move; any piece before current fails it.
		int x1 = prev & 0xf;
		int x2 = current & 0xf;

		int up = x1 < x2 ? 1 : 0;
		if (x1 > x2) {
			up = -1;
		}
		x1 = prev & 0xf0;
		x2 = current & 0xf0;

		if (x1 < x2) {
			up = up + 16;
		}
		if (x1 > x2) {
			up = up - 16;
		}

		while (true) {
			if (prev == current) {
				break;
			}
			prev += up;
			if (board[prev] != 0) {
				if (prev != current) {
					return false;
				}
				break;
			}
		}

		return true;
	}

	void get_castle_move(int x, int y, int loc) {
		
		// Each ray stops once addmove returns false. From a palace corner the far corner is tried
		// only when the centre add returned true; from the centre each diagonal neighbour is tried
		// once.
		int pos = loc;
		
		for (int i = y; i > 0; i--) {
			loc --;
			if (!addmove(loc)) {
				break;
			}
		}
		loc = pos;

		for (int i = y; i < 9; i++) {
			loc ++;
			if (!addmove(loc)) {
				break;
			}
		}
		loc = pos;

		for (int i = x; i < 8; i++) {
			loc += 16;
			if (!addmove(loc)) {
				break;
			}
		}
		loc = pos;

		for (int i = x; i > 0; i--) {
			loc -= 16;
			if (!addmove(loc)) {
				break;
			}
		}

		// Folding ranks 7 to 9 onto 0 to 2 lets the same corner and centre tests cover both
		// palaces.
		if (y >= 7) {
			y -= 7;
		}
		// diagonal moves inside the palace
		do {
			if (x == 3 && y == 0) {
				if (addmove(pos + 17)) {
					addmove(pos + 34);
				}
				break;
			}
			if (x == 3 && y == 2) {
				if (addmove(pos + 15)) {
					addmove(pos + 30);
				}
				break;
			}
			if (x == 5 && y == 0) {
				if (addmove(pos - 15)) {
					addmove(pos - 30);
				}
				break;
			}
			if (x == 5 && y == 2) {
				if (addmove(pos - 17)) {
					addmove(pos - 34);
				}
				break;
			}
			if (x == 4 && y == 1) {
				addmove(pos - 17 );
				addmove(pos + 15);
				addmove(pos - 15);
				addmove(pos + 17);
				break;
			}
		} while (false);
	}

	/**
	 * Walks the first orthogonal square, then diagonal squares until current; any piece there
	 * blocks. Example 0x00 to 0x23 checks 0x01, then 0x12.
	 */
	boolean verifyElepantMove(int prev, int current) {
		int x1 = prev >> 4;
		int x2 = current >> 4;
		int y1 = prev & 0xf;
		int y2 = current & 0xf;
		
		int dx = x2 - x1;
		int dy = y2 - y1;

		int center = (Math.abs(dx) > Math.abs(dy)) ? ((x2 > x1) ? 16 : -16): ((y2 > y1) ? 1: -1);
		center += prev;

		while (center != current) {
			if (board[center] != 0) {
				return false;
			}
			if (x2 > x1) {
				center += 16;
			} else {
				center -= 16;
			}
			if (y2 > y1) {
				center++;
			} else {
				center--;
			}
		}

		return true;
	}
	
	void get_elepant_move(int x, int y, int loc) {
		// Each 3 by 2 jump needs its orthogonal first square and the diagonal square after it
		// empty; e.g. -35 is two files left, three ranks down, through -1 and -18.
		if (y > 2 && isEmpty(loc - 1)) {
			if (x > 1 && isEmpty(loc - 18)) {
				addmove(loc - 35);
			}
			if (x < 7 && isEmpty(loc + 14)) {
				addmove(loc + 29);
			}
		}
		if (y < 7 && isEmpty(loc + 1)) {
			if (x > 1 && isEmpty(loc - 14)) {
				addmove(loc - 29);
			}
			if (x < 7 && isEmpty(loc + 18)) {
				addmove(loc + 35);
			}
		}
		if (x < 6 && isEmpty(loc + 16)) {
			if (y > 1 && isEmpty(loc + 31)) {
				addmove(loc + 46);
			}
			if (y < 8 && isEmpty(loc + 33)) {
				addmove(loc + 50);
			}
		}
		if (x > 2 && isEmpty(loc - 16)) {
			if (y > 1 && isEmpty(loc - 33)) {
				addmove(loc - 50);
			}
			if (y < 8 && isEmpty(loc - 31)) {
				addmove(loc - 46);
			}
		}
	}

	void get_cannon_move(int x, int y, int loc) {
		// A direction is tried only with at least two squares that way, since a jump needs a
		// screen and a landing square.
		if (y > 1) {
			_cannonmove(x, y, 0, -1);
		}
		if (y < 8) {
			_cannonmove(x, y, 0, 1);
		}
		if (x < 7) {
			_cannonmove(x, y, 1, 0);
		}
		if (x > 1) {
			_cannonmove(x, y, -1, 0);
		}

		if (y >= 7) {
			y -= 7;
		}
		// jumps across the palace centre from a corner
		do {
			// isEmptyCannon is false only for a non-0x300 piece on the centre, which then serves
			// as the screen.
			if (x == 3 && y == 0 && !isEmptyCannon(loc + 17)) {
				addmoveCannon(loc + 34);
				break;
			}
			if (x == 3 && y == 2 && !isEmptyCannon(loc + 15)) {
				addmoveCannon(loc + 30);
				break;
			}
			if (x == 5 && y == 0 && !isEmptyCannon(loc - 15)) {
				addmoveCannon(loc - 30);
				break;
			}
			if (x == 5 && y == 2 && !isEmptyCannon(loc - 17)) {
				addmoveCannon(loc - 34);
				break;
			}
		} while (false);
	}

	boolean isEmptyCannon(int pos) {
		// Marks the square on the piece's line mask and reads a 0x300 piece as empty, so a cannon
		// never acts as a screen.
		int piece = board[pos];
		moveLine[pos] |= _bitSrc;
		return ((piece == 0) || ((piece & 0x700) == 0x300));
	}

	boolean addmoveCannon(int pos) {		
		// Always marks the square attacked and on the line; adds a move unless it holds an own
		// piece or any 0x300 piece, and returns true only for an empty square.
		int piece = board[pos];
		groundZero[pos] |= _bitSrc;
		moveLine[pos] |= _bitSrc;
		if (piece != 0 && ((piece & 0x800) == _SideKey || (piece & 0x700) == 0x300)) {
			return false;
		}
		
		tmpmove[nCount++] = pos | _SrcLoc;
		return (piece == 0);
	}

	// slides from (x, y) by (i, j), jumping exactly one piece that is not a cannon
	void _cannonmove(int x, int y, int i, int j) {
		
		int loc;
		int base = 0;
		
		// For an orthogonal direction the loop continues while the next square stays within files
		// 0 to 8 and ranks 0 to 9.
		while ((( i == 0 || j == 0) && (( x >= (0 - i) && x <= (8 - i) && (y >= (0 - j) && y <= 9 - j)) ) ) 
				|| (((x >= 3 - i) && (x <= (5 - i) && (y >= (0 - j) && y <= 9 - j))) )) {
			
			x += i;
			y += j;
			loc = (x << 4) | y;
			moveLine[loc] |= _bitSrc;			
			int nType = board[loc] & 0x700;
			
			// After the screen (base 1) each square goes to addmove until the next piece; a 0x300
			// piece there is marked attacked but gets no move.
			if (base == 1) {
				if (nType == 0x300) {
					groundZero[loc] |= _bitSrc;
					return;
				}
				addmove(loc);
			} 
						
			// A 0x300 piece before the screen ends the ray, as it cannot serve as one; a second
			// piece ends it after being offered to addmove.
			if (nType > 0) {
				if (nType == 0x300) {
					return;
				}
				if (base > 0) {
					break;
				}
				base ++;
			}
		}
	}

	boolean verifyCannonMove(int prev, int current) {
		int x1 = prev & 0xf;
		int x2 = current & 0xf;

		int up = x1 < x2 ? 1 : 0;
		if (x1 > x2) {
			up = -1;
		}
		x1 = prev & 0xf0;
		x2 = current & 0xf0;

		if (x1 < x2) {
			up = up + 16;
		}
		if (x1 > x2) {
			up = up - 16;
		}

		// True only when exactly one non-0x300 piece lies strictly between and no 0x300 piece is
		// met on the way or on current.
		boolean length = true;
		int judging = 0;
		
		while (true) {
			if (prev == current) {
				break;
			}
			prev += up;
			x1 = board[prev] & 0x700;
			if (x1 == 0x300) {
				length = false;
				break;
			}
			if (x1 == 0) {
				continue;
			}
			if (prev == current) {
				break;
			}
			judging++;
			if (judging > 1) {
				length = false;
				break;
			}
		}

		return judging == 1 && length;
	}
	
	// true when moving piece id from src to dst opens or keeps a line onto King for an opposing piece
	@Override
	boolean isPinMove(boolean bSide, int id, int src, int dst, int King) {
		
		// Bits 11, 12, 27 and 28 are also taken from dst's mask because a piece arriving there can
		// become a screen; other candidates need a line through src.
		int lineV = moveLine[src] | (moveLine[dst] & 0x18001800);
		int candidates = bSide ? (lineV & 0xffff0000) : (lineV & 0x0000ffff);
		int index = bSide ? 16 : 0;

		// Only indices 7 to 14 of the scanned side stay, minus the mover's own bit id; a candidate
		// standing on dst is being captured and is skipped.
		candidates &= ~(1 << id) & 0x7f807f80;

		if (candidates > 0) {
			for (int i = 0; i < 16; i++) {
				if ((candidates & (1 << index)) != 0 && (st.U[index] & 0xff) != dst
						&& verifyMovePath(st.U[index] & 0x700, st.U[index] & 0xff, King, src, dst)) {
					return true;
				}
				index ++;
			}
		}

		return false;
	}
			
	@Override
	boolean verifyMovePath(int type, int prev, int current, int vacated, int dst) {
				
		// Tells whether type at prev reaches current once vacated is emptied and dst filled; for
		// 0x200, 0x400 and 0x500 only when vacated was the blocker, and any other type returns
		// false.
		int x1 = prev >> 4;
		int x2 = current >> 4;
		int y1 = prev & 0xf;
		int y2 = current & 0xf;

		int mx = x2 - x1;
		int my = y2 - y1;
		if (mx < 0) mx = -mx;
		if (my < 0) my = -my;
		
		switch (type) {
		case 0x200: // castle
			// Unequal cross products of absolute file and rank gaps mean vacated is off the
			// prev-current line, so nothing is uncovered.
			int mr = (vacated >> 4) - x1;
			int mc = (vacated & 0xf) - y1;
			if (mr < 0) mr = -mr;
			if (mc < 0) mc = -mc;
			if (mr*my != mc*mx) { // same line
				return false;
			}
			
			if (mx != 0 && my != 0) {
				if (mx != my) {
					return false;
				}
				if (mx <= 2) {
					int sum = x1 + y1;
					if (sum != x2 + y2 && x1 - y1 != x2 - y2) {
						return false;
					}
					if (sum != 5 && sum != 12) {
						int diff = x1 - y1;
						if (diff != 3 && diff != -4) {
							return false;
						}
					}
					if (mx == 2 && x1 + x2 == 8 && vacated == ((y1 + y2) / 2 | 0x40)) {
						return true;
					}
				}
				return false;
			}
			
			return verifyCastleMovePath(prev, current, vacated, dst);

		case 0x300: // cannon
			if (mx == 0 || my == 0) {
				return verifyCannonMovePath(prev, current, vacated, dst);
			} 
			
			if (mx != my) {
				return false;
			}
			
			mr = x1 + x2;
			
			if (mr != 8) {
				return false;
			}
							
			mr = y1 + y2;
			
			if (mr != 2 && mr != 16) {
				return false;
			}
						
			x1 = board[current] & 0x700;
			if (x1 == 0x300) {
				return false;
			}
			return verifyCannonMovePath(prev, current, vacated, dst);
			
		case 0x400: // knight
			if (mx + my != 3 || (Math.abs(mx - my) != 1)) {
				return false;
			}
			// A knight is freed only when vacated is its leg square.
			mr = (mx > my) ? prev + ((x2 > x1) ? 16 : -16) : prev + ((y2 > y1) ? 1: -1);
			return (mr == vacated);

		case 0x500: // elepant
			if (mx + my != 5 || (Math.abs(mx - my) != 1)) {
				return false;
			}
			return verifyElepantMovePath(prev, current, vacated, dst);
		}
		return false;
	}

	// vacated is the square left on the path, dst the newly occupied one
	boolean verifyCastleMovePath(int prev, int current, int vacated, int dst) {
		
		int x1 = prev & 0xf;
		int x2 = current & 0xf;

		int up = x1 < x2 ? 1 : 0;
		if (x1 > x2) {
			up = -1;
		}
		x1 = prev & 0xf0;
		x2 = current & 0xf0;

		if (x1 < x2) {
			up = up + 16;
		}
		if (x1 > x2) {
			up = up - 16;
		}

		boolean judging = false;

		// Empty squares other than dst are skipped; passing vacated is recorded, reaching current
		// returns whether it was passed, and any other piece blocks. Example: 0x40 to 0x44 with
		// only 0x42 occupied and vacated 0x42 returns true.
		while (prev != current) {
			prev += up;
			if (board[prev] == 0 && prev != dst) {
				continue;
			}
			if (prev == vacated) {
				judging = true;
				continue;
			}
			if (prev == current) {
				return judging;
			}
			return false;
		}

		return judging;
	}
		
	/**
	 * Returns true only when vacated was the sole blocker on the 3 by 2 path, so the move frees
	 * this jump.
	 */
	boolean verifyElepantMovePath(int prev, int current, int vacated, int dst) {
		
		int x1 = prev >> 4;
		int x2 = current >> 4;
		int y1 = prev & 0xf;
		int y2 = current & 0xf;

		int dx = x2 - x1;
		int dy = y2 - y1;

		int center = (Math.abs(dx) > Math.abs(dy)) ? ((x2 > x1) ? 16 : -16) : ((y2 > y1) ? 1: -1);		
		center += prev;
		boolean judging = false;
		
		while (center != current) {
			// Same rule for the two intermediate elephant squares: the only blocker allowed is
			// vacated, and dst counts as occupied.
			if ((board[center] != 0) || (center == dst)) {
				if (center != vacated) {
					return false;
				}
				judging = true;
			}
			center += (x2 > x1) ? 16 : -16;
			center += (y2 > y1) ? 1 : -1;
		}

		return judging;
	}

	boolean verifyCannonMovePath(int prev, int current, int vacated, int dst) {
		int x1 = prev & 0xf;
		int x2 = current & 0xf;

		int up = x1 < x2 ? 1 : 0;
		if (x1 > x2) {
			up = -1;
		}
		x1 = prev & 0xf0;
		x2 = current & 0xf0;

		if (x1 < x2) {
			up = up + 16;
		}
		if (x1 > x2) {
			up = up - 16;
		}

		// Same count as verifyCannonMove, but on the simulated position: exactly one non-0x300
		// screen and no 0x300 piece on the way or at current.
		boolean pass = true;
		int judging = 0;
		int piece;
		while (true) {
			if (prev == current) {
				break;
			}
			prev += up;
			if (prev == vacated) {
				piece = 0;
			} else {
				// Simulates the move: the square vacated reads as empty, and dst reads as
				// holding the piece that was on vacated.
				piece = (prev == dst) ? board[vacated] : board[prev];
			}
			x1 = piece & 0x700;
			if (x1 == 0x300) {
				pass = false;
				break;
			}
			if (x1 == 0) {
				continue;
			}
			if (prev == current) {
				break;
			}
			judging++;
			if (judging > 1) {
				pass = false;
				break;
			}
		}

		return judging == 1 && pass;
	}

	int calcPawnPV(boolean bSide, int pos) {
		// fileGap holds the file's distance from file 4. For example, a bSide pawn at
		// file 4, row 3 scores min(4, 3) * 2 + (6 - 3) = 9.
		int fileGap = 4 - (pos >> 4);	
		int rank = pos & 0xf;
		if (fileGap < 0) {
			fileGap = -fileGap;
		}
		int advance = 4 - fileGap;
		if (advance > 3) {
			advance = 3;
		}

		advance *= 2;
		// For the other side: file 2, rank 5 gives 2 * 2 + (4 - (7 - 5)) = 6; ranks 8 and 9 score
		// only the file part, and rank 2 makes the rank term -1.
		if (bSide) {
			if (rank < 2) {
				return advance;
			}
			rank = 4 - (rank - 2);
			return advance + rank;
		} else {
			if (rank > 7) {
				return advance;
			}
			rank = 4 - (7 - rank);
			return advance + rank;
		} 
	}
	
	boolean isInMyPalace(boolean bSide, int pos) {

		// Side true owns files 3 to 5 at ranks 7 and up, side false the same files at ranks 2 and
		// below.
		int x = pos >> 4;
		int y = pos & 0xf;

		if (bSide) {
			if (x > 5 || x < 3 || y < 7) {
				return false;
			}
		} else if (x > 5 || x < 3 || y > 2) {
			return false;
		}
		return true;
	}
	
	@Override
	boolean isLastMovePeril(boolean bSide, int lastLoc) {
		// True when lastLoc is in files 3 to 5 and at rank 7 or above for bSide, rank 2 or below
		// otherwise, the squares isInMyPalace accepts.
		int rn = (lastLoc >> 4) & 0xf;
		int cn = lastLoc & 0xf;
		
		if (rn >= 3 && rn <= 5) {
			if ((bSide && cn >= 7) || (!bSide && cn <= 2)) {
				return true;
			}
		}
		
		return false;
	}
}
