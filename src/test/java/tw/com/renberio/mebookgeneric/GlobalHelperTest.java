/*
 * Tests GlobalHelper's page builder, text strippers and unit conversions. The page builder needs
 * an open book, whose styles it puts into the page head ahead of a body made from the text.
 */
package tw.com.renberio.mebookgeneric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tw.com.ralvotra.utility.SydWrapper;
import tw.com.ralvotra.utility.SydWriter;

@RunWith(RobolectricTestRunner.class)
public class GlobalHelperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void webTextWrapsThePageWithTheBookStyles() throws IOException {
		File book = tmp.newFile("book.syd");
		SydWriter.write(book, 0, SydWriter.sample());
		// The helper reads the styles from the open book, so the book is opened before the page is
		// built and closed afterwards.
		SydWrapper.getSharedInstance().openSydFile(book.getPath());
		// The CRLF between the lines does not appear in the body, which reads "onetwo".
		String page = GlobalHelper.formulateWebText("one\r\ntwo", 130);
		assertTrue(page, page.startsWith("<html><head><style type=\"text/css\">body{font-size:130%;line-height:130%;"
			+ "background-color:transparent;}.text1{color:#aa0000;}.text2{color:#0055aa;}"));
		assertTrue(page, page.endsWith("</style></head><body>onetwo</body></html>"));
		SydWrapper.getSharedInstance().closeSydFile();
	}

	@Test
	public void stripsTagsPhoneticsAndParentheses() {
		assertEquals("bold text", GlobalHelper.stripBracketContent("<b>bold</b> <i>text</i>"));
		assertEquals("cat  n.", GlobalHelper.stripPhoneticContent("cat<phonetic>kæt</phonetic> n."));
		// Each parenthesised part goes with its brackets, leaving the spaces on both sides.
		assertEquals("a  c ", GlobalHelper.stripBraceContent("a (b) c (d)"));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void convertsUnitsWithTheScreenDensity() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(20, GlobalHelper.convertDpToPixels(10, context));
		assertEquals(20, GlobalHelper.convertSpToPixels(10, context));
		assertEquals(72, GlobalHelper.convertPixelsToPt(320, context));
	}
}
