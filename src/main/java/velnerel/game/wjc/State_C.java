/*
 * Specialises the state to chess on an 8x8 grid. It lays out sixteen pieces per side from d_pos
 * with white's ranks mirrored, values units by type and pawns by distance to their last rank, and
 * writes moves in algebraic notation. It also maps cells to screen pixels. Type codes 1-6 run
 * king, queen, rook, bishop, knight, pawn and index the coefficient, name and image tables. reset
 * fills U before the base reset sums values, and updatePositionBonus re-values a moved pawn and
 * shifts its side's score by the difference.
 */
package velnerel.game.wjc;

import velnerel.lib.Image;
import velnerel.lib.MSR;

public class State_C  extends State
{
	final static int UT_KING=0x0100;
	final static int UT_QUEEN=0x0200;
	final static int UT_ROOK=0x0300;
	final static int UT_BISHOP=0x0400;
	final static int UT_KNIGHT=0x0500;
	final static int UT_PAWN=0x0600;
	final static int UT_WHITE=0x0800;

	/**
	 * Both tables are indexed by type code 0-6. nCoefficient is what getValue reports, and
	 * nCoefficient2 is the priority behind RTValue and the normal scores.
	 */
	final static int[] nCoefficient =  {0, 1000, 90, 50, 30, 30, 10 };
	final static int[] nCoefficient2 =  { 0, 500, 9, 5, 3, 3, 1 };
	/**
	 * Black's starting word per slot: 0x601 is a pawn at x 0, y 1, and 0x140 is the king at x 4, y
	 * 0. The slots run eight pawns, bishops, knights, rooks, queen, king.
	 */
	final static int[] d_pos = {
		0x601, 0x611,0x621,0x631,0x641,0x651,0x661,0x671,
		0x420, 0x450,0x510,0x560,0x300,0x370,0x230,0x140 };

	static String strWhite, strBlack;
	static final Image[] imgUnit=new Image[16];
	static String[] name={
		"폰1","폰2","폰3","폰4","폰5","폰6","폰7","폰8",
		"비숍1","비숍2","나이트1","나이트2","룩1","룩2","퀸","킹"
	};
	static String[] name2={
		"", "킹", "퀸", "룩", "비숍","나이트","폰"
	};
	static String[] recordName={ "", "K","Q","R","B","N", ""};

	/**
	 * These are masks over slot numbers in d_pos order (pawns 0-7, bishops 8-9, knights 10-11,
	 * rooks 12-13, queen 14).
	 */
	static int BIT_PAWN=0xff;
	static int BIT_BISHOP=0x300;
	static int BIT_KNIGHT=0xc00;
	static int BIT_ROOK=0x3000;
	static int BIT_QUEEN=0x4000;
	/**
	 * Indexed by type: a queen maps to the queen, rook and bishop slots, a rook to queen and rook,
	 * a bishop to queen, a pawn to bishop and queen, and a king or knight to nothing.
	 */
	final static int[] bitCombo={ 0, 0, BIT_QUEEN|BIT_ROOK|BIT_BISHOP,
		BIT_QUEEN|BIT_ROOK, BIT_QUEEN, 0, BIT_BISHOP|BIT_QUEEN};

	// Constructor
	State_C()
	{
		HEIGHT=7;			// max cell index in one axis
		WIDTH=7;
		BASESCORE=39;			// normal base score
		RT_HEAVY=3;			// min value of heavy unit

		strWhite=Misc.getString(R.string.st_white);
		strBlack=Misc.getString(R.string.st_black);
	}

	// comma-separated unit names for a bit mask
	String printBitKey(int nBit)
	{
		// Returns null, not an empty string, when no bit is set. Bit i names slot i by its current
		// type, so 0x300 lists both bishop slots.
		String buf=null;
		for(int i=0;i<32;i++){
			if((1<<i&nBit)!=0)
				buf=(buf==null? "" : buf+",")+getDisplayName(i);
		}
		return buf;
	}
	String getDisplayName(int index) { return name2[(U[index]>>8)&0x07]; }
	String getSideName(boolean bWhite) { return bWhite ? strWhite : strBlack; }
	String printName(int i)
	{
		return i<16? strBlack+name[i&0xf] : strWhite+name[i&0xf];
	}
	
