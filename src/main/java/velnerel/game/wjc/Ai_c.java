/*
 * Chess engine layer for an 8x8 board whose squares are bytes, high nibble and low nibble giving
 * the two coordinates, with pawns advancing along the low nibble. Each of the 32 units has a word
 * in st.U holding its square, type bits 8-10, side bit 0x800 and a captured marker at 0x08000000
 * or above; board holds the unit ID plus those type and side bits, and IDs 0-15 and 16-31 are the
 * two sides. findMoveList and its per-type generators fill the move buffer and, as they go, the
 * moveLine, groundZero and bitLockOn masks, which the scoring methods then read. heuristic packs a
 * score, a closeness value and the move into one int and sorts the list, while pushMove and
 * popMove play and undo moves through history.
 */
package velnerel.game.wjc;

import android.util.Log;

import java.util.Arrays;

public class Ai_c extends Ai
{
	/**
	 * Set by get_king_move to whether castling was generated in the latest pass and read by
	 * canCastling; unlike st.bWhiteCastling and st.bBlackCastling, which pushMove sets once a side
	 * has castled.
	 */
	boolean bWhiteCastling = false;
	boolean bBlackCastling = false;

	// pawns counted per column
	int []np = new int[8];
	Ai_c()
	{
		MAX_ROW = 8;
		MAX_COL = 8;
	}

	/**
	 * A hit adds to the running score only when bitMajor after the call shares no bit with
	 * bitTotalMajor; otherwise the larger single hit is kept. Hits of 300 then an independent 100
	 * give 400; an overlapping 100 leaves 300.
	 */
	@Override
	int getMaxHit(boolean bSide)
	{	
		int iScore = 0;
		
		bitTotalMajor = 0;
		
		int unitID = 0;
		if( bSide )
			unitID += 16;
		
		for( int i = 0; i <= 15; i++, unitID++ )
		{
			// Captured units are skipped, and so are units with no target in bitLockOn.
			if( st.U[unitID] >= 0x08000000 )
				continue;
			if( bitLockOn[unitID] == 0 )
				continue;
			int hit = isAttackProfitable( bSide, unitID, st.U );
			
			// independent attacks add up
			if( hit > 0 && iScore > 0 && ( (bitMajor & bitTotalMajor) == 0 ))
			{
				iScore += hit;
			}
			
			// After an addition iScore is already at least hit, so this only replaces it when an
			// overlapping hit is larger.
			if( hit > iScore )
			{
				iScore = hit;
			}
			bitTotalMajor |= bitMajor;
		}
		
		// Each pawn one step from promotion with an empty, safe or backed next square counts 512
		// for its side; the difference is taken from bSide's view.
		if( !bOpenningMode )
		{
			int black_promotion_score = 0;
			int white_promotion_score = 0;
			
			int blackPawnID = 0;
			for( int i = 0; i < 8; i++, blackPawnID++ )
			{
				if( canPromotePawn( false, blackPawnID ) )
				{
					black_promotion_score += 512;
				}
			}
			
			int whitePawnID = 16;
			for( int i = 0; i < 8; i++, whitePawnID++ )
			{
				if( canPromotePawn( true, whitePawnID ) )
				{
					white_promotion_score += 512;
				}
			}
			
			if( bSide )
				iScore += white_promotion_score - black_promotion_score;
			else
				iScore += black_promotion_score - white_promotion_score;
		}

		return iScore;
	}
	
	/**
	 * isAttackProfitable runs for every live unit with a target but its result is discarded, so
	 * the score comes only from pawn progress: bSide's pawns add canProgressPawn values, the
	 * opponent's subtract theirs.
	 */
	@Override
	int _getMaxHit(boolean bSide)
	{	
		int iScore = 0;
		
		int unitID = 0;
		if( bSide )
			unitID += 16;
		
		for( int i = 0; i <= 15; i++, unitID++ )
		{
			if( st.U[unitID] >= 0x08000000 )
				continue;
			if( bitLockOn[unitID] == 0 )
				continue;
			isAttackProfitable( bSide, unitID, st.U );
		}
		
		if( !bOpenningMode )
		{
			int a_promotion_score = 0;
			int b_promotion_score = 0;
			
			for( int i = 0; i  < 8; i++ )
			{
				// For bSide true the own pawns are IDs 16-23 and the opponent's 0-7; for false the
				// other way round.
				a_promotion_score -= canProgressPawn( !bSide, bSide ? i : i+16 );
				b_promotion_score += canProgressPawn( bSide, bSide ? i+16 : i );
			}
			
			iScore += b_promotion_score + a_promotion_score;
		}

		return iScore;
	}
	
	/**
	 * Returns 45 minus the distance to the promotion edge (low nibble 0 for bSide true, 7 for
	 * false) for a live pawn 1-3 steps away whose next square is empty and safe or backed, else 0.
	 * A true pawn at low nibble 2 gives 43.
	 */
	int canProgressPawn( boolean bSide, int iPawnID )
	{
		int iLoc = st.U[iPawnID]&0xff;

		if( st.U[iPawnID] >= 0x08000000 )
			return 0;
		if( (st.U[iPawnID]&0x0700) != 1536 )
			return 0;
		
		int ick = (bSide?0:7)-(iLoc&0xf);
		ick = ick>=0?ick:-ick;
		if( ick == 0 )
			return 0;
		
		if( ick > 3 )
			return 0;

		// bSide-true pawns step toward a lower low nibble, the others toward a higher one.
		if( bSide )
			iLoc--;
		else
			iLoc++;
		
		if( board[iLoc] != 0 )
			return 0;

		if( ! isSafePosition( bSide, iLoc ) && ! isBackupedPosition( bSide, iPawnID, iLoc ) )
			return 0;
		return 45-ick;
	}
	
	/**
	 * Same checks as canProgressPawn, limited to a pawn exactly one step from its edge.
	 */
	boolean canPromotePawn( boolean bSide, int iPawnID )
	{
		int iLoc = st.U[iPawnID]&0xff;

		if( st.U[iPawnID] >= 0x08000000 )
			return false;
		if( (st.U[iPawnID]&0x0700) != 1536 )
			return false;
		
		int ick = (bSide?0:7)-(iLoc&0xf);
		
		ick = ick>=0?ick:-ick;
		
		if( ick != 1 )
			return false;

		if( bSide )
			iLoc--;
		else
			iLoc++;
		
		if( board[iLoc] != 0 )
			return false;

		if( ! isSafePosition( bSide, iLoc ) && ! isBackupedPosition( bSide, iPawnID, iLoc ) )
			return false;
		return true;
	}
	
	boolean canCastling( boolean bSide )
	{
		if( bSide )
			return bWhiteCastling;
		else
			return bBlackCastling;
	}

	/**
	 * Either side's heavy score at 9 or less ends the opening.
	 */
	@Override
	boolean isOpenning()
	{
		int iHeavyScore = countHeavyScore( true );
		
		if( iHeavyScore <= 9 )
			return false;

		iHeavyScore = countHeavyScore( false );
		if( iHeavyScore <= 9 )
			return false;
		
		return true;
	}
	
