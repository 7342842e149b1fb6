/*
 * Tests GlobalBook's parsing, row, time, bookmark and search rules on a small book written to a
 * temporary file before each test. The book is reached through its shared instance, and each test
 * starts with chapter A open at sentence 0. The row tests toggle each title's isOpen flag and read
 * back the visible rows. The search tests flatten each result's sentence index and match type into
 * one string. Sentence numbers run a1 (0 and 1), b1 (2), c1 (3), a2 (4) and D (5), with begin
 * times 1.5, 62.3, 70, 80, 90 and 100 seconds.
 */
package tw.com.renberio.mebookgeneric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tw.com.ralvotra.utility.SydWriter.node;
import static tw.com.ralvotra.utility.SydWriter.text;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralvotra.utility.SydWriter;

/** GlobalBook's rules on a small book: chapter A (a1, folder B with b1 and folder C with c1, a2), leaf chapter D. */
@RunWith(RobolectricTestRunner.class)
public class GlobalBookTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The shared instance carries its state between tests, so the before-method opens the file
	 * again and goes back to sentence 0.
	 */
	private final GlobalBook book = GlobalBook.getSharedInstance();

	@Before
	public void openBook() throws IOException {
		File syd = tmp.newFile("t.syd");
		// The TINFO text holds no wavetime, so it adds no sentence.
		SydWriter.write(syd, 0, node("t",
			node("A",
				text("TINFO", "<goal>g</goal>"),
				text("a1", "<org>lost</org><wavetime=0:01:5-0:03:2></wavetime><org>(huge)Big <b>Apple</b></org><trl>大蘋果</trl>"
					+ "<wavetime=1:02:3x></wavetime><org>apple pie</org><trl>蘋果派 apple</trl>"),
				node("B",
					text("b1", "<wavetime=1:10:0-1:11:z></wavetime><nos>Sky</nos><trl>天空 Apple</trl>"),
					node("C", text("c1", "<wavetime=1:20:0-1:21></wavetime><org>Sea</org>"))),
				text("a2", "<wavetime=1:30.0></wavetime><org>Sun</org>")),
			text("D", "<wavetime=1:40.0-1:41.5></wavetime><org>Moon</org>")));
		// Index 0 opens chapter A, the first chapter.
		assertTrue(book.openSydFile(syd.getPath(), 0));	// chapter A open
		book.gotoSentence(0);
	}

	@Test
	public void parsesWavetimesAndTagsIntoSentences() {
		// a1 gives two sentences and b1, c1, a2 and D one each, six in all. D's sentence counts
		// even though only chapter A is open.
		assertEquals(6, book.getSentenceCount());
		TagInfo first = book.getSentenceInfo(0);
		assertEquals("(huge)Big <b>Apple</b>", first.orgText);	// the org before the first wavetime is dropped
		assertEquals("大蘋果", first.trlText);
		// A wavetime of minutes, seconds and frame reads 0:01:5 as 1.5 seconds.
		assertEquals(1.5f, first.sentenceBeginTime, 1e-4);
		assertEquals(3.2f, first.sentenceEndTime, 1e-4);
		assertEquals(62.3f, book.getSentenceInfo(1).sentenceBeginTime, 1e-4);	// frame "3x" counts as 3
		assertEquals("apple pie", book.getSentenceInfo(1).orgText);
		TagInfo nos = book.getSentenceInfo(2);
		assertEquals(70f, nos.sentenceBeginTime, 1e-4);
		assertEquals(71f, nos.sentenceEndTime, 1e-4);	// an end frame that is not a number counts as 0
		assertEquals(0f, book.getSentenceInfo(3).sentenceEndTime, 0);	// an end part without a frame is not used
		assertEquals("Sky", nos.nosText);
		assertEquals(-1, nos.ordinalNumberOfOrg);
		// Numbers count only original sentences. Sentences 0 and 1 take ordinals 0 and 1, the nos
		// sentence takes -1, and c1's sentence takes 2.
		assertEquals(2, book.getSentenceInfo(3).ordinalNumberOfOrg);
		assertEquals("c1", book.getSentenceInfo(3).titleName);
		assertEquals("Moon", book.getSentenceInfo(5).orgText);
		// A dot may part seconds from frame, also in a leaf's last tag and in the end time.
		assertEquals("Sun", book.getSentenceInfo(4).orgText);
		assertEquals(90f, book.getSentenceInfo(4).sentenceBeginTime, 1e-4);
		assertEquals(101.5f, book.getSentenceInfo(5).sentenceEndTime, 1e-4);
	}

	@Test
	public void rowsFollowOpenAndClosedFolders() {
		// Each row is a title and its first sentence index. A starts open and B closed, so the
		// rows are A, a1, B, a2 and D.
		assertEquals("A 0|a1 0|B 2|a2 4|D 5|", rows());
		book.getTitleInfoFromRowNo(2).isOpen = true;
		// With B open, b1 and C come in at rows 3 and 4.
		assertEquals("A 0|a1 0|B 2|b1 2|C 3|a2 4|D 5|", rows());
		book.getTitleInfoFromRowNo(4).isOpen = true;
		// Row 4 is C, so opening it shows c1.
		assertEquals("A 0|a1 0|B 2|b1 2|C 3|c1 3|a2 4|D 5|", rows());
		book.getTitleInfoFromRowNo(2).isOpen = false;
		// Closing B hides c1 too, even though C is still open.
		assertEquals("A 0|a1 0|B 2|a2 4|D 5|", rows());
		book.getTitleInfoFromRowNo(0).isOpen = false;
		assertEquals("A 0|D 5|", rows());
	}

	private String rows() {
		StringBuilder rows = new StringBuilder();
		int count = book.getTotalRowNo(false);
		for (int i = 0; i < count; i++)
			rows.append(book.getTitleInfoFromRowNo(i).titleName).append(' ').append(book.getTitleInfoFromRowNo(i).sentenceIndex).append('|');
		// The row one past the last has no title, so it returns null.
		assertNull(book.getTitleInfoFromRowNo(count));
		return rows.toString();
	}

	@Test
	public void findsTheSentenceAtATime() {
		// A time before the first sentence gives sentence 0. A time between two begin times gives
		// the earlier sentence, for example 85 s gives sentence 3, which begins at 80 s. A time
		// after the last sentence gives 5.
		assertEquals(0, book.findSentence(0f));
		assertEquals(0, book.findSentence(62.2f));
		assertEquals(1, book.findSentence(62.3f));
		assertEquals(3, book.findSentence(85f));
		assertEquals(4, book.findSentence(99.9f));
		assertEquals(5, book.findSentence(1000f));
	}

	@Test
	public void nextAndPreviousBookmarksWrapAround() {
		BookmarkHelper bookmarks = BookmarkHelper.getSharedInstance();
		// A file that does not exist leaves no bookmarks, and both searches then return -1.
		bookmarks.loadBookmarksFromFile(new File(tmp.getRoot(), "none.ser").getPath());	// no bookmarks
		assertEquals(-1, book.getNextBookmarkSentenceIndex());
		assertEquals(-1, book.getPreviousBookmarkSentenceIndex());
		bookmarks.addBookmark(1);
		bookmarks.addBookmark(4);
		book.gotoSentence(2);
		assertEquals(4, book.getNextBookmarkSentenceIndex());
		assertEquals(1, book.getPreviousBookmarkSentenceIndex());
		book.gotoSentence(4);
		// From 4 no later bookmark exists, so the next one wraps round to 1.
		assertEquals(1, book.getNextBookmarkSentenceIndex());
		assertEquals(1, book.getPreviousBookmarkSentenceIndex());
		book.gotoSentence(0);
		// From 0 no earlier bookmark exists, so the previous one wraps round to 4.
		assertEquals(4, book.getPreviousBookmarkSentenceIndex());
		bookmarks.removeBookmark(1);
		book.gotoSentence(4);
		// With only 4 marked, both directions from 4 wrap round to 4 itself.
		assertEquals(4, book.getNextBookmarkSentenceIndex());
		assertEquals(4, book.getPreviousBookmarkSentenceIndex());
	}

	@Test
	public void searchMatchesOriginalBeforeTranslationIgnoringTagsParenthesesAndCase() {
		// Type 0 is a match in the original and type 1 one found only in the translation. Sentence
		// 1 matches its original, even though its translation also holds "apple". Sentence 2 has
		// no original, so it matches only through its translation.
		assertEquals("0:0 1:0 2:1 ", found("APPLE"));
		assertEquals("0:0 ", found("big apple"));
		assertEquals("0:1 ", found("大蘋果"));
		// Text in parentheses and tags is stripped before matching, so neither "huge" nor "<b>" is
		// found. An empty search gives null, not an empty list.
		assertEquals("", found("huge"));
		assertEquals("", found("<b>"));
		assertNull(book.getArrayOfSentencesContain("", false));
	}

	private String found(String text) {
		StringBuilder found = new StringBuilder();
		for (GlobalBook.SearchResultInfo result : book.getArrayOfSentencesContain(text, false))
			found.append(result.sentenceIndex).append(':').append(result.matchType).append(' ');
		return found.toString();
	}
}
