/*
 * Robolectric tests of the file helpers: the app's storage folder, splitting a path into folder,
 * name and extension, and deleting files and folders.
 */
package tw.com.ralvotra.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void storageFolderIsContentUnderTheExternalFilesFolder() {
		String path = FileUtility.getExternalStoragePath(RuntimeEnvironment.getApplication());
		assertEquals(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "content").getPath(), path);
		// The folder is expected to exist, not just to be named, and a null context gives null.
		assertTrue(FileUtility.isDirectoryExist(path));
		assertNull(FileUtility.getExternalStoragePath(null));
	}

	@Test
	public void fileNamesSplitAtTheLastDotAndSlash() {
		// Only the last dot of the last name counts, and a name without a dot comes back whole as
		// its extension.
		assertEquals("syd", FileUtility.getExtension("/a.b/book.1.syd"));
		assertEquals("book", FileUtility.getExtension("book"));
		assertEquals("book.1", FileUtility.getPureFilename("/a.b/book.1.syd"));
		assertEquals("/a.b", FileUtility.getPath("/a.b/book.1.syd"));
	}

	@Test
	public void deletesFilesAndWholeFolders() throws IOException {
		File folder = tmp.newFolder("a", "b");
		File file = new File(folder, "c.txt");
		assertTrue(file.createNewFile());
		// Given a plain file, deleteDirectory leaves it in place; given the folder above, it
		// removes that folder with everything inside.
		FileUtility.deleteDirectory(file.getPath());
		assertTrue(FileUtility.isFileExist(file.getPath()));
		FileUtility.deleteDirectory(folder.getParent());
		assertFalse(FileUtility.isFileExist(folder.getParent()));
		// deleteFile gives false for a file that is already gone and true for one it removes.
		assertFalse(FileUtility.deleteFile(file.getPath()));
		assertTrue(FileUtility.deleteFile(tmp.newFile().getPath()));
	}
}
