/*
 * Supplies the rules, scoring, labels and drawing for one board variant built on State. Each of 32
 * units lives in U as a packed int. Its low byte is its square, split into high and low nibble
 * coordinates. Bits 8–10 hold its piece type and bit 11 (UT_CHO) marks the second side. Units 0–15
 * form one side and 16–31 the other. reset lays both sides out from d_pos before calling the base
 * reset, and move ints carry source and destination squares in their low 16 bits. Images are
 * indexed by type plus side bit, so releaseMemory must be followed by prepareImage before getImage
 * returns anything.
 */
package velnerel.game.wjc;

import velnerel.lib.Image;
import velnerel.lib.MSR;

public class State_J extends State {

	static final int UT_KING=0x100;
	static final int UT_CASTLE=0x200;
	static final int UT_CANNON=0x300;
	static final int UT_KNIGHT=0x400;
	static final int UT_ELEPHANT=0x500;
	static final int UT_GUARD=0x600;
	static final int UT_PAWN=0x700;
	static final int UT_CHO=0x800;

	/**
	 * Indexed by piece type (U>>8&7): getValue reads nCoefficient and both priority getters read
	 * nCoefficient2; slot 0 has no type.
	 */
	static final int []nCoefficient={ 0, 1000, 130, 70, 50, 30, 30, 20};
	static final int []nCoefficient2={ 0, 500, 13, 7, 5, 3, 3, 2};
	static final Image []imgUnit=new Image[16];
	/**
	 * Start type and square for units 0–15 in the packed U layout, e.g. 0x703 is type 7 (UT_PAWN)
	 * on square 0x03; this order also fixes each unit's bit in the BIT_ masks and its label in
	 * name.
	 */
	static final int []d_pos={
		0x703, 0x723, 0x743, 0x763, 0x783,
		0x630, 0x650,
		0x520, 0x570,
		0x410, 0x460,
		0x312, 0x372,
		0x200, 0x280,
		0x141
	};
	/**
	 * One label per d_pos entry, chosen by printName with index&0x0F and prefixed with the side
	 * name.
	 */
	static String[] name={
		"\uc8781",
		"\uc8782",
		"\uc8783",
		"\uc8784",
		"\uc8785",

		"\uc0ac1",
		"\uc0ac2",

		"\uc0c11",
		"\uc0c12",

		"\ub9c81",
		"\ub9c82",

		"\ud3ec1",
		"\ud3ec2",

		"\ucc281",
		"\ucc282",

		"\uc655"
	};

	/**
	 * Row 0 serves units 0–15 and row 1 units 16–31; columns follow piece type 1–7.
	 */
	static String[][] name2={
		{ "", "\ud55c\uc655", "\ucc28", "\ud3ec", "\ub9c8", "\uc0c1", "\uc0ac", "\ubcd1" },
		{ "", "\ucd08\uc655", "\ucc28", "\ud3ec", "\ub9c8", "\uc0c1", "\uc0ac", "\uc878" }
	};
	/**
	 * Indexed by a move's 4-bit kind in MoveToString; slots 1–7 and 9–15 line up with the two
	 * sides' image slots, while 0 and 8 are empty.
	 */
	static String[] recordName={
	    "","\u6f22","\u8eca","\u5305","\u99ac",
	    "\u8c61","\u58eb","\u5175","",
		"\u695a","\u8eca","\u5305","\u99ac",
		"\u8c61","\u58eb","\u5352"
	};

	/**
	 * Each mask selects the units, by d_pos index, that hold one piece type, e.g. BIT_KNIGHT 0x600
	 * is bits 9 and 10 for units 9 and 10.
	 */
	static int BIT_PAWN=0x1f; //0,1,2,3,4
	static int BIT_GAURD=0x60;
	static int BIT_ELEPHANT=0x180;
	static int BIT_KNIGHT=0x600;
	static int BIT_CANNON=0x1800;
	static int BIT_CASTLE=0x6000;
    /**
     * Indexed by piece type: castles and cannons map to their own pair, guards and pawns to
     * castles, knights and elephants together, and every other type to 0.
     */
    static final int []bitCombo={0,0,BIT_CASTLE,BIT_CANNON,0,0,BIT_CASTLE|BIT_KNIGHT|BIT_ELEPHANT,BIT_CASTLE|BIT_KNIGHT|BIT_ELEPHANT};

