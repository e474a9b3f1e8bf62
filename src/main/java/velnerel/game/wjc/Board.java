/*
 * Runs one board-game match screen (chess when bChess is set, the other variant otherwise) as a
 * per-frame state machine: dispatch calls _dispatch, which picks a handler by nState, and each
 * handler switches on nScene. Buttons, board callbacks and question answers rarely act directly;
 * they set nScene or push a scene code onto stkNetScene, and the next frame carries the work out.
 * Play alternates between thinkingPlayer and waitingPlayer, which _eot swaps after every move. AI
 * moves are searched by run() on workThread, started from scene 500; scene 502 reads nNextScore
 * and moves on to scene 6, which plays the move. Game ends go through stopGame, then the EOG and
 * AFTERTALK states, and finish with App.returnState.
 */
package velnerel.game.wjc;

import android.graphics.Rect;

import java.util.HashMap;
import java.util.Stack;

import velnerel.game.billing.InAppVerify;
import velnerel.lib.ArmActivity;
import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlEdit;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.CtrlTab;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.MSEventHandler;
import velnerel.lib.TextFile;
import velnerel.lib.VectorString;

/**
 * nState, nScene, nAniTicker, dlg, callState and returnState are used here but declared in
 * MainBase.
 */
public class Board extends MainBase implements Runnable {
	/**
	 * Values of nState that _dispatch switches on; BOARD_SUBMENU is entered through callState and
	 * left through returnState, so play resumes where it stopped.
	 */
	final static int BOARD_PREPARE=0,BOARD_GOGOGO=1,BOARD_EOG=2,BOARD_SUBMENU=3,BOARD_AFTERTALK=4;
	public static final int WJC3_CLIENT_VERSION = 02;
	State mainState= null;
	Ai mainAI=null;
	CtrlBoard ctrlBoard = null;
	CtrlTab ctrlTab=null;
	CtrlPlayerInfo playerinfo1=null, playerinfo2=null; 
	/**
	 * These point at playerinfo1 and playerinfo2 themselves, not copies; _eot and the record
	 * list's selection handler swap them so thinkingPlayer is always the side to move.
	 */
	CtrlPlayerInfo thinkingPlayer=null, waitingPlayer=null;
	CtrlRecordList ctrlRecord=null;
	s_player player1=null,player2=null;
    Tournament.TourInfo myTour=null; 
	Rect rcScreen=null;
	/**
	 * bMySide picks the argument order for mainState.reset in initBoard and the initial side of
	 * playerinfo1; bVSMode means two local players and stops scene 500 from starting a search.
	 */
	boolean bChess=false,bMySide=true,bTrainMode=true,bVSMode=false,bReplayMode=false;
	boolean bEvenlyStalemated = false,bGGNotified=false;
	boolean bDrawProposed=false,bMusicFade=true;
	long tForcedTimeoutWin=0;
	int rgbOpponent;
	/**
	 * nCheckMateWarnning holds the forced-win distance found by the AI, -1 when there is none, and
	 * 0 once isThereEvent has announced it.
	 */
	int nTalkSequence=0,nCheckMateRate=0,nCheckMateWarnning;
	/**
	 * nTalkBan counts down the turns in wannaTalk before the AI may talk again; nLastCS holds the
	 * previous expected score so wannaTalk can measure the change.
	 */
	int nNextScore=0,nTalkBan=0,nLastCS=0,nDrawTry=0;
    int nSaveLoadSlot=0;
    /**
     * nextMove keeps only the low 16 bits of the move chosen in scene 502; scene 6 plays it unless
     * it is 0 or Ai.NULL_MOVE.
     */
    int nextMove=0,tTurnUsed;
	public String strChatName;
    /**
     * Scene codes queued by buttons and callbacks; scene 1 pops one per frame into nScene. Being a
     * stack, the most recently pushed code runs first.
     */
    Stack<Integer> stkNetScene=new Stack<Integer>();
	long tResend=0;
	
	final static int TAB_INFO=0,TAB_RECORD=1,TAB_TALK=2,TAB_PEOPLE=3;
	/**
	 * Only index 3 is read, in run, so the search time limit given to the AI is Integer.MAX_VALUE.
	 */
	final static int[] TTable = {30000,60000,120000,Integer.MAX_VALUE};
	/**
	 * Indexed by App.nTrainAILevel to give player2.ai; loadTP receives ai/25, so levels 0 to 4
	 * load 0, 0, 1, 2 and 3.
	 */
	final static int[] RatedAI = {0,10,40,65,85};
	/**
	 * Emptied at the start of every _prepare.
	 */
	static HashMap<Integer,String> mapNetName=new HashMap<Integer, String>();
	/**
	 * Indexed by the result code of stopGame: 0 is a win for side true, 1 a draw, 2 a win for side
	 * false.
	 */
	final static String[] strEndMsg={"1-0","1/2-1/2","0-1"};

	int _nMove=0, _fLastMove=0;
	/**
	 * Both stay null until an end condition names them; scene 998 fills in defaults when a player
	 * quits before that.
	 */
	s_player _winner,_loser;
    /**
     * Static and non-null only while a search is running; scene 500 will not start another thread
     * until run clears it.
     */
    static Thread workThread=null;

	CCC3 App;
	PNGList png;
	VectorString vs;
	TextFile txt;

	/**
	 * Container for the action buttons; it paints only its popup frame, and resetActionMenu
	 * rebuilds its children.
	 */
	CtrlBase cmdBar=new CtrlBase(){
		@Override
		public void OnPaint(Graphics g){
			App.misc._drawPopupFrame1(g,0,0,width,height,true);
		}
	};

	/**
	 * Board callbacks only change nScene or queue a code, so the real handling happens on the next
	 * Gogogo frame: move done goes to scene 2 (end of turn), promotion to 300, a cancelled king
	 * move to code 9, and time expiry to 997.
	 */
	CtrlBoard.EventHandler eventHandler=new CtrlBoard.EventHandler(){
		@Override
		public void OnMoveDone(){
			nScene=2;
			CtrlPlayerInfo.bPaused=false;
		}
		@Override
		public void OnUpdatePlayerInfo(){
			dlg.invalidate();
			// While editing, each change is saved as the starting board at record entry 0, which
			// scene 800 reads back when editing ends.
			if(ctrlBoard.isEdit())
				ctrlRecord.storeBoard(0, mainState.U);
		}
		@Override
		public void OnPawnUpgrade(){
			nScene=300;
		}
		@Override
		public void OnCancelKingMove(){
			stkNetScene.push(9);
		}
		@Override
		public void OnTimeExpired(CtrlPlayerInfo info){
			nScene=997;
		}
	};
	
