/*
 * Round-trips save data: SaveFile.create zips the app's files, clean removes them, and onLoad
 * restores them. The second test feeds onLoad a zip with an entry that climbs out of the files
 * folder.
 */
package velnerel.lib;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velnerel.game.wjc.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SaveFileTest {
	File root;

	@Before
	public void start() {
		// Setting up MainActivity provides the files folder that MS_RMS and SaveFile work in.
		root = Robolectric.buildActivity(MainActivity.class).setup().get().getFilesDir();
	}

	@Test
	public void zipsTheGamesFilesAndUnzipsThemBack() throws Exception {
		MS_RMS r = new MS_RMS();
		assertTrue(r.open("CCCpd", true));
		r.writeInt(1234);
		r.writeString("player", 20);
		r.close();
		// These files show what the zip keeps: CCCpd, myFace.png and the .usr file under CB come
		// back, while other.txt does not.
		Files.write(new File(root, "myFace.png").toPath(), new byte[] { 1, 2, 3 });
		new File(root, "CB/dir").mkdirs();
		Files.write(new File(root, "CB/dir/game.usr").toPath(), new byte[] { 4 });
		Files.write(new File(root, "CB/dir/other.txt").toPath(), new byte[] { 5 });

		byte[] zip = SaveFile.create();
		SaveFile.clean();
		assertFalse(new File(root, "CCCpd").exists());
		SaveFile.onLoad(zip);

		r = new MS_RMS();
		assertTrue(r.open("CCCpd", false));
		assertEquals(1234, r.readInt());
		assertEquals("player", r.readString(20));
		r.close();
		// CCC3cfg must exist after loading, though this test never wrote it.
		assertTrue(new MS_RMS().open("CCC3cfg", false));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(root, "myFace.png").toPath()));
		assertArrayEquals(new byte[] { 4 }, Files.readAllBytes(new File(root, "CB/dir/game.usr").toPath()));
		assertFalse(new File(root, "CB/dir/other.txt").exists());
	}

	@Test
	public void refusesAnEntryOutsideTheFilesFolder() throws Exception {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bao)) {
			zos.putNextEntry(new ZipEntry("a.bin"));
			zos.write(7);
			zos.putNextEntry(new ZipEntry("../evil.bin"));
			zos.write(8);
			zos.putNextEntry(new ZipEntry("b.bin"));
			zos.write(9);
		}
		// a.bin, before the escaping entry, is written, while b.bin, after it, is not: loading
		// stops at ../evil.bin instead of skipping it.
		SaveFile.onLoad(bao.toByteArray());
		assertTrue(new File(root, "a.bin").exists());
		assertFalse(new File(root.getParentFile(), "evil.bin").exists());
		assertFalse(new File(root, "b.bin").exists());
	}
}