	static String strCho;
    static String strHan;
	State_J() {

		WIDTH=8;
		HEIGHT=9;
		BASESCORE=72;
		RT_HEAVY=7;
		// These statics are reloaded from string resources by every construction.
		strCho=Misc.getString(R.string.st_cho);
		strHan=Misc.getString(R.string.st_han);

	}

	@Override
	String getDisplayName(int index) {
		// index/16 picks the side row; masking with 7 drops the 0x800 side bit, so only the type
		// picks the column.
		return name2[index/16][(U[index]>>8)&0x7];
	}

	@Override
	String getSideName(boolean bCho) {
		return bCho?strCho:strHan;
	}

	@Override
	String MoveToString(int nMove) {

		// Only the low 16 bits are compared, so a null move prints the turn-over text whatever
		// flag bits it carries.
		if((nMove&0xffff)==Ai.NULL_MOVE) return "&F8&"+ Misc.getString(R.string.board_turnover)+"&F16&";

		int src=(nMove>>8)&0xff,dst=nMove&0xff;
		int nKind=(nMove>>16)&0xf;
		// Kinds above 8 are wrapped in a size-10 marker and the rest in size 11, then the text
		// returns to 16.
		int size= nKind > 8 ?10:11;
		// Each square prints as low nibble plus one, mod 10, then high nibble plus one: square
		// 0x43 gives "45", and a low nibble of 9 gives the digit 0.
		String ret=Integer.toString(((src&0x0f)+1)%10)+ Integer.toString((src>>4)+1);
		ret+="&F"+size+"&"+recordName[nKind]+"&F16&"+Integer.toString(((dst&0x0f)+1)%10)+Integer.toString((dst>>4)+1);

		// Bits 20–22 equal to 1 mark a capture; bits 28–31 select the check suffix, and other
		// values add nothing.
		if((nMove&0x700000)==0x100000)
			ret+= Misc.getString(R.string.st_capture);

		switch(nMove&0xf0000000) {
			case 0x10000000:
				ret+= Misc.getString(R.string.st_check);break;
			case 0x30000000:
				ret+= Misc.getString(R.string.st_checkmate);break;
			case 0x20000000:
				ret+= Misc.getString(R.string.st_uncheck);break;
		}

		return ret;
	}

	@Override
	String printName(int index) {
		return (index<16?strHan:strCho)+name[index&0x0F];
	}

	@Override
	String printBitKey(int combo) {
		String ret=null;
		for(int i=0;i<32;i++) {
			if((1<<i&combo)==0) continue;
			// Each set bit is a unit index, and the labels are joined with commas; a zero combo
			// returns null, not an empty string.
			ret=((ret==null)?"":ret+",")+getDisplayName(i);
		}
		return ret;
	}

	@Override
	boolean canPlace(int index,int x,int y) {

		if(!super.canPlace(index,x,y)) return false;

		// Kings and guards need x 3–5 and a side band (y<=2 for units 0–15, y>=7 otherwise). Pawns
		// need y>=3 or y<=6 by side. Other types only need the base check.
		switch(U[index]&0x700) {
			case UT_KING:
			case UT_GUARD:
				if(x<3 || x>5) return false;
				if(index<16) return y<=2;
				else if(index>=16) return y>=7;
				break;
			case UT_PAWN:
				if(index<16) return y>=3;
				else if(index>=16) return y<=6;
				break;
		}

		return true;
	}

	@Override
	void prepareImage(MSR source) {

		// Chunks 0–6 fill slots 9–15 and chunks 7–13 fill slots 1–7, each at 75% scale. Slots 0
		// and 8 stay null, which matches getKingImage returning 9 or 1.
		for(int i=9,j=0;i<16;i++,j++)
			imgUnit[i]=source.loadChunkImage(j).zoom(0.75f,0.75f);
		for(int i=1,j=7;i<8;i++,j++)
			imgUnit[i]=source.loadChunkImage(j).zoom(0.75f,0.75f);
	}

	@Override
	void releaseMemory() {

		for(int i=0;i<imgUnit.length;i++) {
			if(imgUnit[i]!=null)
				imgUnit[i].release();
			// Every slot is nulled, so getImage yields null until prepareImage runs again.
			imgUnit[i]=null;
		}
	}

	/**
	 * Bits 8–15 of the argument pick the slot: the type plus the 0x800 side bit gives 1–7 or 9–15.
	 */
	@Override Image getImage(int index) { return imgUnit[(index>>8)&0xff]; }

