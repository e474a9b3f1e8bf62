/*
 * Draws and drives a ring-shaped menu whose items sit around a centre point, read level by level
 * from a scene text resource and animated by a small state machine. doAction picks the state and
 * OnPaint runs that state's step on every frame. A change collapses the ring, loads the next level
 * with loadInfo, slides the centre, expands the ring and settles into idle. The touch handlers
 * rotate the ring by dragging or tapping and open the selected item through MenuHandler. MenuTree
 * records each level that is left, so MENU_RETURN can restore it with its old selection.
 */
package velnerel.game.wjc;

import java.util.Stack;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.MathExt;
import velnerel.lib.TextFile;

public class CtrlWheelMenu extends CtrlBase{

	/** 최상위 프로그램의 인터페이스 */
	public static interface MenuHandler {
		/**
		 * Called during idle setup with the current key scene, after the background is redrawn and
		 * before the snapshot is taken.
		 */
		void OnMenu(int param);
		/**
		 * Asked before opening the selected item; a false return keeps the current level.
		 */
		boolean OnOpenMenu(int nKeyScene);
		void redrawMenuBG(Graphics g, String strPath);
		void drawAdditionalInfo(Graphics g, int nKeyScene, boolean bMenuExpanded);
		int getIcon(int n);
		String getMenuInfo(int nKeyScene);
	}
	protected MenuHandler Handler;
	PNGList png;
	/**
	 * CX/CY is the live centre, oldCX/oldCY is where the last slide ended, and deltaX/deltaY is
	 * the offset that menupopup still has to move through.
	 */
	float CX, oldCX, CY, oldCY, deltaY, deltaX;

	/** 메뉴 타입 속성을 가진 리소스 식별자 */
	int idMenuFile, idPNGFile;

	/**
	 * Starts at the screen centre with no pending slide, and with a path holding only the main
	 * menu title.
	 */
	CtrlWheelMenu(MenuHandler handler, int idMenuFile, int idPNGFile) {
		Handler = handler;
		png = mGameView.png;
		oldCX = CX = GameView.cx;
		oldCY = CY = GameView.cy;
		deltaX = deltaY = 0;

		this.idMenuFile = idMenuFile;
		this.idPNGFile= idPNGFile;
		strPath = Misc.getString(R.string.mainmenu);
	}

	/** 메뉴에 보여지는 문장 혹은 타이틀 */
	public String strTTS = "";

	/** 메뉴 분기 사이에 설명을 붙여나간다 */
	public String strPath;

	/** 특정한 키신 이상에서 특정한 메뉴만 선택불가로 만든다 */
	int nDisableMarkedScene = -1;
	/**
	 * Items marked here are drawn red and cannot be highlighted, but isDisabled honours the marks
	 * only while KEY_SCENE equals the scene recorded by initDisable.
	 */
	boolean bDisabled[] = null;
	void resetDisable(){
		bDisabled = null;
	}
	/**
	 * Records the current NEXT_KEYSCENE, so the marks take effect once that scene becomes
	 * KEY_SCENE; setDisable does nothing before this call.
	 */
	void initDisable(int nCount){
		bDisabled = new boolean[nCount];
		nDisableMarkedScene = NEXT_KEYSCENE;
	}
	void setDisable(int idx){
		if (bDisabled == null) return;
		// No bounds check: idx must be below the count given to initDisable.
		bDisabled[idx] = true;
	}
	boolean isDisabled(int idx){
		if (bDisabled == null) return false;
		if (KEY_SCENE != nDisableMarkedScene) return false;
		return bDisabled[idx];
	}

	CtrlRichTextBox box = null;
	/**
	 * Each entry packs a key scene that was left in the low 16 bits and its selection above them.
	 */
	Stack<Integer> MenuTree = new Stack<Integer>();
	TextFile txt = new TextFile();
	static final int TIPHEIGHT = 80;

