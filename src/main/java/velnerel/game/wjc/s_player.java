/*
 * Holds one player's career record: name, profile strings, win/loss/draw counts, per-tournament
 * prize bytes, rank points and an eight-slot history of rank-point changes. load and save move it
 * through MS_RMS, so both must read and write the same fields in the same order and packing. setRP
 * is the only method here that changes rank points and pushes each change into dRP. The last-game
 * queries then read dRP from index 0, the newest, onward. The player's kind is derived from idDB
 * alone.
 */
package velnerel.game.wjc;

import velnerel.lib.ArmActivity;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.MS_RMS;

///////////////////////////////////////////////////////////
//
//	PlayerData Class
//
///////////////////////////////////////////////////////////
public class s_player {
	public final static int			PLAYER_LOCAL = 0,		// 로컬 conn
									PLAYER_AI = 1,			// AI
									PLAYER_NETWORK_LOCAL = 2,  // 네트워크대전 상대
									PLAYER_NETWORK_REMOTE = 3,
									PLAYER_NETWORK_LOST = 4;

	
	String							strName = "";
	int								idDB;
	int								nClass;
	int								nTargetClass;
	int								nPosition;
	float							nRankPoint;
	float							nOldRankPoint;			// 이전 Rank Point
	public int						Win, Lose, Draw;
	int								vsWin, vsLose, vsDraw;
	int								op;
	Image							imgFace;
	String							strInfo;
	int								iFace;
	int								ai;
	
	/**
	 * The constructor's default profile values survive load unless the record carries its own name
	 * and profile, which happens only when idDB is below -48.
	 */
	String[]					        strProfile = new String[4];
	byte[]							nPrize = new byte[def.MAX_TOUR];	
	/**
	 * Index 0 holds the newest change; setRP shifts the older ones toward the end and drops the
	 * eighth.
	 */
	int[]									dRP = new int[8];		// 일정기간동안의 Rank Point 변화
	int									    nCurrentTour = -1;		// 현재 대회 (없을시 -1)
	
	int	at, df, er, mt;				
		

	//----------------------------------------------------------------------
	public s_player()
	{
		super();
		
		strProfile[0] = ArmActivity.getCountry();
		strProfile[1] = "17";
		strProfile[2] = "1달";
		strProfile[3] = "SKT고갱님";
		
	}
	@Override
	public String toString() { 
		return strName+"(RP "+(int)nRankPoint+", LC "+nClass+")"; 
	}
	
	//----------------------------------------------------------------------
	void load(MS_RMS stream) {
		idDB 		= stream.readInt();
		iFace 	= stream.readInt();
		// Each int holds two 16-bit counts: the high half comes from an arithmetic shift and the
		// low half from a mask, so 0x00050003 gives 5 and 3. save writes the same layout, so each
		// count must stay below 65536.
		int temp = stream.readInt();
		Win 	= temp >>16;
		Lose	= temp & 0xFFFF;
		temp = stream.readInt();
		vsWin 	= temp >>16;
		vsLose	= temp & 0xFFFF;
		temp = stream.readInt();
		Draw 	= temp >>16;
		vsDraw	= temp & 0xFFFF;
		stream.readByteArray(nPrize);
		
		stream.readIntArray(dRP);
		
		// Rank points take the low 24 bits and nClass the top 8. A tour field of 0xFFFF is read
		// back as -1 (no tournament), mirroring how save writes -1.
		temp = stream.readInt();
		nRankPoint = temp & 0xFFFFFF;
		nClass = temp >>24;
		
		temp = stream.readInt();
		nCurrentTour = temp & 0xFFFF;
		nPosition = temp>>16;
		
		if(nCurrentTour == 65535)
			nCurrentTour = -1;

		// Only records with idDB below -48 carry a name and four profile strings, each written
		// with length 20. save uses the same test, so the stream stays aligned.
		if(idDB < -48) {
			strName = stream.readString(20);
			for(int i=0 ; i<4 ; i++) 
                strProfile[i] = stream.readString(20);
		}
	}

	//----------------------------------------------------------------------
	void save(MS_RMS stream)
	{
		stream.writeInt(idDB);
		stream.writeInt(iFace);
		stream.writeInt((Win<<16) | Lose);
		stream.writeInt((vsWin<<16) | vsLose);
		stream.writeInt((Draw<<16) | vsDraw);

		stream.writeByteArray(nPrize);
		stream.writeIntArray(dRP);
		
		stream.writeInt(((int)nRankPoint) | (nClass<<24));
		stream.writeInt((nPosition<<16) | (nCurrentTour<0 ? 0xFFFF : nCurrentTour));
		
		if(idDB < -48) {
			stream.writeString(strName, 20);
			for(int i=0 ; i<4 ; i++) 
				stream.writeString(strProfile[i], 20);	
		}

	}
	//----------------------------------------------------------------------
	void init()
	{
		iFace = idDB = -1;
		imgFace = null;
		nClass = 0;
		initScore();
	}

