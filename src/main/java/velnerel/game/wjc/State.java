/*
 * Keeps the board as 32 packed unit words with per-unit runtime values, running side scores and
 * unit counts, and leaves rules, drawing and coordinate mapping to subclasses. Slots 0-15 are
 * black and 16-31 white, and slots 15 and 31 are read as the kings. Each word holds its square as
 * x<<4|y in the low byte, the type in bits 8-10 and status flags from bit 24 up. Side scores are
 * sums of RTValue, so RTValue is rebuilt before totals are summed, and captures or revivals then
 * adjust the totals through updateScore.
 */
package velnerel.game.wjc;

import java.util.Arrays;

import velnerel.lib.Image;
import velnerel.lib.MSR;

public abstract class State
{
	int[] U = new int[32];				// unit info
	int[] RTValue = new int[32];
	int[] nMoveCount = new int[32];
	int[] nMobilityScore = new int[32];
	/**
	 * Row 0 counts black and row 1 white alive units by type, with type t kept at column t-2.
	 */
	int[][] infoUnit = new int[2][6];
	int[][] kingmovePos = new int[2][8];
	/**
	 * RT_HEAVY is the lowest priority that earns the extra point in recalcRTValue; WIDTH and
	 * HEIGHT are the largest cell index per axis.
	 */
	int BASESCORE = 0, WIDTH, HEIGHT, RT_HEAVY;
	
	static final int MOTION_TIME = 150;	
	boolean bReverseMode = false;
	int nNormalBlackScore, nNormalWhiteScore;

	/**
	 * Writers keep U&0xffffff and OR in one flag. UT_DEAD or any higher flag makes the word at
	 * least UT_DEAD, and that is the dead test used throughout.
	 */
	final static int UT_NORMAL=0x01000000;
	final static int UT_STAKE=0x02000000;
	final static int UT_SELECT=0x04000000;
	final static int UT_MOVED=0x010000;
	final static int UT_DEAD=0x08000000;
	final static int UT_CANGO=0x10000000;
	final static int UT_CANTGO=0x20000000;
	final static int UT_HIDE=0x40000000;

	/**
	 * The move kind uses bits 20-22 and the check state the top four bits, above the target and
	 * source squares in bits 0-15.
	 */
	final static int MV_CHECK=0x10000000;
	final static int MV_UNCHECK=0x20000000;
	final static int MV_CAPTURE=0x0100000;
	final static int MV_ENPASSANT=0x0200000;
	final static int MV_KINGCASTLE=0x0300000;
	final static int MV_QUEENCASTLE=0x0400000;
	final static int MV_PROMOTE=0x0800000;
	final static int MV_AMBIGUOUS_FILE=0x04000000;
	final static int MV_AMBIGUOUS_RANK=0x08000000;
	final static int MV_CHECKMATE=0x30000000;

	int nSelected;
	int nWhiteScore = 0, nBlackScore = 0;
	int nBlackLeftUnit, nWhiteLeftUnit;
	boolean bBlackCastling, bWhiteCastling;
	int nWhiteOpenType, nBlackOpenType, nScore;

	State()
	{
	}

	int getHash()
	{
		return Arrays.hashCode(U);
	}

	void updateInfo()
	{
		nNormalBlackScore=0;
		nNormalWhiteScore=0;
		updateInfo(false,infoUnit[0]);
		updateInfo(true,infoUnit[1]);
	}

	/**
	 * Kings (type 1) are skipped. The normal scores are added to, not reset, so the caller zeroes
	 * them first, as updateInfo() does.
	 */
	void updateInfo(boolean bColor, int[] nIndex)
	{
		int nOffset=bColor?16:0;
		int i;
		int nUtype;

		for(i=0;i<6;i++) nIndex[i]=0;
		for(i=0;i<16;i++){
			nUtype= (U[i+nOffset] & 0x0700) >>8;
			if( U[i+nOffset]<UT_DEAD && nUtype > 1 ){
				nIndex[nUtype-2]++;
				if(bColor)
					nNormalWhiteScore+=getPriorityByIndex(i+nOffset);
				else
					nNormalBlackScore+=getPriorityByIndex(i+nOffset);
			}
		}
	}

	void prepareImage(MSR chunkmovie) { }
	void releaseMemory() { }

