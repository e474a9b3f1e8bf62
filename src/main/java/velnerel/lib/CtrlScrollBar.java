/*
 * Tracks a scroll offset for a document larger than its page. It works either as a thin fading
 * "smart" token driven by touch drags, or as a classic bar with arrow caps and a grabbable thumb.
 * Touch input goes through hold and setScrollPosMotion, which record an anchor and a velocity.
 * Each call to getScrollPosMotion then moves the position when it is not held: it eases toward an
 * automatic target, or coasts on the decaying velocity and snaps to an interval multiple once slow
 * or out of range. Most state access is synchronized on the instance.
 */
package velnerel.lib;

import android.os.SystemClock;

public class CtrlScrollBar extends CtrlBase {
	
	private float hDocument;
	private float hPage;
	private float vH = 0f;
	private float yInterval = 0f;

	private float yAutoTobe = 0f;
	private float fAutoRate = 1f;
	private float yScrollHold;
	private long tGrabed;
	private int pyHold;
	private int _py;//last py
	private float yScrollPos;
	private float fMoved;
	private boolean bHold = false;
	private boolean bAutoMode = false;
	private boolean bVertical;
	private boolean bSmart;
	private int rgbBase;
	private int nAlpha = 0;
	/**
	 * The bar starts hidden; setScrollInfo decides whether it is shown.
	 */
	CtrlScrollBar(boolean bVert, int _rgbBase, boolean _bSmart)
	{
		bVertical = bVert;
		rgbBase = _rgbBase;
		bSmart = _bSmart;
		bVisible = false;
		bTransparent = true;
	}
	
	/**
	 * hDocument is never below the page, so the scroll range hDocument - hPage is never negative.
	 * For example, page 300 and doc 1000 give a range of 0 to 700.
	 */
	public synchronized CtrlScrollBar setScrollInfo( int page, int doc, int interval )
	{
		hPage = page;
		if ( doc <= page ){
			yScrollPos = 0;
		}
		hDocument = Math.max( doc, page );
		yInterval = interval;
		setVisible( true );
		return this;
	}
	/**
	 * The passed flag is not used: visibility is computed from the sizes alone.
	 */
	public void setVisible( boolean bVisible )
	{
		super.setVisible( hDocument > 0 && hPage < hDocument );
	}
	public void recalcLayout()
	{
		if ( parent == null ) return;

		// The bar is a 4-pixel strip in smart mode or a 13-pixel strip in classic mode, laid along
		// the parent's right or bottom edge.
		int nScrollLength = bSmart ? 4 : 13;
		if ( bVertical ){
			setBounds( parent.width-nScrollLength, 0, nScrollLength, parent.height );
		}else{
			setBounds( 0, parent.height-nScrollLength, parent.width, nScrollLength );
		}
	}

	CtrlScrollBar setScrollPos( float y )
	{ synchronized( this ){
		yScrollPos = y;
		invalidate();
		return this;
	}}

	void stop()
	{
		vH = 0f;
		fMoved = 0f;
		bAutoMode = false;
		yScrollHold = yScrollPos;
	}

	synchronized boolean isRequired(){  return hDocument > hPage; }
	/**
	 * On press this clears velocity and records the drag anchor. The return value reports whether
	 * total pointer travel stayed within 10 pixels, so a press and release with little movement
	 * can be treated as a tap.
	 */
	public synchronized boolean hold( boolean bHold , int py)
	{
		this.bHold = bHold;
		if ( bHold ){
			vH = 0f;
			fMoved = 0f;
			bAutoMode = false;
			_py = py;
			pyHold = py;
			yScrollHold = yScrollPos;
			tGrabed = SystemClock.elapsedRealtime();
		}
		doLocomotion();
		if ( !bHold )
			tGrabed = 0;
		return isHolding();
	}
	private boolean isHolding(){ return fMoved <= 10 ; }