	@Override
	boolean isEndGame( boolean bSide )
	{		
		int iHeavyScore = countHeavyScore( bSide );
		
		if( iHeavyScore < 10 )
			return true;
		
		return false;
	}
	
	/**
	 * The mask keeps bSide's half of groundZero and, within it, only bits 0-7, so this is true
	 * when one of the side's first eight units covers dst.
	 */
	boolean isPawnBackuped( boolean bSide, int dst )
	{
		int hg0 = bSide?0xffff0000:0x0000ffff;
		
		if( (groundZero[dst] & hg0 & 0x00ff00ff) != 0 )
			return true;
		return false;
	}

	/**
	 * Returns -Score when unitID is attacked by the other side and covered by none of its own.
	 * For bSide true, attackers are read from the low half.
	 */
	int calcDF( boolean bSide, int unitID, int Score )
	{
		if( (st.U[unitID] >= 0x08000000) )
			return 0;

		int dst = st.U[unitID]&0xff;
		
		int occ = groundZero[dst];
		
		int occ_a;
		int occ_b;
		
		// bSide picks which half counts as attackers, so callers pass false for IDs 0-15 and true
		// for IDs 16-31.
		if( bSide )
		{
			occ_a = occ&0xffff;
			occ_b = occ&0xffff0000;
		}
		else
		{
			occ_a = occ&0xffff0000;
			occ_b = occ&0xffff;
		}

		// attacked and not defended
		if( ! (occ_a!=0 && occ_b==0) )
			return 0;
		return Score * -1;

	}

	/**
	 * Score is built from the view of IDs 16-31 and negated at the end for bSide false; outside
	 * opening mode it is 0.
	 */
	@Override
	int getMobileScore( boolean bSide )
	{
		if( !bOpenningMode )
			return 0;

		int Score = 0;

		// The loop stops before slot 15, the king. A hanging unit of IDs 0-15 raises Score by its
		// priority and one of 16-31 lowers it; bAISide selects which half is checked.
		for( int unitID = 0; unitID < 15; unitID++ )
		{
			int DFBonus = st.getPriorityByIndex( unitID );
			
			if( bAISide )
				Score -= calcDF( false, unitID, DFBonus );
			else
				Score += calcDF( true, unitID+16, DFBonus );
		}		
		
		// center occupation
			for( int i = 2; i <= 5; i++ )
			{
				// n0 walks the 16 squares with both nibbles in 2..5, starting at 0x22; IDs of 16
				// or more add 1, others subtract 1.
				int n0 = (i<<4) + 2;
				for( int j = 2; j <= 5; j++, n0++ )
				{
					if( board[n0] != 0 )
					{
						if( (board[n0]&0xff) >= 0x10 )
						{
								Score += 1;
						}
						else
						{
								Score -= 1;
						}
					}
				}
			}
			
			// An uncastled side whose king (31 or 15) has moved, or both of units 28 and 29 (12
			// and 13), loses 80; a castled side gains 256.
			if( !st.bWhiteCastling )
			{
				if( st.nMoveCount[31] > 0 || ((st.nMoveCount[28] > 0 && st.nMoveCount[29] > 0 )))
				{
					Score -= 80;
				}
			}
	
			if( !st.bBlackCastling )
			{
				if( st.nMoveCount[15] > 0 || ((st.nMoveCount[12] > 0 && st.nMoveCount[13] > 0 )))
				{
					Score += 80;
				}
			}

			if( st.bWhiteCastling )
				Score += 256;
			if( st.bBlackCastling )
				Score -= 256;
			
			Score += calcLinearPawn( true ) - calcLinearPawn( false );
			
			if( !bSide )
				Score = -Score;
			
			
			return Score;
	}
	
	/**
	 * Starts at 16 and takes 2 off for each live pawn beyond the first on a shared high nibble,
	 * tallied in np, which is cleared first because it is shared between calls. Three pawns on one
	 * high nibble give 12.
	 */
	int calcLinearPawn( boolean bSide )
	{
		int Score = 16;
		int unitID = 0;
		if( bSide )
			unitID = 16;
		
		for( int i = 0; i < 8; i++ )
			np[i] = 0;
		
		for( int j = 0; j < 8; j++, unitID++ )
		{
			if( st.U[unitID] >= 0x08000000 )
				continue;
			
			int iLoc = (st.U[unitID]&0xff);
			
			iLoc >>= 4;
			
			// doubled pawns
			if( ++np[iLoc] > 1 )
				Score -= 2;
		}
		
		return Score;
	}
	
	/**
	 * Counts the side's live, never-moved pawns whose next square holds an entry with the same
	 * type and side bits as the side's first pawn slot, read from slot 0 or 16 whether alive or
	 * not.
	 */
	int countSmotherdPawn( boolean bSide )
	{
		int unitID = 0;
		if( bSide )
			unitID = 16;
		
		int iCount = 0;
		int profile = st.U[unitID]&0xff00;
		
		for( int i = 0; i < 8; i++, unitID++ )
		{
			if( st.U[unitID] >= 0x08000000 )
				continue;
			if( st.nMoveCount[unitID] != 0 )
				continue;
			
			int loc = st.U[unitID]&0xff;
			
			if( bSide )
				loc--;
			else
				loc++;
			
			if( (board[loc]&0xff00) != profile )
				continue;

			iCount++;
		}
		return iCount;
	}
	
	/**
	 * Steps along the low nibble from iFrom to iTo, iTo included, and fails on the first square
	 * isEnemy reports; equal ends give true.
	 */
	boolean isFreeLine( boolean bSide, int iFrom, int iTo )
	{
		int del = iFrom < iTo?1:-1;
		while( iFrom != iTo )
		{
			iFrom += del;
			if( isEnemy( bSide, iFrom ) )
				return false;
		}
		return true;
	}
	
	/**
	 * Score is twice the low-nibble distance to the edge, minus 1 when the path is free; only
	 * scores below 14 qualify, ties keep the lower ID and -1 means none. A pawn 2 steps away with
	 * a free path scores 3.
	 */
	int findAdvancedPawn( boolean bSide )
	{
		int unitID = 0;
		if( bSide )
			unitID = 16;
		
		int tScore = 14;
		int iPawnID = -1;
		int iRow;
		
		if( bSide )
			iRow = 0;
		else
			iRow = 7;
		
		for( int i = 0; i < 8; i++, unitID++ )
		{
			if( st.U[unitID] >= 0x08000000 )
				continue;
			if( (st.U[unitID]&0x0700) != 1536 )
				continue;
			int ick = (st.U[unitID]&0xf);
			int score = (iRow-ick)*2;
			score = score>=0?score:-score;
			if( isFreeLine( bSide, st.U[unitID]&0xff, (st.U[unitID]&0xf0)+iRow ) )
				score--;
			if( score < tScore )
			{
				tScore = score;
				iPawnID = unitID;
			}
		}
		return iPawnID;
	}
	
