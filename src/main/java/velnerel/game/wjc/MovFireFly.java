/*
 * A single firework stepped by play(). It waits for its start time, rises on a ballistic curve and
 * bursts with a sound, then falls either steadily or while flickering colours. Time is counted in
 * 8 ms ticks since tmStart. Static fields shared by all instances mute the launch sound for 500 ms
 * after any burst and rotate the starting colour type.
 */
package velnerel.game.wjc;

import java.util.Random;

public class MovFireFly {
	static long tSoundBan;
	CCC3 App;

	MovFireFly(CCC3 app) {
		App = app;
	}

	Random rnd = new Random();
	static final int MAX_TYPE = 5;
	static int nColorType;
	int nType, vy0, vy;
	int yOrg;
	int hx, hy, prevHy;

	int nScene = 0;
	int rgbOrg, rgbDrop;
	long tmStart;
	long seed;
	int lastDrawTick = 0, flickerCount = 0;
	int rgbType[] = { 0xFF, 0xFF00, 0xFF0000, 0xFFFF00, 0xFFFF, 0xFF00FF, 0xFFFFFF, };

	public int getRnd(int max) {
		return Math.abs(rnd.nextInt() % max);
	}

	boolean play() {
		long tm = System.currentTimeMillis();
		// Before a delayed start t is negative and nothing happens.
		int t = (int) (tm - tmStart) >> 3;
		if (t < 0)
			return true;

		switch (nScene) {
			case 0:
				if (tSoundBan < System.currentTimeMillis()) {
					App.playEffect(R.raw.fx03);
				}
				// Falls through, so the rise starts in the same call.
				++nScene;
			case 1:
				// Height is vy0 * t / 32 - 5 * t² / 1024. With vy0 = 70 it peaks at 245 near t =
				// 224, about 1.8 s.
				hy = (vy0 * t >> 5) - (t * t * 5 >> 10);
				int n = Math.max(t - 16, 0);

				// This is the height 16 ticks earlier. Rising less than 4 units over that span
				// counts as the apex and moves to the burst.
				prevHy = (vy0 * n >> 5) - (n * n * 5 >> 10);

				lastDrawTick = t;
				if (hy > 4 && hy < prevHy + 4) {
					++nScene;
				}

				prevHy = hy;
				break;
			case 2:
				App.playEffect(R.raw.fx02);
				tSoundBan = System.currentTimeMillis() + 500;

				resetTimer();
				// Random burst style: scene 3 falls, scene 4 falls while changing colour.
				nScene = 3 + getRnd(2);

				lastDrawTick = 0;
				prevHy = hy;
				break;
			case 3:
				// Height drops by t² / 4096 on every call, accumulating through prevHy. The fall
				// ends after 147 ticks.
				hy = prevHy - (t * t >> 12);
				if (t > 147)
					nScene = 999;

				prevHy = hy;
				break;
			case 4:
				if (t > 100) {
					nScene = 999;
					prevHy = hy;
					break;
				}
				hy = prevHy - (t * t >> 12);

				// Every 25 ticks (200 ms) a new colour is chosen, stepping nType through rgbType.
				if (t > lastDrawTick + 25) {
					// The masked random value plus 0x303030 keeps each channel within 0x30..0xAF
					// before the base colour is OR-ed in.
					rgbOrg = ((rnd.nextInt() & 0x7F7F7F) + 0x303030) | rgbType[((nType++) % rgbType.length)];
					lastDrawTick = t;
					flickerCount = 0;
				}
				prevHy = hy;
				break;
			default:
				return false;
		}
		return true;
	}

	void resetTimer() {
		tmStart = System.currentTimeMillis();
	}

	void birth(int newX, int newTmStart, int newYOrg, long seed) {
		tmStart = System.currentTimeMillis() + newTmStart;

		this.seed = seed;
		rnd.setSeed(seed);
		nType = (nColorType++ % rgbType.length);
		// Launch speed from 65 to 74.
		vy0 = Math.abs(rnd.nextInt()) % 10 + 65;
		vy = vy0;
		hx = newX;
		hy = prevHy = 0;
		yOrg = newYOrg;
		rgbDrop = ((rnd.nextInt() & 0x7F7F7F) + 0x303030) | rgbType[nType];
		rgbOrg = rgbDrop;
		nScene = 0;

	}
}
