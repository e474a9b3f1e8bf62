/*
 * Draws uppercase letters and digits as stroke fonts, scaled to a cell of nCharWidth by
 * nCharHeight. drawString applies the anchor, then steps the cell across the string, drawing each
 * character through _draw or _rdraw. Which one is used depends on whether setAngle left nAngle at
 * zero. _draw joins the glyph's scaled points with drawLine. _rdraw rotates each point around a
 * pivot and hands the segments to _DotLine, which plots them as dots, tinted by fillFlagDot when
 * bFlagMode is set.
 */
package velnerel.lib;

import android.os.SystemClock;

public class VectorString 
{
	/**
	 * Glyph points are stored in eighths of the cell and multiplied by these scales, then shifted
	 * right by 3.
	 */
	int xScale = 8, yScale = 8, nAngle = 0;

	/**
	 * Packed 0xRRGGBB colour that fillFlagDot splits into channels and darkens.
	 */
	int rgbFlag;
	/**
	 * Side length of each dot square plotted by _DotLine.
	 */
	int sDot = 1;

	/**
	 * The per-character advance and the size used for anchoring; setScale keeps these equal to the
	 * scales.
	 */
	int nCharWidth = 8;
	int nCharHeight = 8;
	
	/**
	 * Only _DotLine reads this, and only _rdraw calls _DotLine, so flag colouring applies only to
	 * rotated text.
	 */
	boolean bFlagMode = false;
	
	/**
	 * Sets the scale and the cell size together; sDot becomes one eighth of sX, so sX 16 gives
	 * 2-pixel dots and any sX below 8 gives 0.
	 */
	public void setScale(int sX, int sY)
	{
		xScale = sX;
		yScale = sY;
		nCharWidth = sX;
		nCharHeight = sY;
		
		sDot = nCharWidth >> 3;
	}
	
	/**
	 * Any non-zero value routes drawString through _rdraw; the value is passed unchanged to
	 * MathExt.RvX and RvY.
	 */
	void setAngle(int angle)
	{
		nAngle = angle;
	}
	
	/**
	 * Each character advances x by nCharWidth even when it is skipped, so unsupported characters
	 * leave a blank cell.
	 */
	public void drawString(Graphics g, String str,int x, int y,int Anchor)
	{
		int i;
		int len = str.length();
		// Four characters 8 wide anchored HCENTER move x back by 32/2 = 16, so the string
		// straddles the given point.
		x -= (Anchor & Graphics.RIGHT) == Graphics.RIGHT ? nCharWidth*len : 0;
		x -= (Anchor & Graphics.HCENTER) == Graphics.HCENTER ? nCharWidth*len/2 : 0;
		y -= (Anchor & Graphics.VCENTER) == Graphics.VCENTER ? nCharHeight/2 : 0;
		y -= (Anchor & Graphics.BOTTOM) == Graphics.BOTTOM ? nCharHeight : 0;
		
		for(i = 0 ; i < len ; i++)
		{
			char ch = str.charAt(i);
			if(nAngle == 0)		_draw(g, ch, x, y);
			else				_rdraw(g, ch, x, y);
			x += nCharWidth;
		}
		// Records the pen position after the last cell, i.e. the x just past the string and the
		// anchored y.
		_sx = x;
		_sy = y;
	}
	
	int _sx, _sy;
	
