/*
 * Extends an Android Canvas over a Bitmap with anchored image and text drawing, shape helpers,
 * color blending and time-driven color animations. Drawing state lives in shared Paint objects:
 * default_paint fills, line_paint strokes, copy_paint draws bitmaps, fnt_paint draws plain text
 * and sfx_paint draws the styled text that the font background value selects. scale2Screen scales
 * the canvas and stores the inverse factors rX, rY and their ratio rxAdjust, which image drawing,
 * text offsets and width measuring then use. setColor and setAlpha change several paints at once,
 * so later calls inherit that color and alpha. A set of static images shared by all instances is
 * loaded by the first constructor.
 */
package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextPaint;

public class Graphics extends Canvas {
	/**
	 * Anchor flags combined with |. The drawing methods test RIGHT before HCENTER and BOTTOM
	 * before VCENTER, so RIGHT|HCENTER acts as RIGHT. With no horizontal or vertical flag, the
	 * point is the left or top edge.
	 */
	public final static int BASELINE = 64;
	public final static int BOTTOM = 32;
	public final static int LEFT_TOP = 16 | 4;
	public final static int RIGHT = 8;
	public final static int LEFT = 4;
	public final static int TOP = 16;
	public final static int HCENTER = 1;
	public final static int VCENTER = 2;
	public final static int CENTER = 1 | 2;
	public final static int MEASURE = 128;
	
	public Bitmap _bmp;
	public Paint default_paint = null;
	public Paint sfx_paint = null;
	public Paint copy_paint, fnt_paint, line_paint;
	public float  defStroke = 1;
	/**
	 * Inverse of the scale given to scale2Screen. It is 1 until then, so one unit in rX or rY is
	 * one device pixel after scaling.
	 */
	public float rX = 1.0f;
    public float rY = 1.0f;
    /**
     * rX/rY. It stays 0 until scale2Screen runs, so the pixel-length methods return 0 before that
     * call.
     */
    public float rxAdjust;
    /**
     * The alpha from setAlpha shifted into the top byte, e.g. setAlpha(0x80) stores 0x80000000.
     * The FLOAT text style uses it for the shadow color and the fill alpha.
     */
    int alpha = 0xff000000;
    
    /**
     * SRC_ATOP lays the half-transparent red only over pixels the image already covers.
     */
    PorterDuffColorFilter redFilter = 
    	    new PorterDuffColorFilter(0x80ff0000, PorterDuff.Mode.SRC_ATOP);
	/**
	 * The paints are built before loadFontInfo runs, because it measures with fnt_paint. The
	 * static images load only while imgIconBG is null, so later instances reuse them.
	 */
	public Graphics(Bitmap b){
		super(b);
		_bmp = b; 
		
		default_paint =  new Paint(Paint.ANTI_ALIAS_FLAG);
		
		    default_paint.setStyle(Paint.Style.FILL);
		    
		    fnt_paint = new TextPaint(Paint.ANTI_ALIAS_FLAG );
			fnt_paint.setStyle(Paint.Style.FILL);
			fnt_paint.setSubpixelText(true);
			fnt_paint.setLinearText(true);
			fnt_paint.setTextSize(defkey.FONT_SIZE);
			fnt_paint.setStrokeWidth(defStroke);
			
			sfx_paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			sfx_paint.setSubpixelText(true);
			sfx_paint.setLinearText(true);
			sfx_paint.setStyle(Paint.Style.FILL);
			sfx_paint.setTextSize(defkey.FONT_SIZE);
			
			line_paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
			line_paint.setStrokeWidth(defStroke);
			line_paint.setStyle(Paint.Style.STROKE);
			
			copy_paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
			
			if( imgIconBG == null ){
				LoadCommonImages();
			}

			loadFontInfo();
	}

    /**
     * One MSR object reads both chunk files in turn, and each file is closed before the next is
     * opened. Images are fetched by chunk index.
     */
    public static void LoadCommonImages() {
        MSR chunkMovieSource = new MSR();
        chunkMovieSource.openChunkFile("iconCmd");
        Graphics.imgIconBG = chunkMovieSource.loadChunkImage(8);
        Graphics.imgButtonBG = chunkMovieSource.loadChunkImage(9);
        Graphics.imgSmallClose = chunkMovieSource.loadChunkImage(10);
        Graphics.imgReload = chunkMovieSource.loadChunkImage(14);
        chunkMovieSource.closeChunkFile();
        chunkMovieSource.openChunkFile("imgCommon");
        Graphics.imgSCP = chunkMovieSource.loadChunkImage(9);
        Graphics.imgSCB = chunkMovieSource.loadChunkImage(10);
        Graphics.imgSCHB = chunkMovieSource.loadChunkImage(11);
        Graphics.imgClose = chunkMovieSource.loadChunkImage(12);
        chunkMovieSource.closeChunkFile();
    }
	
	/**
	 * Keeps _bmp pointing at the same bitmap the canvas now draws into.
	 */
	public void setBitmap(Bitmap b){
		_bmp = b;
		super.setBitmap(b);
	}
	

	/**
	 * Pops all saved clip states and gives every paint full alpha. Color filters, blur and colors
	 * stay as they were.
	 */
	public void reset(){
		resetClip();
		
		setAlpha(255);
	}

