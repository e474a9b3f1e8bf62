/*
 * Holds app-wide constants: ad network identifiers, an in-app purchase table, board drawing scales
 * and margins, system and screen state codes, and a few settings left mutable.
 */
package velnerel.game.wjc;

public class def {
	static final boolean bDoArmAuthentication=false;

	public static final String FaceBook_BannerID="YOUR_FACEBOOK_BANNER_ID";
	public static final String FaceBook_InterstiatialID="YOUR_FACEBOOK_INTERSTITIAL_ID";
	public static final String FaceBook_NativeID="YOUR_FACEBOOK_NATIVE_ID";

	static final String Admob_AppID="YOUR_ADMOB_APP_ID";
	static final String Admob_BannerUnitID="YOUR_ADMOB_BANNER_UNIT_ID";
	static final String Admob_FullScreenUnitID="YOUR_ADMOB_FULLSCREEN_UNIT_ID";
	static final String Admob_RewardUnitID="YOUR_ADMOB_REWARD_UNIT_ID";
	static final String Admob_NativeSideBanner="YOUR_ADMOB_NATIVE_SIDE_BANNER_ID";
	static final String Admob_FullScreenTextUnitID="YOUR_ADMOB_FULLSCREEN_TEXT_UNIT_ID";

	static final String Unity_AppID="YOUR_UNITY_APP_ID";
	static final String Unity_PlacementID="rewardedVideo";

	static final String AdColony_AppID="YOUR_ADCOLONY_APP_ID";
	static final String AdColony_ZoneID="YOUR_ADCOLONY_ZONE_ID";

	static final String[] strCV={ "[테스트]","","[무료]" };

	/**
	 * These four arrays are parallel, one entry per purchasable item, so they must keep the same
	 * length and order.
	 */
	static final int []nPriceCashItem={3300 };
	static final boolean []bConsumableItem={false};
	public static final String []strCodeCashItem={"ads_free"};
	static final String []strItemName={"광고제거상품"};

	/**
	 * nClientVersion and strExpiredAt, like KEYBOARD_SIZE and nBuildType below, are not final and
	 * can be reassigned at run time.
	 */
	static int nClientVersion=1;
	static String strExpiredAt="2011-04-10";

	static final String strGameName="WJC3";

	static final int SCROLL_BAR_SIZE=10;
	static final int MAX_TOUR=20;
	static final int MAX_CHARACTER=48;
	static final int FREE_TRIAL_TIME=180000;

	/**
	 * State_J maps a column to x*JANGGI_SCALE_X+JANGGI_MARGIN_X and a row likewise, so column 8
	 * ends at 8*33.25+16=282.
	 */
	static final float JANGGI_MARGIN_X=16;
	static final float JANGGI_MARGIN_Y=15;

	static final float JANGGI_SCALE_X=33.25f;
	static final float JANGGI_SCALE_Y=27.94f;

	static final int CHESS_MARGIN_X=27;
	static final int CHESS_MARGIN_Y=21;

	static final float CHESS_SCALE_X=36.0625f;
	static final float CHESS_SCALE_Y=36.0625f;

	static final int DLG_INPUTNAME=0x1000;
	static final int BTN_MEDAL=256;

	static final String PID="velnerel.game.wjc3.Google";

	/**
	 * Status codes 0–3, separate from the screen state codes that follow.
	 */
	static final int SYSTEM_RECOVERY=0x00;
	static final int SYSTEM_FAIL=0x01;
	static final int SYSTEM_CALL_FAIL=0x02;
	static final int SYSTEM_QUIT=0x03;

	static final int MAIN_RGB=0xFF942B;

	static final int GAME_PAUSED=0xffff;
	static final int GAME_FRONT1=0x101;
	static final int GAME_DOWNLOAD=0x102;
	static final int GAME_FRONT3=0x103;

	static final int GAME_MENU=0x200;
	static final int GAME_OPTION=0x400;
	static final int GAME_HELPLIST=0x800;
	static final int GAME_HELPDETAIL=0x801;
	static final int GAME_BBSREAD=0x900;
	static final int GAME_BOARD=0x10000;
	static final int GAME_BATTLENET=0x30000;
	static final int GAME_TOUR=0x20000;

	static final int GAME_NEW=0x302;
	static final int GAME_QWINDOW=0x2000;
	static final int GAME_LOAD=0x205;
	static final int GAME_SAVE=0x204;
	static final int GAME_NET_GIFT=0x202;
	static final int GAME_NET_ZONE=0x203;

	public static int KEYBOARD_SIZE=120;
	static int nBuildType=0;
}
