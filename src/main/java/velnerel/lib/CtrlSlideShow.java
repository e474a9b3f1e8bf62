/*
 * Lays out the objects as pages on a horizontal strip, with page centres dPage apart, and paints
 * them as a 3D carousel. The page nearest the centre is drawn flat and becomes selected. Its
 * neighbours are turned into trapezoids by rotateH, with the turn limited to fMaxAngle. A scroll
 * bar child holds the strip position: drags move it, and a release snaps it to a page. When
 * caching is on, recalcLayout renders each page once at half resolution into a bitmap that draw
 * reuses for pages that are not selected. setPageSize must run before the first paint, because it
 * creates the point arrays that draw maps between.
 */
package velnerel.lib;

import android.graphics.Canvas;
import android.graphics.Matrix;

import java.util.ArrayList;

// 3d slideshow
public abstract class CtrlSlideShow<E> extends CtrlBase {

	CtrlScrollBar hScroll;
	private int wPage, hPage;// size of page
	public float fMaxAngle=1.0471983f;// about 60 degrees
	public ArrayList<E> objs= new ArrayList<E>();
	/**
	 * Distance in scroll units between the centres of neighbouring pages, so scroll position
	 * p*dPage centres page p.
	 */
	int dPage=25;
	/**
	 * Holds one bitmap per entry of objs, at the same index, and is filled only when caching is
	 * on.
	 */
	private ArrayList<Image> cache= new ArrayList<Image>();

	/**
	 * releaseCache clears this flag, so the next paint rebuilds the cache and the scroll range.
	 */
	public boolean bRecalced=false;

	public CtrlSlideShow(boolean bImageCaching) {
		hScroll=new CtrlScrollBar(false, 0xff942b,true);
		addChild(hScroll);
		this.bImageCaching=bImageCaching;
	}

	@Override
	public CtrlBase setBounds(int x, int y, int w, int h) {
		// By default a page is a fifth of the width and half the height; unlike setPageSize, this
		// leaves dPage, hSkew and the point arrays unchanged.
		wPage=w/5;
		hPage=h/2;
		super.setBounds(x, y, w, h);
		return this;
	}

	public void setPageSize(int w, int h) {
		this.wPage = w;
		this.hPage = h;
		// hSkew limits how far a turned page tilts vertically; dPage puts page centres half a page
		// apart, so neighbouring pages overlap.
		hSkew = w / 10;
		dPage = w / 2;
		// srcPts holds the corners of the unturned page, and rotateH overwrites the first eight
		// values of dstPts on every draw.
		srcPts = new float[]{0, 0, w,0, w,h, 0,h};
		dstPts = new float[]{0, 0, w,0, w,h, 0,h ,0, 0};
	}
	public void releaseCache(){
		for(Image img:cache){
			// recycle frees the bitmap memory, so cached images are unusable after this.
			img.bmp.recycle();
		}
		cache.clear();
		bRecalced=false;
	}
	boolean bImageCaching;
	@Override
	public void recalcLayout() {
		if(!bRecalced && bImageCaching){
			releaseCache();
			for (int i = 0; i < objs.size(); i++) {
				// The bitmap is half size but reports full size, and the graphics are scaled by
				// 0.5, so paintCell draws in full page coordinates at half resolution.
				Image img=Image.createImage(Math.round(wPage*.5f),Math.round(hPage*.5f));
				img.forceSize(wPage, hPage);
				img.bmp.eraseColor(0);
				Graphics g=img.getGraphics();
				g.scale2Screen(0.5f, 0.5f);
				paintCell(g, objs.get(i), wPage, hPage);
				cache.add(img);
			}
		}
		// The range grows by one dPage step for each object after the first.
		hScroll.setScrollInfo(width, width+dPage*(objs.size()-1), 0);
		// Centres the selected page.
		hScroll.setScrollPos(nSelect*dPage);
		invalidate();
		bRecalced=true;
		super.recalcLayout();
	}

	void scroll2Select() {
		hScroll.AutoScrollTo(nSelect * dPage, 1);
	}

	float hSkew;
	private float[] srcPts,dstPts;
	private Matrix mMatrix= new Matrix();

	boolean recalcMetric(int i) {
		float f= hScroll.getScrollPos() -i*dPage;
		// f is page i's offset from the centre. Pages within half a dPage of the centre stay flat.
		// Between half a dPage and a full dPage, the offset is stretched back to 0..dPage. With
		// dPage 100: f=40 gives 0; f=75 gives 50 and angle 0.5*fMaxAngle; f=150 gives
		// 1.5*fMaxAngle, which is clamped.
		if(Math.abs(f) < dPage/2 ) f=0;
		else if(Math.abs(f)< dPage ) 
			f = (f > 0 ? f-dPage/2 : f+dPage/2 )*2;

		float angle = f/dPage *fMaxAngle;
		if(angle>fMaxAngle) angle=fMaxAngle;
		if(angle<-fMaxAngle) angle =-fMaxAngle;
		
		rotateH(angle);
		// True only for the flat page, which draw then makes the selection.
		return f==0;
	}

