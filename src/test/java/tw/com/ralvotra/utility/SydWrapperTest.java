/*
 * Tests of the shared SydWrapper, and of GlobalBook where the tests use it, on books that
 * SydWriter writes. They cover chapter and warm-up lists, case-insensitive lookups, freeing and
 * reloading chapter data, the TINFO and STYLES parsing, the frame table, and refusing files that
 * are not whole books. Both objects are shared instances, so what one open leaves behind can show
 * in the next; the After method closes the book at the end of each test.
 */
package tw.com.ralvotra.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static tw.com.ralvotra.utility.SydWriter.leaf;
import static tw.com.ralvotra.utility.SydWriter.node;
import static tw.com.ralvotra.utility.SydWriter.text;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.renberio.mebookgeneric.GlobalBook;
import tw.com.renberio.mebookgeneric.TagInfo;

@RunWith(RobolectricTestRunner.class)
public class SydWrapperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final SydWrapper wrapper = SydWrapper.getSharedInstance();

	@After
	public void close() {
		wrapper.closeSydFile();
	}

	private String book(String name, int mode, SydWriter.Item root) throws IOException {
		File file = tmp.newFile(name + ".syd");
		SydWriter.write(file, mode, root);
		return file.getPath();
	}

	@Test
	public void readsTheSampleBookInEveryEncodeMode() throws IOException {
		// The same sample is written in modes 0, 1 and 2, and every assertion is the same for
		// each, so each mode's decryption is checked end to end.
		for (int mode = 0; mode <= 2; mode++) {
			String path = book("book" + mode, mode, SydWriter.sample());
			assertTrue(GlobalBook.getSharedInstance().openSydFile(path, 0));
			// Chapters are the root's children in file order, the folders and the leaf Unit 3
			// alike; STYLES, TINFO, NDIMG, FRMTBL and $$$WARM are not listed.
			assertEquals(Arrays.asList("Unit 1 At the Market", "Unit 2 A Rainy Day", "Unit 3 Story Time", "Unit 4 Coming Soon"), wrapper.getArrayOfChapterNames());
			// Index 1 gives the TINFO text of Unit 2.
			assertEquals("<goal>Talk about the weather.</goal>", wrapper.getChapterInfoData(1));
			SyTreeNode<SyItem> unit1 = wrapper.findChapterNode("unit 1 at the market");
			// The study goals of Unit 1 are its text leaves other than TINFO; the folder 1-3
			// Practice is left out.
			assertEquals(Arrays.asList("1-1 Greetings", "1-2 Fruit"), wrapper.getArrayOfStudyGoals(unit1));
			assertTrue(wrapper.getTopicData(wrapper.findStudyGoal("1-1 GREETINGS", unit1)).contains("<org>Nice to meet you.</org>"));
			assertEquals(Arrays.asList("Warm-up 1", "Warm-up 2"), wrapper.getArrayOfWarmupNames());
			assertEquals("Name three fruits you like.", wrapper.getTopicData(wrapper.findWarmupLeaf("warm-up 2")));
			assertEquals(2, wrapper.getPictureCount());
			assertEquals(96, wrapper.getPictureImage("apple.png").getWidth());
			// FRMTBL read as little-endian ints, one start time per sentence.
			assertArrayEquals(new int[] {0, 11, 23, 35, 47, 59, 66, 77, 89}, wrapper.getFrameTableArray());
			// From .text1{color:#aa0000;} the entry for text1 is the text between the braces.
			assertEquals("color:#aa0000;", wrapper.getCssStyleEntry("text1"));
			// Sentence parts come from the <sentences> block of the root TINFO, keyed by the
			// number before each semicolon.
			assertEquals("Good&1101,morning&1102", wrapper.getSentenceParts(0));
			// Counts come from <statistics>: GEPT level1 29, CEEC level3 1, TOEIC others 31, WF
			// level2 8.
			assertEquals(29, wrapper.getGeptWordsOfLevel1());
			assertEquals(1, wrapper.getCeecWordsOfLevel3());
			assertEquals(31, wrapper.getToeicWordsOfLevelOther());
			assertEquals(8, wrapper.getWfWordsOfLevel2());
			// The book ID is the file name without .syd, and the MP3 is expected beside the book
			// under the same name.
			assertEquals("book" + mode, wrapper.getBookID());
			assertEquals(path.replace(".syd", ".mp3"), wrapper.getCorrespondingMP3Filename());

			GlobalBook globalBook = GlobalBook.getSharedInstance();
			// Unit 1 has five sentences, Unit 2 has its <nos> note plus two and Unit 3 has one, so
			// nine in all. The note is index 5 and has no orgText, and index 8 begins at 0:08:9,
			// read as 8.9.
			assertEquals(9, globalBook.getSentenceCount());
			TagInfo nos = globalBook.getSentenceInfo(5);
			assertNull(nos.orgText);
			assertEquals("Listen to the weather report.\r\nThen answer the questions.", nos.nosText);
			assertEquals("apple.png", globalBook.getSentenceInfo(2).picName);
			assertEquals("1-3-1 Dialogue", globalBook.getSentenceInfo(4).titleName);
			assertEquals(8.9f, globalBook.getSentenceInfo(8).sentenceBeginTime, 0.001f);
			// An empty leaf keeps size 0, and the child lookup ignores case too.
			assertEquals(0, wrapper.findChildLeaf("2-2 umbrella shop", wrapper.findChapterNode("Unit 2 A Rainy Day")).getData().mSize);
		}
	}

	@Test
	public void chapterIndicesCountFoldersOnly() throws IOException {
		wrapper.openSydFile(book("index", 1, SydWriter.sample()));
		// Only folder chapters are numbered, so Unit 2 is 1, the leaf Unit 3 has no index and
		// index 3 finds nothing.
		assertEquals(1, wrapper.getChapterIndex("UNIT 2 A RAINY DAY"));
		assertSame(wrapper.findChapterNode("Unit 2 A Rainy Day"), wrapper.findChapterNodeWithIndex(1));
		// The leaf chapter is listed by name but has no index.
		assertEquals(-1, wrapper.getChapterIndex("Unit 3 Story Time"));
		assertNull(wrapper.findChapterNodeWithIndex(3));
		assertNull(wrapper.findChapterNode("Unit 3 Story Time"));
		// The node lookup finds only folders and the leaf lookup only leaves.
		assertNotNull(wrapper.findChapterLeaf("Unit 3 Story Time"));
		assertNull(wrapper.findChapterLeaf("Unit 1 At the Market"));
	}

	@Test
	public void freedChapterDataIsReadAndDecryptedAgainOnLoad() throws IOException {
		wrapper.openSydFile(book("free", 1, SydWriter.sample()));
		SyTreeNode<SyItem> unit1 = wrapper.findChapterNode("Unit 1 At the Market");
		// Freeing sets the leaf bytes to null. Loading again gives the same bytes, since each leaf
		// is deciphered from its own first byte.
		assertTrue(wrapper.loadChapterData(unit1));
		SyTreeNode<SyItem> dialogue = unit1.getChildren().get(3).getChildren().get(0);
		byte[] before = wrapper.getLeafData(dialogue);
		assertTrue(wrapper.freeChapterData(unit1));
		assertNull(wrapper.getLeafData(dialogue));
		wrapper.loadChapterData(unit1);
		assertArrayEquals(before, wrapper.getLeafData(dialogue));
	}

	@Test
	public void parseTInfoDataKeepsTheLastSentencesBlockAndSkipsBadItems() {
		// Only the last <sentences> block is used, so 9 is gone. Item 1 is found despite its
		// leading space, bad and x;b give nothing, and item 2 keeps c&2, the text up to its next
		// semicolon.
		wrapper.parseTInfoData("<sentences>9;old&1</sentences><x><sentences> 1;a&1101#bad#x;b#2;c&2;extra# </sentences>"
			+ "<statistics><GEPT><level1>12</level1><level2>x</level2><level3>7</level3><others>305</others></GEPT></statistics>");
		assertNull(wrapper.getSentenceParts(9));
		assertEquals("a&1101", wrapper.getSentenceParts(1));
		assertEquals("c&2", wrapper.getSentenceParts(2));
		assertNull(wrapper.getSentenceParts(-1));
		assertEquals(12, wrapper.getGeptWordsOfLevel1());
		// A level that is not a number, as level2 x is, reads as 0.
		assertEquals(0, wrapper.getGeptWordsOfLevel2());
		assertEquals(7, wrapper.getGeptWordsOfLevel3());
		assertEquals(305, wrapper.getGeptWordsOfLevelOther());
	}

	@Test
	public void cssStylesFrameTableAndWarmupsFollowTheirRules() throws IOException {
		// The sample is opened first so that the later assertions show what the second open
		// clears.
		assertTrue(wrapper.openSydFile(book("sample", 0, SydWriter.sample())));
		assertTrue(wrapper.openSydFile(book("rules", 1, node("root",
			text("STYLES", ".a{1}.{2}.a{3}. b {4}.c{5\r\n"),
			leaf("FRMTBL", new byte[] {1, 2, 0, 0, -1, -1, -1, -1}),
			node("$$$WARM", node("folder"), text("only", "x"))))));
		// Of the three .a entries the last one, {3}, wins. Names match with their case and spaces,
		// and c, whose brace is never closed, has no entry.
		assertEquals("3", wrapper.getCssStyleEntry("a"));
		assertNull(wrapper.getCssStyleEntry("A"));
		assertEquals("4", wrapper.getCssStyleEntry(" b "));
		assertNull(wrapper.getCssStyleEntry("c"));
		// Bytes 1 2 0 0 make 1 + 2*256 = 513, and four 0xFF bytes make -1.
		assertArrayEquals(new int[] {513, -1}, wrapper.getFrameTableArray());
		// The folder inside $$$WARM is not listed as a warm-up.
		assertEquals(Arrays.asList("only"), wrapper.getArrayOfWarmupNames());
		// With no chapters the list is null, not empty.
		assertNull(wrapper.getArrayOfChapterNames());
		// This book has no TINFO, so the sample book's sentence parts and word counts are gone.
		assertNull(wrapper.getSentenceParts(0));
		assertEquals(0, wrapper.getGeptWordsOfLevel1());
	}

	@Test
	public void aMissingFileOrAFileThatIsNotABookLeavesTheBookUnopened() throws IOException {
		String good = book("good", 0, SydWriter.sample());
		File notABook = tmp.newFile("text.syd");
		Files.write(notABook.toPath(), "Just some words, not a book.".getBytes("UTF-8"));
		File shortFile = tmp.newFile("short.syd");
		Files.write(shortFile.toPath(), new byte[] {'S', 'Y', 'D', 'B', 0});
		File cut = tmp.newFile("cut.syd");
		byte[] whole = Files.readAllBytes(new File(good).toPath());
		Files.write(cut.toPath(), Arrays.copyOf(whole, whole.length - 5));
		// Each bad path is tried after the good book has been opened: a missing file, text without
		// the magic, a header cut after five bytes, and the sample with its last five table bytes
		// cut off. Each one leaves no book open, not even the earlier one.
		for (String path : new String[] {tmp.getRoot() + "/missing.syd", notABook.getPath(), shortFile.getPath(), cut.getPath()}) {
			assertTrue(wrapper.openSydFile(good));
			assertFalse(path, wrapper.openSydFile(path));
			assertFalse(wrapper.isSydOpened());
			assertNull(wrapper.getArrayOfChapterNames());
			assertFalse(GlobalBook.getSharedInstance().openSydFile(path, 0));
		}
	}
}