	public Image getImage(int x, int y, int w, int h){
		return Image.createImage( this, x, y, w, h );
	}
	

	
	/**
	 * Example: rx = 2, ry = 1.5 gives rX = 0.5, rY ≈ 0.667 and rxAdjust = 0.75. Canvas.scale
	 * multiplies the current matrix, so repeated calls compound.
	 */
	public void	scale2Screen( float rx, float ry){
		scale(rx,ry);
		
		rX = 1.0f/rx;
		rY = 1.0f/ry;
		rxAdjust = rX/rY;
		line_paint.setStrokeWidth(defStroke);

	}
	
	/**
	 * ORs in default_paint's current alpha, so an earlier setAlpha survives color changes. c
	 * should carry no alpha bits, because they would be ORed rather than replaced.
	 */
	public void setColor( int c ){
		c |= (default_paint.getAlpha()<<24);
        default_paint.setColor(c);
        line_paint.setColor(c);
	}
	/**
	 * fnt_paint gets the new alpha here, and setFontFgColor later reads default_paint's alpha to
	 * keep the two in step.
	 */
	public  void setAlpha(int alpha) {
		default_paint.setAlpha(alpha);
		copy_paint.setAlpha(alpha);
		line_paint.setAlpha(alpha);
		
		fnt_paint.setAlpha(alpha);
		sfx_paint.setAlpha(alpha);
		this.alpha = (alpha<<24);
	}
	
	/**
	 * right and bottom are a width and a height, added to left and top. INTERSECT can only shrink
	 * the clip, so enlarging it needs recoverClip or resetClip first.
	 */
	public void setClip( float left, float top, float right, float bottom){
		 this.clipRect(left, top, left + right, top + bottom, Region.Op.INTERSECT);
	}
	public void resetClip(){
		// pops every saved state until restore() throws
		try{
			while(true ){
				restore();
			}
			
		}catch(Exception e){}
		
	}
	
	/**
	 * Each call needs one matching recoverClip. recoverClip discards the exception from a restore
	 * with nothing saved.
	 */
	public void reserveClip(){
		save();
	}
	public void recoverClip(){
		try{
			restore();
		}catch(Exception e){;};
	}

	/**
	 * The int overload takes a width and height. Float arguments reach Canvas.clipRect, which
	 * takes right and bottom instead.
	 */
	public boolean clipRect(int left, int top, int width, int height){
		return super.clipRect(left,top, left + width, top + height);
	}
	
	public void setRedImageColorFilter(){
		copy_paint.setColorFilter(redFilter);
	}
	public void setImageColorFilter(int clr){
		// A new filter is built per call, and it stays on copy_paint for every later image until
		// resetImageColorFilter runs.
		copy_paint.setColorFilter( new PorterDuffColorFilter(clr, PorterDuff.Mode.SRC_ATOP));
	}

	public void resetImageColorFilter(){
		copy_paint.setColorFilter(null);
	}
	
	
	public void setBlurDrawFilter( float val){
		// Only default_paint gets the mask filter, so fills and shadows blur but images drawn
		// through copy_paint do not.
		BlurMaskFilter bmf = new BlurMaskFilter(val, BlurMaskFilter.Blur.NORMAL);
		default_paint.setMaskFilter(bmf);
	}
	
	/*@@범위를 넘지 않게 한다.*/
	public void setInnerBlurDrawFilter( float val){
		BlurMaskFilter bmf = new BlurMaskFilter(val, BlurMaskFilter.Blur.INNER);
		default_paint.setMaskFilter(bmf);
	}
	public void resetBlurFilter(){
		default_paint.setMaskFilter(null);
	}

	/*@@창뒤의 그림자*/
    RectF rcParam = new RectF();
	/**
	 * Draws img over a blurred black copy of its alpha. The shadow's x offset uses |depth| and its
	 * y offset the signed depth, so a negative depth moves it right and up. Example: depth 8 gives
	 * blur 2, alpha 0xa0/1.4 = 114, and a shift of 8 right and 8 down. Unlike drawImage, this
	 * works in the current scaled coordinates.
	 */
	public void drawShadow( Image  img, float dx, float dy, float depth, int align){
		int orgcolor = default_paint.getColor();
		float w = img.width, h = img.height; 
	      
	    if((align&RIGHT) == RIGHT)
	    	dx -= w;
	    else if((align&HCENTER) == HCENTER) 
	    		dx -= w/2.0f;

	    if((align&BOTTOM) == BOTTOM)
	    	dy -= h;
	    else if((align&VCENTER) == VCENTER)
	    	dy -= h/2.0f;

	    
	    if( depth != 0 ){
	    	float ddx = Math.abs(depth);
		    setBlurDrawFilter(0.25f*ddx);
		    
		    default_paint.setARGB((int) (0xa0/(1.0f + 0.05f*ddx)) , 0, 0, 0);
	    	rcParam.set(dx+ddx, dy+depth, dx+w+ddx, dy+h+depth);
	    	
	    	drawBitmap(img.extractAlpha() , null, rcParam, default_paint);
	    }
	    
	    rcParam.set(dx, dy, w+dx, h+dy);
	    drawBitmap(img.bmp, null, rcParam, copy_paint);
	    
	    resetBlurFilter();
	    // Restoring the color also restores the alpha that setARGB replaced.
	    default_paint.setColor(orgcolor);
	}

	
	/**
	 * Scaling by rX, rY cancels the scale2Screen factor, and position and size are divided by the
	 * same factors. Example: rx = 2 (rX = 0.5) turns x = 10 and width 20 into 20 and 40 device
	 * pixels. The closing scale restores the previous matrix.
	 */
	public void drawImage( Image  img, float x, float y, int align){
		 super.scale(rX, rY);
		 
	      float dx = x/rX, dy = y/rY, w = ((img.width)/rX), h = (img.height/rY);
	      
	      if((align&RIGHT) == RIGHT){
	    	  dx = dx- w;
	      }else if((align&HCENTER) == HCENTER) 
	    		dx = dx- w/2;
	      

	      if((align&BOTTOM) == BOTTOM)
	    	  dy = dy-h;
	      else if((align&VCENTER) == VCENTER )
	    	  dy = dy-h/2;

	      rcParam.set(dx, dy, w+dx, h+dy);
	      drawBitmap(img.bmp, null, rcParam, copy_paint);
	      
	      super.scale(1/rX, 1/rY );
		}

