/*
 * Runs the game as a frame-driven state machine on top of GameView. OnDraw is called once per
 * frame. When nGameState changes, it resets nScene to 0 and empties the shared popup dlg, then
 * dispatches to a scene method for the current state, or to Board/Tournament dispatch. Each scene
 * method uses nScene as a step counter: step 0 builds controls into dlg, step 1 paints them, and
 * later steps tear down and call returnState. CtrlWheelMenu calls back into OnMenu, OnOpenMenu,
 * drawAdditionalInfo, getMenuInfo and getIcon, which switch states with callState. Settings are
 * kept in the "CCC3cfg" record store, and LoadConfiguration and SaveConfiguration must use the
 * same field order.
 */
package velnerel.game.wjc;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;

import java.io.File;
import java.util.Locale;
import java.util.Random;

import velnerel.game.billing.InAppVerify;
import velnerel.lib.ArmActivity;
import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlDragBar;
import velnerel.lib.CtrlFullScreenSimpleDlg;
import velnerel.lib.CtrlList;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlPopup;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.CtrlSaveLoad;
import velnerel.lib.CtrlSaveLoadDlg;
import velnerel.lib.CtrlSlideShow;
import velnerel.lib.CtrlStatic;
import velnerel.lib.CtrlTab;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.IntroVelnerel;
import velnerel.lib.MSEventHandler;
import velnerel.lib.MSStoreProxy;
import velnerel.lib.MS_RMS;
import velnerel.lib.SaveFile;
import velnerel.lib.SimpleCallBack;
import velnerel.lib.Sound;
import velnerel.lib.TextFile;
import velnerel.lib.VectorString;
import velnerel.lib.defkey;

public class CCC3 extends GameView implements CtrlWheelMenu.MenuHandler
{
	/**
	 * Default music and effect volume, used when no stored configuration can be read; the option
	 * drag bars span 0 to 100.
	 */
	static final int MAIN_VOLUME = 50;
	
	/**
	 * Static flag set by the purchase callback in OnOpenMenu; it swaps icon 7 for 25 and moves the
	 * tournament info panels from y 70 to y 90.
	 */
	public static boolean bAdBlock;
	
	CCC3 theInstance;
	
	// dispatcher
	final static int GAME_MENU 		= 0x0200;
	/**
	 * Values of nGameState that OnDraw switches on; any change between them resets nScene to 0 and
	 * clears dlg before the new state's first frame.
	 */
	final static int GAME_FRONT 	= 0x0101;
	final static int GAME_GAMMING 	= 0x00010000;
	final static int GAME_HELP_LIST = 0x0800;
	final static int GAME_HELP_DETAIL = 0x0801;
	final static int GAME_TOURNAMENT = 0x00020000;
	final static int GAME_DIALOG	= 0x00002000;
	final static int GAME_SAVELOAD	= 0x00000204;
	final static int GAME_SAVELOAD2 = 0x00000205;
	final static int GAME_OPTIONS	= 0x00000400;
	final static int GAME_PRELOAD 	= 0x0000FFFF;

	/**
	 * Result code passed between scenes: dialogs set 0 or 1 here before closing, and GameHelpList
	 * reads it as the text section to load.
	 */
	int			nParam;
	/**
	 * Kept in a field so the confirmation handler created in OnOpenMenu can still read the chosen
	 * class when it runs later.
	 */
	int			nTargetClass;
	CtrlTab     ctrlTab;
	Graphics	_dbg;
	String		strUpdateURL;
	
	/**
	 * Dialog currently taken from CtrlFullScreenSimpleDlg.stack; GameQWindow calls its iHandler
	 * once in step 2 and then drops it.
	 */
	CtrlFullScreenSimpleDlg curPopup;
	CtrlSaveLoadDlg 	ctrlSaveLoadDlg;
	CtrlRecordList		ctrlRecord;
	VectorString vs = new VectorString();
	TextFile 	txt = new TextFile(); 
	/**
	 * Shared root popup that every non-board state fills; a press on it with no children is
	 * consumed and moves the active scene method to step 2, otherwise it returns false.
	 */
	CtrlPopup 	dlg = new CtrlPopup()
	{
		@Override
		protected boolean pointerPressed(int x, int y)
		{
			if(!hasChild())
			{
				nScene = 2;
				return true;
			}
			return false;
		}
	};
	Misc	misc = new Misc();
	Random  rnd = new Random();
	Board   board = null;
	Tournament tour = null;
	CtrlWheelMenu mvMenu = null;
	boolean				bRTS = true;
	boolean		  		bLowMemory = false;
	boolean				bRedrawIM = false;
	boolean		 	 	bAuthFail = false;
	
	
	//config
	boolean				bDoFirst;
	boolean				bTalk;
	int					nTrainAILevel;
	/**
	 * Bit masks of unlocked piece sets for janggi and chess, where bit n is set n; the start value
	 * 0x01 opens only set 0.
	 */
	int					nSpecialOpenJ = 0x01;
	int					nSpecialOpenC = 0x01;
	int					nPattern;
	/**
	 * Piece style per game, index 0 for chess and 1 for janggi, both taken from option tab 1.
	 */
	int[]				nPieceType = {0,0};
	int					nMaxPattern;
	int					nZoomLevel;
	/**
	 * Saved like other options, but a stored value below 9 on client version 1 also makes
	 * LoadConfiguration copy assets and raise it to 9, so the copy is not repeated once 9 is
	 * saved.
	 */
	int					nTimeLimit = 3;
	int					nLastMainSelected = 0;
	/**
	 * Indexed by nZoomLevel; the options tab only ever sets level 0 or 1, giving 1.0 or 1.5.
	 */
	float[]				fZoomRate = {1.0f, 1.5f, 1.8f, 2f, 3f};
	
	// dialog
	int 				nOptionTab = 0;
	int					savedVolFX;
	/**
	 * Snapshot compared in updateOptionData so speech is toggled only when the voice setting
	 * actually changes.
	 */
	boolean				savedText2Speech;
	
	/**
	 * Number and image substitution data handed to CtrlRichTextBox.makeString and setNewText
	 * together with strRData.
	 */
	int[] 	 nRData = new int[10];
	Image[]  imgRdata = new Image[10];
	
