/*
 * Drives the reader's audio playback under Robolectric by advancing the main looper's clock and
 * then checking the current sentence, the time label and the play button's icon. Each test opens
 * the reader at a sentence through Screens, clicks play and runs the looper in steps sized to land
 * just before or just after a sentence ends. Any repeat or looping preference is written before
 * the reader is built. The helpers imported from ReaderTest read the views and the sentence index
 * held by the shared GlobalBook instance.
 */
package tw.com.renberio.mebookgeneric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.renberio.mebookgeneric.ReaderTest.abRangeToNextSentence;
import static tw.com.renberio.mebookgeneric.ReaderTest.background;
import static tw.com.renberio.mebookgeneric.ReaderTest.bookmarkRange;
import static tw.com.renberio.mebookgeneric.ReaderTest.click;
import static tw.com.renberio.mebookgeneric.ReaderTest.sentence;
import static tw.com.renberio.mebookgeneric.ReaderTest.text;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SydWriter;

/** Playback of the book's MP3 in the reader: the poll's end-of-sentence rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Moves the main looper's clock forward by ms and runs everything that falls due, so timed
	 * playback work runs here; each test picks durations that land on a known side of a sentence
	 * boundary.
	 */
	static void run(int ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/**
	 * Commits synchronously, so the value is stored before the next line builds the reader; the
	 * repeat settings are stored as strings such as "1", not as ints.
	 */
	static void setting(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(key, value).commit();
	}

	/**
	 * Resource id of the play button's background: main_bt_play when stopped or paused,
	 * main_bt_pause while playing or waiting out an interval, as the tests assert.
	 */
	static int button(MainActivity reader) {
		return background(reader, R.id.btn_play);
	}

	static String time(MainActivity reader) {
		return text(reader, R.id.textview_current_time);
	}

	@Test
	public void playAndPauseShowTheTimeSentenceBySentence() {
		MainActivity reader = Screens.reader(0).get();
		assertEquals("0:00:09", text(reader, R.id.textview_duration_time));
		assertEquals("0:00:00", time(reader));
		assertEquals(R.drawable.main_bt_play, button(reader));
		// Playing from sentence 0 for 1.5 s reaches sentence 1, whose page text is then shown, and
		// the label reads 0:00:01.
		click(reader, R.id.btn_play);
		assertEquals(R.drawable.main_bt_pause, button(reader));
		run(1500);
		assertEquals(1, sentence());
		assertEquals("0:00:01", time(reader));
		assertTrue(Screens.page(reader).contains("很高興認識你。"));
		// Pausing freezes both values: two more seconds change neither the sentence nor the time.
		click(reader, R.id.btn_play);
		assertEquals(R.drawable.main_bt_play, button(reader));
		run(2000);
		assertEquals(1, sentence());
		assertEquals("0:00:01", time(reader));
	}

	@Test
	public void seekBarSnapsToTheSentenceStartAndPlaysOn() {
		MainActivity reader = Screens.reader(0).get();
		click(reader, R.id.btn_play);
		SeekBar bar = reader.findViewById(R.id.seekbar_play_time);
		// Touch x lies 55% of the way along the track between the paddings, so the thumb lands at
		// progress 55.
		float x = bar.getPaddingLeft() + 0.55f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 5, 0));
		assertEquals(55, bar.getProgress());	// 5.39 s, in sentence 4 (4.7-5.8)
		// The touch falls inside sentence 4, so that sentence becomes current and the label shows
		// its start, 0:00:04, not 5.39 s, while playback keeps going.
		assertEquals(4, sentence());
		assertEquals("0:00:04", time(reader));
		assertEquals(R.drawable.main_bt_pause, button(reader));
		run(500);
		assertEquals("0:00:05", time(reader));
	}

	@Test
	public void intervalPausesThenPlaysOnAndPauseAndPlayStillWork() {
		// With a 1 s interval, sentence 0 is still current at 1.5 s and the icon still shows pause
		// during the wait; by 2.5 s sentence 1 has started.
		setting("repeat_play_interval", "1");
		MainActivity reader = Screens.reader(0).get();
		click(reader, R.id.btn_play);
		run(1500);
		assertEquals(0, sentence());
		assertEquals(R.drawable.main_bt_pause, button(reader));
		run(1000);
		assertEquals(1, sentence());
		// Pausing and then playing during playback leaves it playing, and 0.7 s later the time has
		// reached 0:00:02.
		click(reader, R.id.btn_play);
		click(reader, R.id.btn_play);
		assertEquals(R.drawable.main_bt_pause, button(reader));
		run(700);
		assertEquals("0:00:02", time(reader));
	}

	@Test
	public void backDuringAnIntervalPauseLeavesWithoutCrashLater() {
		// Back is pressed 1.5 s in, inside the 2 s wait that follows sentence 0.
		setting("repeat_play_interval", "2");
		ActivityController<MainActivity> controller = Screens.reader(0);
		click(controller.get(), R.id.btn_play);
		run(1500);
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(controller.get().isFinishing());
		// The test passes only if the wait's scheduled work, running over the next 3 s, does not
		// throw after the activity is destroyed.
		controller.pause().stop().destroy();
		run(3000);
	}

	@Test
	public void repeatCountReplaysTheSentence() {
		// Repeat once: at 1.5 s sentence 0 is playing again from 0:00:00 instead of moving on, and
		// by 2.5 s sentence 1 is current.
		setting("repeat_play_times", "1");
		MainActivity reader = Screens.reader(0).get();
		click(reader, R.id.btn_play);
		run(1500);
		assertEquals(0, sentence());
		assertEquals("0:00:00", time(reader));
		run(1000);
		assertEquals(1, sentence());
	}

	@Test
	public void repeatModeReplaysUntilSwitchedOff() {
		MainActivity reader = Screens.reader(0).get();
		// The repeat button keeps sentence 0 playing for 3.5 s; after it is switched off, 1.2 s is
		// enough to reach sentence 1.
		click(reader, R.id.btn_play_repeat);
		click(reader, R.id.btn_play);
		run(3500);
		assertEquals(0, sentence());
		click(reader, R.id.btn_play_repeat);
		run(1200);
		assertEquals(1, sentence());
	}

	@Test
	public void abRangePlaysFromAToBAndBackToA() {
		MainActivity reader = Screens.reader(1).get();
		// A on sentence 1, B on sentence 2: playback goes 1, 2, then back to 1 instead of on to 3.
		abRangeToNextSentence(reader);
		click(reader, R.id.btn_play);
		run(1300);
		assertEquals(1, sentence());
		assertEquals("0:00:01", time(reader));
		run(1200);
		assertEquals(2, sentence());
		run(1200);
		assertEquals(1, sentence());
	}

	@Test
	public void bookmarkRangePlaysOnlyBookmarkedSentences() {
		MainActivity reader = Screens.reader(1).get();
		// Bookmarks on sentences 1 and 6 (five taps apart): playback jumps from 1 straight to 6,
		// whose start reads 0:00:06.
		bookmarkRange(reader, 5);
		click(reader, R.id.btn_play);
		run(1300);
		assertEquals(1, sentence());
		assertEquals("0:00:01", time(reader));
		run(1300);
		assertEquals(6, sentence());
		assertEquals("0:00:06", time(reader));
	}

	@Test
	public void lastSentenceLoopsToTheFirst() {
		// With auto looping left at its default, the end of sentence 8 wraps to sentence 0 and
		// playback continues into sentence 1.
		MainActivity reader = Screens.reader(8).get();
		click(reader, R.id.btn_play);
		run(1000);
		assertEquals(0, sentence());
		run(1200);
		assertEquals(1, sentence());
		assertEquals(R.drawable.main_bt_pause, button(reader));
	}

	@Test
	public void lastSentenceStopsWithoutAutoLooping() {
		// Written with putBoolean, not setting(), because auto_looping is stored as a boolean.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("auto_looping", false).commit();
		MainActivity reader = Screens.reader(8).get();
		click(reader, R.id.btn_play);
		run(1000);
		// The end of sentence 8 stops playback: the index stays at 8, the icon returns to play and
		// the time stays at 0:00:09.
		assertEquals(8, sentence());
		assertEquals(R.drawable.main_bt_play, button(reader));
		run(2000);
		assertEquals(8, sentence());
		assertEquals("0:00:09", time(reader));
	}

	@Test
	public void timesFromAMinuteOnShowTheMinute() throws IOException {
		// The catalog is opened first so media info and storage are in place, then a one-sentence
		// book timed across the one-minute mark is written.
		Screens.catalog();
		File book = new File(FileUtility.getExternalStoragePath(RuntimeEnvironment.getApplication()), "minute.syd");
		SydWriter.write(book, 0, SydWriter.node("minute", SydWriter.text("Unit",
				"<wavetime=0:59:5-1:00:5></wavetime><org>One.</org><trl>一。</trl>\r\n"),
				SydWriter.text("STYLES", ".text1{color:#aa0000;}\r\n")));
		// The shared book opens this file, and the reader is built without the catalog's extras,
		// so it shows this book.
		GlobalBook.getSharedInstance().openSydFile(book.getPath(), 0);
		MainActivity reader = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.idle();
		// Both labels must carry into the minutes field: 59 s reads 0:00:59 and the duration reads
		// 0:01:00.
		assertEquals("0:00:59", time(reader));
		assertEquals("0:01:00", text(reader, R.id.textview_duration_time));
	}

	@Test
	public void completionGoesBackToTheFirstSentence() {
		CatalogActivity catalog = Screens.catalog().get();
		// a device whose audio ends at 5 s, inside sentence 4
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		ListView list = catalog.findViewById(R.id.listview1);
		// Opens catalog row 1 and builds the reader from the intent the catalog actually started.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		MainActivity reader = Robolectric.buildActivity(MainActivity.class,
				shadowOf(catalog).getNextStartedActivity()).setup().get();
		Screens.idle();
		click(reader, R.id.btn_play);
		// Sentence 4 is playing at 4.8 s; after 0.5 s more the audio has ended at 5 s, and
		// completion resets the sentence to 0, the time to 0:00:00, the icon to play and the seek
		// bar to 0.
		run(4800);
		assertEquals(4, sentence());
		run(500);
		assertEquals(0, sentence());
		assertEquals("0:00:00", time(reader));
		assertEquals(R.drawable.main_bt_play, button(reader));
		assertEquals(0, ((SeekBar) reader.findViewById(R.id.seekbar_play_time)).getProgress());
	}
}