	@Override
	int getPriorityByIndex(int index) {
		return nCoefficient2[(U[index]>>8)&7];
	}

	@Override
	int getPriority(int type) {
		return nCoefficient2[type];
	}

	@Override
	int getValue(int unit) {
		return nCoefficient[(U[unit]>>8)&7];
	}

	/**
	 * index holds the mover's square in bits 8–15 and the target square in the low byte; board
	 * cells hold a unit number in their low byte and its type in 0x700.
	 */
	void preGetUnit(Ai s,int index) {

		int t,dest;

		dest=index&0xff;
		if(s.board[dest]==0) return;
		t=s.board[(index>>8)&0xff]&0x700;

		// A cannon moving onto a cannon leaves the target's flags as they are.
		if(t==UT_CANNON && t==(s.board[dest]&0x700)) return ;

		// For a target unit below 0x8000000, bits 24–27 become 0x2000000 and the low 24 bits stay,
		// e.g. 0x1000F06 becomes 0x2000F06.
		if(U[t=s.board[dest]&0xff]<0x8000000)
			U[t]=(U[t]&0xffffff)|0x2000000;

	}

	/**
	 * Sums nMobilityScore over one side's units below 0x8000000. A castle with more than 4 adds a
	 * flat 4, a cannon with any adds 2, a guard adds its count, and other types add nothing;
	 * mobilities 5, 1 and 3 give 4+2+3=9.
	 */
	int _getMobileScore(boolean bCho) {

		int k;
		int nUnitEx=bCho?16:0,nMobility,nMobileScore=0;
		for(k=0;k<16;k++,nUnitEx++) {
			if(U[nUnitEx]<0x8000000) {
				nMobility=nMobilityScore[nUnitEx];
				switch(U[nUnitEx]&0x700) {
					case UT_CASTLE: //차
						if(nMobility>4) nMobileScore+=4;break;
					case UT_CANNON: //포
						if(nMobility>0) nMobileScore+=2;break;
					case UT_GUARD: //사
						nMobileScore+=nMobility;break;
				}
			}
		}
		return nMobileScore;
	}

	@Override
	void recalcPositionValue(int unit) {
		switch(U[unit]&0x700) {
			case UT_KNIGHT:RTValue[unit]=1360;break;
			// A castle scores 3664 when countType finds it alone on its side, otherwise 3328;
			// types without a case have their current value shifted left by 8, that is, multiplied
			// by 256.
			case UT_CASTLE:RTValue[unit]=countType(unit>=16,UT_CASTLE)==1?3664:3328;break;
			case UT_GUARD:RTValue[unit]=1024;break;
			default:RTValue[unit]<<=8;
		}
	}

	/**
	 * Returns 1 when the high nibble is 3–5 and the low nibble is at least 7 for units 0–15, or at
	 * most 2 for the rest; otherwise 0.
	 */
	int isInPalace(int unit,int index) {
		int y=index>>4,x=index&0xf;

		if(unit<16) {
			if(y>=3 && y<=5 && x>=7) return 1;
		}
		else if(unit>=16) {
			if(y>=3 && y<=5 && x<=2) return 1;
		}

		return 0;
	}

	int _getPositionValue(int unit,int index) {

		int nDist,y,x;

		y=index>>4; x=index&0xf;
		switch(U[unit]&0x700) {
		case UT_CANNON: //왕 인접 위치
			// unit|15 is unit 15 or 31, the king slot of the same side; a difference of 1 or 16 is
			// one step along either nibble.
			nDist=Math.abs((U[unit|15]&0xff)-index);
			if(nDist==1 || nDist==16) return 1;
			else if(index==0x42 || index==0x47) return 2;
			return 0;
		case UT_PAWN: //성채침투
			// Uses the same region test as isInPalace.
			if(((unit<16 && y>=3 && y<=5 && x>=7) || (unit>=16 && y>=3 && y<=5 && x<=2)))
				return 1;
			return 0;
		}
		return 0;
	}

	@Override
	boolean updateMove(int unit,int index,boolean bIncluded) {
		// True only for a pawn whose low-nibble coordinate changes; it must be computed before the
		// square is overwritten.
		boolean ret=((U[unit]&0x700)==UT_PAWN && (U[unit]&0x0f)!=(index&0x0f));
		U[unit]=(U[unit]&~0xff)|index;
		// A true bIncluded increments nMoveCount and a false one decrements it.
		if(bIncluded) nMoveCount[unit]++;
		else nMoveCount[unit]--;
		return ret;
	}