	/**
	 * Same mapping as drawImage with the size multiplied by r. It returns img.width*r in the
	 * caller's units, unaffected by rX.
	 */
	public float drawImageR( Image  img,  float x, float y, float r, int align){

		 super.scale(rX, rY);
		 
	      float dx = x/rX, dy = y/rY, w = r*(img.width/rX), h = r*(img.height/rY);
	      
	      if((align&RIGHT) == RIGHT){
	    	  dx = dx- w;
	      }else if((align&HCENTER) == HCENTER) 
	    		dx = dx- w/2;
	      

	      if((align&BOTTOM) == BOTTOM)
	    	  dy = dy-h;
	      else if((align&VCENTER) == VCENTER )
	    	  dy = dy-h/2;

	      rcParam.set(dx, dy, w+dx, h+dy);
	      drawBitmap(img.bmp, null, rcParam, copy_paint);
	      
	      super.scale(1/rX, 1/rY );
	      
	      return img.width*r;
	      
		}

	public void drawClippedImageAt(Image img, int x, int y, int left, int top, int w, int h){
		// Copies the w×h source region at (left, top) to (x, y) at the same size. Two rectangles
		// are allocated per call.
		drawBitmap(img.bmp, new Rect(left, top, left+w,top+h) , new RectF(x, y, x+w,y+h), copy_paint);
	}

	/*@@폰트정보 얻기*/
	/*@@글자크기 세트*/

	public static final int FNTBG_TRANSPARENT= -1;
	/**
	 * Negative font background values select a drawString effect style. Any other value falls
	 * through to plain fnt_paint drawing.
	 */
	public static final int FNTBG_DECOSTYLE = -2;
	public static final int FNTBG_DISABLED = -3;
	public static final int FNTBG_SCAR = -4;
	public static final int FNTBG_BOLD = -5;
	public static final int FNTBG_DEEPSCAR = -6;
	public static final int FNTBG_FLOAT = -7;
	public static final int FNTBG_WHITESCAR = -8;
	/**
	 * Re-measures the cached metrics that drawString's alignment and the width fields use.
	 */
	public void setFontSize(float size) {
		fnt_paint.setTextSize( size);  
		sfx_paint.setTextSize(size);
		loadFontInfo();
	}
	public float getFontSize() {
		return fnt_paint.getTextSize();
	}
	public void setFontColor(int f, int b) {
		this.setFontFgColor(f);
		this.setFontBgColor(b);
	}
	/**
	 * Holds only RGB bits; alpha is added when the paint color is set.
	 */
	private int nfntColor = 0xffffff;
	private int nfntBgColor = FNTBG_TRANSPARENT;
	public int getFontFgColor() {
		return nfntColor;
	}
	public void setFontFgColor(int nfntColor) {
		// Takes default_paint's alpha at the time of this call.
		fnt_paint.setColor(( default_paint.getAlpha()<<24 ) | nfntColor);
		this.nfntColor = nfntColor;
	}
	public int getFontBgColor() {
		return nfntBgColor;
	}
	public void setFontBgColor(int nfntBgColor) {
		// Only stored; drawString reads it on each call to pick the style.
		this.nfntBgColor = nfntBgColor;
	}
	public int HANFONT_WIDTH = 11;
	public int ENGFONT_WIDTH = 6;
	public int FNT_HEIGHT;
	public int FNT_ASCENT;
	public void loadFontInfo(){
		// Widths are averages over ten sample characters, truncated to int. ascent() is negative,
		// so FNT_HEIGHT is descent minus ascent and FNT_ASCENT stays negative.
		HANFONT_WIDTH = (int) fnt_paint.measureText("가나다라마바사아자차")/10 ; 

		FNT_HEIGHT = (int) (-fnt_paint.ascent() + fnt_paint.descent());
		FNT_ASCENT = (int) fnt_paint.ascent();
		ENGFONT_WIDTH = (int) fnt_paint.measureText("ABCDEFGHIJ") / 10;
		
	}
	/**
	 * One-character buffer shared between calls so measuring a char allocates nothing.
	 */
	char _szChar[] = new char[1];
	public float getCharPixelLength(char ch) {
		_szChar[0] = ch;
		return fnt_paint.measureText( _szChar, 0, 1)*rxAdjust;
	}
	
