/*
 * Shows the text passed in the intent under CONTENT_KEY as HTML in a WebView. formulateWebText
 * applies the shared styling. The home button closes the screen.
 */
package tw.com.renberio.mebookgeneric;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;

public class NosTextActivity extends AppCompatActivity {
    /**
     * Extra key under which callers pass the text; with no extra the page stays blank.
     */
    public static final String CONTENT_KEY = "ContentKey";

    private String mContentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nos_text);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        // retrieve the arguments
        Intent intent = getIntent();
        mContentText = intent.getStringExtra(CONTENT_KEY);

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

    // show the content of the page
    private void showContent() {
        // A missing extra leaves the WebView unloaded.
        if (mContentText==null) return;

        WebView webView = findViewById(R.id.content_webview);
        if (webView==null) return;

        // Line breaks become <br> first, because formulateWebText deletes any remaining CRLF.
        String szSentence = GlobalHelper.formulateWebText(mContentText.replace("\r\n", "<br>"), 130);

        // The asset base URL lets relative references in the text load from the app's assets.
        webView.loadDataWithBaseURL("file:///android_asset/", szSentence, "text/html", "utf-8", "");
        // The layout background shows through, matching the CSS transparent body.
        webView.setBackgroundColor(Color.TRANSPARENT);
    }
}
