package tw.com.renberio.mebookgeneric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The settings screen's rows: 0 repeat times (choices Off, 1, 2, 3, 5), 1 repeat interval (Off,
 * 1, 2, 3, 5 seconds), 2 auto looping (on at first).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Opens the settings from the reader, taps rows (a list row then takes a choice) and returns. */
    private static void changeSettings(MainActivity reader, int... rowsAndChoices) {
        reader.findViewById(R.id.btn_settings).performClick();
        Intent request = shadowOf(reader).getNextStartedActivityForResult().intent;
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, request).setup().get();
        ListView list = settings.getListView();
        for (int i = 0; i < rowsAndChoices.length; i += 2) {
            int row = rowsAndChoices[i];
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);  // the choices show
            if (rowsAndChoices[i + 1] >= 0) {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(rowsAndChoices[i + 1]);
                Screens.idle();
            }
        }
        settings.finish();
        shadowOf(reader).receiveResult(request, Activity.RESULT_CANCELED, null);
        Screens.idle();
        reader.findViewById(R.id.btn_play).performClick();
    }

    private static void playFor(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static int sentence() {
        return GlobalBook.getSharedInstance().getCrrSentenceIndex();
    }

    private static int playIcon(MainActivity reader) {
        return shadowOf(reader.findViewById(R.id.btn_play).getBackground()).getCreatedFromResId();
    }

    @Test
    public void settingsPauseAfterTheSentenceAndStopInsteadOfLooping() {
        MainActivity reader = Screens.reader(8).get();  // the last sentence: 8.9 s to its end at 9.6 s
        changeSettings(reader, 1, 1, 2, -1);  // interval 1 second, auto looping off
        playFor(1200);
        assertEquals(8, sentence());
        assertEquals(R.drawable.main_bt_pause, playIcon(reader));  // pausing for the interval
        playFor(1500);
        assertEquals(8, sentence());  // not back to the first
        assertEquals(R.drawable.main_bt_play, playIcon(reader));
    }

    @Test
    public void repeatTimesPlayTheSentenceAgainBeforeTheNext() {
        MainActivity reader = Screens.reader(0).get();  // 0.0 s to 1.1 s
        changeSettings(reader, 0, 1);  // repeat once
        playFor(1500);
        assertEquals(0, sentence());
        assertTrue(((SeekBar) reader.findViewById(R.id.seekbar_play_time)).getProgress() < 10);
        playFor(1100);
        assertEquals(1, sentence());
    }
}