	public float getStringPixelLength(String s) {
		return fnt_paint.measureText(s)*rxAdjust;
	}
	public void drawChar(char ch, int x, int y, int align) {
	    drawString(""+ch, x, y, align);
	}
	RectF rc = new RectF();
	int phase = 0;
	/**
	 * Subtracting the negative FNT_ASCENT turns y from the text's top into its baseline. Example:
	 * ascent -12 and descent 4 give FNT_HEIGHT 16, so y = 100 with BOTTOM yields baseline 112 - 16
	 * = 96. Only align exactly LEFT_TOP skips measuring; it returns 0, and other anchors return
	 * the unscaled measured width.
	 */
	public float drawString(String s, float x, float y, int align) {
		float l = 0;
		if ((s == null) || (s.length() == 0)) {
			return 0.0f;
		}
		y -= FNT_ASCENT;
		if (align != LEFT_TOP) {
			l = fnt_paint.measureText(s);
			if ((align & RIGHT) == RIGHT) {
				x -= l;
			} else if ((align & HCENTER) == HCENTER) {
				x -= l / 2; 
			}
			if ((align & BOTTOM) == BOTTOM) {
					y -= FNT_HEIGHT;	
			} else if ((align & VCENTER) == VCENTER) {
				y -= FNT_HEIGHT / 2;
			}
		}
		// sfx_paint is shared, so each case sets the
		// style, stroke and effects it relies on. WHITESCAR turns fake bold back off and FLOAT
		// clears its shadow before leaving.
		switch (nfntBgColor) {
		case FNTBG_WHITESCAR:
			// A light, bold, stroked pass goes under the normal fill, which widens the outline
			// around each glyph.
			sfx_paint.setStrokeWidth(1);
			sfx_paint.setStyle( Paint.Style.FILL_AND_STROKE );
			sfx_paint.setColor(0xA0FFFFFF);
			sfx_paint.setFakeBoldText(true);
			drawText(s, x, y, sfx_paint);
			
			sfx_paint.setStrokeWidth(1);
			sfx_paint.setFakeBoldText(false);
			
			sfx_paint.setStyle( Paint.Style.FILL );
			sfx_paint.setColor(0XFF000000|nfntColor);
			drawText(s, x, y, sfx_paint);
		break;
		case FNTBG_FLOAT:
			sfx_paint.setStrokeWidth(1);
			sfx_paint.setStyle( Paint.Style.FILL );
			sfx_paint.setShadowLayer(2, 2, 2, alpha);
			// Both the shadow and the fill use the alpha cached by setAlpha.
			sfx_paint.setColor(nfntColor|alpha);
			drawText(s, x, y, sfx_paint);
			sfx_paint.clearShadowLayer();
		break;
		case FNTBG_DEEPSCAR:
			sfx_paint.setStrokeWidth(1);
			sfx_paint.setStyle(Paint.Style.FILL_AND_STROKE );
			sfx_paint.setColor(0x50FFFFFF);
			// A stroked light copy is drawn one device pixel down-right and a dark copy one pixel
			// up-left, with the fill on top.
			drawText(s, x + rX, y + rY, sfx_paint);
			sfx_paint.setColor(0xA0000000);
			drawText(s, x - rX, y - rY, sfx_paint);
			
			sfx_paint.setStyle( Paint.Style.FILL );
			sfx_paint.setColor(0XFF000000 | nfntColor );
			drawText(s, x, y, sfx_paint);
		break;
		case FNTBG_BOLD:
			sfx_paint.setStrokeWidth(1);
			sfx_paint.setStyle(Paint.Style.FILL_AND_STROKE);
			sfx_paint.setColor(0XFF000000 | nfntColor );
			drawText(s, x, y, sfx_paint);
		break;
		case FNTBG_SCAR:
			sfx_paint.setStrokeWidth(1);
			sfx_paint.setStyle(Paint.Style.FILL );
			sfx_paint.setColor(0x50FFFFFF);
			// The same offsets as DEEPSCAR, but the offset copies are filled only.
			drawText(s, x + rX, y + rY, sfx_paint);
			sfx_paint.setColor(0xA0000000);
			drawText(s, x - rX, y - rY, sfx_paint);
			sfx_paint.setColor(0XFF000000 | nfntColor );
			drawText(s, x, y, sfx_paint);
		break;
		case FNTBG_DISABLED:
			// Keeps whatever style an earlier case left on sfx_paint. Gray text sits over a light
			// copy one device pixel lower; nfntColor is not used.
			sfx_paint.setStrokeWidth(0);
			sfx_paint.setColor(0x50FFFFFF);
			drawText(s, x, y + rY, sfx_paint);
			sfx_paint.setColor(0x80404040);
			drawText(s, x, y, sfx_paint);
		break;
		case FNTBG_DECOSTYLE:
			// Stroked black at sfx_paint's current alpha under the normal fnt_paint text, giving
			// an outline.
			sfx_paint.setColor(sfx_paint.getAlpha() << 24);
			sfx_paint.setStrokeWidth(1);
			sfx_paint.setStyle(Paint.Style.FILL_AND_STROKE);
			drawText(s, x, y, sfx_paint);
			drawText(s, x, y, fnt_paint);
		break;
		case FNTBG_TRANSPARENT:
		default:
			drawText(s, x, y, fnt_paint);
		}
		return l;
	}
	public void clear(int color) {
		// Alpha is forced opaque, so the fill covers the whole current clip.
		drawColor( color|(0xff000000));
	}
	