	void _updateMove(int unit,int index,boolean bIncluded) {

		int nPosScore;
		if((U[unit]&0x700)==UT_PAWN) {
			// The old square is still in U here, so this is new minus old, e.g. 1-0=+1 when the
			// new square scores 1; the store into U has to stay at the end.
			nPosScore=getPositionValue(unit,index)-getPositionValue(unit,U[unit]&0xff);
		}
		else {
			nPosScore=0;
		}

		if(bIncluded) nMoveCount[unit]++;
		else nMoveCount[unit]--;

		if(nPosScore!=0) {
			// Units 0–15 credit nBlackScore and the rest credit nWhiteScore.
			if(unit<16) nBlackScore+=nPosScore;
			else nWhiteScore+=nPosScore;
		}
		U[unit]=(U[unit]&~0xff)|index;
	}

	@Override
	void reset(int bBlackHandicap,int bWhiteHandicap) {

		int i;

		for(i=0;i<16;i++) U[i]=d_pos[i];
		// The second side copies type and high nibble, mirrors the low nibble as 9 minus it, and
		// adds UT_CHO, so 0x703 becomes 0xF06.
		for(i=0;i<16;i++) {
			U[i+16]=d_pos[i]&~0xf;
			U[i+16]+=9-(d_pos[i]&0x0f);
			U[i+16]|=UT_CHO;
		}

		for(i=0;i<32;i++) U[i]|=0x1000000;

		// Units 7–10 are the elephants and knights. A cleared bit in bWhiteHandicap swaps an
		// elephant and a knight square on units 0–15, and a set bit in bBlackHandicap does the
		// same on units 16–31.
		if((bWhiteHandicap&0x01)==0) _exchangePosition(8,10);
		if((bWhiteHandicap&0x02)==0) _exchangePosition(7,9);
		if((bBlackHandicap&0x01)!=0) _exchangePosition(23,25);
		if((bBlackHandicap&0x02)!=0) _exchangePosition(24,26);

		bBlackCastling=bWhiteCastling=true;

		// The base reset runs only after squares, flags and castling flags are set.
		super.reset(bBlackHandicap,bWhiteHandicap);

	}

	void _exchangePosition(int unit1,int unit2) {

		int t;
		// Swaps only the low-byte squares, so type and flag bits stay with each unit.
		t=U[unit1]&0xff;
		U[unit1]=(U[unit1]&~0xff)|(U[unit2]&0xff);
		U[unit2]=t|(U[unit2]&~0xff);
	}

	@Override
	int getBitCombo(int unit) {
		int type=(U[unit]&0x700)>>8;
		// Units 16–31 own bits 16–31, so their mask is shifted up by 16 to match printBitKey's
		// 32-bit loop.
		return (unit>=16 ? bitCombo[type]<<16 : bitCombo[type]);
	}

	/**
	 * Reverse mode mirrors the column as 8 minus it; column 2 unmirrored lands at 2*33.25+16=82.5.
	 * getIX and getIY invert these mappings with rounding.
	 */
	@Override float getRealX(int x) { return (bReverseMode?8-x:x)*def.JANGGI_SCALE_X+def.JANGGI_MARGIN_X; }
	@Override float getRealY(int y) { return (bReverseMode?9-y:y)*def.JANGGI_SCALE_Y+def.JANGGI_MARGIN_Y; }
	@Override int getIX(float x) {return bReverseMode? 8-Math.round((x-def.JANGGI_MARGIN_X)/def.JANGGI_SCALE_X) : Math.round((x-def.JANGGI_MARGIN_X)/def.JANGGI_SCALE_X); }
	@Override int getIY(float y) {return bReverseMode? 9-Math.round((y-def.JANGGI_MARGIN_Y)/def.JANGGI_SCALE_Y) : Math.round((y-def.JANGGI_MARGIN_Y)/def.JANGGI_SCALE_Y); }
	@Override float getCellHeight() { return def.JANGGI_SCALE_Y; }
	@Override float getCellWidth() { return def.JANGGI_SCALE_X; }
	@Override int getKingImage(boolean chul) {return chul?9:1;}

	@Override
	int initialValue(int unit) {
		return 0;
	}
}
