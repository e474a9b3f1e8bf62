/*
 * Base class for a tree of drawn controls. Each parent points to its first child, and siblings
 * form a doubly linked list. Every control keeps rcInvalid, a dirty rectangle in its own
 * coordinates. paint walks the tree, translating the canvas by each offset and calling OnPaint
 * only where a region is dirty, and isValid lets a dirty transparent child mark its parent's area
 * too. onInput offers events to the children in list order before the control itself, turning
 * pointer positions into local coordinates on the way down.
 */
package velnerel.lib;

import android.graphics.Canvas;
import android.graphics.RectF;

public abstract class CtrlBase
{
	public int id;
	public int x,y;
	public int width,height;
	public int nSelect = 0;
	
	public int rgbBase;
	public String strTitle;
	public boolean bVisible = true;
	public boolean bDisabled = false;
	/**
	 * When such a child is dirty, isValid also marks the area behind it as dirty in the parent, so
	 * the parent redraws beneath it.
	 */
	public boolean bTransparent = false;

	public static ImagePool png;
	public static GameView mGameView;
	protected CtrlBase parent = null;
	protected CtrlBase child = null;
	protected CtrlBase next = null;
	protected CtrlBase prev = null;
	protected Image imgBackground = null;
	public abstract void OnPaint(Graphics g);
	/**
	 * Empty means nothing to redraw; otherwise it lies within (0,0,width,height).
	 */
	private RectF rcInvalid = new RectF();
	
	/**
	 * Called directly by the removeChild methods to release the saved background image.
	 */
	public void finalize()
	{
		if (imgBackground != null)
		{
			imgBackground.release();
			imgBackground = null;
		}
	}
	
	public void saveBackground(Graphics g)
	{
		imgBackground = Image.createImage(g,0,0,width,height);
	}
	
	public CtrlBase setID(int n)
	{
		id = n;
		return this;
	}
	
	public void setText(String strTitle)
	{
		this.strTitle = strTitle;
		invalidate();
	}
	
	/**
	 * Stretches the saved image over the whole control and returns false when nothing was saved.
	 */
	protected boolean restoreBackground(Graphics g)
	{
		if (imgBackground != null)
		{
			g.drawBitmap(imgBackground.bmp, null,
				new RectF(0,0,width,height),null);
			return true;
		}
		return false;
	}
	
	/**
	 * Draws at the given position outside dirty tracking. It clears the dirty area and re-enables
	 * input, and the quickReject test runs in canvas coordinates before the translate.
	 */
	public boolean OnEmbededDraw(Graphics g,int x,int y)
	{
		this.x = x;
		this.y = y;
		bDisabled = false;
		rcInvalid.setEmpty();
		if (!g.quickReject(x,y,x+width,y+height, Canvas.EdgeType.AA))
		{
			g.translate(x, y);
			OnPaint(g);
			g.translate(-x,-y);
			return true;
		}
		return false;
	}
	
	/**
	 * The canvas is already translated into the parent's space, so the position x,y is tested
	 * there. An invisible control drops its dirty area without drawing. validate clips the canvas
	 * and decides whether OnPaint runs, while children are always visited and each decides for
	 * itself under that clip.
	 */
	public void paint(Graphics g)
	{
		if (isValid())
			return;
		if (g.quickReject(x,y,x+width,y+height, Canvas.EdgeType.AA))
			return;
		if (!isVisible())
		{
			rcInvalid.setEmpty();
			return;
		}
		g.save();
		g.translate(x,y);
		if (validate(g))
			OnPaint(g);
		CtrlBase c = child;
		while(c != null)
		{
			c.paint(g);
			c = c.next;
		}
		g.restore();
	}
	
	public CtrlBase setBounds(int x,int y,int width,int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		invalidate();
		return this;
	}
	
	public void recalcLayout()
	{
		CtrlBase c = child;
		while(c != null)
		{
			c.recalcLayout();
			c = c.next;
		}
	}
	
