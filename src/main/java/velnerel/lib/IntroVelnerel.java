/*
 * Draws an animated intro: white bold text beside four translucent bars that swing open over time,
 * then a flipped, half-height copy beneath, dimmed by a black gradient. Each paint measures time
 * since the first paint after reset and calls invalidate to keep redrawing.
 */
package velnerel.lib;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.SystemClock;

public class IntroVelnerel extends CtrlBase {
	int tick=0;
	/**
	 * -1 means not started; the next OnPaint stores the current uptime here.
	 */
	long tStartTime=-1;
	float fBarSize;
	int[] rgbBar = {0xEDF0F9,0x8DF4E9,0x04D2FC,0x0463BC};
	/**
	 * Bar lengths as fractions of fBarSize, indexed in step with rgbBar and degBar.
	 */
	float[] rBar = {0.6f,0.8f,1.0f,1.0f};
	float[] degBar = {10,55,90,120};

	public void reset() { 
		tStartTime=-1;
	}
	@Override
	public void OnPaint(Graphics g) {
		long tCurrentTime=SystemClock.uptimeMillis();
		if (tStartTime==-1) tStartTime=tCurrentTime;
		int deltaTime = (int)(tCurrentTime-tStartTime);
		// One tick per 30 ms, so 300 ms gives tick 10.
		tick = deltaTime/30;
		g.clear(0);

		
		float pX = x+width*0.3f;
		float pY = y+height*0.5f;
		float fBaseSize = width/9f;
		fBarSize = fBaseSize * 1.25f;
		float barX = pX-width*0.1f;
		pY +=fBarSize*0.35f;
		
		g.setFontSize(fBaseSize);	
	    g.setFontColor(0xffffff,Graphics.FNTBG_TRANSPARENT);
		g.fnt_paint.setFakeBoldText(true);
		g.drawString("VelneRel", pX, pY+fBarSize*0.15f, Graphics.BOTTOM|Graphics.LEFT);
		for ( int i = 0;i<4;i++){		
			drawBar( g,i,barX,pY);
		}
		
		g.save();
		// 아래로 뒤집어 반사 효과
		g.scale(1,-0.5f,0,pY+10f);
		g.drawString("VelneRel", pX, pY+fBarSize*0.15f, Graphics.BOTTOM|Graphics.LEFT);
		for ( int i = 0;i<4;i++){		
			drawBar( g,i,barX,pY);
		}
		g.fnt_paint.setFakeBoldText(false);
		// Drawn inside the flipped transform, so it dims only the reflection.
		LinearGradient shader = new LinearGradient(0, pY-fBarSize-1, 0, pY+10f, 0xff000000,0x80000000, Shader.TileMode.CLAMP);
		g.default_paint.setShader(shader);
		g.drawRect(0, pY-fBarSize-1, width, pY+10f, g.default_paint);
		g.default_paint.setShader(null);
		g.restore();  
		g.fnt_paint.setFakeBoldText(false);
		invalidate();
	}

	private void drawBar(Graphics g,int i, float pX, float pY) {
		g.save();
		g.setColor(0x80000000|rgbBar[i]);
		g.translate(pX, pY);
		// At tick 10, bar 0 stops at its 10 degree limit while bar 3 is at 40.
		g.rotate(-Math.min(tick*(i+1),degBar[i]));			
		g.drawRect(0 , -fBarSize*0.125f, fBarSize*rBar[i], fBarSize*0.125f,g.default_paint);
		
		g.restore();		
	}

	
}
