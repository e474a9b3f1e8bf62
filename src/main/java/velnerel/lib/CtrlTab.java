/*
 * Draws a tab control: a 40-pixel header row of titled tabs above a body that shows one panel per
 * tab. Only the selected panel is attached as the control's child. selectTab swaps it in after
 * OnSelChange has checked and stored the index. _drawTab and getHotItem work out tab widths from
 * title pixel lengths in the same way, so hit testing matches what is drawn. After redrawTab, the
 * next paint captures the header background from the canvas, and later paints blit that capture.
 */
package velnerel.lib;

import android.graphics.BitmapShader;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;

public class CtrlTab extends CtrlBase {

	/**
	 * Panels in tab order; an index here matches nSelect.
	 */
	public ArrayList<CtrlBase> tabs=new ArrayList<CtrlBase>();
	public Image imgBasePattern=null;

	/**
	 * When set, the next paint captures the current header area instead of drawing it.
	 */
	boolean bOnFirstDraw=false;
	public CtrlTab(){
		rgbBase=0;
	}
	public void redrawTab(){
		if(imgBackground!=null){
			imgBackground.release();
			imgBackground=null;
		}
		bOnFirstDraw=true;
		invalidate();
	}
	@Override
	public void OnPaint(Graphics g) {
		if(bOnFirstDraw){
			// The snapshot is taken before drawTab, so it holds what lies under the tabs.
			imgBackground=Image.createImage(g, 0, 0, width, 40);
			bOnFirstDraw=false;
		}else if(imgBackground!=null){
			g.drawBitmap(imgBackground.bmp, null, new RectF(0,0,width,40), null);
		}else{
			g.setColor(0);
			g.fillRect(0, 0, width, height);
		}
		drawTab(g);
	}
	public CtrlBase addTab(String title){
		CtrlBase panel=new CtrlPopup();
		panel.bTransparent=true;
		panel.strTitle=title;
		// The panel is sized from the current width and height, so setBounds must come before
		// addTab; the body starts below the 40 px header.
		panel.setBounds(2, 45, width-4, height-50);
		tabs.add(panel);
		// The first tab added is selected automatically.
		if(child==null) selectTab(tabs.size()-1);
		return panel;
	}
	public void removeTabs(){
		tabs.clear();
		removeChildren();
	}
	public CtrlBase getTab(int nIdx){
		if(tabs.size()>nIdx) return tabs.get(nIdx);
		return null;
	}
	public synchronized CtrlBase selectTab(int nIdx){
		if(OnSelChange(nIdx)){
			// Detaches the old panel so that only the shown panel has this control as parent.
			if(child!=null) child.parent=null;
			// OnSelChange has already set nSelect; an out-of-range index, such as -1 from
			// getHotItem, returns null and changes nothing.
			child=tabs.get(nSelect);
			child.parent=this;
			invalidate();
			return child;
		}
		return null;
	}
	public boolean OnSelChange(int nIdx){
		if(nIdx>=0 && nIdx<tabs.size()){
			nSelect=nIdx;
			invalidate();
			return true;
		}
		return false;
	}
	void drawTab(Graphics g) {
		Paint pnt=new Paint(Paint.ANTI_ALIAS_FLAG);
		pnt.setStrokeWidth(g.defStroke);
		pnt.setStyle(Paint.Style.STROKE);
		pnt.setPathEffect(new CornerPathEffect(3));
		for (int i=0;i<tabs.size();i++) {
			// Unselected tabs are drawn first, so the selected outline, which joins the body
			// frame, lies over them.
			if(i!=nSelect) _drawTab(g,i,pnt);
		}
		_drawTab(g, nSelect,pnt);
	}
	public int getHotItem(int x,int y){
		float px=0;
		if(inRect(x,y)){
			if(y>40) return -1;
			for (int i=0;i<tabs.size();i++) {
				CtrlBase tab=tabs.get(i);
				// Each tab is 10 px wider than its title, plus a 5 px gap counted as part of the
				// tab on its left: titles 40 and 60 px wide give tabs at 0..55 and 55..130.
				float wTab=10+GameView.mGameCanvas.getStringPixelLength(tab.strTitle);
				if(x>=px && x<px+wTab+5) return i;
				px+=wTab+5;
			}
		}
		return -1;
	}
	void _drawTab(Graphics g,int index,Paint pnt) {
		int rgb;
		float px=0;
		Path path=new Path();
		int inflate=1;
		if(imgBasePattern!=null) {
			// With a pattern, the selected text is white (-1) and the others are opaque black;
			// otherwise two orange shades are used.
			rgb=index==nSelect ? -1:-0x1000000;
			inflate=2;
		}else rgb=0xff000000|(index==nSelect ? 0xff942b:0xa04f00);
		for (int i=0;i<tabs.size();i++) {
			CtrlBase tab=tabs.get(i);
			float wTab=10+g.getStringPixelLength(tab.strTitle);
			if(i!=index){
				px+=wTab+5;
				continue;
			}

			// connect horizon line
			path.reset();
			// Path y is relative to the header bottom at 0. The selected tab draws the baseline
			// from the left edge to itself; unselected tabs start just off the baseline, so no
			// baseline joins them.
			if(i==nSelect) path.lineTo(px, 0);
			else path.moveTo(px,i==0?1:-1);
			// Tab tops are 28 above the baseline, which is y=12 after the offset.
			path.lineTo(px,-28);//top
			float cx=px+wTab/2;//center
			float x2=px+wTab;//right top
			path.lineTo(x2,-28);
			path.lineTo(x2,(i==nSelect)? 0:2);

			px=x2+5;
			if(i==nSelect) {
				// connect rect
				path.lineTo(width-inflate*2, 0);
				path.lineTo(width-inflate*2, height-40-inflate);
				path.lineTo(0, height-40-inflate);
				path.close();
			}

			// Moves the baseline down to y=40 and right by inflate.
			path.offset(inflate, 40);
			if(imgBasePattern!=null) {
				// With a pattern, the outline is drawn in grey, then in black shifted 1 px, and
				// the pattern is then filled half a pixel back inside it.
				pnt.setColor(0xffA0A0A0);
				g.drawPath(path, pnt);
				path.offset(1, 1);
				pnt.setColor(-0x1000000);
				g.drawPath(path, pnt);

				path.offset(-.5f,-.5f);
				clear(g, imgBasePattern,path);

			} else{
				pnt.setColor(rgb);
				g.drawPath(path, pnt);
			}
			

			g.setFontColor(rgb,Graphics.FNTBG_SCAR);
			g.drawString(tab.strTitle, cx+2, 25, 3);
			// The panel's nSelect is used as a badge. A positive value draws a circle 5 px inside
			// the tab's right edge showing the count, or "!" for 10 and up; a negative value draws
			// "*".
			if(tab.nSelect>0){
				g.setColor(0xffffff);
				float x=px-10;
				g.drawArc(x, 10, 8);
				g.setColor(0xea4c06);
				g.fillArc(x, 10, 8.2f);
				g.setFontColor(0xffffff, Graphics.FNTBG_TRANSPARENT);
				g.drawString(tab.nSelect<10? Integer.toString(tab.nSelect):"!", x, 10, 3);
			}
			if(tab.nSelect<0){
				g.setFontColor(0xffffff, Graphics.FNTBG_FLOAT);
				g.drawString("*", cx-16, 16, 3);
				g.setFontColor(0xffffff, Graphics.FNTBG_TRANSPARENT);
			}

		}
	}
	static void clear(Graphics g,Image img,Rect r){
		Paint paint= new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(new BitmapShader(img.bmp, Shader.TileMode.REPEAT,Shader.TileMode.REPEAT));
		// The rect is divided by the screen ratio and the canvas is scaled back, so the area stays
		// the same but the tiled bitmap is scaled by rX and rY. The caller's Rect is changed, and
		// the integer division truncates.
		r.left/=g.rX;
		r.top/=g.rY;
		r.right/=g.rX;
		r.bottom/=g.rY;
		
		g.save();
		g.scale( g.rX, g.rY);
		g.drawRect(r, paint);
		
		paint.setShader(null);
	g.restore();
	}
	static void clear(Graphics g,Image img,Path path){
		Paint paint= new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(new BitmapShader(img.bmp, Shader.TileMode.REPEAT,Shader.TileMode.REPEAT));
		Matrix mtx=new Matrix();
		// Works like the Rect version; the corner radius is also divided, so after scaling it
		// matches the 3 px stroke. The caller's path is transformed in place.
		mtx.postScale(1/g.rX, 1 /g.rY);
		path.transform(mtx);
		g.save();
		g.scale( g.rX, g.rY);
		paint.setPathEffect(new CornerPathEffect(3/g.rY));
		g.drawPath(path, paint);
		paint.setShader(null);
		paint.setPathEffect(null);
		g.restore();
	}

	@Override protected boolean pointerPressed(int x, int y) {
		if(inRect(x,y)){
			// Any press inside the control is consumed, but the selection changes only on a header
			// hit.
			selectTab(getHotItem(x, y));
			return true;
		}
		return false;
	}

}