	// making standard move string
	String MoveToString(int m)
	{
		String buf="", endbuf="";
		int nFrom, nTo, nUType, nMvType;
		int nFlag=m&0xf0000000;
	            
	       	// A move whose low 16 bits are all ones prints a placeholder instead of squares.
	       	if((m&0xffff)==0xffff ) return "&F8&...&F16&";
	       	
	       	nFrom=(m>>8)&0xff;
	       	nTo=m&0xff;
	       	nUType=(m>>16)&0x0f;
	       	// The mask covers bits 20-22, so it also yields MV_KINGCASTLE, but MV_PROMOTE lies
	       	// outside it.
	       	nMvType=m&(MV_CAPTURE|MV_ENPASSANT|MV_QUEENCASTLE);
	       	// For a promotion the type field holds the new piece: it becomes the suffix and the
	       	// move is then written as a pawn move.
	       	if((m&MV_PROMOTE)!=0){
	       		endbuf="="+recordName[nUType&0x07];
	       		nUType=6;
	       	}
	       	nUType&=0x07;
	       	if( (nMvType==MV_CAPTURE || nMvType==MV_ENPASSANT) 
	       	 && (nUType==6)){	// is Pawn Move
	       		m|=MV_AMBIGUOUS_FILE;
	       	}       	
	       	// Pawns have an empty letter. Files map 0-7 to a-h and ranks print as HEIGHT+1-y, so a
	       	// pawn capture from x 4 to x 3, y 3 gives exd5.
	       	buf="&F15&"+recordName[nUType];
	       	if((m&MV_AMBIGUOUS_FILE)!=0)
	       	    buf+=(char)((nFrom>>4)+'a');
	       	if((m&MV_AMBIGUOUS_RANK)!=0){
	   		buf+=Integer.toString(HEIGHT+1-(nFrom&0x0f));
	   	    }
	
	       	switch(nMvType){	// capture move
	       	case MV_CAPTURE:
	       	case MV_ENPASSANT:
	       		buf+="x";
       		    break;
       		case MV_KINGCASTLE:
       			return "&F15&O-O&F16&";
       		case MV_QUEENCASTLE:
       			return "&F15&O-O-O&F16&";
   	   	}
      	    	buf+=(char)((nTo>>4)+'a')+Integer.toString(HEIGHT+1-(nTo&0x0f));
	    	buf+=endbuf;
	    	
	   	// The top four bits set the suffix: 0x1 gives "+", 0x3 gives "#", and anything else adds
	   	// nothing.
	   	switch(nFlag){
	   	case MV_CHECK: 
	   	    buf+="+";
		    break;		
	   	case MV_CHECKMATE: 
	   		buf+="#";
		    break;
	   	case MV_UNCHECK:
		default:
		    break;		
	    }
	      	    
	    if(nMvType==MV_ENPASSANT)
	        buf+=" e.p";	// move note for en-passant

	    return buf+"&F16&";
	}
	
	// non-static methods
	void resetType(int dp) 
	{ 
		// Only the type bits are set back to the slot's starting type; side, square and flags stay
		// as they are.
		U[dp]=(U[dp]&(~0x0700))|(d_pos[dp&0xf]&0x0700); 
	}
	int initialValue(int nu) 
	{ 
		if( nu< 16 ) return d_pos[nu];
		else {
			// White's start is black's word with y replaced by 7-y and UT_WHITE added, so slot 16
			// from 0x601 becomes 0xE06.
			int j=d_pos[nu-16];
			 // take reflection of initial position b.t. b and w
	        return (7-(j&0xf))|(j&~0xf)|0x0800;
		}
	}

	void resetInfo()
	{
		int i;
		int npos, nft, npair;

		recalcRTValue();
		nBlackScore = recalcScore(false);
		nWhiteScore = recalcScore(true);

		for (i = 0; i < 32; i++) {
			nMoveCount[i] = 1;	// assume moved unless on the initial square
	        nft=U[i] & 0x0700;
			switch (nft) {
			case UT_KING : case UT_QUEEN:
				// King/Queen !
	            if( (U[i]&0xff)==(initialValue(i)&0xff))
	                nMoveCount[i]=0;
				break;
			// A pawn counts as unmoved on its starting rank, whatever its file.
			case UT_PAWN:
				if( (U[i]&0x0f)==(initialValue(i) &0x0f) )
					nMoveCount[i]=0;
				break;
			default:
				npos= U[i]&0xff;
				// npair is the even slot of the same-type pair, so a rook, bishop or knight on
				// either start square of its pair counts as unmoved.
				npair=i&0xfe;
	            if( npos==(initialValue(npair)&0xff) || npos==(initialValue(npair+1)&0xff))
	                nMoveCount[i]=0;
				break;
			}
		}
	
		bBlackCastling = bWhiteCastling = false;
	}