	void initScore()
	{
		Draw = Lose = Win = 0;
		vsDraw = vsLose = vsWin = 0;
		
		for(int i=0; i<nPrize.length; i++)
			nPrize[i] = 0;
		
		for(int i=0; i<dRP.length; i++)
			dRP[i] = 0;
		nRankPoint = 0;
		
		nCurrentTour = -1;
		nPosition = 0;
	}
	/**
	 * Negative RP is clamped to 0. The delta in dRP[0] is taken before nRankPoint changes, and
	 * both are truncated to int: at 100 points, setRP(112.7) stores dRP[0]=12 and nRankPoint=112,
	 * while nOldRankPoint keeps 100.
	 */
	void setRP(float RP) {
		if(RP < 0)
			RP = 0;
		
		nOldRankPoint = nRankPoint;
		
		System.arraycopy(dRP, 0, dRP, 1, dRP.length-1);
		dRP[0] = (int)(RP - nRankPoint);
		
		nRankPoint = (int)RP;
	}
    /**
     * Returns the percentage gained over the last count games, relative to the points held before
     * them; count must not exceed dRP's 8 slots. Example: 120 points, dRP starting 10,10, count 2
     * gives 20*100/100 = 20. When the earlier total is 0 or below, 1000 is returned.
     */
    public float getAcquiredRPRateInLastGame(int count) {
		float sumRP = nRankPoint, newRP = 0, res;
		for(int i=0 ; i<count ; i++) newRP += dRP[i];
		sumRP -= newRP;
		if(sumRP > 0)
			res = newRP * 100 / sumRP;
		else res = 1000;
		return res;
	}
    
    /**
     * Sums group i of five nPrize entries, adding value minus 3 for each entry above 3; 4,6,0,2,5
     * gives 1+3+2 = 6. Group i reads indexes i*5 to i*5+4, which must lie inside MAX_TOUR.
     */
    public int countChampionship(int i) {
		int res=0, k;
		i = i*5;
		for(int j=0; j<5 ; j++) {
			k = nPrize[i+j];
			if(k > 3) {
				k -= 3;
				res += k;
			}
		}
		return res;	
	}
	
	//----------------------------------------------------------------------
	public int countWinInLastGame(int count)
	{
		// A change of zero counts as a win, so slots still at 0 after initScore are counted as
		// well.
		int res=0;
		for(int i=0 ; i<count ; i++)
			if(dRP[i] >= 0) res++;

		return res;
	}

	//----------------------------------------------------------------------
	int getColor()
	{
		// With more wins, the win percentage is passed with 0xA00000; with more losses, the loss
		// percentage with 0x00A000. For example, a 3-1 record passes 75. A tie gives 0x0080FF, and
		// no games gives 0x404040.
		if(vsWin+vsLose > 0) {
			if(vsWin > vsLose)
				return Graphics.getRGB(vsWin*100/(vsWin+vsLose), 0x404040, 0xA00000);
			else if(vsWin < vsLose)
				return Graphics.getRGB(vsLose*100/(vsWin+vsLose), 0x404040, 0x00A000);
			else
				return 0x0080FF;
		} else
			return 0x404040;
	}
	//----------------------------------------------------------------------
	public int getPlayerType() {
		// Only two kinds come out of here: an idDB of -100 or less is local, and anything else is
		// AI.
		return idDB <= -100 ? PLAYER_LOCAL : PLAYER_AI;
	}
	//----------------------------------------------------------------------
	public boolean isAI() {
		return getPlayerType() == PLAYER_AI;
	}
	//----------------------------------------------------------------------
	public boolean isLocal() {
		return getPlayerType() == PLAYER_LOCAL;
	}

	//----------------------------------------------------------------------
	public boolean isNetLocal() {
		return getPlayerType() == PLAYER_NETWORK_LOCAL;
	}
	//----------------------------------------------------------------------
	public boolean isNetRemote() {
		return getPlayerType() == PLAYER_NETWORK_REMOTE;
	}
	//----------------------------------------------------------------------
	public boolean isNetLost() {
		return getPlayerType() == PLAYER_NETWORK_LOST;
	}

	public boolean canPlayable() {		
		return true;
	}
}