	/**
	 * RTValue is rebuilt from the current U before the totals are summed, so U must already hold
	 * the starting layout.
	 */
	void reset(int wotype, int botype)
	{
		nWhiteOpenType = wotype;
		nBlackOpenType = botype;
		recalcRTValue();
		nBlackScore = recalcScore(false);
		nWhiteScore = recalcScore(true);

		for (int i = 0; i < 32; i++)
			nMoveCount[i] = 0;

		updateInfo();
		// recalcScore already set these from alive counts; here both are forced back to 16.
		nBlackLeftUnit = 16;
		nWhiteLeftUnit = 16;
	}

	void resetInfo()
	{
		recalcRTValue();
		nBlackScore = recalcScore(false);
		nWhiteScore = recalcScore(true);

		for (int i = 0; i < 32; i++)
			nMoveCount[i] = 0;

		bBlackCastling = bWhiteCastling = false;
	}

	int getSelectedType() { return ((U[nSelected]>>8)&0xff); }
	int getPosition(int index) { return U[index] & 0xff; }
	int getKingPos(boolean b) { return (b ? U[31] : U[15]) & 0xff; }
	int getFixedX(int nix) { 
		return bReverseMode ? WIDTH-nix : nix;
	}
	int getFixedY(int niy){ 
		return bReverseMode ? HEIGHT-niy : niy;
	}

	/**
	 * Each alive unit keeps its type, square and moved bit, and its status becomes UT_NORMAL,
	 * which drops selection and reachability marks.
	 */
	void laydownAll()
	{
		for (int i = 0; i < 32; i++) {
			if (U[i] < UT_DEAD)
				U[i] = (U[i] & 0xffffff) | UT_NORMAL;
		}
	}

	int getTotalActualMoves() {
		int total = 0;
		for (int i = 0; i < 32; i++) {
			total+=nMoveCount[i];
		}
		return total;
	}

	boolean canGet(int np)
	{
		for (int i = 0; i < 32; i++) {
			if( U[i]<UT_DEAD && (U[i]&0xff)==np)
				return true;
		}
		return false;
	}

	/**
	 * A square counts as free if no alive slot other than nu is on it, so a unit may stay on its
	 * own square.
	 */
	boolean canPlace(int nu, int nx, int ny)
	{
		int nextpos=(nx<<4)|ny;

		for (int i = 0; i < 32; i++) {
			if (i != nu) {
				if( U[i]<UT_DEAD && (U[i]&0xff) == nextpos)
					return false;
			}
		}
		return true;
	}

	/**
	 * An already dead slot returns 0 and leaves the scores unchanged.
	 */
	int _getUnit(int nudx)
	{
		if( U[nudx]<UT_DEAD){
			U[nudx]=(U[nudx]&0xffffff)|UT_DEAD;
			return updateScore(true, nudx);
		}
		return 0;
	}

	int _getIndex(int np)
	{
		for (int i = 0; i < 32; i++) {
			if (U[i] < UT_DEAD && (U[i] & 0xff) == np)
				return i;
		}
		return -1;
	}

	int _getType(int np)
	{
		for (int i = 0; i < 32; i++) {
			if (U[i] < UT_DEAD && (U[i] & 0xff) == np)
				return (U[i] >> 8) & 0xff;
		}
		return 0;
	}

	int countType(boolean bWhite, int t)
	{
		int bmin=bWhite ? 16 : 0;
		int nAll=0, nA;
		int i, type = t & 0x0700;

		for (i = 0, nA = bmin; i < 16; i++, nA++) {
			if( U[nA]<UT_DEAD && (U[nA] & 0x0700) == type) nAll++;
		}
		return nAll;
	}

	int countAlive(boolean bWhite)
	{
		int bmin=bWhite ? 16 : 0;
		int nAll=0, nA;
		int i;

		// Count Alive units
		for (i = 0, nA = bmin; i < 16; i++, nA++) {
			if( U[nA]<UT_DEAD)	nAll++;
		}
		return nAll;
	}

	int getRTValue(int a) { return RTValue[a]; }

	void recalcRTValue()
	{
		int i = 0;
		int np;

		for (i = 0; i < 32; i++) {
			RTValue[i] = getPriorityByIndex(i);
			if (U[i] >= UT_DEAD)
				RTValue[i] = 0;
			else {
				recalcPositionValue(i);
				if( i<16 )
					RTValue[i]=RTValue[i];
				else 
					RTValue[i]=RTValue[i];
			}
		}
		// Adds one to each alive unit whose priority is at least RT_HEAVY. With RT_HEAVY 3, a rook
		// that State_C values at 5<<8=1280 ends at 1281.
		for( i=0;i<32;i++){
			np=getPriorityByIndex(i);
			if( np>=RT_HEAVY && U[i]<UT_DEAD ) RTValue[i]++;
		} 
	}

