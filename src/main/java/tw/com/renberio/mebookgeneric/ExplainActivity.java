/*
 * Shows the vocabulary list and explanation for the current sentence of the shared GlobalBook in a
 * WebView. The home button closes the screen. Nothing is loaded when there is no current sentence
 * or no WebView.
 */
package tw.com.renberio.mebookgeneric;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;

public class ExplainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explain);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) actionBar.setDisplayHomeAsUpEnabled(true);

        showContent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                bResult = super.onOptionsItemSelected(item);
                break;
        }

        return bResult;
    }

    private void showContent() {
        // get the corresponding sentence string
        GlobalBook sharedGlobalBook = GlobalBook.getSharedInstance();
        TagInfo crrTagInfo = sharedGlobalBook.getCrrSentenceInfo();
        // With no current sentence the WebView stays blank.
        if (crrTagInfo==null) return;

        WebView webView = findViewById(R.id.content_webview);
        if (webView==null) return;

        String contentText = "";

        // Vocabulary comes first, under its header image, one entry per line.
        if (crrTagInfo.arrayOfVocs!=null && crrTagInfo.arrayOfVocs.size()>0) {
            // This string is concatenated and not passed to format, so a single percent sign is
            // written.
            contentText += "<img src=\"extend_02.png\" style=\"width:100%;max-width:180pt;\" /><br>";
            for (String szVocTemp:crrTagInfo.arrayOfVocs) {
                // to convert the phonetic symbol to better format
                String szVoc = szVocTemp;
                // Turns "cat<phonetic>x</phonetic>" into "cat [x]".
                szVoc = szVoc.replace("<phonetic>", " [");
                szVoc = szVoc.replace("</phonetic>", "]");
                contentText += String.format("%s<br>", szVoc);
            }
        }

        if (crrTagInfo.explainText!=null) {
            // to convert the phonetic symbol to better format
            String szExplain = crrTagInfo.explainText;
            szExplain = szExplain.replace("<phonetic>", " [");
            szExplain = szExplain.replace("</phonetic>", "]");
            // Passed through String.format, so "100%%" becomes "100%"; the explanation text is an
            // argument and its own percent signs pass unchanged.
            contentText += String.format("<img src=\"extend_01.png\" style=\"width:100%%;max-width:180pt;\" /><br>%s", szExplain);
        }

        // This must come before formulateWebText, which deletes every remaining CRLF; otherwise
        // line breaks would vanish.
        contentText = contentText.replace("\r\n", "<br>");
        String szSentence = GlobalHelper.formulateWebText(contentText, 130);

        // The asset base URL lets the relative image names load from the app's assets.
        webView.loadDataWithBaseURL("file:///android_asset/", szSentence, "text/html", "utf-8", "");
        webView.setBackgroundColor(Color.TRANSPARENT);
    }
}
