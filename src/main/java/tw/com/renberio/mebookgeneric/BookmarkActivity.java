/*
 * Lists the bookmarks held by the shared BookmarkHelper and lets the user either pick one or
 * delete several. Tapping a row returns that bookmark's sentence index to the caller and closes;
 * each row's checkbox flips the tag field on its BookmarkInfo, and the delete button removes every
 * tagged bookmark, writes the list to file and redraws. The adapter keeps no copy: count, rows and
 * text are read from the helper and GlobalBook on each call, so list positions are the helper's
 * list indices. Tags live on the shared objects, so they are cleared when the screen opens and
 * closes.
 */
package tw.com.renberio.mebookgeneric;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

public class BookmarkActivity extends AppCompatActivity {

    /**
     * Extra key carrying the chosen bookmark's sentence index back through setResult.
     */
    public static final String BOOKMARK_SENTENCE =      "BookmarkSentence";

    private EditText mInputEditText;
    private BookmarkListAdapter mListAdapter;
    private ListView mListView;
    private ImageButton mBookmarkDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);

        BookmarkHelper sharedBookmarkHelper = BookmarkHelper.getSharedInstance();
        // The shared bookmark objects outlive this screen, so tags left from an earlier visit are
        // cleared before the list first draws.
        sharedBookmarkHelper.clearBookmarkTags();

        mListAdapter = new BookmarkListAdapter(this);
        mListView =  findViewById(R.id.listview_bookmark);
        if (mListView != null) {
            mListView.setAdapter(mListAdapter);
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The position is the helper's list index because the adapter reads straight
                    // from the helper.
                    BookmarkInfo bookmarkInfo = mListAdapter.getItem(position);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(BOOKMARK_SENTENCE, bookmarkInfo.sentenceIndex);
                    // Only this path sets RESULT_OK; leaving by the back button or back key ends
                    // with the default canceled result and no extra.
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            });

        }

        mBookmarkDelete = findViewById(R.id.btn_delete);
        if ( mBookmarkDelete != null) {
            // Starts disabled because no row is tagged yet; the checkbox handler in getView
            // enables it once any tag is on.
            mBookmarkDelete.setEnabled(false);
            mBookmarkDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    BookmarkHelper sharedBookmarkHelper = BookmarkHelper.getSharedInstance();
                    // Saving and redrawing happen only when something was removed; the removal
                    // also sets the modified flag that saveBookmarksToFile needs before it writes.
                    if (sharedBookmarkHelper.removeTaggedBookmarks()) {
                        sharedBookmarkHelper.saveBookmarksToFile();
                        mListAdapter.notifyDataSetChanged();
                        // Every tagged bookmark is now gone, so nothing is left to delete.
                        mBookmarkDelete.setEnabled(false);
                    }

                }
            });
        }

        ImageButton btnBack;
        btnBack = findViewById(R.id.btn_back);
        if ( btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        BookmarkHelper sharedBookmarkHelper = BookmarkHelper.getSharedInstance();
        // Clears tags again so bookmarks tagged but not deleted do not come back tagged on the
        // next visit.
        sharedBookmarkHelper.clearBookmarkTags();
    }

    public class  BookmarkListAdapter extends BaseAdapter {

        private final Context mContext;

        public BookmarkListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            BookmarkHelper sharedBookmarkHelper = BookmarkHelper.getSharedInstance();
            return sharedBookmarkHelper.getNumberOfBookmarks();
        }

        // get item at position
        @Override
        public BookmarkInfo getItem(int position) {
            BookmarkHelper sharedBookmarkHelper = BookmarkHelper.getSharedInstance();
            return sharedBookmarkHelper.getBookmark(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row keeps its old text and checkbox drawable, which the steps below
            // overwrite.
            if (convertView == null) {
                // no view to reuse
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_cell_bookmark, parent, false);
            }

            // update textview_bookmark
            TextView textViewBookmark = convertView.findViewById(R.id.textview_bookmark);
            if (textViewBookmark != null) {

                // Blanked first so a recycled row shows nothing, rather than the previous row's
                // text, when no branch below sets text.
                textViewBookmark.setText("");

                BookmarkInfo bookmarkInfo = getItem(position);

                GlobalBook sharedGlobalBook = GlobalBook.getSharedInstance();
                TagInfo tagInfo = sharedGlobalBook.getSentenceInfo(bookmarkInfo.sentenceIndex);
                // When no sentence info comes back, the row stays blank.
                if (tagInfo != null) {

                    // Text is taken from orgText, then trlText, then nosText, whichever is first
                    // non-empty; each has bracket content stripped and \r\n pairs removed, and
                    // orgText also has phonetic content stripped.
                    if (tagInfo.orgText != null && tagInfo.orgText.length() > 0)
                    {
                        String orgText = GlobalHelper.stripPhoneticContent(tagInfo.orgText);
                        orgText = GlobalHelper.stripBracketContent(orgText).replace("\r\n","");
                        textViewBookmark.setText(orgText);
                    }
                    else if (tagInfo.trlText != null && tagInfo.trlText.length() > 0) {
                        String trlText = GlobalHelper.stripBracketContent(tagInfo.trlText).replace("\r\n", "");
                        textViewBookmark.setText(trlText);
                    }
                    else if (tagInfo.nosText != null && tagInfo.nosText.length() > 0) {
                        String nosText = GlobalHelper.stripBracketContent(tagInfo.nosText).replace("\r\n", "");
                        textViewBookmark.setText(nosText);
                    }
                }
            }

            // btnCheckBox
            final ImageButton btnCheckBox =  convertView.findViewById(R.id.btn_checkbox);

            BookmarkInfo bookmarkInfo = getItem(position);
            // Any non-zero tag counts as checked and picks the checked drawable.
            if (bookmarkInfo.tag != 0) {
                btnCheckBox.setBackgroundResource(R.drawable.mark_bt01_1a);
            }
            else {
                btnCheckBox.setBackgroundResource(R.drawable.mark_bt01_1);
            }

            // setup tag for position
            btnCheckBox.setTag(position);

            btnCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int position = (int)v.getTag();

                    BookmarkInfo bookmarkInfo = getItem(position);

                    // Toggles tag between 0 and 1 and swaps the drawable to match, without
                    // reloading the list.
                    if (bookmarkInfo.tag == 0) {
                        bookmarkInfo.tag = 1;
                        btnCheckBox.setBackgroundResource(R.drawable.mark_bt01_1a);
                    }
                    else {
                        bookmarkInfo.tag = 0;
                        btnCheckBox.setBackgroundResource(R.drawable.mark_bt01_1);
                    }

                    BookmarkHelper sharedBookmarkHelper = BookmarkHelper.getSharedInstance();
                    // Checks every bookmark, not just this row, so untagging one row keeps delete
                    // enabled while another is still tagged.
                    if (sharedBookmarkHelper.isAnyBookmarkTagOn()) {
                        mBookmarkDelete.setEnabled(true);
                    }
                    else {
                        mBookmarkDelete.setEnabled(false);
                    }

                }
            });

            return convertView;
        }
    }

}
