package velnerel.lib;

import android.graphics.Movie;
import android.os.SystemClock;

/**
 * GIF 처리와 관련된 클래스 입니다
 *
 */
public class GIFPlayer 
{
	Movie gif = null;
	boolean bPlaying = false;
	boolean bLoop = false;
	   
	int  nPlayTime; 
    int w;
	int h;
	
	int x;
	int y;

	/**
	 * GIF를 출력할 위치를 설정합니다	 
	 * @param x	: 출력할 x좌표
	 * @param y : 출력할 y좌표
	 */
	public void prepare(int x, int y)
	{
		this.x = x;
		this.y = y;

	}

	
	/**
	 * 지정된 GIF파일을 출력 메모리에 로딩합니다
	 * @param mlist : 파일 안에 GIF가 저장된 파일입니다
	 * @param idx : 저장된 GIF 중 로딩할 GIF의 인덱스 번호입니다
	 * @return 로딩에 성공하면 true
	 */
	public boolean Load(MSR mlist, int idx)
	{

		try
		{
			Movie mv = mlist.loadChunkMovie(idx);
			setGif(mv);
		}
		catch(Exception e)	
		{
			return false;
		}
		return true;
	}
	
	/**
	 * 로딩된 GIF를 수동으로 처리합니다	 
	 * @param gf : 로딩할 GIF입니다
	 */
	public void setGif(Movie gf)
	{
   	
        gif = gf;
        bPlaying = false;
   	
        if(gf != null) {
        	nPlayTime = gf.duration();        	
        	w  =  gf.width();  
        	h = gf.height();
        }
	}	
	
	
	/**
	 * GIF를 주기적으로 화면에 출력합니다
	 * @param bLoop
	 */
	public void play(boolean bLoop)
	{
		this.bLoop = bLoop;
		bPlaying = true; 
		// Frame time counts from here, so calling play again restarts at the first frame.
		mMovieStart = SystemClock.uptimeMillis();       		
	}
	
	
	
	/**
	 * 출력중인 GIF를 멈춥니다
	 */
	public void stop()
	{
		synchronized (this) {
	        // Uses draw's lock, so a frame in progress finishes first; later draws return until a
	        // GIF is set again.
	        gif = null;
		}
	}
	
	private long mMovieStart;

	/**
	 * 로딩되어 있는 GIF를 Bitmap을 출력하듯이 화면에 출력합니다
	 * @param g
	 */
	public void draw(Graphics g)
	{	
        // Centre plus anchor 3 cancels out, so the top-left lands on (x, y): x=10, w=100 gives 60,
        // then 60-50=10.
        if(gif != null) {        	
        	// 3 : 가로, 세로 중앙 정렬
        	draw(g, x + w/2,  y + h/2, Graphics.CENTER);
        }
	}

	/**
	 * 로딩되어 있는 GIF를 Bitmap을 출력하듯이 지정한 좌표에 출력합니다
	 * @param g : 그리기를 수행할 Graphics
	 * @param x : 그리기를 수행할 GIF의 x 좌표
	 * @param y :그리기를 수행할 GIF의 y좌표
	 * @param anchor : Anchor정보를 지정합니다
	 */
	public void draw(Graphics g, int x, int y, int anchor)
	{	
		synchronized (this) {
			if(gif == null) return;
			
			// 20 : 좌상단 기준이면 좌표를 보정하지 않습니다
			if(anchor != Graphics.LEFT_TOP)
			{
				// 8 : 오른쪽, 1 : 가로 중앙
				if((anchor & Graphics.RIGHT) == Graphics.RIGHT) 
				{
					// Right takes priority when both right and centre bits are set.
					x -= w;
				} else if((anchor & Graphics.HCENTER) == Graphics.HCENTER) 
				{
					x -= w/2;
				}
				
				// 32 : 아래쪽, 2 : 세로 중앙
				if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) 
				{
					y -= h;
				} else if((anchor & Graphics.VCENTER) == Graphics.VCENTER) 
				{
					y -= h/2;
				}
			}
	        

			// 정지 GIF는 재생 시간이 0이므로 첫 프레임을 출력합니다
			long elapsed = SystemClock.uptimeMillis() - mMovieStart;
			int relTime = nPlayTime > 0 ? (int)(bLoop ? elapsed % nPlayTime : Math.min(elapsed, nPlayTime)) : 0;
			// Time within the current cycle; started at 1000 ms, now 3500 ms, duration 1000 gives
			// 500, or without looping 1000, the last frame.
			gif.setTime(relTime);
			
	        	gif.draw(g, x, y, g.copy_paint);
		}
	}	

}