	/**
	 * Only icons 7 and 8 change: 7 becomes 25 once ads are removed, and 8 becomes 26 while game
	 * services are not connected; every other id is returned unchanged.
	 */
	@Override
	public int getIcon(int id)
	{
		switch(id)
		{
			case 7: return (bAdBlock ? 25 : 7);
			case 8: return (ArmActivity.mGPGS.isConnected())?8:26;
				default: return id;
		}
	}
	public CCC3 getApp()
	{
		return this;
	}

	/**
	 * Both constructors end in onCreate, so either inflation path builds the board, the tournament
	 * and the configuration.
	 */
	public CCC3(Context context, Handler h)
	{
		super(context, h);
		onCreate();
	}

	public CCC3(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		onCreate();
	}

	void clear(Graphics g, int color)
	{
		g.setColor(color);
		g.fillRect(0, 0, ASW, ASH);
	}

	/**
	 * Reads fields in exactly the order SaveConfiguration writes them. Any exception leaves bRet
	 * false, so all defaults are restored, including fields read before the failure. It returns
	 * true only for a complete read, and onCreate then writes the defaults back when it gets
	 * false.
	 */
	public boolean LoadConfiguration()
	{
		MS_RMS rms = new MS_RMS();
		boolean bRet = false;
		if(rms.open("CCC3cfg", false))
		{
			try
			{
				volMusic = rms.readInt();
				volFX = rms.readInt();
				bText2Speech = rms.readBool();
				CtrlSaveLoad.bUsingSDCard = rms.readBool();
				nZoomLevel = rms.readInt();
				nTrainAILevel  = rms.readInt();
				bDoFirst = rms.readBool();
				bTalk = rms.readBool();
				nPattern = rms.readInt();
				rms.readIntArray(nPieceType);
				nSpecialOpenC = rms.readInt();
				nSpecialOpenJ = rms.readInt();
				nMaxPattern = rms.readInt();
				nTimeLimit = rms.readInt();
				// The last flag is optional and guarded by eof, so a shorter record still loads;
				// any field appended later needs the same guard.
				if(!rms.eof())
					MainActivity.bDownloadVideo = rms.readBool();
				bRet = true;
			}catch(Exception ee){}
			rms.close();
		}
		
		if(!bRet)
		{
			volMusic = MAIN_VOLUME;
			volFX = MAIN_VOLUME;
			bText2Speech = false;
			CtrlSaveLoad.bUsingSDCard = false;
			nZoomLevel = 0;
			nTrainAILevel = 2;
			bDoFirst = true;
			bTalk = false;
			nPattern = 0;
			nPieceType = new int[]{0,0};
			nSpecialOpenC = 1;
			nSpecialOpenJ = 1;
			nMaxPattern = 5;
			nTimeLimit = 3;
			MainActivity.bDownloadVideo = true;
		}
		// In-game talk is forced off for every resource type other than "ko", whatever was stored.
		if(!MainActivity.theActivity.getString(R.string.res_type).equals("ko"))
			bTalk = false;
		if(nTimeLimit < 9 && def.nClientVersion == 1)
		{
			try
			{
				CtrlSaveLoad.copyAssetFiles2System("dataSaveAs", null);
				nTimeLimit = 9;
				
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// The stored zoom level is used directly as an index into fZoomRate.
		fMaxZoomRate = fZoomRate[nZoomLevel];
		
		// Applies the loaded or default volumes at once, so sound matches the configuration before
		// any scene plays.
		Sound.setVolume(volMusic, true);
		Sound.setVolume(volFX, false);
		return bRet;
	}
	/**
	 * Write order must stay identical to LoadConfiguration; new fields belong after the video
	 * flag, with a matching eof check on the reading side.
	 */
	public void SaveConfiguration()
	{
		MS_RMS rms = new MS_RMS();
		if(rms.open("CCC3cfg", true))
		{
			rms.writeInt(volMusic);
			rms.writeInt(volFX);
			rms.writeBool(bText2Speech);
			rms.writeBool(CtrlSaveLoad.bUsingSDCard);
			rms.writeInt(nZoomLevel);
			rms.writeInt(nTrainAILevel);
			rms.writeBool(bDoFirst);
			rms.writeBool(bTalk);
			rms.writeInt(nPattern);
			rms.writeIntArray(nPieceType);
			rms.writeInt(nSpecialOpenC);
			rms.writeInt(nSpecialOpenJ);
			rms.writeInt(nMaxPattern);
			rms.writeInt(nTimeLimit);
			rms.writeBool(MainActivity.bDownloadVideo);
			rms.close();
		}
	}

	/**
	 * Sets above 5 are always available; for 0 to 5 the bit is tested, e.g. with nSpecialOpenC
	 * 0x05, chess sets 0 and 2 are open and set 1 is not.
	 */
	boolean isAvailPiece(int n, boolean chess)
	{
		if(n > 5)
			return true;
		if(chess)
		{
			return (nSpecialOpenC & (1<<n)) != 0;
		}
		else
		{
			return (nSpecialOpenJ & (1<<n)) != 0;
		}
	}
	/**
	 * Only sets the bit in memory; the unlock persists once SaveConfiguration runs, for example on
	 * close of the options or in OnDestroy.
	 */
	void unlockPiece(int n, boolean chess)
	{
		if(chess)
		{
			nSpecialOpenC |= (1<<n);
		}
		else
		{
			nSpecialOpenJ |= (1<<n);
		}
	}

	/**
	 * Board and Tournament are built with this view before the configuration loads, so their
	 * constructors see field initializer values; images are initialised before misc and before any
	 * drawing.
	 */
	void onCreate()
	{
		dlg.setBounds(0,0,ASW, ASH);
		theInstance = this;
		board = new Board(this);
		tour = new Tournament(this);
		nGameState = GAME_FRONT;

		randomize();

		png.initPNG(msr);
		misc.initMisc(this);
		CtrlBase.png = png;
		if(LoadConfiguration() == false)
			SaveConfiguration();
	}
	public void randomize()
	{
		rnd.setSeed(System.currentTimeMillis());
	}
	/**
	 * The remainder of nextInt lies between -(nDivider-1) and nDivider-1, and abs maps it into 0
	 * to nDivider-1; e.g. -7 % 5 = -2 gives 2. A divider of 0 throws ArithmeticException.
	 */
	public int getRnd(int nDivider)
	{
		return Math.abs(rnd.nextInt()%nDivider);
	}
	@Override
	public void OnStart()
	{
		super.OnStart();
	}
	@Override
	public void OnDestroy()
	{
		// Saves settings before the base class tears the view down.
		SaveConfiguration();
		super.OnDestroy();
	}
	
	
	void LoadQuestion(int nQuestion)
	{
		LoadQuestion(nQuestion, null);
	}
	/**
	 * Builds a full-screen dialog from scene nQuestion of text file (0,0), with arguments
	 * substituted from nRData and strRData.
	 */
	synchronized void LoadQuestion(int nQuestion, MSEventHandler _handler)
	{
		TextFile txt = new TextFile();
		txt.read(0,0);
		CtrlFullScreenSimpleDlg ss = new CtrlFullScreenSimpleDlg();
		ss.addImage(imgRdata);
		ss.iHandler = _handler ;
		
		txt.readScene(nQuestion);
		ss.setText(CtrlRichTextBox.makeString(txt.readWholeSceneText(), nRData, strRData));
		// Argument 1 picks the popup sound: n above 0 maps to raw resource "fx%02d" of n-1, e.g. 3
		// gives "fx02", and 0 or less falls back to fx08; Locale.US keeps the digits ASCII.
		int nRes = txt.getIntArg(1);
		
		if(nRes > 0)
			ss.setPopupSound(ArmActivity.theActivity.findID(String.format(Locale.US, "fx%02d", nRes-1),"raw"));
		else
			ss.setPopupSound(R.raw.fx08);
		
		// Entering GAME_DIALOG only when not already there keeps a question raised from a running
		// dialog from being pushed a second time.
		if (nGameState != GAME_DIALOG)
			callState(GAME_DIALOG);

		
	}
	
//======================================================================================

	void GameQWindow(Graphics g)
	{
		// Step 0 dims once and goes to 3; step 3 shows the top of the dialog stack, or goes to 2
		// when it is empty; step 1 paints; step 2 leaves the state and reports nParam.
		switch(nScene)
		{
		case 0:
			System.gc();
			dimmScreen();
			nScene = 3;
			break;
		case 3:
			if(CtrlFullScreenSimpleDlg.stack.isEmpty())
			{
				nScene = 2;
				break;
			}
			curPopup = CtrlFullScreenSimpleDlg.stack.peek();
			dlg.addChild(curPopup);
			curPopup.setOnCloseListener(new MSEventHandler()
			{
				public void onResult(int _nParam)
				{
					nParam = _nParam;
					// After a close, the stack is checked again, so further stacked dialogs are
					// shown in turn before the state ends.
					nScene = CtrlFullScreenSimpleDlg.stack.empty() ? 2 : 3;
				}

			});
			nScene = 1;
			break;

		case 1:
			dlg.paint(g);
			break;

		case 2:
			forceStopEffect();
			// returnState runs before the handler, so a handler that calls callState or
			// LoadQuestion starts from the previous state and its new state wins.
			returnState();
			if(curPopup != null && curPopup.iHandler != null)
			{
				curPopup.iHandler.onResult(nParam);
				curPopup.iHandler = null;
			}
			curPopup = null;
			System.gc();
			break;
		}


	}
	
	/**
	 * Uses the shared txt reader, so it must not run while another scene is reading from txt.
	 */
	String LoadTalk(int n, int nTalk)
	{
		txt.read(2, n);
		txt.readScene(nTalk);
		return CtrlRichTextBox.makeString(txt.readWholeSceneText(), nRData, strRData);
	}
//======================================================================================
	// intro & menu & background
	
	IntroVelnerel  im = null;
	long nTimeSeq = 0;
	CtrlList helplist = null;

	/**
	 * Step 0 falls through into step 1 so the intro paints in the same frame it is created; it
	 * stays up until 3000 ms of uptime have passed.
	 */
	public void GameFront(Graphics g)
	{
		switch(nScene)
		{
		case 0:
			InAppVerify.checkVersion(ArmActivity.theActivity, false);
			g.setFontSize(defkey.FONT_SIZE);
			initVoiceEngine();
			playMMFRaw(R.raw.fx_intro, false);
			im = new IntroVelnerel();
			nTimeSeq = SystemClock.uptimeMillis() + 3000;
			im.setBounds(0, 0, ASW, ASH);
			im.reset();
			nScene = 1;
		case 1:
			im.paint(g);
			if(nTimeSeq < SystemClock.uptimeMillis())
			{
				nScene++;
			}
			break;
		default:
			playMMFRaw(R.raw.misc11, true);
			nGameState = GAME_MENU;
			// Auto sign-in only runs when cloud use was switched on earlier; the wait indicator is
			// shown only if local save files are missing, and the callback hides it whether or not
			// sign-in succeeds.
			if(ArmActivity.getLocalParam("CloudUse", 0) == 1)
			{
				if(!SaveFile.isAllFileExist())
					InAppVerify.showWait(true);				
				
				ArmActivity.mGPGS.doAutoSignIn(new SimpleCallBack()
				{
					@Override
					public void onResult(boolean suc)
					{
						InAppVerify.showWait(false);
						if(suc)
						{
							// load files
							if(!SaveFile.isAllFileExist())
								SaveFile.loadIfExist();
						}
					}
				});
			}
			// Drops the intro control so it can be collected after the switch to the menu.
			im = null;
		}
	}
//======================================================================================

	@Override
	public void redrawMenuBG(Graphics g, String s)
	{
		misc.drawCover(g);
		misc.drawTitle(g, s);
	}

	void drawTitleBG(Graphics g)
	{
		// Scales the title image to a width of 180 and draws it with a shadow at (140,160).
		Image signature = png.prepareImages(PNGList.MSR_TEXT, 0);
		signature.forceWidth(180);
		g.drawShadow(signature, 140, 160, 10, 3);
		
		
		misc.drawCopyRight(g);
	}
	
	void drawSceneMenuBG(Graphics g, int infoNo)
	{
		Image signature = png.prepareImages(PNGList.MSR_MENU0, infoNo);
		signature.forceWidth(180);
		g.drawShadow(signature, 140, 160, 10, 3);
		
		
		
		misc.drawCopyRight(g);
	}

//======================================================================================
	// menu scene

	public void setOnTitleMenu(boolean bOnTitle)
	{
		dlg.getChildByID(999).setVisible(!bOnTitle);
		dlg.getChildByID(999).bDisabled = bOnTitle;
		for(int i = 100; i < 200; i++)
		{
			CtrlBase c = dlg.getChildByID( i );
			if(c != null)
			{
				c.setVisible(bOnTitle);
				c.bDisabled = !bOnTitle;
			}
		}
	}
	
	

	@Override
	public void drawAdditionalInfo (Graphics g, int nMenuID, boolean bNext)
	{
		// Extra artwork is drawn only when bNext is true, and only for menus 1000, 1010, 1200,
		// 1020 and 1070.
		switch(nMenuID)
		{
		case 1000:
			if(bNext)
				drawTitleBG(g);
			break;
		case 1010:
			if(bNext)
			{
				if(Tournament.my != null)
				{
					tour.drawPlayerInfo(g, Tournament.my, 10, bAdBlock ? 90 : 70);
					tour.drawTourPreview(g, Tournament.my.nCurrentTour, ASW - 150, bAdBlock ? 90 : 70);
				}
			}
			break;
			
		case 1200:
			if(mvMenu.nAction == 0 && bNext)
			{
				tour.drawPlayerInfo(g, Tournament.my, 10, bAdBlock ? 90 : 70);
				// For nSelect 0 to 3, n equals nSelect, so the preview index is nTourCalendar%5
				// plus 5*nSelect; e.g. calendar 12 and selection 2 give 2 + 10 = 12.
				int n = mvMenu.nSelect > 3 ? 263 - mvMenu.nSelect : mvMenu.nSelect;					
				tour.drawTourPreview(g, tour.nTourCalendar%5 + n*5, ASW - 150, bAdBlock ? 90 : 70);
			}				
			break;
		case 1020:
			if(bNext)
			{
				drawSceneMenuBG(g, 27);
			}
			break;
		case 1070:
			if(bNext)
			{
				drawSceneMenuBG(g, 28);
			}
			break;
		}
	}
	
	@Override
	public void OnMenu(int nID)
	{
		// Title controls are toggled before the switch, so every menu id updates them, including
		// ids without a case.
		setOnTitleMenu( nID == 1000 );
		switch(nID)
		{
		case 1000:
			playMMFRaw(R.raw.misc11, true);
			MainActivity.theActivity.showNativeAds(false);
			break;
		case 1010: 
			// A negative current tour selects misc08 as background music, any other value misc00;
			// Tournament.my must be set when 1010 opens.
			if(Tournament.my.nCurrentTour < 0)
				playMMFRaw(R.raw.misc08, true);
			else
				playMMFRaw(R.raw.misc00, true);
			MainActivity.theActivity.showNativeAds(true);
			break;
		case 1020:
			playMMFRaw(R.raw.misc11, true);
			MainActivity.theActivity.showNativeAds(true);
			break;
		case 1070:
			MainActivity.theActivity.showNativeAds(true);
			break;
		case 1200:
			MainActivity.theActivity.showNativeAds(false);
			break;
		}
	}
	
	
	@Override
	public  boolean OnOpenMenu( int nID )
	{
		// Returns true only for 1010, 1020, 1070, and 1200 when prepareTour succeeds; every other
		// id, including 1060 once ads are removed, ends with false after its action.
		switch(nID)
		{
		case 1010:
			// When no tournament data loads, registration opens, but true is still returned for
			// this id.
			if(!tour.load())
			{
				callState(GAME_TOURNAMENT);
				tour.resetState(Tournament.TOUR_REGISTER);
			}
			return true;
		case 1020:
			return true;
		case 1030:
			nParam = 1;
			dimmScreen();
			callState(GAME_HELP_LIST);
			break;
		case 1040:
			dimmScreen();
			callState(GAME_OPTIONS);
			break;
			
		case 1050:
			nHelpDetail = 90;
			dimmScreen();
			callState(GAME_HELP_DETAIL);
			break;
			
		case 1060:
			if(bAdBlock)
			{
				return false;
			}
			else
			{
				
				// On a completed purchase the ad flag is set, the banner hidden and the
				// configuration saved.
				MSStoreProxy buy = new MSStoreProxy()
				{
					@Override
					public void onItemPurchaseComplete(String result, String signture)
					{
						CCC3.bAdBlock = true;
						MainActivity.theActivity.showBanner(false);
						SaveConfiguration();
					}
				};
				buy.NL = null;
				buy.nType = 0;
				buy.nPrice = def.nPriceCashItem[0];
				buy.strPID = def.strCodeCashItem[0];
				buy.strItemName = def.strItemName[0];
				buy.bConsumable = def.bConsumableItem[0];
		
				showPurchaseDialog(buy);
			}
			break;
		case 1070:
			return true;
		case 1100:
			// Connected and signed in leads to sign-out and CloudUse 0; not connected leads to
			// sign-in, CloudUse 1 on success and a sync. Connected but not signed in does nothing.
			if(ArmActivity.mGPGS.isConnected())
			{
				if(ArmActivity.mGPGS.hasSigned())
				{
					ArmActivity.mGPGS.signOut(new SimpleCallBack()
					{
						@Override
						public void onResult(boolean suc)
						{
							mvMenu.reload();
							ArmActivity.setLocalParam("CloudUse", 0);
						}						
					});
				}
			}
			else
			{
				ArmActivity.mGPGS.signIn(new SimpleCallBack(){

					@Override
					public void onResult(boolean suc)
					{
						if(suc)
						{
							ArmActivity.setLocalParam("CloudUse", 1);
							mvMenu.reload();
							// Missing local files are pulled from the cloud; when all exist they
							// are marked modified and saved so the local copies are pushed.
							if(! SaveFile.isAllFileExist() )
								SaveFile.loadIfExist();							
							else
							{
								SaveFile.bModified = true;
								SaveFile.saveIfModified();
							}
						}
					}					
				});
			} 								
			break;
			
			
		case 1200:
			if(tour.prepareTour())
			{
				// Eight entries are reset, and a failing class i disables both entry i and its
				// mirror 7-i; e.g. class 1 failing disables entries 1 and 6.
				mvMenu.initDisable(8);
				for(int i = 0; i < 4; i++)
				{				
					int nErr = tour.testifyTournament(i);
					if(nErr != 0)
					{
						mvMenu.setDisable(i);
						mvMenu.setDisable(7-i);
					}
				}
				return true;
			}
			else
			{
				callState(GAME_TOURNAMENT);
				tour.resetState(Tournament.TOUR_PLAYERLIST);
			}

			break;
			

		case 1210:
			callState(GAME_TOURNAMENT);
			tour.resetState(Tournament.TOUR_RECORDROOM);
			MainActivity.theActivity.showNativeAds(false);
			break;

		case 1220:
			callState(GAME_TOURNAMENT);
			tour.resetState(Tournament.TOUR_TROPHYROOM);
			MainActivity.theActivity.showNativeAds(false);
			break;
		case 1230:
			callState(GAME_TOURNAMENT);
			tour.resetState(Tournament.TOUR_REGISTER);
			MainActivity.theActivity.showNativeAds(false);
			break;
		case 1240:
			callState(GAME_TOURNAMENT);
			tour.resetState(Tournament.TOUR_MEDALROOM);
			MainActivity.theActivity.showNativeAds(false);
			break;
		case 1250:
			
			// The score packs rank points and class as nRankPoint*10 + nClass, e.g. 123 points in
			// class 2 gives 1232, which keeps both readable while nClass stays 0 to 9.
			ArmActivity.mGPGS.updateLeaderBoard(R.string.leaderboard_rp_ranking, (long)(Tournament.my.nRankPoint*10 + Tournament.my.nClass));
			ArmActivity.mGPGS.showLeaderBoardUI(R.string.leaderboard_rp_ranking);			
			break;
			
		case 1300:
		case 1301:
			// Odd ids select chess; clearing player2 and myTour keeps training from carrying
			// tournament context into the board.
			board.bChess = (nID == 1301);
			board.bTrainMode = true;
			board.bVSMode = false;
			board.player2 = null;
			board.myTour = null;
			callState(GAME_GAMMING);
			board.resetState(Board.BOARD_PREPARE);
			break;
		case 1302:
		case 1303:
			board.bChess = ( nID == 1303 );
			board.bTrainMode = true;
			board.bVSMode = true;
			board.player2 = null;
			board.myTour = null;
			callState(GAME_GAMMING);
			board.resetState(Board.BOARD_PREPARE);
			break;
			
		case 1400:
		case 1401:
		case 1402:
		case 1403:
		case 1404:
		case 1405:
		case 1406:
		case 1407:
			// Ids above 1403 are chess, and the low two bits give the class, e.g. 1406 is chess
			// class 2; an error code shows question -nErr, so error codes are negative.
			board.bChess = nID > 1403;
			nTargetClass = nID&3;
			int nErr = tour.testifyTournament(nTargetClass);
			if(nErr == 0)
			{
				LoadQuestion(5, new MSEventHandler()
				{
					@Override
					public void onResult(int nID)
					{
						// Only result 0 from question 5 goes on to prepare the tournament; any
						// other result just closes the dialog.
						if(nID == 0)
						{
							int nErr = tour.prepareTour(nTargetClass);
							if(nErr == 0)
							{
								callState(GAME_TOURNAMENT);
								tour.resetState(Tournament.TOUR_PLAYERLIST);
								mvMenu.doAction(4, 0);
							}
							else
							{
								LoadQuestion(-nErr);
							}
						}
					}
					
				});
			}
			else
				LoadQuestion(-nErr);
				
			break;
			
		case 9999:
			returnState();
			break;
		}
		return false;
	}
	/**
	 * Extra text exists only for 1100 while not connected and for 1060 after ads are removed; null
	 * otherwise.
	 */
	@Override
	public String getMenuInfo(int nID)
	{
		switch(nID)
		{
		case 1100:
			if(!ArmActivity.mGPGS.isConnected())
				return getContext().getString(R.string.ccc_googledrivenotuse);
			break;
		case 1060:
			if(bAdBlock)
				return MainActivity.theActivity.getString(R.string.ms_msg_ADRemoved);
			break;
		}
		return null;
	}

 	void GameMenu(Graphics g)
	{
		switch(nScene)
		{
		case 0:

			// The wheel menu is created once and kept across returns to this state, so its
			// position survives; it must exist before the menu callbacks use mvMenu.
			if(mvMenu == null)
			{
				mvMenu = new CtrlWheelMenu(this, 0, 8);
				mvMenu.setBounds(0, 0, ASW, ASH);
				mvMenu.doAction(2, 1000);
			}
			

			if(mvMenu.nAction == 0)
			{
				mvMenu.doAction(0, 0);
			}
			
			dlg.addChild(mvMenu);
			
			MainActivity.theActivity.showBanner(true);
			
			misc.addCloseButton(dlg, true);
			dlg.getChildByID(999).bVisible = false;
			// Falls through into step 1 after setup so the menu paints in the same frame.
			endTransition();			
			
			MainActivity.theActivity.readyVideoAds();
			nScene = 1;
			
			
			
			
		case 1:
			g.reserveClip();
			dlg.invalidate();
			dlg.paint(g);
			
			// Checked every menu frame, so pending save files are uploaded without a separate
			// trigger.
			SaveFile.saveIfModified();
			break;
			
			
			
		// Steps 100 to 104 are one-shot requests that open an external page and return to step 1.
		case 100:
			nScene = 1;
			goSKAFDownload("APP_ID_1/1");
			break;

		case 101:
			nScene = 1;
			goSKAFDownload("APP_ID_2/0");			
			break;
		case 102:
			nScene = 1;
			goSKAFDownload("APP_ID_3/0");			
			break;
		case 103:
			nScene = 1;
			goURL("http://social.example/studio/photo");			
			break;
		case 104:
			nScene = 1;
			goURL("http://blog.example/studio");
			break;
		

		// Any other step, such as 999 from the back key, asks the menu to do action 4 and keeps
		// painting.
		default:
			nScene = 1;
			mvMenu.doAction(4, 0);
		}
	}
	void GameHelpList(Graphics g)
	{
		switch(nScene)
		{
		case 0:
			// nParam chooses which section of text file 1 supplies the window title.
			txt.read(1, nParam);
			misc.drawWindowFrame(g, cx - 160, cy - 100, 320, 200, txt.readNextLine(), 1);
			if(helplist == null)
			{
				// The list is built once and reused; OnSelChange moves to step 2 to act on the
				// pick.
				helplist = new CtrlList(40, 3)
				{
					@Override
					public void eraseBackground(Graphics g, int w, int h)
					{
						g.setColor(0x00FFFFFF);
						g.fillRect(0, 0, w, h);
					}
					@Override
					public boolean OnSelChange(int nID)
					{
						nScene = 2;
						return super.OnSelChange(nID);
					}
					
				};
				helplist.setBounds(misc.vx, misc.vy, misc.vw, misc.vh);
				txt.readScene(0);
				int i = 0;
				String s;
				while((s = txt.readNextLine()) != null)
				{
					// i++ passes the argument index first, and the label uses the already
					// incremented i, so the first line is arg 0 labelled "1.".
					helplist.addLine(txt.getIntArg(i++), i+ "." + s);
				}
			}
			dlg.addChild(helplist);
			misc.addCloseButton(dlg, false);
			nScene++;
		case 1:
			dlg.paint(g);
			break;
		case 2:
			nScene = 1;
			nHelpDetail = helplist.getImageIndex(helplist.nSelect);
			// Image index 999 closes the list, a negative index is ignored, and any other value
			// opens that help page.
			if(nHelpDetail == 999)
			{
				returnState();
			}
			else
			{
				nRData[0] = 0;
				if(nHelpDetail >= 0)
					callState(GAME_HELP_DETAIL);
			}
			break;
		default:
			// Clearing the list makes the next visit rebuild it from the text file.
			helplist = null;
			returnState();
			break;

		}
	}
	int nHelpDetail;
	String[] strRData = new String[10];
	
	void GameHelpDetail(Graphics g)
	{
		switch(nScene)
		{
		case 0:
			// The title comes from the first line of scene nHelpDetail and the body from scene
			// nHelpDetail+1.
			txt.read(1, 1);
			txt.readScene(nHelpDetail);
			misc.drawWindowFrame(g, cx - 160, cy - 100, 320, 200, txt.readNextLine(), 1);
			CtrlRichTextBox ctrlDetail = new CtrlRichTextBox(misc.vx, misc.vy, misc.vw, misc.vh, true);
			// Page 90 substitutes the version name with its client suffix and the build code into
			// strRData[0] and [1].
			if(nHelpDetail == 90)
			{
				strRData[0] = "v " + getVersionName() + def.strCV[def.nClientVersion];
				strRData[1] = "Build " + getVersionCode();
			}
			ctrlDetail.setNewText(txt, nHelpDetail+1, nRData, strRData);
			
			dlg.addChild(ctrlDetail);
			misc.addCloseButton(dlg, false);
			nScene++;
		case 1:
			g.setFontColor(0x00FFFFFF, 0);
			dlg.paint(g);
			break;
		case 2:
			nScene = 999;
			break;
		default:
			returnState();
			break;
		}
	}



	/**
	 * The record list must be stored before the state change, since GameSaveLoad reads it in its
	 * first step.
	 */
	void doRecordSaveLoad(boolean bSave, CtrlRecordList ctrlRecord)
	{
		this.ctrlRecord = ctrlRecord;
		callState(bSave ? GAME_SAVELOAD : GAME_SAVELOAD2);
	}
	
	
	void GameSaveLoad(Graphics g)
	{
		boolean bSave;
		switch( nScene )
		{
		case 0:
			dimmScreen();
			bSave = nGameState == GAME_SAVELOAD;
			// A board height of 7 selects chess with prefix "CB", anything else janggi with "JB";
			// a failed load or save keeps the dialog open.
			ctrlSaveLoadDlg = new CtrlSaveLoadDlg(bSave, ctrlRecord.strTitle, ctrlRecord.state.HEIGHT == 7 ? "CB" : "JB"){

				@Override
				public void OnLoad(File f)
				{
					if(ctrlRecord.OnLoad(f, true))
					{
						nParam = 0;
						nScene = 999;
					}
				}

				@Override
				public void OnSave(File f)
				{
					if(ctrlRecord.OnSave(f, true))
					{
						nParam = 0;
						nScene = 999;
					}
				}
				@Override
				public void OnCancel()
				{
					nParam = 1;
					nScene = 999;
				}
				
			};
			ctrlSaveLoadDlg.setText( Misc.getString(ctrlRecord.state.HEIGHT == 7 ? R.string.ccc_chess: R.string.ccc_janggi) + " " +  Misc.getString( bSave ? R.string.csl_save : R.string.csl_load) );
			dlg.addChild(ctrlSaveLoadDlg);
			ctrlSaveLoadDlg.setBounds(cx - 160, cy - 100, 320, 200);
			ctrlSaveLoadDlg.recalcLayout();
			
			if(bSave)
			{
				g.setFontColor(0x00FFFFFF, 0xFFFFFFfe);
				g.setFontSize(10);
				g.drawString(getContext().getString(R.string.ccc_copyname), cx, ASH-30, 3);
				g.setFontSize(defkey.FONT_SIZE);
			}
			
			// Preset to 1 so a back-key exit via step 999 reports the same result as cancel.
			nParam = 1;
			nScene = 1;
			break;
		case 1:
			dlg.paint(g);
			break;
		case 2:
			nScene = 1;
			break;
		case 999:
			ctrlSaveLoadDlg = null;
			returnState();
			break;
		}

	}


	void GameOption(Graphics g)
	{
		switch(nScene)
		{
		case 0:
			misc.drawWindowFrame(g, cx - 160, cy - 100, 320, 200, Misc.getString(R.string.board_options), 1);
			ctrlTab = new CtrlTab();
			ctrlTab.setBounds(misc.vx+1, misc.vy + 1, misc.vw-2, misc.vh-2);
			// Tabs are added in order 0 to 3, so tab index equals the case numbers in
			// setOptionCtrl and updateOptionData.
			for(int i = 0; i < 4; i++)
				setOptionCtrl(g, i);
			misc.addCloseButton(dlg, false);
			savedVolFX = volFX;
			savedText2Speech = bText2Speech;
			dlg.addChild(ctrlTab);
			nScene = 1;
			break;
		case 1:
			g.setFontColor(0x00FFFFFF, 0);
			dlg.paint(g);
			dlg.invalidate();
			// Reads the visible tab every frame so changes apply live; a missing tab sends the
			// scene back to rebuild.
			if(ctrlTab == null)
				nScene = 0;
			else
				updateOptionData();
			break;
		default:
			// Closing applies the last tab once more before saving, then removes the tab control
			// and returns.
			updateOptionData();
			SaveConfiguration();
			dlg.removeChild(ctrlTab);
			ctrlTab = null;
			nScene = 0;
			returnState();
			break;
		}
	}

	void updateOptionData()
	{
		if(ctrlTab == null)
			return;
		
		// Child indices follow add order in setOptionCtrl, with labels at even and controls at odd
		// indices; changing that order breaks these reads.
		CtrlBase c = ctrlTab.getTab(ctrlTab.nSelect);
		switch(ctrlTab.nSelect)
		{
		case 0:
			// Selection 0 means on; a change triggers a spoken sample and a warning if Korean
			// speech is unavailable, otherwise any speech is stopped.
			bText2Speech = ((CtrlMenu)c.getChildByIndex(5)).nSelect==0;
			if(savedText2Speech != bText2Speech)
			{
				doSpeech(getContext().getString(R.string.ccc_voiceon), true);
				savedText2Speech = bText2Speech;
				if(!canSpeakKorean() && savedText2Speech)
					showBriefMsg(getContext().getString(R.string.ccc_voicenotavailable));
			}
			else
			{
				stopSpeech();
			}
			break;
			
		case 1:
			nPieceType[0] = c.getChildByIndex(1).nSelect;
			nPieceType[1] = c.getChildByIndex(3).nSelect;
			nPattern = c.getChildByIndex(5).nSelect;
			break;
		case 2:
			nTrainAILevel = ((CtrlMenu)c.getChildByIndex(1)).nSelect;
			bDoFirst = ((CtrlMenu)c.getChildByIndex(3)).nSelect == 0;
			break;
		case 3:
			bTalk = ((CtrlMenu)c.getChildByIndex(1)).nSelect == 0;
			CtrlSaveLoad.bUsingSDCard = ((CtrlMenu)c.getChildByIndex(3)).nSelect==0;
			MainActivity.bDownloadVideo = ((CtrlMenu)c.getChildByIndex(5)).nSelect==0;
			// Selection 0 means on and maps to level 1, a zoom of 1.5; off maps to level 0, a zoom
			// of 1.0.
			nZoomLevel = (((CtrlMenu)c.getChildByIndex(7)).nSelect==0)?1:0;
			fMaxZoomRate = fZoomRate[nZoomLevel];
			break;
		}
		
		
	}
	void setOptionCtrl(Graphics g, int n)
	{
		CtrlBase c;
		int w = misc.vw - 10;
		c = ctrlTab.addTab(Misc.getStringArray(R.array.ccc_optiontab, n));
		switch(n)
		{
		case 0:
			c.addChild((new CtrlStatic(null, getContext().getString(R.string.ccc_music))).setProperty(0x00FFFFFF, 0, defkey.FONT_SIZE)).setBounds(5, 45, 80, 30);
			c.addChild(new CtrlDragBar(0,100,10,volMusic){
				@Override 
				public void OnSelChange(int v)
				{
					super.OnSelChange(v);
					volMusic = v;
					Sound.setVolume(volMusic, true);
				}
			}).setBounds(80+5, 44, w-80, 36);
			c.addChild((new CtrlStatic(null, getContext().getString(R.string.ccc_effect))).setProperty(0x00FFFFFF, 0, defkey.FONT_SIZE)).setBounds(5, 75, 80, 40);
			c.addChild(new CtrlDragBar(0,100,10,volFX){
				@Override 
				public void OnSelChange(int v)
				{
					// The sample sound plays only when the value really changes, so repeated
					// events at one position stay silent.
					if(v != nSelect)
					{
						volFX = v;
						Sound.setVolume(volFX, false);
						playEffect(R.raw.fx12);
					}
					super.OnSelChange(v);
				}
			}).setBounds(80+5, 79, w-80, 36);
			c.addChild((new CtrlStatic(null, getContext().getString(R.string.ccc_voice))).setProperty(0x00FFFFFF, 0, defkey.FONT_SIZE)).setBounds(5, 115, 80, 40);
			c.addChild(new CtrlMenu(20, 80+5, 115, 80, 40).setMenu(getContext().getString(R.string.ccc_onoff), bText2Speech?0:1));
			break;
		case 1:
			c.addChild((new CtrlStatic(null, Misc.getString(R.string.ccc_chess))).setProperty(0x00FFFFFF, 0, defkey.FONT_SIZE)).setBounds(5, 45, 80, 30);
			{
				CtrlMenu menuC = new CtrlMenu(36, 80+5, 40, w-80, 36);
				menuC.setMenu(6, nPieceType[0]);
				for(int i = 0; i < 6; i++)
				{
					menuC.registerIcon(i, png.prepareImages("imgC"+i, 6)).zoom(0.35f, 0.35f);
					menuC.bEnabled[i] = isAvailPiece(i, true);
				}
				menuC.strHelpOnDisabled = getContext().getString(R.string.ccc_tounlock);
				c.addChild(menuC);
			}
			c.addChild((new CtrlStatic(null, Misc.getString(R.string.ccc_janggi))).setProperty(0x00FFFFFF, 0, defkey.FONT_SIZE)).setBounds(5, 81, 80, 30);
			{
				CtrlMenu menuC2 = new CtrlMenu(36, 80+5, 76, w-80, 36);
				menuC2.setMenu(6, nPieceType[1]);
				for(int i = 0; i < 6; i++)
				{
					menuC2.registerIcon(i, png.prepareImages("imgJ"+i, 7)).zoom(0.5f, 0.5f);
					menuC2.bEnabled[i] = isAvailPiece(i, false);
				}
				menuC2.strHelpOnDisabled = Misc.getString( R.string.ccc_tounlock );
				c.addChild(menuC2);
			}
			c.addChild((new CtrlStatic(null, getContext().getString(R.string.ccc_background))).setProperty(0x00FFFFFF, 0, defkey.FONT_SIZE)).setBounds(5, 117, 80, 30);
			{
				CtrlSlideShow showPattern = new CtrlSlideShow<Image>(false)
				{
					@Override
					public void paintCell(Graphics g, Image obj, int w, int h){
						obj.forceSize(w, -1);
						g.drawImage(obj, 0.0f, 0.0f, 20);
					}
					@Override
					public void paintSelectedForeground(Graphics g, Image obj, int w, int h)
					{
						g.setColor(0x00FFFFFF);
						g.drawRoundRect(0, 0, w, h);
					}
				};
				showPattern.setBounds(80+5, 112, w-80, 40);
				showPattern.setPageSize(64,36);
				showPattern.nSelect = nPattern;
				// Offers backgrounds 0 to nMaxPattern-1, so nPattern indexes this list.
				for(int i = 0; i < nMaxPattern; i++)
					showPattern.objs.add(png.prepareImages(PNGList.MSR_MISC, i));
				showPattern.recalcLayout();
				c.addChild(showPattern);
			}
		
			break;
		
		
		case 2:
			c.addChild((new CtrlStatic(null, getContext().getString(R.string.ccc_ailevel))).setProperty(0x00FFFFFF, 0, defkey.FONT_SIZE)).setBounds(5, 50, 80, 40);
			c.addChild(new CtrlMenu(20, 80+5, 50, w-80, 40).setMenu(getContext().getString(R.string.ccc_ailist), nTrainAILevel));
			c.addChild((new CtrlStatic(null, getContext().getString(R.string.ccc_order))).setProperty(0x00FFFFFF, 0, defkey.FONT_SIZE)).setBounds(5, 100, 80, 40);
			c.addChild(new CtrlMenu(20, 80+5, 100, w-80, 40).setMenu(getContext().getString(R.string.ccc_orderlist), bDoFirst?0:1));
			break;
		case 3:
			c.addChild((new CtrlStatic(null, getContext().getString(R.string.ccc_ingamechat))).setProperty(0x00FFFFFF, 0, defkey.FONT_SIZE)).setBounds(5, 50, 60, 40);
			c.addChild(new CtrlMenu(20, 5+60, 50, 80, 40).setMenu(Misc.getString(R.string.ccc_onoff), bTalk?0:1));
			// Chat is disabled for every resource type other than "ko", matching
			// LoadConfiguration.
			if(!ArmActivity.mResType.equals("ko"))
			{
				c.getChildByIndex(0).bDisabled = true;
				c.getChildByIndex(1).bDisabled = true;
			}
			c.addChild((new CtrlStatic(null, getContext().getString(R.string.ccc_saveat))).setProperty(0x00FFFFFF, 0, defkey.FONT_SIZE)).setBounds(145, 50, 60, 40);
			c.addChild(new CtrlMenu(20, 145+60, 50, 80, 40).setMenu(getContext().getString(R.string.ccc_onoff), CtrlSaveLoad.bUsingSDCard?0:1));
			// Without usable external storage, the on entry is disabled and the setting forced
			// off.
			if(!CtrlSaveLoad.updateExternalStorageState())
			{
				((CtrlMenu)c.getChildByIndex(3)).bEnabled[0] = false;
				((CtrlMenu)c.getChildByIndex(3)).nSelect = 1;
				CtrlSaveLoad.bUsingSDCard = false;
			}
			
			c.addChild((new CtrlStatic(null, Misc.getString(R.string.ccc_opt_novideo))).setProperty(0x00FFFFFF, 0, defkey.FONT_SIZE)).setBounds(5, 100, 60, 40);
			c.addChild(new CtrlMenu(20, 5+60, 100, 80, 40).setMenu(Misc.getString(R.string.ccc_onoff), MainActivity.bDownloadVideo?0:1));
			
			c.addChild((new CtrlStatic(null, getContext().getString(R.string.ccc_magnify))).setProperty(0x00FFFFFF, 0, defkey.FONT_SIZE)).setBounds(145, 100, 60, 40);
			c.addChild(new CtrlMenu(20, 145+60, 100, 80, 40).setMenu(Misc.getString(R.string.ccc_onoff), nZoomLevel!=0?0:1));
			break;
		}
		c.setBounds(0,0,misc.vw,misc.vh);
	}
	//=======================================

	@Override
	public synchronized void OnDraw(Graphics g)
	{
		nAniTicker++;
		if(nGameState != nLastGameState)
		{
			nAniTicker = 0;
			nScene = 0;
			nLastScene = 0;
			nLastGameState = nGameState;
			dlg.removeChildren();
			
			switch(nGameState)
			{
			// Board and tournament keep their own dialogs, which are invalidated so they repaint
			// fully on entry.
			case GAME_GAMMING: board.dlg.invalidate(); break;
			case GAME_TOURNAMENT: tour.dlg.invalidate(); break;
			}
		}
		else if(nScene != nLastScene)
		{
			nAniTicker = 0;
			nLastScene = nScene;
		}
		switch(nGameState)
		{
		case GAME_FRONT: GameFront(g); break;
		case GAME_MENU : GameMenu(g);  break;
		case GAME_GAMMING: board.dispatch(g); break;
		case GAME_TOURNAMENT: tour.dispatch(g);break;
		case GAME_HELP_LIST: GameHelpList(g);break;
		case GAME_HELP_DETAIL: GameHelpDetail(g);break;
		case GAME_DIALOG: GameQWindow(g);break;
		case GAME_OPTIONS: GameOption(g);break;
		case GAME_SAVELOAD2:
		case GAME_SAVELOAD: GameSaveLoad(g);break;
		// State 3 ends the process.
		case 3:
			System.exit(1); break;
			
		// The preload state only sleeps 500 ms per frame until another state is set.
		case GAME_PRELOAD:
			try
			{
				Thread.sleep(500);
			}
			catch(Exception e)
			{				
			}
			break;
		}
	}

	@Override
	public synchronized void keyPressed(int nAction)
	{
		// Board and tournament states take raw input. Every other state forwards input to dlg only
		// while in scene 1; a question dialog has no back action, so its scene stays.
		switch(nGameState)
		{
		case GAME_GAMMING: board.OnInput(nAction); break;
		case GAME_TOURNAMENT: tour.OnInput(nAction); break;
		default:
			if(nScene == 1)
			{
				dlg.onInput(nAction);
				// Scene 999 reaches each scene method's closing branch, e.g. skipping the intro,
				// closing help, or saving the options.
				if(nAction == defkey.KEY_CLR && nGameState != GAME_DIALOG)
					nScene = 999; //force backAction;
			}
		}
	}



}