	/**
	 * 0x8000000 is the same value as the 0x08000000 captured marker.
	 */
	@Override
	int countHeavyUnit( boolean bSide )
	{
		int count = 0;
		int base = 0;
		if( bSide )
		{
			base = 16;
		}
		
		for( int pID = 8; pID < 15; pID++ )
			if( st.U[base+pID] < 0x8000000 )
			{
				count++;
		}
		return count;
	}
	
	/**
	 * Sum of priorities over live slots 8-14, the figure isOpenning and isEndGame compare with 9
	 * and 10.
	 */
	int countHeavyScore( boolean bSide )
	{		
		int count = 0;
		int base = 0;
		if( bSide )
		{
			base = 16;
		}
		
		for( int pID = 8; pID < 15; pID++ )
			if( st.U[base+pID] < 0x8000000 )
				count += st.getPriorityByIndex( pID + base );
		
		return count;
	}

	
	/**
	 * myHeavyCount is the live count less one. Above two wins; one wins unless the side has
	 * exactly one 1024-type or exactly one 1280-type unit; two win unless both are 1280-type; zero
	 * never.
	 */
	@Override
	boolean canWin( boolean bSide )
	{
		int myHeavyCount = st.countAlive( bSide ) - 1;
		
		if( myHeavyCount > 2 )
			return true;
		if( myHeavyCount == 1 && (st.countType( bSide, 1024 ) != 1 && st.countType( bSide, 1280 ) != 1 ) )
			return true;
		if( myHeavyCount == 2 && st.countType( bSide, 1280 ) != 2 )
			return true;
			
		
		return false;
	}
	
	/**
	 * Writes Score<<20 | iw3<<16 | move for each of the first nAction moves, sorts them with
	 * qksort and returns how many scored above KillerMove. iw3, a 1-15 closeness to the target
	 * square, only breaks ties.
	 */
	@Override
	int heuristic( final boolean bSide, int [] moves, final int nAction, final int KillerMove )
	{	
		int best = 0;
		
		// best is read before the first-ply rule below can change iLastMoveEffected; bitSide keeps
		// only the other side's half of it.
		if( iLastMoveEffected >= 0 )
			best = moveLine[st.U[ iLastMoveEffected]&0xff];
		int bitSide;
		int nKing;
		int nMyKing;
		int tRow;
		int nSideBase;
		int nForward;
		int nOpenType;

		// tRow is bSide's promotion edge and nForward its pawn step along the low nibble.
		if( bSide )
		{
			nOpenType = st.nWhiteOpenType;
			nMyKing = st.U[31]&0xff;
			nKing = st.U[15]&0xff;
			bitSide = best&0xffff;
			tRow = 0;
			nSideBase = 16;
			nForward = -1;
		}
		else
		{
			nOpenType = st.nBlackOpenType;
			nMyKing = st.U[15]&0xff;
			nKing = st.U[31]&0xff;
			bitSide = best&0xffff0000;
			tRow = 7;
			nSideBase = 0;
			nForward = 1;
		}
		
		// Once history holds any move, nOpenType becomes -1, which disables every opening-type
		// bonus below.
		if( history.nSize==1 )
		{
			iLastMoveEffected = nOpenType+2;
			if( AI_PARAM_AT > AI_PARAM_DF )
				iLastMoveEffected = nOpenType%2+10;
		}
		
		if( history.nSize > 0 )
			nOpenType = -1;

		int nKnightBonus = AI_PARAM_AT > AI_PARAM_DF?10:4;

		int res = getLastMoveDst();
		int lastDst = res >> 8 & 255;
		
		// target square: the enemy king, or in the end game the most advanced enemy pawn
		int deg = nKing>>4&0xf;
		int deg2 = nKing&0xf;

		if( bEndGame )
		{
			int iPawn = findAdvancedPawn( !bSide );
			if( iPawn >= 0 )
			{
				deg = st.U[iPawn]>>4&0xf;
				deg2 = st.U[iPawn]&0xf;
			}
		}

		int abv = 0;
		
		for( int i = 0; i < nAction; i++ )
		{
			int epos = moves[i]&0xffff;
			// A zero move is logged and left in moves with no score bits.
			if( epos == 0 )
			{
				Log.d("WJC3","Invalid move... AI_c:" + i + ":" + nAction + ":Depth=" + nDepth );
				continue;
			}
			int p0 = epos>>8;
			int p1 = epos&255;

			int Score;
			int iw3;
			// key1 is the slot within the side, 15 being the king.
			int key0 = board[p0]&0xff;
			int key1 = key0&0xf;

			// At the root, units outside errorMask score 0 and killer moves a fixed 301, skipping
			// all checks below.
			if( nDepth == 0 && ((1<<key0)&errorMask) == 0 )
			{
				Score = 0;			iw3 = 0;			
			}
			else 
			if( nDepth == 0 && ( epos == _killermove[nDepth][0] || epos == _killermove[nDepth][1] ) )
			{
				Score = 300+1;			iw3 = 0;			
			}
			else
			{
			// king safe check
			if( key1==15 && !isSafeMove( bSide, p0, p1 ) )
			{
				// The bare move sorts lowest and is not counted in abv.
				moves[i] = epos;
				continue;
			}
			// king-pin check
			if( nDepth <= 1 && key1 < 15 && isPinMove( !bSide, key0, p0, p1, nMyKing ) )
			{
				moves[i] = epos;
				continue;
			}
			boolean bFirstMove = (((st.nMoveCount[key0])==0));
			
			int p0t = board[p0]&0xf00;
			
			int depp = p0>>4;
			int dep2 = p0&0xf;
			int depe = p1>>4;
			int depf = p1&0xf;
			boolean is_center = depe >= 2 && depe <= 5 && depf >= 2 && depf <= 5;
			
			// iw0 is the high-nibble change; iw1 and iw2 are the destination's distances from the
			// target square per nibble.
			int iw0 = Math.abs(depp-depe);
			int iw1 = Math.abs(depe-deg);
			int iw2 = Math.abs(depf-deg2);
			int nStep = 5;
			int nGain;

			// Check bonuses are sought only at the root outside the end game or deeper than
			// AVG_DEPTH: 103 when the move opens an own line onto the enemy king, 102 when the
			// piece reaches the king from p1.
			if( (nDepth != 0 || bEndGame) && nDepth <= AVG_DEPTH )
				nGain = 0;
			else
			if( isPinMove( bSide, key0, p0, p1, nKing ) )
				nGain = 103;
			else
			if( key1 < 15 && verifyMove( p0t, p1, nKing ) )
				nGain = 102;
			else
				nGain = 0;

			if( nGain == 0 )
			{
				int key01 = board[p1];

				if( (p0t&0x0700) == 1536 )
				{
					// en passant capture
					if( key01 == 0 && iw0 != 0 )
					{
						// The victim sits on the destination's high nibble and the source's low
						// nibble.
						key01 = board[(p1&0xf0) | (p0&0xf)];
					}
					
					// This can leave nGain negative, and the score is then clamped to 0.
					if( bFirstMove && key01 != 0 )
						nGain -= 20;
				}

				// A unit other than the last affected one taking something no more valuable onto
				// an unsafe square gets 21 + max(-20, 2*victim - attacker), otherwise 60 + max(0,
				// victim - attacker). Priorities 3 and 5 give 22 against 60.
				if( key01 != 0  )
				{
					int p00 = st.getPriority((key01>>8)&7);
					int p01 = st.getPriority((p0t>>8)&7);
					if( key0 != iLastMoveEffected && p00 <= p01 && !isSafePosition( bSide, p1 ) )
						nGain += 21 + Math.max( -20, (p00*2) - p01 );
					else
						nGain += 60 + Math.max( 0, p00 - p01 );
				}

				if( bEndGame )
					if( nGain > 0 )
						nGain += 50;
			}

			iw3 = 15-(iw1+iw2);

			// Quiet moves start at 250 when made by the last affected unit or onto a square the
			// bitSide units also reach, else 101.
			if( nGain == 0 && iLastMoveEffected >= 0 )
			{
				Score = 250;
				if( key0 != iLastMoveEffected && (moveLine[p1]&bitSide)==0 )
					Score = 101;
			}
			else
				Score = 101;

			Score += 10;

			// After move 20 - AI_PARAM_MT, never-moved units earn AI_PARAM_MT on quiet moves.
			if( nGain == 0 && nCurrentMove > 20-AI_PARAM_MT )
			if( st.nMoveCount[key0] == 0 )
			{
				Score += AI_PARAM_MT;
			}

			if( nGain == 0 )
			{
				switch( p0t&0x0700 )
				{
				case 256:
					// castling: count unmoved pawns in front of the king's new side
					if( iw0 == 2 )
					{
						// nStep 5 checks slots 5-7 for a move toward a higher high nibble, 0
						// checks 0-2; each unmoved live one adds 1 to the flat 20.
						if( depe <= depp )
							nStep = 0;
						for( int k = 0; k < 3; k++, nStep++ )
						{
							int id = nSideBase + nStep;
							if( st.U[id] < 0x08000000 && st.nMoveCount[id] == 0 )
								Score++;
						}
						Score += 20;
					}
					if( st.nMoveCount[key0] == 1 && depp == 1 && depe == 2 )
						Score += 2;
					if( bEndGame )
						Score += 4;
					break;
				case 512:
					// A queen on an unsafe square earns 50 for moving, 1 more onto a safe one;
					// closeness uses the smaller of the axis distance and getDiagonalLength.
					if( !isSafePosition( bSide, p0 ) )
					{
						Score += 50;
						if( isSafePosition( bSide, p1 ) )
							Score++;
					}
					iw3 = 15 - Math.min( Math.min( iw1, iw2 ), getDiagonalLength( iw1, iw2 ) );
					break;
				case 768:
					if( st.nMoveCount[nSideBase+15] == 0 )
						Score -= 10;
					if( bEndGame )
						Score += 4;
					iw3 = 15 - Math.min( iw1, iw2 );
					break;
				case 1024:
					if( bFirstMove )
						Score += 4;
					Score += 3;
					break;
				case 1280:
					if( bFirstMove )
					{
						Score += nKnightBonus;
						if( nOpenType == 0 && key1 == 10 )
							Score += 15;
						if( nOpenType == 1 && key1 == 11 )
							Score += 15;
					}
					Score += is_center ? 3 : 1;
					// A destination a knight's jump from the enemy king sets exactly 251, dropping
					// earlier bonuses.
					if( isKingPinPosition( p0t, p1, nKing ) )
						Score = 251;
					break;
				case 1536:
					if( bFirstMove && (depp == 3 || depp == 4) )
					{
						Score += 7;
						if( key1 == 3 && nOpenType == 3 )
							Score += 5;
						if( nOpenType == 2 && key1 == 4 )
							Score += 5;
						if( board[p1+nForward] != 0 )
							Score += 2;
					}
					// Other high nibbles add 2 instead of 5. With the own king moved and outside
					// the end game, a pawn within two high nibbles of it is reset to 101.
					if( depp != 3 && depp != 4 )
						nStep = 2;
					Score += nStep;
					if( !bEndGame && st.nMoveCount[nSideBase+15] > 0 && Math.abs( depp - (nMyKing>>4) ) <= 2 )
						Score = 101;
					if( !isSafePosition( bSide, p1 ) && isPawnBackuped( bSide, p1 ) )
						Score++;
					// promotion try
					if( bEndGame && dep2 != depf )
					{
						// Reaching the edge scores 400; otherwise 100 less the remaining distance,
						// so 3 steps left adds 97.
						if( depf == tRow )
							Score = 400;
						else
						{
							Score += 100;
							Score -= Math.abs( depf - tRow );
						}
					}
					iw3 = 10 - Math.abs( depf - tRow );
					break;
				}
			}

			// A check at 102 on the 101 base ends at 101 + 10 + 102 + 100 = 313.
			if( nGain > 0 )
				Score += nGain + 100;

			if( Score < 0 || nGain < 0 )
				Score = 0;

			// Quiet moves by other units equal to res, or starting at its bits 8-15, are capped at
			// KillerMove + 1.
			if( nGain == 0 && iLastMoveEffected != key0 && (epos == res || p0 == lastDst) )
				Score = Math.min( KillerMove+1, Score );

			if( Score > KillerMove && (epos == _killermove[nDepth][0] || epos == _killermove[nDepth][1]) )
			{
				Score += 50;
			}
			}

			if( Score > KillerMove )
			{
				abv++;
			}

			// iw3 stays within 1-15 on every path, and any Score below 2048 keeps the key
			// non-negative.
			moves[i] = Score << 20 | iw3 << 16 | epos;
		}
		qksort( moves, 0, nAction-1 );
		return abv;
	}
	
