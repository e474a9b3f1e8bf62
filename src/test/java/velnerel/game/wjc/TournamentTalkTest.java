package velnerel.game.wjc;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import velnerel.lib.ArmActivity;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.TextFile;

/** Talk in a tournament match: only with the Korean resources (res_type "ko"), lines from txtTalk. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-w640dp-h360dp-land-xhdpi")
public class TournamentTalkTest extends TournamentBase {

	/** Line of talk type n of face k as written in txtTalk, said to the player named to. */
	String talk(int k, int n, String to) throws Exception {
		try (InputStream in = d.act.getAssets().open("en/txtTalk/" + k + ".txt")) {
			String s = new String(in.readAllBytes(), "UTF-8"), head = "<" + n + "\n";
			int i = s.indexOf(head) + head.length();
			return s.substring(i, s.indexOf('\n', i)).replace("%s0%", to).replace("%s3%", tour().myTour.strTour);
		}
	}

	String chat() throws Exception {
		Field f = CtrlRichTextBox.class.getDeclaredField("txt");
		f.setAccessible(true);
		return ((TextFile) f.get(d.app.board.ctrlTab.getTab(Board.TAB_TALK).getChildByIndex(0))).strText.toString().replace("\n", "");
	}

	@Test
	public void theOpponentGreetsAndTheChatTabCarriesTheTalk() throws Exception {
		assertEquals("ko", ArmActivity.mResType);
		d.app.bTalk = true; // the options' in-game chat, offered with these resources
		register("Kim");
		join();
		toMyMatch();
		int[] next = tour().myTour.idNextBattle;
		s_player op = player(next[0] == Tournament.my.idDB ? next[1] : next[0]);
		int hello = d.app.board.getHelloType(op, Tournament.my);
		engage();
		String greeting = popup();
		assertTrue(greeting.contains(op.strName + " (" + op.strProfile[0] + ")"));
		assertTrue(greeting.contains(talk(op.iFace, hello, "Kim")));
		answer(0);
		d.waitMs(400);
		assertTrue(chat().contains(op.strName + ":" + talk(op.iFace, hello, "Kim")));
		assertTrue(chat().contains("Kim:" + talk(Tournament.my.iFace, hello + 1, op.strName)));

		d.tap(1090, 170); // Chat
		d.tap(995, 640);
		d.type("hello");
		assertTrue(chat().endsWith("Kim:hello"));
		d.shot("tour_talk");
	}
}