	static final byte VLINK    = 0x00;
	/**
	 * Bit 3 of a point byte marks a move-only point, so no line is drawn to it.
	 */
	static final byte VPOS     = (byte)0x08;
	/**
	 * Rows 0 to 25 hold A to Z and rows 26 to 35 hold 0 to 9, matching the index math in _draw and
	 * _rdraw. Each byte packs x in bits 4 to 6 and y in bits 0 to 2.
	 */
	static final byte _data[][] = {
	  		//A
		    {14, 3, 48, 99, 102, 12, 100},
			//B
		    {14, 0, 96, 51, 102, 6},
		    //C
		    {104, 0, 6, 102},
		    //D
		    {14, 0, 80, 97, 101, 86, 6},
		    //E
		    {104, 0, 6, 102, 11, 99},
		    //F
		    {104, 0, 6, 11, 67},
		    //G
		    {108, 102, 6, 0, 96},
		    //H	
		    {8, 6, 11, 99, 104, 102},
	        //I	
		    {56, 54},
		    //J
		    {104, 102, 6},
		    //K
		    {8, 6, 96, 59, 102},
		    //L
		    {8, 6, 102},
		    //M
		    {14, 0, 51, 96, 102},
		    //N	
		    {14, 0, 102, 96},
		    //O	
		    {24, 80, 97, 101, 86, 22, 5, 1, 16},
		    //P
		    {14, 0, 80, 97, 98, 83, 3},
		    //Q
		    {24, 80, 97, 101, 86, 22, 5, 1, 16, 76, 85},
		    //R
		    {14, 0, 80, 97, 98, 83, 3, 59, 102},
		    //S
		    {104, 16, 1, 2, 19, 83, 100, 101, 86, 6},
		    //T
		    {8, 96, 56, 54}, 
		    //U
		    {104, 101, 86, 22, 5, 0}, 
		    //V
		    {8, 3, 54, 99, 96},
		    //W
		    {8, 6, 51, 102, 96},
		    //X
		    {8, 102, 104, 6},
		    //Y
		    {8, 51, 96, 59, 54},
		    //Z
		    {8, 96, 6, 102},
		    //0
		    {24, 80, 97, 101, 86, 22, 5, 1, 16, 43, 67},
		    //1	
		    {56, 54},
		    //2
		    {8, 96, 99, 3, 6, 102},
		    //3
		    {8, 96, 102, 6, 11, 99},
		    //4	
		    {109, 5, 80, 86},
		    //5
		    {104, 0, 3, 99, 102, 6},
		    //6
		    {104, 0, 6, 102, 99, 3},
		    //7
		    {8, 96, 102},
		    //8
		    {24, 80, 97, 101, 86, 22, 5, 1, 16, 11, 99},
		    //9
		    {107, 3, 0, 96, 102},
		};
	
	void _draw(Graphics g, int ch, int x, int y)
	{
		int idx = 0;
		if(ch >= 'A' && ch <= 'Z')	idx = ch - 'A';
		else if(ch >= '0' && ch <= '9')
			idx = ch - '0' + 26;
		else    return;
		// px and py start at 0, so a first point without the VPOS bit draws from the cell's
		// top-left corner.
		int cx, cy, px = 0, py = 0;
		for(int i = 0 ; i < _data[idx].length ; i++)
		{
			byte dot = _data[idx][i];
			// Coordinates run 0 to 7 of 8, so with xScale 16 the x value 7 lands at 7*16>>3 = 14,
			// inside the 16-pixel cell.
			cx = ((dot >> 4)&0x7)*xScale >>3;
			cy = (dot&0x7)*yScale >> 3;
			if((dot&VPOS) == 0)
				g.drawLine(px + x, py + y, x + cx, y + cy);
			// The previous point is kept relative to the cell and offset by x and y only when
			// drawn.
			px = cx; py = cy;
		}
	}
	
	/**
	 * Rotated draw around a point 3/8 of the cell in from the corner. It plots dots every
	 * xScale>>3 pixels, at least 1.
	 */
	void _rdraw(Graphics g, int ch, int x, int y)
	{
		int idx = 0;
		if(ch >= 'A' && ch <= 'Z')	idx = ch - 'A';
		else if(ch >= '0' && ch <= '9')
			idx = ch - '0' + 26;
		else    return;

		int px = 0 , py = 0;
		int cx, cy, rcx, rcy;
		// The pivot sits 3/8 of the cell in from the top-left; with a scale of 16 that is 48>>3 =
		// 6 pixels.
		cx = xScale*3 >> 3;
		cy = yScale*3 >> 3;
		for(int i = 0 ; i < _data[idx].length ; i++)
		{
			byte dot = _data[idx][i];
			rcx = ((dot >> 4)&0x7)*xScale >>3;
			rcy = (dot&0x7)*yScale >> 3;
			// Offsets from the pivot are rotated, then the pivot and cell origin are added back to
			// give screen coordinates.
			int anX = rcx, anY = rcy;
			anX -= cx;
			anY -= cy;
			rcx = cx + x + MathExt.RvX(nAngle, anX, anY);
			rcy = cy + y + MathExt.RvY(nAngle, anX, anY);
			
			if((dot&VPOS) == 0)
				_DotLine(g, px, py, rcx, rcy, Math.max(1, xScale >> 3));
			// Unlike _draw, px and py hold absolute screen positions here because _DotLine takes
			// absolute endpoints.
			px = rcx; py = rcy;
		}
	}