	/**
	 * anPawn indices 0-4 pick types 512-1536; only bits 8-10 of the unit's word change, the board
	 * entry is rebuilt and the new type returned.
	 */
	int upgradeLastPawn( int iNewPawn )
	{
		int anPawn[] = {512,768,1024,1280,1536};
		
		int iLastMove = getLastMove();
		
		int pawnID = board[iLastMove]&0xff;
			
		st.U[pawnID] = (st.U[pawnID] & 0xfffff8ff)|anPawn[iNewPawn];
		board[iLastMove] = pawnID|(st.U[pawnID]&0xff00);
			
		return anPawn[iNewPawn];
	}
	
	/**
	 * key0 is saved before any promotion, so history keeps the pawn's original type bits for
	 * popMove to restore.
	 */
	@Override
	int pushMove( int p0, int p1 )
	{
		int key0 = board[p0];
		int key1 = board[p1];
		
		// Clearing p0 before writing p1 keeps a same-square move a no-op on board.
		board[p0] = 0;
		board[p1] = key0;
		int nType = key0&0x0700;
		int unitID = key0&0xff;
		
		if( key1 > 0 )
		{
			st._getUnit(key1&0xff);
		}
		else if( p0 != p1 )
		{
		// en passant
		if( nType == 1536 && (p0&0xf0) != (p1&0xf0) )
		{
			// The victim's ID goes to st._getUnit and key1 is stored negated so popMove can tell
			// en passant apart.
			key1 = (p0&0xf)|(p1&0xf0);
			key1 = board[key1];
			board[(p0&0xf)|(p1&0xf0)] = 0;
			st._getUnit(key1&0xff);
			key1 = -key1;
			_AdditionalBitKey = moveLine[(p0&0xf)|(p1&0xf0)];
		}
		else
		if( nType == 256 )
		{
			int p0t = p0>>4;
			int p1t = p1>>4;
			
			// castling: move the rook as well
			if( p1t - p0t == 2 || p0t - p1t ==2 )
			{
				// The rook goes from high nibble 7 to 5 when the king lands above 5, else from 0
				// to 3, on the king's low nibble: king 0x40 to 0x60 moves it 0x70 to 0x50.
				if( unitID >= 16 )
					st.bWhiteCastling = true;
				else
					st.bBlackCastling = true;				
				
				int np0 = (p1t>5)?(0x7<<4):0;
				int np1 = (p1t>5)?(0x5<<4):(0x3<<4);
				
				np0 |= p1&0xf;
				np1 |= p1&0xf;
				
				int key2 = board[np0]&0xff;
				board[np1] = board[np0];
				board[np0] = 0;
								
				st.U[key2] = (st.U[key2]&0xffffff00)|(np1);
				_AdditionalBitKey = moveLine[np1];
				_AdditionalRemovePosition = np0;
			}
		}
		}

		if( p0 != p1 )
			st.updatePositionBonus(unitID, p0, p1);
		
		// Without typePromote, bLastMovedPawnUpgrade is raised and the type is left unchanged.
		if( nType == 1536 )
		{
			int nLoc = p1&0xf;
			
			if( nLoc == 0 || nLoc == 7 )
			{
				if( typePromote != 0 )
				{
					st.U[unitID] = (st.U[unitID] & 0xfffff8ff)|typePromote;
					board[p1] = (st.U[unitID]&0xff00)|unitID;
				}
				else
					bLastMovedPawnUpgrade = true;
			}
		}
		
		// Bit 16 marks the unit as moved.
		st.U[unitID] = (st.U[unitID] & 0xffffff00)|p1|0x00010000;
		st.nMoveCount[unitID]++;

		history.push( p0, key0, p1, key1, Arrays.hashCode( st.U ) );
		if( nType == 1536 )
			history.setMarked();
		
		return 0;
	}
	
