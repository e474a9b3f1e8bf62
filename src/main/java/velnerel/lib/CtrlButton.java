/*
 * A touch button that draws itself in one of several styles and turns pointer press, drag and
 * release into press and click callbacks. The constructors pick the style by which fields they
 * set: a circle, a plain area, an Image, a Drawable with an optional title, or a text button.
 * pointerPressed sets bPushed and, for non-transparent buttons, makes this the GameView drag
 * anchor. pointerDragged then keeps bPushed matched to whether the pointer is still inside, and
 * pointerReleased clears it and fires the click handler. OnPaint reads bPushed on every repaint.
 */
package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CtrlButton extends CtrlBase
{

	@Override
	public void finalize() {
		// Only an image that png does not report as cached is released, so a cached image shared
		// with other code is left usable.
		if (imgSrc != null && !png.isCachedImage(imgSrc)) {
			imgSrc.release();
		}
		
		onClickListener = null;
		
		super.finalize();
	}

	public interface ClickHandler {
		public void onClick(CtrlBase ctrl);
	};
	
	protected ClickHandler onClickListener;

	public CtrlButton registerClickHandler(ClickHandler onClickListener) {
		this.onClickListener = onClickListener;		
		return this;
	}	
	
	public interface PressHandler {
		public void onPress(CtrlBase ctrl);
	};
	
	protected PressHandler onPressListener;

	public CtrlButton registerPressHandler(PressHandler onPressListener) {
		this.onPressListener = onPressListener;
		return this;		
	}
	
	public int  rgbFocus   = 0xff942b;
	public int  nDefaultKey = Integer.MIN_VALUE;
	

	public void setKey(int key) {
		nDefaultKey = key;
	}
	
	protected boolean bPushed = false;
		
	/**  원형 버튼 스타일 **/	
	protected boolean bCircle  = false;
	
	/**  단순 사각형 버튼 스타일  **/	
	protected boolean bPlain   = false;

	/**
	 * Saves the Graphics font color at the start of OnPaint and puts it back at the end, so the
	 * title colors set here do not leak into later drawing.
	 */
	Graphics._fntColor fc = new Graphics._fntColor();
	
	protected Drawable drSrc;
	
	public CtrlButton() {}
		
	/** 원 버튼을 만든다.   **/
	public CtrlButton(int x, int y, int radius) {
		// The point given is the center, so x=50, y=50, radius=10 gives bounds (40, 40, 20, 20).
		int nSize = radius * 2;		
		setBounds(x - radius, y - radius, nSize, nSize);
		
		strTitle = null;
		bCircle  = true;
	}
	
	public CtrlButton(int x, int y, int w, int h) {
		setBounds(x, y, w, h);
		
		strTitle = null;
	}
	
	/** 문자열을 넣어서 버튼을 만든다. **/
	public CtrlButton(int x, int y, String str, int w) {
		createButton(x, y, str, w, 30);
	}
	
	public CtrlButton(int x, int y, String str, int w, int h){
		createButton(x, y, str, w, h);
	}
	
	/** 이미지를 넣어서 버튼을 만든다. **/
	private Image         imgSrc;

	public CtrlButton(int x, int y, Image imgSrc) {
		this.imgSrc = imgSrc;
		
		if (imgSrc != null) {
			setBounds(x, y, (int) imgSrc.getWidth(), (int) imgSrc.getHeight());
		}
		
		rgbFlow1 = 0x200000;
		rgbFlow2 = 0xffff00;		
	}

	
	int rgbFlow1, rgbFlow2;
	
	public CtrlButton(int x, int y, Image imgSrc, int color1, int color2) {
		this.imgSrc = imgSrc;
		
		if (imgSrc != null) {
			setBounds(x, y, (int) imgSrc.getWidth(), (int) imgSrc.getHeight());
		}
		
		rgbFlow1 = color1;
		rgbFlow2 = color2;
	}
	
	public CtrlButton(Drawable drawableSrc, String strText, boolean bTransparent) {
		drSrc = drawableSrc;		
		this.bTransparent =bTransparent;
		strTitle = strText;
	}
	
	public CtrlButton(Drawable drawableSrc, boolean bTransparent) {
		drSrc = drawableSrc;		
		this.bTransparent =bTransparent;
	}
	
	/** 문자열을 넣어 버튼을 만든다.   **/	
	private void createButton(int x, int y, String str, int w, int h) {
		if (w == 0) {
			// A width of 0 sizes the button to its text: a 60 px string gives a width of 76.
			w = (int)GameView.mGameCanvas.getStringPixelLength(str) + 16;
		}
		
		strTitle = str;
		setBounds(x, y, w, h);
		
		rgbFlow1 = 0x0080ff;
		rgbFlow2 = 0x000000;
	}
	

	public static void drawButton(Graphics g, String strTitle, int x, int y, int w, int h, int rgbFocus, boolean bPushed, boolean bDisabled) {
		g.save();
		
		// A disabled button is drawn gray and never filled, even while pushed.
		g.setColor(bDisabled ? 0x808080 : rgbFocus);
		
		if (bPushed && !bDisabled) { 
			g.fillRoundRect(x + 2, y + 2, w - 3, h - 3);
		}
		else {
			g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, 5, 5);
		}
		
		if (strTitle != null) {
			int  i, nLen;

			g.setFontColor(0xffffff, bDisabled ? 0xfffffffd : 0xffffffff);
			
			int nPos = strTitle.indexOf('\n');
			
			if (nPos < 0) {
				g.drawString(strTitle, x + w / 2, y + h / 2, 3);
			}
			else {
				int nY = y + h / 2;
				
				// 줄 수를 센다
				for(nLen = 1; nPos >= 0; ) {
					nPos = strTitle.indexOf('\n', nPos + 1);
					nLen++;
				}
				
				// Moves the start up by half the text block, so two lines begin one FNT_HEIGHT
				// above the center.
				nY -=  nLen * g.FNT_HEIGHT / 2;
				
				nLen = 0;
				do {
					i    = strTitle.indexOf('\n', nLen);
					
					if (i == -1) {
						g.drawString(strTitle.substring(nLen), x + w / 2, nY, 17);
					}
					else {
						g.drawString(strTitle.substring(nLen, i), x + w / 2, nY, 17);
					}
					
					nLen = i + 1;
					nY += g.FNT_HEIGHT;
				} while (i >= 0);
			}
		}
		
		g.restore();
	}	

	public static void drawButton(Graphics g, String strTitle, int x, int y, int w, int h, boolean bPushed, boolean bDisabled) {
		// The focus color is used only while pushed; otherwise the color is 0.
		drawButton(g, strTitle, x, y, w, h, bPushed ? 0xff942b : 0, bPushed, bDisabled);
	}
	
	public static void drawButton(Graphics g, String strTitle, int x, int y,int w, int h,  int rgbFocus, boolean bPushed) {
		drawButton(g, strTitle, x, y, w, h, rgbFocus, bPushed, false);
	}
			
	public void setDrawable(Drawable drawable) {
		drSrc = drawable;
		
		if (drawable != null) {			
			// A wide button (width more than twice the height) gets a square height-by-height
			// icon, leaving room for the title beside it. Otherwise the icon takes the full size,
			// less a 10 px strip below for a title.
			if (width > height * 2) {
				drSrc.setBounds(0, 0, height, height);
			}
			else {
				drSrc.setBounds(0, 0, width, strTitle != null ? height - 10 : height);
			}
		}
		
		invalidate();
	}
	
	@Override
	public CtrlBase setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		

		// Uses the new w and h rather than the fields. A drawable set by a constructor keeps its
		// own bounds until setBounds or setDrawable is called.
		if (drSrc != null) {			
			if (w > h * 2) {
				drSrc.setBounds(0, 0, h, h);
			}
			else {
				if (strTitle != null) {
					h -= 10;
				}
				drSrc.setBounds(0, 0, w, h);
			}
		}
		return this;
	}
		
	public void OnPaint(Graphics g) {
		// The press handler runs on every repaint while the button is held, not once per press.
		if (bPushed) {
			if (onPressListener != null) {
				onPressListener.onPress(this);
			}
		}
		
		fc.get(g);

		if (bPlain) {
			g.setColor(bPushed ? 0xa04f00 : 0xff942b);
			g.fillRect(0, 0, width, height - 1);
			g.setFontColor(0x000000, 0xffffffff);
			g.drawString(strTitle, width / 2, height / 2, 3);
			
			// The font color is restored before this early return as well.
			fc.set(g);
			return;
		}
		
		if (drSrc != null) {
			if (bTransparent) {
				if (bPushed) {
					drSrc.setColorFilter(0xff00ff00, PorterDuff.Mode.SRC_ATOP);
				}
				else {
					drSrc.setColorFilter(null);
				}
				
				// A transparent drawable is tinted green while pushed, and its alpha is set to 160
				// on every paint.
				drSrc.setAlpha(160);				
			}
			else {
				g.setColor(bPushed ? 0xa04f00 : 0xff942b);
				g.fillRoundRect(0, 0, width, height, 3, 3);
			}
			
			if (strTitle != null) {
				float fSize = g.getFontSize();

				if (width > height * 2) {
					if (bTransparent) {
						g.setFontColor(0xffffff, 0xfffffff9);
					}
					else {
						
						g.setFontColor(0x000000, 0xffffffff);
					}
					
					g.setFontSize(12);
					// Centers icon and text together: width 200, height 40 and text 60 give fPos
					// 50, so the icon spans 50 to 90 and the text starts at 90.
					float fPos = (width - g.getStringPixelLength(strTitle) - height) / 2;				
					g.drawString(strTitle, height + fPos, height / 2, 6);

					// This overwrites the bounds from setBounds, and the next paint sets them
					// again.
					drSrc.setBounds((int)fPos, 0, (int)(fPos + height), height);
					drSrc.draw(g);
				}
				else {
					drSrc.draw(g);

					g.setFontSize(10);
					g.setFontColor(0x000000, 0xffffffff);
					g.drawString(strTitle, width / 2, height - 2, 33);
				}
				
				g.setFontSize(fSize);
			}
			else {	
				drSrc.draw(g);
			}
		}
		else if (strTitle == null){
			if (imgSrc != null) {
				g.drawImage(imgSrc, 0, 0, 20);

				if (bPushed) {
					drawAura(g, imgSrc, 0, 0);
				}				
			}
			else {
				if (bPushed) {
					if (bCircle) {
						g.default_paint.setShader(new RadialGradient(width / 2, height  / 2, width / 2, 0xffffffff, 0x00ffffff, Shader.TileMode.CLAMP));
						g.fillArc(width / 2, height / 2, width / 2);
						g.default_paint.setShader(null);
					}
					else {
						g.setAlpha(128);
						g.setColor(0xff942b);
						g.fillRoundRect(0, 0, width, height, 5, 5);
						g.setAlpha(255);
					}
					
					// Asks for another repaint while pushed, which keeps the highlight and the
					// press handler running.
					invalidate();
				}
			}
		}
		else {
			drawButton(g, strTitle, 0, 0, width, height, rgbFocus, bPushed, bDisabled);
		}
		
		fc.set(g);
	}
	
	private void drawAura(Graphics g, Image imgSrc, float fX, float fY) {
		  // Uses the image's alpha mask, blurred and drawn in translucent white over the image at
		  // the same size, as a glow.
		  Bitmap alpha = imgSrc.extractAlpha();
		  float fWidth = imgSrc.width;
		  float fHeight = imgSrc.height;
		  
		  /* 만들어진 mask를 찍어낸다 */  
		  g.setBlurDrawFilter(3.0f); /* 번짐정도값 */ 
		  g.default_paint.setColor(0x60ffffff); /* Mask의 색: 반투명 흰색 */  
		  g.drawBitmap(alpha, null, new RectF(fX, fY, fX + fWidth, fY + fHeight), g.default_paint);  
		  g.resetBlurFilter();
	}
	
	public boolean pointerPressed(int touchX, int touchY) {
		if (inRect(touchX, touchY)) {
			bPushed = true;
			invalidate();
			
			// A transparent button marks itself pushed but returns false without taking the drag
			// anchor, so the touch can still reach other controls.
			if (!bTransparent) {
				GameView.setDraggingAnchor(this);
				return true;
			}
		}
		
		return false;
	}
	
	public boolean pointerDragged(int touchX, int touchY) {
		boolean bBackup = bPushed;
		
		if (bTransparent && bPushed) { // 버튼이 투명속성이고, 잡아당겨진 상태일때만... 
			// A transparent button loses its pushed state as soon as isActualDragging reports a
			// real drag, so dragging across it does not count as a press.
			bPushed = !isActualDragging();
		}
		
		// Only the control that holds the drag anchor tracks the pointer. Leaving its rect
		// unpushes it, and coming back pushes it again.
		if (GameView.IsDragging(this)) {
			bPushed = inRect(touchX, touchY);
			
			// Repaints only when the pushed state changes.
			if (bBackup != bPushed) {
				invalidate();
			}
			
			return !bTransparent;
		}
		else {
			return false;
		}
	}
	
	public boolean pointerReleased(int touchX, int touchY) {
		if (bPushed) {
			if (GameView.IsDragging(this)) {				
				GameView.setDraggingAnchor(null);
			}
			
			bPushed = false;
			
			// A click fires only if the release lands inside the button. Releasing outside just
			// cancels the press.
			if (inRect(touchX, touchY)) {
				if (onClickListener != null) {
					onClickListener.onClick(this);
				}
			}	
			
			invalidate();
			
			return !bTransparent;
		}
		
		return false;
	}
}
