package tw.com.renberio.mebookgeneric;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test helper: opens the bundled book through the launcher screen, and the reader the way the
 * catalog starts it. The MP3's media info is the device's part (the tone asset lasts 10.08 s).
 */
final class Screens {
    static final int MP3_MS = 10080;

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<CatalogActivity> catalog() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MP3_MS, 0));
        ActivityController<CatalogActivity> catalog = Robolectric.buildActivity(CatalogActivity.class).setup();
        idle();
        return catalog;
    }

    /** The reader at a sentence, started with the extras CatalogActivity gives it. */
    static ActivityController<MainActivity> reader(int sentenceIndex) {
        catalog();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.SENTENCE_INDEX, sentenceIndex)
                .putExtra(MainActivity.LITE_KEY, false);
        ActivityController<MainActivity> reader = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return reader;
    }

    /** What a screen's content WebView (the reader's sentence view) shows now. */
    static String page(Activity screen) {
        WebView web = screen.findViewById(R.id.content_webview);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }
}
