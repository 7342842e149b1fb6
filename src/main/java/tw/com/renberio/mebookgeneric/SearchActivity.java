/*
 * Lets the user type a query, asks the shared GlobalBook for sentences that contain it, and lists
 * the hits with each occurrence coloured red. The lite flag read from the launching intent is
 * passed into every search. Tapping a row returns that sentence's index to the caller under
 * SEARCH_SENTENCE with RESULT_OK and closes the screen. An empty result pops up a not-found alert
 * instead. The back button closes the screen without setting a result.
 */
package tw.com.renberio.mebookgeneric;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchActivity extends AppCompatActivity {
    /**
     * Key of the result extra; its value is the int sentence index of the tapped row.
     */
    public static final String SEARCH_SENTENCE = "SearchSentence";
    /**
     * Read once in onCreate from the MainActivity.LITE_KEY extra, defaulting to false, and handed
     * unchanged to every search.
     */
    private boolean mIsLiteVersion = false;
    private ListView mListView;
    private EditText mInputEditText;
    private SearchListAdapter mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        Intent launchIntent = getIntent();
        mIsLiteVersion = launchIntent.getBooleanExtra(MainActivity.LITE_KEY, false);

        // The adapter is created before the list view is looked up, so startSearch can update it
        // even when the layout has no list view.
        mListAdapter = new SearchListAdapter(this);
        mListView = findViewById(R.id.listview_search_result);
        if(mListView != null) {
            mListView.setAdapter(mListAdapter);
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // List positions map straight onto the adapter's current result list, so the
                    // row's position picks the matching SearchResultInfo.
                    GlobalBook.SearchResultInfo searchResultInfo = mListAdapter.getItem(position);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(SEARCH_SENTENCE, searchResultInfo.sentenceIndex);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            });
        }

        mInputEditText = findViewById(R.id.search_edit_text);
        if(mInputEditText != null) {
            mInputEditText.setText("");
            mInputEditText.requestFocus();
            // The keyboard request is posted to run 50 ms later rather than issued directly after
            // requestFocus inside onCreate.
            mInputEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mInputEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 50);
            mInputEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the IME search action starts a search, and the text is trimmed first,
                    // so "  cat " searches for "cat"; returning false leaves the action
                    // unconsumed.
                    if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String inputText = v.getText().toString().trim();
                        startSearch(inputText, mIsLiteVersion);
                    }
                    return false;
                }
            });
        }

        ImageButton btnBack = findViewById(R.id.btn_back);
        if(btnBack!= null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Sets the new results and the new pattern on the adapter before notifyDataSetChanged, so
     * redrawn rows highlight the current query and not the previous one.
     */
    private void startSearch(String searchText, boolean isLiteVersion) {
        GlobalBook sharedGlobalBook = GlobalBook.getSharedInstance();

        ArrayList<GlobalBook.SearchResultInfo> arrayOfResults = sharedGlobalBook.getArrayOfSentencesContain(searchText, isLiteVersion);
        mListAdapter.setArrayOfResults(arrayOfResults);
        mListAdapter.setSearchPattern(searchText);
        mListAdapter.notifyDataSetChanged();

        // Null and empty results are handled alike: the list was already cleared by
        // setArrayOfResults, and the query is put into the msg_search_not_found format string.
        if(arrayOfResults == null || arrayOfResults.size() == 0) {
            String msgFmt = getResources().getString(R.string.msg_search_not_found);
            String msgText = String.format(msgFmt, searchText);
            showAlertMessage(msgText);
        }
    }

    /**
     * Shows a plain message with a single neutral button that only dismisses the dialog.
     */
    private void showAlertMessage(String msgText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msgText);
        builder.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Holds the latest result list and query; each row fetches its sentence from GlobalBook by
     * index and picks the text to show from the result's matchType.
     */
    public class SearchListAdapter extends BaseAdapter {

        private final Context mContext;
        private ArrayList<GlobalBook.SearchResultInfo> mArrayOfResults = new ArrayList<>();
        private String mSearchPattern;

        public SearchListAdapter(Context context) {
            mContext = context;
        }

        public void setSearchPattern(String pattern) {
            mSearchPattern = pattern;
        }

        /**
         * Null or empty input is replaced by a new empty list, so getCount and getItem never see
         * null; a non-empty list is kept by reference.
         */
        public void setArrayOfResults(ArrayList<GlobalBook.SearchResultInfo> arrayOfResults) {
            if(arrayOfResults != null && arrayOfResults.size() > 0)
                mArrayOfResults = arrayOfResults;
            else
                mArrayOfResults = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return mArrayOfResults.size();
        }

        @Override
        public GlobalBook.SearchResultInfo getItem(int position) {
            return mArrayOfResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when no recycled view is offered.
            if(convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_cell_search, parent, false);
            }

            TextView textViewSearch = convertView.findViewById(R.id.textview_search);
            if(textViewSearch != null) {
                // Clearing first matters for recycled rows: when tagInfo is null or no branch
                // below applies, the row would otherwise keep an earlier sentence's text.
                textViewSearch.setText("");

                GlobalBook.SearchResultInfo searchResultInfo = mArrayOfResults.get(position);
                int sentenceIndex = searchResultInfo.sentenceIndex;
                int matchType = searchResultInfo.matchType;

                GlobalBook sharedGlobalBook = GlobalBook.getSharedInstance();
                TagInfo tagInfo = sharedGlobalBook.getSentenceInfo(sentenceIndex);
                if(tagInfo != null) {
                    // matchType 0 shows orgText with phonetic content, bracket content and CRLF
                    // pairs removed; matchType 1 shows trlText; any other value, or empty text,
                    // leaves the row blank.
                    if(matchType == 0 && tagInfo.orgText != null && tagInfo.orgText.length() > 0) {
                        String orgText = GlobalHelper.stripPhoneticContent(tagInfo.orgText);
                        orgText = GlobalHelper.stripBracketContent(orgText);
                        orgText = orgText.replace("\r\n", "");
                        if(mSearchPattern != null && mSearchPattern.length() > 0) {
                            SpannableString spannableString = new SpannableString(orgText);
                            // Both strings are lower-cased so matching ignores case, while the
                            // spans are placed on the unchanged text at the same indices.
                            String lowercaseSrc = orgText.toLowerCase();
                            String lowercasePattern = mSearchPattern.toLowerCase();
                            int nSearchStart = 0;
                            // Highlight every case-insensitive occurrence of the pattern in red
                            for(int nPos = lowercaseSrc.indexOf(lowercasePattern, nSearchStart) ; nPos>=0 ; nPos = lowercaseSrc.indexOf(lowercasePattern, nSearchStart)) {
                                // Searching resumes at the end of the previous match, so matches
                                // never overlap: pattern "aa" in "aaa" colours only characters 0
                                // to 2.
                                nSearchStart = nPos + lowercasePattern.length() ;
                                ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.RED);
                                spannableString.setSpan(foregroundSpan, nPos, (nPos + lowercasePattern.length()), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                            textViewSearch.setText(spannableString);
                        } else
                            textViewSearch.setText(orgText);
                    } else if(1 == matchType && tagInfo.trlText != null && tagInfo.trlText.length() > 0) {
                        // Same steps as the matchType 0 branch, except that no phonetic stripping
                        // is done here.
                        String trlText = GlobalHelper.stripBracketContent(tagInfo.trlText);
                        trlText = trlText.replace("\r\n", "");
                        if(mSearchPattern != null && mSearchPattern.length() > 0) {
                            SpannableString spannableString = new SpannableString(trlText);
                            String lowercaseSrc = trlText.toLowerCase();
                            String lowercasePattern = mSearchPattern.toLowerCase();
                            int nSearchStart = 0;
                            // Same non-overlapping loop as above, applied to the stripped trlText.
                            for(int nPos = lowercaseSrc.indexOf(lowercasePattern, nSearchStart) ; nPos>=0 ; nPos = lowercaseSrc.indexOf(lowercasePattern, nSearchStart)) {
                                nSearchStart = nPos + lowercasePattern.length() ;
                                ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.RED);
                                spannableString.setSpan(foregroundSpan, nPos, (nPos + lowercasePattern.length()), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                            textViewSearch.setText(spannableString);
                        } else
                            textViewSearch.setText(trlText);
                    }
                }
            }
            return convertView;
        }
    }
}