	/**
	 * Walks the longer axis in steps of step pixels and interpolates the other with integer
	 * division. From (0,0) to (10,3) with step 2, x takes 0, 2, 4, 6, 8, 10 and y takes 0, 0, 1,
	 * 1, 2, 3.
	 */
	void _DotLine(Graphics g, int x0, int y0, int x1, int y1, int step)
	{
		int dx = x1 - x0;
		int dy = y1 - y0;

		if(Math.abs(dx) > Math.abs(dy))
		{
			// Whichever endpoint has the smaller major coordinate becomes the start, so i always
			// counts upward; a negative dx starts from (x1,y1) with the deltas flipped.
			if (dx < 0) {
				dx = -dx;
				dy = -dy;
			}
			else {
				x1 = x0;
				y1 = y0;
			}
			if(bFlagMode)
			{
				for(int i = 0 ; i <= dx ; i+=step)
				{
					fillFlagDot(g, x1+i,y1+dy*i/dx, sDot, sDot);
				}				
			}
			else 
			{
				for(int i = 0 ; i <= dx ; i+=step)
				{
					float rx = x1+i, ry = y1+dy*i/dx;
					g.fillRect(rx, ry, sDot, sDot);
				}
			}
		}
		else
		{
			if (dy < 0) {
				dx = -dx;
				dy = -dy;
			}
			else {
				x1 = x0;
				y1 = y0;
			}
			if(bFlagMode)
			{
				for(int i = 0 ; i <= dy ; i+=step)
				{
					fillFlagDot(g, x1+dx*i/dy,y1+i, sDot, sDot);
				}		
			}
			else 
			{
				for(int i = 0 ; i <= dy ; i+=step)
				{
					float rx = x1+dx*i/dy, ry = y1+i;
					g.fillRect(rx, ry, sDot, sDot);
				}
			}
		}
	}

	// draws a dot whose brightness waves over time along x, like a waving flag
	void fillFlagDot(Graphics g, int x, int y, int w, int h)
	{
		int RED   = ((rgbFlag&0xFF0000)>>16);
		int GREEN = ((rgbFlag&0xFF00)>>8);
		int BLUE  = (rgbFlag&0xFF);
		
		// uptimeMillis>>4 ticks every 16 ms, so phase runs 32 down to 1 and repeats every 512 ms.
		int phase = 32 - Math.abs((((int)SystemClock.uptimeMillis()>>4)&0x1F));
		
		// Adding x shifts the phase per column, which makes the shading travel across the text.
		int lightness = ((phase+x)&0x1F);
		
		boolean bReverse = (lightness&0x10) != 0;
		
		// Values 16 to 31 fold back to 16 down to 1, so darkness rises and falls in a triangle
		// wave over 32 columns.
		lightness = bReverse ? 32-lightness : lightness;
		
		// Each channel loses lightness/16 of itself: lightness 8 halves red 200 to 100, and 16
		// gives black.
		RED   -=  ((RED*lightness)>>4);
		GREEN -=  ((GREEN*lightness)>>4);
		BLUE  -=  ((BLUE*lightness)>>4);
		
		RED <<= 16;
		GREEN <<= 8;
		
		// The Graphics colour stays set to the last dot's shade after drawing.
		g.setColor(RED|GREEN|BLUE);
		// Dots in the folding half sit one pixel higher than the others, giving the ripple a
		// vertical step.
		g.fillRect(x, y + (bReverse ? 0 : 1), w, h);
	}
}
