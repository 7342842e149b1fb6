/*
 * Tests the reader's full-text mode, in which the book's original and translated text fill two
 * editable views instead of the per-sentence web page. The current sentence is coloured with a
 * single foreground span. A tap at a word's screen position moves the book to that sentence, or
 * opens the nos-text screen when the tapped text is a nos preview. The mode is saved in the
 * reader's preferences, yet a book with pictures still opens per sentence, and a plain book opens
 * straight into the text views.
 */
package tw.com.renberio.mebookgeneric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SyEditText;
import tw.com.ralvotra.utility.SydWriter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // real text measures, so a tap finds its letter
public class FullTextTest {

    /** Switches the reader to full text and lets the views lay out. */
    private static SyEditText fullText(MainActivity reader) {
        // The idle time after the click lets the views measure and lay out, so getLayout below has
        // lines to map offsets to positions.
        reader.findViewById(R.id.btn_fulltext).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return reader.findViewById(R.id.mereader_org_area);
    }

    /** A finger tap on the view where the text shows the given words. */
    private static void tap(SyEditText view, String words) {
        // Adding one to the offset aims at the second letter of the words, inside them rather than
        // on the boundary shared with the text before.
        int offset = view.getText().toString().indexOf(words) + 1;
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        // The layout's x is relative to the text, so the view's left padding is added and its
        // scroll taken off to get view coordinates.
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft() - view.getScrollX();
        // Aims at the vertical middle of the line, so the hit lands on that line and not on the
        // one above or below.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop() - view.getScrollY();
        // A down event followed by an up event 50 ms later is a short tap, not a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        Screens.idle();
    }

    /** The text the reader colours as the current sentence. */
    private static String coloured(SyEditText view) {
        Spanned text = view.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // The current sentence must be the only coloured span. Any other span would make the
        // returned text ambiguous.
        assertEquals(1, spans.length);
        return text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString();
    }

    @Test
    public void fullTextShowsTheBookAndATapGoesToThatSentence() {
        MainActivity reader = Screens.reader(3).get();
        SyEditText org = fullText(reader);
        SyEditText trl = reader.findViewById(R.id.mereader_trl_area);
        assertEquals(View.GONE, reader.findViewById(R.id.content_webview).getVisibility());
        assertEquals(View.VISIBLE, org.getVisibility());
        assertTrue(org.getText().toString().startsWith("Good morning!Nice to meet you. How much are these apples? They"));
        assertTrue(trl.getText().toString().startsWith("早安！很高興認識你。"));
        // The reader opened at sentence 3, so that sentence is coloured when full text first
        // shows.
        assertEquals("They are ten dollars each.", coloured(org));

        // These words lie in sentence 4. The tap moves the book there and recolours the sentence
        // in both the original and the translation.
        tap(org, "purchase three");
        assertEquals(4, GlobalBook.getSharedInstance().getCrrSentenceIndex());
        assertEquals("I would like to purchase three.", coloured(org));
        assertEquals("我想買三個。", coloured(trl));
    }

    @Test
    public void aNosTextPreviewOpensTheNosTextScreen() {
        MainActivity reader = Screens.reader(0).get();
        tap(fullText(reader), "weather report");
        // A tap on nos text leaves the sentence where it was and starts the nos-text screen
        // instead.
        assertEquals(0, GlobalBook.getSharedInstance().getCrrSentenceIndex());
        Intent started = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(NosTextActivity.class.getName(), started.getComponent().getClassName());

        NosTextActivity screen = Robolectric.buildActivity(NosTextActivity.class, started).setup().get();
        String page = Screens.page(screen);
        // The page is passed as the failure message, so a failing run shows what the screen
        // loaded.
        assertTrue(page, page.contains("<body>Listen to the weather report.<br>Then answer the questions.</body>"));
    }

    @Test
    public void fullTextIsSavedButBooksWithPicturesOpenPerSentence() throws IOException {
        fullText(Screens.reader(0).get());
        Context context = RuntimeEnvironment.getApplication();
        // Full text is saved under IsFullText, so it outlives the reader that turned it on.
        assertTrue(context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getBoolean("IsFullText", false));

        MainActivity reader = Screens.reader(0).get();
        // Even with full text saved, a reader on this book hides the full-text button and shows
        // the web page.
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.btn_fulltext).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.content_webview).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.mereader_org_area).getVisibility());

        File plain = new File(FileUtility.getExternalStoragePath(context), "plain.syd");
        // A one-sentence book with original and translation text.
        SydWriter.write(plain, 0, SydWriter.node("plain", SydWriter.text("Unit",
                "<wavetime=0:00:0-0:01:0></wavetime><org>One.</org><trl>一。</trl>\r\n")));
        // The book is opened before the reader is built, so the reader starts on this plain book.
        GlobalBook.getSharedInstance().openSydFile(plain.getPath(), 0);
        reader = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.idle();
        assertEquals(View.GONE, reader.findViewById(R.id.content_webview).getVisibility());
        SyEditText org = reader.findViewById(R.id.mereader_org_area);
        assertEquals(View.VISIBLE, org.getVisibility());
        // The plain book opens in the text views even though this reader was given no intent.
        assertEquals("One.", org.getText().toString());
    }
}
