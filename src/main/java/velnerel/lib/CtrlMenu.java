/*
 * A menu control that places items left to right and starts a new line when the next item would
 * pass the width minus wCloseButton, paints them as text, icons or buttons, and picks a touched
 * item by finger overlap. setMenu parses a '/'-terminated string through getNextMenu, _setMenu
 * rebuilds the item arrays and row height, and adjustWidth sets item widths by alignment, counts
 * lines and may switch on scroll mode. OnPaint, getHotItem, move2Row and ensureVisible each repeat
 * this line-breaking walk over wMenu, so a change to one must be matched in the others. A press
 * selects an item, a drag updates bPushed, and a release calls OnSelChange.
 */
package velnerel.lib;

import android.graphics.Rect;

public class CtrlMenu extends CtrlBase {
	/**
	 * Alignment codes sit in the low four bits of the type value and display types in bits 4 to 7,
	 * so callers OR one of each together.
	 */
	static final public int ONE_ROW = 4;
	static final public int ONE_COLUMN = 5;
	static final public int FIXED_VLIST = 1; // 세로형 리스트 가로줄 채움
	static final public int FIXED_HLIST = 2; // 가로형 리스트 세로줄 채움
	static final public int FIXED_ICON  = 3; // 가로형 격자
	static final public int FIXED_GOLDEN = 6;
	static final public int VARIABLE_TEXT_WIDTH = 0;
	public String strHelpOnDisabled = null;
	/**
	 * Pixel width of each item in order; every layout walk advances x by these values.
	 */
	public int[] wMenu;
	/**
	 * Disabled items are never returned by getHotItem and are drawn dimmed or disabled.
	 */
	public boolean[] bEnabled;
	public int nMax=0;
	
	final static public int TYPE_TEXT = 0;
	final static public int TYPE_BUTTON = 16;
	final static public int TYPE_ICON = 32;
	final static public int TYPE_TEXTICON = 48;

	/**
	 * Only sets type and bounds; the item arrays stay unset until a setMenu call.
	 */
	public CtrlMenu(int fType, int x, int y, int w, int h) {
		fDisplayType = fType & 0xf0;
		fAlignType = fType & 0x0f;
		setBounds(x, y, w, h);
	}

	/**
	 * Type fields keep their default 0, which means TYPE_TEXT with VARIABLE_TEXT_WIDTH.
	 */
	public CtrlMenu(String strMenu, int nSel, int x, int y, int w, int h) {
		setBounds(x, y, w, h);
		setMenu(strMenu, nSel);
	}

	public CtrlMenu(String strMenu, int nSel, int fType, int x, int y, int w, int h) {
		setBounds(x, y, w, h);
		// Type must be set before setMenu, because _setMenu picks LINE_HEIGHT from the display
		// type and adjustWidth reads the alignment.
		setType(fType);
		setMenu(strMenu, nSel);
	}

	public void setType(int fType) {
		// Example: TYPE_BUTTON|FIXED_VLIST = 17 gives display 16 and alignment 1.
		fDisplayType = fType & 0xf0;
		fAlignType = fType & 0x0f;
	}
	
	/**
	 * Needs setMenu first, since iMenu is sized to nMax; item i gets frame iStartIndex + i.
	 */
	public void registerIcons(final int imgID, final int iStartIndex) {
		for(int i=0;i<nMax;i++) {
			iMenu[i] = png.prepareImages(imgID, iStartIndex + i);
		}
	}

	public Image registerIcon(int index, int imgID, int frame) {
		iMenu[index] = png.prepareImages(imgID, frame);
		return iMenu[index];
	}

	public Image registerIcon(int index, Image img) {
		iMenu[index] = img;
		return img;
	}

	public void EnableIcon(final int iEnable, final boolean bEnable) {
		bEnabled[iEnable] = bEnable;
	}

	/**
	 * Items get no text here, and widths stay 0 unless the alignment assigns them.
	 */
	public CtrlMenu setMenu(int nMax, int nSel) {
		_setMenu(nMax, nSel);
		adjustWidth();
		return this;
	}

	/**
	 * Resets scroll state, the parse cursor and every per-item array, and enables all items.
	 */
	public void _setMenu(int nMax, int nSel) {
		strMenu = null;
		wMenu = null;
		iMenu = null;
		bEnabled = null;
		LeftMargin = 0;
		iScroll = 0;
		bScrollMode = false;
		this.nSelect = nSel;
		this.nMax = nMax;
		_pos = 0;
		strMenu = new String[nMax];
		wMenu = new int[nMax];
		iMenu = new Image[nMax];
		bEnabled = new boolean[nMax];

		for(int i=0;i<nMax;i++) {
			bEnabled[i] = true;
		}

		switch(fDisplayType) {
		case TYPE_TEXT:
			LINE_HEIGHT = 14;
			break;
		case TYPE_BUTTON:
			LINE_HEIGHT = 34;
			break;
		case TYPE_ICON:
		case TYPE_TEXTICON:
			// Icon rows hold a 38-pixel icon area plus one font line and 4 pixels for the caption.
			LINE_HEIGHT = 38+GameView.FNT_HEIGHT+4;
			break;
		default:
			break;
		}
		invalidate();
	}