	 /**
	  * w and h are sizes, unlike in Canvas.drawRect.
	  */
	 public void drawRect(int x, int y, int w, int h) {
		drawRect(x,y,x+w,y+h, line_paint);
	}
	public void fillRect(float x, float y, float w, float h) {
		drawRect(x, y, x + w,  y + h, default_paint);
	}
	
	/**
	 * Circle outline of radius r centred on (x, y).
	 */
	public void drawArc(float x, float y, float r) {
		rc.set(x - r, y - r, x + r, y + r);
		drawArc(rc, 0, 360,true, line_paint);
	}
	
	/**
	 * Takes the bounding box from its corner and size. start and arc are degrees, measured
	 * clockwise from the positive x axis.
	 */
	public void drawArc(float x, float y, float w, float h, int start, int arc) {
		rc.set(x, y, x + w, y + h);
		this.drawArc(rc, start, arc,true, line_paint);
	}
	
	public void fillArc(float x, float y, float w, float h, int start, int arc) {
		rc.set(x, y, x + w, y + h);
		this.drawArc(rc, start, arc,true, default_paint);
	}
	
	public void fillArc(float x, float y, float r) {
		rc.set(x-r, y-r, x+r, y+r);
		this.drawArc(rc, 0, 360,true, default_paint);
	}
	
	/**
	 * Unlike fillArc, (x, y) is the centre and w, h are half-sizes.
	 */
	public void fillArcA(float x, float y, float w, float h, int start, int arc) {
		rc.set(x-w, y-h, x+w, y+h);
		this.drawArc(rc, start, arc,true, default_paint);
		
	}
	
	public void drawPoly(int x1, int y1, int x2, int y2,int x3, int y3){
		Path path = new Path();
		path.moveTo(x1,y1); 
		path.lineTo(x2,y2); 
		path.lineTo(x3,y3); 
		path.lineTo(x1,y1); 
		this.drawPath(path, default_paint);
	}
	
	public void  setPixel( int x, int y ){
		        drawPoint( x, y, line_paint);
	}

	/**
	 * Extends a zero-length axis by one so a vertical or horizontal line reaches its end point:
	 * (5,5)-(5,9) becomes (5,5)-(5,10). A single point gets both steps.
	 */
	public void drawLine(float x1, float y1, float x2, float y2) {
		
		if( x1 == x2 )
			y2++;
		
		if( y1 == y2 )
			x2++;
		drawLine( x1,  y1,  x2,  y2, line_paint);
	}

	public void drawRoundRect(float x, float y, float w, float h) {
		rc.set(x,y,x+w,y+h);
		// The corner radius is fixed at 3 canvas units.
		drawRoundRect(rc, 3, 3, line_paint);
	}

	public void drawRoundRect(int x, int y, int w, int h, int rw, int rh) {
		rc.set(x,y,x+w,y+h);
		drawRoundRect(rc, rw,rh, line_paint);
	}

	public void fillRoundRect(float x, float y, float w, float h) {
		rc.set(x,y,x+w,y+h);
		drawRoundRect(rc, 3,3, default_paint);
	}
	public void fillRoundRect(float x, float y, float w, float h, float rw, float rh) {
		rc.set(x,y,x+w,y+h);
		drawRoundRect(rc, rw,rh, default_paint);
	}
	
	     
	/**
	 * Leaves default_paint opaque black, so callers must set their color again. With l2h true the
	 * whole rectangle shifts by one device pixel; otherwise only its far edges grow by that pixel.
	 */
	public void fillDarkenRect(int x, int y, int w, int h, boolean l2h){
		default_paint.setColor( 0x80000000 );
		default_paint.setStyle( Paint.Style.FILL );
		
		if( l2h ){
			drawRect(x +rX, y + rY, (x+w+rX),(y+h +  rY),  default_paint);
		}else{
			drawRect(x, y, (x+w +rX),(y+h +  rY),  default_paint);
		}

		default_paint.setAlpha(255);
	}
	 
    public void drawSubFrame(Image img, int sub, int x, int y, int w, int h){
    	// Takes frame sub from a horizontal strip of w-wide frames: sub 2 with w 16 starts at x
    	// 32.
    	Image ti = Image.createImage( img, sub*w,0,w, h);
    	
    	drawImage( ti, x, y, TOP|LEFT);
    }
    
    /**
     * Draws h rows of img below y, starting gab rows into the image and squeezed vertically by
     * step/full. At step == full this is one clipped draw. Otherwise each of the nh = h*step/full
     * rows gets a one-pixel clip and shows source row gab + i*full/step; h 40, step 1, full 2
     * gives 20 rows from source rows gab, gab+2, and so on. It returns the drawn height.
     */
    int _drawShortenImage(Image img, int x, int y, int gab, int h, int step, int full){
    	int w = (int)img.getWidth();

    	if( step ==  full){
    		reserveClip();
    		
    		setClip(x, y, w, h);
    		drawImage(img, x, y - gab, Graphics.TOP|Graphics.LEFT);
    		
    		recoverClip();
    	}else{
        	int nh = (h *step/full);
        	
    		for( int i=0; i<nh; i++ ){
    			reserveClip();
    			
    			setClip(x, y+i, w, 1);
    			drawImage(img, x, y+i - (gab +(i*full/step)), Graphics.TOP|Graphics.LEFT);
    			
    			recoverClip();
    		}
    		
    		h = nh;
    	
    	}
    	
    	return  h;
	    	
    }
    /**
     * Draws h white lines whose alpha steps by row: 255 - 255*i/h when hv is true, else 255*i/h.
     * For h = 4 and hv true that is 255, 192, 128, 64. It acts on g, not this, and ends at full
     * alpha.
     */
    public void doEdge( Graphics g, int l, int t, int w, int h, boolean hv ){
		g.setColor(0xffffff );
    	for(int i=0; i< h; i++)
    		{
    		
    		int c = 0xff*i/h;
    		if( hv )    		
    			g.setAlpha( 0xff - c );
    		else
    			g.setAlpha( c );
    		g.drawLine(l, t+i,l+w, t+i);
    		}
    	
    	g.setAlpha( 0xff );
   
    }

