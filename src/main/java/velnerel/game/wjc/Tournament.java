/*
 * Runs a season-based tournament mode in which computer-controlled rivals and the user's player
 * are entered into eight-player knockout brackets. Matches that do not involve the user are
 * simulated from ratings and traits, and every result updates ratings, the prize table and a 6×5
 * medal board. loadDB and loadTourDB read the static rival and tournament data from text
 * resources. load and save then persist the mutable state in a record store, so they must read and
 * write fields in the same order. dispatch sends each frame to a screen chosen by nState; each
 * screen steps its own nScene counter, and button handlers move between steps by setting nScene.
 */
package velnerel.game.wjc;

import android.graphics.DashPathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import java.util.Locale;

import velnerel.game.billing.InAppVerify;
import velnerel.lib.ArmActivity;
import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlEdit;
import velnerel.lib.CtrlSlideShow;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.MSEventHandler;
import velnerel.lib.MSUriReciever;
import velnerel.lib.MS_RMS;
import velnerel.lib.MathExt;
import velnerel.lib.SaveFile;
import velnerel.lib.TextFile;
import velnerel.lib.VectorString;
import velnerel.lib.defkey;

public class Tournament extends MainBase {
	/**
	 * Fill colours indexed by nTourIndex/5 for the tournament grade and by min(3, nPrize) for the
	 * result banner. Tournament indexes are therefore expected to form four grade groups of five.
	 */
	private static final int[] rgbTourGrade = { 0x808080, 0x56CB0F, 0x00A0FF, 0xD441EF };
	/**
	 * Word tables that aiEvaluate joins into one sentence: classNames by class 0..4, _error by the
	 * error bucket v, and _progress by the progress bucket k, where 5 and 6 are special cases set
	 * only for the top and bottom classes.
	 */
	private static final String[] classNames = {"초보","하수","중수","고수","초고수"};
	private static final String[] _error = {"매우 신중한","신중한","가끔 뜬금없는","덤벙대는","어이없는 멍청한"};
	private static final String[] _progress = {"동급에서 적수를 찾아보기 힘든", "빠르게 기력이 늘어가는", "거의 발전이 없는", "한물간", "저무는 해와 같은", "세계 7대 강자중의 한명인", "별볼 일 없는"};
	
	/**
	 * Negative result codes returned by testifyTournament, registerTournament and prepareTour; 0
	 * means success.
	 */
	private static final int RE_ALREADY_FULL = -1;
	private static final int RE_FREETRIAL = -2;
	private static final int RE_LC_LOW = -3;
	private static final int RE_ALREADY_JOINED = -4;
	
	/**
	 * Shared statically so the board code can refer to the user's player. Its idDB is pinned at
	 * -100 so getPlayer can tell it apart from rivals, whose ids are 0, -1, -2 and so on.
	 */
	public static s_player my;
	/**
	 * When set, the user's next rating update doubles a gain and then clears the flag, and a loss
	 * clears it too.
	 */
	static boolean bBonusRPMode = false;
	
	/**
	 * Indexes into strProfile. The user takes NATION from the device country and copies AGE
	 * through JOB from the rival whose face index it was given.
	 */
	static final int profile_NATION = 0;
	static final int profile_AGE = 1;
	static final int profile_PLAYTIME = 2;
	static final int profile_JOB = 3;

	/**
	 * nState values handled by dispatch and OnRedrawBackground.
	 */
	static final int TOUR_REGISTER = 0;
	static final int TOUR_RECORDROOM = 3;
	static final int TOUR_TROPHYROOM = 2;
	static final int TOUR_PLAYERLIST = 4;
	static final int TOUR_MEDALROOM = 6;

	/**
	 * Baseline game count per class that aiEvaluate adds to a rival's games before dividing its
	 * rating.
	 */
	private static final int[] gamesPerLevel = { 30, 40, 55, 85, 100};
	
	private CCC3 App;
	private PNGList png;
	private VectorString vs;
	private TextFile txt;

	CtrlSlideShow<s_player> playerFile;
	private CtrlSlideShow<TourInfo> tourFile;
	private Image imgRegister = null;
	private CtrlEdit edit = null;
	private int nMedalSelect = 0;

	/**
	 * One flag per completed medal line: entries 0..5 are the six groups of five consecutive bits,
	 * and entries 6..10 are the five stride-5 lines. countBingGoLine writes them and
	 * drawConnection reads them.
	 */
	private boolean[] bLineConfirm = new boolean[11];
	
	/**
	 * oldBingoLine counts completed lines that have already paid a present; oldBitMedal marks
	 * medals the user has already opened, so isNew can flag the others.
	 */
	private int oldBingoLine, oldBitMedal;
	private int bitMedal;
	private String strNewName;

	/**
	 * Season counter. nTourCalendar%5 picks which tournament of each five-member grade group runs
	 * this season; registration sets it to 3 and endSeason increments it.
	 */
	int nTourCalendar = 0;

	/**
	 * Static tournament data from the text resource plus the live bracket. ids maps slot 0..7 to a
	 * player id, and idNextBattle holds the pair for the next match, or -1 when there is none.
	 */
	static class TourInfo {
		String strTour = null;
		int nTourCutOff, nTourLicense, nTourIndex, nTourMaxExtend, nTourLimitTime, nTourBonus;
		int[] ids  = new int[8];
		int[] idNextBattle = new int[2];
	}

	/**
	 * The tournament the user is in, or null. registerTournament and load set it, and endSeason
	 * clears it.
	 */
	public TourInfo myTour = null;
	
