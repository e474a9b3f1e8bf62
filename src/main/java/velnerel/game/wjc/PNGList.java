/*
 * Index table for the image pool. Each MSR_ constant is the position of its chunk name in strMSR.
 * The constructor hands the same array to the ImagePool field, so lookups by constant resolve to
 * these names.
 */
package velnerel.game.wjc;

import velnerel.lib.ImagePool;

public class PNGList extends ImagePool {
	public static final int MSR_MISC = 0, MSR_TOUR = 1, MSR_COMMON = 2, MSR_FACE_BIG = 3, MSR_INTRO = 4, MSR_UI = 5,
			MSR_HELP = 6, MSR_MEDAL = 7, MSR_MENU0 = 8, MSR_ACTION = 9, MSR_TOURB = 10, MSR_JANGGI = 11,
			MSR_CHESS = 12,
			MSR_NET = 13,
			MSR_NETMENU = 14, MSR_TEXT = 15;

	String[] strMSR;

	public PNGList() {
		super.strMSR = strMSR = new String[] { "imgMisc", "imgTour", "imgCommon", "imgFaceB", "imgIntro", "imgUI", "imgHelp", "imgMedal",
				"imgMenu0", "imgAction", "imgTourB" // 10
				, "imgJ0" // 11
				, "imgC0", // 12
				"imgNet" // MSR_NET
				, "imgNetMenu" // strMSR.length-2
				, "imgText" // MSR_TEXT
		};
	}
}
