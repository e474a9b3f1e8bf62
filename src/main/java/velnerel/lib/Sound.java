package velnerel.lib;

import android.annotation.SuppressLint;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import velnerel.game.wjc.R;

/**
 * Static audio helper: a SoundPool for short effects and a single MediaPlayer for background
 * music.
 */
public class Sound {
	public static final int MAX_VOLUME=100;
	static float fEffectVolume;
	static float fBGMVolume;
	static MediaPlayer bgm=null;
	static MediaPlayer fx=null;
	static private int[][] id;
	static SoundPool sp;

	static boolean bPaused = false;

	@SuppressLint("NewApi")
	public static void init(){
		// SoundPool.Builder needs API 21. Older versions use the constructor. Both allow 12
		// simultaneous streams.
		if(Build.VERSION.SDK_INT>= 21)
        {
            AudioAttributes attrs = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_GAME)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            sp = new SoundPool.Builder().setMaxStreams(12).setAudioAttributes(attrs).build();
        }
		else
        {
            sp = new SoundPool(12, AudioManager.STREAM_MUSIC,0);
        }
		// the sound effect resources are numbered consecutively from the first one
		id=new int[17][3];
		for(int i=0;i<id.length;i++) {
			id[i][0] = sp.load(ArmActivity.theActivity, R.raw.fx00 + i, 1);
			id[i][1] = -1;
		}
	}

	public static int ridLast;
	public static int ridBg;

	public static void playbg(final int rid,final boolean bLoop)
	{
		if(rid==0) return;
		if(bgm!=null)
		{
			// The track already set in ridBg is not restarted.
			if (rid == ridBg) return;
		}

		MediaPlayer.OnPreparedListener onPrepared = new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer player) {
					if (player != null) {
						player.setVolume(fBGMVolume, fBGMVolume);
						try{
							player.setLooping(bLoop);
							// When paused during preparation, playback is left for resume() to
							// start.
							if(!bPaused)
								player.start();
						}catch(Exception e){
							player.release();
							bgm=null;
							ridBg=-1;
						}
					}
				}
			};

		stopbg();
		try {
			if (bgm==null)
				bgm = new MediaPlayer();
			else
				bgm.reset();

			bgm.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);

			AssetFileDescriptor fd =ArmActivity.theActivity.getResources().openRawResourceFd(rid);

			// use fd.getStartOffset(), fd.getDeclaredLength()) for get pure WAV file data.
			bgm.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getDeclaredLength());

			// ridBg is set before preparation finishes, so a repeated request for the same track
			// while it prepares is ignored.
			ridBg = rid;
			bgm.setOnPreparedListener(onPrepared);
			bgm.prepareAsync();
			fd.close();
		} catch(Exception e) {
			ridBg=-1;
		}
	}

	public static void stopbg(){
		if(bgm==null) return;
		try{if(bgm.isPlaying()) bgm.stop(); }catch(Exception e){}
		bgm.release();
		bgm=null;
		ridBg=-1;
	}

    public static boolean isVib=false;
	/**
	 * Only looped entries holding a real stream id (>= 0) are stopped and cleared. A pending -2
	 * entry is left as is. The last one-shot stream of each effect is stopped as well.
	 */
	public static void stop(){
		for(int i=0;i<id.length;i++) {
			sp.stop(id[i][2]);
			if (id[i][1] >= 0) {
				sp.stop(id[i][1]);
				id[i][1]=-1;
			}
		}
	}

	public static void pause() {
		if(bPaused) return;
		bPaused=true;
		if(bgm!=null){
			try { 	bgm.pause(); } catch(Exception e){}

		}
		stop();
	}

	public static synchronized void resume() {
		if(!bPaused) return;
		bPaused=false;
		if(bgm!=null){
			try {
				bgm.start();
			} catch(Exception e){
				bgm.reset();
				ridBg=-1;
			}
		}
	}

	public static void play(int rid,boolean bLoop)
	{
		_play(rid,bLoop,1,1,1);
	}

	public static void play2D(int rid, boolean bLoop,float left,float right){
		_play(rid,bLoop,left,right,1);
	}

	public static void playRate(int rid,boolean bLoop, float rate){
		_play(rid,bLoop,1,1,rate);
	}
	
	public static void _play(int rid,final boolean bLoop,final float left,final float right,final float rate)
	{
		if(bPaused) return;
		// The index is relative to the base used in init, so it must fall in 0..16.
		final int index=rid-R.raw.fx00;

		// A looped effect that is already playing or pending is not started a second time.
		if(bLoop) {
			if (id[index][1] != -1)
				return;
			id[index][1]=-2;						//marks a looped sound as pending until its stream id is set
		}

		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				// A loop of -1 repeats until stopped, and 0 plays once. Priority is 0. A looped
				// stream id is kept in column 1 and a one-shot's in column 2.
				id[index][bLoop?1:2]=sp.play(id[index][0], left*fEffectVolume, right*fEffectVolume, 0, bLoop?-1:0, rate);
			}
		});
		t.start();
	}
	
	//0~100
	public static void setVolume(int v,boolean bBGM)
	{
		if(v<0) v=0;
		else if(v>MAX_VOLUME) v=MAX_VOLUME;

		// The 0..100 range maps to 0.0..1.0. For example, 50 gives 0.5.
		float f = v / 100.0f;

		if(bBGM) {
			fBGMVolume = f;
			if (bgm != null) bgm.setVolume(f, f);
		}else {
			fEffectVolume=f;
			if (fx!=null) fx.setVolume(f, f);
		}
	}

}