	public CtrlBase setProperty(boolean bVisible,boolean bTransparent)
	{
		this.bVisible = bVisible;
		this.bTransparent = bTransparent;
		return this;
	}
	
	public boolean isVisible(){return this.bVisible;}
	public void setVisible(boolean bVisible)
	{
		this.bVisible = bVisible;
		
		CtrlBase c = child;
		while(c != null)
		{
			c.setVisible(bVisible);
			c = c.next;
		}
	}
	
	/**
	 * Marks the whole control and all its descendants as dirty.
	 */
	public void invalidate()
	{
		rcInvalid.set(0,0,width,height);
		CtrlBase c = child;
		while(c != null)
		{
			c.invalidate();
			c = c.next;
		}
	}
	
	/**
	 * The rect is in this control's coordinates, and RectF.intersect clips it in place. For
	 * example, with rcInvalid (0,0,100,50), a child at (20,10) receives (-20,-10,80,40), which it
	 * clips again to its own bounds.
	 */
	public boolean invalidateRect(RectF rect)
	{
		boolean bIntersect = false;
		if (!rect.isEmpty() && rect.intersect(0,0,width,height))
		{
			rcInvalid.union(rect);
			bIntersect = true;
			CtrlBase c = child;
			while(c != null)
			{
				crc.set(rcInvalid);
				crc.offset(-c.x,-c.y);
				c.invalidateRect(crc);
				c = c.next;
			}
		}
		return bIntersect;
	}
	
	RectF subsetRC = new RectF();
	/**
	 * A leaf is valid when its dirty area is empty; a dirty parent is invalid straight away.
	 * Otherwise a dirty transparent child at (10,10) with dirty area (0,0,5,5) adds (10,10,15,15)
	 * to the parent. That area is then spread back down to every overlapping child, and the method
	 * returns false if any child was dirty.
	 */
	protected boolean isValid()
	{
		CtrlBase c = child;
		if (c == null)
			return rcInvalid.isEmpty();
		if (!rcInvalid.isEmpty())
			return false;
		
		RectF rcBox = new RectF();
		boolean bRet = true,bIntersect = false;
		while(c != null)
		{
			if (!c.isValid())
			{
				bRet = false;
				if (c.bTransparent)
				{
					if (!c.rcInvalid.isEmpty())
					{
						rcBox.set(c.rcInvalid);
						rcBox.offset(c.x,c.y);
						rcInvalid.union(rcBox);
						bIntersect = true;
					}
				}
			}
			c = c.next;
		}
		if (bIntersect)
			invalidateRect(rcInvalid);
		return bRet;
	}
	
	/**
	 * Clips to the dirty area and clears it, returning true only then; a clean control is clipped
	 * to its own bounds and is not repainted.
	 */
	private boolean validate(Graphics g)
	{
		if (!rcInvalid.isEmpty())
		{
			g.clipRect(rcInvalid);
			rcInvalid.setEmpty();
			return true;
		}
		g.clipRect(0,0,width,height);
		return false;
	}
	
	public boolean isUpdated()
	{
		return rcInvalid.isEmpty();
	}
	
	/**
	 * Subclasses may override this; align reads it before placing the control.
	 */
	public int getActualHeight()
	{
		return this.height;
	}
	
	RectF crc = new RectF();
	// nAlign flags: 8 right, 1 center, 2 vcenter, 0x20 bottom
	public void align(int x,int y,int nAlign)
	{
		height = getActualHeight();
		this.x = x;
		this.y = y;
		if ((nAlign&8) == 8)
			this.x = x - width;
		if ((nAlign&1) == 1)
			this.x -= width/2;
		if ((nAlign&2) == 2)
			this.y = y - height/2;
		if ((nAlign&0x20) == 0x20)
			this.y -= height;
		this.setBounds(this.x,this.y,width,height);
	}
	
	public CtrlBase addChild(CtrlBase c)
	{
		return addChild(c,false);
	}
	