	static final int MENU_IDLE = 0;
	static final int MENU_POPUP = 1;
	static final int MENU_CHANGE = 2;
	static final int MENU_ROTATE = 3;
	static final int MENU_RETURN = 4;
	static final int MENU_SET = 5;

	/** 메뉴의 진행 단계 */
	int nAction, nStep;

	/** 키씬에서 메뉴위치까지의 거리 및 다음씬 */
	int NEXT_KEYSCENE = -1;
	/**
	 * DM_r is the ring radius and DM_a is the angle between items; doAction(MENU_IDLE) resets them
	 * to 80 and 45.
	 */
	float DM_r = 80, DM_a = (360.0f / 8);

	/** 애니매이션에 쓰이는 변수들 */
	static final int FRAMETIME = 300;
	static final int FRAMERADIUS = 80;

	/** 회전 전 현재 각과 회전 후 각 */
	float nAngle, nLastAngle, _lastangle = -1;
	/**
	 * Start time of the highlighted icon's bounce; it is reset whenever no icon is highlighted.
	 */
	long tJump;

	/** 메뉴의 총 갯수 및 키씬 */
	int MAX_MENU = -1, KEY_SCENE = -1;
	int MENU_SCENE;

	/** 메뉴를 불러들일 때 기본으로 선택할 항목 */
	int nNextDefault = 0;

	/** 메뉴 아이콘 베이스 */
	int MENU_ICON_BASE;

	/** 눌렀다고 강제로 체크를 해보겠다 */
	boolean bCenterPushed = false;

	@Override
	public void OnPaint(Graphics g) {
		switch (nAction) {
		case MENU_SET:
			menuchange(g);
			break;
		case MENU_POPUP:
			menupopup(g);
			break;
		case MENU_CHANGE:
			menuchange(g);
			break;
		case MENU_ROTATE:
			menurotate(g);
			break;
		case MENU_IDLE:
			menuidle(g);
			break;
		}
		// Requests another frame unconditionally, which keeps every animation and the idle bounce
		// running.
		invalidate();
	}

	Image imgSaved = null;
	void menuidle(Graphics g){
		// Setup runs only on the first idle frame: the background, handler hook, caption and info
		// box are drawn once and captured into imgSaved, and later frames just draw that snapshot
		// under the icons.
		if (nStep == 0){
			recoverBG(g, true);
			Handler.OnMenu(KEY_SCENE);
			// Releases the previous snapshot before it is replaced.
			if (imgSaved != null) imgSaved.bmp.recycle();
			drawMenuString(g, nSelect);
			g.setFontSize(13.5f);
			g.setFontColor(0xffffff, -7);
			if (strCurrentMenu != null){
				// Centres the caption block 35 above the centre: two lines at a font height of 16
				// start at CY - 51.
				float y = CY - 35 - g.FNT_HEIGHT * strCurrentMenu.length / 2;
				for (String line : strCurrentMenu){
					g.drawString(line, CX, y, 17);
					y += g.FNT_HEIGHT;
				}
			}
			// Captures 280x240 starting 110 left of and 120 above the centre, the same rectangle
			// that restoreBG draws back.
			imgSaved = g.getImage((int) CX - 110, (int) CY - 120, 280, 240);
		}
		restoreBG(g);
		drawsMenu(g, nSelect);
		nStep++;
	}

	/** 백으로 아래에서 넘어오는 값을 보고서 다음 회전을 수행한다 */
	int nParam, nSelect;
	/** 아래에서 넘어오는 각 메뉴의 닉네임 */
	String[] strCurrentMenu = { "" };

	void menupopup(Graphics g){
		// The centre steps toward oldCX + deltaX, oldCY + deltaY; the ring starts expanding once
		// CX arrives.
		CX = MathExt.approach(CX, oldCX + deltaX, 1.0f, 1.0f);
		CY = MathExt.approach(CY, oldCY + deltaY, 1.0f, 1.0f);
		if (CX == oldCX + deltaX) {
			// Clears the offset so later frames skip the slide and only grow the radius.
			deltaX = deltaY = 0;
			oldCX = CX;
			oldCY = CY;
			if (_menupopup(g, true))
				doAction(MENU_IDLE, 0);
		}
	}