    public void fillTitleRect( int x, int y, int w, int h,int rgb ){
		// From bottom to top: rgb halfway toward black, rgb, then rgb halfway toward white, with
		// 5-unit corners. The bounds grow by one to take in the far edges.
		int[] colors = { (getRGB(50, 0, rgb)|0xff000000), rgb|0xff000000, (getRGB(50, 0xffffff, rgb)|0xff000000)};
		
		GradientDrawable gradient =  new GradientDrawable (GradientDrawable.Orientation.BOTTOM_TOP, colors);
		gradient.setCornerRadius(5);
		gradient.setDither(true);
		gradient.setBounds(x, y, x + w+1, y+ h+1);
		gradient.draw( this );
	}

	/**
	 * Blends each channel from sc toward ec by p percent, clamped to 0–100, using integer
	 * division. Example: p 50 from 0x000000 toward 0xff8040 gives 0x7f4020. Alpha bytes are
	 * ignored.
	 */
	public static int  getRGB(int p,int sc, int ec) {
		int sr,sg,sb;
		int r,g,b, cv;
		
		if( p < 0 ) p = 0;
		if( p > 100 ) p = 100;
		sr = (sc&0xff0000)>>16;
		sg = (sc&0xff00)>>8;
		sb = sc&0xff;
		
		r = (ec&0xff0000)>>16;
		g = (ec&0xff00)>>8;
		b = ec&0xff;
		
	
		r = sr + ((r-sr)*p)/100;
		g = sg + ((g-sg)*p)/100;
		b = sb + ((b-sb)*p)/100;
		
	  
		cv = ( r<<16)  | (g<<8) | b;

		return cv&0xffffff;
	}

	/**
	 * The same blend with the fraction cur/all and no clamping. all must be nonzero, and cur
	 * should lie between 0 and all so each channel stays in 0–255.
	 */
	public static int  getRGB2(int cur, int all,  int sc, int ec) {
		int sr,sg,sb;
		int r,g,b, cv;

		sr = (sc&0xff0000)>>16;
		sg = (sc&0xff00)>>8;
		sb = sc&0xff;
		
		r = (ec&0xff0000)>>16;
		g = (ec&0xff00)>>8;
		b = ec&0xff;
		
		r = sr + ((r-sr)*cur)/all;
		g = sg + ((g-sg)*cur)/all;
		b = sb + ((b-sb)*cur)/all;
		
		cv = ( r<<16)  | (g<<8) | b;

		return cv&0xffffff;
	}
	/**
	 * Returns edc at the ends of each cycle and stc at its middle.
	 */
	public static int getFlowRGB( int stc, int edc ) {
		int c;
		
		// c is a triangle wave over 32 ticks of 32 ms: it runs from 16 down to 0 and back up to
		// 15, then is blended against all = 16.
		c = (int) Math.abs( ( (SystemClock.uptimeMillis()>>5)&0x1f)-16  );
		
		return getRGB2(c,16,stc, edc);
		
	}
	
	/**
	 * Uses alpha p*32 on g, so p 4 gives 128. It leaves g's color white and its alpha at 255.
	 */
	public void whitenRect( Graphics g, int x, int y, int w, int h, int p ){

		g.setColor(0xffffff);
		g.setAlpha( p*32 );
		
		g.fillRect(x, y, w, h);
		g.setAlpha( 0xff );
		
	}
	public void drawGradientHLine( int l, int t, int w, int h, int rgb, int rgb2) {
		// Top and bottom edges are rgb2 and the middle is rgb.
		int[] colors = { rgb2|0xff000000, rgb|0xff000000, rgb2|0xff000000};
		
		GradientDrawable gradient =  new GradientDrawable (GradientDrawable.Orientation.TOP_BOTTOM, colors);

		gradient.setBounds(l, t, l + w+1, t+ h+1);
		gradient.draw( this );
	}

	public void drawGradientHLine( int l, int t, int w, int h, int rgb, int rgb2, int flag) {
		int[] colors = null;
		
		// flag 1 runs rgb at the top down to rgb2; any other flag reverses the order.
		if( flag == 1 ){
			colors = new int[2];
			
			colors[0] = rgb|0xff000000;
			colors[1] = rgb2|0xff000000;
		}else{
			colors = new int[2];
			
			colors[0] = rgb2|0xff000000;
			colors[1] = rgb|0xff000000;
			
		}
		
		GradientDrawable gradient =  new GradientDrawable (GradientDrawable.Orientation.TOP_BOTTOM, colors);
		gradient.setBounds(l, t,  l + w+1, t + h+ 1);
		gradient.draw( this );
	}

