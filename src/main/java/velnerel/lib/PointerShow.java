/*
 * Draws a fading touch marker. setParam moves it to the latest pointer position at full alpha, and
 * each Draw call advances tick by 15 and strokes four rotating half-arcs around that point.
 */
package velnerel.lib;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class PointerShow
{
	float tx = 0.0f,ty = 0.0f,pressure =0;
	int	nAlpha = 0;
	Paint sfx;
	int tick = 0;
	
	public PointerShow() {
		sfx = new Paint(Paint.ANTI_ALIAS_FLAG);
		sfx.setStrokeWidth(2.0f/GameView.rX);
		sfx.setColor(0xFFFFD900);
		sfx.setStyle(Paint.Style.STROKE);		
	}
	
	void Draw(Canvas g) 
	{
		synchronized (this) {
			float s1 = 20.0f/GameView.rX;
			float s2 = 20.0f/GameView.rY;
			
			// Once tick passes 60, alpha halves on every call (255, 127, 63 and so on), and
			// drawing stops after it reaches 0.
			if(tick>60) {
				if(nAlpha==0)
					return ; 
				nAlpha/=2;
			}
			
			tick+=15;			
						
			sfx.setARGB(nAlpha, 255,255,255);
			RectF area = new RectF(tx-s1,ty-s2,tx+s1,ty+s2);
			g.drawArc(area, tick*2, 180, false, sfx);
			sfx.setARGB(nAlpha, 0,0,0);
			area.inset(4f/GameView.rX ,4f/GameView.rY );
			g.drawArc(area, -tick, 180, false, sfx);
				
			area.inset(8f/GameView.rX ,8f/GameView.rY );
			sfx.setARGB(nAlpha, 255,255,255);
			g.drawArc(area, (float)(tick*0.5), 180, true, sfx);
			sfx.setARGB(nAlpha, 0,0,0);
			area.inset(2f/GameView.rX ,2f/GameView.rY );
			g.drawArc(area, (float)(-tick*0.3), 180, true, sfx);
		}
	}
	
	
	public boolean setParam(float x,float y,float fPressure) {
		boolean bResult = (Math.abs(x-tx)>1.0f) || (Math.abs(y-ty)>1.0f);		
		tx = x;
		ty = y;
		pressure = fPressure;
		nAlpha = 255;
		// The cast binds before the multiply, so pressure 1.0 starts tick at -30 and 0.5 at 0,
		// with -100 as the floor; higher pressure keeps the marker opaque for longer.
		tick = Math.max(-100, (int)-fPressure*30);
		return bResult;
	}
}