	boolean _menupopup(Graphics g, boolean bFadein) {
		boolean bEnded = false;
		recoverBG(g, false);
		// Fading in grows the radius to FRAMERADIUS and fading out shrinks it to 0; the method
		// returns true on the frame the radius arrives.
		float destR = (bFadein ? FRAMERADIUS : 0);
		DM_r = MathExt.approach(DM_r, destR, 1.0f, 1.0f);
		// Keeps the selected item at angle 360 - nSelect * DM_a, e.g. item 2 at 270 with a 45
		// step.
		nAngle = 360.0f - nSelect * DM_a;
		drawsMenu(g, nSelect);
		if (DM_r == destR)
			bEnded = true;
		return bEnded;
	}

	void menuchange(Graphics g)
	{
		// With no level shown yet (KEY_SCENE still -1), the collapse is skipped and the first
		// level loads at once.
		if (KEY_SCENE > 0)
			if (!_menupopup(g, false)) return;
		loadInfo(nParam);
		doAction(MENU_POPUP, 0);
	}

	void menurotate(Graphics g) {
		// 선택된 항목 방향으로 nAngle 값 변화시켜주기
		int dest = 360 - nSelect * 45;
		// The travel from the angle at rotation start to the selected item's angle; its direction
		// follows the sign of nParam.
		int delta = MathExt.getRadLength((int) nLastAngle, dest, nParam < 0);
		if ((nAngle = MathExt.approach(nAngle, nLastAngle + delta, 1.0f, 1.0f)) == nLastAngle + delta) {
			// Snaps to the exact resting angle once it is reached.
			nAngle = 360 - nSelect * 45;
			doAction(MENU_IDLE, 0);
		} else {
			// _lastangle is -1 only on the first frame after doAction(MENU_ROTATE), so the sound
			// plays once per rotation.
			if (_lastangle == -1)
				mGameView.playEffect(R.raw.fx14);
		}
		_lastangle = nAngle;
		restoreBG(g);
		// No index is highlighted while the ring turns, so no icon bounces.
		drawsMenu(g, -1);
	}

	void drawMenuString(Graphics g, int nScene) {
		// Item nScene's text lives at scene MENU_SCENE + nScene; its first int argument is the key
		// scene that item opens.
		txt.read(1, idMenuFile);
		if (txt.readScene(MENU_SCENE + nScene)) {
			NEXT_KEYSCENE = txt.getIntArg(0);
			g.setFontColor(0xFFFFFF, -1);
			strTitle = txt.readWholeSceneText();
			strCurrentMenu = strTitle.split("\n");
			GameView.doSpeech(strTitle, true);
			strTitle = strTitle.replaceAll("\n", "");
			// The info box is built once and reused; its text comes from the handler when the
			// handler supplies one, otherwise from the item's scene.
			if (box == null) {
				box = new CtrlRichTextBox(0, 0, 120, 120, true);
				box.setFontSize(10);
				box.ALIGN_TEXT = 2;
			}
			String strInfo = Handler.getMenuInfo(NEXT_KEYSCENE);
			if (strInfo != null)
				box.setText(strInfo);
			else
				box.setNewText(txt, -1);
			strTTS = box.toString().replaceAll("\n", "");
			box.setDefaultColor(0xFFFFFF, -1);
			box.setBounds((int) (CX - 60), (int) (CY - 20), 120, TIPHEIGHT - 10);
			box.paint(g);
		}
	}

	int getNextKeyScene() {
		// A value above 0 is cached from drawMenuString or from an earlier call; doAction clears
		// it to -1 whenever the selection or the level changes.
		if (NEXT_KEYSCENE > 0)
			return NEXT_KEYSCENE;
		txt.read(1, idMenuFile);
		if (txt.readScene(MENU_SCENE + nSelect))
			NEXT_KEYSCENE = txt.getIntArg(0);
		return NEXT_KEYSCENE;
	}