	public CtrlMenu setMenu(final String strMenu, int iSel) {
		int i=0;
		_pos = 0;
		// First pass only counts tokens so the arrays can be sized before slicing.
		while(getNextMenu(strMenu)) { i++; }

		_setMenu(i, iSel);
		_pos = 0;
		i=0;
		int pos = 0;
		while(getNextMenu(strMenu)) {
			// Example "Yes/No/": the first slash at 3 moves _pos to 4, giving substring(0,3) =
			// "Yes"; then _pos becomes 7, giving "No". Text after the last slash is ignored.
			this.strMenu[i] = strMenu.substring(pos, _pos-1);
			// Text width plus 6 pixels of padding.
			wMenu[i] = (int) GameView.mGameCanvas.getStringPixelLength(this.strMenu[i])+6;
			i++;
			pos = _pos;
		}
		
		adjustWidth();
		return this;
	}

	int fDisplayType;
	int fAlignType;

	/**
	 * Number of layout lines; getActualHeight multiplies it by LINE_HEIGHT.
	 */
	int nMaxLine;
	int LINE_HEIGHT = 14;

	private void adjustWidth() {
		nMaxLine=1;
		switch(fAlignType) {
		case FIXED_VLIST:
			for(int i=0;i<wMenu.length;i++) 
				wMenu[i] = width-wCloseButton;
			nMaxLine = wMenu.length;
			break;

		case FIXED_HLIST:
			for(int i=0;i<wMenu.length;i++) 
				wMenu[i] = (width-wCloseButton)/wMenu.length;
			break;

		case FIXED_ICON:
			for(int i=0;i<wMenu.length;i++) 
				wMenu[i] = 50;
			break;

		case ONE_ROW:
			for(int i=0;i<wMenu.length;i++) 
				wMenu[i] = (width-wCloseButton)/wMenu.length;
			// A single row fills the whole control height.
			LINE_HEIGHT = height;
			break;

		case ONE_COLUMN:
			for(int i=0;i<wMenu.length;i++) 
				wMenu[i] = width-wCloseButton-1;
			nMaxLine = wMenu.length;
			break;

		case FIXED_GOLDEN:
			for(int i=0;i<wMenu.length;i++) 
				wMenu[i] = LINE_HEIGHT*4/3;
			break;

		default:
			break;
		}

		finalize();

		// flowing layouts count their lines and switch to scrolling when they overflow
		if(fAlignType==VARIABLE_TEXT_WIDTH || fAlignType==FIXED_ICON) {
			int menuWidth = 0; 
			int pixHeight = 0;
			int i=0;
			while(i < wMenu.length) 
				if ((menuWidth += wMenu[i++]) >= width-wCloseButton)
					{ pixHeight+=LINE_HEIGHT; nMaxLine++; 
						// Once lines no longer fit below the first row, scrolling is turned on and
						// counting stops.
						if (pixHeight > height-LINE_HEIGHT) { 
							bScrollMode = true; break; }
						menuWidth = 0; }
		}
		ensureVisible();
	}

	@Override
	public int getActualHeight() {
		return nMaxLine*LINE_HEIGHT; 
	}

	public String getSelectedMenuText() {
		return strMenu[nSelect];
	}

	public int getMenuCount() {
		return nMax;
	}

	String strMenu[];
	Image[] iMenu;
	/**
	 * Parse cursor shared by setMenu and getNextMenu.
	 */
	protected int _pos;

	/**
	 * Index of the first item painted and hit-tested.
	 */
	int iScroll;
	boolean bScrollMode;
	/**
	 * Offset of the first item on the first painted line only.
	 */
	int LeftMargin = 0;
	/**
	 * Pixels kept free at the right; every line-break test subtracts it from width.
	 */
	int wCloseButton = 0;
	/*
	 * Advances _pos past the next '/'-terminated token.
	 * Returns false when no further token starts at _pos.
	 */
	boolean getNextMenu(final String strMenu) {
		int i = strMenu.indexOf('/', _pos);
		// A slash right at _pos marks an empty token, which ends parsing just as a missing slash
		// does.
		if (i < 0 || i == _pos) {
			return false;
		} else {
			_pos = i+1;
		}
		return true;
	}