	public void drawGradientVLine( int l, int t, int w, int h, int rgb, int rgb2) {
		int[] colors = { rgb2|0xff000000, rgb|0xff000000, rgb2|0xff000000};
		GradientDrawable gradient =  new GradientDrawable (GradientDrawable.Orientation.LEFT_RIGHT, colors);
		gradient.setBounds(l, t, l + w+1, t + h+1);
		gradient.draw( this );
	}

	public void drawGradientVLine( int l, int t, int w, int h, int rgb, int rgb2, int flag) {
		int[] colors = { rgb2|0xff000000, rgb|0xff000000, rgb2|0xff000000};
		// flag 1 makes the left edge rgb and the middle the halfway blend, and flag 2 does the
		// same on the right. Other flags keep rgb2, rgb, rgb2.
		switch( flag ){
		case 1:	
			colors[0] = rgb|0xff000000;
			colors[1] =  getRGB(50, rgb2, rgb)|0xff000000;
		break;
		case 2:
			colors[2] = rgb|0xff000000;
			colors[1] =  getRGB(50, rgb2, rgb)|0xff000000;
		break;
		}
		
		GradientDrawable gradient =  new GradientDrawable (GradientDrawable.Orientation.LEFT_RIGHT, colors);
		gradient.setBounds(l, t, l + w+1, t + h+1);
		gradient.draw( this );
	}

	/*@@팝업창*/
	
	public void drawPopupBox(int x, int y, int w, int h){

		// Draws a black outline, then a soft shadow fading from black to transparent: 3 units wide
		// along the right and bottom edges and 2 units at the corner. setColor(0) keeps the
		// current alpha and leaves line_paint black.
		int colors[] = { 0xff000000, 0x0 };
		GradientDrawable gradient = null;
		
		setColor(0);
		drawRect(x,y, w, h);
	
		gradient = new GradientDrawable (GradientDrawable.Orientation.LEFT_RIGHT, colors);
		gradient.setBounds(x + w, y + 3, x + w + 3,y+h );
		gradient.draw( this );
		
		gradient = new GradientDrawable (GradientDrawable.Orientation.TOP_BOTTOM, colors);
		gradient.setBounds(x+3, y+h , (x+w),y+h + 3 );
		gradient.draw(this);
		
		gradient = new GradientDrawable (GradientDrawable.Orientation.TL_BR   , colors);
		gradient.setBounds(x+w, y+h, x+w + 2,y+h + 2);
		gradient.draw(this);
	}
	
	/**
	 * A triangle with its tip at the origin, opening toward x = 6.
	 */
	public Path makePathDash() {
		 Path p = new Path();
		 p.moveTo(0, 0);
		 p.lineTo(6, -3);
		 p.lineTo(6, 3);
		 p.lineTo(0, 0);
		 return p;
    }
	
	
	/**
	 * Strokes a rectangle inset by 3 with a 4-unit line. Its color steps from rgb to rgb2 in 16
	 * steps of 32 ms, after which line_paint is set back to width 1 and no path effect.
	 */
	public void drawRectFlow( int l, int t, int w, int h,    int rgb, int rgb2 ){
		l+= 3;
		t+= 3;
		Path path = new Path();
        path.moveTo(l,t);
        path.lineTo(l+(w-6),t);
        path.lineTo(l+(w-6),t+(h-6));
        path.lineTo(l,t+(h-6));
        path.lineTo(l,t);
        
        path.close();
        
        line_paint.setStrokeWidth(4);
        line_paint.setColor( getRGB2( (int)Math.abs(SystemClock.uptimeMillis() >> 5)&0x0f, 15, rgb, rgb2 ) | 0xff000000 );
        drawPath(path, line_paint);
        line_paint.setPathEffect(null);
        line_paint.setStrokeWidth(1);
        
        phase++;
	}
	 
	/**
	 * Indexed by action in drawFlag, so action must be 0 to 7.
	 */
	int _rgbHeroFlag[] = {0xbf0000, 0x00bf00, 0x0000bf,    0xbfbf00, 0xff961b, 0xbf00bf, 0xbfbfbf,    0x4f4f4f    };
	/**
	 * Both branches draw vertical lines of height size; bVertical only chooses between running
	 * right from x and left from x+length. lut2 rises 0 to 8 and falls back over 16 columns,
	 * darkening each color by up to a quarter (lut2/32). In the first half of each cycle lut_1
	 * shifts lines down by 1, and the start moves every 16 ms, so the bands travel.
	 */
	public void drawFlag(int x, int y, int length,int size, int action, boolean bVertical ){
		int i;
		int rgb0 = _rgbHeroFlag[action];
		int r0 = (rgb0&0xff0000)>>16;
		int g0 = (rgb0&0x00ff00)>>8;
		int b0 = (rgb0&0x0000ff);
		int ox, oy = 0, rgb;

		int lut = 16;
		lut-= Math.abs(((int)SystemClock.uptimeMillis() >> 4)&0xf);
		for( i=0; i<length; i++ ){
			
			lut&=0xf;
			int r = r0, g=g0, b = b0;
	
			int lut2 = (lut&0x8)== 0 ? lut : (16-lut);
			int lut_1 = (lut&0x8)== 0 ? 1 : 0;

			r = r0 - (r0*lut2>>5);
			g = g0 - (g0*lut2>>5);
			b = b0 - (b0*lut2>>5);
			
			rgb = r<<16|g<<8|b;
			
			setColor(rgb);
			lut++;
			if( bVertical ){
				 ox = x + i;
				 oy = y + lut_1;
				 drawLine( ox, oy, ox, oy +size );
			}else{
				ox = x + length - i;
				oy = y + lut_1;
				drawLine( ox, oy, ox, oy +size  );
			}
		}
			
	
	}