	/**
	 * The position is the anchor plus the finger's travel in the opposite direction, so dragging
	 * up 50 pixels scrolls 50 further down. Velocity is pixels per millisecond since the anchor. A
	 * step of 3 pixels or less re-anchors, so a drag that ends slowly leaves little velocity to
	 * fling with.
	 */
	synchronized void setScrollPosMotion( int py )
	{
		long tNow = SystemClock.elapsedRealtime();
		float fMove = pyHold - py;
		bAutoMode = false;
		if ( tNow - tGrabed > 0 )
			vH = (yScrollPos - yScrollHold) / (float)(tNow - tGrabed);
		fMoved += Math.abs( py - _py );
		yScrollPos = yScrollHold + fMove;
		if ( Math.abs( py - _py ) <= 3 ){
			yScrollHold = yScrollPos; pyHold = py; tGrabed = tNow;
		}
		_py = py;
		invalidate();
	}
	
	void AutoScrollTo( float yTarget )
	{
		AutoScrollTo( yTarget, 1f );
	}
	/**
	 * Only targets strictly inside the range are snapped. For example, interval 40 and target 130
	 * give round(3.25)*40 = 120. Targets at or past the ends are only clamped to 0 to hDocument -
	 * hPage.
	 */
	void AutoScrollTo( float yTarget, float fSpeed )
	{
		bAutoMode = true;
		fAutoRate = fSpeed;
		if ( yInterval > 0 && yTarget > 0f && yTarget < hDocument - hPage )
			yTarget = Math.round( yTarget / yInterval ) * yInterval;
		yAutoTobe = yTarget;
		if ( yAutoTobe < 0f )
			yAutoTobe = 0f;
		if ( yAutoTobe > hDocument - hPage )
			yAutoTobe = hDocument - hPage;
		if ( yScrollPos != yAutoTobe )
			parentInvalidate();
	}

	private void parentInvalidate()
	{
		if ( null != parent )
			parent.invalidate();
		else
			invalidate();
	}

	/**
	 * While coasting, each call adds 30 times the per-millisecond velocity. Passing an end bounces
	 * back at rate 1.2. Once the step is no more than 1 + interval/8 (6 pixels for interval 40),
	 * velocity is cleared and the position settles on the nearest interval multiple.
	 */
	synchronized float getScrollPosMotion()
	{ 
		if ( !bHold ){
			if ( bAutoMode ){
				yScrollPos = MathExt.approach( yScrollPos, yAutoTobe, fAutoRate, 1f );
				if ( yScrollPos != yAutoTobe ){
					parentInvalidate();
				}else{
					bAutoMode = false;
				}
			}else{
				doLocomotion();
				float dy = vH * 30;
				yScrollPos += dy;
				if ( yScrollPos < 0 || yScrollPos > hDocument - hPage ){
					vH = 0;
					AutoScrollTo( yScrollPos, 1.2f );
				}else if ( Math.abs( dy ) <= 1+0.125f * yInterval ){
					vH = 0;
					if ( yInterval > 0 )
						AutoScrollTo(Math.round( yScrollPos / yInterval ) * yInterval );
					else
						AutoScrollTo( yScrollPos );
				}
			}
		}
		return yScrollPos;
	}

	synchronized boolean isMoving() { return bHold  || vH != 0 || bAutoMode; }
	/**
	 * Each doLocomotion divides velocity by this, which roughly halves it after 13 calls.
	 */
	final static float fDeaccelate = 1.054f;
	private synchronized void doLocomotion()
	{
		vH /= fDeaccelate;
		if ( vH != 0 ) parentInvalidate();
	}
	
	synchronized float getScrollPos(){ return yScrollPos; }
	public void OnPaint(Graphics g)
	{
		if ( bSmart ){
			if ( 0 != vH || GameView.IsDragging( parent ) ){
				// Alpha closes a quarter of the gap to 255 while moving (0, then 64, then 112) and
				// loses a quarter when idle. The control keeps repainting until alpha reaches
				// zero.
				nAlpha = 255 - (int)((255-nAlpha) * 0.75f);
			}else{
				nAlpha = (int)(nAlpha * 0.75f);
			}
			if ( nAlpha > 0 ){
				g.default_paint.setColor( rgbBase | (nAlpha<<24) );
				drawScrollToken( g, bVertical ? height : width );
				g.default_paint.setColor( 0xFF000000 );
				invalidate();
			}
		}else{
			g.setColor( rgbBase );
			g.fillRect( 0f, 0f, width, height );
			drawScrollBar( g, 0, 0, bVertical ? height : width );
		}
	}