	void rotateH(float angle) {
		// The half-width shrinks with the cosine of the angle, and the vertical skew grows with
		// its sine.
		double nX=wPage/2*Math.cos(angle);
		float H=(float) (hSkew*Math.sin(angle));

		// The far edge shrinks as the skew grows, and dX shrinks by the same ratio: hPage 200 with
		// |H| 25 gives 200/250*200=160. At angle 0, dX is wPage/2, H is 0 and fSize is hPage,
		// which gives a flat rectangle centred on x=0.
		float fSize=hPage/(hPage+Math.abs(H)*2)*hPage;
		float dX=(float) (nX*fSize/hPage);

		dstPts[0]=-dX;
		dstPts[2]= dX;
		dstPts[4]= dX;
		dstPts[6]=-dX;
		// When H is zero or positive, the right edge is the far one: its top moves down by 2H and
		// its bottom up to fSize. A negative H mirrors this on the left edge.
		if(H>=0){
			dstPts[1] =0;
			dstPts[3] = H*2;
			dstPts[5] = fSize;
			dstPts[7] = hPage;
		} else {
			dstPts[1] =-H*2;
			dstPts[3] = 0;
			dstPts[5] = hPage;
			dstPts[7] = fSize;
		}
	}

	@Override
	public void OnPaint(Graphics g) {
		if(!bRecalced)recalcLayout();
		float sPos=hScroll.getScrollPosMotion();
		if(!bTransparent && !restoreBackground(g)){
			g.setColor(0);
			g.fillRect(0, 0, width, height);
		}
		// Paints in back-to-front order. Pages right of centre go from the far right inwards. The
		// second loop then goes from the far left up to and including the centre page, so the
		// centre page ends up on top. Start indices are bounded by half the width.
		for (int idx = (int) Math.min((sPos+width/2)/dPage+1, objs.size()-1); idx >=0 ; idx--) {
			float diff= idx * dPage -sPos;
			if( diff > dPage/2)	{
				draw(g, idx,sPos);
			}else break;
		}
		for (int idx =(int) Math.max((sPos-width/2)/dPage, 0) ; idx < objs.size(); idx++) {
			float diff = (sPos- idx * dPage);
			if(diff  >=-dPage/2) draw(g, idx,sPos);
			else break;
		}
	}

	private void draw(Graphics g, int i, float dSel) {
		g.save();
		// Moves the origin to the page's centre on screen, 2 px down, because the x values in
		// dstPts are centred on 0.
		g.translate(i*dPage-dSel+width/2, 2);
		// The selection follows whichever page comes out flat while scrolling.
		if(recalcMetric(i))nSelect=i;

		mMatrix.setPolyToPoly(srcPts,0, dstPts,0,4);
		g.concat(mMatrix);

		// Skips pages whose mapped bounds are entirely off the canvas. The selected page is always
		// painted live and overlaid, while the others use their cached bitmap when one exists.
		if (!g.quickReject(0, 0, wPage, hPage, Canvas.EdgeType.AA)){
			// draw body
			if(cache.size()>i && cache.get(i)!=null && nSelect!=i){
				g.drawImage(cache.get(i),0,0,20);
			}else paintCell(g, objs.get(i),wPage, hPage);
					
			if(nSelect==i) paintSelectedForeground(g,objs.get(i),wPage, hPage);
		}
		g.restore();
	}
	
	@Override public boolean pointerPressed(int x, int y) {
		if(inRect(x, y)){
			hScroll.hold(true, x);
			GameView.setDraggingAnchor(this);
			invalidate();
			return true;
		}
		return false;
	}
	@Override public boolean pointerDragged(int x, int y) {
		if(GameView.IsDragging(this)){
			hScroll.setScrollPosMotion(x);
			invalidate();
			return true;
		}
		return false;
	}
	@Override public boolean pointerReleased(int x, int y) {
		if(GameView.IsDragging(this)){
			GameView.setDraggingAnchor(null);
			if(hScroll.hold(false,x)){
				// Maps the release x, measured from the centre at width/2, to the page under the
				// finger. Width 800, dPage 100, scroll 300, x 600 gives page 5, which scrolls to
				// 500.
				int col=Math.round((x-width/2+hScroll.getScrollPos()) / dPage);
				hScroll.AutoScrollTo(col*dPage, 0.35f);
			}
			invalidate();
			return true;
		}
		return false;
	}

	/**
	 * paintCell draws one object into a page of the given size at the origin;
	 * paintSelectedForeground adds an overlay to the centred page only.
	 */
	public abstract void paintCell(Graphics g,E data,int width,int height);
	public abstract void paintSelectedForeground(Graphics g, E data,int width,int height);
}
