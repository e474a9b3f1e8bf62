/*
 * Implements a vertically scrolling list control: rows holding an optional image, an image-list
 * index, text and attached data are kept in a Vector and drawn top to bottom, offset by a child
 * scroll bar's position. Methods that add or remove rows sum every row's _height and pass that
 * total to the scroll bar, which then drives painting, hit testing and ensureVisible. A pointer
 * press records the hit row and anchors dragging to this control. Dragging moves the scroll
 * position, and a release selects a row only when the scroll bar's hold call reports true.
 */
package velnerel.lib;

import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class CtrlList extends CtrlBase {

	/**
	 * Each constructor copies the list's current nCellHeight into the height fields and its
	 * current width into _width, so a later setCellHeight does not resize existing rows, while
	 * setBounds does reset _width.
	 */
	public class RowElement
	{
		public int nImgIndex;//-1 for no image
		public Image img;
		public String str;
		public Object data;
		public int nMaxHeight;
		public int nMinHeight;
		
		/**
		 * Layout reads _height, not nCellHeight: getActualHeight, getHotItem, OnPaint and
		 * ensureVisible all step row by row by this value.
		 */
		public float _height;
		public float _width;
		
		/**
		 * nImgIndex is left at 0 here, so such a row shows frame 0 once an image list is set.
		 */
		public RowElement()
		{
			nMaxHeight = nCellHeight;
			nMinHeight = nCellHeight;
			
			_height = nCellHeight;
			_width = CtrlList.this.width;		//full length
		}
		
		RowElement(Image _img, String _str)
		{
			img = _img;
			str = _str;
			// -1 keeps the image-list frame from being drawn for a row that carries its own image.
			nImgIndex = -1;
			nMaxHeight = nCellHeight;
			nMinHeight = nCellHeight;
			
			_height = nCellHeight;
			_width = CtrlList.this.width;
		}
		
		RowElement(int _nImgIndex, String _str)
		{
			img = null;
			nImgIndex = _nImgIndex;
			str = _str;
			nMaxHeight = nCellHeight;
			nMinHeight = nCellHeight;
			
			_height = nCellHeight;
			_width = CtrlList.this.width;
		}
		
		RowElement(int _nImgIndex, Image _img, String _str, Object _data)
		{
			img = _img;
			nImgIndex = _nImgIndex;
			str = _str;
			data = _data;
			nMaxHeight = nCellHeight;
			nMinHeight = nCellHeight;
			
			_height = nCellHeight;
			_width = CtrlList.this.width;
		}
	}
	
    int RGB_HIGHLIGHT       = 0x00BBBCCF;
    int RGB_SHADOW          = 0x00000000;
    int RGB_FOCUSED         = 0x004E4F6C;
    int RGB_FONT_FOCUSED    = 0x00FFFFFF;
    int RGB_UNFOCUSED       = 0x00FFFFFF;
    int RGB_FONT_UNFOCUSED  = 0x00000000;
    public int RGB_HEADER   = 0x00835D31;

    /**
     * Strip of frames for rows' nImgIndex, each nWidthImage wide; when a frame applies, that width
     * replaces the row's own image width in layout.
     */
    Image imgLinked;
    int nWidthImage;

    protected int yTotal;
    protected boolean bRecalcLayout = false;
    protected int nCellHeight = 20;

    /**
     * Row hit by the last press; it is painted orange only while this control holds the drag
     * anchor.
     */
    protected int nFocused = 0;
    /**
     * Set by sort and read by the recursive qksort.
     */
    private Comparator<CtrlList.RowElement> comp = null;

    protected int nLineHeight = 20;

    public List<RowElement> line;

    protected CtrlScrollBar scroll;

    boolean bNumSelectEnabled;
    int _FilePos;

    //------------------------------------------------------------------------
    public CtrlList(int nCellH, int lines) 
    {
        // A negative value counts 20-pixel rows, so -3 gives 60; zero or positive is taken as
        // pixels.
        if (nCellH < 0)
        {
        	nCellHeight = -nCellH*20; //negative value is a number of 20 pixel rows
        }
        else
        {
        	nCellHeight = nCellH;
        }
        // lines only sizes the Vector's initial capacity; the list starts empty.
        line = new Vector<RowElement>(lines);
        nSelect = 0;
        bNumSelectEnabled = true;
        addChild(scroll = new CtrlScrollBar(true, 0xFF942B, true));
    }
    
    public void setCellHeight(int height)
    {
        nCellHeight = height;
    }

    public void setCellMaxHeight(int nIndex, int height)
    {
        // No bounds check; only nMaxHeight changes, not the row's _height, before scroll info is
        // refreshed.
        line.get(nIndex).nMaxHeight = height;
        updateScrollInfo();
    }
    public int getCellHeight()
    {
        return nCellHeight;
    }
    public float getCellHeight(int nIndex)
    {
        return line.get(nIndex)._height;
    }
    
    public CtrlBase setBounds(int x, int y, int w, int h)
    {
    	super.setBounds(x, y, w, h);
        recalcLayout();
        updateScrollInfo();
        // Rows take the new width; the scroll range depends only on heights, so it can be updated
        // before this loop.
        for (RowElement son : line)
        {
        	son._width = w;
        }
        return this;
    }

    public void setImageList(Image img, int nWidth)
    {
        imgLinked = img;
        nWidthImage = nWidth;
    }

    public int getImageIndex(int nIndex)
    {
        // -1 comes back both for an out-of-range index and for a row without an image-list frame.
        if (nIndex < 0 || nIndex >= getSize()) return -1;
        return line.get(nIndex).nImgIndex;
    }
    
    public String getText(int nIndex)
    {
        if (nIndex < 0 || nIndex >= getSize()) return null;
        return line.get(nIndex).str;
    }

    public synchronized void removeLine(int nIndex)
    {
        // Out-of-range indices are ignored silently.
        if (nIndex < 0 || nIndex >= getSize()) return;

        line.remove(nIndex);
        updateScrollInfo();
    }
    
    public synchronized void moveTo(int nSource, int nTo)
    {
    	// nTo indexes the list after removal: for A,B,C, moveTo(0, 2) gives B,C,A. The total
    	// height is unchanged, so scroll info is not refreshed.
    	line.add(nTo, line.remove(nSource));
    }
    public synchronized RowElement addLine(Image img, String text)
    {
    	RowElement tmp = new RowElement(img, text);
        line.add(tmp);
        updateScrollInfo();
        return tmp;
    }

    public synchronized RowElement addLine(int nImgIndex, String text)
    {
    	RowElement tmp = new RowElement(nImgIndex, text);
        line.add(tmp);
        updateScrollInfo();
        return tmp;
    }


    public synchronized RowElement addLine(int nImgIndex, Image img, String text, Object data)
    {
    	RowElement tmp = new RowElement(nImgIndex, img, text, data);
        line.add(tmp);
        updateScrollInfo();
        return tmp;
    }
    //------------------------------------------------------------------------

    public synchronized RowElement insertAt(int pos, int nImgIndex, Image img, String text, Object data)
    {
    	RowElement tmp = new RowElement(nImgIndex, img, text, data);
        // pos may run from 0 to getSize(); getSize() appends.
        line.add(pos,tmp);
        updateScrollInfo();
        return tmp;
    }

    public synchronized RowElement getAt(int index)
    {
    	if ( index >= 0 && index < getSize() ) {
    		return line.get(index); 
    	}
    	return null;
    }
    
    public synchronized Object getObject(int nIndex)
    {
    	if ( nIndex >= 0 && nIndex < getSize() ) {
    		return line.get(nIndex).data; 
    	}
    	return null;
    }


    /**
     * Rows the comparator ranks higher end up first: natural order on 1,2,3 yields 3,2,1. No
     * scroll refresh or repaint is requested here.
     */
    public synchronized void sort(Comparator<RowElement> comparable) {
        comp = comparable;
        int from = 0;
        int to = line.size() - 1;
        qksort(from, to);
    }

    private void qksort(int from, int to) {
        int lo = from;
        int hi = to;
        if (lo >= hi) {
            return;
        }
        // The pivot is held by reference, so swaps don't change what is compared against. One pass
        // leaves rows ranked above it in [from, mark), equal rows in [mark, hi] and lower rows in
        // (hi, to]; only the outer bands recurse, so duplicates of the pivot settle in one pass.
        RowElement mid = line.get((lo+hi)>>1);
        int mark = from; // next slot at the front of the range
	while (lo <= hi) {
            // A row ranked below the pivot already sits in the tail band, so only hi moves.
            if (comp.compare(mid, line.get(hi)) > 0) {
                hi--;
                continue;
            }
            // Otherwise the row at hi is swapped to lo, and if it ranks above the pivot it is
            // swapped again into slot mark. The row moved to hi is examined on the next pass.
            RowElement tmp = line.get(lo);
            line.set(lo, line.get(hi));
            line.set(hi, tmp);
            if (comp.compare(mid, line.get(lo)) < 0) {
                tmp = line.get(mark);
                line.set(mark++, line.get(lo));
                line.set(lo, tmp);
            }
            lo++;
	}
	qksort(from, mark - 1);
	qksort(hi + 1, to);
    }
    
    public void setObject(int nIndex,Object object) {
        line.get(nIndex).data = object;
    }

    public int getSize(){
        return line.size();
    }

    public synchronized int getHotItem(int x, int y)
    {
    	// Row bands start at minus the scroll position: with scroll 30 and 20-pixel rows, row 1
    	// covers -10 to 10 and row 2 covers 10 to 30, so y = 15 returns 2. A point below the last
    	// row returns -1.
    	float top = -scroll.getScrollPos() ;
        int pos = 0;
        float my = y;
        if ( !inRect(x,my)) {
        	return -1;
        }

        for (RowElement tmp : line) {
            if (my >= top && my < (top +  tmp._height))
            	return pos;
            top += tmp._height;
            pos++;
        }
        return -1;
    }

    public boolean OnSelChange(int n)
    {
        // On an empty list nSelect ends at -1, because the clamp to 0 is followed by the clamp to
        // size - 1.
        if (n < 0) n = 0;
        if (n >= line.size()) n = line.size()-1;
        nSelect = n;
        return true;
    }

    /**
     * Parses entries of the form index/text/, each ending in a slash; an empty index becomes -1,
     * so "3/Open//Close/" adds (3, "Open") and (-1, "Close"). Text cannot contain '/', a missing
     * final slash makes substring throw, and a non-numeric index throws NumberFormatException.
     */
    public synchronized void addLines(String l)
    {
        int start=0, idx, sep = l.indexOf('/');
        int nxt;

        while( sep != -1)
        {
            idx = (start == sep) ? (-1) : Integer.parseInt(l.substring(start,sep));
            sep++;
            nxt = l.indexOf('/',sep);
            line.add(new RowElement(idx, sep == nxt ? "" : l.substring(sep,nxt)));
            start = nxt + 1;
            sep = l.indexOf('/', start);
        }
        updateScrollInfo();
    }

    /**
     * These setters neither check the index nor request a repaint.
     */
    public synchronized void setLineImage(int nIndex, int imgIndex)
    {
    	line.get(nIndex).nImgIndex = imgIndex;
    }

    public synchronized void setLineImage(int nIndex, Image img)
    {
        line.get(nIndex).img = img;
    }

    public synchronized void setLineText(int nIndex, String txt)
    {
        line.get(nIndex).str = txt;
    }

    public synchronized void removeAll()
    {
        line.clear();
        // Scrolling is stopped before the range is reset to the empty total.
        scroll.stop();
        updateScrollInfo();
        nSelect = 0;
    }

    public void updateScrollInfo()
    {
    	int total = getActualHeight();
    	// The scroll bar gets the visible height, the summed content height and 0, then the
    	// control is invalidated.
    	scroll.setScrollInfo(height, total, 0);
    	invalidate();
    }
    
    public synchronized int getActualHeight()
    {
        yTotal = 0;
        for (RowElement tmp : line) {
        	// The compound assignment truncates to int after every row: heights 10.5 and 10.5 give
        	// 10, then 20, not 21.
        	yTotal +=  tmp._height;
        }
        return yTotal;
    }

    /**
     * Per row, width is the row's own image width, replaced by nWidthImage when a frame applies,
     * plus the text's pixel length. The widest row plus 6 is returned, so an empty list gives 6.
     */
    public synchronized int getMaxTextWidth()
    {
        int width = 0;
        int tempWidth;
        for (RowElement tmp : line) {
            tempWidth = 0;
            if (tmp.img != null) tempWidth = (int) tmp.img.getWidth();
            if (imgLinked != null && tmp.nImgIndex >= 0) tempWidth = nWidthImage;
            if (tmp.str != null) tempWidth += GameView.mGameCanvas.getStringPixelLength(tmp.str);
            if (tempWidth > width) width = tempWidth;
        }
        return width+6;
    }

    /**
     * Draws row n, looked up by index, into a band nCellHeight high whatever its _height: a white
     * fill, a grey bottom separator, its own image, then an image-list frame, then clipped text
     * right of the image width set last.
     */
    protected void _paintLine(Graphics g, RowElement child, int n, int x, int y)
    {
        if( n >= 0 && n < line.size() ) {
            int w1=0;
            int w = width;
            RowElement tmp = line.get(n);
            g.setColor(0xFFFFFF);
            g.fillRect(x, y, w, nCellHeight);

            g.setColor(0xA0A0A0);
            g.line_paint.setStrokeWidth(1.0f);
            g.drawLine(x, y+nCellHeight-1, x+w, y+nCellHeight-1);
            g.line_paint.setStrokeWidth(g.defStroke);

            if(tmp.img != null) {
                g.drawImage(tmp.img, x, y + nCellHeight / 2, 6);
                w1 = (int) tmp.img.getWidth();
            }
            // Everything after the row's own image is shifted down one pixel.
            y++;		//1 line offset

            if (imgLinked != null && tmp.nImgIndex >= 0) {
                g.drawSubFrame(imgLinked, tmp.nImgIndex, x, y, nWidthImage, nCellHeight);
                w1 = nWidthImage;
            }

            // The clip covers only the text area; reserveClip and recoverClip bracket it so the
            // caller's clip returns.
            g.reserveClip();
            x += w1;
            w -= w1;
            g.clipRect(x, y-1, w, nCellHeight+1 ); //fix top + bottom

            // A pressed row shows orange while this control is the drag anchor; otherwise the
            // selected row shows grey.
            if (n == nFocused && GameView.IsDragging(this)) {
                    g.setColor(0x00FF942B);
                    g.fillRoundRect(x, y, w, nCellHeight - 4);
            } else if (n == nSelect) {
                    g.setColor(0x00C0C0C0);
                    g.fillRoundRect(x, y, w, nCellHeight - 4);
            }

            g.setFontColor(0,0xFFFFFFFF); //black
            x += 2; //2 pixel skip
            
            int startPoint = 0;
            int index=0, dy=0, maxWidth=0;
			while ((index=tmp.str.indexOf('\n',startPoint)) != -1) {
				int lineWidth = (int) g.drawString(tmp.str.substring(startPoint,index), x, y+dy+9, 134);
				if (lineWidth > maxWidth) maxWidth = lineWidth;
				dy += 20;
				startPoint = index + 1;
			}
			if (startPoint == 0) g.drawString(tmp.str, x, y+dy+(nCellHeight/2-1), 134);
			else g.drawString(tmp.str.substring(startPoint), x, y+dy+9, 134);
            g.recoverClip();
        }
    }

    public synchronized void OnPaint(Graphics g)
    {
        int n = 0;

        // An out-of-range selection, such as after removals, resets to 0 before drawing.
        if(nSelect < 0 || nSelect >= line.size()) nSelect = 0;

        // Painting uses the animated motion position, while hit testing and ensureVisible read
        // getScrollPos.
        int scrollPos = (int) scroll.getScrollPosMotion();
        eraseBackground(g,width,height);
        g.setFontColor(0,0xFFFFFF); //black

        int yOff = -scrollPos; //local offset
        // Holding the Vector's lock keeps other Vector operations out during iteration.
        synchronized(line)
        {
        for (RowElement tmp : line) {
            // Only rows overlapping 0..height are drawn, and the loop stops once a row starts
            // below the bottom edge.
            if (tmp._height+yOff > 0 && yOff < height)
            {
            	_paintLine(g, tmp, n, 0, yOff);
            }
            if (yOff > height)
            {
            	break;
            }
            yOff += tmp._height;
            n++;
        }
        }

        // While bRecalcLayout is set, scroll info is refreshed on each paint. Once scrolling
        // stops, the flag clears and a partly visible selection is revealed.
        if (bRecalcLayout)
        {
        	updateScrollInfo();
        	if (!scroll.isMoving()) 
        	{
        		bRecalcLayout = false;
        		ensureVisible(nSelect, false);
        	}
        }
    }

    public void eraseBackground(Graphics g, int w, int h)
    {
    }

    public void setSelect(int nSelect)
    {
        // Out-of-range values wrap: -1 selects the last row and size selects row 0. end is true,
        // so the list always scrolls to the result.
        if (nSelect < 0) nSelect = line.size()-1;
        if (nSelect >= line.size()) nSelect = 0;
    	this.nSelect = nSelect;
    	ensureVisible(nSelect, true);
    }

    public synchronized void ensureVisible(int n, boolean end)
    {
        RowElement tmp;
        // An invalid n falls back to row 0; on an empty list iTop stays 0 and the height is
        // nCellHeight.
        n = (n < 0 || n >= line.size()) ? 0 : n;

        float top;
        synchronized(scroll)
        {
        top = scroll.getScrollPos();
        }
        int i = 0, iTop = 0;
        float myHeight = nCellHeight; 

        for (i=0, iTop=0; i < line.size(); ++i)
        {
            tmp = line.get(i);
            if(n == i) {
            	myHeight = tmp._height;
            	break;
            }
            iTop += tmp._height;
        }
        // With end false, a row wholly outside the view is left alone; only a partly visible one
        // is scrolled fully into view.
        if (!end && (iTop + myHeight < top || iTop > top + height)) return;
        if (iTop < top) {
                scroll.AutoScrollTo(iTop);
        }

        // Aligns the row's bottom with the view's: with height 100 and top 0, a 20-pixel row at 90
        // scrolls to 10.
        if (iTop + myHeight > top + height) {
                scroll.AutoScrollTo(iTop + myHeight - height);
        }

        invalidate();
    }

	public boolean pointerPressed(int x, int y)
	{
        // A press outside is not consumed; one inside is consumed even when no row is hit.
        if (!inRect(x, y)) return false;

        int pos = getHotItem(x, y);
        if (pos >= 0) // rectangle clicked
        {
            // Only a hit row sets the drag anchor, and pointerDragged and pointerReleased act only
            // while it is set.
            nFocused = pos;
            GameView.setDraggingAnchor(this);
            scroll.hold(true, y);
        }
        invalidate();
        return true;
	}
	
	public boolean pointerDragged(int x, int y)
	{
		if ( GameView.IsDragging(this))
		{
			scroll.setScrollPosMotion(y);
			invalidate();
	        return true;
		}
		return false;
	}

	public boolean pointerReleased(int x, int y)
	{
		if ( GameView.IsDragging(this))
		{
	        GameView.setDraggingAnchor(null);
	        // The anchor is released first; the row under the pointer is selected only when
	        // hold(false, y) returns true.
	        if (scroll.hold(false, y))
	        {
		        int pos = getHotItem(x, y);        	
		        if (pos >= 0 ) OnSelChange(pos);
		        	
	        }
	        invalidate();        
	        return true;
		}
		return false;
	}
}