	/**
	 * Returns null for a null control or one that is already a direct child. Children are painted
	 * in list order, so later ones are drawn on top, and input reaches the first child first.
	 */
	public CtrlBase addChild(CtrlBase c,boolean bFirst)
	{
		if (c == null)return null;
		if (hasChild(c))return null;
		c.parent = this;
		c.prev = null;
		c.next = null;

		CtrlBase p = child;
		if (p == null)
		{
			child = c;
			return c;
		}
		if (!bFirst)
		{
			while(p.next != null)
				p = p.next;
			p.next = c;
			c.prev = p;
			return c;
		}
		c.next = p;
		p.prev = c;
		child = c;
		return c;
	}
	
	public int countChild()
	{
		int cnt = 0;
		CtrlBase p = child;
		while(p != null)
		{
			p = p.next;
			cnt++;
		}
		return cnt;
	}
	
	public boolean hasChild()
	{
		return child != null;
	}
	
	public boolean hasChild(CtrlBase c)
	{
		if (c == null)return false;
		CtrlBase p = child;
		while(p != null)
		{
			if (p == c)return true;
			p = p.next;
		}
		return false;
	}
	
	/**
	 * Only the first child with a matching id is unlinked and released.
	 */
	public void removeChild(int id)
	{
		CtrlBase p = child;
		while(p != null)
		{
			if (p.id == id)
			{
				if (child == p)
					child = p.next;
				if (p.prev != null)
					p.prev.next = p.next;
				if (p.next != null)
					p.next.prev = p.prev;
				p.finalize();
				p.parent = p.next = p.prev = null;
				return;
			}
			p = p.next;
		}
	}
	
	public void removeChild(CtrlBase c)
	{
		if (c == null)return;
		CtrlBase p = child;
		while(p != null)
		{
			if (p == c)
			{
				if (child == p)
					child = p.next;
				if (p.prev != null)
					p.prev.next = p.next;
				if (p.next != null)
					p.next.prev = p.prev;
				p.finalize();
				return;
			}
			p = p.next;
		}
	}
	
	/**
	 * The loop still reads next after clearing parent and prev. invalidate runs while the list is
	 * still attached, so the old children and this control are all marked dirty.
	 */
	public void removeChildren()
	{
		CtrlBase p = child;
		while(p != null)
		{
			p.finalize();
			p.parent = null;
			p.prev = null;
			p = p.next;
		}
		invalidate();
		child = null;
	}
	
	/**
	 * Unlinks the first child whose id lies in [from_id, from_id+count) and then returns.
	 */
	public void removeChildren(int from_id,int count)
	{
		CtrlBase c = child;
		while(c != null)
		{
			if (c.id >= from_id &&
				c.id < from_id + count)
			{
				if (child == c)
					child = c.next;
				if (c.prev != null)
					c.prev.next = c.next;
				if (c.next != null)
					c.next.prev = c.prev;
				c.finalize();
				c.parent = c.next = c.prev = null;
				return;
			}
			c = c.next;
		}
	}

	/**
	 * Zero-based; returns null when pos is past the end or negative.
	 */
	public CtrlBase getChildByIndex(int pos)
	{
		CtrlBase c = child;
		while(c != null)
		{
			if (pos-- == 0)return c;
			c = c.next;
		}
		return null;
	}
	
	public CtrlBase getRoot()
	{
		CtrlBase c = this;
		CtrlBase p = parent;
		while(p != null)
		{
			c = p;
			p = p.parent;
		}
		return c;
	}
	
	public CtrlBase getChildByID(int id)
	{
		CtrlBase p = child;
		while(p != null)
		{
			if (p.id == id)
				return p;
			p = p.next;
		}
		return null;
	}
	
	/**
	 * Adds only the ancestors' offsets, so the rect starts in the same space as this control's x
	 * and y.
	 */
	public void offset2Screen(RectF rect)
	{
		CtrlBase p = parent;
		while(p != null)
		{
			rect.offset(p.x,p.y);
			p = p.parent;
		}
	}
	
