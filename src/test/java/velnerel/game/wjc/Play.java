package velnerel.game.wjc;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The launcher: starts the game on a 1280x720 device and runs the script named by -Dplay
 * (see README). With no script it shows the intro, waits for the menu and saves a shot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class Play {
	@Test
	public void play() throws Exception {
		String file = System.getProperty("play", "");
		String script = file.isEmpty() ? "wait 4000\nshot menu" : new String(Files.readAllBytes(new File(file).toPath()));
		Device d = new Device();
		try {
			for (String line : script.split("\n")) {
				String[] a = line.trim().split("\\s+", 2);
				if (a[0].isEmpty() || a[0].startsWith("#"))
					continue;
				System.out.println("> " + line.trim());
				int[] n = a.length > 1 && a[1].matches("[-0-9 ]+") ? java.util.Arrays.stream(a[1].trim().split("\\s+")).mapToInt(Integer::parseInt).toArray() : null;
				switch (a[0]) {
				case "wait": d.waitMs(n[0]); break;
				case "tap": d.tap(n[0], n[1]); break;
				case "drag": d.drag(n[0], n[1], n[2], n[3]); break;
				case "press": d.press(n[0], n[1], n[2]); break;
				case "key": d.key(n[0]); break;
				case "back": d.back(); break;
				case "type": d.type(a.length > 1 ? a[1] : ""); break;
				case "pick": d.pick(new File(a[1])); break;
				case "dialog": d.dialog(n[0]); break;
				case "shot": d.shot(a[1]); break;
				default: throw new IllegalArgumentException("unknown step: " + line);
				}
			}
		} finally {
			d.close();
		}
	}
}
