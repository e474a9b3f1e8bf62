/*
 * Integer trigonometry in whole degrees, using fixed-point values with 10 fraction bits, plus
 * float easing and small integer helpers. cos and sin fold any angle onto the 91-entry rawCos
 * table, atan searches tanData, and RvX and RvY combine cos and sin to rotate a point.
 */
package velnerel.lib;

public class MathExt
{
	static short []rawCos = new short[] {1024,1023,1023,1022,1021,1020,1018,1016,1014,1011,1008,1005,1001,997,993,989,984,979,973,968,962,955,949,942,935,928,920,912,904,895,886,877,868,858,848,838,828,817,806,795,784,772,760,748,736,724,711,698,685,671,658,644,630,616,601,587,572,557,542,527,511,496,480,464,448,432,416,400,383,366,350,333,316,299,282,265,247,230,212,195,177,160,142,124,107,89,71,53,35,17,0 };

	static short []tanData = new short[] {0,17,35,53,71,89,107,125,143,162,180,199,217,236,255,274,293,313,332,352,372,393,413,434,455,477,499,521,544,567,591,615,639,664,690,717,743,771,800,829,859,890,922,954,988,1024};

	public static int cos(int degree) {
		// cos(200) reads -rawCos[20]; abs handles negative angles because cosine is even, so
		// cos(-30) reads rawCos[30].
		int val = Math.abs(degree % 360);
		if(val <=90)
			return rawCos[val];
		else if(val <=180)
			return -rawCos[180-val];
		else if(val <=270)
			return -rawCos[val-180];
		else
			return rawCos[360-val];
	}

	public static int sin(int degree) {
		return cos(90-degree);
	}
	
	 public static int atan( int x, int y )
    {
		// x == 0 with y <= 0, including the origin, gives 270.
		if(x == 0) {
			if(y > 0)
				return 90;				
			else
				return 270;
		}

		if(y == 0) {
			if(x > 0)
				return 0;				
			else
				return 180;
		}
		int	 dX = Math.abs(x);
		int	 dY = Math.abs(y);
		
		int angle = 45;
		
		if(dX != dY) {
			// The smaller side over the larger, scaled by 1024, keeps the search within 0..45
			// degrees; the result is mirrored when dY is larger.
			int ratio = (dX > dY)?((dY<<10)/dX):((dX<<10)/dY);
			int lo = 0;
			int hi = 45;
			int mid = 0;
			
			// binary search in the tangent table; the last probed index is the result
			for(int i = 0;i<6;i++) {
				// Example: x=100, y=50 gives ratio 512, and the probes 22, 33, 27, 24, 25, 26
				// leave mid at 26.
				if(hi - lo <= 1)
					break;
				
				mid = (hi + lo ) >>1;
			
				if(ratio > tanData[mid])
					lo = mid;
				else
					hi = mid;
			}
			
			angle = (dY > dX) ? 90 - mid : mid;
		}
		   
	    // Quadrant fix-up: x=-10, y=-10 starts at 45, becomes 135, then 225.
	    if(x < 0) angle = 180 - angle;
		if(y < 0) angle = 360 - angle;
		
		return angle;
    }
	
	
	public static int RvX(int degree,int ox,int oy) {
		// Products carry the 1024 scale, which >>10 removes; rotating (100,0) by 90 gives RvX 0
		// and RvY 100.
		return (cos(degree)*ox - sin(degree)*oy) >>10;
	}
	
	
	public static int RvY(int degree,int ox,int oy) {
		return (sin(degree)*ox + cos(degree)*oy) >>10;
	}
	
	public static int getLength( int dX, int dY )
    {
		if(dX < 0)
			dX = -dX;
		if(dY < 0)
			dY = -dY;
		
		int s = dX + dY;
		if(s == 0) return 0;		
		// Example: dX=3, dY=4 gives s=7 and val=4*(18-4)=56, so the result is 5.
		int val = (dX > dY)?(dX*(18-((dX<<3)/s))):(dY*(18-((dY<<3)/s)));
		
		return (val/10);
    }
    
	public static int getRadLength(int sr,int tr,boolean clockWise) {
		sr = sr%360;
		tr = tr%360;		
		if(sr<0)sr += 360;
		if(tr<0) tr+= 360;
		
		// Clockwise results run 1..360 and counterclockwise -1..-360, so equal angles give a full
		// turn; sr=350, tr=10 gives 20 clockwise and -340 otherwise.
		if(clockWise)
			return (tr > sr)?(tr-sr):(tr - sr + 360);
		else
			return (sr > tr)?(tr-sr):(tr - sr - 360);
	}
	
	public static int OverDivide(int top,int bottom) {
		int nMod = top%bottom;
		int nResult = top/bottom;
		
		// Rounds up for positive operands: 7 and 2 give 4.
		if(nMod !=0)
			nResult++;
		return nResult;
	}
	
	public static float approach(float fCurrent,float fTarget,float speed,float breakPoint) {
		float approachin = 1.0f/speed;
		float approachout = speed;
		// Weights 1/speed on current and speed on target, so speed 2 moves 0 toward 10 to 8.
		float blend = (fCurrent*approachin + fTarget*approachout)/(approachout + approachin);
		float diff= Math.abs(blend - fTarget);
		if(diff<breakPoint)
			blend = fTarget;
		return blend;
	}
	
	public static float approach2(float fCurrent,float fTarget,float delta) {
		if(fCurrent>fTarget) fCurrent-=delta;
		if(fCurrent<fTarget) fCurrent+=delta;
		float diff= Math.abs(fCurrent - fTarget);
		if(diff<delta)
			fCurrent = fTarget;
		return fCurrent;
	}
	
	public static int Sigma(int n1,int n2) {
		int result = 0;
		// Inclusive sum, 0 when n1 > n2: Sigma(3,5) is 12.
		for(;n1<=n2;n1++)
			result += n1;
		return result;
	}
}