	Tournament(CCC3 v) {
		App = v;
		png = v.png;
		vs = v.vs;
		txt = v.txt;
		dlg.setBounds(0, 0, GameView.ASW, GameView.ASH);
		
		// Record room cell for a rival or the user: a header, face and profile, the tournament
		// standing, the head-to-head record against the user and a commentary paragraph.
		playerFile = new CtrlSlideShow<s_player>(true) {
			@Override
			public void paintCell(Graphics g, s_player o, int w, int h) {
				int y = 0;
				Misc.clear(g, o.nClass+9, new Rect(0,0,w,h), true);

				g.setColor(o.getColor());
				g.fillRoundRect(4,4,w-9,16,3,3);
				if( o.imgFace==null || o.imgFace.bmp==null ) 
					png.drawGeneralImage(g,PNGList.MSR_MENU0,6,4,21,64,64,20);
				else {
					o.imgFace.forceSize(64,64);
					g.drawImage(o.imgFace,4,21,20);
				}
				
				g.setFontSize(10);

				g.setFontColor(0xffffff, -4);
				g.drawString(o.strName, 8, 12, 6);

				g.setFontColor(0xffffff, -1);
				g.drawString(o.strProfile[profile_NATION], 70, 28, 6);
				g.drawString(o.strProfile[profile_JOB], 70, 44, 6);
				g.drawString(Misc.getString(R.string.tour_WDL, o.Win, o.Draw, o.Lose), 70, 60, 6);
				g.drawString("RP:"+((int)o.nRankPoint)+" LC:"+o.nClass, 70, 76, 6);

				// The low byte of nCurrentTour is the tournament index, and strInfo caches that
				// tournament's name on first paint. In nPosition, a low nibble of 0..7 means still
				// in and 8 or more means knocked out; the high nibble counts rounds won and is
				// capped at 3 for the label.
				if( o.nCurrentTour>=0) {
					g.setColor(0xc0c0c0);
					g.drawRoundRect(4,86,w-8,28,5,5);
					g.setFontColor(0xd0d0d0, -7);
					if(o.strInfo==null) o.strInfo = tourFile.objs.get(o.nCurrentTour&0xff).strTour;					
					int ks = o.nPosition&0xf, kw = (o.nPosition&0xf0)>>4;
					g.drawString(o.strInfo, w/2, 93, 3);
					g.drawString(Misc.getStringArray(ks<8?R.array.tour_loc0:R.array.tour_loc1,Math.min(3, kw)), w/2, 105, 3);
					y = 120;
				} else y = 94;

				g.setFontSize(9);
				// The head-to-head counts are the rival's own results against the user, so the
				// label prints them swapped as the user's loss/draw/win. Example: vsWin 4 and
				// vsLose 2 give 2*3/2 = 3, and since 4 > 3 the label is tour_predator.
				if( o.vsWin+o.vsLose>0 ) {
					String sz;
					if( o.vsWin>o.vsLose*3/2 ) sz = Misc.getString(R.string.tour_predator);
					else if( o.vsLose>o.vsWin*3/2) sz = Misc.getString(R.string.tour_prey);
					else sz = Misc.getString(R.string.tour_competitor);
					
					g.setColor(0xffffff);
					g.fillRoundRect(4,y,w-9, 12,3,3);
					g.setFontColor(0x000000,-1);
					g.drawString(sz+"("+Misc.getString(R.string.tour_WDL, o.vsLose, o.vsDraw, o.vsWin)+")", 8, y+=6, 6);
					y += 12;
				}

				g.setColor(0x808080);
				g.drawRoundRect(4,y-3,w-8,h-y-2,5,5);
				g.setFontColor(0xc0c0c0,-1);
				// The Korean resource set gets the generated commentary from getStatistics; every
				// other language gets the resource-string summary from getStatisticsGlobal.
				Misc.drawBoxedMsg(g, (ArmActivity.mResType.equals("ko"))?getStatistics(o):getStatisticsGlobal(o), 8,y,w-16,h-y,0,9);
			}
			@Override
			public void paintSelectedForeground(Graphics g, 
					s_player o, int w, int h) {}
		};
		// Trophy room cell. A null tournament draws a dashed empty frame; otherwise it shows the
		// grade banner and image, the user's best result, the entry requirements and the time
		// rules.
		tourFile = new CtrlSlideShow<TourInfo>(true) {
			@Override
			public void paintCell(Graphics g, TourInfo o, int w, int h) {
				if(o==null) {
					g.setColor(0xffffff);
					g.line_paint.setStrokeWidth(4);
					g.line_paint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
					g.drawRoundRect(0,0,w,h,10,10);
					g.line_paint.setPathEffect(null);							
					g.line_paint.setStrokeWidth(1);
					g.setFontSize(10);
					g.setFontColor(0xffffff,-7);
					g.drawString( Misc.getString(R.string.tour_notournament), w/2, h/2, 3);							
					return;
				}
				Misc.clear(g,12, new Rect(0,0,w,h), true);
				
				g.setColor(rgbTourGrade[o.nTourIndex/5]);
				g.fillRoundRect(4,4,w-9,16,3,3);				
				g.setFontSize(10);
				g.setFontColor(0x000000,-1);
				g.drawString(o.strTour, 8, 12, 6);
				
				png.drawGeneralImage(g, PNGList.MSR_TOURB, o.nTourIndex, 4, 22, w-9, -1, 20);
				
				// nPrize per tournament: 0 means no result, 1..3 is the best round reached, and
				// above 3 means champion, with nPrize-3 titles. For example, 5 shows tour_champ
				// with 2.
				String sz = (my.nPrize[o.nTourIndex]>0)?
						((my.nPrize[o.nTourIndex]>3)?
								Misc.getString(R.string.tour_champ,my.nPrize[o.nTourIndex]-3):
								Misc.getStringArray(R.array.tour_loc,my.nPrize[o.nTourIndex]-1)):
								"";
				g.setColor(rgbTourGrade[Math.min(3,my.nPrize[o.nTourIndex])]);
				g.fillRoundRect(4,121,w-9,16,3,3);
				g.setFontColor(0x000000,-1);
				g.drawString(sz, 6, 129, 6);
				
				if( my.nPrize[o.nTourIndex]>3)
					png.drawGeneralImage(g, PNGList.MSR_TOUR, o.nTourIndex, w, 129, -1, 49, 40);
					
				sz = Misc.getString(R.string.tour_require);
				// Both requirements at zero mean open entry; otherwise each non-zero requirement
				// is listed.
				if( o.nTourCutOff==0 && o.nTourLicense==0 ) sz += Misc.getString(R.string.tour_requireopen);
				else {
					if(o.nTourCutOff>0) sz += "RP "+o.nTourCutOff;
					if(o.nTourLicense>0) sz += " / LC "+o.nTourLicense;
				}
				g.setFontColor(0xffffff,-1);
				g.drawString(sz, 4, 145, 6);

				sz = Misc.getString(R.string.tour_rules);
				int rx = 4+(int)g.drawString(sz, 4, 158, 6);
				// nTourLimitTime is held in milliseconds, so dividing by 60000 gives minutes.
				sz = Misc.getString(R.string.tour_timelimit,o.nTourLimitTime/60000);
				g.drawString(sz, rx, 158, 6);
				sz = Misc.getString(R.string.tour_30secExtend,o.nTourMaxExtend);
				g.drawString(sz, rx, 171, 6);
				
				g.setFontSize(defkey.FONT_SIZE);
			}
			@Override
			public void paintSelectedForeground(Graphics g, TourInfo o, int w, int h) {}
		};
		
		// Rival placeholders are stored so that list index equals -idDB, which getPlayer relies
		// on; loadDB and load fill them in later.
		my = new s_player(); my.imgFace = Image.createImage("myFace.png"); my.idDB = -100;
		for(int k=0;k<def.MAX_CHARACTER;k++) {
			s_player p = new s_player();
			p.idDB = -k;
			playerFile.objs.add(p);
		}
		for(int k=0;k<def.MAX_TOUR;k++) {
			TourInfo o = new TourInfo();
			o.nTourIndex = k;
			tourFile.objs.add(o);
		}
	}
	
	void drawPlayerInfo(Graphics g,s_player v,int x,int y) {
		g.save();
			g.translate(x, y);
			playerFile.paintCell(g,v,140,180);
		g.restore();
	}
	/**
	 * Id -100 resolves to the user; any other id is negated to give the rival's list index.
	 */
	private s_player getPlayer(int id) {
		if(id==my.idDB) return my;
		return playerFile.objs.get(-id);
	}
	void drawTourPreview(Graphics g,int tourId,int x,int y) {
		// A negative id draws the empty placeholder; masking to the low byte removes the chess
		// flag 0x100.
		drawTourInfo(g,tourId<0?null:tourFile.objs.get(tourId&0xff),x,y);
	}
	private void drawTourInfo(Graphics g,TourInfo v,int x,int y) {
		g.save();
			g.translate(x, y);
			tourFile.paintCell(g, v,140,180);
		g.restore();
	}
	
	@Override
	void dispatch(Graphics g) {
		super.dispatch(g);
		switch(nState) {
		// The ad banner is hidden only on the first tick of the registration and bracket screens.
		case TOUR_REGISTER: { if(nAniTicker==0) MainActivity.theActivity.showBanner(false); register(g); break; }
		case TOUR_TROPHYROOM: ROOM_Trophy(g); break;
		case TOUR_RECORDROOM: ROOM_Record(g); break;
		case TOUR_PLAYERLIST: if(nAniTicker==0) MainActivity.theActivity.showBanner(false); ROOM_Tour(g); break;
		case TOUR_MEDALROOM: ROOM_Medal(g); break;
		}
	}

