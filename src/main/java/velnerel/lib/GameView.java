/*
 * Runs a game on a SurfaceView: a worker thread wakes repeatedly, hands queued input codes to the
 * current drag anchor or to keyPressed, has OnDraw paint into an offscreen back buffer, then
 * copies that buffer to the screen, fading it in during a transition or cropping it while zoomed.
 * Drawing uses a virtual area of ASW by ASH units mapped to the buffer through rX and rY, and
 * touches become ints holding the scaled x in the low 12 bits, the y above them, and event flags.
 * The constructor must run setMetrics before surfaceCreated starts the thread, and
 * surfaceDestroyed stops it. Game states sit on a small stack, and static helpers wrap sound and
 * speech or post Messages to the activity's Handler.
 */
package velnerel.lib;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import velnerel.game.wjc.Misc;
import velnerel.game.wjc.PNGList;
import velnerel.game.wjc.R;

public class GameView extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Read by doSpeech and stopSpeech; while false neither speaks nor stops speech.
	 */
	protected static boolean bText2Speech = true;

	/**
	 * Centre of the virtual area, set by recalcLayout to ASW/2 and ASH/2.
	 */
	public static int cx, cy;

	public static int HANFONT_WIDTH = 11;
	public static int ENGFONT_WIDTH = 6;
	public static int FNT_HEIGHT;
	/**
	 * Shorter side of the display in pixels, written by every setMetrics call even when the buffer
	 * is kept.
	 */
	public static int RSH;

	/**
	 * Virtual width; recalcLayout may replace it with a value derived from ASH and the buffer's
	 * aspect ratio.
	 */
	public static int ASW = 546;
	public static int ASH = 320;
	/**
	 * Virtual units per buffer pixel; touch coordinates are multiplied by these, drawing
	 * rectangles divided by them.
	 */
	public static float rX = 1, rY = 1;

	public static Context mContext;

	public static Graphics mGameCanvas;

	public static WorkerThread mThread;
	/**
	 * Starts true; OnResume clears it, and queued speech is dropped while it is set.
	 */
	public static boolean bPaused = true;
	/**
	 * While set, the worker loop skips OnDraw but still posts the back buffer.
	 */
	public static boolean bRunLock;
	public static SurfaceHolder mSurfaceHolder;

	/**
	 * Offered each input code before keyPressed; when its onInput returns true the code goes no
	 * further.
	 */
	public static CtrlBase DraggingAnchor;
	public static Handler mHandler;

	public MSR msr = new MSR();
	public PNGList png = new PNGList();
	public CtrlPopup  dlg = new CtrlPopup();
	public TextFile	  txt = new TextFile();

	public PointerShow ptShow = new PointerShow();

	public RectF orgRect = null;
	/**
	 * Back-buffer size in pixels, with the long display side as width.
	 */
	Rect actRect = null;
	private Image imgDragging = null;
	private Bitmap mBackBuffer;

	public long tLastTime = 0;
	static long _dt;
	/**
	 * Target frame length in milliseconds.
	 */
	static final long SPF = 40;

	KeyguardManager km = null;

	public boolean bDrawWaitCursor = false;
	String strJobMessage = "";
	Bitmap bmpOrg = null;
	Image imgDim = null;
	/**
	 * Wait-cursor state: two colours blended across the dots, the time of the last colour change,
	 * and dot offsets; trail has 10 rows though only 8 are filled.
	 */
	int rgbOld=0, rgbNew=16767232, tOld=0, trail[][] = new int[10][2];
	Random rnd = new Random();
	Paint ptWait = null;

	public int nLastGameState = -1, nGameState;
	public int nAniTicker = 0, nScene, nLastScene, nSelect = 0, volMusic = 50, volFX = 50;
	/**
	 * State stack of nine slots, indexed by nStateStackPos.
	 */
	public int nUpperGameState[] = new int[9];
	public int nStateStackPos = 0;

	Rect rcDirty = new Rect();
	boolean bHoldDispatch = false;
	/**
	 * 1 means no transition; endTransition sets 0 and the worker loop raises it frame by frame
	 * back to 1.
	 */
	float fTransition = 1;
	/**
	 * Carries packed touch codes from the UI thread to the worker thread in arrival order.
	 */
	Vector<Integer> keyRing = new Vector<Integer>();
	/**
	 * Uptime at which a held touch becomes a long click; 0 means none pending.
	 */
	long tLongClicked = 0;

	boolean bZoom = false, bZoomEnabled=false;

	float fZoom=1, fZoomCenterX=0, fZoomCenterY=0;
	public float fMaxZoomRate = 1;
	/**
	 * Uptime after which zooming starts; 0 means not approved.
	 */
	long tZoomApproved = 0;

	/**
	 * Frame loop run by the thread started in surfaceCreated; all game drawing and queued input
	 * handling happen on it.
	 */
	class WorkerThread extends Thread
	{
		public boolean m_bRun = true;

		public WorkerThread()
		{

		}

		/**
		 * Sizes are ignored; only the dirty window is reset to the whole buffer.
		 */
		public void setSurfaceSize(int width, int height)
		{
			ResetWindow();
		}

		@Override
		public void run()
		{
			// OnDraw runs only when this is false, so the first pass posts the empty buffer before
			// any game drawing.
			boolean bFinished = true;

			tLongClicked = 0;
			_dt = 0;
			tLastTime = SystemClock.uptimeMillis();

			while (m_bRun)
			{
				_dt = SystemClock.uptimeMillis() - tLastTime;

				long waitms = Math.min(SPF, SPF - _dt);
				tLastTime = SystemClock.uptimeMillis();


				// A due long click takes the whole pass; queued codes then wait for the next
				// iteration.
				if (tLongClicked != 0 && tLongClicked < tLastTime)
				{
					tLongClicked  = 0;
					onLongClick();
				}
				else
				{
					while (!keyRing.isEmpty())  {
						int keyParam = keyRing.remove(0);
						if( DraggingAnchor == null || !DraggingAnchor.onInput(keyParam))
							keyPressed(keyParam);

						// Zoom tracking sees every code, whether or not the anchor consumed it.
						if( bZoomEnabled )
							doZoomService( keyParam );
					}
				}

				// OnDraw runs once after each posted frame, and not while a transition is fading
				// in, so the faded image stays fixed.
				if (!bFinished && !bRunLock && fTransition==1)
				{
					mGameCanvas.reset();
					OnDraw(mGameCanvas);
					bFinished = true;
				}

				// While held, nothing reaches the screen, but OnDraw keeps redrawing on every
				// pass, so the held frame ends up in the buffer when endTransition lets it show.
				if (bHoldDispatch)
				{
					bFinished = false;
					continue;
				}

				Canvas c = null;
				// Shares the lock with registerDragImage, so the drag image cannot change
				// mid-frame.
				synchronized (mSurfaceHolder)
				{
					try
					{
						c = mSurfaceHolder.lockCanvas();

						// A null canvas means the surface is not ready; continue leaves nothing to
						// unlock.
						if( c == null ){
							Thread.yield();
							continue;
						}

						if (fTransition < 1)
						{
							float w = c.getWidth(), h = c.getHeight();

							RectF dst = new RectF(0, 0, w, h);
							// Each side shrinks by size/3.236 times (1 - fTransition); at
							// fTransition 0 and width 1280 that is about 395 pixels a side.
							dst.inset( (float)(w/3.236)*(1-fTransition), (float)(h/3.236)*(1-fTransition) );
							mGameCanvas.copy_paint.setAlpha( (int)(255*fTransition) );
							c.drawBitmap(mBackBuffer, null, dst, mGameCanvas.copy_paint);
							mGameCanvas.copy_paint.setAlpha(255);
							// Halves the gap to 1 each frame: 0, 0.5, 0.75 … after seven steps it
							// reaches 0.992, passes 0.99 and snaps to 1, so eight frames fade in,
							// the first fully transparent.
							fTransition = (fTransition + 1) / 2;
							if (fTransition > 0.99f)
								fTransition = 1;
						}
						else
						{
							if( isZooming() )
								c.drawBitmap(mBackBuffer, rcWindow, actRect, fZoom==fMaxZoomRate ? mGameCanvas.copy_paint : null );
							else
								c.drawBitmap(mBackBuffer, 0, 0, null);
						}

						// Overlays go straight to the surface canvas, so the back buffer and
						// OnDraw never contain them.
						drawAnimation(c);

						if( imgDragging != null )
							drawDragging( c );
						else
							ptShow.Draw(c);

						bFinished = false;
					}
					finally
					{
						if (c != null)
						{
							try
							{
								mSurfaceHolder.unlockCanvasAndPost(c);
							} catch (Exception e)
							{
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Also pauses sound through MidiPause.
	 */
	public void OnPause()
	{
		bPaused = true;
		MidiPause(true);
	}

	public void OnResume()
	{
		bPaused = false;
		MidiPause(false);
	}

	public void OnStart()
	{

	}

	public void OnRestart()
	{

	}

	public void OnStop()
	{

	}

	public void OnDestroy()
	{
		if( mTts!=null )
		{
			mTts.stop();
			mTts.shutdown();			
		}
	}

	/**
	 * Milliseconds between the starts of the last two frames.
	 */
	public long getDT() { return _dt; }

	// Graphics
	public void OnDraw(Graphics g)
	{
		
	}

	// Keyboard
	public void keyPressed(int keyCode) {}
	public void keyRepeated(int keyCode) {}
	public void keyReleased(int keyCode) {}

	/**
	 * mContext and mHandler are static, so the last constructed view replaces them for every
	 * static helper.
	 */
	public GameView(Context context, Handler aHandler)
	{
		super(context);
		mContext = context;
		mHandler = aHandler;

		mSurfaceHolder = getHolder();

		km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);

		Display rDisp = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Builds the back buffer and Graphics before the surface exists, so they are ready when
		// the thread starts.
		setMetrics(rDisp.getWidth(), rDisp.getHeight());
		mSurfaceHolder.addCallback(this);
	}

	// This is the constructor that gets called when we inflate a SurfaceView from XML
	public GameView(Context context, AttributeSet attrs)
	{
		// everything else is handled by our superclass
		super(context, attrs);

		mContext = context;
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);

		Display rDisp = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE ))
			.getDefaultDisplay();
		setMetrics( rDisp.getWidth(), rDisp.getHeight() );
	}

	/**
	 * After the swap `width` holds the short side and `height` the long one, so 720x1280 and
	 * 1280x720 both yield a 1280x720 buffer.
	 */
	void setMetrics(int width, int height)
	{
		if( height <= width ) // forced landscape
		{
			int tmp = height;
			height = width;
			width = tmp;
		}

		RSH = width;

		// Same size keeps the existing buffer and its contents; only RSH changes.
		if ((actRect != null) && (actRect.width() == height && actRect.height()==width))
			return;

		// A new buffer and Graphics replace the old ones, so earlier drawing is lost and static
		// mGameCanvas references change.
		mBackBuffer = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
		mBackBuffer.setHasAlpha(false);
		mGameCanvas = new Graphics(mBackBuffer);
		mGameCanvas.drawRGB(0, 0, 0);

		actRect = new Rect(0, 0, height, width);
		ResetWindow();

		recalcLayout(true);
	}

	/**
	 * With forcing on, ASW is recomputed when the buffer is narrower than 1024:600; for a 1280x800
	 * buffer 768000 < 819200, so ASW = 320*1280/800 = 512 and rX = 0.4.
	 */
	public void recalcLayout(boolean _forceScale3_4)
	{
		float cw = actRect.width(), ch = actRect.height();
		if (_forceScale3_4 && (600f * cw < 1024f * ch))
		{
			ASW = (int) (ASH * cw / ch);
		}

        orgRect = new RectF( 0, 0, ASW, ASH );

        // Font sizes are copied only after the Graphics has been rescaled, since they depend on
        // the scale.
        mGameCanvas.scale2Screen(cw / ASW, ch / ASH);
        HANFONT_WIDTH = mGameCanvas.HANFONT_WIDTH;
        ENGFONT_WIDTH = mGameCanvas.ENGFONT_WIDTH;

        FNT_HEIGHT = mGameCanvas.FNT_HEIGHT;

        rX = ASW / cw;
        rY = ASH / ch;

        cx = ASW / 2;
        cy = ASH / 2;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		setMetrics(width, height);
		if (mThread != null)
			mThread.setSurfaceSize(width, height);

		// this is implicitly an orientation/configuration change
		setFocusable(true);
	}

	/**
	 * Starts the loop only if none is running, so repeated creation does not start a second
	 * thread.
	 */
	public void surfaceCreated(SurfaceHolder holder)
	{
		// start the thread here so that we don't busy-wait in run() waiting for the surface to be created
		setFocusable(true);

		if (mThread == null)
		{
			mThread = new WorkerThread();
			mThread.m_bRun = true;
			mThread.start();
		}
	}

	/**
	 * Clears the run flag and waits up to 500 ms; the loop repeats only if join throws, so a
	 * thread still alive after that wait is detached and mThread cleared anyway.
	 */
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		mThread.m_bRun = false;
		boolean retry = true;
		while (retry)
		{
			try
			{
				mThread.join( 500 );
				retry = false;
			} catch (Exception e)
			{
			}
		}

		mThread = null;
	}

	private static TextToSpeech mTts;

  /**
   * Creates the engine once; if initialisation reports failure the listener stops, shuts down and
   * clears it, so later calls fall back to silence.
   */
  public void initVoiceEngine()
  {
	if( mTts == null )
    try
    {
    	mTts = new TextToSpeech( mContext, new TextToSpeech.OnInitListener() // mContext is an existing context such as the current Activity
    	{
         @Override
    	 public void onInit(int status)
    	 {
    	 if (status != TextToSpeech.SUCCESS)
    	 {
    		 	mTts.stop();
    			mTts.shutdown();
    			mTts = null;
             }
    	 }
    	});
    }
    catch( Exception e )
    {
    	Log.e("velnerel.lib", "TTS initialization failed." + e.toString());
    }
  }

  /**
   * Switches the engine to Korean as a side effect; missing data or an unsupported language gives
   * false.
   */
  public boolean canSpeakKorean()
  {
	  if( mTts == null )
		  return false;

	    int availableTTS = mTts.setLanguage(Locale.KOREA);
	    if (availableTTS == TextToSpeech.LANG_MISSING_DATA || availableTTS == TextToSpeech.LANG_NOT_SUPPORTED) 
	    	return false;
	    
	    return true;
  }
  
		public static void doSpeech( int resId, boolean bFlush )
		{
			String szMsg = ArmActivity.theActivity.getString(resId);
			doSpeech( szMsg, bFlush );
		}

	  	public static void doSpeech( String szMsg, boolean bFlush )
	  	{
	  		// Picks Korean when the activity's resource type is "ko", US English otherwise.
	  		doSpeech( szMsg, ArmActivity.mResType.equals("ko") ? Locale.KOREA : Locale.US, bFlush );
	  	}
	  	
	  	public void stopSpeech()
	  	{
			if( mTts != null && bText2Speech )
				mTts.stop();
	  	}
	  	
  		/**
  		 * Work runs later on the UI thread, so mTts, the toggle and bPaused are checked when it
  		 * runs, not when called. setLanguage is called unless getLanguage returns the same Locale
  		 * object; newlines become spaces, and bFlush drops speech already queued. Exceptions are
  		 * swallowed.
  		 */
  		public static void doSpeech( final String szMsg, final Locale loc, final boolean bFlush )
  		{
  			ArmActivity.theActivity.runOnUiThread(new Runnable(){
  				public void run()

  			{
  				try
  				{
  					if( mTts == null || !bText2Speech )
  						return;
  					
  					if (bPaused) return;
  					if (loc != mTts.getLanguage())
  					{
  						int availableTTS = mTts.setLanguage(loc);
  						if (availableTTS == TextToSpeech.LANG_MISSING_DATA || availableTTS == TextToSpeech.LANG_NOT_SUPPORTED)
  						{

  							return;
  						}
  					}
  					mTts.speak(szMsg.replaceAll("\n", " "), bFlush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null);
  				} catch (Exception e)
  				{
  				}
  			}});
  		}

		public void playEffect( int resId )
		{
			Sound.play(resId, false);
		}

		public void playMMFRaw( int resId, boolean bFade )
		{
			Sound.playbg( resId, bFade );
		}

		public void MidiPause( boolean bPause )
		{
			if( bPause )
				Sound.pause();
			else
				Sound.resume();
		}

		public void MidiStop()
		{
			Sound.stopbg();
		}

		public void forceStopEffect()
		{
			Sound.stop();
		}

	  	/**
	  	 * Returns "not Found" when the package lookup fails.
	  	 */
	  	public static String getVersionName()
	  	{
	  		PackageInfo pi;
			try
			{
				pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e)
			{
				return "not Found";
			}
			return pi.versionName;
	  	}

	  	public static String getVersionCode()
	  	{
	  		PackageInfo pi;
			try
			{
				pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e)
			{
				return "not Found";
			}
			
			return Integer.toString( pi.versionCode );
	  	}
  
	  	/**
	  	 * Reports only whether the package manager knows the name; the returned info is not kept.
	  	 */
	  	public static boolean isInstalledPackage(String pName) 
	  	{
	        PackageManager pMan = mContext.getPackageManager();
	        try 
	        {
	            PackageInfo pInfo = pMan.getPackageInfo(pName, 0);
	        } 
	        catch (PackageManager.NameNotFoundException e) 
	        {
	            return false;
	        }
	        
	        return true;
		}
	
		public static void doVibration( int nTimeout )
		{
			Vibrator vibrator = (Vibrator) mContext.getSystemService( Context.VIBRATOR_SERVICE );
			vibrator.vibrate( nTimeout );
		}
  
		public static void showWaitDialog( boolean bShow )
		{
			showWaitDialog(bShow, Misc.getString(R.string.waitplease));
		}

		public static void showWaitDialog( boolean bShow, CharSequence msg )
		{
			// arg1 carries the show flag as 1 or 0 and obj the message; the activity's Handler
			// does the work on its own thread.
			mHandler.sendMessage( Message.obtain(mHandler, ArmActivity.SHOW_WAITDIALOG, bShow?1:0, 0, msg) );
		}
		
		public static void showBriefMsg( CharSequence msg )
		{
			mHandler.sendMessage( Message.obtain( mHandler, ArmActivity.MSDLG_onERROR, msg ) );
			
			// The cast means a CharSequence that is not a String throws ClassCastException after
			// the message is posted.
			doSpeech( (String)msg, true );
		}
		
		public static void showMessageBox( CharSequence msg )
		{
			mHandler.sendMessage( Message.obtain( mHandler, ArmActivity.SHOW_DIALOG, msg ) );
		}
		
		public static void showPurchaseDialog( Object payload )
		{
			mHandler.sendMessage( Message.obtain( mHandler, 1, payload ) );
		}
  
		public static void goSKAFSearch()
		{
			mHandler.sendMessage( Message.obtain( mHandler, ArmActivity.GO_SKAFSEARCH ) );
		}
	  	public static void goSKAFDownload( String query)
		{
			mHandler.sendMessage( Message.obtain( mHandler, ArmActivity.GO_SKAFDOWNLOAD, query ) );
		}
	  	public static void goOZSearch()
		{
			mHandler.sendMessage( Message.obtain( mHandler, ArmActivity.GO_OZSEARCH ) );
		}
	  	public static void goOZDownload( String query)
		{
			mHandler.sendMessage( Message.obtain( mHandler, ArmActivity.GO_OZDOWNLOAD, query ) );
		}
	  	public static void goOlleSearch()
		{
			mHandler.sendMessage( Message.obtain( mHandler, ArmActivity.GO_OLLESEARCH ) );
		}
	  	public static void goOlleDownload( String query)
		{
			mHandler.sendMessage( Message.obtain( mHandler, ArmActivity.GO_OLLEDOWNLOAD, query ) );
		}
	  	public static void callPhone( String number )
		{
			mHandler.sendMessage( Message.obtain( mHandler, ArmActivity.CALL, number ) );
		}

		public static void showKeyboard( ResultReceiver rr )
		{
			mHandler.sendMessage( Message.obtain( mHandler, ArmActivity.SHOW_KEYBOARD, rr ) );
		}
		
		public static void openGallery( MSUriReciever ur )
		{
			mHandler.sendMessage( Message.obtain( mHandler, ArmActivity.OPEN_GALLERY, ur ) );
		}
		public static void takePicture( MSUriReciever ur )
		{
			mHandler.sendMessage( Message.obtain( mHandler, ArmActivity.TAKE_PICTURE, ur ) );
		}

		public static void goURL( String query )
		{
			mHandler.sendMessage( Message.obtain( mHandler, ArmActivity.GO_URL, query ) );
		}
	
	/**
	 * The dirty window covers the whole buffer in pixels.
	 */
	public void ResetWindow()
	{
		rcDirty.set(actRect);
	}

	public void SetWindow(int x, int y, int w, int h)
	{
		
		// Multiplies by rX/rY; with rX 0.4, x=100 and w=50 give left 40 and right 60.
		rcDirty.set(
				(int) (x * rX), 
				(int) (y * rY),
				(int) ((x + w) * rX),
				(int) ((y + h) * rY));
	}

	public void dimmScreen()
	{
		// A positive "LowMemory" parameter first makes CtrlBase.png run memoryControl(0.5f) to
		// make room for the blurred copy.
		if( ArmActivity.getLocalParam( "LowMemory", 0 ) > 0 )
			CtrlBase.png.memoryControl(0.5f);
		
		System.gc();
		Bitmap bmpDim = BlurBuilder.blur(ArmActivity.theActivity, mBackBuffer);
		if (bmpDim != null)
		{
			mGameCanvas.drawBitmap(bmpDim, null, orgRect, null);
			// The blur may return the buffer itself, which must not be recycled.
			if( mBackBuffer != bmpDim )
				bmpDim.recycle();
		}
	}

	/**
	 * Works in pixels through a half-size copy: with rX 0.4, a region 200 units wide covers 500
	 * pixels and the copy is 250. Clearing the matrix keeps the scaled canvas from rescaling the
	 * pixel rectangle, and the second pass shrinks the already smoothed result again.
	 */
	public void dimmScreen( float x, float y, float w, float h )
	{
		Image dstImg = Image.createImage( (int)(w/rX/2), (int)(h/rY/2) );
		Graphics g = dstImg.getGraphics();
		RectF rect = new RectF( x/rX, y/rY, (x+w)/rX, (y+h)/rY );

		g.copy_paint.setAntiAlias(true);
		mGameCanvas.save();
		mGameCanvas.setMatrix(null);
		for( int i=0; i<2; i++ ) // double blur
		{
			g.drawBitmap(mBackBuffer, new Rect( (int)(x/rX), (int)(y/rY), (int)((x+w)/rX), (int)((y+h)/rY) ), new RectF(0, 0, w/rX/2, h/rY/2), g.copy_paint);
			mGameCanvas.drawBitmap(dstImg.bmp, null, rect, g.copy_paint);
		}
		g.copy_paint.setAntiAlias(false);

		mGameCanvas.restore();
	}


  void drawAnimation(Canvas c)
	{
		// Cursor sits at the screen centre with a radius of 12/rY pixels.
		if( bDrawWaitCursor )
			doAtomAnimation( c, actRect.centerX(), actRect.centerY(), (int)(12/rY));
	}
  
	/**
	 * Each second a new random colour replaces the target and the old target becomes the start
	 * colour. Eight dots sit 45 degrees apart, turning with time divided by 3, each offset being d
	 * times the sine or cosine shifted right by 9. Depends on showWaitCursor having created
	 * ptWait.
	 */
	void doAtomAnimation( Canvas c, float x, float y, int d )
	{
        int tick = (int) (System.currentTimeMillis());
        // abs keeps the change going after the int-truncated millisecond clock wraps.
        if (Math.abs( tick - tOld) >= 1000)
        {
            rgbOld = rgbNew;
            rgbNew = rnd.nextInt() & 0x00ffffff;
            tOld = tick;
        }

        int speed = 3, baseAngle = tick / speed;
        for (int i = 0; i < 8; i++)
        {
            int a = baseAngle + 45 * i;
            trail[i][0] = d * MathExt.cos( a ) >> 9;
            trail[i][1] = d * MathExt.sin( a ) >> 9;
        }

        float dr = 5 / rY;
        ptWait.setStyle(Paint.Style.FILL_AND_STROKE);
        RectF r = new RectF();
        for (int i = 0; i < 8; i++)
        {
            ptWait.setColor(0xff000000 | Graphics.getRGB2(i, 8, rgbOld, rgbNew));
            int tx = trail[i][0], ty = trail[i][1];
            r.set(tx + x - dr, ty + y - dr, tx + x + dr, ty + y + dr);
            c.drawOval(r, ptWait);
        }

        // Black stroked text drawn first gives the white fill an outline.
        if( strJobMessage.length() > 0 )
        {
        	float dy = 3/rY;
            ptWait.setStyle(Paint.Style.FILL_AND_STROKE);
            ptWait.setColor( 0xff000000 );
            c.drawText( strJobMessage, x, y+dy, ptWait );
            ptWait.setStyle(Paint.Style.FILL);
            ptWait.setColor( 0xffffffff );
            c.drawText( strJobMessage, x, y+dy, ptWait );
        }
	}
  
	/**
	 * Text size and alignment are fixed on the first call.
	 */
	public void showWaitCursor( boolean bShow, String msg )
	{
		bDrawWaitCursor = bShow;
		strJobMessage = msg;
		if( ptWait == null )
		{
			ptWait = new Paint(Paint.ANTI_ALIAS_FLAG);
			ptWait.setTextSize( 10/rX );
			ptWait.setTextAlign( Paint.Align.CENTER );
		}
	}
	
	/**
	 * Pushes the current state; a tenth nested call runs past the nine slots and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void callState(int _state)
	{
		nUpperGameState[nStateStackPos++] = nGameState;
		nGameState = _state;
	}

	public void resetState(int _state)
	{
		nStateStackPos = 0;
		nGameState = _state;
	}

	public void resetStateStack()
	{
		nStateStackPos = 0;
	}

	/**
	 * Pops the caller's state, or falls back to 512 when the stack is empty.
	 */
	public void returnState()
	{
		if (nStateStackPos > 0)
			nGameState = nUpperGameState[--nStateStackPos];
		else
			nGameState = 512;
	}

	/**
	 * Sets the state directly; true also empties the stack.
	 */
	public void jumpState(int nRelative, boolean isTrue)
	{
		nGameState = nRelative;
		if (isTrue)
			nStateStackPos = 0;

	}

	/**
	 * Freezes the screen while the next scene is drawn; endTransition then fades it in.
	 */
	public void beginTransition()
	{
		bHoldDispatch = true;
	}

	public void endTransition()
	{
		if (bHoldDispatch)
		{
			bHoldDispatch = false;
			fTransition = 0;
		}
	}

	public static void setDraggingAnchor(CtrlBase anchor)
	{
		GameView.DraggingAnchor = anchor;
	}

	public static boolean IsDragging(CtrlBase _anchor)
	{
		return _anchor == DraggingAnchor;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		// Back is left to the activity, which asks whether to quit.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return false;
		keyPressed(keyCode);
		return true;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		keyRepeated(keyCode);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return false;
		keyReleased(keyCode);
		return true;
	}

	public void registerDragImage(Image imgSrc)
	{
		synchronized (mSurfaceHolder)
		{
			imgDragging = imgSrc;
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Packs x into the low 12 bits and y above them: a touch at 500,300 with both ratios 0.4
		// gives 200 | (120 << 12) = 491720 before flags.
		int res = (int) (rX * event.getX()) | ((int) (rY * event.getY()) << 12);
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			ptShow.setParam(event.getX(), event.getY(), event.getPressure());
			res |= defkey.POINTER_PRESSED;
			// Holding still until this deadline passes fires onLongClick; moves for which setParam
			// returns true push it back, and release cancels it.
			tLongClicked = SystemClock.uptimeMillis() + defkey.POINTER_LONGCLICK_TIME;
			break;
		case MotionEvent.ACTION_MOVE:
			if( ptShow.setParam(event.getX(), event.getY(), event.getPressure()) )
				tLongClicked = SystemClock.uptimeMillis() + defkey.POINTER_LONGCLICK_TIME;
			res |= defkey.POINTER_DRAGGED;
			break;
		case MotionEvent.ACTION_UP:
			ptShow.setParam(event.getX(), event.getY(), 0);
			tLongClicked = 0;
			res |= defkey.POINTER_RELEASED;
			break;
		default:
			// Other actions still queue a 0 code.
			res = 0;
			break;
		}

		keyRing.add(res);
		return true;
	}

	/**
	 * Builds a code from the last pointer position and offers it to the anchor first, as queued
	 * input is.
	 */
	public boolean onLongClick()
	{
		int res = (int)(rX * ptShow.tx) | ((int)(rY * ptShow.ty)<<12) | defkey.POINTER_LONGCLICK;
		if( DraggingAnchor == null || !DraggingAnchor.onInput(res) )
			keyPressed(res);
		return true;
	}

	public void ZoomEnable( boolean bEnable )
	{
		bZoomEnabled = bEnable;
		// Zoom starts 100 ms later, giving the pointer time to set a centre first.
		tZoomApproved = SystemClock.uptimeMillis() + 100;
	}
	
	/**
	 * Moves fZoom one step toward its target and keeps the zoom centre still on screen: centre 640
	 * at fZoom 2 gives left 320 and right 320 + 1280/2 = 960.
	 */
	private boolean isZooming()
	{
		if( tZoomApproved != 0 && tLastTime > tZoomApproved )
			bZoom = true;
		
		if( fZoom != 1 || bZoom )
		{
			fZoom = MathExt.approach( fZoom, bZoom ? fMaxZoomRate : 1, 1, 0.1f );
			rcWindow.left = (int)(fZoomCenterX - fZoomCenterX/fZoom);
			rcWindow.top = (int)(fZoomCenterY - fZoomCenterY/fZoom);
			rcWindow.right = (int)(rcWindow.left + actRect.width()/fZoom);
			rcWindow.bottom = (int)(rcWindow.top + actRect.height()/fZoom);				
			
			return true;
		}

		return false;
	}
	
	Rect rcWindow = new Rect();
	private void doZoomService(int keyParam)
	{
		switch( defkey.POINTER_PARAM(keyParam) )
		{
			// The centre follows the pointer in buffer pixels.
			case defkey.POINTER_PRESSED:
			case defkey.POINTER_DRAGGED:
				fZoomCenterX = defkey.POINTER_X(keyParam)/rX;
				fZoomCenterY = defkey.POINTER_Y(keyParam)/rY;
				break;

			case defkey.POINTER_RELEASED:
				// Release ends zooming; fZoom then shrinks back to 1 in isZooming.
				tZoomApproved = 0;
				bZoom = false;
				bZoomEnabled = false;
				break;
		}
	}

	PointF ptDrag = new PointF();
	RectF rcDrag = new RectF();
	void drawDragging( Canvas c )
	{
		// Copies the field so a concurrent registerDragImage cannot null it mid-draw.
		Image img = imgDragging;
		
		if( img == null )
			return;
			
		img.getPoint(0, ptDrag);
		rcDrag.set(0, 0, img.width/rX*fZoom, img.height/rY*fZoom);
		// Puts the image's first point under the finger, scaled by the current zoom.
		rcDrag.offset(ptShow.tx - ptDrag.x/rX*fZoom, ptShow.ty - ptDrag.y/rY*fZoom);
		c.drawBitmap(img.bmp, null, rcDrag, mGameCanvas.copy_paint);
	}

	/**
	 * Returns false, leaving Back to the caller.
	 */
	public boolean onBackPressed()
	{
		return false;
	}
}