	/**
	 * False only on empty history; a same-square entry is popped without touching board or units.
	 */
	@Override
	boolean popMove()
	{
		if( history.isEmpty() )
			return false;
		
		_action item = history.pop();
		
		if( item.sp == item.dp )
			return true;
		
		board[item.sp] = item.sv;

		if( item.dv < 0 )
		{
			// undo en passant
			item.dv = -item.dv;
			// Making dv positive here lets the revive step below restore the en passant victim as
			// well.
			board[item.sp&0xf|item.dp&0xf0] = item.dv;
			board[item.dp] = 0;
		}
		else
			board[item.dp] = item.dv;
		
		if( item.dv > 0 )
		{
			st.revive( item.dv&0xff );
		}
		
		int nUnit = item.sv&0xff;
		
		// The word is rebuilt from the saved board entry with location sp and the moved flag. Bits
		// 16-23 are cleared once the move count is back to zero.
		st.U[nUnit] = (item.sv&0xff00)|item.sp|0x01010000;
		
		st.updatePositionBonus(nUnit, item.dp, item.sp);
		
		if( --st.nMoveCount[nUnit] == 0 )
			st.U[nUnit] &= 0xff00ffff;
		
		// The rook squares are recomputed from the king's move as in pushMove and the rook is
		// moved back.
		if( (item.sv&0x700) == 256 )
		{
			int p0 = item.sp>>4;
			int p1 = item.dp>>4;
			
			// undo castling: put the rook back
			if( p1 - p0 == 2 || p0 - p1 ==2 )
			{
				if( nUnit >= 16 )
					st.bWhiteCastling = false;
				else
					st.bBlackCastling = false;
				
				int np0 = (p1>5)?(0x7<<4):0;
				int np1 = (p1>5)?(0x5<<4):(0x3<<4);
				
				np0 |= item.dp&0xf;
				np1 |= item.dp&0xf;
				
				int key2 = board[np1]&0xff;
				board[np0] = board[np1];
				board[np1] = 0;
				
				st.U[key2] = (st.U[key2]&0xffffff00)|(np0);
			}
		}
		
		return true;
	}
	
	/**
	 * Fills tmpmove and refreshes moveLine, groundZero and bitLockOn for unitID. bMoveMode resets
	 * the buffer first. Returns the number of moves added.
	 */
	@Override
	int findMoveList( int unitID, boolean bMoveMode )
	{
		int unit = st.U[unitID];
		if( unit >= 0x08000000 )
			return 0;
		
		// Without move mode, entries append after the existing ones and only they are counted.
		if( bMoveMode )
		{
			getState();
			nCount = 0;
			tmpmove = move;
		}
		
		boolean bSide = unitID >= 16;
		
		// The generators read these context fields, so they are set before dispatch; each entry is
		// src<<8 | dst.
		_iSrc = unitID;
		_bitSrc = 1<<unitID;
		bitLockOn[unitID] = 0;
		int nRow = (unit&0xf0)>>4;
		int nCol = unit&0xf;
		_SideKey = unit&0x0800;
		int iScrPos = unit&0xff;
		
		_SrcLoc = iScrPos<<8;
		
		int nLastCount = nCount;
		
		boolean nFirstMove = st.nMoveCount[unitID] == 0;
		
		moveLine[iScrPos] |= _bitSrc;
		
		// call different kind of algorithm
		switch( unit&0x0700 )
		{
			case 256: get_king_move( bSide, nRow, nCol, nFirstMove ); break;
			case 512: get_queen_move( nRow, nCol, iScrPos ); break;
			case 768: get_rook_move( nRow, nCol, iScrPos ); break;
			case 1024: get_bishop_move( nRow, nCol, iScrPos ); break;
			case 1280: get_knight_move( nRow, nCol ); break;
			case 1536: get_pawn_move( bSide, nRow, nCol, nFirstMove ); break;
		}
		
		return nCount - nLastCount;
	}
	