	/**
	 * Static data loads first and saved state overwrites it, so the reads must mirror save field
	 * for field. Returns false when the store cannot be opened or any read throws.
	 */
	boolean load() {
		loadDB();
		loadTourDB();

		MS_RMS r = new MS_RMS();
		if(r.open("CCCpd",false)) {
			try {
				nTourCalendar = r.readInt(); 
				for(int k=0; k<def.MAX_CHARACTER;k++) {
					getPlayer(-k).load(r);
					// A rival with no saved face falls back to the large face sheet entry at its
					// own index.
					if(getPlayer(-k).imgFace==null)
						getPlayer(-k).imgFace = png.prepareImages(PNGList.MSR_FACE_BIG, k);
					if(getPlayer(-k).nCurrentTour>=0)
						getPlayer(-k).strInfo = tourFile.objs.get(getPlayer(-k).nCurrentTour&0xff).strTour;
				}
				my.load(r); my.idDB = -100; my.imgFace = Image.createImage("myFace.png");
				my.strProfile[profile_NATION] = ArmActivity.getCountry();
				// The user's age, play-time and job profile lines are borrowed from the rival at
				// iFace, so they follow whatever loadDB read.
				for(int k=profile_AGE;k<=profile_JOB;k++)
					my.strProfile[k] = getPlayer(-my.iFace).strProfile[k];
				bitMedal = r.readInt();
				oldBingoLine = r.readInt();
				oldBitMedal = r.readInt();

				if( my.nCurrentTour>=0) myTour = tourFile.objs.get(my.nCurrentTour&0xff);
				
			} catch(Exception e) { r.close(); return false; }
			r.close();
		} else return false;
		return true;
	}
	/**
	 * Writes the sequence that load reads back. Clearing bRecalced makes both slide shows re-lay
	 * out on their next open. The leaderboard score packs rating and class, e.g. RP 1520 and class
	 * 2 give 15202.
	 */
	boolean save() {
		boolean bSaved = false;
		MS_RMS r = new MS_RMS();
		if(r.open("CCCpd",true)) {
			try {
				r.writeInt(nTourCalendar);
				for(int k=0; k<def.MAX_CHARACTER;k++)
					getPlayer(-k).save(r);
				my.save(r);

				r.writeInt(bitMedal);
				r.writeInt(oldBingoLine);
				r.writeInt(oldBitMedal);
				bSaved = true;
			} catch(Exception e) { }
			r.close();
			playerFile.bRecalced = false;
			tourFile.bRecalced = false;
		}
	
		SaveFile.bModified = true;
		ArmActivity.mGPGS.updateLeaderBoard(R.string.leaderboard_rp_ranking, (long)(my.nRankPoint*10+my.nClass));
		return bSaved;		
	}
	/**
	 * Each resource scene k holds seven integer args (ai, op, at, df, mt, er, class) followed by
	 * the name and four profile lines. A scene that fails to read leaves its placeholder as it
	 * was.
	 */
	private void loadDB() {
		txt.read(1,2);
		for(int k=0;k<def.MAX_CHARACTER;k++) {
			if(txt.readScene(k)) {
				s_player o = getPlayer(-k);
				o.idDB = -k; o.iFace = k; o.ai = txt.getIntArg(0); o.op = txt.getIntArg(1);
				o.at = txt.getIntArg(2); o.df = txt.getIntArg(3); o.mt = txt.getIntArg(4); o.er = txt.getIntArg(5);
				o.nClass = txt.getIntArg(6);
				o.strName = txt.readNextLine();
				for(int m=0;m<4;m++)
					o.strProfile[m] = txt.readNextLine();
				if(o.imgFace==null) o.imgFace = png.prepareImages(PNGList.MSR_FACE_BIG, k);
			}
		}
	}
	private void loadTourDB() {
		txt.read(1,3);
		for(int k=0;k<def.MAX_TOUR;k++) {
			// The tournament name comes before the numeric args are taken. The limit arg is in
			// minutes and is stored as milliseconds, e.g. 10 becomes 600000.
			if(txt.readScene(k)) {
				TourInfo o = tourFile.objs.get(k);
				o.strTour = txt.readNextLine();
				o.nTourCutOff = txt.getIntArg(0); o.nTourLicense = txt.getIntArg(1); o.nTourBonus = txt.getIntArg(2);
				o.nTourLimitTime = txt.getIntArg(3)*60*1000;
				o.nTourMaxExtend = txt.getIntArg(4);
			}
		}
	}
	/**
	 * Medal k is bit k of bitMedal. The board uses bits 0..29, while countMedal counts only bits
	 * 0..23.
	 */
	void setMedal(int k) { bitMedal |= (1<<k); }
	boolean isSet(int k) { return (bitMedal&(1<<k))!=0; }
	int countMedal() {
		int r = 0;
		for(int k=0; k<24;k++)
			if(isSet(k)) r++;
		return r;
	}
	/**
	 * The chosen image is decoded at 128×128 on a separate thread and stored in imgRegister, which
	 * register scene 1 draws every frame. A null uri or a decoding exception leaves the previous
	 * image in place.
	 */
	void getPicture() {
		GameView.openGallery(new MSUriReciever() {
			@Override
			public void onReceive(final Uri uri) {
				(new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							if(uri!=null)
								imgRegister = Image.createImage(uri,128,128);
						} catch (Exception e) {
							Log.d("velnerel.lib","take picture "+e.toString());
						}
					}})).start();
			}});
	}
	/**
	 * Scene 0 builds the dialog and scene 1 paints it each frame. The finish button moves to scene
	 * 3, which creates the profile and falls through to default to leave the screen.
	 */
	private void register(Graphics g) {
		final int x = GameView.cx;
		switch(nScene) {
		case 0:
			// Uses the signed-in account icon when one exists and no image is set yet; otherwise
			// it uses the default menu image.
			if(null!=ArmActivity.mGPGS.bmpUserIcon&&imgRegister==null)
				imgRegister = Image.createImage(ArmActivity.mGPGS.bmpUserIcon,128,128);
			else
				imgRegister = png.prepareImages(PNGList.MSR_MENU0, 24);
			App.misc.drawCover(g);
			App.misc.drawTitle(g,Misc.getString(R.string.tour_regtitle));
			App.misc.addCloseButton(dlg,true);
			
			edit = new CtrlEdit(ArmActivity.mGPGS.isConnected()?ArmActivity.mGPGS.strGoogleName:Misc.getString(R.string.tour_defaultName),6);
			edit.setBounds(GameView.cx-64, 200, 128, 27); edit.setFontSize(12);
			dlg.addChild(edit);
			
			dlg.addChild(new CtrlButton(x,280,Misc.getString(R.string.tour_finish),GameView.ASW-x-10,30)
				.registerClickHandler(new CtrlButton.ClickHandler() {
					@Override
					public void onClick(CtrlBase c) {
						strNewName = edit.strTitle;
						if(strNewName==null||strNewName.length()==0) {
							GameView.showBriefMsg(Misc.getString(R.string.tour_namerequired));
							strNewName = "";
						} else {
							// With no existing save the profile is created at once. Otherwise
							// question 1200 asks first, and only result 0 proceeds.
							if(SaveFile.isAllFileExist()==false) nScene=3;
							else App.LoadQuestion(1200,new MSEventHandler() {
								@Override
								public void onResult(int result) {
									if(result==0) nScene=3;
								}
							});
						}
					}
				}));
			dlg.addChild(new CtrlButton(10,280,Misc.getString(R.string.tour_changepic),x-10,30)
				.registerClickHandler(new CtrlButton.ClickHandler() {
					@Override
					public void onClick(CtrlBase c) {
						getPicture();						
					}
				}));
			dlg.addChild(new CtrlButton(png.loadImageAsDrawable(PNGList.MSR_COMMON,13),true)
				.registerClickHandler(new CtrlButton.ClickHandler() {
					@Override
					public void onClick(CtrlBase c) {
						// Rotates the preview by 90 degrees. ID 4097 lets scene 1 invalidate this
						// button every frame so it stays drawn over the image.
						imgRegister = Image.createImage(imgRegister,90f);
						dlg.invalidate();
					}
				}).setBounds(GameView.cx-64, 60, 32, 32).setProperty(true, true).setID(4097));

			g.setFontSize(defkey.FONT_SIZE);
			nScene++;
			break;
		case 1:
			App.misc.drawCover(g);
			App.misc.drawTitle(g,Misc.getString(R.string.tour_regtitle));
			Misc.drawFramedImage(g, imgRegister, "", GameView.cx-64,60,128,128);
			
			dlg.getChildByID(4097).invalidate();
			dlg.paint(g);
			dlg.invalidate();
			break;
		case 3:
			// Reloads rival definitions, rerolls their ratings, resets medals and starts the
			// calendar at 3. It then saves before temporary records, AI data and images are
			// discarded.
			loadDB();
			RocknRoll();
			my.init(); my.idDB = -100; my.iFace=App.rnd.nextInt(def.MAX_CHARACTER);
			my.strName = strNewName; my.imgFace = imgRegister;
			my.imgFace.write2File("myFace.png");
			nTourCalendar = 3;
			oldBitMedal = bitMedal = 0; oldBingoLine = 0;
			my.strProfile[profile_NATION] = ArmActivity.getCountry();
			for(int k=profile_AGE;k<=profile_JOB;k++)
				my.strProfile[k] = getPlayer(-my.iFace).strProfile[k];
			save();
			imgRegister = null;
			SaveFile.bModified = true;
			CtrlRecordList.deleteTempRecord();
			Ai.deleteAllTP();
			png.releaseAllImage();
			//no break;
		default:
			imgRegister = null;
			App.returnState();
		}
	}
	/**
	 * Gives each rival a fresh rating from its ai: max(0, min(100, ai + rnd(20) - 5) * 2500/100 +
	 * rnd(25) - rnd(25)). Example: ai 60 with a roll of 10 gives 65*25 = 1625, then the two small
	 * rolls nudge it.
	 */
	void RocknRoll() {
		App.randomize();
		for(int k=0;k<def.MAX_CHARACTER;k++) {
			s_player w = getPlayer(-k);
			w.initScore();
			w.nRankPoint = Math.max(0, (Math.min(100, w.ai+App.getRnd(20)-5))*2500/100
					+App.getRnd(25)-App.getRnd(25));
		}
	}
	/**
	 * Scene 0 builds the page once and scene 1 repaints it. Any other scene, set by the close
	 * button, returns and frees the slide show cache.
	 */
	private void ROOM_Trophy(Graphics g) {
		switch(nScene) {
		case 0:
			if(!tourFile.bRecalced) InAppVerify.showWait(true);
			App.beginTransition();
			App.playMMFRaw(R.raw.misc10,true);
			dlg.paint(g);
			App.misc.drawTitle(g,App.mvMenu.strPath+Misc.getString(R.string.tour_trophyroom));
			App.misc.addCloseButton(dlg,true);
			tourFile.setBounds(160,60,GameView.ASW-20-150,GameView.ASH-110);
			tourFile.setPageSize(140, 180); tourFile.recalcLayout();
			dlg.addChild(tourFile); tourFile.bTransparent = true;
			drawPlayerInfo(g,my,10,60);
			App.endTransition();
			InAppVerify.showWait(false);
			nScene++;
			break;
		case 1:
			dlg.paint(g);
			break;
		default:
			App.returnState();
			App.beginTransition();
			tourFile.releaseCache();
			System.gc();
		}
	}
	/**
	 * Same three-step flow as the trophy room, but for the player list, with a help line drawn
	 * under it.
	 */
	private void ROOM_Record(Graphics g) {
		switch(nScene) {
		case 0:
			if(!playerFile.bRecalced) InAppVerify.showWait(true);
			App.beginTransition();
			App.playMMFRaw(R.raw.misc13,true);
			dlg.paint(g);
			App.misc.drawTitle(g,App.mvMenu.strPath+Misc.getString(R.string.tour_recordroom));
			App.misc.addCloseButton(dlg,true);
			playerFile.setBounds(160,60,GameView.ASW-20-150,GameView.ASH-110);
			playerFile.setPageSize(140, 180); playerFile.recalcLayout();
			dlg.addChild(playerFile); playerFile.bTransparent = true;
			drawPlayerInfo(g,my,10,60);
			g.setFontColor(0xffffff, -1);
			g.setFontSize(8);
			g.drawString(Misc.getString(R.string.tour_recordroomhelp), 160f, GameView.ASH-20, 36);
			g.setFontSize(defkey.FONT_SIZE);
			dlg.paint(g);

			App.endTransition();
			InAppVerify.showWait(false);
			nScene++;
			break;
		case 1:
			dlg.paint(g);
			break;
		default:
			App.returnState();
			App.beginTransition();
			playerFile.releaseCache();
			System.gc();
		}
	}
	/**
	 * Draws from App.rnd, so the choice follows whatever seed getStatistics set.
	 */
	private String strRandom(String ... vararg) {
		return vararg[App.rnd.nextInt(vararg.length)];
	}
	
	/**
	 * Reads the name with its own TextFile, leaving the shared txt reader's position untouched.
	 */
	private String getTourName(int k) {
		TextFile txt = new TextFile();
		txt.read(1,3);
		txt.readScene(k);
		return txt.readNextLine();
	}
	/**
	 * Appends the most recent title, scanning from index 19 down, and then a rating or
	 * head-to-head verdict.
	 */
	private String getStatisticsGlobal(s_player player) {
		String sz = "";
		for(int k=19; k>=0;k--) {
			if(player.nPrize[k]>3) {
				sz += Misc.getString(R.string.tour_winner,getTourName(k));
				break;
			}
		}
		if(player.nRankPoint>=2000) sz += Misc.getString(R.string.tour_7gosu);
		else if( player.vsWin+player.vsLose==0 ) sz += Misc.getString(R.string.tour_exp,player.strProfile[profile_PLAYTIME]);
		else {
			// The win rate is the rival's wins over decisive games against the user, e.g. 3 of 10
			// gives 0.3, which falls in the dgn_a band.
			float winRate = (float)player.vsWin/(player.vsWin+player.vsLose);
			if( winRate<=0.2f) sz += Misc.getString(R.string.dgn_s);
			else if( winRate<=0.35f) sz += Misc.getString(R.string.dgn_a);
			else if( winRate<=0.6f) sz += Misc.getString(R.string.dgn_b);
			else if( winRate<=0.7f) sz += Misc.getString(R.string.dgn_c);
			else sz += Misc.getString(R.string.dgn_f);
		}

		return sz;
	}
	/**
	 * Seeding App.rnd with calendar*100+idDB makes the same player get the same text within a
	 * season. The shared generator then continues from that seed for later draws. Below 8 decisive
	 * games, only a short early remark is returned.
	 */
	private String getStatistics(s_player player) {
		String sz = "";
		App.rnd.setSeed(nTourCalendar*100+player.idDB);
		if( player.Win+player.Lose<8 ) {
			if( player.Win==player.Lose || player.Win+player.Lose<3 ) {
				sz = player.idDB>0?(strRandom("솔직히 ", "글쎄요...","네?누구요?")+" 뭐라고 평가하기엔 아직 이른 선수입니다."):
					"이번 시즌에는 어떤 모습을 보여줄지 조금 더 지켜봐야겠습니다.";
				return sz;
			} else if( player.Win>player.Lose) {
				sz = player.idDB>0?(
						"언제까지 지금의 상승세가 이어질지는 모르겠습니다만,"+
						strRandom("지켜볼만한 선수입니다.",
								" 곧 바닥을 드러내지 않을까요?",
								"하위그룹상대로는 그럭저럭 승수를 쌓고 있군요.")):(
						"아직까진 그리 나쁘지 않군요."+
						strRandom("이 선수특징이 원래 반짝하는 스타일이라.더 두고봐야 합니다.",
								"시즌초반이라 섣부른 판단은 금물이라고 봅니다.",
								"전성기 기량이 나올지는 모르겠습니다만,좋은 시즌 초반을 맞이하고 있습니다."));
				return sz;
			} else if ( player.Win<player.Lose) {
				sz = player.idDB>0?(
						"별로 언급하고 싶지않은 선수입니다."+
						strRandom("굳이 말하자면,흔하디 흔한 하수중에 한명이랄까?",
								"전형적인 초보자인 이 선수의 경기를 보는 것은 정말 시간낭비일 뿐입니다.",
								"경기에 전혀 성의를 보여주지 않더군요.")):(
						strRandom("저번 시즌이 끝나고 나서 도데체 뭘하고 다녔는 지 궁금하군요.",
								"별로 언급하고 싶지않은 선수입니다.",
								"왜 적성에 안맞는 일에 시간을 낭비하는 지 모르겠군요."));
				return sz;
			}
		}
		
		int c = player.nClass;
		if( player.nRankPoint>=2000) c = 4;
		// Recent form: if the rival gained at least 10 in its last game rate over three,
		// class-based praise replaces the usual evaluation.
		if( player.dRP[0]>=0 && player.getAcquiredRPRateInLastGame(3)>=10)  {
			String sz2 = "";
			switch(c) {
			case 0:
				sz2 = strRandom("뭐 초보들 ","하위그룹","만년 꼴지그룹","소위 말하는 듣보잡들")+"을 상대로  "+
					strRandom("손쉬운","공짜","거저먹는")+" 승리"+
						strRandom("는 누구나 할 수 있는 것 아닌가요?",
							"나 하는 선수일 뿐입니다.",
							"는 이 선수도 할 수 있다는 것 정도가 제 평가입니다.");
				break;
			case 1:
				sz2 = strRandom("뭐 어중간한 선수들",
								"중하위그룹","그다지 뛰어나지 않은 선수들","만년 중위권 선수들")+
						"을 상대하니 "+strRandom("그런대로 ","적당한","욕은 먹지않을")+" 승률은 유지하는군요.";
				break;
			case 2:
				sz2 = "마지막경기는 "+strRandom("그런데로","어느정도","뭐랄까...","몇몇 멍청한 수를 제외하곤")+" "+
						strRandom("봐줄만 했습니다.","대국이라고 할만했습니다.","그리 나쁘지 않았습니다.");
				break;
			case 3:
			case 4:
				sz2 = strRandom("최근 좋은 기세입니다.", "대단한 기세로 치고 올라오네요.",
						"훌륭한 선수가 틀림없습니다.", "역시 훌륭한 선수 맞습니다.정말 명불허전이네요.", 
						"제가 제일 좋아하는 선수중 한명입니다.")+strRandom(
							"더불어,이 선수의 최근 경기들은 ",
							"게다가 바로전 경기는 ","")+
						strRandom("모두가 주목해야할만한 ","놀라운 집중력이 돋보였던 ",
								"정말 인상적인 ")+"경기라고 할 수 있습니다.";
				break;
			}
			sz += sz2;
			return sz;
		}

		return aiEvaluate(player);
	}
	
	/**
	 * Builds one sentence from three buckets: a rating-per-game score k, an error tendency v and a
	 * class c. Example: RP 1500, 20 games, class 1 (baseline 40) and 3 wins in the last 8 give
	 * 1500/60 + 12 = 37, so k = 1.
	 */
	private String aiEvaluate(s_player player) {
		int c = player.nClass;
		if(player.nRankPoint>=2000) c = 4;
		
		// For the user the divisor is wins plus losses. For a rival it is its games plus the class
		// baseline, which damps the score early in a season.
		int x = (player==my)?player.Win:(player.Win+player.Lose), y = (player==my)?player.Lose:(gamesPerLevel[c]);  
		float r = player.nRankPoint/(x+y) + player.countWinInLastGame(8)*4;
		int k=4, v=0;
		
		if(r>=40) k = 0;
		else if(r>=30) k = 1;
		else if(r>=20) k = 2;
		else if(r>=10) k = 3;
		else k = 4;
		
		if( player.er>=50 ) v = 4;
		else if( player.er>=30 ) v = 3;
		else if( player.er>=15 ) v = 2;
		else if( player.er>=5 ) v = 1;
		else v = 0;
		
		// The user's error bucket is driven by recent wins rather than er: 8 of 8 gives 0, and 0
		// of 8 gives 4.
		if(player==my) {
			int t = player.countWinInLastGame(8);
			if(t==8) v = 0;
			else if(t>5) v = 1;
			else if(t>3) v = 2;
			else if(t>0) v = 3;
			else v = 4;
		}
		// r is reused as a flag: 1 when the error and progress buckets agree (low error with k <
		// 2, or higher error with k ≥ 2). The flag then chooses between the two connective
		// particles.
		r =	(v==0||v==1)?((k<2)?1:0):
			(((v==2||v==3||v==4)&&k>=2)?1:0);
		
		String sz = _error[v];
		sz += " 수를 두";
		// The top class with a strong score switches to phrase 5, and weak low classes switch to
		// phrase 6. Each case recomputes the flag from v alone.
		if ( k<=1 && c==4 ) { r = v<2?1:0; k=5; }
		if ( (k>=3&&c==0)||(k==4&&c==1) ) { k=6;	r=v>=2?1:0; }
		sz += r>=0.5f?"는 ":"나 ";
		sz += _progress[k];
		sz += " "; sz += classNames[c];

		return sz;
	}
	/**
	 * Looks up the round label one past the rounds won. With bFromZero false it steps back one,
	 * giving the label for the round before the last win.
	 */
	String getWinningPosition(s_player player,boolean bFromZero) {
		String sz = "";
		int kw = 0;
		if(player.nCurrentTour>=0) {
			kw = (player.nPosition&0xf0)>>4;
			if(!bFromZero) kw--;
			sz = Misc.getStringArray(R.array.tour_loc, kw+1);
		}
		return sz;
	}
	/**
	 * Label for the player's current round, from tour_loc0 while alive and tour_loc1 once knocked
	 * out. It is empty outside a tournament or beyond round 3.
	 */
	String getPositionInfo(s_player player) {
		String sz= "";
		if( player.nCurrentTour>=0) {
			int ks = player.nPosition&0xf, kw = (player.nPosition&0xf0)>>4;
			if( kw<=3 ) sz = Misc.getStringArray(ks<8?R.array.tour_loc0:R.array.tour_loc1,kw);
		}
		return sz;		
	}
	/**
	 * Saves, then starts a game against the other id in the pairing. Setting nScene to 22 makes
	 * the bracket screen rebuild from scene 0 when the game state returns here.
	 */
	void playMyNextMatch() {
		save();
		App.board.bChess = my.nCurrentTour>=256;
		App.board.bTrainMode = false;
		App.board.bVSMode = false;
		App.callState(CCC3.GAME_GAMMING);
		App.board.player1 = my;
		App.board.player2 = getPlayer(myTour.idNextBattle[my.idDB==myTour.idNextBattle[0] ?1:0]);
		App.board.myTour = myTour;
		App.board.resetState(Board.BOARD_PREPARE);
		nScene = 22;
	}
	/**
	 * Bracket screen state machine. Scenes 0/99 build, 1 shows, and 2 plays one simulation step.
	 * Scenes 3–5 handle playing or forfeiting, 10–12 the season end, and 20–21 the announcement of
	 * the user's match; any other value leaves.
	 */
	private void ROOM_Tour(Graphics g) {
		switch(nScene) {
		case 0:
		case 99:
			if(myTour==null) { nScene=999; return; }
			save();
			dlg.removeChildren();
			g.resetClip();
			App.misc.drawTourCover(g);
			App.misc.drawTitle(g,myTour.strTour);
			App.misc.addCloseButton(dlg,true);

			updateIDS(myTour);
			findNextBattle(myTour);
			dlg.addChild(new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.ic_media_play),Misc.getString(R.string.tour_proceed),false)
				.registerClickHandler(new CtrlButton.ClickHandler() {
					@Override
					public void onClick(CtrlBase c) { App.playEffect(R.raw.fx08); nScene=2; }
				})).setBounds(GameView.ASW-47-111, 13, 110, 33);
			dlg.addChild(
					new CtrlButton(png.loadImageAsDrawable(PNGList.MSR_ACTION,6),Misc.getString(R.string.tour_quit),false)
						.registerClickHandler(new CtrlButton.ClickHandler() {
							@Override
							public void onClick(CtrlBase c) { nScene=4; }
						})).setBounds(GameView.ASW-47-111-71, 13, 70, 33);
			App.playMMFRaw(my.nCurrentTour<0?R.raw.misc08:R.raw.misc00,true);
			nScene = 1;
			// no break;
		case 1:
			setInputScene(1);
			if(!dlg.getChildByIndex(0).isUpdated()) {
				App.misc.drawTourCover(g);
				App.misc.drawTitle(g, myTour.strTour);
			}
			drawTree(g);
			dlg.paint(g);
			// When no pairing remains, the season end is reached through scene 2.
			if(!findNextBattle(myTour)) nScene=2;
			break;
		case 2: 
			{
				// Each step advances the other three tournaments by one match, then either stops
				// at the user's match (scene 20) or simulates the next rival-only match.
				simulateOtherTournaments();
				updateIDS(myTour);
				if(findNextBattle(myTour)) {
					for(int k=0;k<2;k++) if(myTour.idNextBattle[k]==my.idDB) { nScene=20; return; }
					updateIDS(myTour);
					simulateBattle(getPlayer(myTour.idNextBattle[0]),getPlayer(myTour.idNextBattle[1]));
					// While the user is still in, the screen rebuilds through scene 99. Once the
					// user is out, nScene stays 2, so the rest of the bracket runs one match per
					// frame.
					if( (my.nPosition&0xf)<8 ) { findNextBattle(myTour); nScene=99; }
				} else nScene=10; 
			}
			save();
			break;
		case 3:
			App.misc.drawTourCover(g);
			playMyNextMatch();
			break;
		case 4:
			App.LoadQuestion(36);
			nScene++;
			break;
		case 5:
			// nParam 1 cancels the quit question. Otherwise the whole tournament is run to its end
			// in this frame, and each of the user's pairings is scored as a loss.
			if(App.nParam==1) { nScene=1; break; }
			CtrlRecordList.deleteTempRecord();
			do {
				nScene=2;
				ROOM_Tour(g);
				if(nScene==20)
					updateBattleResult(my,getPlayer(myTour.idNextBattle[my.idDB==myTour.idNextBattle[0]?1:0]),-1);
			} while(nScene!=10);
			break;
		case 10:
			findNextBattle(myTour);
			
			// The result data is captured before endSeason clears myTour. idNextBattle[0] now
			// holds the lone survivor, which scene 11 shows as champion.
			App.nRData[0] = (my.nCurrentTour)&0xff;
			App.nRData[1] = myTour.nTourBonus;
			App.nRData[2] = myTour.idNextBattle[0];
			App.strRData[0] = myTour.strTour;
			
			endSeason();
			save();
			
			nScene++;
			break;
		case 11:
			App.dimmScreen();
			dlg.removeChildren();
			png.drawGeneralImage(g, PNGList.MSR_TOURB, 20, GameView.cx, 0, 280, -1, 17);
			drawPlayerInfo(g,getPlayer(App.nRData[2]),GameView.cx-70,79);
			dlg.addChild(new CtrlButton(png.loadImageAsDrawable(PNGList.MSR_TOUR,App.nRData[0]),App.strRData[0]+" "+Misc.getString(R.string.tour_champion),false)
				.registerClickHandler(new CtrlButton.ClickHandler() {
					@Override
					public void onClick(CtrlBase c) { nScene=999; }
				})).setBounds(GameView.cx-140, 260, 280, 30);
			nScene++;
			setInputScene(12);
			App.MidiStop();
			App.playMMFRaw(R.raw.fx06,false);
			break;
		case 12:
			dlg.paint(g);
			return;
		case 20:
			dlg.removeChildren();
			g.resetClip();
			App.dimmScreen();
			App.MidiStop();
			App.playMMFRaw(R.raw.fx00,false);			
			// The engage button moves to scene 3 and, when a video is available, also offers it
			// through question 1201. The revert button returns to the bracket through scene 99.
			dlg.addChild(new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.ic_media_play),getPositionInfo(my)+" "+Misc.getString(R.string.tour_engage),false)
				.registerClickHandler(new CtrlButton.ClickHandler() {
					@Override
					public void onClick(CtrlBase c) {
						nScene=3;
						if(MainActivity.theActivity.video!=null && MainActivity.theActivity.video.isAvailable())
							App.LoadQuestion(1201,new MSEventHandler(){
								@Override
								public void onResult(int result) {
									if(result!=0) return;
									MainActivity.theActivity.video.show();
								}
							});
					}
				})).setBounds(GameView.cx-140, 240, 248, 30);
			dlg.addChild(new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.ic_menu_revert),null,false)
				.registerClickHandler(new CtrlButton.ClickHandler() {
					@Override
					public void onClick(CtrlBase c) {
						nScene=99;
					}
				})).setBounds(GameView.cx+110, 240, 30, 30);
			nScene++;
			setInputScene(21);
			break;
		case 21:
			// idNextBattle[0] is drawn on the left and [1] on the right.
			drawPlayerInfo(g,getPlayer(myTour.idNextBattle[0]),GameView.cx-140,59);
			drawPlayerInfo(g,getPlayer(myTour.idNextBattle[1]),GameView.cx+1,59);
			dlg.paint(g);
			break;
		case 22:
			nScene=0;
			break;
		default:
			save();
			png.releaseAllImage(); 
			App.returnState();			
			App.beginTransition();			
			return;
		}
	}
	
	/**
	 * Empty placeholder box for a later-round slot, labelled with that round's tour_loc0 name.
	 */
	private void _drawEmptySlot(Graphics g,int k,int X,int Y,int W) {
		final int H = 24;
		RectF r =new RectF(X,Y,X+W,Y+H);
		Misc.drawEmbedFrame(g, r, 0xff808080);
		g.setFontColor(def.MAIN_RGB, -7);
		g.drawString(Misc.getStringArray(R.array.tour_loc0, k), r.centerX(),r.centerY(),
				3);
	}
	/**
	 * Draws four columns: all eight slots, then each player again in every later column up to the
	 * rounds it has won. finish counts how many later slots are filled, so the remainder get empty
	 * placeholders. The clip keeps the cover redraw below the 56-pixel title area.
	 */
	private void drawTree(Graphics g) {
		int finish[] = {0,0,0};
		int W = (GameView.ASW-26)/4, H = W-10;
		g.reserveClip();
		g.setClip(0,56,GameView.ASW,GameView.ASH-56);		
		App.misc.drawTourCover(g);
		g.recoverClip();
		
		for(int k=0;k<8;k++) {	
			s_player w = getPlayer(myTour.ids[k]);
			int kw = (w.nPosition&0xf0)>>4;
			
			CtrlPlayerInfo.drawTourSlot(g,0,w,20,(k*32)+56-(k%2)*5+3,H,myTour);
			if(kw>=1)
				CtrlPlayerInfo.drawTourSlot(g,1,w,20+W,((k/2)*64)+72-(finish[0]%2)*37+19,H,myTour);
			finish[0]+=(kw>=1?1:0);
			if(kw>=2)
				CtrlPlayerInfo.drawTourSlot(g,2,w,20+W*2,((k/4)*128)+104,H,myTour);
			finish[1]+=(kw>=2?1:0);
			if(kw>=3)
				CtrlPlayerInfo.drawTourSlot(g,3,w,20+W*3,168,H,myTour);
			finish[2]+=(kw>=3?1:0);
		}
		for(int k=finish[0];k<4;k++) _drawEmptySlot(g,1,20+W,((k)*64)+72-(k%2)*38+19,H);
		for(int k=finish[1];k<2;k++) _drawEmptySlot(g,2,20+W*2,((k)*128)+104,H);
		if(finish[2]==0) _drawEmptySlot(g,3,20+W*3,168,H);
		drawTourLevel(g,20+W*3,206);
		drawTreeRoot(g,(int)(20+W*3.5f),160);
	}
	private void drawTourLevel(Graphics g,int X,int Y) {
		g.setFontColor(0xffffff,-1);
		g.setFontSize(10);
		// Average rival ai divided by 10 gives stars. Example: an ai sum of 245 gives 245/7 = 35,
		// which is 3.5 stars, and the clip cuts the five 10-pixel stars to 35 pixels.
		float avgIQ = (float)getAvgIQ(my.nCurrentTour)/10;
		String sz = String.format(Locale.US,"%.1f",avgIQ);
		String szWinRate = Misc.getString(R.string.tour_level);
		float starX = X + (int)g.drawString(szWinRate, X, Y, 6) + 4;
		Image star = png.prepareImages(PNGList.MSR_UI, 5);
		star.forceSize(10,10);
		g.reserveClip();
		g.clipRect(starX,Y-5,starX+avgIQ*10,Y+10);
		for(int k=0;k<5;k++)
			g.drawImage(star, starX+k*10, Y-5, 20);
		g.recoverClip();
		g.drawString(sz, starX+4+avgIQ*10, Y-5, 20);
		
		// The estimate is in permille and is shown only strictly between 0 and 1000, e.g. 125
		// prints as 12.5%.
		int per = estimateWinRate();
		if(per>0&&per<1000) {
			sz = Misc.getString(R.string.tour_betofyou)+(per/10)+"."+(per%10)+"%";
			Y+=12;
			g.drawString(sz, X, Y, 6);
		}
		if(myTour.nTourBonus>0) {
			Y+=12;
			g.setFontColor(def.MAIN_RGB, -1);
			sz = Misc.getString(R.string.tour_champprize,myTour.nTourBonus); 
			g.drawString(sz, X, Y, 6);				
		}
		g.setFontSize(defkey.FONT_SIZE);
	}
	
	private void drawTreeRoot(Graphics g,int x,int y) {
		Image img = png.prepareImages(PNGList.MSR_TOUR, my.nCurrentTour&0xff);
		if(img==null) return;
		img.zoom(0.5f, 0.5f);
		g.drawImage(img, x, y, 33);
	}
	
	/**
	 * Estimates the user's title chance in permille. Each surviving rival adds rating shares (out
	 * of 10) to nA for the user and nB for the rival; head-to-head shares are added with the
	 * rival's wins going to nB. The result is 0 when the user is eliminated and 1000 once the user
	 * has won three rounds.
	 */
	private int estimateWinRate() {
		final int LEVEL_STEP = 8, MAX = 1000;
		int kw = (my.nPosition&0xf0)>>4;
		if((my.nPosition&0xf)>=8) return 0;
		if(kw==3) return MAX;
		
		// n is the number of extra multiplications: the user needs 3 - kw more wins, so the base
		// is raised to that power.
		int n = LEVEL_STEP/4-kw, nA = 0, nB = 0;
		for(int k=0;k<LEVEL_STEP;k++) {
			if(myTour.ids[k]==my.idDB) continue;
			s_player ot = getPlayer(myTour.ids[k]);
			if( (ot.nPosition&0xf)>=8) continue;
			
			int rp = (int)(ot.nRankPoint+my.nRankPoint);
			if(rp==0) { nA++; nB++; }
			else { 
				nA += (int)(my.nRankPoint*10/rp); 
				nB += (int)(ot.nRankPoint*10/rp);
			}
			
			int nXGame = ot.vsWin+ot.vsLose;
			if(nXGame>0) {
				nB += ot.vsWin*10/nXGame;
				nA += ot.vsLose*10/nXGame;
			}
		}
		int nRet = nB+nA;
		if( nRet==0) return MAX;
		// Example: nA = nB gives 500, and at round 0 two more multiplications give 250 and then
		// 125.
		nRet = nA*MAX/nRet;
		
		int nBase = nRet;
		for(int k=0;k<n;k++)
			nRet = nRet*nBase/MAX;
		return nRet;
	}
	
	/**
	 * The four concurrent tournaments sit at k*5 + calendar%5. Each one other than the user's gets
	 * one simulated match.
	 */
	private void simulateOtherTournaments() {
		for(int k=0;k<4;k++) {
			TourInfo t = tourFile.objs.get(k*5+(nTourCalendar)%5);
			if(t==myTour) continue; 
			updateIDS(t);
			if(findNextBattle(t))
				simulateBattle(getPlayer(t.idNextBattle[0]),getPlayer(t.idNextBattle[1]));
		}
	}
	/**
	 * Collects the first two surviving players, taking lower rounds first and slot order within a
	 * round. The count c is not reset between rounds. With fewer than two survivors it returns
	 * false, leaving the lone survivor, if any, in idNextBattle[0].
	 */
	private boolean findNextBattle(TourInfo t) {
		int c = 0, kw = 0;
		t.idNextBattle[1] = t.idNextBattle[0] = -1;
		for(kw=0;kw<4;kw++) {
			for(int ks=0;ks<8;ks++) {
				int w = (getPlayer(t.ids[ks]).nPosition);
				if(((w&0xf0)>>4)!=kw) continue;
				if((w&0xf)<8) t.idNextBattle[c++] = t.ids[ks];
				if(c==2) return true;
			}
		}
		
		return false;		
	}
	/**
	 * Each side starts from its rating, a bonus from mt and a penalty drawn against er. Over 20
	 * rounds, each side's er lowers its chance to cut the other side's score by up to (ai+1)*30. A
	 * tie goes to b.
	 */
	private void simulateBattle(s_player a,s_player b) {
		float aiA = (a.ai+1)*30, aiB = (b.ai+1)*30;
		float scoreA = a.nRankPoint+(1+a.mt)*5-App.getRnd(1+a.er)*3, scoreB = b.nRankPoint+(1+b.mt)*5-App.getRnd(1+b.er)*3;
		for(int k=0;k<10*2;k++) {
			if(App.getRnd(100)>=a.er)
				scoreB -= App.getRnd((int)aiA);			
			if(App.getRnd(100)>=b.er)
				scoreA -= App.getRnd((int)aiB);
		}
		int info = scoreA>scoreB?1:-1;
		// A margin under 30 records a draw in addition to the win/loss, so the bracket still gets
		// a winner.
		if(Math.abs(scoreA-scoreB)<30) updateBattleResult(a,b,0);
		updateBattleResult(a,b,info);
	}
	/**
	 * Both ratings are read before either update, so the second update uses the pre-game rating of
	 * the first player.
	 */
	void updateBattleResult(s_player a,s_player b,int info) {
		int rpB = (int)b.nRankPoint, rpA = (int)a.nRankPoint;
		updatePlayer(a,info,rpB,b==my);
		updatePlayer(b,-info,rpA,a==my);
	}
	/**
	 * Updates counts, bracket position, prize and error tendency, then the rating. r is the actual
	 * score on a 0/512/1024 scale, and calc_E1 gives the expected score.
	 */
	private void updatePlayer(s_player w,int info,int rpX,boolean bVs) {
		final int idx_scale = 512, max_scale = 1024;
		int r = 0, idx;
		
		switch(info) {
		case 0:
			w.Draw++;
			if(bVs) w.vsDraw++;
			r = idx_scale;
			break;
		case 1:
			w.Win++;
			if(bVs) w.vsWin++;
			
			if(w.nCurrentTour>=0) {
				int kw;
				// A win adds one round in the high nibble. Reaching 3 is a title: it increments
				// nPrize past 3 and can raise the class to the tournament's bonus.
				w.nPosition += 0x10;
				kw = (w.nPosition&0xf0)>>4;
				if(kw==3) { w.nPrize[w.nCurrentTour&0xff]++; if(tourFile.objs.get(w.nCurrentTour&0xff).nTourBonus>w.nClass) w.nClass = tourFile.objs.get(w.nCurrentTour&0xff).nTourBonus; }
				else w.nPrize[w.nCurrentTour&0xff] = (byte)Math.max(w.nPrize[w.nCurrentTour&0xff],kw+1);
			}
			
			// er drifts up after a win and down after a loss. The chance of each drift is the
			// player's win or loss share, and er stays within 0..100.
			if(App.getRnd(w.Win+w.Lose)<w.Win)
				w.er = Math.min(w.er+1, 100);
			r = max_scale;
			break;
		case -1:
			w.Lose++;
			if(bVs) w.vsLose++;
			r = 0;
			
			if(App.getRnd(w.Win+w.Lose)<w.Lose)
				w.er = Math.max(w.er-1, 0);
			
			if(w.nCurrentTour>=0) {
				int kw;
				// A loss sets bit 3, pushing the low nibble to 8 or more, which marks elimination
				// while keeping the slot in bits 0..2.
				w.nPosition += 0x08;
				kw = (w.nPosition&0xf0)>>4;
				w.nPrize[w.nCurrentTour&0xff] = (byte)Math.max(w.nPrize[w.nCurrentTour&0xff],kw+1);
			}
			break;
		}
		
		int rp = calc_E1((int)w.nRankPoint,rpX);
		// The step size is 25 for the user's first 30 decisive games. After that it is 15, 10 or 6
		// depending on rating bands at 2400 and 2800.
		if(w==my && w.Win+w.Lose<30) 
			idx = 25;
		else 
			idx = (w.nRankPoint<2400?15:(w.nRankPoint<2800?10:6));
		// Example: step 15, a win and an expectation of 512 give 15*512 >> 8 = +30. A loss gives
		// -30.
		float nVaryRP  = idx*(r-rp)>>8;
		if(w==my&&bBonusRPMode) {
			if(nVaryRP>0) nVaryRP*=2;
			bBonusRPMode = false; // consume bonus even if RP loss
		}
		w.setRP(w.nRankPoint+nVaryRP);
		
		SaveFile.bModified = true;		
	}
	/**
	 * Expected score on a 1..1023 scale from the rating difference. Differences above 1800 or
	 * below -1800 are clamped; otherwise it is MathExt.sin of the difference divided by 20, halved
	 * and offset by 512.
	 */
	private int calc_E1(int A,int B) {
		final int max = 1023;
		int x = (A-B)/20;  if(A-B>1800) return max; else if( A-B<-1800) return 1;
		return (MathExt.sin(x)>>1)+512;		
	}
	
	boolean prepareTour() {
		// True only while the user is in no tournament.
		if(my.nCurrentTour!=-1) return false;
		return true;
	}
	/**
	 * Clears rival entries, then force-registers the user into this season's tournament of grade
	 * nTour, with 0x100 marking chess. On success it fills all four concurrent tournaments,
	 * including the user's, with rivals.
	 */
	int prepareTour(int nTour) {
		if(my.nCurrentTour!=-1) return RE_ALREADY_JOINED;
		
		for(int k=0;k<def.MAX_CHARACTER;k++)
			getPlayer(-k).nCurrentTour = -1;  //remove all players from previous tour
		int q = nTour*5+(nTourCalendar)%5;
		if(App.board.bChess) q |= 0x100;
		int r = registerTournament(my,q,true);
		if(r==0) {
			for(int k=0;k<4;k++) {
				int w=k*5+(nTourCalendar)%5;			
				if(App.board.bChess) w |= 0x100;
				_preparePlayer(w);
			}
		}
		return r;
	}
	/**
	 * Leaves every player out of any tournament and moves to the next season, which also rotates
	 * the tournaments offered.
	 */
	private void endSeason() {
		for(int k=0;k<def.MAX_CHARACTER;k++)
			getPlayer(-k).nCurrentTour = -1;  //remove all players from tour
		my.nCurrentTour = -1;
		myTour = null;
		nTourCalendar++;
	}
	
	/**
	 * Rebuilds the slot→id table from each member's nPosition&7. The user is included only in
	 * myTour.
	 */
	private void updateIDS(TourInfo t) {
		if(t==myTour) t.ids[my.nPosition&7] = my.idDB;
		for(int k=0;k<def.MAX_CHARACTER;k++) {
			if(getPlayer(-k).nCurrentTour<0) continue;
			if((getPlayer(-k).nCurrentTour&0xff)!=t.nTourIndex) continue;
			int w = getPlayer(-k).nPosition;
			t.ids[w&7] = getPlayer(-k).idDB;
		}		
	}
	/**
	 * Members of a tournament. The user is matched on the full value including the chess flag, and
	 * rivals on the low byte.
	 */
	private int _countTourMember(int nTour) {	
		int r = 0;
		if( nTour==my.nCurrentTour ) r++;
		for(int k=0;k<def.MAX_CHARACTER;k++) {
			if(getPlayer(-k).nCurrentTour<0) continue;
			if((getPlayer(-k).nCurrentTour&0xff)==(nTour&0xff)) r++;
		}
		return r;
	}
	/**
	 * Checks entry without registering. It fails when 8 are already entered, or when the license
	 * exceeds the user's class and the cutoff also exceeds the user's rating. Example: LC 2 and RP
	 * 1200 reject class 1 at rating 1000 but accept class 1 at rating 1300.
	 */
	int testifyTournament(final int k) {
		int nTour = k*5+(nTourCalendar)%5;
		
		if(_countTourMember(nTour)>7) return RE_ALREADY_FULL;
		TourInfo w = tourFile.objs.get( nTour );
		App.strRData[0]=w.strTour;
		if(w.nTourLicense>my.nClass&&w.nTourCutOff>my.nRankPoint) {
			App.nRData[0] = w.nTourCutOff; App.nRData[1] = w.nTourLicense;
			return RE_LC_LOW;
		}
		return 0;
	}
	/**
	 * Applies the same capacity and requirement checks. It then gives the player the next free
	 * slot, equal to the member count before joining; the slots are shuffled later.
	 */
	private int registerTournament(s_player p,int nTour,boolean bForce) {
		if( bForce == false && p.nCurrentTour>=0) return RE_ALREADY_JOINED;
		if(_countTourMember(nTour)>7) return RE_ALREADY_FULL;
		
		TourInfo w = tourFile.objs.get( nTour&0xff );
		if(w.nTourLicense>p.nClass&&w.nTourCutOff>p.nRankPoint) {
			App.nRData[0] = w.nTourCutOff; App.nRData[1] = w.nTourLicense;
			return RE_LC_LOW;
		}
		
		p.nPosition = _countTourMember(nTour); p.nCurrentTour = nTour;
		p.strInfo = w.strTour;
		if(p==my) myTour = w; 
		return 0;
	}
	
	/**
	 * Fills the tournament to 8 by lottery. Each pass, each free rival gains points from its
	 * experience factor s and its rating closeness S, and registration is tried once the total
	 * reaches 1000. The loop exits only when 8 members are reached.
	 */
	private void _preparePlayer(int nTour) {
		int v,r = 0,aRating[] = new int[def.MAX_CHARACTER],aRatReset[]=new int[def.MAX_CHARACTER];
		
		App.randomize();
		TourInfo t = tourFile.objs.get( nTour&0xff );
		r = _countTourMember(nTour); v = 0;
		for(int k=0;k<def.MAX_CHARACTER;k++) {
			aRating[k] = k;
			s_player w = getPlayer(-k);
			// A rival with at least 8 decisive games whose rate over its last three games is -20
			// or worse aims one class lower.
			w.nTargetClass = w.nClass;
			v += w.Win+w.Draw+w.Lose;
			if(w.Win+w.Lose>=8&&w.getAcquiredRPRateInLastGame(3)<=-20) 
				w.nTargetClass = Math.max(0,w.nClass-1);
		}
		
		// shuffle the candidate order
		v = v*100/def.MAX_CHARACTER;
		// v was just set to the average games per rival times 100, so s compares each rival with
		// that average.
		for(int k=0;k<def.MAX_CHARACTER;k++) {
			int w = App.getRnd(def.MAX_CHARACTER);
			int a = aRating[k]; aRating[k] = aRating[w]; aRating[w] = a;				
		}
		for(int k=0;k<def.MAX_CHARACTER;k++) aRatReset[k] = 0;
		while(r<8) {
			for(int k=0;k<def.MAX_CHARACTER&&r<8;k++) {
				s_player w = getPlayer(-aRating[k]);
				if( w.nCurrentTour<0 ) {									
					// Rivals above average experience get a flat 5; others get up to 10, e.g. v =
					// 500 and 1 game give min(5000/101 + 1, 10) = 10.
					int s = ((w.Win+w.Draw+w.Lose)*100);
					if( v<s ) s = 5;
					else {
						s++;
						s = Math.min((v*10/s)+1, 10);
					}
					// A is the target rating, 400 + 600 per license level. B is the tolerance
					// band, halved outside the favoured rating side and doubled for bonus
					// tournaments or matching target classes.
					int A = 400+600*t.nTourLicense;
					int B = 120;
					switch(t.nTourLicense) {
					case 0: if(!(w.nRankPoint<A)) B/=2; if(w.nRankPoint>A) B/=2; break;
					case 3: if(!(w.nRankPoint>A)) B/=2; break;
					default: B/=2; break;
					}
					if(t.nTourBonus>0?(w.nRankPoint>A):(w.nTargetClass==t.nTourLicense)) B*=2;
					// Closeness score from 10 down to 1. Example: rating 1300, A 1000 and B 60
					// give 10 - 5 = 5.
					int S = (int)Math.max(10-Math.abs(w.nRankPoint-A)/B,1f);
					aRatReset[k] += S*s+1;
					if( aRatReset[k]>=1000) {
						if( registerTournament(w,nTour,false) ==0) r++;
						else while(_countQualifying(t.nTourCutOff,t.nTourLicense) < 8-r) {
							t.nTourCutOff -= 100; t.nTourLicense = t.nTourCutOff/600;  //loosen condition
						}
					}				
				}
			}
		}
		
		sufflePlayer(nTour);	
	}
	/**
	 * Permutes bracket slots among the tournament's members by swapping nPosition values, so the
	 * registration order does not decide the pairings.
	 */
	private void sufflePlayer(int nTour) {
		s_player [] v = new s_player[8];
		int l = nTour&0xff, w = my.nCurrentTour&0xff;
		int n = (l==w)?1:0,r;
		if(n==1) v[0] = my;
		for(int k=0;k<def.MAX_CHARACTER;k++) {
			if( (getPlayer(-k).nCurrentTour&0xff)!=l) continue;
			v[n++] = getPlayer(-k);
		}
		for(int k=0;k<n;k++) {
			r = App.getRnd(n);
			int a = v[k].nPosition; v[k].nPosition = v[r].nPosition; v[r].nPosition = a;
		}
	}
	/**
	 * Counts free rivals that aim at exactly this license, or aim lower but meet the rating
	 * cutoff.
	 */
	private int _countQualifying(int nCutOff,int nLC) {
		int n = 0;
		for(int k=0;k<def.MAX_CHARACTER;k++) {
			if(getPlayer(-k).nCurrentTour>=0) continue;
			if(getPlayer(-k).nTargetClass==nLC) n++;
			else if(getPlayer(-k).nTargetClass>nLC) continue;
			else if(getPlayer(-k).nRankPoint>=nCutOff) n++;
		}
		return n;
	}
	/**
	 * Sums ai over this tournament's rivals and divides by 7, the rival count in a full field with
	 * the user.
	 */
	private int getAvgIQ(int nTour) {
		int r = 0;
		for(int k=0;k<def.MAX_CHARACTER;k++) {
			if((getPlayer(-k).nCurrentTour&0xff) != (nTour&0xff)) continue;
			r+=getPlayer(-k).ai;
		}
		return r/7;
	}
	/**
	 * The 30 medal bits form six groups of five (bits 5i..5i+4) and five stride-5 lines (bits j,
	 * j+5, ..., j+25). It records each complete line in bLineConfirm and returns how many are
	 * complete.
	 */
	private int countBingGoLine() {
		int line, np, nt = 0;
		for(line=0,np=0;line<6;line++) {
			boolean h = true;
			for(int n=0;n<5;n++,np++)
				h&=isSet(np);
			if(h) nt++;
			bLineConfirm[line] = h;
		}
		for(line=0;line<5;line++) {
			boolean h = true;
			for(int n=0;n<6;n++)
				h &= isSet(n*5+line);
			if(h) nt++;
			bLineConfirm[line+6] = h;
		}
		return nt;
	}
	/**
	 * Bit k is placed at column k/5 and row k%5, so each group of five is drawn as a vertical
	 * line.
	 */
	private Point getPosition(int k) {
		int y = k%5, x = k/5;
		return new Point(GameView.cx-150+x*60,y*45+75);
	}
	private boolean isNew(int k) { 	return isSet(k)&&(oldBitMedal&(1<<k))==0; }
	/**
	 * Scene 0 adds the buttons and falls into 3, which redraws and checks for new lines. Scene 10
	 * pays one present per pass and returns to 3, so N new lines take N passes. Scene 2 shows the
	 * selected medal's text.
	 */
	private void ROOM_Medal(Graphics g) {
		switch(nScene) {
		case 0:
			registerMedalButtons();
			// no break;
		case 3:
			App.playMMFRaw(R.raw.misc11,true);
			App.misc.drawCover(g);
			App.misc.drawTitle(g,App.mvMenu.strPath+Misc.getString(R.string.tour_medalroom));
			App.misc.addCloseButton(dlg,true);

			g.setFontColor(0xffd900, -1);
			if(countBingGoLine()>oldBingoLine) nScene=10;
			else nScene=1;
			drawConnection(g);
			dlg.paint(g);
			break;
		case 1:
			drawConnection(g);
			dlg.paint(g);
			break;
		case 2:
			// Owned medals read their description from resource file 6 and missing ones their hint
			// from file 7. The scene is the medal index.
			App.txt.read(1,isSet(nMedalSelect)?6:7);
			App.txt.readScene(nMedalSelect);
			if( isSet(nMedalSelect)) {
				// Opening a new medal marks it as seen and saves at once, so its new badge does
				// not return.
				if(isNew(nMedalSelect)) {
					oldBitMedal |= (1<<nMedalSelect);
					((CtrlMedalButton)dlg.getChildByID(nMedalSelect+def.BTN_MEDAL)).bNew = false;
					save();
				}
				App.strRData[0] = App.txt.readNextLine();
				App.strRData[1] = App.txt.readNextLine();
				App.strRData[2] = Graphics.FLString(nMedalSelect, 2);
				App.LoadQuestion(1003);
			}else {
				App.strRData[0] = App.txt.readNextLine();
				App.LoadQuestion(1004);
			}
			nScene++;
			break;
		case 10:
			// Presents cycle by paid-line count: a board piece, a chess board piece, then a
			// pattern. Example: 4 paid lines give k = 1 and piece 2.
			givePresent(oldBingoLine%3);
			App.nRData[0] = ++oldBingoLine;
			save();
			App.SaveConfiguration();
			nScene=3;
			break;
		default:
			App.returnState();
			App.beginTransition();
		}
	}
	/**
	 * Gives a piece of tier oldBingoLine/3+1. If that piece is already unlocked it falls back to
	 * case 2, which adds a pattern up to 24 or shows question 1103.
	 */
	private void givePresent(int k) {
		int p = oldBingoLine/3+1;
		switch(k) {
		case 0:
			if(App.isAvailPiece(p,false)) givePresent(2);
			else {
				App.unlockPiece(p,false);						
				App.strRData[0] = Misc.getString(R.string.tour_jboard);							
				App.LoadQuestion(1101);				
			}
			break;
		case 1:
			if(App.isAvailPiece(p,true)) givePresent(2);
			else {
				App.unlockPiece(p,true);
				App.strRData[0] = Misc.getString(R.string.tour_cboard);
				App.LoadQuestion(1101);					
			}
			break;
		case 2:
			if( App.nMaxPattern<24  ) {
				App.strRData[0] = Graphics.FLString(App.nMaxPattern,2);
				App.nMaxPattern++;
				App.LoadQuestion(1102);
			} else App.LoadQuestion(1103);
			break;
		}
	}
	/**
	 * Links each medal to its neighbour in its group and to the one five bits back. Completed
	 * lines are drawn in 0xffd900; other links use 0xff when both ends are owned and 0x4a3212
	 * otherwise.
	 */
	private void drawConnection(Graphics g) {
		int n; Point p,q;
		for(n=0;n<30;n++) {
			boolean h = isSet(n);
			p = getPosition(n);
			if(n%5>0) {
				g.setColor(h&&isSet(n-1)?0xff:0x4a3212);
				q = getPosition(n-1);
				if( bLineConfirm[n/5] ) {
					g.setColor(0xffd900);
					g.drawLine(p.x,p.y,q.x,q.y);				
				}else g.drawLine(p.x,p.y,q.x,q.y);
			}
			if(n/5>0) {
				g.setColor(h&&isSet(n-5)?0xff:0x4a3212);
				q = getPosition(n-5);
				if( bLineConfirm[6+n%5] ) {					
					g.setColor(0xffd900);
					g.drawLine(p.x,p.y,q.x,q.y);				
				}else g.drawLine(p.x,p.y,q.x,q.y);
			}
		}		
	}
	/**
	 * Creates 30 buttons with ids def.BTN_MEDAL+n, centred on getPosition(n).
	 */
	private void registerMedalButtons() {
		int n;
		Point p;
		for(n=0;n<30;n++) {			
			p = getPosition(n);
			dlg.addChild(new CtrlMedalButton(n,isNew(n),isSet(n))
				.registerClickHandler(medalClick))
				.setBounds(p.x-20,p.y-20,40,42);
		}		
	}
	/**
	 * Recovers the medal index from the button id and moves to scene 2.
	 */
	private CtrlButton.ClickHandler medalClick = new CtrlButton.ClickHandler(){
		@Override
		public void onClick(CtrlBase c) {
			nScene = 2; nMedalSelect=c.id-def.BTN_MEDAL; }
	};
	/**
	 * Only the trophy and record rooms need the cover redrawn behind their slide shows.
	 */
	@Override
	public void OnRedrawBackground(Graphics g) {
		switch(nState) {
			case TOUR_TROPHYROOM:
			case TOUR_RECORDROOM: App.misc.drawCover(g); break;
		}
	}


}
