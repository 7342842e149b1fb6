/*
 * Checks how word levels colour the sentence and how a selected word is looked up. Level tests
 * pick a level type through its dialog and compare the page's highlight spans. Lookup tests drive
 * the WebView's floating action mode, answer its JavaScript callback with the selected text as a
 * JSON string, and read the dialog the reader then shows. The last test follows the explain button
 * into ExplainActivity and reads its page.
 */
package tw.com.renberio.mebookgeneric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WordsTest {

    /**
     * Item 3 brings up the TOEIC sublayout and item 1 colours purchase d8bd00, as asserted below.
     */
    private static void chooseType(MainActivity reader, int type) {
        reader.findViewById(R.id.level_bt_type).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
        Screens.idle();
    }

    /**
     * The exact markup the page uses for one level highlight; colour is six hex digits without the
     * hash.
     */
    private static String span(String colour, String word) {
        return "<span style=\"background-color:#" + colour + ";\">" + word + "</span>";
    }

    /**
     * Selects a word in the sentence view and looks it up: the action mode the web view starts
     * for the selection, its lookup item, then the page's answer with the selected text.
     */
    private static AlertDialog lookUp(MainActivity reader, String selected) {
        WebView web = reader.findViewById(R.id.content_webview);
        // Creation returns true so the mode starts and its menu, which holds the lookup item, can
        // be used.
        ActionMode mode = web.startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode m, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode m, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode m) { }
        }, ActionMode.TYPE_FLOATING);
        assertTrue(mode.getMenu().performIdentifierAction(R.id.item_lookup, 0));
        // The reader asks the page for the selection through JavaScript; the reply is wrapped in
        // quotes because evaluateJavascript hands back a JSON string.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + selected + "\"");
        Screens.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int image(AlertDialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A hidden icon yields 0, so it cannot be confused with a drawable id.
        return view.getVisibility() == View.VISIBLE ? shadowOf(view.getBackground()).getCreatedFromResId() : 0;
    }

    @Test
    public void wordLevelsColourTheSentenceAndAreSaved() {
        MainActivity reader = Screens.reader(4).get();  // purchase: frequency 6, GEPT 3, CEEC 3, TOEIC 1
        assertEquals(View.VISIBLE, reader.findViewById(R.id.panel_word_level).getVisibility());
        // The default type colours purchase 33b9c7; the TOEIC type colours it b98dff.
        assertTrue(Screens.page(reader).contains(span("33b9c7", "purchase")));

        chooseType(reader, 3);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.sublayout_level_toeic).getVisibility());
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.sublayout_level_wf).getVisibility());
        assertTrue(Screens.page(reader).contains(span("b98dff", "purchase")));
        // Turning TOEIC level 1 off removes every highlight span, since purchase is that
        // sentence's only coloured word.
        reader.findViewById(R.id.level_icon_toeic1).performClick();
        assertFalse(Screens.page(reader).contains("<span style"));
        reader.findViewById(R.id.btn_word_level).performClick();
        assertEquals(View.GONE, reader.findViewById(R.id.panel_word_level).getVisibility());

        // On reopening, the panel is hidden and TOEIC with level 1 off is still chosen, so all
        // three choices were saved.
        reader = Screens.reader(4).get();
        assertEquals(View.GONE, reader.findViewById(R.id.panel_word_level).getVisibility());
        reader.findViewById(R.id.btn_word_level).performClick();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.sublayout_level_toeic).getVisibility());
        assertFalse(Screens.page(reader).contains("<span style"));
        chooseType(reader, 1);
        assertTrue(Screens.page(reader).contains(span("d8bd00", "purchase")));
    }

    @Test
    public void levelPartsFollowTheOriginalTextsAndSkipTags() {
        // sentence 5 has no original text, so sentence 7 has the parts numbered 6; level 1 is off at first
        MainActivity reader = Screens.reader(7).get();
        // The highlight span sits inside the text2 class span, so the level markup is nested in
        // the sentence's own tags instead of crossing them.
        assertTrue(Screens.page(reader).contains("Take an <span class=\"text2\">" + span("33c74c", "umbrella") + "</span>"));
    }

    @Test
    public void lookupShowsTheWordWithItsLevels() {
        MainActivity reader = Screens.reader(4).get();
        AlertDialog dialog = lookUp(reader, "purchase");
        assertEquals("purchase", text(dialog, R.id.textview_vocabulary));
        // The content begins with CRLF, then the KK and IPA pronunciations, each on its own line.
        assertTrue(text(dialog, R.id.textview_content).startsWith("\r\nKK [ˋpɝtʃəs]\r\nIPA [ˈpɜːrtʃəs]"));
        assertEquals(R.drawable.level_freq6, image(dialog, R.id.image_wf_level));
        assertEquals(R.drawable.level_gept3, image(dialog, R.id.image_gept_level));
        assertEquals(R.drawable.level_ceec3, image(dialog, R.id.image_ceec_level));
        // TOEIC shows one unnumbered icon, unlike the numbered frequency, GEPT and CEEC icons.
        assertEquals(R.drawable.level_toeic, image(dialog, R.id.image_toeic_level));
    }

    @Test
    public void lookupFindsFormsAndSuffixesAndReportsUnknownWords() {
        MainActivity reader = Screens.reader(0).get();
        // Inflected forms resolve to their base words: an irregular past, -ies plural, capitalised
        // -ing with a doubled consonant, and -ed.
        assertEquals("go", text(lookUp(reader, "went"), R.id.textview_vocabulary));
        assertEquals("city", text(lookUp(reader, "cities"), R.id.textview_vocabulary));
        assertEquals("run", text(lookUp(reader, "Running"), R.id.textview_vocabulary));
        assertEquals("walk", text(lookUp(reader, "walked"), R.id.textview_vocabulary));

        // An unknown word leaves the headword empty, quotes the word as it was typed and hides the
        // level bar.
        AlertDialog dialog = lookUp(reader, "Elephant");
        assertEquals("", text(dialog, R.id.textview_vocabulary));
        assertEquals("\"Elephant\" is not in the dictionary.", text(dialog, R.id.textview_content));
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_indicator_bar).getVisibility());
    }

    @Test
    public void explainScreenShowsTheSentenceVocabularyAndExplanation() {
        MainActivity reader = Screens.reader(0).get();
        reader.findViewById(R.id.btn_explain).performClick();
        // The explain button starts ExplainActivity for a result, and that screen is built from
        // the same intent.
        Intent started = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(ExplainActivity.class.getName(), started.getComponent().getClassName());
        ExplainActivity screen = Robolectric.buildActivity(ExplainActivity.class, started).setup().get();
        String page = Screens.page(screen);
        // Each vocabulary line gives the word, its pronunciation, part of speech and meaning; the
        // picture, capped at 180 pt wide, comes before the explanation.
        assertTrue(page, page.contains("morning [ˈmɔrnɪŋ] n. 早晨<br>"));
        assertTrue(page, page.contains("<img src=\"extend_01.png\" style=\"width:100%;max-width:180pt;\" /><br>A greeting used before noon."));
    }
}