	abstract int initialValue(int a);
	int getDP(int a) { return 0; }
	void recalcPositionValue(int a) { }

	/**
	 * Clears every status flag, UT_DEAD included, and adds back the slot's current RTValue, so
	 * that value must match the one removed at capture.
	 */
	void revive(int dp)
	{
		U[dp] = (U[dp] & 0xffffff) | UT_NORMAL;
		updateScore(false, dp);
	}
	boolean isKingDown(boolean b)
	{
		return (b && U[31] >= UT_DEAD) || (!b && U[15] >= UT_DEAD);
	}
	/**
	 * Own score minus the opponent's: white 40 and black 25 give 15 for white and -15 for black.
	 */
	int getScore(boolean bWhite)
	{
		int x = bWhite ? nWhiteScore : nBlackScore;

		return x - (bWhite ? nBlackScore : nWhiteScore);
	}
	/**
	 * This is the side's share of the combined normal score in thousandths. White 30 and black 10
	 * give 750 and 250, and it returns 500 when both are zero, which avoids dividing by zero.
	 */
	int getWeightScore(boolean bWhite) { 
		int nScore=nNormalWhiteScore+nNormalBlackScore;

		if( nScore==0) return 500;
		else {
			return bWhite ? nNormalWhiteScore*1000/nScore : nNormalBlackScore*1000/nScore;
		}
	}

	int getNormalScore(boolean bWhite) { return bWhite ? nNormalWhiteScore : nNormalBlackScore; }

	void recalcScore() 
	{
		recalcRTValue();
		nBlackScore = recalcScore(false); 
		nWhiteScore = recalcScore(true); 
	}

	int recalcScore(boolean bWhite) 
	{
		int bmin=bWhite ? 16 : 0;
		int bmax=bWhite ? 32 : 16;
		int nMin=0;
		int i, nScore = 0;

		for (i = bmin; i < bmax; i++) {
			if (U[i] < UT_DEAD) {
				nScore += RTValue[i];
				nMin++;
			}
		}
		if (bWhite) 
			nWhiteLeftUnit = nMin;
		else 
			nBlackLeftUnit = nMin;
		return nScore;
	}

	void updateBonus(int dp, int nBonus)
	{
		if (dp < 16) nBlackScore += nBonus;
		else nWhiteScore += nBonus;
	}

	void updateBonus(boolean bWhite, int nBonus)
	{
		if (bWhite) nWhiteScore += nBonus;
		else nBlackScore += nBonus;
	}

	abstract String getSideName(boolean bWhite);
	abstract String MoveToString(int nMove);
	abstract int getIX(float nx);
	abstract int getIY(float ny);
	abstract float getRealX(int nx);
	abstract float getRealY(int ny);
	abstract float getCellWidth();
	abstract float getCellHeight();

	String printName(int dp) { return "NULL"; }
	String getDisplayName(int index) { return "NULL"; }
	String printBitKey(int nBits){ return "NULL"; }

	abstract boolean updateMove(int nu, int ftl, boolean bIncluded);
	void updatePositionBonus(int nu, int nft, int nTo) { }
	int getPositionValue(int nu, int nft) { return 0; }
	int getKingImage(boolean bColor) { return 0; }
	Image getImage(int dp) { return null; }
	void resetType(int dp) { }
	void recalcScore(int i, boolean bWhite){  }
	int getValue(int nu){ return 0; }
	int getPriority(int nu){ return 0; }
	int getPriorityByIndex(int dp){ return 0; }
	int getBitCombo(int nu){ return 0; }

	// removes (bSub) or restores a unit's value and the side's unit count
	int updateScore(boolean bSub, int dp)
	{
		// The stored RTValue is used, so a capture and its reversal cancel only if RTValue stays
		// unchanged between them.
		int nValue=RTValue[dp];

		if (dp < 16) {
			if (bSub) {
				nBlackScore -= nValue;
				nBlackLeftUnit--;
			} else {
				nBlackScore += nValue;
				nBlackLeftUnit++;
			}
		} else if (bSub) {
			nWhiteScore -= nValue;
			nWhiteLeftUnit--;
		} else {
			nWhiteScore += nValue;
			nWhiteLeftUnit++;
		}
		return nValue;
	}

	int getMobileScore(boolean bColor){ return 0; }
}
