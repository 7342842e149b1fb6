/*
 * Shows how far the book has been read and how its words split across vocabulary levels. The
 * progress figure is the share of sentences whose read flag is on, taken from GlobalBook. Word
 * counts per GEPT, CEEC, TOEIC and WF level come from the shared SydWrapper. Each level row shows
 * its count and an integer percentage of one common total. A help dialog loads a bundled HTML
 * page, and the home arrow finishes the screen.
 */
package tw.com.renberio.mebookgeneric;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tw.com.ralvotra.utility.SydWrapper;

public class StatisticsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);

        ActionBar actionBar = getSupportActionBar();
        // Enables the up arrow, which onOptionsItemSelected turns into finish().
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        ImageButton btnHelp = findViewById(R.id.statistic_btn_help);
        if(btnHelp != null) {
            // The button is hidden when the screen is created; its listener opens the help dialog
            // only once the button is visible.
            btnHelp.setVisibility(View.INVISIBLE);
            btnHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showStatisticsHelp();
                }
            });
        }

        TextView textViewPercentage = findViewById(R.id.textview_progress_percentage);
        if(textViewPercentage != null) {
            GlobalBook sharedGlobalBook = GlobalBook.getSharedInstance();
            int numberOfReadFlagOn = sharedGlobalBook.getNumberOfReadFlagOn();
            int numberOfSentences = sharedGlobalBook.getSentenceCount();
            // With zero sentences nothing is written, so the label keeps its layout text and no
            // division by zero occurs.
            if(numberOfSentences > 0) {
                // An exact match prints "100%" with no decimals; otherwise one decimal is printed,
                // for example 1 read of 3 gives "33.3%".
                if(numberOfReadFlagOn == numberOfSentences)
                    textViewPercentage.setText("100%");
                else
                    textViewPercentage.setText(String.format("%.01f%%", 100.0f * numberOfReadFlagOn / numberOfSentences));
            }
        }

        // The format takes the word count as an int and the percentage as an already-converted
        // string.
        String szFormat = getResources().getString(R.string.word_count_format);
        SydWrapper sharedSydWrapper = SydWrapper.getSharedInstance();
        int nGeptLevel1 = sharedSydWrapper.getGeptWordsOfLevel1();
        int nGeptLevel2 = sharedSydWrapper.getGeptWordsOfLevel2();
        int nGeptLevel3 = sharedSydWrapper.getGeptWordsOfLevel3();
        int nGeptOthers = sharedSydWrapper.getGeptWordsOfLevelOther();
        // The total is the sum of the three GEPT levels plus the GEPT "other" count; every group
        // below, CEEC, TOEIC and WF included, divides by this same total.
        int nTotalWords = nGeptLevel1 + nGeptLevel2 + nGeptLevel3 + nGeptOthers;

        int nCeecLevel1 = sharedSydWrapper.getCeecWordsOfLevel1();
        int nCeecLevel2 = sharedSydWrapper.getCeecWordsOfLevel2();
        int nCeecLevel3 = sharedSydWrapper.getCeecWordsOfLevel3();
        int nCeecLevel4 = sharedSydWrapper.getCeecWordsOfLevel4();
        int nCeecLevel5 = sharedSydWrapper.getCeecWordsOfLevel5();
        int nCeecLevel6 = sharedSydWrapper.getCeecWordsOfLevel6();

        int nToeicLevel1 = sharedSydWrapper.getToeicWordsOfLevel1();

        int nWfLevel1 = sharedSydWrapper.getWfWordsOfLevel1();
        int nWfLevel2 = sharedSydWrapper.getWfWordsOfLevel2();
        int nWfLevel3 = sharedSydWrapper.getWfWordsOfLevel3();
        int nWfLevel4 = sharedSydWrapper.getWfWordsOfLevel4();
        int nWfLevel5 = sharedSydWrapper.getWfWordsOfLevel5();
        int nWfLevel6 = sharedSydWrapper.getWfWordsOfLevel6();
        int nWfLevel7 = sharedSydWrapper.getWfWordsOfLevel7();
        int nWfLevel8 = sharedSydWrapper.getWfWordsOfLevel8();

        TextView textViewStatistics = findViewById(R.id.textview_total_number);
        if(textViewStatistics != null) {
            // The total is shown even when it is zero.
            textViewStatistics.setText(String.valueOf(nTotalWords));
        }
        textViewStatistics = findViewById(R.id.textview_statistic_gept1);
        // The nTotalWords > 0 check prevents division by zero; integer division truncates, so 7 of
        // 30 words gives 700/30 = 23.
        if(textViewStatistics != null && nTotalWords > 0) {
            textViewStatistics.setText(String.format(szFormat, nGeptLevel1, String.valueOf(nGeptLevel1*100/nTotalWords)));
        }
        textViewStatistics = findViewById(R.id.textview_statistic_gept2);
        if(textViewStatistics != null && nTotalWords > 0) {
            textViewStatistics.setText(String.format(szFormat, nGeptLevel2, String.valueOf(nGeptLevel2*100/nTotalWords)));
        }
        textViewStatistics = findViewById(R.id.textview_statistic_gept3);
        if(textViewStatistics != null && nTotalWords > 0) {
            textViewStatistics.setText(String.format(szFormat, nGeptLevel3, String.valueOf(nGeptLevel3*100/nTotalWords)));
        }

        // The CEEC levels 1 to 6 repeat the same pattern as the GEPT rows.
        textViewStatistics = findViewById(R.id.textview_statistic_ceec1);
        if(textViewStatistics != null && nTotalWords > 0) {
            textViewStatistics.setText(String.format(szFormat, nCeecLevel1, String.valueOf(nCeecLevel1*100/nTotalWords)));
        }

        textViewStatistics = findViewById(R.id.textview_statistic_ceec2);
        if(textViewStatistics != null && nTotalWords > 0) {
            textViewStatistics.setText(String.format(szFormat, nCeecLevel2, String.valueOf(nCeecLevel2*100/nTotalWords)));
        }

        textViewStatistics = findViewById(R.id.textview_statistic_ceec3);
        if(textViewStatistics != null && nTotalWords > 0) {
            textViewStatistics.setText(String.format(szFormat, nCeecLevel3, String.valueOf(nCeecLevel3*100/nTotalWords)));
        }

        textViewStatistics = findViewById(R.id.textview_statistic_ceec4);
        if(textViewStatistics != null && nTotalWords > 0) {
            textViewStatistics.setText(String.format(szFormat, nCeecLevel4, String.valueOf(nCeecLevel4*100/nTotalWords)));
        }

        textViewStatistics = findViewById(R.id.textview_statistic_ceec5);
        if(textViewStatistics != null && nTotalWords > 0) {
            textViewStatistics.setText(String.format(szFormat, nCeecLevel5, String.valueOf(nCeecLevel5*100/nTotalWords)));
        }

        textViewStatistics = findViewById(R.id.textview_statistic_ceec6);
        if(textViewStatistics != null && nTotalWords > 0) {
            textViewStatistics.setText(String.format(szFormat, nCeecLevel6, String.valueOf(nCeecLevel6*100/nTotalWords)));
        }

        // TOEIC has a single level row.
        textViewStatistics = findViewById(R.id.textview_statistic_toeic1);
        if(textViewStatistics != null && nTotalWords > 0) {
            textViewStatistics.setText(String.format(szFormat, nToeicLevel1, String.valueOf(nToeicLevel1*100/nTotalWords)));
        }

        // The WF levels 1 to 8 follow the same pattern.
        textViewStatistics = findViewById(R.id.textview_statistic_wf1);
        if(textViewStatistics != null && nTotalWords > 0) {
            textViewStatistics.setText(String.format(szFormat, nWfLevel1, String.valueOf(nWfLevel1*100/nTotalWords)));
        }

        textViewStatistics = findViewById(R.id.textview_statistic_wf2);
        if(textViewStatistics != null && nTotalWords > 0) {
            textViewStatistics.setText(String.format(szFormat, nWfLevel2, String.valueOf(nWfLevel2*100/nTotalWords)));
        }

        textViewStatistics = findViewById(R.id.textview_statistic_wf3);
        if(textViewStatistics != null && nTotalWords > 0) {
            textViewStatistics.setText(String.format(szFormat, nWfLevel3, String.valueOf(nWfLevel3*100/nTotalWords)));
        }

        textViewStatistics = findViewById(R.id.textview_statistic_wf4);
        if(textViewStatistics != null && nTotalWords > 0) {
            textViewStatistics.setText(String.format(szFormat, nWfLevel4, String.valueOf(nWfLevel4*100/nTotalWords)));
        }

        textViewStatistics = findViewById(R.id.textview_statistic_wf5);
        if(textViewStatistics != null && nTotalWords > 0) {
            textViewStatistics.setText(String.format(szFormat, nWfLevel5, String.valueOf(nWfLevel5*100/nTotalWords)));
        }

        textViewStatistics = findViewById(R.id.textview_statistic_wf6);
        if(textViewStatistics != null && nTotalWords > 0) {
            textViewStatistics.setText(String.format(szFormat, nWfLevel6, String.valueOf(nWfLevel6*100/nTotalWords)));
        }

        textViewStatistics = findViewById(R.id.textview_statistic_wf7);
        if(textViewStatistics != null && nTotalWords > 0) {
            textViewStatistics.setText(String.format(szFormat, nWfLevel7, String.valueOf(nWfLevel7*100/nTotalWords)));
        }

        textViewStatistics = findViewById(R.id.textview_statistic_wf8);
        if(textViewStatistics != null && nTotalWords > 0) {
            textViewStatistics.setText(String.format(szFormat, nWfLevel8, String.valueOf(nWfLevel8*100/nTotalWords)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            // The home arrow closes the screen; any other item goes to the default handling.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates a WebView layout, loads the bundled help page into it with a transparent background
     * drawn by a software layer, and shows it in a dialog whose only button dismisses it.
     */
    private void showStatisticsHelp() {
        RelativeLayout layoutHolder = (RelativeLayout)getLayoutInflater().inflate(R.layout.layout_webview, null);
        if(layoutHolder != null) {
            WebView contentWebView = layoutHolder.findViewById(R.id.content_webview);
            contentWebView.loadUrl("file:///android_asset/illustAnalysis_s.html" );
            contentWebView.setBackgroundColor(Color.TRANSPARENT);
            contentWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The builder receives the inflated holder even if the null check above failed.
        builder.setView(layoutHolder);
        builder.setPositiveButton(R.string.ok_i_know, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