	/**
	 * Castling needs an unmoved king on a safe square and an unmoved live slot 13 (higher) or 12
	 * (lower) with the passed squares empty and safe; the lower side also needs the third square
	 * empty.
	 */
	void get_king_move( boolean bSide, int nRow, int nCol, boolean bFirstMove )
	{
		if( nCol > 0 )
			addmove(nRow,nCol - 1 );
		if( (nCol > 0) && nRow < 7 )
			addmove(nRow + 1, nCol - 1);
		if( (nRow > 0) && nCol > 0 )
			addmove(nRow - 1, nCol - 1);
		if( nRow < 7 )
			addmove(nRow + 1, nCol );
		if( (nRow < 7) && nCol < 7 )
			addmove(nRow + 1, nCol + 1);
		if( nCol < 7 )
			addmove(nRow, nCol + 1);
		if( (nRow > 0) && nCol < 7 )
			addmove(nRow - 1, nCol + 1);
		if( (nRow > 0) )
			addmove(nRow - 1, nCol);

		boolean bCan = false;
		int nad = 0;

		if( bFirstMove && isSafePosition( bSide, nRow<<4|nCol ) )
		{
			nad = bSide?16:0;
			nad += 13;
			if( st.nMoveCount[nad] == 0 && st.U[nad] < 0x8000000 &&
				isEmptyAndSafe( bSide, nRow+1, nCol ) &&
			isEmptyAndSafe( bSide, nRow+2, nCol ))
			{
				addmove(nRow+2, nCol );
				isEmpty(nRow+3, nCol );
				bCan = true;
			}
			nad = bSide?16:0;
			nad += 12;
			if( st.nMoveCount[nad] == 0 && st.U[nad] < 0x8000000  &&
				isEmptyAndSafe( bSide, nRow-1, nCol ) &&
				 isEmptyAndSafe( bSide, nRow-2, nCol ) &&
				 isEmpty(nRow-3, nCol))
			{
				addmove(nRow-2, nCol );
				isEmpty(nRow-4, nCol );
				bCan = true;
			}
		}

		if( bSide )
			bWhiteCastling = bCan;
		else
			bBlackCastling = bCan;
	}
	
	/**
	 * Both checks always run, since &= does not short-circuit.
	 */
	boolean isEmptyAndSafe( boolean bSide, int nRow, int nCol )
	{
		boolean bIn = isEmpty( nRow, nCol );
		bIn &= isSafePosition( bSide, (nRow<<4)|nCol );
		
		return bIn;
	}
	
	void get_knight_move( int nRow, int nCol )
	{
		// near by wall
		if( nCol > 1 )
		{
			if( nRow > 0 )
				addmove( nRow - 1, nCol - 2 );
			if( nRow < 7 )
				addmove( nRow + 1, nCol - 2);
		}
		if( nCol < 6 )
		{
			if( nRow > 0 )
				addmove( nRow - 1, nCol + 2 );
			if( nRow < 7 )
				addmove( nRow + 1, nCol + 2 );
		}
		if( nRow < 6 )
		{
			if( nCol > 0 )
				addmove( nRow + 2, nCol - 1 );
			if( nCol < 7 )
				addmove( nRow + 2, nCol + 1 );
		}
		if( nRow > 1 )
		{
			if( nCol > 0 )
				addmove( nRow - 2, nCol - 1 );
			if( nCol < 7 )
				addmove( nRow - 2, nCol + 1 );
		}
	}
	
	/**
	 * With the low nibble 3 or 4 test in get_pawn_move, a pawn that moved once onto the last
	 * move's square has just made its two-step.
	 */
	boolean isThereEnpassant( int nRow, int nCol )
	{
		int nLoc = (nRow<<4)|nCol;
		moveLine[nLoc] |= _bitSrc;
		int ID = board[nLoc];
		return ID != 0 && ((ID&0x700) == 1536) && st.nMoveCount[ID&0xff] == 1 && nLoc == getLastMove();
	}

	/**
	 * Marks the square in moveLine and groundZero even when empty; an enemy occupant also sets its
	 * bit in the source unit's bitLockOn.
	 */
	boolean isThereEnemy( boolean bSide, int nRow, int nCol )
	{
		int nLoc = (nRow<<4)|nCol;
		moveLine[nLoc] |= _bitSrc;
		groundZero[nLoc] |= _bitSrc;
		int ID = board[nLoc];
		if( ID != 0  && ((ID&0x800) != _SideKey) )
		{
			bitLockOn[_iSrc] |= (1<<(ID&0xff));
			return true;
		}
		
		return false;
	}

	/**
	 * Priority of an occupant on the other side of the ID split at 16, else 0.
	 */
	int checkEnemy( boolean bSide, int nLoc )
	{
		int ID = board[nLoc];
		if( ID == 0 )
			return 0;
		if( bSide != ((ID&0xff) >= 16) )
			return st.getPriority((board[nLoc]&0x0700)>>8);
		return 0;
	}
			
	/**
	 * Refuses own-occupied squares and returns true only for empty ones; groundZero is not marked.
	 */
	boolean addmoveonly( int nRow, int nCol )
	{
		int nLoc = (nRow<<4)|nCol;
		int ID = board[nLoc];
		boolean bEmpty = ID == 0;
		
		moveLine[nLoc] |= _bitSrc;

		if( !bEmpty )
		{
			if( ((ID&0x800)) == _SideKey )
			{
				return false;
			}
		}
		
		tmpmove[nCount++] = nLoc | _SrcLoc;
		return bEmpty;
	}

	/**
	 * Shape-only reach test ignoring blockers; kings, pawns and equal squares give false.
	 */
	boolean isKingPinPosition( int unit, int nMoveSrc, int nMoveDst )
	{
		if( nMoveSrc == nMoveDst ) return false;
		
		int dst = nMoveDst&0xf;
		int depe = nMoveSrc&0xf;
		
		int x = Math.abs((nMoveDst>>4)-(nMoveSrc>>4));
		int y = Math.abs(dst-depe);
		
		int key1 = (unit&0x0700);
		
		switch( key1 )
		  {
		  	case 1024:
		  		return x==y;
		  	case 768:
		  		return x==0 || y==0;
		  	case 512:
		  		return (x==y) || (x==0 || y==0);
		  	case 1280:
		  		return ((x+y) == 3 && Math.abs(x-y) == 1);
		  }
		  
		  return false;
	}
	
	/**
	 * A pawn with side bit from 0x35 to 0x44 passes: x = 1, y = 1 and 4 < 5. Unknown types give
	 * true.
	 */
	@Override
	boolean verifyMove( int iNbrType, int nMoveSrc,  int nMoveDst )
	{
		if( nMoveSrc == nMoveDst ) return false;
		
		int dst = nMoveDst&0xf;
		int depe = nMoveSrc&0xf;
		
		int x = Math.abs((nMoveDst>>4)-(nMoveSrc>>4));
		int y = Math.abs(dst-depe);
		
		int key1 = (iNbrType&0x0700);
		
		switch( key1 )
		  {
		  	case 1024:
		  		return x==y && verifyLineMove(nMoveSrc, nMoveDst);
		  	case 768:
		  		return (x==0 || y==0) && verifyLineMove(nMoveSrc, nMoveDst);
		  	case 512:
		  		return ((x==y) || (x==0 || y==0)) && verifyLineMove(nMoveSrc, nMoveDst);
		  	case 256:
		  		return x<=1&&y<=1;
		  	case 1280:
		  		return (x+y) == 3 && Math.abs(x-y) == 1;
		  		
		  	case 1536:
		  		return (x==1&&y==1&&(iNbrType >= 2048?dst<depe:depe<dst));
		  }
		  
		  return true;
	}

