/*
 * Shows a page bundled in the app's assets inside a WebView, with an action-bar up arrow that
 * closes the screen and no menu items of its own.
 */
package tw.com.renberio.mebookgeneric;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        WebView contentWebView = findViewById(R.id.about_webview);
        contentWebView.loadUrl("file:///android_asset/about.html");
        // Whatever lies behind the WebView shows through.
        contentWebView.setBackgroundColor(Color.TRANSPARENT);
        // Draws the WebView in software rather than through a hardware layer, alongside the
        // transparent background set just above.
        contentWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the options menu show even though nothing is inflated into it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean bRet = false;
        // Handle action bar item clicks
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate reports this id; finishing returns to whatever
            // activity lies beneath this one.
            case android.R.id.home:
                finish();
                bRet = true;
                break;
            default:
                bRet = super.onOptionsItemSelected(item);
                break;
        }

        return bRet;
    }
}