	boolean canPlace(int nu, int nx, int ny) 
	{ 
		boolean b1,bRet=false;
		int nft;
		if (b1=super.canPlace(nu,nx,ny)) {
			nft=U[nu]&0x0700;
			switch( nft ){
			case UT_PAWN:	// Pawn
				// For both sides a pawn may not stand at y 0 or y HEIGHT.
				if( nu<16) {
					bRet = ny>=1 && ny<HEIGHT;
				} else 	if( nu>=16) {
					bRet = ny<=HEIGHT-1 && ny>0;
				} else bRet = true;
				break;
			case UT_KING:	// King
				// nu^16 swaps slot 15 and slot 31, the opposing king. The kings must differ by at
				// least 2 in x or y, so they never stand next to each other.
				int otherKingX = (U[nu ^ 16] >> 4) & 0xf;
	       		int otherKingY = (U[nu ^ 16]) & 0xf;
	       		bRet = Math.abs(nx - otherKingX) >= 2 || Math.abs(ny - otherKingY) >= 2;
				break;
			default:
				bRet = true;
				break;
			}
		}
		return bRet;
	}

	void prepareImage(MSR chunkmovie)
	{
		int i;
		int srcnum = 0;
		
		// Twelve chunks fill slots 1-6 (black types) and 9-14 (white, type|8), the index getImage
		// takes from (uid>>8)&0xff.
		for(i=1;i<=6;i++)
			imgUnit[i] = chunkmovie.loadChunkImage(srcnum++).zoom(0.65f,0.65f);
		for(i=9;i<=14;i++)
			imgUnit[i] = chunkmovie.loadChunkImage(srcnum++).zoom(0.65f,0.65f);
	}
	
	void releaseMemory()
	{
		int i;
		Image imgList[]=imgUnit;

		// Every slot ends null, so getImage returns null until prepareImage runs again.
		for(i=0;i<imgList.length;i++){
			if(imgList[i]!=null) imgList[i].release();
			imgList[i]=null;
		}
	}
	
	Image getImage(int uid){ return imgUnit[(uid>>8)&0xff]; }
	int getPriorityByIndex(int dp) { return nCoefficient2[(U[dp]>>8)&0x07];	}
	int getPriority(int i) { return nCoefficient2[i];	}
	int getValue(int nu) { return nCoefficient[(U[nu]>>8)&7];	}
	void recalcScore(int dp, boolean bWhite)
	{
		// bWhite only picks the value, 900 (queen 9*100) or 100 (pawn 1*100); dp<16 decides which
		// side's score takes the difference.
		int nOldValue=RTValue[dp];
		if( bWhite ) RTValue[dp]=nCoefficient2[UT_QUEEN>>8]*100;
		else RTValue[dp]=nCoefficient2[UT_PAWN>>8]*100;	
		if( dp>=16) nWhiteScore+=RTValue[dp]-nOldValue;
		else		nBlackScore+=RTValue[dp]-nOldValue;
	}

	void reset(int wotype, int botype)
	{
		int i;
		// White copies black's layout with y mirrored, so the king 0x140 becomes 0x947. U is
		// filled here because super.reset sums values from it.
		for(i=0;i<16;i++) U[i]=d_pos[i];
		for(i=0;i<16;i++){
			U[i+16]=(d_pos[i]&~0x0f)|UT_WHITE;
			U[i+16]+=7-(d_pos[i]&0x0f);
		}
		for(i=0;i<32;i++) U[i]|=UT_NORMAL;
		bBlackCastling = bWhiteCastling = false;
		super.reset(wotype,botype);
	}

	void recalcPositionValue(int nu)
	{
		int[] RTV=RTValue;
		int nft;
		int npos=U[nu]&0xff;

		// Bishop is fixed at 769 and queen at 4096, pawns take their position value, and others
		// get priority<<8 (king 500<<8, rook 1280, knight 768). recalcRTValue later adds 1 to the
		// priority-3-and-up types.
		switch( nft=(U[nu]&0x0700) ){
		case UT_BISHOP:	RTV[nu]=769; break;
		case UT_QUEEN:	RTV[nu]=4096; break;
		case UT_PAWN:
			RTV[nu]=getPositionValue(nu,npos);
			break;
		default:
			RTV[nu]<<=8;
			break;
		}
	}	