	public void offset2Window(RectF rect)
	{
		CtrlBase p = parent;
		while(p != null)
		{
			rect.offset(-p.x,-p.y);
			p = p.parent;
		}
	}
	
	public float getScreenX(float orgx)
	{
		CtrlBase p = this;
		float x = orgx;
		while(p != null)
		{
			x += p.x;
			p = p.parent;
		}
		return x;
	}
	
	public float getScreenY(float orgy)
	{
		CtrlBase p = this;
		float y = orgy;
		while(p != null)
		{
			y += p.y;
			p = p.parent;
		}
		return y;
	}
	
	/**
	 * Converts a screen point into the parent's coordinates, the space this control's x and y are
	 * in.
	 */
	public float getWindowX(float orgx)
	{
		CtrlBase p = parent;
		float x = orgx;
		while(p != null)
		{
			x -= p.x;
			p = p.parent;
		}
		return x;
	}
	
	public float getWindowY(float orgy)
	{
		CtrlBase p = parent;
		float y = orgy;
		while(p != null)
		{
			y -= p.y;
			p = p.parent;
		}
		return y;
	}
	
	protected boolean keyPressed(int nKey){return false;}
	protected boolean pointerPressed(int nx,int ny){return false;}
	protected boolean pointerReleased(int nx,int ny){return false;}
	protected boolean pointerLongPressed(int nx,int ny){return false;}
	protected boolean pointerDragged(int nx,int ny){return false;}

	private int _pressed_x = 0;
	private int _pressed_y = 0;
	private boolean _bMovedPointer = false;
	/**
	 * A disabled control consumes nothing. The mask 0x1E000000 is the union of the four pointer
	 * codes in the switch, and for those events x,y are subtracted to get local coordinates. The
	 * first child that consumes an event ends the dispatch.
	 */
	public boolean onInput(int stat,int nx,int ny)
	{
		if (bDisabled)return false;
		if ((defkey.POINTER_PARAM(stat) & 0x1E000000) != 0)
		{
			nx = nx - x;
			ny = ny - y;
		}
		CtrlBase c = child;
		while(c != null)
		{
			if (c.onInput(stat, nx, ny))
				return true;
			c = c.next;
		}

		switch(defkey.POINTER_PARAM(stat))
		{
		case 0:
			// Code 0 marks a key event, and the whole stat is passed on as the key.
			return keyPressed(stat);
		case 0x02000000:	// pressed
			_pressed_x = nx;
			_pressed_y = ny;
			_bMovedPointer = false;
			return pointerPressed(nx,ny);
		case 0x08000000:	// released
			return pointerReleased(nx,ny);
		case 0x10000000:	// long pressed
			return pointerLongPressed(nx,ny);
		case 0x04000000:	// dragged
			// The drag counts as a real move once the Manhattan distance from the press point
			// exceeds 10. For example, a press at (0,0) and a drag to (6,5) gives 11. The flag
			// stays set until the next press.
			if (!_bMovedPointer)
				_bMovedPointer = Math.abs(_pressed_x - nx)+Math.abs(_pressed_y - ny) > 10;
			return pointerDragged(nx,ny);
		}
		return false;
	}
	
	public boolean onInput(int stat)
	{
		// Key events carry no position, so -1 is passed for both coordinates.
		int nx = -1;
		int ny = -1;
		if ((defkey.POINTER_PARAM(stat) & 0x1E000000) != 0)
		{
			nx = (int)getWindowX(defkey.POINTER_X(stat));
			ny = (int)getWindowY(defkey.POINTER_Y(stat));
		}
		return onInput(stat,nx,ny);
	}
	
	/**
	 * Local coordinates; the right and bottom edges are excluded.
	 */
	public boolean inRect(float nx,float ny)
	{
		return nx >= 0 && nx < width &&
			ny >= 0 && ny < height;
	}

	public boolean isActualDragging()
	{
		return _bMovedPointer;
	}
}