	/**
	 * The step joins ±1 and ±0x10, so diagonals move ±15 or ±17; callers must check line shape
	 * first, since off a line the walk never meets the destination.
	 */
	boolean verifyLineMove( int nMoveSrc, int nMoveDst )
	  {
	    int depe = nMoveSrc&0xf;
	    int dst = nMoveDst&0xf;
	    
	    int d0 = depe<dst?1:0;
	    int dd = depe>dst?-1:d0;

	    int dw0 = (nMoveSrc&0xf0)<(nMoveDst&0xf0)?0x10:0;
	    int dd2 = (nMoveSrc&0xf0)>(nMoveDst&0xf0)?-0x10:dw0;
	    
	    int dpx = dd + dd2;

	    // walk the line until the first occupied square
	    while( nMoveSrc != nMoveDst )
	    {
	    	
	    	nMoveSrc += dpx;
	    	
	    	if( board[nMoveSrc] != 0 )
	    	{
	    		return nMoveSrc == nMoveDst;
	    	}
	    }

	    return true;
	  }
	
	/**
	 * Side-true pawns advance toward a lower low nibble; en passant applies at low nibble 3 for
	 * them and 4 for the other side.
	 */
	void get_pawn_move( boolean bOwner, int nRow, int nCol, boolean bFirstMove )
	{
		if( bOwner )
		{
				if( nCol > 0 )
				{
					if( isEmpty( nRow, nCol-1 ) )
						addmoveonly( nRow, nCol-1 );
					
					// capture
					if( (nRow > 0) && isThereEnemy( bOwner, nRow-1, nCol-1 ) )
						addmove( nRow-1, nCol-1 );
					if( (nRow < 7) && isThereEnemy( bOwner, nRow+1, nCol-1 ) )
						addmove( nRow+1, nCol-1 );
				}
				
				if( bFirstMove && isEmpty( nRow, nCol-1 ) && isEmpty( nRow, nCol-2 ))
				{
					addmoveonly( nRow, nCol-2 );
				}
				
				if( nCol == 3 )
				{
					if( nRow > 0 && isThereEnpassant( nRow-1, nCol ) )
						addmove( nRow-1, nCol-1 );
					if((nRow < 7) && isThereEnpassant( nRow+1, nCol ))
						addmove( nRow+1, nCol-1 );
				}
		}
		else
		{
				if( nCol < 7 )
				{
					if( isEmpty( nRow, nCol+1 ) )
						addmoveonly( nRow, nCol+1 );
					if( (nRow > 0) && isThereEnemy( bOwner, nRow-1, nCol+1 ) )
						addmove( nRow-1, nCol+1 );
					if( (nRow < 7) && isThereEnemy( bOwner, nRow+1, nCol+1 ) )
						addmove( nRow+1, nCol+1 );
				}
				
				if( bFirstMove && isEmpty( nRow, nCol+1 ) && isEmpty( nRow, nCol+2 ))
				{
					addmoveonly( nRow, nCol+2 );
				}
				
				if( nCol == 4 )
				{
					if( nRow > 0 && isThereEnpassant( nRow-1, nCol ) )
						addmove( nRow-1, nCol+1 );
					if((nRow < 7) && isThereEnpassant( nRow+1, nCol ))
						addmove( nRow+1, nCol+1 );
				}
			}		
	}
	
	/**
	 * Sums checkEnemy on the squares a pawn captures toward: -17 and +15 for bSide true, -15 and
	 * +17 for false. A true pawn at 0x11 checks 0x00 and 0x20.
	 */
	int countPawnLock( boolean bSide, int nLoc )
	{
		int lock = 0;
		if( bSide )
		{
			if( (nLoc&0xf) > 0 )
			{
				if( nLoc > 16 )
					lock += checkEnemy( bSide, nLoc-17 );
				if( nLoc < 112 )
					lock += checkEnemy( bSide, nLoc+15 );
			}
		}
		else
		{
			if( (nLoc&0xf) < 7 )
			{
				if( nLoc > 15 )
					lock += checkEnemy( bSide, nLoc-15 );
				if( nLoc < 112 )
					lock += checkEnemy( bSide, nLoc+17 );
			}
		}
		
		return lock;
	}
	
	/**
	 * Walks offsets -1, +1, +16 and -16, the counters stopping at the edge and addmove returning
	 * false ending a direction.
	 */
	void get_rook_move( int nRow, int nCol, int nLoc )
	{
		int nRow2 = nLoc;
		int nCol3 = nCol;
		
		while( nCol3 > 0 )
		{
			nCol3--;
			nRow2--;
			
			if( !addmove( nRow2 ) )
				break;
		}
		int nRow3 = nLoc;
		int nCol4 = nCol;

		while( nCol4 < 7 )
		{
			nCol4++;
			nRow3++;
			
			if( !addmove( nRow3))
				break;
		}
				
		int nRow4 = nLoc;
		int nRow5 = nRow;
		
		while( nRow5 < 7 )
		{
			nRow5++;
			nRow4+=16;
			
			if( !addmove( nRow4 ) )
				break;
		}
				
		int nLoc3 = nLoc;
		nRow2 = nRow;

		while( nRow2 > 0 )
		{
			nRow2--;
			nLoc3-=16;
			
			if( !addmove( nLoc3 ) )
				break;
		}
	}
	
	/**
	 * From 0x23 the -17 walk takes at most min(2, 3) = 2 steps: 0x12, then 0x01.
	 */
	void get_bishop_move( int nRow, int nCol, int nLoc )
	{
		if( nRow > 0 )
		{
			int nRowa = Math.min(nRow, nCol);
			int nLocX = nLoc;
			
			while( nRowa > 0 )
			{
				nRowa--;
				nLocX = nLocX - 17;
				
				if( !addmove(nLocX) )
					break;
			}
			
			nRowa = Math.min(nRow, (7 - nCol));
			nLocX = nLoc;
			
			while( nRowa > 0 )
			{
				nRowa--;
				nLocX = nLocX - 15;
				
				if( !addmove(nLocX) )
					break;
			}
		}		

		if( nRow < 7 )
		{
			int nRow2 = 7 - nRow;
			int nCol2 = nCol;
			int nLoc4 = nLoc;
			
			nRow2 = Math.min(nRow2, nCol2);
			
			while( nRow2 > 0 )
			{
				nLoc4 = nLoc4 + 15;
				
				if( !addmove(nLoc4) )
					break;
				nRow2--;
			}
			
			nRow2 = 7 - nRow;
			nLoc4 = nLoc;

			nRow2 = Math.min(nRow2, (7 - nCol2));
			
			while( nRow2 > 0 )
			{
				nLoc4 = nLoc4 + 17;
				
				if( !addmove(nLoc4) )
					break;
				nRow2--;
			}
		}
	}

	void get_queen_move( int nRow, int nCol, int nLoc )
	{
		get_rook_move( nRow, nCol, nLoc );
		get_bishop_move( nRow, nCol, nLoc );
	}
	
	void _linemove( int nRow, int nCol, int nRowa, int nCola )
	{
		_linemove(nRow,nCol,nRowa,nCola, true);
	}
	
	/**
	 * With bRepeat false, only one step is tried.
	 */
	void _linemove( int nRow, int nCol, int nRowa, int nCola, boolean bRepeat )
	{
		// These bounds keep the next step within 0-7: from row 6 with step 1, one move to 7 is
		// made, then the loop ends.
		while( nRow >= (-nRowa) && nRow <= (7-nRowa) )
		{
			if( nCol >= (-nCola) && nCol <= (7-nCola) )
			{
				nRow += nRowa;
				nCol += nCola;
				
				if( !addmove( nRow, nCol ) || !bRepeat )
					break;
			}
			else
				break;
		}
	}