	int getMobileScore(boolean bWhite)
	{
		int nScore=0, unitpos;
		int i, fpos, bmin = bWhite ? 16 : 0;

		for (i = 0, unitpos=bmin; i < 16; i++, unitpos++) {
			// Only alive pawns and bishops with a positive nMobilityScore entry add one each.
			if( U[unitpos]<UT_DEAD ) {
				fpos=nMobilityScore[unitpos];
				switch (0x0700 & U[unitpos]) {
				case UT_PAWN:	// pawn
					if (fpos > 0 )
						nScore++;
					break;
				case UT_BISHOP:
					if (fpos > 0)
						nScore++;
					break;
				default:
					break;
				}
			}
		}
		return nScore;
	}

	int getPositionValue(int nu, int nft)
	{
		// pawn value by distance from its promotion rank
		int nTemp= nu<16 ? HEIGHT : 0;
		int n=0;
		nTemp -= nft&0x0f;
		nTemp = Math.abs(nTemp);
		// Distance 0 scores 0x900. Distances 1-3 score a base plus 4-d, and farther pawns score
		// the base alone. A lone black pawn at y 5 gives 0x100+2=258.
		switch(nTemp) {
			case 0:
				n+=0x900;
				break;
			case 1: case 2: case 3:
				// The base is 0xff when isLinearPawn finds another unit on the file, else 0x100.
				n = isLinearPawn(nu,nft) ? 0xff :0x100; 
				n+=3-nTemp+1;		// give bonus as it approaches
				break;
			default:
				n+=  isLinearPawn(nu,nft) ? 0xff :0x100;
				break;
		}

		return n;
	}
	
	boolean isLinearPawn(int u, int n)
	{
		// Scans the side's slots 0-7 or 16-23 for another alive unit whose x nibble matches.
		for (int i = u & 0x10, c = n & 0xf0; i < 8+(u & 0x10); i++)
			if (i != u && U[i] < UT_DEAD && (U[i] & 0xf0) == c)
				return true;
		return false;
	}

	boolean updateMove(int dpUnit, int ep_t, boolean mvIncluded)
	{
		boolean bRet=false;

		// Writes the new square and sets UT_MOVED. On an undo (mvIncluded false) the count drops,
		// and the XOR clears UT_MOVED only when the count reaches zero.
		U[dpUnit]=U[dpUnit]&0xffffff00|ep_t;	// update offsets
		U[dpUnit]|=UT_MOVED;
	        
		if( mvIncluded )
			nMoveCount[dpUnit]++;
		else {
			if( --nMoveCount[dpUnit]==0 )
				U[dpUnit]^=UT_MOVED;
		}

		if((U[dpUnit]&0x0700)==UT_PAWN ){
			bRet=true;
		}
		return bRet;	// return pawn changed evaluation
	}
	void updatePositionBonus(int dpUnit, int nFrom, int nTo)
	{
		int a;

		// special handling for pawn
		if(	(dpUnit&0x0f)<8 && (U[dpUnit]&0x0700)==UT_PAWN ){
			a=getPositionValue(dpUnit, nFrom);
			RTValue[dpUnit]=getPositionValue(dpUnit,nTo);
			if(dpUnit>=16)
				nWhiteScore+=RTValue[dpUnit]-a;
			else
				nBlackScore+=RTValue[dpUnit]-a;
		}
	}
	int getBitCombo(int dp){
		int nIndex=(U[dp]&0x0700)>>8;
		if(dp>=16) return bitCombo[nIndex]<<16;	// white side in upper 16 bits
		return bitCombo[nIndex];
	}

	/**
	 * Pixel origin is 27,21 with 36.0625 per cell, and reverse mode mirrors with 7-x, so x 2 maps
	 * to 99.125 normally.
	 */
	float getRealX(int x){ return bReverseMode ? (27+(7-x)*36.0625f) : (27+x*36.0625f); }
	float getRealY(int y){ return bReverseMode ? (21+(7-y)*36.0625f) : (21+y*36.0625f); }
	int getIX(float nx) {
		// Inverse of getRealX, rounding to the nearest cell; points off the board give indices
		// outside 0-7.
		int nTemp=Math.round((nx-27)/36.0625f);
		return bReverseMode ? 7-nTemp : nTemp;
	}
	int getIY(float ny) {
		int nTemp=Math.round((ny-21)/36.0625f);
		return bReverseMode ? 7-nTemp : nTemp;
	}
	float getCellWidth(){ return 36.0625f; }
	float getCellHeight (){ return 36.0625f; }
	/**
	 * White uses image slot 9 and black slot 1, the king entries that prepareImage fills.
	 */
	int getKingImage(boolean bColor) { return bColor ? 9: 1; }
}