	public boolean move2Row(boolean fore) {
		// A single-line menu has no other row to move to.
		if(nMaxLine==1) return false;
		invalidate();
		int menuWidth = 0; 
		int nRow = 0;
		int nColumn = 0;
		int nSelColumn = 0;
		// First pass finds the row and column of the selected item.
		for(int i=0;i<nMax;i++) {
			if (menuWidth != 0 && (menuWidth+wMenu[i])>width-wCloseButton) {
				menuWidth = 0; nRow++; nColumn=0;
			}
			if(nSelect==i) {break;}
			menuWidth += wMenu[i];
			nColumn++;
		}

		int nSelRow = nRow;
		menuWidth = 0; nRow = 0;
		nSelColumn = nColumn;
		nColumn = 0;
		for(int i=0;i<nMax;i++) {
			if (menuWidth != 0 && (menuWidth+wMenu[i])>width-wCloseButton) {
				menuWidth = 0; nRow++; nColumn=0;
			}
			// Target row is the next or previous one, wrapping modulo nMaxLine; e.g. with 2 lines,
			// moving forward from row 1 gives row 0.
			if (
				(fore && (nRow==((nSelRow+1)%nMaxLine)))
				||
				(!fore && (nRow==((nSelRow-1+nMaxLine)%nMaxLine)))
				) {
				nSelect = i;
				// Each item on the target row becomes selected until one matches the column; on a
				// shorter row the selection ends on its last item and false is returned.
				if (nSelColumn==nColumn) {
					ensureVisible();
					return true;
				}
			}
			menuWidth += wMenu[i];
			nColumn++;
		}
		return false;
	}

	
	@Override
	public void OnPaint(Graphics g) {
		int wMyself=LeftMargin;
		int LineCount = 0;
		for(int i= iScroll; i<nMax; i++) {
			if(wMyself!=0 && wMyself + wMenu[i] > width-wCloseButton) {
				wMyself=0;LineCount++;
				// Stops once the remaining height is less than one row.
				if ((height-LINE_HEIGHT*LineCount)<LINE_HEIGHT) return; }

			switch(fDisplayType) {
			case TYPE_TEXT:
				g.drawString(strMenu[i], wMyself, LineCount*LINE_HEIGHT, 20);
				if(nSelect == i) {
					// Selected text gets a highlight line one font height down; other items have
					// that line filled with the background colour, which wipes an old highlight.
					g.drawHFlow(wMyself,LineCount*LINE_HEIGHT+g.FNT_HEIGHT,wMenu[i]-5, 0, 0, 0xffff00);
				} else {
					g.setColor(g.getFontBgColor());
					g.fillRect(wMyself, LineCount*LINE_HEIGHT+g.FNT_HEIGHT, wMenu[i]-5, 1);
				}
				break;

			case TYPE_ICON:
				if(iMenu[i]!=null) {
					// Unselected icons get a colour filter, with different values for enabled and
					// disabled items.
					if(nSelect != i) g.setImageColorFilter( bEnabled[i] ? 0x80000000 : 0xffa0a0a0 );
					g.drawImage(iMenu[i],wMyself+19,LineCount*LINE_HEIGHT+19, 3);
					g.resetImageColorFilter();
					g.setFontColor(0xffffff, 0xffffffff);
					if(strMenu[i] != null) {
						g.drawString(strMenu[i], wMyself+19, LineCount*LINE_HEIGHT+LINE_HEIGHT, 33);
					}
					// Both branches break, so icon drawing never falls through into the button
					// case.
					break;
				} else {
					g.setColor( nSelect==i ? 0xffd900 : 0);
					// Without an image, a 38-pixel box is drawn, filled with a highlight colour
					// when selected, with the text over it.
					g.fillRect(wMyself, LineCount*LINE_HEIGHT, 38, 38);
					if(nSelect==i)g.setFontColor(0, 0xffffffff);
					else g.setFontColor(0xffffff, 0xffffffff);
					g.drawString(strMenu[i], wMyself+24, LineCount*LINE_HEIGHT+24, 3);
					break;
				} 

			case TYPE_BUTTON:
			case TYPE_TEXTICON:
				int BorderColor;
				// Labels containing a backslash get a different border colour; a selected item's
				// border colour overrides both.
				BorderColor = strMenu[i].indexOf('\\')<0 ? 0 : 0x80419d;
				CtrlButton.drawButton(g,strMenu[i], wMyself,
                		LineCount*LINE_HEIGHT, wMenu[i]-1,
                		LINE_HEIGHT-1, nSelect==i ? 0xff942b : BorderColor,
                        (bPushed && nSelect==i),
                        (bDisabled || !bEnabled[i]));
				break;

			default:
				break;
			}
			wMyself += wMenu[i];
		}
	}