	/**
	 * Each vertical line is rgb2 plus (rgb - rgb2)*lut2/8, with lut2 rising 0 to 8 and back over
	 * 16 columns. Colors therefore swing between rgb2 and rgb in a wave that shifts every 32 ms.
	 */
	public void drawHFlow( int x, int y, int length,int size, int rgb, int rgb2 ){
		int i;
		int r0 = (rgb2&0xff0000)>>16;
		int g0 = (rgb2&0x00ff00)>>8;
		int b0 = (rgb2&0x0000ff);

		int r2 = (rgb&0xff0000)>>16;
		int g2 = (rgb&0x00ff00)>>8;
		int b2 = (rgb&0x0000ff);

		int lut = 16;
		int ox;
		lut-= Math.abs(((int)SystemClock.uptimeMillis() >> 5)&0xf);
		for( i=0; i<length; i++ ){
			
			int r = r0, g=g0, b = b0;
			lut&=0xf;
						
			int lut2 = (lut&0x8)== 0 ? lut : (16-lut);
			
			r = (r2-r0)*lut2>>3;
			g = (g2-g0)*lut2>>3;
			b = (b2-b0)*lut2>>3;
			rgb = (r+r0)<<16 |(g+g0)<<8|(b+b0);
			lut++;
			setColor(rgb);
			ox =x+i;
			drawLine( ox, y, ox, y +size );
		}
	
	}

	/**
	 * The same wave as drawHFlow, but along y with horizontal lines. A negative length moves the
	 * start up so the lines still run downward.
	 */
	public void drawVFlow( int x, int y,int width, int length, int rgb, int rgb2 ){
		int i;
		int r0 = (rgb2&0xff0000)>>16;
		int g0 = (rgb2&0x00ff00)>>8;
		int b0 = (rgb2&0x0000ff);

		int r2 = (rgb&0xff0000)>>16;
		int g2 = (rgb&0x00ff00)>>8;
		int b2 = (rgb&0x0000ff);

		int lut = 16;
		lut-= Math.abs(((int)SystemClock.uptimeMillis() >> 5)&0xf);
		int oy;
		if( length < 0 ){
			y += length;
			length = -length;
		}
		for( i=0; i<length; i++ ){
			
			lut &= 0xf;
			int r = r0, g=g0, b = b0;
			
			int lut2 = (lut&0x8)== 0 ? lut : (16-lut);

			r = (r2-r0)*lut2>>3;
			g = (g2-g0)*lut2>>3;
			b = (b2-b0)*lut2>>3;
			
			rgb = (r+r0)<<16 |(g+g0)<<8|(b+b0);
			lut++;
			setColor(rgb);
			oy = y+i;
			drawLine( x, oy, x+width, oy );
		}
		
	
	}

	/**
	 * Fills eight 45° wedges of the ellipse in the box (x, y, width, len). The shade goes from rgb
	 * toward rgb2, reaching 7/8 of the way, and the starting wedge moves 45° every 64 ms.
	 * default_paint keeps the last wedge's color.
	 */
	public void drawArcFlow( int x,int y, int width, int len, int rgb,int rgb2 ){
		int start = ((int)SystemClock.uptimeMillis() >> 6)&0x3f;
		start *= 45;
		
		int r0 = (rgb&0xff0000)>>16;
		int g0 = (rgb&0x00ff00)>>8;
		int b0 = (rgb&0x0000ff);

		int r2 = (rgb2&0xff0000)>>16;
		int g2 = (rgb2&0x00ff00)>>8;
		int b2 = (rgb2&0x0000ff);

		for( int i= 0; i< 8; i++ ){
	
			int r = r0 + (r2-r0)*i/8;
			int g = g0 + (g2-g0)*i/8;
			int b = b0 + (b2-b0)*i/8;
			
			this.setColor( (r<<16)+(g<<8)+b );
			fillArc(x, y, width, len, 360-Math.abs((start+(i)*45)%360), 45 );
		}
	}

    
    /**
     * Delegates to g.getImage; this instance's own state is not used.
     */
    public Image pause(Graphics g, int x, int y , int w, int h){
    	return g.getImage(x, y, w, h);
    }
    
    /**
     * Pads with leading zeros to at least l characters: (7, 3) gives "007". Longer strings are
     * returned unchanged.
     */
    public static String FLString(int num, int l){
		String ret = Integer.toString(num);
		
		int i, len;
		
		len = ret.length();
		if( len < l ){
			for( i=0; i< l - len; i++)
				ret = "0"+ret;
		}
		
		return ret;
	}
    
    /**
     * get records g's font foreground and background values and set applies them again, so a
     * caller can restore the font style after changing it.
     */
    static class _fntColor{
    	int fg,bg;
    	void get(Graphics g){
    		fg = g.getFontFgColor();
    		bg = g.getFontBgColor();
    	}
    	void set(Graphics g){
    		g.setFontColor(fg,bg);
    	}
    }
    /**
     * Static, so every instance shares them. LoadCommonImages fills them, and the constructor
     * calls it while imgIconBG is null.
     */
    public static Image imgButtonBG, imgIconBG, imgSmallClose, imgReload,
			imgSCP, imgSCB, imgSCHB, imgClose;
}