	/**
	 * Changes only board and restores both squares before returning 0.
	 */
	@Override
	int isAttackMove( boolean bSide, int unit, int nMoveSrc, int nMoveDst )
	{
		int unitID = bSide ? 0 : 16;
		
		// play the move temporarily
		int key1 = board[nMoveDst];
		board[nMoveDst] = board[nMoveSrc];
		board[nMoveSrc] = 0;
		
		for( int i = 0; i < 16; i++, unitID++ )
		{
			int nLoc = st.U[unitID]&0xff;
			if( st.U[unitID] < 0x08000000 )
				verifyMove( unit, nMoveDst, nLoc );
		}
		
		board[nMoveSrc] = board[nMoveDst];
		board[nMoveDst] = key1;
		return 0;
	}

	/**
	 * True when a line piece of bSide's half (16-31 for true) covering nMoveSrc, not on nMoveDst,
	 * would reach iKing once the mover leaves. The mask drops slots 10, 11 and 15 of each half and
	 * clears bit 31, so bitEnemy > 0 holds whenever a bit remains.
	 */
	@Override
	boolean isPinMove( boolean bSide, int unitID, int nMoveSrc, int nMoveDst, int iKing )
	{
		// pieces whose lines pass the source square, without the moving piece itself
		int bits = moveLine[nMoveSrc] & ~(1<<unitID) & 0x73ff73ff;
		int bitEnemy;
		int enemyID;
		
		if( bSide )
		{
			bitEnemy = bits & 0xffff0000;
			enemyID = 16;
		}
		else
		{
			bitEnemy = bits & 0xffff;
			enemyID = 0;
		}
		
		if( bitEnemy > 0 )
		{
			for( int i = 0; i < 16; i++, enemyID++ )
			{
				if( ((1<<enemyID)&bitEnemy) != 0 && (st.U[enemyID]&0xff) != nMoveDst
						&& verifyMovePath( st.U[enemyID]&0x700, st.U[enemyID]&0xff, iKing, nMoveSrc, nMoveDst ) )
					return true;
			}
		}
		return false;
	}

	@Override
	boolean verifyMovePath( int unit, int nFrom, int nTo, int nPinned, int nBlock )
	{
		int depe = nFrom&0xf;
		int dst = nTo&0xf;
		
		int x = Math.abs((nTo>>4)-(nFrom>>4));
		int y = Math.abs(dst-depe);
		
		switch( unit&0x0700 )
		{
			case 512:
				return ((x==y) || (x==0 || y==0)) && verifyLineMovePath( nFrom, nTo, nPinned, nBlock );
			case 768:
				return (x==0 || y==0) && verifyLineMovePath( nFrom, nTo, nPinned, nBlock );
			case 1024:
				return x==y && verifyLineMovePath( nFrom, nTo, nPinned, nBlock );
		}
		
		return false;
	}

	// true if the line from nFrom to nTo is blocked only by the piece on nPinned
	boolean verifyLineMovePath( int nFrom, int nTo, int nPinned, int nBlock )
	{
		// nBlock counts as occupied even when empty, and nPinned is passed over once seen. Rook
		// 0x00, king 0x04, mover 0x02 to 0x12: 0x02 sets bPinned, 0x03 is empty, 0x04 returns
		// true.
		int depe = nFrom&0xf;
		int dst = nTo&0xf;
		
		int d0 = depe<dst?1:0;
		int dd = depe>dst?-1:d0;

		int dw0 = (nFrom&0xf0)<(nTo&0xf0)?0x10:0;
		int dd2 = (nFrom&0xf0)>(nTo&0xf0)?-0x10:dw0;
		
		int dpx = dd + dd2;
		
		boolean bPinned = false;
		
		while( nFrom != nTo )
		{
			nFrom += dpx;
			
			if( board[nFrom] == 0 && nFrom != nBlock )
				continue;
			
			if( nFrom == nPinned )
			{
				bPinned = true;
				continue;
			}
			
			if( nFrom == nTo )
				return bPinned;
			
			return false;
		}
		
		return bPinned;
	}

	/**
	 * Adds 0x00200000 for en passant, 0x00800000 for promotion (bits 16-18 become 0x00020000 when
	 * typePromote is set), and 0x00300000 or 0x00400000 for castling toward a higher or lower high
	 * nibble.
	 */
	@Override
	int attachInfo( int info )
	{
		info = super.attachInfo(info);
		
		int nSrc = info>>8&255;
		int nDst = info&255;
		int nKind = board[nSrc]&0xff00;
		int nDstCol = nDst&0x000f;
		int nType = board[nSrc]&0x700;
		
		int m0;
		
		switch( nType )
		{
		case 1536:
			// en passant
			if( (nSrc&0xf0) != (nDst&0xf0) && (board[nDst]) == 0 )
			{
				info |= 0x00200000;
			}

			if( nDstCol == 0 || nDstCol == 7)
			{
				info|= 0x800000;//promotion
				if( typePromote != 0 )
					info = (info&0xfff8ffff)|0x00020000;
			}
			return info;
		case 256:
			// castling direction
			m0 = (nDst&0xf0)-(nSrc&0xf0);
			if( Math.abs( m0 ) == 0x20 )
				info |= m0 > 0 ? 0x00300000 : 0x00400000;
			break;
		}
	    
	    // Pawns returned early; for other pieces, another live unit of the same kind reaching nDst
	    // sets 0x04000000 from a different high nibble, 0x08000000 from the same one.
	    int nSrcRow = nSrc>>4&0x0f;
	    int nSrcCol = nSrc&0x0f;
	    
	    // another piece of the same kind can reach the destination
	    for( int i = 0; i < 32; i++ )
	    {
	    	if( st.U[i] >= 0x08000000 )
	    		continue;
			// nKind holds both type and side bits.
			if( (st.U[i]&0xff00) != nKind )
	    		continue;
	    	
	    	int nLoc = st.U[i]&0xff;
	    	if( nLoc == nSrc )
	    		continue;
	    	
	    	if( verifyMove( nKind, nLoc, nDst ) )
	    	{
	    		int nOtherRow = nLoc>>4&0x0f;
	    		int nOtherCol = nLoc&0x0f;
	    		
	    		if( nOtherRow != nSrcRow )
	    			info |= 0x04000000;
	    		
	    		if( nOtherRow == nSrcRow && nOtherCol != nSrcCol )
	    			info |= 0x08000000;
	    	}
	    }
		
		return info;
	}
	
	/**
	 * For the non-negative distances heuristic passes this is |dx - dy|: 3 and 5 give 2.
	 */
	int getDiagonalLength( int dx, int dy )
	{
		int nSum = Math.abs( dx + dy );
		int nDiff = Math.abs( dx - dy );
		
		return nSum > nDiff ? nDiff : nSum;
	}
}