	void drawsMenu(Graphics g, int nHiliteIndex) {
		int angle;
		int x, y;
		float fPreX = 0, fPreY = 0;
		int id;
		int nPreSelect = -1;
		for (int i = 0; i < MAX_MENU; i++) {
			// Each item sits i * DM_a degrees past nAngle; the cosine and sine results are divided
			// by 1024 before scaling by DM_r.
			angle = (int) (i * DM_a + nAngle);
			x = (int) (CX + MathExt.cos(angle) * DM_r / 1024.0f);
			y = (int) (CY + MathExt.sin(angle) * DM_r / 1024.0f);
			id = MENU_ICON_BASE + i;
			// An enabled highlighted item is only remembered here and is drawn last, on top; a
			// disabled one is drawn red at size 80 and gets no bounce.
			if (i == nHiliteIndex && !isDisabled(i)) {
				fPreX = x;
				fPreY = y;
				nPreSelect = i;
			} else {
				if (isDisabled(i)) g.setRedImageColorFilter();

				png.drawGeneralImage(g, idPNGFile, Handler.getIcon(id + 1), x, y, i == nHiliteIndex ? 80 : 40, 0xffffffff, 3);
				g.resetImageColorFilter();
			}
		}
		if (nPreSelect >= 0) {
			// The bounce repeats every 500 ms: (p - p*p/500) * 0.15 peaks at p = 250 with 18.75,
			// which widens the icon from 40 to 58.
			float fPhase = (System.currentTimeMillis() - tJump) % (FRAMETIME * 5 / 3);
			float fScale = (fPhase - fPhase * fPhase / (FRAMETIME * 5 / 3)) * 0.15f;
			if (fScale < 0) fScale = 0;
			Image img = png.prepareImages(idPNGFile, Handler.getIcon(MENU_ICON_BASE + nPreSelect + 1));
			img.forceWidth((int) (40 + fScale));
			g.drawShadow(img, (int) fPreX, (int) fPreY, fScale, 3);
		} else
			tJump = System.currentTimeMillis();
	}

	void restoreBG(Graphics g) {
		if (imgSaved != null)
			g.drawImage(imgSaved, CX - 110, CY - 120, 20);
		// While the centre is held, an orange ring of radius 64 marks it.
		if (bCenterPushed) {
			g.setColor(0xFF942B);
			g.drawArc(CX - 64, CY - 64, 128, 128, 0, 360);
		}
	}

	void recoverBG(Graphics g, boolean bAdditionalInfo) {
		// Full redraw: the handler background with the breadcrumb path, PNG image 0 at size 180
		// behind the ring, then the handler's extra info.
		Handler.redrawMenuBG(g, strPath);
		png.drawGeneralImage(g, idPNGFile, 0, CX, CY, 180,
			0xffffffff, 3);
		Handler.drawAdditionalInfo(g, KEY_SCENE, bAdditionalInfo);
	}