	public void ensureVisible() {
		// An out-of-range selection is reset to item 0.
		if(nSelect < 0 || nSelect>=nMax) nSelect = 0;
		if(!bScrollMode) return;
		iScroll = 0;
		int iItem = 0;
		// Example: limit 100 and items 40 wide; at i=2 the total is 120, so iScroll becomes 2 and
		// the total restarts.
		for(int i=0;i<=nSelect;i++) {
			iItem += wMenu[i];
			if((iItem)> width-wCloseButton) {
				iScroll = i;
				iItem = 0;
			}
		}
	}

	int drawTextBox(Graphics g, final String strText, final int iTextX, final int iTextY, final int wTextBox) {
		int lastpos = 0;
		int nextpos = 1;
		int finalEdges = strText.length();
		int iBottomPos = 0;
		
		while(finalEdges != lastpos) {
			if ((g.getStringPixelLength(strText.substring(lastpos, nextpos))
				>= wTextBox)||(nextpos == finalEdges)||(strText.charAt(nextpos-1)=='\n'))
			{
				// An overflowing line gives back its last character so it fits.
				if(g.getStringPixelLength(strText.substring(lastpos, nextpos)) >= wTextBox) nextpos-=1;
				g.drawString(strText.substring(lastpos, nextpos), 
						iTextX, iBottomPos+iTextY, 20);
				iBottomPos += 16;
				lastpos = nextpos;
			}
			nextpos += 1;
		}
		return iBottomPos;
	}
	public static int inFingerRect(int left, int top, int width, int height, int x, int y) {
		Rect r = new Rect(left, top, left + width, top + height);
		int fing = defkey.FINGER_POINT_SIZE;
		// Returns the overlap area between the item and a square reaching FINGER_POINT_SIZE around
		// the touch; e.g. item (0,0,50,14), touch (10,7), size 10 gives 20*14 = 280.
		if(!r.setIntersect(r, new Rect(x-fing, y-fing, x+fing, y+fing))) return 0;
		return r.width()*r.height();
	}

	/* point-touching convention */
	int getHotItem(int gx, int gy, boolean bIsFirstTouch) {
		// Repeats OnPaint's walk so hit areas match painted positions; the enabled item with the
		// largest overlap wins, else -1.
		int wMyself=LeftMargin,LineCount=0;
		int maxValue=0, maxSel=-1, i;
		for(i=iScroll;i<nMax;i++) {
			if(wMyself!=0 && wMyself + wMenu[i] > width-wCloseButton) {
			wMyself=0; LineCount++;
			if ((height-LINE_HEIGHT*LineCount)<LINE_HEIGHT) break; }

			int r = inFingerRect(wMyself, LineCount*LINE_HEIGHT, wMenu[i], LINE_HEIGHT, gx, gy);
			if(maxValue < r) {
				if(bEnabled[i]) {
					maxValue = r;
					maxSel = i;
				} else if(bIsFirstTouch && strHelpOnDisabled!=null) {
					GameView.showBriefMsg(strHelpOnDisabled);
				}
			}
			wMyself += wMenu[i];
		}
		return maxSel;
	}
	boolean bPushed = false;
	@Override
	public boolean pointerPressed(int x, int y) {
		if(inRect(x, y)) {
			int itemHot = getHotItem(x, y, true);
			if(itemHot >= 0) {
                // Claiming the drag anchor routes later drag and release events here through
                // IsDragging.
                GameView.setDraggingAnchor(this);
				nSelect = itemHot;

				bPushed = true;
			invalidate();

			return true;
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean pointerDragged(int x, int y) {
		if(GameView.IsDragging(this)) {
			// Stays pushed only while the finger is over the selected item.
			bPushed = ( getHotItem(x, y, false) == nSelect );
			invalidate();
		}
		return false;
	}

  @Override
  public boolean pointerReleased(int x, int y) {
    	if(GameView.IsDragging(this)) {
	        GameView.setDraggingAnchor(null);
        
			int itemHot = getHotItem(x, y, false);

			bPushed = false;
			invalidate();

			// Release is consumed even off any item, but the selection changes only over an
			// enabled item.
			if(itemHot<0) return true;
            OnSelChange(itemHot);
    	    return true;
    	}
    	return false;
    }

	/**
	 * Hook for subclasses; the base version just stores the index.
	 */
	public boolean OnSelChange(int nItem) { 
		this.nSelect = nItem;
		return true; 
	}

}