	/**
	 * Token length is proportional to page/doc with a 5-pixel minimum. Overscroll past either end
	 * shortens the token instead of moving it off the strip. For example, size 300, page 300 and
	 * doc 1000 give length 90, and position 350 puts it at offset 105.
	 */
	private void drawScrollToken( Graphics g, int nScrollSize )
	{
		float hRatio, yRatio;
		hRatio = Math.min( (hPage * nScrollSize) / hDocument, (float)nScrollSize );
		if ( hRatio < 5 ) hRatio = 5;
		yRatio = ((nScrollSize - hRatio) * yScrollPos) / ( hDocument - hPage );
		if ( yRatio < 0 ){
			hRatio = Math.max( 5f, hRatio + yRatio );
			yRatio = 0;
		}
		if ( yRatio > nScrollSize - hRatio ){
			hRatio = Math.max( 5f, nScrollSize - yRatio );
			yRatio = nScrollSize - hRatio;
		}
		if ( bVertical ){
			g.fillRoundRect( 0, yRatio, width, hRatio, 2, 2 );
		}else{
			g.fillRoundRect( yRatio, 0, hRatio, height, 2, 2  );
		}
	}

	/**
	 * The track leaves room for the two 13-pixel arrow caps, and the thumb is at least 13 pixels
	 * long. The thumb's start and length are kept in yLastBar and hLastBar for hit testing in
	 * pointerPressed. When the document fits, nothing past the arrows is drawn or recorded.
	 */
	private void drawScrollBar( Graphics g, int x, int y, int nScrollSize )
	{
		float fDocMax = (hDocument - hPage);
		float fTrackSize = nScrollSize - 25;

		g.setColor( 0xC0C0C0 );
		if ( bVertical ){
			g.drawLine( x+6, y + 13, x+6, y + nScrollSize - 13 );
			drawScrollButton( g, x, y+1, 13,12, 19, false );
			drawScrollButton( g, x, y+nScrollSize-13, 13,12, 20, false );
		}else{
			g.drawLine( x + 13, y+6, x + nScrollSize - 13, y+6 );
			drawScrollButton( g, x, y, 13, 12, 21, false );
			drawScrollButton( g, x+nScrollSize-13, y, 13, 12, 22, false );
		}
		if ( fDocMax <= 0 ) return;
		float hRatio = Math.min( (hPage * fTrackSize) / hDocument, fTrackSize );
		if ( hRatio < 13 ) hRatio = 13;
		float yRatio = (int)(((fTrackSize - hRatio) * yScrollPos) / fDocMax);

		hLastBar = Math.min( hRatio, fTrackSize-yRatio );
		if ( bVertical ){
			drawScrollButton( g, x, (int)(y + yRatio + 13), 13, (int)hLastBar, 0, false );
			yLastBar = y + yRatio + 13;
		}else{
			drawScrollButton( g, (int)(x + yRatio + 13), y, (int)hLastBar, 13, 0, false );
			yLastBar = x + yRatio + 13;
		}
	}
	private float yLastBar = 0;private float hLastBar = 0;private float hHotSpot = 0;
	/**
	 * A part longer than 13 pixels is drawn as a cap, a tail clipped to its last 6 pixels and
	 * 10-pixel middle tiles. trans draws an arrow: 19 points up, 20 down, 21 left and 22 right,
	 * while 0 draws none.
	 */
	private void drawScrollButton( Graphics g, int x, int y, int w, int h, int trans, boolean bDown )
	{
		g.reserveClip();
		g.setClip( x, y, w, h );
		g.drawImage( Graphics.imgSCP, x, y, 20 );
		if ( h > 13 || w > 13 ){
			if ( bVertical ){
				g.reserveClip();
				g.setClip( x, y+h-6, 13,6 );
				g.drawImage( Graphics.imgSCP, x, y+h-13, 20 );
				g.recoverClip();
				g.reserveClip();
				g.setClip( x, y+6, 13,h-12 );
				for ( int iy = 0; iy <= h - 13; iy += 10 )
					g.drawImage( Graphics.imgSCB, x, y+6+iy, 20 );
				g.recoverClip();
			}else{
				g.reserveClip();
				g.setClip( x+w-6, y, 6, 13 );
				g.drawImage( Graphics.imgSCP, x+w-13, y, 20 );
				g.recoverClip();
				g.reserveClip();
				g.setClip( x+6, y, w-12, 13 );
				for ( int ix = 0; ix <= w - 13; ix += 10 )
					g.drawImage( Graphics.imgSCHB, x+6+ix, y, 20 );
				g.recoverClip();
			}
		}
		g.setColor( bDown ? 0x68E8F4 : 0 );
		if ( trans == 20 || trans == 19 ){
			x += (w/4); w /= 2;
			int rw = w / 2;
			y += (h - rw) / 2 ;
			int dy = rw;
			if ( trans == 20 ){
				y += (rw+1); dy = -rw;
			}
			g.drawPoly( x, y+dy, x+rw, y, x+w, y+dy );
		}
		if ( trans == 21 || trans == 22  ){
			y += (h/4); h /= 2;
			int rw = w / 2;
			x += ((w - rw) / 2)+1 ;
			if ( trans == 21 ){
				x += (rw/2)+1; rw = -rw;
			}
			g.drawPoly( x, y, x+rw, y+h/2, x, y+h );
		}
		g.recoverClip();
	}
	