	/**
	 * Each call restarts nStep at 0 and stores the state and parameter before the state-specific
	 * setup.
	 */
	void doAction(int action, int param) {
		nStep = 0;
		nAction = action;
		nParam = param;
		switch (action) {
		case MENU_IDLE:
			// Also remembers the resting angle as the start of the next rotation.
			DM_r = FRAMERADIUS;
			DM_a = 45.0f;
			nLastAngle = nAngle;
			break;
		/**
		 * next 정보를 받아서 그해당 씬으로 교체한다. 이때 패스를 붙여주고 nNextDefault 값을 셋팅한다
		 */
		case MENU_SET:
			NEXT_KEYSCENE = -1;
			break;
		/** nNextDefault 값으로 선택 항목을 설정한다 */
		case MENU_POPUP:
			nSelect = nNextDefault;
			break;
		case MENU_CHANGE:
			NEXT_KEYSCENE = -1;
			mGameView.playEffect(R.raw.fx15);
			mGameView.stopSpeech();
			if (KEY_SCENE > 0) {
				// Reopening the level already shown just returns to idle; any other target pushes
				// the current level and selection for MENU_RETURN.
				if (KEY_SCENE == nParam)
					doAction(MENU_IDLE, 0);
				else
					pushMenu(KEY_SCENE, nSelect);
			}
			break;
		/** 패스를 한단계 돌려주고 해당 값으로 대치한다 */
		case MENU_RETURN:
			{
				mGameView.playEffect(R.raw.fx16);
				mGameView.stopSpeech();
				resetDisable();
				NEXT_KEYSCENE = -1;
				// Goes through the same collapse-and-load path as a change, but as MENU_SET, so
				// loadInfo appends nothing to strPath.
				nAction = MENU_SET;
				// popMenu yields 1000 when the stack is empty.
				nParam = popMenu();
			}
			break;
		/** nParam 만큼 선택 항목을 돌린다 */
		case MENU_ROTATE:
			NEXT_KEYSCENE = -1;
			nLastAngle = nAngle;
			_lastangle = -1;
			// Wraps the selection: with 8 items, nSelect 0 and nParam -1 give 7.
			nSelect = (nSelect + MAX_MENU + nParam) % MAX_MENU;
			break;
		}
	}

	public void reload() {
		NEXT_KEYSCENE = -1;
		nAction = MENU_IDLE;
		// With nStep at -1, the first idle frame only redraws the old snapshot and icons; setup,
		// which re-reads NEXT_KEYSCENE, runs on the next frame.
		nStep = -1;
	}

	void loadInfo(int nKeySceneNo) {
		KEY_SCENE = nKeySceneNo;
		txt.read(1, idMenuFile);
		txt.readScene(nKeySceneNo);
		/** 1. 총 메뉴항목 갯수 2. 메뉴 씬 데이터가 있는 위치 3. 아이콘 데이터가 있는 기본위치 4,5 중심좌표의 차이 6. 기본 선택 항목 */
		MAX_MENU = txt.getIntArg(0);
		MENU_SCENE = txt.getIntArg(1);
		MENU_ICON_BASE = txt.getIntArg(2);
		deltaX = txt.getIntArg(3);
		deltaY = txt.getIntArg(4);
		// When CCC3.bAdBlock is set, the target moves 20 further down.
		if (CCC3.bAdBlock) deltaY += 20;
		// After a return, bReturn keeps the selection restored by popMenu instead of the file
		// default; it is then cleared for the next load.
		if (!bReturn)
			nNextDefault = txt.getIntArg(5);
		bReturn = false;
		// Turns the offset into the slide still to do: GameView.cx 240, offset 0 and oldCX 200
		// give deltaX 40.
		deltaX = GameView.cx + deltaX - oldCX;
		deltaY = GameView.cy + deltaY - oldCY;
		// Only forward changes into levels other than 1000 append the scene's next line to
		// strPath.
		if (nKeySceneNo != 1000 && nAction == MENU_CHANGE) {
			strPath = strPath + ">" + txt.readNextLine();
		}
	}

	boolean bReturn = false;

	void pushMenu(int nKeySceneNo, int nSelect) {
		// Scene 1001 with selection 3 packs to 1001 | 3 << 16 = 197609, so scene numbers must fit
		// in 16 bits.
		MenuTree.push(nKeySceneNo | (nSelect << 16));
	}

	int popMenu() {
		int nSelect, nPrevKeySceneNo;
		if (!MenuTree.isEmpty()) {
			int n = MenuTree.pop();
			nPrevKeySceneNo = 0xFFFF & n;
			nSelect = n >> 16;
			nNextDefault = nSelect;
			bReturn = true;
			// Drops the last '>' segment of the path, unless there is no '>' or the only one is at
			// index 0.
			int nIdx = strPath.lastIndexOf('>');
			if (nIdx > 0)
				strPath = strPath.substring(0, nIdx);
		} else
			nPrevKeySceneNo = 1000;
		return nPrevKeySceneNo;
	}

