/*
 * Tests the bookmark list and the search screen through the reader. Each test builds a reader,
 * clicks a reader button, and starts the screen that the reader asked for with the reader's own
 * intent. Tapping a row hands that screen's result back to the reader, and the test then checks
 * the sentence the reader moved to. Bookmarks are kept in bookmark.ser, so a later reader sees
 * them, and the test reads that file again to check what was saved. Search tests check the rows
 * found, the red span over the match, and the dialog shown when nothing matches.
 */
package tw.com.renberio.mebookgeneric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.com.ralvotra.utility.FileUtility;

@RunWith(RobolectricTestRunner.class)
public class BookmarkSearchTest {

    /** The screen the reader started for a result, opened with the reader's intent. */
    private static <T extends Activity> T opened(MainActivity reader, int button, Class<T> screen) {
        // Robolectric only records a started activity, so the intent is taken from the reader's
        // shadow. Building the screen from that same intent gives it the extras the reader sent.
        reader.findViewById(button).performClick();
        Intent request = shadowOf(reader).getNextStartedActivityForResult().intent;
        // Fails at once if the button started some other screen, so a wrong class never gets
        // built.
        assertEquals(screen.getName(), request.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, request).setup().get();
        Screens.idle();
        return activity;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a row; the screen closes and its result goes back to the reader. */
    private static void tapRow(Activity screen, ListView list, int position, MainActivity reader) {
        // performItemClick runs the list's click listener much as a finger tap would. Passing the
        // position as the row id as well keeps the call valid whether the listener reads the
        // position or the id.
        list.performItemClick(row(list, position), position, position);
        assertTrue(screen.isFinishing());
        // Robolectric does not deliver results on its own. This hands the screen's result code and
        // intent to the reader's onActivityResult, as if the screen had just closed.
        shadowOf(reader).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Screens.idle();
    }

    private static void search(SearchActivity screen, String text) {
        EditText input = screen.findViewById(R.id.search_edit_text);
        input.setText(text);
        // The search runs from the keyboard's search action, not from a button, so this fires the
        // action the editor listener waits for.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Screens.idle();
    }

    @Test
    public void bookmarkAddedOnTheReaderIsSavedAndLeadsBackToItsSentence() {
        // Adding a bookmark on one reader and checking it from a second reader shows that it
        // outlives the first screen.
        MainActivity first = Screens.reader(1).get();
        first.findViewById(R.id.btn_add_bookmark).performClick();
        // The bookmark image shows as soon as the button adds the mark.
        assertEquals(View.VISIBLE, first.findViewById(R.id.image_bookmark).getVisibility());

        MainActivity reader = Screens.reader(4).get();  // loads bookmark.ser again
        BookmarkActivity bookmarks = opened(reader, R.id.btn_bookmark_index, BookmarkActivity.class);
        ListView list = bookmarks.findViewById(R.id.listview_bookmark);
        assertEquals(1, list.getAdapter().getCount());
        TextView text = row(list, 0).findViewById(R.id.textview_bookmark);
        assertEquals("Nice to meet you.", text.getText().toString());

        tapRow(bookmarks, list, 0, reader);
        // The tapped row is sentence 1, so the shared book moves there and the reader's page shows
        // its translation.
        assertEquals(1, GlobalBook.getSharedInstance().getCrrSentenceIndex());
        assertTrue(Screens.page(reader).contains("很高興認識你。"));
    }

    @Test
    public void deleteRemovesOnlyTheTickedBookmarks() {
        // Marks sentences 1, 3 and 6, each from a new reader.
        for (int sentence : new int[] {1, 3, 6}) {
            Screens.reader(sentence).get().findViewById(R.id.btn_add_bookmark).performClick();
        }
        MainActivity reader = Screens.reader(6).get();
        reader.findViewById(R.id.btn_add_bookmark).performClick();  // removes 6 again
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.image_bookmark).getVisibility());

        BookmarkActivity bookmarks = opened(reader, R.id.btn_bookmark_index, BookmarkActivity.class);
        ListView list = bookmarks.findViewById(R.id.listview_bookmark);
        assertEquals(2, list.getAdapter().getCount());  // newest first: 3, 1
        View delete = bookmarks.findViewById(R.id.btn_delete);
        assertFalse(delete.isEnabled());
        // The list shows 3 and then 1, so row 1 is sentence 1. Ticking it turns the delete button
        // on, and deleting it leaves sentence 3 as the only row.
        row(list, 1).findViewById(R.id.btn_checkbox).performClick();
        assertTrue(delete.isEnabled());
        delete.performClick();

        assertEquals(1, list.getAdapter().getCount());
        TextView text = row(list, 0).findViewById(R.id.textview_bookmark);
        assertEquals("They are ten dollars each.", text.getText().toString());
        BookmarkHelper saved = BookmarkHelper.getSharedInstance();
        // Reading the file back shows that the delete reached bookmark.ser and not only the list
        // on screen.
        saved.loadBookmarksFromFile(FileUtility.getExternalStoragePath(reader) + "/bookmark.ser");
        assertEquals(1, saved.getNumberOfBookmarks());
        assertTrue(saved.isBookmarkExist(3));
    }

    @Test
    public void searchListsMatchesInRedAndLeadsBackToTheSentence() {
        MainActivity reader = Screens.reader(0).get();
        SearchActivity screen = opened(reader, R.id.btn_search, SearchActivity.class);
        // The mixed case checks that matching ignores case. Because a tag sits between the words,
        // the words match only once tags are stripped.
        search(screen, "these APPLES");  // a tag lies between the two words

        ListView list = screen.findViewById(R.id.listview_search_result);
        assertEquals(1, list.getAdapter().getCount());
        TextView text = row(list, 0).findViewById(R.id.textview_search);
        assertEquals("How much are these apples?", text.getText().toString());
        Spanned shown = (Spanned) text.getText();
        ForegroundColorSpan[] red = shown.getSpans(0, shown.length(), ForegroundColorSpan.class);
        assertEquals(1, red.length);
        assertEquals(0xFFFF0000, red[0].getForegroundColor());
        // The red span starts at "these" (offset 13) and ends before the question mark (offset 25,
        // end exclusive), so it covers "these apples" as one span across the stripped tag.
        assertEquals(13, shown.getSpanStart(red[0]));
        assertEquals(25, shown.getSpanEnd(red[0]));

        tapRow(screen, list, 0, reader);
        // The only match is sentence 2, so tapping it moves the book there.
        assertEquals(2, GlobalBook.getSharedInstance().getCrrSentenceIndex());
        assertTrue(Screens.page(reader).contains("這些蘋果多少錢？"));
    }

    @Test
    public void searchFindsTranslationsIgnoresTagsAndReportsNoMatch() {
        MainActivity reader = Screens.reader(0).get();
        SearchActivity screen = opened(reader, R.id.btn_search, SearchActivity.class);
        ListView list = screen.findViewById(R.id.listview_search_result);

        search(screen, "認識");
        assertEquals(1, list.getAdapter().getCount());
        TextView text = row(list, 0).findViewById(R.id.textview_search);
        assertEquals("很高興認識你。", text.getText().toString());
        Spanned shown = (Spanned) text.getText();
        ForegroundColorSpan red = shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0];
        // The translation matches too, and the span starts at the fourth character, offset 3,
        // where the word begins.
        assertEquals(3, shown.getSpanStart(red));

        // A word found only inside a tag's attribute must not match. The list is then empty and a
        // dialog quotes the search text.
        search(screen, "text1");  // only in a tag's class name
        assertEquals(0, list.getAdapter().getCount());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("No sentence holds \"text1\".", message.getText().toString());
    }
}