	/**
	 * Only copies the shared resources and sizes the dialog; the board, tabs, state and AI are
	 * built later by _prepare.
	 */
	Board(CCC3 ccc){
		App = ccc;
		png = ccc.png;
		vs = ccc.vs;
		txt = ccc.txt;
		dlg.setBounds(0,0,GameView.ASW,GameView.ASH);
		rcScreen=new Rect(0,0,GameView.ASW,GameView.ASH);
	}
	/**
	 * Drops everything _prepare builds so the next game starts fresh; ctrlTab becomes null, so
	 * _prepare creates a new tab control and posts the entry messages again. releaseImage runs
	 * first because it needs mainState before that reference is cleared.
	 */
	void clearMemory(){
		releaseImage();
		mainState=null;
		mainAI=null;
		player1 = player2 = null;
		ctrlBoard=null;
		ctrlTab=null;
		playerinfo1=playerinfo2=null;
		myTour=null;
		png.releaseAllImage();
	}
	void releaseImage(){
		if(mainState!=null) mainState.releaseMemory();
	}
	/**
	 * Picks the piece set from App.nPieceType (slot 0 for chess, 1 otherwise) and falls back to
	 * set 0 when that set is not available. The chunk file name is the prefix plus the index, so
	 * chess with set 2 opens "imgC2". ctrlBoard and mainState must already exist.
	 */
	void loadImage(){
        int iPieceType=App.nPieceType[bChess?0:1];
        if(!App.isAvailPiece(iPieceType,bChess))iPieceType=0;
		ctrlBoard.setBoard(png.prepareImages(bChess?"imgCB":"imgJB",iPieceType).forceHeight(300));
		String strImgFile=((bChess?"imgC":"imgJ")+iPieceType);
		App.msr.openChunkFile(strImgFile);
		mainState.prepareImage(App.msr);
	}
	/**
	 * The side panel sits right of the 310-pixel board and is at most 212 wide; when more room is
	 * free it is centred in that room. For ASW 800, w is capped from 490 to 212 and x becomes
	 * (800+310)/2-106 = 449. These bounds replace the ones _prepare gave ctrlTab.
	 */
	void configureScreen(){
		int w=GameView.ASW-310, x=310;
		if(w>212) w=212;
		if(w<GameView.ASW-310) x=(GameView.ASW+310)/2-212/2;
		cmdBar.setBounds(x,10,w,40);
		ctrlTab.setBounds(x,50,w,GameView.ASH-60);
		nAniTicker=-1;
	}
	/**
	 * Reuses the info tab when it exists and empties it; player2's panel goes on top and player1's
	 * 106 pixels below, each 104 high.
	 */
	void addPlayerTab(){
		CtrlBase p=ctrlTab.getTab(TAB_INFO);
		if(p==null)
			p = ctrlTab.addTab(Misc.getString(R.string.board_Info));
		else
			p.removeChildren();
		int w=p.width;
		w-=6;
		playerinfo2.setBounds(3,0,w,104);
		playerinfo1.setBounds(3,106,w,104);
		p.addChild(playerinfo2);
		p.addChild(playerinfo1);
	}
	/**
	 * Built only once per tab control; the text box fills the tab except for 35 pixels at the
	 * bottom, where the edit box goes.
	 */
	void addChatTab(){
		if(ctrlTab.getTab(TAB_TALK)!=null)
			return;
		CtrlBase p=ctrlTab.addTab(Misc.getString(R.string.board_chat));
		int w=p.width-6;
		int h=p.height-35;
		CtrlRichTextBox s=new CtrlRichTextBox(true);
		s.setDefaultColor(0xffffff,0xffffffff);
		s.setFontSize(10);
		s.bTransparent=true;
		p.addChild(s,true).setBounds(3,0,w,h);
		CtrlEdit ce=new CtrlEdit(null,80){
			@Override
			public boolean onEditDone(String s){
				// Text is only appended locally, prefixed with strChatName; a null result adds
				// nothing, and true is returned in both cases.
				if(s!=null){
					addTalk(strChatName+":"+s);
				}
				return true;
			}
		};
		ce.setFontSize(12);
		ce.strHint=Misc.getString(R.string.board_chathint);
		// Placed at h+4 with height 27, inside the 35-pixel strip left under the text box.
		p.addChild(ce).setBounds(3,h+35-31,w,27).setID(4);
	}
	/**
	 * Rebuilds the record list on every call and replaces ctrlRecord. In a tournament there are no
	 * navigation buttons and the list uses the full height; otherwise 40 pixels are kept for the
	 * previous, step and last buttons.
	 */
	void addRecordTab(){
		if(ctrlTab==null) return;
		CtrlBase p=ctrlTab.getTab(TAB_RECORD);
		if(p==null)
			p = ctrlTab.addTab(Misc.getString(R.string.board_note));
		p.removeChildren();
		int w=p.width-6;
		int h=p.height;
		boolean bCtrlButton=myTour==null; 
		if(bCtrlButton)h-=40;
		p.addChild(ctrlRecord=new CtrlRecordList(31,30,mainState){
			@Override
			public boolean OnSelChange(int Select){
				// In a tournament selection is refused unless bOnLoadOperation is set, which only
				// scene 31 does while it replays the record.
				if(myTour!=null&&bOnLoadOperation==false) return false;
				super.OnSelChange(Select);
				int nPos=line.get(nSelect).nImgIndex+2;
				// When the waiting player holds side true, the two are swapped, so after browsing
				// the side-true player is the one to move.
				if(waitingPlayer.bSide){
					thinkingPlayer.startThinking(false);
					ctrlBoard.enableSide(thinkingPlayer.bSide, false);
					CtrlPlayerInfo temp=waitingPlayer;
					waitingPlayer=thinkingPlayer;
					thinkingPlayer=temp;
					thinkingPlayer.startThinking(true);
				}
				// When the selected entry has a stored board, the position is restored directly
				// and the AI rebuilds its state from it; otherwise goMovePosition replays or
				// undoes moves one by one to reach nPos.
				if(restoreBoard(nSelect,mainState.U)){
					mainAI.getState();
					mainAI.reset();
					mainState.resetInfo();
					ctrlBoard.UpdatePosition(true);
					ctrlRecord.nRecordPosition=nPos;
					// Scene 51 is left alone so a pending move-advance answer is not lost; any
					// other scene becomes 3, which re-enables input for the side to move.
					if(Board.this.nScene!=51) Board.this.nScene=3;
				}
				else goMovePosition(nPos);
				// Browsing pauses AI sides so they do not move straight away from the position
				// being viewed.
				pauseAIControl();
				return true;
			}
		},true).setBounds(3,0,w,h);
		if(bCtrlButton==false) return;
		p.addChild(new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.ic_media_previous),null,false)
			.registerClickHandler(new CtrlButton.ClickHandler(){
				public void onClick(CtrlBase s){
					// Jumps to the first entry and scrolls it into view; the middle button steps
					// one move through scene 52, and the right button jumps to the last entry.
					ctrlRecord.OnSelChange(0);
					ctrlRecord.ensureVisible(0, true);
				}
			})
			).setBounds(7,h+5,30,30);
		p.addChild(new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.ic_media_play),Misc.getString(R.string.board_nextmove),false)
			.registerClickHandler(new CtrlButton.ClickHandler(){
				public void onClick(CtrlBase s){
					nScene=52;
				}
			})
			).setBounds(39,h+5,w-39-32,30);
		p.addChild(new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.ic_media_next), null, false)
				.registerClickHandler(new CtrlButton.ClickHandler(){
					public void onClick(CtrlBase s){
						ctrlRecord.OnSelChange(ctrlRecord.getSize()-1);
						ctrlRecord.ensureVisible(ctrlRecord.getSize()-1, true);
					}
				})
				).setBounds(w-30,h+5,30,30);
	}
	/**
	 * Freezes AI-controlled sides by disabling their board input and setting the static bPaused
	 * flag. It does nothing in a tournament or when already paused. While bPaused is set, scene 99
	 * does not start a search; onResume, OnMoveDone, _prepare and sub-menu scene 7 clear it.
	 */
	void pauseAIControl(){
        if(myTour!=null||CtrlPlayerInfo.bPaused) return;
		if(thinkingPlayer.player.isAI())
			ctrlBoard.enableSide(thinkingPlayer.bSide, false);
		if(waitingPlayer.player.isAI())
			ctrlBoard.enableSide(waitingPlayer.bSide, false);
		CtrlPlayerInfo.bPaused=true;
	}
	void initVariables(int tourOpponent){
        // An existing player keeps its data and only gets a new opening value; a missing one is
        // created as a default local player.
        if(player1!=null){
            player1.op=tourOpponent;
        }else{
            player1 = new s_player();
            player1.init();
            // A negative idDB makes the face image index 48.
            player1.idDB=-100;
            player1.strName="Player";
            if(bVSMode)player1.strName+="1";
            player1.imgFace=png.prepareImages(PNGList.MSR_FACE_BIG,player1.idDB<0 ? 48 : player1.idDB);
            player1.op=tourOpponent;
            // In chess the opening value is random, whatever tourOpponent was.
            if(bChess) player1.op=App.getRnd(4);
        }
		if(player2!=null){
			// A reused opponent gets the white opening choice in VS mode and a random one
			// otherwise.
			rgbOpponent=player2.getColor();
			player2.op=bVSMode?mainState.nWhiteOpenType:App.getRnd(4);
		}else{
			player2 = new s_player();
			player2.init();
			// Both -101 and -48 are at most -48, so Prepare scene 6 sends these default opponents
			// straight to play without a greeting.
			player2.idDB=bVSMode?-101:-48;
			player2.strName=bVSMode?"Player 2":ArmActivity.theActivity.getResources().getStringArray(R.array.ailevel)[App.nTrainAILevel]+" AI";
			player2.imgFace=png.prepareImages(PNGList.MSR_FACE_BIG,!bVSMode?49:48);
			player2.ai=RatedAI[App.nTrainAILevel];
			// Default attribute values for a generated opponent; mt is the value the random test
			// in scene 502 compares against.
			player2.at=player2.df=player2.mt=100;
			player2.er=0;
			player2.op=bVSMode?mainState.nWhiteOpenType:App.getRnd(4);
		}
		strChatName=player1.strName;
		initBoard();
	}
	/**
	 * mainState.reset takes the first side's opening first; when bMySide is false the arguments
	 * are swapped and bReverseMode is set. _init must follow, because it binds the AI to this
	 * state.
	 */
	void initBoard(){
		if(bMySide){
            mainState.reset(player1.op,player2.op);
            mainState.bReverseMode=false;
		}else{
            mainState.reset(player2.op, player1.op);
            mainState.bReverseMode=true;
        }
		_init();
	}
	/**
	 * Clears the per-game counters and flags, stops music, clears the result and loads AI tables
	 * for player2.ai/25. Both lastTalk entries go back to -1 so the first talk of the new game is
	 * not suppressed.
	 */
	void _init(){
		mainAI.st=mainState;
		tResend=0;
		nDrawTry = 0;
		_nMove=-1;
		nextMove=0;
		nCheckMateRate=0;
		nLastCS=0;
		nTalkBan=1;	// for skiping of (initial) first turn.
		bMusicFade=bGGNotified=false;
		bEvenlyStalemated =false;
		App.MidiStop();
		_loser=_winner=null;
		mainAI.loadTP(player2.ai/25);
		lastTalk[0]=lastTalk[1]=-1;
	}
	/**
	 * Lays buttons from right to left: x starts at the right edge minus 4 and drops by width+1
	 * after each one. Width is min(33, (cmdBar.width-9)/6); a 212-wide bar gives 33 and a 150-wide
	 * bar gives 23. Buttons push codes (999 sub-menu, 8 edit toggle, 42 clear, 4 save, 5 load, 998
	 * exit) rather than acting directly, except step-back, which calls goMovePosition.
	 */
	void resetActionMenu(){
		int x=cmdBar.width-4,h=33;
		int w=Math.min(33, (cmdBar.width-9)/6);
		cmdBar.removeChildren();
		// Edit mode has no menu button; only the edit toggle and the clear button are shown.
		if(!ctrlBoard.isEdit()){
			cmdBar.addChild(new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.ic_menu_more),null,false)
			.registerClickHandler(new CtrlButton.ClickHandler(){
			public void onClick(CtrlBase s){
	            stkNetScene.push(999);
			}
			})
			.setBounds(0,0,w,h)).align(x,3,24);
			x-=w+1;
		}
		if(bTrainMode){
			// In edit mode the toggle stretches to x-w-4 so exactly one w-wide clear button fits
			// beside it.
			int ew=ctrlBoard.isEdit()?x-w-4:w;
			cmdBar.addChild(new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.ic_menu_edit),Misc.getString(ctrlBoard.isEdit()?R.string.board_editdone:R.string.board_editstart),false)
					.registerClickHandler(new CtrlButton.ClickHandler(){
				public void onClick(CtrlBase s){
					stkNetScene.push(8);
				}
				})
				.setBounds(0,0,ew,h)).align(x,3,24);
			x-=ew+1;
		}
		if(ctrlBoard.isEdit()){
			cmdBar.addChild(new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.ic_notification_clear_all),null,false)
			.registerClickHandler(new CtrlButton.ClickHandler(){
			public void onClick(CtrlBase s){
	            stkNetScene.push(42);
			}
			}).setBounds(0,0,w,h)).align(x,3,24);
			cmdBar.invalidate();
			// Edit mode stops here, so the save, load, step-back and exit buttons exist only
			// during normal play.
			return;
		}
		cmdBar.addChild(new CtrlButton(png.loadImageAsDrawable(PNGList.MSR_ACTION, 2),null,false)
			.registerClickHandler(new CtrlButton.ClickHandler(){
			public void onClick(CtrlBase s){
                stkNetScene.push(4);
			}
			}).setBounds(0,0,w,h)).align(x,3,24);
		x-=w+1;
		// The load button appears only in training; the position is reduced only when it was
		// added.
		if(bTrainMode&&ctrlBoard.isEdit()==false) cmdBar.addChild(new CtrlButton(png.loadImageAsDrawable(PNGList.MSR_ACTION, 3),null,false)
		.registerClickHandler(new CtrlButton.ClickHandler(){
		public void onClick(CtrlBase s){
            stkNetScene.push(5);
		}
		})
		.setBounds(0,0,w,h)).align(x,3,24);
		if(bTrainMode&&ctrlBoard.isEdit()==false) x-=w+1;
		if(bTrainMode&&ctrlBoard.isNormal())
			cmdBar.addChild(new CtrlButton(png.loadImageAsDrawable(PNGList.MSR_ACTION, 1),null,false)
			.registerClickHandler(new CtrlButton.ClickHandler(){
			public void onClick(CtrlBase s){
				// Goes back two record positions.
				goMovePosition(ctrlRecord.nRecordPosition-2);
			}
			})
			.setBounds(0,0,w,h)).align(x,3,24);
		if(bTrainMode&&ctrlBoard.isNormal()) x-=w+1;
		// Once the board is drawn the exit button is labelled for a rematch instead.
		String strExitLabel = Misc.getString(ctrlBoard.isDrawed()?R.string.board_regame:R.string.board_exit);
		cmdBar.addChild(new CtrlButton(png.loadImageAsDrawable(PNGList.MSR_ACTION, 6),strExitLabel,false)
			.registerClickHandler(new CtrlButton.ClickHandler(){
			public void onClick(CtrlBase s){
				// Outside training the exit first prepares the tournament title and asks question
				// 32 or 33, depending on whether the board is paused, unless the game is already
				// drawn. Scene 998 ends the game only if App.nParam is still 0 when it runs.
				if(bTrainMode==false){
					if(myTour!=null) App.strRData[0]=myTour.strTour+" "+App.tour.getPositionInfo(Tournament.my);
                    if(!ctrlBoard.isDrawed())
                        App.LoadQuestion(ctrlBoard.isPaused() ? 33 : 32);
				}
                App.nParam=0;
                stkNetScene.push(998);
			}
			})
			.setBounds(0,0,x-3,h)).align(x,3,24);
		cmdBar.invalidate();
	}
	@Override
	void dispatch(Graphics g){
		super.dispatch(g);
		_dispatch(g);
	}
	/**
	 * Synchronized on the board, as Gogogo is, because run writes nScene from workThread.
	 */
	synchronized void _dispatch(Graphics g){
        switch(nState){
            case BOARD_PREPARE:
                Prepare(g);
                break;
            case BOARD_GOGOGO:
                Gogogo(g);
                break;
            case BOARD_EOG:
                EOG(g);
                break;
            case BOARD_SUBMENU:
                SubMenu(g);
                break;
            case BOARD_AFTERTALK:
                AfterTalk(g);
                break;
            default:
                break;
        }
	}
	/**
	 * Scene 0 builds the match; 5, 6 and 7 choose openings, initialise and optionally greet; 10,
	 * 11, 19 and 20 show a waiting screen with a leave button; 31, 80 and 81 go through preGogogo;
	 * 90, 99 and 999 leave the screen.
	 */
	void Prepare(Graphics g){
		switch(nScene){
		case 0:
			MainActivity.theActivity.showBanner(false);
			MainActivity.theActivity.prepareNextInterstitial();
			MainActivity.theActivity.reloadNativeAds();
			_prepare(g);
			break;
		case 99:
            // Leaves the screen and then shows question 1004, which can show the message set in
            // App.strRData[0].
            clearMemory();
			App.returnState();
            App.LoadQuestion(1004);
			break;
		case 90:
			App.strRData[0]="오류가 발생하여 경기가 종료됩니다.";
			nScene=99;
			break;
		case 5:
			// An answer of -1 counts as the first opening.
			if(App.nParam==-1) App.nParam=0;
			// Only the non-chess VS game stores this answer as the white opening and asks the
			// second player; scene 6 then passes the newest App.nParam to initVariables.
			if(bChess==false&&bVSMode){
				mainState.nWhiteOpenType=App.nParam;
				App.LoadQuestion(bMySide?8:7);
			}
			nScene=6;
			break;
		case 6:
        	initVariables(App.nParam);
            ctrlBoard.UpdatePosition(true);
			ctrlRecord.storeBoard(0, mainState.U);
			// A greeting exchange is shown only for opponents whose idDB is from -47 to 0; all
			// other opponents start play at once.
			if(player2.idDB>0 || player2.idDB<=-48){
				nState=BOARD_GOGOGO;
			}else{
				nTalkSequence=getHelloType(player2,player1);
				ShowTalk(player2,player1,nTalkSequence);
				nScene=7;
			}
			break;
		case 7:
			ShowTalk(player1,player2,nTalkSequence+1);
			nState=BOARD_GOGOGO;
			break;
		case 10:
		case 11:
			nScene=20;
			App.strRData[0]="상대가 준비중";
			break;
		// Sets the message and falls through into scene 20 in the same frame.
		case 19:
			nScene=20;
			App.strRData[0]="대국자들이 준비중";
		case 20:
			// The leave button is built only on the frame where nAniTicker is 0; later frames just
			// repaint it. Pressing it sets scene 999, which clears memory and returns.
			if(nAniTicker==0){
				App.dimmScreen();
				setInputScene(20);
				dlg.removeChildren();
				dlg.addChild(new CtrlButton(
						GameView.mContext.getResources().getDrawable(android.R.drawable.ic_menu_revert),
						App.strRData[0]+"이지만 그새를 못참고 나가기",
						false)
						.registerClickHandler(new CtrlButton.ClickHandler() {
							public void onClick(CtrlBase s) {
								nScene = 999;
							}
						})).setBounds(GameView.cx - 160, GameView.cy - 20,
						320, 40);
			}
			dlg.paint(g);
			break;
		// With a winner already known the screen reports that and exits; otherwise it falls
		// through and starts the game like scenes 80 and 81.
		case 31:
			if(_winner!=null){
				App.strRData[0]="경기가 종료되었거나, 현재 진행중인 대국이 없습니다.";
				nScene=99;
				break;
			}
		case 80:
		case 81:
			preGogogo();
			break;
		case 999:
			clearMemory();
			App.returnState();
			break;
		default:
			break;
        }
	}
	/**
	 * Restarts from the current players' openings, stores the start position as record entry 0 and
	 * starts the clock of the side to move.
	 */
	void preGogogo(){
		initBoard();
        ctrlBoard.UpdatePosition(true);
        ctrlRecord.storeBoard(0, mainState.U);
        thinkingPlayer.startThinking(true);
        nState=BOARD_GOGOGO;
	}
	private int lastTalk[]={-1,-1};
	/**
	 * Picks a greeting type from p1's record against p2. 0 when wins exceed 1.5 times losses in
	 * integer maths (4 wins, 2 losses: 4>3), 6 when losses exceed 1.5 times wins or p2's rank
	 * points exceed 1.5 times p1's, 2 when they have never played, and 4 otherwise. Callers use
	 * type+1 for the reply line.
	 */
	int getHelloType(s_player p1,s_player p2){
		if(p1.vsWin>p1.vsLose*3/2)
			return 0;
		if(p1.vsLose>p1.vsWin*3/2||p2.nRankPoint>p1.nRankPoint*3/2.0f)
			return 6;
		if(p1.vsWin+p1.vsLose==0)
			return 2;
		return 4;
	}
	/**
	 * Shows talk only with talk enabled, Korean resources and a tournament. Each line type is said
	 * at most once in a row per slot, slot 0 for AI players and slot 1 for others. The strRData
	 * fields are filled before LoadTalk because the talk text is built from them. A
	 * NullPointerException from LoadTalk is reported and the line skipped.
	 */
	void ShowTalk(s_player p1,s_player p2,int iType){
		if(App.bTalk==false||ArmActivity.mResType.equals("ko")==false||myTour==null)
			return;
		if(iType==lastTalk[p1.isAI()?0:1]) return;
		lastTalk[p1.isAI()?0:1]=iType;
		App.strRData[0]=p2.strName;
		App.strRData[2]=p1.strName;
		App.strRData[1]=App.tour.getWinningPosition(p1, true);
		App.strRData[3]=myTour.strTour;
		App.strRData[4]=App.tour.getPositionInfo(p1);
		String s = "";
		try{
			s=App.LoadTalk(p1.iFace,iType);
		}catch(NullPointerException e){
			InAppVerify.reportError(ArmActivity.theActivity, "NullPointerException\r\nLoadTalk("+p1.iFace+","+iType+")");
			return;
		}
		addTalk(p1.strName+":"+s);
		// AI lines also open a dialog that carries the face image and profile before the text.
		if(p1.isAI()){
			App.strRData[0]="&h72&&v72&&i0&"+p1.strName+" ("+p1.strProfile[0]+")\n"+
					s.trim();
			App.imgRdata[0]=p1.imgFace;
	        App.LoadQuestion(99);
		}
	}
	/**
	 * Scene 0 in a tournament records the result for player1 (1 win, -1 loss, 0 draw) and moves to
	 * scene 2. Scene 2 awards the medal from checkMedal, or goes to 999 when there is none. Scene
	 * 999 removes the temporary record, saves the tournament and leaves.
	 */
	void AfterTalk(Graphics g){
		switch(nScene){
		case 0:
			if(bTrainMode) nScene=999;
            else{
                App.MidiStop();
				App.tour.updateBattleResult(player1,player2,ctrlBoard.isDrawed()?0:(_winner==player1?1:-1));
                nScene=2;	// showing result
			}
            break;
        case 2:
        	int m=checkMedal();
        	if(m<0){
        		nScene=999;
        		break;
        	}
        	App.tour.setMedal(m);
    		App.txt.read(1, 6);
    		App.txt.readScene(m);
    		App.strRData[0]=App.txt.readNextLine();
    		App.strRData[1]=App.txt.readNextLine();
    		App.strRData[2]=Graphics.FLString(m,2);
        	App.LoadQuestion(1002);
        	break;
        case 999:
        	if(myTour!=null){
        		CtrlRecordList.deleteTempRecord();
        		App.tour.save();
        	}
        	App.MidiStop();
            clearMemory();
            MainActivity.theActivity.showFullScreenAds();
			App.returnState();
            break;
        }
	}
    /**
     * Returns the index of the first medal in this fixed order that is not yet set and whose
     * condition holds, or -1. Index 587 and others read tournament data, so this assumes myTour is
     * set, as it is on the path from AfterTalk.
     */
    int checkMedal(){
    	if(App.tour.isSet(0)==false&&player1.Win>0) return 0;
		if(App.tour.isSet(1)==false&&player1.Lose>0) return 1;
		if(App.tour.isSet(2)==false&&player1.Draw>0) return 2;
		if(App.tour.isSet(3)==false&&player1.Win==10) return 3;
		if(App.tour.isSet(4)==false&&player1.Win==30) return 4;
		if(App.tour.isSet(5)==false&&player1.Win>=100) return 5;
		if(App.tour.isSet(6)==false&&(player1.Win+player1.Lose)>=100) return 6;
		if(App.tour.isSet(7)==false&&(player1.Win+player1.Lose)>=1000) return 7;
		// Medals 8 and 9 need a game of at most 40 moves that ended in checkmate.
		if(mainAI.getTotalMoves()<=40&&ctrlRecord.isCheckMated(true)){
			if(App.tour.isSet(8)==false&&_winner==player1) return 8;
			if(App.tour.isSet(9)==false&&_loser==player1) return 9;
		}
		if(App.tour.isSet(10)==false&&_isCleared(player1,0,4)) return 10;
		if(App.tour.isSet(11)==false&&_isCleared(player1,5,9)) return 11;
		if(App.tour.isSet(12)==false&&_isCleared(player1,10,14)) return 12;
		if(App.tour.isSet(13)==false&&_isCleared(player1,15,19)) return 13;
		if(App.tour.isSet(14)==false&&_isManCleared(true)) return 14;
		if(App.tour.isSet(15)==false&&player1.nRankPoint>=500) return 15;
		if(App.tour.isSet(16)==false&&player1.nRankPoint>=1000) return 16;
		if(App.tour.isSet(17)==false&&player1.nRankPoint>=1500) return 17;
		if(App.tour.isSet(18)==false&&player1.nRankPoint>=2000) return 18;
		if(App.tour.isSet(19)==false&&_isManCleared(false)) return 19;
		if(App.tour.isSet(20)==false&&player1.nClass>=1) return 20;
		if(App.tour.isSet(21)==false&&player1.nClass>=2) return 21;
		if(App.tour.isSet(22)==false&&player1.nClass>=3) return 22;
		// Bits 4 to 7 of nPosition are the same field that _prepare uses to pick the location
		// name.
		if(App.tour.isSet(23)==false&&myTour.nTourLicense==3&&((player1.nPosition>>4)&15)==3) return 23;
		if(App.tour.isSet(24)==false&&_winner==player1&&player1.nOldRankPoint<player2.nOldRankPoint-1000) return 24;
		if(App.tour.isSet(25)==false&&_winner==player1&&playerinfo1.nExtendLeft<=0) return 25;
		if(App.tour.isSet(26)==false&&player2.vsLose>=10) return 26;
		if(App.tour.isSet(27)==false&&player2.vsWin>=10) return 27;
		

		// The final score gap must be at least 17/18 of BASESCORE; with a BASESCORE of 72 that
		// means a gap of 68 or more.
		if(Math.abs(mainState.nNormalWhiteScore-mainState.nNormalBlackScore)>=mainState.BASESCORE*17/18){
			if(App.tour.isSet(28)==false&&_winner==player1) return 28;
			if(App.tour.isSet(29)==false&&_loser==player1) return 29;
		}
		return -1;
    }
    /**
     * True only when every nPrize from zstart to zend inclusive is above 3; a range with zstart
     * greater than zend returns true.
     */
    boolean _isCleared(s_player p,int zstart,int zend){
    	for(int i=zstart;i<=zend;i++)
    		if(p.nPrize[i]<=3) return false;
    	return true;
    }
    /**
     * Checks each of the def.MAX_CHARACTER players except the local one; false when any has no
     * games, and with bWin also when any has not been beaten more often than not.
     */
    boolean _isManCleared(boolean bWin){
    	int i;
    	for(i=0;i<def.MAX_CHARACTER;i++){
    		s_player p=App.tour.playerFile.objs.get(i);
    		if(p==Tournament.my) continue;
    		int nBattleCount=p.vsWin+p.vsLose;
    		if(nBattleCount==0) return false;
			if(bWin&&p.vsWin<=p.vsLose)
    			return false;
    	}
    	return true;
    }
	/**
	 * Scene 0 locks both sides. In training scene 10 asks question 10, adding a warning when the
	 * record tab is marked unsaved; answer 0 starts a new game through PREPARE, 1 goes to the
	 * after-talk state, and anything else resumes play. Outside training, scene 10 goes straight
	 * to the after-talk state.
	 */
	void EOG(Graphics g){
		switch(nScene){
		case 0:
			ctrlBoard.enableSide(true, false);
			ctrlBoard.enableSide(false, false);
			nScene=10;
			break;
		case 999:
			resetState(BOARD_AFTERTALK);
			break;
		case 10:
			if(bTrainMode)
			{
				App.strRData[0]=player2.strName;
				App.strRData[1]="";
				if(ctrlTab.getTab(TAB_RECORD).nSelect!=0) App.strRData[1]=ArmActivity.theActivity.getString(R.string.board_notsave_warn);
				App.LoadQuestion(10);
				nScene=11;
			}
			else resetState(BOARD_AFTERTALK);
			break;
		case 11:
			switch(App.nParam){
			case 0:
				clearMemory();
	            MainActivity.theActivity.showFullScreenAds();
				nState=BOARD_PREPARE;
				break;
			case 1:
				resetState(BOARD_AFTERTALK);
				break;
			default:
				nState=BOARD_GOGOGO;
				break;
			}
		}
	}
	/**
	 * Builds the state and AI for the chosen game, reusing ctrlBoard and ctrlTab when they already
	 * exist. It then sets sides, players, panels, tabs and the opening questions, and picks the
	 * first scene from who is to move. resetActionMenu runs twice because the second call must see
	 * the resized cmdBar.
	 */
	void _prepare(Graphics g){
		App.nParam=0;
		App.ResetWindow();
		mapNetName.clear();
		CtrlPlayerInfo.bPaused=false;
	    png.releaseAllImage();
        if(bChess){
            mainState = new State_C();
            mainAI = new Ai_c();
        }else{
            mainState = new State_J();
            mainAI = new Ai_j();
        }
		mainAI.st=mainState;
		mainAI.App=App;
		if(ctrlBoard==null) (ctrlBoard = new CtrlBoard(eventHandler)).setBounds(0, 0, 310, 320);
		CtrlBoard.bChess=bChess;
		ctrlBoard.setState(mainState);
		ctrlBoard.setAi(mainAI);
		ctrlBoard.setBoardState(0);
		resetActionMenu();
		loadImage();
		// Training and missing players use bDoFirst, or side true in VS mode. In a tournament
		// player1 takes side true when the opponent has more rank points; on a tie the lower idDB
		// of player2 decides.
		if(bTrainMode||player2==null||player1==null){
			if(bVSMode){
				bMySide=true;
			}else
			 bMySide=App.bDoFirst;
		}else{
			if(player2.nRankPoint==player1.nRankPoint) bMySide=player2.idDB<player1.idDB;
			else bMySide=player2.nRankPoint>player1.nRankPoint;
		}
		initVariables(0);
		// Both panels resume by going to scene 3 and clearing the pause flag, so a resumed clock
		// re-arms the board for the side to move.
		playerinfo1 = new CtrlPlayerInfo(player1,ctrlBoard,bMySide){
			@Override
            void onResume(){
				super.onResume();
				Board.this.nScene=3;
				CtrlPlayerInfo.bPaused=false;
			}
		};
		playerinfo2 = new CtrlPlayerInfo(player2,ctrlBoard,!bMySide){
			@Override
            void onResume(){
				super.onResume();
				Board.this.nScene=3;
				CtrlPlayerInfo.bPaused=false;
			}
		};
		playerinfo1.bTourMode=playerinfo2.bTourMode=!bTrainMode;
		if(playerinfo1.bSide){ thinkingPlayer=playerinfo1;waitingPlayer=playerinfo2;}
		else {thinkingPlayer=playerinfo2;waitingPlayer=playerinfo1;}
		if(ctrlTab==null){
			ctrlTab = new CtrlTab(){
				@Override
				public boolean OnSelChange(int nSel){
					// Selecting any tab except the record tab clears its nSelect, which addTalk
					// uses as an unread count; the record tab keeps nSelect as its unsaved marker.
					if(super.OnSelChange(nSel)&&nSelect!=TAB_RECORD) getTab(nSelect).nSelect=0;
	            	return true;
	            }
			};
			ctrlTab.setBounds(320,60,GameView.ASW-330,GameView.ASH-65);
			ctrlTab.imgBasePattern=png.prepareImages(PNGList.MSR_MISC,19);
			if(myTour!=null){
				addTalk(ArmActivity.theActivity.getString(R.string.board_entered, player1.strName));
				addTalk(ArmActivity.theActivity.getString(R.string.board_entered, player2.strName));
			}
		}
		configureScreen();
		addPlayerTab();
		addRecordTab();
		addChatTab();
		ctrlBoard.setRecord(ctrlRecord);
		resetActionMenu();
		if(myTour!=null){
			String strLoc=Misc.getStringArray(R.array.tour_loc0,(player1.nPosition&0xf0)>>4);
			addTalk("&F12&&h34&&v38&&g1303&"+myTour.strTour+" "+strLoc+"\n"+
					mainState.getSideName(true)+":"+player1.strName+"("+(int)(player1.nRankPoint)+")\n"+
					mainState.getSideName(false)+":"+player2.strName+"("+(int)(player2.nRankPoint)+")&n&\n"+
					Misc.getString(R.string.board_gamestart, myTour.nTourLimitTime/1000/60, myTour.nTourMaxExtend)+
					"&F16&&n&"
					);
			long backup;
			if(myTour.nTourIndex>=0&&(backup=ctrlRecord.loadTempRecord())!=0){	// resuming after killing
				// The backup value packs each player's clock as 24 bits of time left plus 8 bits
				// of extensions above them, player1 in the low 32 bits and player2 in the high 32.
				// For example, 90000 time and 2 extensions give 0x02015F90.
				playerinfo1.setTimeParam(backup&0x00ffffff,(int)(0xff&(backup>>24)));
				playerinfo2.setTimeParam(0x00ffffff&(backup>>=32),(int)(0xff&(backup>>24)));
				_init();
				ctrlBoard.UpdatePosition(true);
				nState=BOARD_GOGOGO;
				if(ctrlRecord.isGameClosed())
					addTalk("&F12&&h34&&v38&&g1303&"+ArmActivity.theActivity.getString(R.string.board_gameover)+"&F16&&n&");
				else
					addTalk("&F12&&h34&&v38&&g1303&"+ArmActivity.theActivity.getString(R.string.board_gameresume)+"&F16&&n&");
				thinkingPlayer.startThinking(true);
			}
			else{
				playerinfo1.setTimeParam(myTour.nTourLimitTime,myTour.nTourMaxExtend);
				playerinfo2.setTimeParam(myTour.nTourLimitTime,myTour.nTourMaxExtend);
				String m1=(player1.strName+"("+(int)(player1.nRankPoint)+") vs "+player2.strName+"("+(int)(player2.nRankPoint)+")");
				addRecord(m1+" "+myTour.strTour+" "+strLoc, true);
				App.nParam=0;
				if(bChess==false 
				&&player1.isNetRemote()==false){	// opening selection possible
		        	App.LoadQuestion(bMySide?8:7);
				}
			}
			CtrlPlayerInfo.bPaused=false;
		}else{	// training room or pvp-local mode
			// Chess asks no opening question; VS mode asks question 7 or 8 in the reverse order
			// from the AI game.
			if(bChess);
			else if(bVSMode){
				App.LoadQuestion(bMySide?7:8);
			}else if(bVSMode==false)
				App.LoadQuestion(bMySide?8:7);
	        addRecord(player1.strName+" vs "+player2.strName, true);
		}
		
		Misc.clear(g, App.nPattern, new Rect(0, 0, GameView.ASW, GameView.ASH), false);
		dlg.removeChildren();
		ctrlBoard.redrawBoard();
		ctrlTab.redrawTab();
		dlg.addChild(ctrlBoard);
		dlg.addChild(cmdBar);
		dlg.addChild(ctrlTab);
		dlg.paint(g);
		// Network play waits in scene 10, 11 or 19 depending on who is to move; everything else
		// goes to scene 5 for the opening choice.
		if(thinkingPlayer.player.isNetLocal())
			nScene=10;
		else if(waitingPlayer.player.isNetLocal())
			nScene=11;
		else if(thinkingPlayer.player.isNetRemote())
			nScene=19;
		else
			nScene=5;
		// Codes queued during a previous game are discarded.
		stkNetScene.clear();
	}
	
	/**
	 * Runs on workThread, started from scene 500. It hands the result back to the frame loop only
	 * by setting nScene to 502, and only while scene 501 still waits for it. Clearing workThread
	 * last is what lets scene 500 start the next search. Gogogo and _dispatch are synchronized
	 * because this thread writes nScene.
	 */
	public void run(){
		mainAI.set_ai_param(player2);
		mainAI.ui=this;
		mainAI.MAX_THINK_TIME=TTable[3];
        tTurnUsed=0;
        // The level becomes a depth ml = level/25 and a secondary value tl from the remainder. For
        // ai 65: ml 2, remainder 15, tl 2+3 = 5. For ai 10: ml 0, tl 2. At level 100 ml is 4 and
        // tl is fixed at 7.
        int nLevel=player2.ai;
        if(bTrainMode==false&&playerinfo2.getTimeLeft()<60000)
            nLevel=nLevel*4/5; 	// lower level when little time is left
        int ml=nLevel/25;
        int tl=nLevel%25;
        if(ml==0) tl/=5;
        else if(ml==1) tl=1+tl/5;
        else if(ml==2) tl=2+tl/5;
        else if(ml==3) tl=3+tl/5;
        else if(ml==4) tl=7;
        mainAI.totalMoves=mainAI.currentMoveIndex=0;
        mainAI.totalMoves=100;
        nNextScore=mainAI.findBestMove(thinkingPlayer.bSide,ml,tl);
        mainAI.ui=null;
        synchronized(this){ if(nScene==501) nScene = 502; }
        thinkingPlayer.startThinking(false);
		mainAI.currentMoveIndex=mainAI.totalMoves=100;
        workThread=null;
	}
	/**
	 * Appends a text line to the record list, which is the first child of the record tab, and
	 * clears its selection; bInit is passed through unchanged.
	 */
	void addRecord(String m,boolean bInit){
		CtrlRecordList r=(CtrlRecordList)(ctrlTab.getTab(TAB_RECORD).getChildByIndex(0));
		r.addMessage(m,bInit);
		r.setSelect(-1);
	}
	/**
	 * Formats the move with MoveToString before appending it, and sets the record tab's nSelect to
	 * -1, which EOG and scene 8 read as unsaved changes.
	 */
	void addRecord(boolean bSide,int m){
		String st=mainState.MoveToString(m);
		CtrlRecordList list=((CtrlRecordList)(ctrlTab.getTab(TAB_RECORD).getChildByIndex(0)));
		ctrlTab.getTab(TAB_RECORD).nSelect=-1;
		list.addRecord(bSide, m, st);
		list.setSelect(-1);
	}
	/**
	 * Moves the board toward a record position one step at a time: forward steps replay
	 * getNextValidMove (a 0 is skipped but still counts), and backward steps pop a move and lower
	 * nRecordPosition only when the pop succeeds. A jump of more than 2 steps, such as from 3 to
	 * 8, switches the board to batch mode.
	 */
	void goMovePosition(int nNewPosition){
		int nDir=nNewPosition-ctrlRecord.nRecordPosition;
		if(Math.abs(nDir)>2)
			ctrlBoard.bBatchMode=true;
		while(nDir!=0){
			if(nDir>0){
				int m=ctrlRecord.getNextValidMove();
				if(m!=0)mainAI.doMoveExt(m);
				nDir--;
			}
			if(nDir<0){
				if(mainAI.popMove())
					ctrlRecord.nRecordPosition--;
				nDir++;
			}
		}
		ctrlBoard.UpdatePosition(false);
		// Scene 51 is kept so a pending move-advance answer is not lost.
		if(nScene!=51)
			nScene=3;
		pauseAIControl();
	}
	/**
	 * Does nothing until the chat tab exists. While another tab is showing, the chat tab's nSelect
	 * counts unread lines, which selecting the tab resets.
	 */
	void addTalk(String m){
		if(ctrlTab==null)return;
		CtrlBase tab = ctrlTab.getTab(TAB_TALK);
		if(tab==null)return;
		CtrlRichTextBox s=(CtrlRichTextBox)tab.getChildByIndex(0);
		if(ctrlTab.nSelect!=TAB_TALK){
			ctrlTab.getTab(TAB_TALK).nSelect++;
			ctrlTab.invalidate();
		}
		s.addString(m);
		s.move2End();
	}
    /**
     * Scene 0 sets music and layout and goes to 3; 3 arms input and goes to 7; 7 waits for the
     * board to finish updating, then goes to 99. Scene 99 checks end conditions and either starts
     * a search (500) or falls into the idle scene 1. Scene 1 pops queued codes and runs the clock.
     * Scene 2 ends a turn; 500 to 502 and 6 make the AI move; the 98x to 99x scenes handle game
     * endings and dialog answers.
     */
    synchronized void Gogogo(Graphics g){
        switch (nScene) {
        case 31:
        	nScene=99;
        	// The flag bypasses the tournament lock in OnSelChange so the record replays from the
        	// first entry to the last.
        	ctrlRecord.bOnLoadOperation=true;
        	ctrlRecord.OnSelChange(0);
        	ctrlRecord.OnSelChange(ctrlRecord.line.size()-1);
        	ctrlRecord.bOnLoadOperation=false;
        	break;
        case 91:
            nScene=7;
            // Answer 0 to question 12 (asked from scene 9) makes the side to move pass and ends
            // its turn.
            if(App.nParam==0){
                ctrlBoard.fLastMove=Ai.NULL_MOVE;
                mainAI.doMove(Ai.NULL_MOVE);
                _eot();
            }
            break;
        case 0:
        	// A location field of 2 or more in tournament play selects the second pair of music
        	// tracks.
        	if(!bTrainMode&&(player1.nPosition&0xf0)>>4>=2)
        		App.playMMFRaw(bChess?R.raw.misc04:R.raw.misc03, true);
        	else
        		App.playMMFRaw(bChess?R.raw.misc02:R.raw.misc01, true);
        	dlg.removeChildren();
        	dlg.addChild(ctrlBoard);
        	dlg.addChild(cmdBar);
        	dlg.addChild(ctrlTab);
        	ctrlBoard.redrawBoard();
        	ctrlTab.redrawTab();
        	ctrlTab.selectTab(TAB_INFO);
        	dlg.invalidate();
        	dlg.paint(g);
        	nScene=3;
        	break;
        case 99:
            {
            dlg.invalidate();
            dlg.paint(g);
            // isThereEvent may end the game or change nScene; both clocks are stopped and this
            // frame does no more.
            if(isThereEvent()){
            	playerinfo1.startThinking(false);
            	playerinfo2.startThinking(false);
            	return;
            }
            if(thinkingPlayer!=null&&ctrlBoard.isNormal()){
            	// Player types 0 and 2 get board input. Type 1 starts a search through scene 500
            	// unless paused; when paused its side stays locked and only its clock runs.
            	switch(thinkingPlayer.player.getPlayerType()){
            	case 0:
            		ctrlBoard.enableSide(thinkingPlayer.bSide, true);
            		break;
            	case 1:
                    if(CtrlPlayerInfo.bPaused==false) {
                        nScene=500;
                        return;
                    }
            		ctrlBoard.enableSide(thinkingPlayer.bSide, false);
            		thinkingPlayer.startThinking(true);
            		break;
            	case 2:
            		ctrlBoard.enableSide(thinkingPlayer.bSide, true);
            		break;
            	}
            }
            // Falls through so the idle scene runs in the same frame.
            nScene=1;
            }
        case 1:
            // One queued code per frame becomes the next scene.
            if(!stkNetScene.isEmpty()) nScene=stkNetScene.pop();
        	// The clock runs only once the record position is not negative.
        	if(ctrlRecord.nRecordPosition>=0&&thinkingPlayer!=null){
        		thinkingPlayer.elapsed();
        	}
        	dlg.paint(g);
            break;
        case 2:
        	_eot();
        	nScene=7;
        	break;
        case 3:
        	nScene=7;
        	ctrlBoard.strMsg=null;
    		ctrlBoard.fLastMove=0;
    		ctrlBoard.enableSide(thinkingPlayer.bSide, (thinkingPlayer.player.isLocal()||
    				(thinkingPlayer.player.isNetLocal())));
    		ctrlBoard.enableSide(!thinkingPlayer.bSide, false);
    		// Record position parity gives the side to move (odd means side true, and a negative
    		// position counts as 0). When it matches the thinking side, the turn is ended so the
    		// players agree with the record; for example, position 3 with thinkingPlayer on side
    		// true triggers _eot.
    		if(((Math.max(0, ctrlRecord.nRecordPosition)&1)==1)==thinkingPlayer.bSide){
    			_eot();
    		}
    		break;
        case 4:
        	nScene=41;
        	App.doRecordSaveLoad(true, ctrlRecord);
        	break;
        case 5:
        	nScene=51;
        	App.doRecordSaveLoad(false, ctrlRecord);
        	break;
        case 6:
        	nScene=7;
        	// The AI's move is handed to the board, which animates it and reports back through
        	// OnMoveDone. Without a move, chess ends in a draw with question 29, and the other
        	// game passes with question 13 before ending the turn.
        	if(nextMove!=0&&nextMove!=Ai.NULL_MOVE){
        		ctrlBoard.registerAutomatedMove(nextMove, false);
        		break;
        	}
        	ctrlBoard.fLastMove=Ai.NULL_MOVE;
        	if(bChess){
        		stopGame(1);
        		App.LoadQuestion(29);
        		nScene=1;
        		break;
        	}
        	mainAI.doMove(Ai.NULL_MOVE);
        	App.strRData[0]=thinkingPlayer.player.strName;
        	App.LoadQuestion(13);
        	nScene=2;
            break;
        case 7:
        	dlg.paint(g);
        	if(ctrlBoard.bPositionUpdated)
        		nScene=99;
        	break;
        case 8:
        	if(bTrainMode==false){
        		nScene=99;
        		break;
        	}
        	// Outside edit mode, an unsaved record first asks question 40; otherwise App.nParam is
        	// set to 0 so scene 800 goes ahead.
        	if(ctrlTab.getTab(TAB_RECORD).nSelect!=0&&ctrlBoard.isEdit()==false)
        		App.LoadQuestion(40);
        	else App.nParam=0;
        	nScene=800;
        	break;
        case 9:
        	if(ctrlRecord.wasChecked()){
        		doSpeech(R.string.board_j_checked, true);
        		nScene=7;
        		break;
        	}
            App.LoadQuestion(12);
        	nScene=91;
        	break;
        case 41:
        	nScene=99;
        	// Answer 0 to the save dialog clears the unsaved marker.
        	if(App.nParam==0) ctrlTab.getTab(TAB_RECORD).nSelect=0;
        	break;
        case 42:
        	// Resets the position, calls _getUnit for indices 0 to 30 and revives unit 15, which
        	// gives the editor its base board.
        	mainState.reset(0, 0);
        	for(int i=0;i<31;i++)
        		mainState._getUnit(i);
        	mainState.revive(15);
        	ctrlBoard.UpdatePosition(true);
        	nScene=99;
        	break;
        case 300:
			App.LoadQuestion(22);
			nScene=301;
			break;
		case 301:
			nScene=2;
			// Bits 16 to 18 of the last move are cleared before the promotion flag and the new
			// piece (upgradeLastPawn result shifted left 8) are added. The cast needs mainAI to be
			// the Ai_c that _prepare creates when bChess is set.
			ctrlBoard.fLastMove=(ctrlBoard.fLastMove&~0x70000)|State.MV_PROMOTE|(((Ai_c)mainAI).upgradeLastPawn(App.nParam)<<8);
			mainAI.recalcMove(bMySide);
			mainState.updateInfo();
			ctrlBoard.UpdatePosition(false);
			break;
        case 800:
    		// A nonzero answer cancels. Leaving edit mode stores the edited board as record entry
    		// 0 and rebuilds the AI from it. Entering edit mode empties the record, unlocks both
    		// sides, stops both clocks and sets board state 1.
    		if(App.nParam!=0){
    			nScene=99;
    			break;
    		}else if(ctrlBoard.isEdit()){
    			nScene=3;
    			ctrlBoard.setBoardState(0);
    			ctrlRecord.storeBoard(0, mainState.U);
    			mainAI.getState();
    			mainAI.reset();
    		}else{
    			mainAI.reset();
    			ctrlRecord.removeAll();
    			ctrlRecord.addMessage(Misc.getString(R.string.board_edit), true);
    			ctrlRecord.ensureVisible(0, true);
    			ctrlBoard.enableSide(true, true);
    			ctrlBoard.enableSide(false, true);
    			playerinfo1.startThinking(false);
    			playerinfo2.startThinking(false);
    			ctrlBoard.setBoardState(1);
    			nScene=99;
    		}
    		resetActionMenu();
    		break;
        case 999:
        	callState(BOARD_SUBMENU);
        	break;
        case 986:
        	nScene=99;
        	// Scene 99 is set first; the callback leaves the screen only on answer 0.
        	App.LoadQuestion(42,new MSEventHandler(){
                public void onResult(int nAns){
                    if(nAns==0){
                        clearMemory();
                        App.returnState();
                    }
                }
        	});
    		break;
        case 984:
        	nScene=99;
        	ctrlBoard.setBoardMessage(Misc.getString(R.string.board_gaveup,_loser.strName),true);
        	addTalk("&F12&&h34&&v38&&g1303&"+Misc.getString(R.string.board_gaveup,_loser.strName)+"&F16&&n&");
        	stopGame(_winner);
            resetActionMenu();
        	break;
        case 985:
        	nScene=99;
        	stopGame(1);
        	resetActionMenu();
        	break;
        case 983:
        	nScene=99;
        	ctrlBoard.setBoardMessage(Misc.getString(R.string.board_timeouted,_loser.strName),true);
        	addTalk("&F12&&h34&&v38&&g1303&"+Misc.getString(R.string.board_timeouted,_loser.strName)+"&F16&&n&");
        	stopGame(_winner);
        	resetActionMenu();
        	break;
        case 500:
        	ctrlBoard.paint(g);
        	// The search starts only after the board finishes its update and no thread is running;
        	// VS mode never starts one, so it waits here.
        	if(ctrlBoard.bPositionUpdated&&workThread==null&&bVSMode==false){
        		workThread=new Thread(Board.this);
        		nScene=501;
        		workThread.setPriority(Thread.MAX_PRIORITY);
        		workThread.start();
        	}
            break;
        case 501:
        	if(thinkingPlayer!=null&&thinkingPlayer.elapsed())
        		dlg.paint(g);
        	break;
        case 502:
            {
	            int  rm;
				mainAI.totalMoves=0;
				mainAI.ui=null;
				mainAI.saveTP();
	            // A score of -AI_MAX or lower means every move loses. The side passes; if its king
	            // is still safe the AI resigns through question 26 and scene 996, otherwise the
	            // win goes directly to the waiting player.
	            if(nNextScore<=-Ai.AI_MAX){
	            	mainAI.doMove(Ai.NULL_MOVE);
	            	if(mainAI.isKingSafe(thinkingPlayer.bSide)){
	            		App.strRData[0]=thinkingPlayer.player.strName;
	            		App.LoadQuestion(26);
	            		nScene=996;
	            		break;
	            	}
	            	App.strRData[0]=waitingPlayer.player.strName;
		        	_winner=waitingPlayer.player;
		        	_loser=thinkingPlayer.player;
                    nState=BOARD_EOG;
	            	break;
	            }
	            rm=mainAI.selectOneMove();
	            nextMove=rm;
	            // The selected value holds the move in its low 16 bits and a rate from bit 16 up.
	            // Scores above 1048556 count as a forced win: the warning becomes AI_MAX minus the
	            // score and the rate is forced to 100.
	            nCheckMateRate = rm >> 16;
	            if(nNextScore>1048556){
	            	nCheckMateWarnning=Ai.AI_MAX-nNextScore;
	            	nCheckMateRate=100;
	            }else nCheckMateWarnning=-1;
	            nextMove=rm&0xffff;
	    		mainAI.set_ai_param(null);
	    		// In a tournament the AI may resign only when all of these hold: both sides can
	    		// still win, its expected score is below its opponent's, it trails by at least a
	    		// third of BASESCORE, 40 moves have passed, and a random draw beats player2.mt.
	    		// The draw range is 50 when the AI leads the head-to-head record and 100
	    		// otherwise.
	    		if(bTrainMode==false&&
	    				mainAI.canWin(bMySide) && mainAI.canWin(!bMySide)
	    				&&mainAI.nExpectedScore<mainState.getScore(!bMySide)&&
	    				ctrlBoard.calcScore(!bMySide)<=ctrlBoard.calcScore(bMySide)-mainState.BASESCORE/3
	    				&&mainAI.getTotalMoves()>=40
	    				&& (App.getRnd(player2.vsWin>player2.vsLose?50:100))>player2.mt
	    				){
	            	ShowTalk(thinkingPlayer.player,waitingPlayer.player,40);
	            	nScene=996;
	            	break;
	            }
	            // wannaTalk runs before scene 6 plays the move, so the talk reflects the search
	            // result.
	            nScene=6;
	            wannaTalk();
	        }
            break;
        case 988:
        	nScene=99;
        	break;
        case 989:
        	nScene=99;
        	break;
        case 990:
        	nScene=99;
        	break;
        case 994:
        	// Answer 0 has the side to move speak in a tournament and then ends the game through
        	// scene 998; anything else resumes.
        	if(App.nParam==0){
        		if(myTour!=null)
        			ShowTalk(thinkingPlayer.player,waitingPlayer.player,40);
        		nScene=998;
        		break;
        	}
            nScene=99;
            break;
        case 992:
        	nScene=99;
        	break;
        case 995:
        	nScene=99;
        	break;
        case 996:
        	// Scenes 996 and 997 make the player to move lose: 996 after a resignation, 997 on
        	// timeout. 997 also saves the final clocks for tournament resume.
        	_winner=waitingPlayer.player;
        	_loser=thinkingPlayer.player;
        	stopGame(waitingPlayer.bSide?0:2);
        	App.strRData[0]=thinkingPlayer.player.strName;
			App.LoadQuestion(26);
            nScene=1;
            break;
        case 997:
        	_winner=waitingPlayer.player;
        	_loser=thinkingPlayer.player;
        	stopGame(waitingPlayer.bSide?0:2);
        	reserveTourGame();
        	App.strRData[0]=thinkingPlayer.player.strName;
			App.LoadQuestion(24);
            nScene=1;
            break;
        case 998:
        	if(App.nParam==0){
        		// A quit with no decided result makes player1 the loser in network play, otherwise
        		// the player to move.
        		if(_winner==null){
        			if(player1.isNetLocal()){
        				_winner=player2;
        				_loser=player1;
        			}else{
        				_winner=waitingPlayer.player;
        				_loser=thinkingPlayer.player;
        			}
        		}
        		nState=BOARD_EOG;
        		break;
        	}
        	nScene=1;
        	break;
        case 51:    // before move advance
        	nScene=99;
        	// Answer 0 shows the record tab with badge 10, zeroes both clocks and jumps to the
        	// last entry.
        	if(App.nParam==0){
        		ctrlTab.selectTab(TAB_RECORD);
        		ctrlTab.getTab(TAB_RECORD).nSelect=10;
        		ctrlTab.invalidate();
            	playerinfo1.setTimeParam(0,0);
            	playerinfo2.setTimeParam(0,0);
            	ctrlRecord.OnSelChange(ctrlRecord.getSize()-1);
            	ctrlRecord.ensureVisible(ctrlRecord.getSize()-1, true);
        	}
        	break;
        case 52:
        	// Steps forward one move when possible, ends the turn when the record parity says so,
        	// and pauses AI sides; at the end of the record the scene just returns to idle.
        	if(ctrlRecord.isValidPosition(ctrlRecord.nRecordPosition)){
            	ctrlRecord.setSelectAsPosition();
            	goMovePosition(ctrlRecord.nRecordPosition+1);
            	if(((Math.max(0, ctrlRecord.nRecordPosition)&1)==1)==thinkingPlayer.bSide)
            		_eot();
            	pauseAIControl();
            	nScene=3;
        	}
        	else nScene=1;
        	break;
        default:
        	break;
        }
    }
    /**
     * Swaps first, so getCheckParam tests the side that must now respond and addRecord files the
     * move under waitingPlayer, the side that made it. A zero fLastMove means no move was made and
     * nothing is recorded. The new side's clock starts only when its nClientVersion is 0.
     */
    void _eot(){
		thinkingPlayer.startThinking(false);
		ctrlBoard.enableSide(thinkingPlayer.bSide, false);
		CtrlPlayerInfo temp=thinkingPlayer;
		thinkingPlayer=waitingPlayer;
		waitingPlayer=temp;
		if(ctrlBoard.fLastMove!=0){
			ctrlBoard.fLastMove|=getCheckParam();
			performSpeechOnMove(ctrlBoard.fLastMove);
			addRecord(waitingPlayer.bSide,ctrlBoard.fLastMove);
            reserveTourGame();
        }
		if(thinkingPlayer.nClientVersion == 0)
		{
		thinkingPlayer.startThinking(true);
		}
    }
    void reserveTourGame(){
        if(myTour==null) return;
        // Packs the clocks in the layout _prepare unpacks, with negative times clamped to 0;
        // skipped outside tournaments.
        long backup=playerinfo1.nExtendLeft<<24|Math.max(0,playerinfo1.getTimeLeft());
		backup|=(playerinfo2.nExtendLeft<<24|Math.max(0,playerinfo2.getTimeLeft()))<<32;
		ctrlRecord.saveTempRecord(backup);
    }
	/**
	 * A null player means a draw; otherwise the result code follows the side of the matching
	 * panel.
	 */
	void stopGame(s_player p){
		if(p==null) stopGame(1);
		else if(p==playerinfo1.player)stopGame(playerinfo1.bSide?0:2);
		else stopGame(playerinfo2.bSide?0:2);
	}
	private void stopGame(int nResult){
		// Returns at once for a closed record, so repeated end events produce only one result.
		if(ctrlRecord.isGameClosed()) return;
		ctrlBoard.enableSide(true, false);
		ctrlBoard.enableSide(false, false);
		playerinfo1.startThinking(false);
		playerinfo2.startThinking(false);
		if(myTour!=null){
			// Tournament boards enter state 3 for a draw and 2 otherwise.
			ctrlBoard.setBoardState(nResult==1?3:2);
			resetActionMenu();
		}
		String s="";
		switch(nResult){
		case 0:
			s=Misc.getString(R.string.board_win,mainState.getSideName(true));
			break;
		case 1:
			s=Misc.getString(R.string.board_draw);
			break;
		case 2:
			s=Misc.getString(R.string.board_win,mainState.getSideName(false));
			break;
		}
		doSpeech(s,false);
		ctrlRecord.closeGame();
		addRecord(strEndMsg[nResult]+" "+s,false);
		if(bTrainMode==false){
			if(nResult==1){
				ShowTalk(thinkingPlayer.player,waitingPlayer.player,30);
				addTalk("&F12&&h34&&v38&&g1303&"+Misc.getString(R.string.board_drawrematch)+"&F16&&n&");
			}else{
				nTalkSequence=getHelloType(player2,player1);
				if(_winner==player1){
					if(nTalkSequence==0)nTalkSequence=6;
					else if(nTalkSequence==6)nTalkSequence=0;
				}
				nTalkSequence+=10;
				ShowTalk(_winner,_loser,nTalkSequence);
				ShowTalk(_loser,_winner,nTalkSequence+1);
				addTalk("&F12&&h34&&v38&&g1303&"+Misc.getString(R.string.board_endofmatch,player2.strName)+"&F16&&n&");
			}
		}
	}
	/**
	 * Only 1 to 10 moves are announced; the count picks entry n-1 of the moveleft array.
	 */
	void doMateWarnning(int nMovesLeft){
		if(nMovesLeft<1||nMovesLeft>10)return;
		String strTemp=ArmActivity.theActivity.getResources().getStringArray(R.array.moveleft)[nMovesLeft-1];
		strTemp=Misc.getString(bChess?R.string.board_cmatewarn:R.string.board_jmatewarn,strTemp);
		doSpeech(strTemp,false);
		addTalk("&F4&ⓘ:"+strTemp+"&F16&");
	}
	/**
	 * Announces at most one event, in this priority: checkmate, check, leaving check (non-chess
	 * only), then the special-move kind held in bits 20 to 23.
	 */
	void performSpeechOnMove(int nMove){
		if((nMove&State.MV_CHECKMATE)==State.MV_CHECKMATE) {
			doSpeech(bChess?R.string.board_ccheckmate:R.string.board_jcheckmate,true);
			return;
		}
		if((nMove&State.MV_CHECK)==State.MV_CHECK){
			doSpeech(bChess?R.string.board_cchecked:R.string.board_jchecked,true);
			return;
		}
		if((nMove&State.MV_UNCHECK)==State.MV_UNCHECK){
			if(!bChess)doSpeech(R.string.board_junchecked,true);
			return;
		}
		switch(nMove&0x00f00000){
		case State.MV_KINGCASTLE:
			doSpeech(R.string.board_ckingcastle,true);
			break;
		case State.MV_ENPASSANT:
			doSpeech(R.string.board_cenpassant,true);
			break;
		case State.MV_QUEENCASTLE:
			doSpeech(R.string.board_cqueencastle,true);
		}
	}
    void doSpeech(int id,boolean bPlaySound){
    	doSpeech(Misc.getString(id),bPlaySound);
    }
    /**
     * Shows the message on the board and passes it to speech; it returns the same string.
     */
    String doSpeech(String m,boolean bPlaySound){
    	ctrlBoard.setBoardMessage(m,bPlaySound);
        GameView.doSpeech(m, bPlaySound);
        return m;
    }
	/**
	 * Evaluated for the side now to move, after recalculating its moves. Leaving check is reported
	 * only for the non-chess game, when the record shows the previous move gave check.
	 */
	int getCheckParam(){
		mainAI.recalcMove(thinkingPlayer.bSide);
		if(mainAI.isCheckMated(thinkingPlayer.bSide)) return State.MV_CHECKMATE;
		if(mainAI.isKingSafe(thinkingPlayer.bSide)==false) return State.MV_CHECK;
		if(bChess==false&&ctrlRecord.wasChecked()) return State.MV_UNCHECK;
		return 0;
	}
	/**
	 * Checks in this order: checkmate, no legal move, the mover's king left attacked, stalemate,
	 * the 50-move limit, a pending mate warning outside tournaments, and neither side able to win.
	 * Each handled case returns true after setting the next scene; when the record is already
	 * closed it only returns to idle.
	 */
	boolean isThereEvent(){
		if(ctrlBoard.isNormal()==false||thinkingPlayer==null||waitingPlayer==null) return false;
		mainAI.recalcMove(thinkingPlayer.bSide);
		if(mainAI.isCheckMated(thinkingPlayer.bSide)){
			if(ctrlRecord.isGameClosed()){
		        nScene=1;
				return true;
			}
			_winner=waitingPlayer.player;
			_loser=thinkingPlayer.player;
			stopGame(waitingPlayer.bSide?0:2);
			return true;
		}
		// With no move, chess ends in a draw; the other game passes the turn and asks question 13
		// for an AI player or 14 for a person.
		if(mainAI.selectOneMove()==Ai.NULL_MOVE){
			if(bChess){
    			if(ctrlRecord.isGameClosed() == false) {
                    stopGame(1);
                    App.LoadQuestion(29);
                }
		        nScene=1;
		        return true;
			}
			ctrlBoard.fLastMove=Ai.NULL_MOVE;
			mainAI.doMove(Ai.NULL_MOVE);
			if(thinkingPlayer.player.isAI()){
				App.strRData[0]=thinkingPlayer.player.strName;
				App.LoadQuestion(13);
			}
			else App.LoadQuestion(14);
			nScene=2;
			return true;
		}
	// The waiting player's king under attack means the last move left it exposed; if both kings
	// are attacked, question 41 is asked and edit handling follows through scene 8.
	if(mainAI.isKingSafe(waitingPlayer.bSide)==false){
			if(mainAI.isKingSafe(!waitingPlayer.bSide)==false){
				App.LoadQuestion(41);
				nScene=8;
				return true;
			}
			if(ctrlRecord.isGameClosed())
			{
				nScene=1;
				return true;
			}
			ctrlBoard.fLastMove=Ai.NULL_MOVE;
			mainAI.doMove(Ai.NULL_MOVE);
			nScene=2;
			return true;
		}
		if(mainAI.isStalemated()){
			if(ctrlRecord.isGameClosed()){
				nScene=1;
				return true;
			}
			if(bChess){
				GameView.doSpeech(R.string.board_cstalemate,true);
				stopGame(1);
				App.LoadQuestion(30);
			}else{
				GameView.doSpeech(R.string.board_jstalemate,true);
				refreeDecision();
				App.LoadQuestion(34);
			}
			nScene=1;
			return true;
		}
		// Triggers when more than 50 history entries follow the marked one; with nSize 120 a mark
		// at 69 ends the game and a mark at 70 does not.
		if(mainAI.history.getMarked()<mainAI.history.nSize-50){
			if(ctrlRecord.isGameClosed()){
				nScene=1;
				return true;
			}
			GameView.doSpeech(R.string.board_50move,true);
			stopGame(1);
			App.LoadQuestion(31);
			nScene=1;
			return true;
		}
		if(myTour==null){
			if(nCheckMateWarnning>0){
				// Half the warning distance is announced; a distance of 7 announces 3 moves.
				doMateWarnning(nCheckMateWarnning/2);
				nCheckMateWarnning=0;
			}
		}
		if(mainAI.canWin(waitingPlayer.bSide)==false&&
				mainAI.canWin(thinkingPlayer.bSide)==false&&
				mainAI.getMaxDamage(waitingPlayer.bSide)==0){
			if(ctrlRecord.isGameClosed()){
				nScene=1;
				return true;
			}
			refreeDecision();
			App.LoadQuestion(35);
			nScene=1;
			return true;
		}
		return false;
	}
	/**
	 * Side false gets a bonus of 0.5 in chess and 1.5 otherwise, and a tie goes to side false. For
	 * example, 30 against 28+1.5 = 29.5 gives side true the win, result 0. The question text lists
	 * both totals and names the winner.
	 */
	void refreeDecision(){
		float bs=ctrlBoard.calcScore(true);
		float ws=ctrlBoard.calcScore(false)+(bChess?0.5f:1.5f);
		if(bs>ws==playerinfo1.bSide){
			_winner=playerinfo1.player;
			_loser=playerinfo2.player;
		}
		else {
			_winner=playerinfo2.player;
			_loser=playerinfo1.player;
		}
		stopGame(bs>ws?0:2);
        if(bChess) {
            App.strRData[0] = Misc.getString(R.string.board_cblack)+":" + ws + " vs " + Misc.getString(R.string.board_cwhite) + ":" +
                    bs + "\n";
            App.strRData[0] += Misc.getString(R.string.board_decisionwin,Misc.getString(ws>bs?R.string.board_cblack:R.string.board_cwhite));
        } else {
            App.strRData[0] = Misc.getString(R.string.board_jhan)+":"+
                    ws+" vs "+Misc.getString(R.string.board_jcho)+":"+bs+"\n";
            App.strRData[0] += Misc.getString(R.string.board_decisionwin,Misc.getString(ws>bs?R.string.board_jhan:R.string.board_jcho));
        }
	}
	/**
	 * The mood is +2 or -2 when the expected score changed by at least 1280, +8 more for a forced
	 * win, and -8 for a forced loss. Outside training the AI talks only once nTalkBan has counted
	 * down to 0, then stays quiet for 3 more calls; the starting value of 1 skips the first turn.
	 */
	void wannaTalk(){
	    int nEvaluation =
                mainAI.nExpectedScore -nLastCS;
        mainState.updateInfo();
        mainAI.recalcMove(waitingPlayer.bSide);
        int nMood=0;
        if(Math.abs(nEvaluation)>=1280)
        	nMood+=nEvaluation>0?2:-2;
		if(nNextScore>1048556)
			nMood+=8;
		if(nNextScore<-1048556)
			nMood=-8;
        if(bTrainMode) ;
        else if(nTalkBan--<=0&&Math.abs(nMood)>0){
    		nTalkBan=3;
			if(nMood>0)
				ShowTalk(thinkingPlayer.player,waitingPlayer.player,20);
			else ShowTalk(thinkingPlayer.player,waitingPlayer.player,21);
        }
        nLastCS=mainAI.nExpectedScore;
	}
	@Override
    public void OnRedrawBackground(Graphics g){
		// Clears the background only during play.
		if(nState==BOARD_GOGOGO)
			Misc.clear(g, App.nPattern, rcScreen, false);
	}
	void drawSubMenuFrame(Graphics g){
		String strTitle=myTour!=null?myTour.strTour+" "+
				App.tour.getPositionInfo(Tournament.my):
					bVSMode?Misc.getString(R.string.board_pvp):Misc.getString(R.string.board_practice);
		App.misc.drawWindowFrame(g, GameView.cx-160, GameView.cy-100, 320, 200, strTitle,1);
	}
	/**
	 * Scene 0 stacks the buttons 32 pixels apart and falls through into scene 1, which paints
	 * them. Help comes back to scene 99 and options to scene 5; switch side and turn over set
	 * scenes 6 and 7. Scenes 3 and 4 act on App.nParam from a dialog, and 999 returns to play.
	 */
	void SubMenu(Graphics g){
		switch(nScene){
		case 0:
			App.dimmScreen();
			drawSubMenuFrame(g);
			App.misc.addCloseButton(dlg, false);
			int py=App.misc.vy,vw=App.misc.vw,vx=App.misc.vx;
			dlg.addChild(new CtrlButton(png.loadImageAsDrawable(PNGList.MSR_MENU0, 4),
				Misc.getString(R.string.board_helplist),
				false)
				.registerClickHandler(new CtrlButton.ClickHandler(){
					public void onClick(CtrlBase sender){
				    	nScene=99;
                        App.nParam=1;
						// App.nParam is set to 1 before the help state opens.
						App.callState(CCC3.GAME_HELP_LIST);
					}
				})
				.setBounds(0,0,vw,30)).align(vx,py,20);py+=32;
			dlg.addChild(new CtrlButton(
					png.loadImageAsDrawable(PNGList.MSR_MENU0, 5),
					Misc.getString(R.string.board_options),
					false)
				.registerClickHandler(new CtrlButton.ClickHandler(){
					public void onClick(CtrlBase sender){
						nScene=5;
						App.callState(CCC3.GAME_OPTIONS);
					}
				})
				.setBounds(0,0,vw,30)).align(vx,py,20);py+=32;
			// 편가르기 버튼
			if(bTrainMode){
				dlg.addChild(new CtrlButton(
					png.loadImageAsDrawable(PNGList.MSR_ACTION, 4),
					Misc.getString(R.string.board_switchside),
					false)
					.registerClickHandler(new CtrlButton.ClickHandler(){
					public void onClick(CtrlBase sender){
						nScene=6;
					}
					})
					.setBounds(0,0,vw,30)).align(vx,py,20);py+=32;
			}
			if(bTrainMode&&thinkingPlayer.player.isLocal()){
				dlg.addChild(new CtrlButton(
					png.loadImageAsDrawable(PNGList.MSR_ACTION, 0),
					Misc.getString(R.string.board_turnover),
					false)
					.registerClickHandler(new CtrlButton.ClickHandler(){
					public void onClick(CtrlBase sender){
						nScene=7;
					}
					})
					.setBounds(0,0,vw,30)).align(vx,py,20);py+=32;
			}
			drawSubMenuFrame(g);
			dlg.invalidate();
			nScene=1;
		case 1:
			g.setFontColor(0xffffff, -1);
			dlg.paint(g);
			break;
		case 3:
			if(App.nParam==0){
				clearMemory();
				MainActivity.theActivity.showFullScreenAds();
				App.returnState();
				App.beginTransition();
				break;
			}
			nScene=99;
			break;
		case 4:
			if(App.nParam==0){
				// The same packing as reserveTourGame, without clamping negative times; answer 0
				// saves the game and leaves it suspended.
				long backup=playerinfo1.nExtendLeft<<24|playerinfo1.getTimeLeft();
				backup|=(playerinfo2.nExtendLeft<<24|playerinfo2.getTimeLeft())<<32;
				ctrlRecord.saveTempRecord(backup);
				clearMemory();
				MainActivity.theActivity.showFullScreenAds();
				App.returnState();
			}else if(App.nParam==1){
				// Answer 1 gives the win to the player to move, leaves the sub-menu, and enters
				// EOG with the sub-menu called on top of it.
				_winner=thinkingPlayer.player;
				_loser=waitingPlayer.player;
                returnState();
				callState(BOARD_EOG);
                callState(BOARD_SUBMENU);
			}else if(App.nParam==2){
				nScene=99;
			}
			break;
		case 5:
			nScene=99;
			// Returning from options in a training game against the AI reloads the AI level, then
			// reloads images for a piece set that may have changed.
			if(bTrainMode&&bVSMode==false){
				player2.strName=ArmActivity.theActivity.getResources().getStringArray(R.array.ailevel)[App.nTrainAILevel];
				player2.strName+=" AI";
				player2.ai=RatedAI[App.nTrainAILevel];
				mainAI.loadTP(player2.ai/25);
			}
			releaseImage();
			loadImage();
			break;
		case 6:
			// Only the panels and the drawing direction change; the position and the record stay
			// as they are.
			playerinfo1.bSide=!playerinfo1.bSide;
			playerinfo2.bSide=!playerinfo2.bSide;
			mainState.bReverseMode = !playerinfo1.bSide;
			ctrlBoard.UpdatePosition(false);
			nScene=999;
			break;
		case 7:
			CtrlPlayerInfo.bPaused=false;
			// The side to move passes; the pause is cleared first so the next side can act after
			// _eot.
			ctrlBoard.fLastMove=Ai.NULL_MOVE;
			mainAI.doMove(Ai.NULL_MOVE);
            _eot();
			nScene=999;
			break;
		case 99:
			drawSubMenuFrame(g);
			dlg.invalidate();
			nScene=1;
			g.setFontColor(0xffffff, -1);
			dlg.paint(g);
			break;
		case 999:
			cmdBar.invalidate();
			ctrlBoard.invalidate();
            returnState();
			break;
		}
	}
}