	float aDragging = 0,orgA;
	@Override
	protected boolean pointerDragged(int x, int y) {
		int rx = (int)(x - CX);
		int ry = (int)(y - CY);
		int nDraggingRad = (int)Math.sqrt(rx * rx + ry * ry);
		if (GameView.IsDragging(this))
		{
			// Only drags within 120 of the centre turn the ring, by the angle swept since the
			// press added to the angle at the press.
			if (nDraggingRad < 120){
				int ang = (int)((MathExt.atan(rx, ry) - aDragging) % 360);
				nAngle = orgA + ang;
				// Maps the angle to the item nearest the resting position: nAngle 270 gives (360 -
				// 248) / 45 = 2.
				nSelect = (int)((360 - Math.abs((nAngle-22) % 360)) / 45);
			}
			return true;
		}
		// Without a drag, bCenterPushed follows whether the pointer is still within 60 of the
		// centre.
		bCenterPushed = nDraggingRad < 60;
		return false;
	}

	@Override
	protected boolean pointerPressed(int x, int y) {
		int rx = (int)(x - CX);
		int ry = (int)(y - CY);
		int nDraggingRad = (int)Math.sqrt(rx * rx + ry * ry);
		// The band between 60 and 120 starts a drag, anything inside 60 counts as a centre press,
		// and beyond 120 the event is not consumed.
		if (nDraggingRad < 120){
			if (nDraggingRad > 60){
				GameView.setDraggingAnchor(this);
				orgA = nAngle;
				aDragging = MathExt.atan(rx, ry);
			} else
				bCenterPushed = true;
			return true;
		}
		return false;
	}

	@Override
	protected boolean pointerReleased(int x, int y) {
		int rc = (int)Math.sqrt((x - CX) * (x - CX) + (y - CY) * (y - CY));
		if (GameView.IsDragging(this)){
			GameView.setDraggingAnchor(null);
			// After a drag, the icon nearest the release point is chosen, but only if it lies
			// within 48 pixels (squared distance under 2304).
			int nMinDiff = Integer.MAX_VALUE;
			int nMinIndex = -1;
			int angle, gx, gy, rx, ry;
			for(int i = 0; i < MAX_MENU; i++){
				angle = (int)(i * 45 + nAngle);
				gx = (int)(CX + MathExt.cos(angle) * DM_r / 1024);
				gy = (int)(CY + MathExt.sin(angle) * DM_r / 1024);
				rx = x - gx;
				ry = y - gy;
				int nDiff = rx * rx + ry * ry;
				if (nMinDiff > nDiff){
					if (nDiff < 48 * 48) nMinIndex = i;
					nMinDiff = nDiff;
				}
			}
			if (nMinIndex >= 0){
				// Releasing on the selected item asks the handler whether to open its next key
				// scene; releasing on another item rotates toward it.
				if (nMinIndex == nSelect){
					if (Handler.OnOpenMenu(getNextKeyScene()))
						doAction(MENU_CHANGE, NEXT_KEYSCENE); // 해당 대치 수행
				} else {
					int param = -1;
					// Rotates forward (1) when that item's angle mod 360 is under 180, otherwise
					// backward.
					if ((Math.abs(nMinIndex * 45 + nAngle) % 360) < 180) param = 1;
					doAction(MENU_ROTATE, param);
					// Overrides the one-step selection made by doAction, so menurotate turns
					// straight to the tapped item.
					nSelect = nMinIndex;
				}
			}
			return true;
		}
		// A centre tap counts only in idle after at least six idle frames, and only if it is
		// released within 60 of the centre.
		if (nAction == MENU_IDLE && nStep >= 6 && bCenterPushed){
			bCenterPushed = false;
			if (rc < 60 && Handler.OnOpenMenu(getNextKeyScene()))
				doAction(MENU_CHANGE, NEXT_KEYSCENE); // 해당 대치 수행
			return true;
		}
		return false;
	}
}
