/*
 * Exercises the reader screen: taps on the side and middle thirds of the content WebView, the A-B
 * mark, bookmark and play-range buttons, the text, picture and font toggles, the ad cover and
 * back. Its static helpers are shared with PlaybackTest. tap, click and chooseRange idle the main
 * looper afterwards, so assertions see the settled screen. sentence reads the index held by the
 * shared GlobalBook instance, not by the activity. abRangeToNextSentence and bookmarkRange combine
 * these helpers and leave the reader inside a chosen play range.
 */
package tw.com.renberio.mebookgeneric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import tw.com.ralvotra.utility.FileUtility;

/** The reader screen on the bundled book. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	/**
	 * 10 and 300 fall well inside the outer thirds (about 0-106 and 213-320 px) and 160 is the
	 * centre.
	 */
	static final float LEFT = 10, MIDDLE = 160, RIGHT = 300;	// thirds of the 320 px screen

	/**
	 * Down at x and up at upX share one timestamp and y 50; equal values make a tap, while an up
	 * 40 px away counts as a drag and moves nothing.
	 */
	static void tap(MainActivity reader, float x, float upX) {
		View web = reader.findViewById(R.id.content_webview);
		long t = SystemClock.uptimeMillis();
		web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, upX, 50, 0));
		Screens.idle();
	}

	/**
	 * Taken from the shared GlobalBook instance, so it reflects whichever reader the test opened
	 * last.
	 */
	static int sentence() {
		return GlobalBook.getSharedInstance().getCrrSentenceIndex();
	}

	static String text(MainActivity reader, int id) {
		return ((TextView) reader.findViewById(id)).getText().toString();
	}

	static int shown(MainActivity reader, int id) {
		return reader.findViewById(id).getVisibility();
	}

	/**
	 * Compares icons by the resource id their background drawable was created from.
	 */
	static int background(MainActivity reader, int id) {
		return shadowOf(reader.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/**
	 * Idling after performClick lets work posted by the click run before the test asserts.
	 */
	static void click(MainActivity reader, int id) {
		reader.findViewById(id).performClick();
		Screens.idle();
	}

	/** Picks an item of the play range dialog; returns the refusal shown, or null. */
	static String chooseRange(MainActivity reader, int item) {
		// Item 1 is the A-B range, 2 the bookmark range, and 0 puts the indicator back to
		// main_ic_cue05, as the tests show.
		click(reader, R.id.btn_range);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Screens.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView message = dialog.findViewById(android.R.id.message);
		// A refusal leaves a dialog showing with a message; null means the latest dialog is closed
		// or has no message view, which the tests read as the range being accepted.
		return dialog.isShowing() && message != null ? message.getText().toString() : null;
	}

	/** Marks A on this sentence and B on the next, then picks the A-B range. */
	static void abRangeToNextSentence(MainActivity reader) {
		// The first click marks A, the right tap moves one sentence on, and the second click marks
		// B there.
		click(reader, R.id.btn_mark_ab);
		tap(reader, RIGHT, RIGHT);
		click(reader, R.id.btn_mark_ab);
		chooseRange(reader, 1);
	}

	/** Bookmarks this sentence and the one taps further on, then picks the bookmark range. */
	static void bookmarkRange(MainActivity reader, int taps) {
		click(reader, R.id.btn_add_bookmark);
		// Each right tap moves one sentence on, so the second bookmark lands taps sentences after
		// the first.
		for (int i = 0; i < taps; i++) {
			tap(reader, RIGHT, RIGHT);
		}
		click(reader, R.id.btn_add_bookmark);
		chooseRange(reader, 2);
	}

	@Test
	public void readerShowsTheSentenceAndSavesReadFlagsOnPause() throws Exception {
		ActivityController<MainActivity> controller = Screens.reader(3);
		MainActivity reader = controller.get();
		assertEquals(View.GONE, shown(reader, R.id.image_picture_view));
		// Starting at sentence 3, the left tap moves to sentence 2, so both sentences have been
		// shown before the pause.
		tap(reader, LEFT, LEFT);
		String page = Screens.page(reader);
		assertTrue(page, page.contains(".text1{color:#aa0000;}.text2{color:#0055aa;}"));
		assertTrue(page, page.contains("How much are these <span class=\"text1\">"));
		assertTrue(page, page.contains("這些蘋果多少錢？"));
		assertEquals("1-2 Fruit", text(reader, R.id.textview_title_name));
		assertEquals(View.VISIBLE, shown(reader, R.id.image_picture_view));
		assertEquals(View.VISIBLE, shown(reader, R.id.image_explain_indicator));
		assertEquals(View.INVISIBLE, shown(reader, R.id.image_bookmark));

		// Pausing writes the read-flags file: one byte per sentence of the nine, set to 1 for
		// sentences 2 and 3, the two that were shown.
		controller.pause();
		File flags = new File(FileUtility.getExternalStoragePath(reader), "4719180205025-01-03.rdf");
		assertArrayEquals(new byte[] {0, 0, 1, 1, 0, 0, 0, 0, 0}, Files.readAllBytes(flags.toPath()));
	}

	@Test
	public void nosTextExplainAndBookmarkMarksFollowTheSentence() {
		// Sentence 5 has only a body text and no explanation indicator; bookmarking it shows the
		// mark, which hides on sentence 4 and shows again back on 5.
		MainActivity reader = Screens.reader(5).get();
		String page = Screens.page(reader);
		assertTrue(page, page.contains("<body>Listen to the weather report.<br>Then answer the questions.</body>"));
		assertEquals("2-1 Weather", text(reader, R.id.textview_title_name));
		assertEquals(View.INVISIBLE, shown(reader, R.id.image_explain_indicator));
		click(reader, R.id.btn_add_bookmark);
		assertEquals(View.VISIBLE, shown(reader, R.id.image_bookmark));

		tap(reader, LEFT, LEFT);
		assertEquals(View.VISIBLE, shown(reader, R.id.image_explain_indicator));
		assertEquals(View.INVISIBLE, shown(reader, R.id.image_bookmark));
		tap(reader, RIGHT, RIGHT);
		assertEquals(View.VISIBLE, shown(reader, R.id.image_bookmark));
	}

	@Test
	public void tapsOnTheSideThirdsMoveBackAndForward() {
		MainActivity reader = Screens.reader(0).get();
		tap(reader, RIGHT, RIGHT);
		assertEquals(1, sentence());
		// The new sentence's page highlights a word with a background colour, and the label jumps
		// to that sentence's start.
		assertTrue(Screens.page(reader).contains("to <span style=\"background-color:#ff9974;\">meet</span> you."));
		assertEquals("0:00:01", text(reader, R.id.textview_current_time));
		tap(reader, MIDDLE, MIDDLE);
		assertEquals(1, sentence());
		tap(reader, RIGHT, RIGHT - 40);	// a drag is no tap
		assertEquals(1, sentence());
		tap(reader, LEFT, LEFT);
		assertEquals(0, sentence());
		assertEquals("0:00:00", text(reader, R.id.textview_current_time));
		// A left tap on sentence 0 stays put: with no range chosen there is no wrapping.
		tap(reader, LEFT, LEFT);
		assertEquals(0, sentence());
	}

	@Test
	public void tapsWrapInsideTheABRangeAndJumpBetweenBookmarks() {
		MainActivity reader = Screens.reader(2).get();
		// A is on 2 and B on 3, and the reader is left on 3; a right tap wraps to 2 and a left tap
		// wraps back to 3.
		abRangeToNextSentence(reader);
		tap(reader, RIGHT, RIGHT);
		assertEquals(2, sentence());
		tap(reader, LEFT, LEFT);
		assertEquals(3, sentence());

		click(reader, R.id.btn_mark_ab);	// clears the marks and the range
		// Bookmarks on 3 and 6 leave the reader on 6; taps in either direction then alternate
		// between those two sentences only.
		bookmarkRange(reader, 3);
		tap(reader, RIGHT, RIGHT);
		assertEquals(3, sentence());
		tap(reader, RIGHT, RIGHT);
		assertEquals(6, sentence());
		tap(reader, LEFT, LEFT);
		assertEquals(3, sentence());
		tap(reader, LEFT, LEFT);
		assertEquals(6, sentence());
	}

	@Test
	public void markButtonSetsAThenSwappedBThenClears() {
		MainActivity reader = Screens.reader(1).get();
		click(reader, R.id.btn_mark_ab);
		assertEquals(View.VISIBLE, shown(reader, R.id.panel_ab));
		assertEquals("0:00:01", text(reader, R.id.textview_a_time));
		// B is marked on sentence 0, before A, so the marks swap: A shows sentence 0's start and B
		// sentence 1's end.
		tap(reader, LEFT, LEFT);
		click(reader, R.id.btn_mark_ab);
		assertEquals("0:00:00", text(reader, R.id.textview_a_time));
		assertEquals("0:00:02", text(reader, R.id.textview_b_time));	// where the sentence after B begins
		// The third click clears both marks and hides the panel.
		click(reader, R.id.btn_mark_ab);
		assertEquals(View.GONE, shown(reader, R.id.panel_ab));
	}

	@Test
	public void playRangeRefusesABAndBookmarksUntilTheyExist() {
		MainActivity reader = Screens.reader(0).get();
		assertEquals(reader.getString(R.string.msg_cannot_play_by_ab), chooseRange(reader, 1));
		assertEquals(reader.getString(R.string.msg_cannot_play_by_bookmark), chooseRange(reader, 2));
		assertEquals(R.drawable.main_ic_cue05, background(reader, R.id.image_range_indicator));

		// Two clicks on one sentence set A and B there, which is enough for the A-B range to be
		// accepted.
		click(reader, R.id.btn_mark_ab);
		click(reader, R.id.btn_mark_ab);
		assertEquals(null, chooseRange(reader, 1));
		assertEquals(R.drawable.main_ic_cue06, background(reader, R.id.image_range_indicator));
		click(reader, R.id.btn_add_bookmark);
		assertEquals(null, chooseRange(reader, 2));
		assertEquals(R.drawable.main_ic_cue07, background(reader, R.id.image_range_indicator));
		chooseRange(reader, 0);
		assertEquals(R.drawable.main_ic_cue05, background(reader, R.id.image_range_indicator));
	}

	@Test
	public void originalTranslationAndPictureToggle() {
		MainActivity reader = Screens.reader(2).get();
		// Hiding the original text leaves only the translation, and it stays hidden after moving
		// to the next sentence.
		click(reader, R.id.btn_org);
		assertFalse(Screens.page(reader).contains("How much"));
		assertTrue(Screens.page(reader).contains("這些蘋果多少錢？"));
		tap(reader, RIGHT, RIGHT);
		assertFalse(Screens.page(reader).contains("They are"));
		tap(reader, LEFT, LEFT);
		click(reader, R.id.btn_org);
		click(reader, R.id.btn_trl);
		assertTrue(Screens.page(reader).contains("How much"));
		assertFalse(Screens.page(reader).contains("這些蘋果"));
		click(reader, R.id.btn_pic);
		assertEquals(View.GONE, shown(reader, R.id.image_picture_view));
		click(reader, R.id.btn_pic);
		assertEquals(View.VISIBLE, shown(reader, R.id.image_picture_view));
	}

	@Test
	public void fontButtonCyclesFiveSizesAndSavesThem() {
		MainActivity reader = Screens.reader(0).get();
		WebView web = reader.findViewById(R.id.content_webview);
		assertEquals(18, web.getSettings().getDefaultFontSize());
		// Starting at 18, each click steps to the next size, and the fifth size, 16, comes after
		// 24.
		for (int size : new int[] {20, 22, 24, 16}) {
			click(reader, R.id.btn_change_font);
			assertEquals(size, web.getSettings().getDefaultFontSize());
		}
		// The saved FontIndex is 0 once the cycle lands on 16, and a freshly opened reader reads
		// it back as 16.
		assertEquals(0, reader.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getInt("FontIndex", -1));
		web = Screens.reader(0).get().findViewById(R.id.content_webview);
		assertEquals(16, web.getSettings().getDefaultFontSize());
	}

	@Test
	public void adCoverStaysOnlyOnEveryThirdOpening() {
		CatalogActivity catalog = Screens.catalog().get();
		ListView list = catalog.findViewById(R.id.listview1);
		for (int opening = 1; opening <= 4; opening++) {
			list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
			MainActivity reader = Robolectric.buildActivity(MainActivity.class,
					shadowOf(catalog).getNextStartedActivity()).create().get();
			// Only openings 1 and 4 keep the cover visible right after create, and idling always
			// hides it again.
			boolean ad = opening == 1 || opening == 4;
			assertEquals("opening " + opening, ad ? View.VISIBLE : View.GONE, shown(reader, R.id.image_ad_cover));
			Screens.idle();
			assertEquals(View.GONE, shown(reader, R.id.image_ad_cover));
		}
		// The count under this key equals the number of openings, 4.
		assertEquals(4, catalog.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getInt("IntersititialCount", 0));
	}

	@Test
	public void backLeavesTheReaderAndStopsTheAudio() {
		MainActivity reader = Screens.reader(4).get();
		click(reader, R.id.btn_play);
		// Back is pressed 0.3 s into sentence 4 and the looper then runs 6 s past the MP3's end;
		// the index staying at 4 shows that playback no longer advances.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(reader.isFinishing());
		ShadowLooper.idleMainLooper(6000, TimeUnit.MILLISECONDS);	// past the MP3's end
		assertEquals(4, sentence());
	}
}