	/**
	 * The hit area extends 16 pixels on either side across the bar. A press outside the thumb
	 * centres the thumb on the pointer. A press on the thumb keeps the grab offset so the thumb
	 * does not jump.
	 */
	public synchronized  boolean pointerPressed( int px, int py )
	{
		if ( bSmart )
			return false;
		if ( bVertical ){
			if ( px < -16 || px >= width + 16 || py < 0 || py > height ) return false;
		}else{
			if ( py < -16 || py >= height + 16 || px < 0 || px > width ) return false;
		}
		GameView.setDraggingAnchor( this );
		invalidate();
		if ( bVertical ){
			if ( py < yLastBar || py >= yLastBar + hLastBar ){
				hHotSpot = hLastBar / 2;
				setScrollPos(
					hDocument * ((int)(py - hHotSpot) - 13) / (height - 25)
				);
			}else{
				hHotSpot = py - yLastBar;
			}
		}else{
			if ( px < yLastBar || px >= yLastBar + hLastBar ){
				hHotSpot = hLastBar / 2;
				setScrollPos(
					hDocument * ((int)(px - hHotSpot) - 13) / (width - 25)
				);
			}else{
				hHotSpot = px - yLastBar;
			}
		}
		return true;
	}
	/**
	 * The thumb follows the pointer with the same mapping only while this bar holds the dragging
	 * anchor.
	 */
	public synchronized boolean pointerDragged( int px, int py )
	{
		if ( bSmart )
			return false;
		if ( !GameView.IsDragging( this ) ) return false;
		invalidate();
		if ( bVertical ){
			setScrollPos(
				hDocument * ((int)(py - hHotSpot) - 13) / (height - 25)
			);
		}else{
			setScrollPos(
				hDocument * ((int)(px - hHotSpot) - 13) / (width - 25)
			);
		}	
		return true;
	}
	/**
	 * Releasing clears the anchor and applies the final pointer position.
	 */
	public synchronized boolean pointerReleased( int px, int py )
	{
		if ( bSmart )
			return false;
		if ( !GameView.IsDragging( this ) ) return false;
		invalidate();
		GameView.setDraggingAnchor( null );
		if ( bVertical ){
			setScrollPos(
				hDocument * ((int)(py - hHotSpot) - 13) / (height - 25)
			);
		}else{
			setScrollPos(
				hDocument * ((int)(px - hHotSpot) - 13) / (width - 25)
			);
		}	
		return true;
	}
}
