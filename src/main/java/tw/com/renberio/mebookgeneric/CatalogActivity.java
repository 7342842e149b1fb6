/*
 * Shows the book's table of contents and launches the reading, about, help, statistics and store
 * screens. On the first run, onCreate copies the bundled .syd asset into external storage. On
 * later runs it copies again only when the stored copy is missing or differs in size. onPostCreate
 * then opens that copy through the shared GlobalBook instance at the chapter saved last time, and
 * onDestroy closes it. The list adapter takes its rows from GlobalBook. Taps either fold and
 * unfold folders, or start MainActivity at a leaf's sentence, or show a purchase prompt for locked
 * entries. One preferences file holds the copy flag, the saved chapter and the upgrade flag.
 */
package tw.com.renberio.mebookgeneric;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SyItem;
import tw.com.ralvotra.utility.SyTreeNode;

public class CatalogActivity extends AppCompatActivity {
    private static final String TAG = "CatalogActivity";
    private static final boolean PURCHASE_NO_AD_VERSION = false;

    /**
     * Set once the first asset copy has run, so later launches only compare sizes instead of
     * copying unconditionally.
     */
    private static final String BUILDIN_MOVED = "BuildInMoved";
    /**
     * Index of the top-level chapter last opened in the list; openBook passes it to GlobalBook
     * when opening the file.
     */
    private static final String INITIAL_CHAPTER_KEY = "InitialChapterKey";
    /**
     * Read only when GlobalBook.IS_LITE is set.
     */
    private static final String UPGRADE_KEY = "UpgradeKey";

    /**
     * Store package id used to build both the market link and the web fallback link.
     */
    private static final String FULL_PACKAGE_NAME = "tw.com.renberio.generic4719180205025";

    // define all the files in asset folder
    private final static String[] _assetsFiles = {
            "4719180205025-01-03.syd",
    };

    /**
     * Gates the back key; it is false only while openBook runs in onPostCreate.
     */
    private boolean mCanExit = true;
    private boolean mIsBookOpen = false;
    /**
     * Stays false unless this is a lite build whose preference says upgraded. Combined with
     * IS_LITE, it limits the list and sets the lite flag sent to MainActivity.
     */
    private boolean mIsUpgraded = false;

    private ListView mListView;
    private ImageButton mBtnPurchase;
    private ImageButton mBtnPreviousSentence;
    private CatalogListAdapter mListAdapter;

    public static String getMP3Filename() {
        return "4719180205025-01-04.mp3";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog);

        // The copy step runs before the book is opened in onPostCreate, so the file in storage is
        // in place by then.
        SharedPreferences preferences = getSharedPreferences(TAG, MODE_PRIVATE);
        boolean bMoved = preferences.getBoolean(BUILDIN_MOVED, false);
        // First launch always copies. Later launches copy only when isAssetFilesTheSame reports a
        // missing file, a size mismatch or an I/O error.
        if (bMoved==false) {
            moveBuildInContentToStorage();

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(BUILDIN_MOVED, true);
            // commit writes synchronously, so the flag is stored before the activity goes on.
            editor.commit();
        } else {
            if (!isAssetFilesTheSame()) {
                moveBuildInContentToStorage();
            }
        }

        if (GlobalBook.IS_LITE) {
            mIsUpgraded = preferences.getBoolean(UPGRADE_KEY, false);
        }

        mListAdapter = new CatalogListAdapter(this);
        mListView = findViewById(R.id.listview1);
        if (mListView != null) {
            mListView.setAdapter(mListAdapter);
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    GlobalBook sharedGlobalBook = GlobalBook.getSharedInstance();
                    // The position is a visible row number, and GlobalBook maps it with the same
                    // call that the adapter's getItem uses.
                    TitleInfo titleInfo = sharedGlobalBook.getTitleInfoFromRowNo(position);
                    if (titleInfo!=null) {
                        if (titleInfo.isFolder) {
                            // A folder without child titles counts as locked, and getView greys
                            // the same rows.
                            if (titleInfo.arrayOfTitles==null) {
                                showMessage(R.string.msg_plase_purchase_complete_version);
                            } else {
                                // After toggling, notifyDataSetChanged makes getCount and getView
                                // recompute, so the children appear or vanish.
                                titleInfo.isOpen = !titleInfo.isOpen;
                                mListAdapter.notifyDataSetChanged();

                                // Only opening a level-0 folder saves the chapter; closing a
                                // folder or opening a nested one leaves the saved index unchanged.
                                if (titleInfo.isOpen && titleInfo.level==0) {
                                    SharedPreferences preferences = getSharedPreferences(TAG, MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preferences.edit();

                                    int chapterIndex = sharedGlobalBook.getChapterIndexByNode(titleInfo.titleNode);
                                    editor.putInt(INITIAL_CHAPTER_KEY, chapterIndex);
                                    editor.commit();

                                    // Scrolls the list to the row just opened.
                                    mListView.setSelection(position);
                                }
                            }
                        } else {
                            SyTreeNode<SyItem> leafNode = titleInfo.titleNode;
                            if (leafNode!=null) {
                                SyItem nodeItem = leafNode.getData();
                                // A leaf is locked when its item has no leaf data or an mSize of 2
                                // or less. A leaf with no node or no item goes on to open. getView
                                // applies the same test to grey the title.
                                if (nodeItem!=null
                                    &&(nodeItem.mLeafData==null
                                        || nodeItem.mSize<=2)) {
                                    showMessage(R.string.msg_plase_purchase_complete_version);
                                    return;
                                }
                            }

                            Intent intent = new Intent(CatalogActivity.this, MainActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt(MainActivity.SENTENCE_INDEX, titleInfo.sentenceIndex);
                            // The lite flag is true only for a lite build that has not been
                            // upgraded.
                            bundle.putBoolean(MainActivity.LITE_KEY, (GlobalBook.IS_LITE&&!mIsUpgraded));
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                }
            });
        }

        // The layout must provide this button, because it is used without a null check.
        mBtnPreviousSentence = findViewById(R.id.btn_previous_sentence);
        mBtnPreviousSentence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CatalogActivity.this, MainActivity.class);
                Bundle bundle = new Bundle();
                // Passes -1 in place of a row's sentence index; the lite flag is computed as in
                // the list handler.
                bundle.putInt(MainActivity.SENTENCE_INDEX, -1);
                bundle.putBoolean(MainActivity.LITE_KEY, (GlobalBook.IS_LITE&&!mIsUpgraded));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        ImageButton btnAbout = findViewById(R.id.btn_about);
        if (btnAbout!=null) {
            btnAbout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CatalogActivity.this, AboutActivity.class);
                    startActivity(intent);
                }
            });
        }

        ImageButton btnHelp = findViewById(R.id.btn_help);
        if (btnHelp!=null) {
            btnHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CatalogActivity.this, UserGuideActivity.class);
                    startActivity(intent);
                }
            });
        }

        ImageButton btnStatistics = findViewById(R.id.btn_statistics);
        if (btnStatistics!=null) {
            btnStatistics.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(CatalogActivity.this, StatisticsActivity.class);
                    startActivity(intent);
                }
            });
        }

        mBtnPurchase = findViewById(R.id.btn_purchase);
        if (mBtnPurchase!=null) {
            mBtnPurchase.setBackgroundResource(R.drawable.catalog_bt_purchase2);
            mBtnPurchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The market: scheme needs a store app. Without one, ActivityNotFoundException
                    // leads to the web URL instead.
                    Uri uri = Uri.parse("market://details?id="+FULL_PACKAGE_NAME);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id="+FULL_PACKAGE_NAME)));
                    }
                }
            });
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Back presses are swallowed while the book opens. Both outcomes re-enable exit, and on
        // failure the dialog's OK button finishes the activity.
        mCanExit = false;
        mIsBookOpen = false;
        if (openBook()) {
            mCanExit = true;
            mIsBookOpen = true;
        } else {
            showExitMessage(getResources().getString(R.string.msg_fail_to_open_content));
            mCanExit = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalBook sharedGlobalBook = GlobalBook.getSharedInstance();
        // Releases the file held by the shared GlobalBook instance when this screen is destroyed.
        sharedGlobalBook.closeSydFile();
    }

    // the "back" key is handled specially
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bResult = true;
        // Returns true for back even when mCanExit is false, so the press is consumed and nothing
        // happens.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mCanExit) finish();
                break;
            default:
                bResult = super.onKeyDown(keyCode, event);
                break;
        }
        return bResult;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items added yields an empty options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // open the book initially
    private boolean openBook() {
        SharedPreferences preferences = getSharedPreferences(TAG, MODE_PRIVATE);
        // Defaults to chapter 0 when no chapter has been saved.
        int nInitialChapter = preferences.getInt(INITIAL_CHAPTER_KEY, 0);

        // The path must match where moveBuildInContentToStorage wrote the file: the storage path
        // joined with the first asset name.
        String sydFilename = String.format("%s/%s", FileUtility.getExternalStoragePath(this), _assetsFiles[0]);
        GlobalBook sharedGlobalBook = GlobalBook.getSharedInstance();
        return sharedGlobalBook.openSydFile(sydFilename, nInitialChapter);
    }

    // copy the built-in asset files to the storage
    private void moveBuildInContentToStorage() {
        AssetManager assetManager = getAssets();

        // check directory
        String outPath = String.format("%s", FileUtility.getExternalStoragePath(this));
        // mkdir creates only the last directory level and its result is unchecked. If it fails,
        // opening the output stream throws and that file is skipped.
        boolean bExistDir = FileUtility.isDirectoryExist(outPath);
        if(bExistDir == false) {
            File fileDir = new File(outPath);
            fileDir.mkdir();
        }

        // Each asset is copied on its own; an IOException is logged, and the loop goes on with the
        // next name.
        for (String filename : _assetsFiles) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(filename);
                File outFile = new File(outPath, filename);
                out = new FileOutputStream(outFile);
                copyFile(in, out);
                // Streams closed here are closed again in finally; closing an already closed
                // stream has no further effect.
                in.close();
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes what an IOException left open.
                try { if (in != null) in.close(); if (out != null) out.close(); } catch (IOException e) {}
            }
        }
    }

    // helper function to copy data between streams
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1 KB chunks until read returns -1, writing only nLen bytes each time. For
        // example, 2500 bytes go out as 1024, 1024 and 452.
        byte[] buffer = new byte[1024];
        int nLen = 0;

        while ((nLen=in.read(buffer)) != -1) {
            out.write(buffer, 0, nLen);
        }
    }

    // to determine if the asset files we built-in are the same as existed
    private boolean isAssetFilesTheSame() {
        // Returns true only when every asset exists in storage with a matching size, and stops at
        // the first mismatch.
        boolean bRet = true;

        AssetManager assetManager = getAssets();
        // check directory
        String outPath = String.format("%s", FileUtility.getExternalStoragePath(this));
        boolean bExistDir = FileUtility.isDirectoryExist(outPath);
        if(bExistDir == false) {
            // A directory created here is empty, so the first file check fails and the result is
            // false.
            File fileDir = new File(outPath);
            fileDir.mkdir();
        }

        for (String filename : _assetsFiles) {
            try {
                File outFile = new File(outPath, filename);
                if (outFile.exists()==false) {
                    bRet = false;
                    break;
                }

                InputStream in = assetManager.open(filename);
                // The asset stream's available() count serves as the source size and is compared
                // with the stored file's length.
                long srcFileSize = in.available();
                in.close();
                long destFileSize = outFile.length();

                if (srcFileSize!=destFileSize) {
                    bRet = false;
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                bRet = false;
                break;
            }
        }

        return bRet;
    }

    // show the error message and exit
    private void showExitMessage(String alertMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alertMessage);
        // Unlike showMessage, dismissing this dialog also finishes the activity.
        builder.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // show the specific message from string resource file
    private void showMessage(int nMsgID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(nMsgID);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // the list adapter for showing the catalog
    public class CatalogListAdapter extends BaseAdapter {
        /**
         * Used only to get the LayoutInflater for new rows.
         */
        private final Context mContext;

        public CatalogListAdapter(Context context) {
            super();
            mContext = context;
        }

        public int getCount() {
            // For a lite build that is not upgraded, GlobalBook is asked for the limited row
            // count.
            boolean isLimited = (GlobalBook.IS_LITE&&!mIsUpgraded);
            GlobalBook sharedGlobalBook = GlobalBook.getSharedInstance();
            return sharedGlobalBook.getTotalRowNo(isLimited);
        }

        /**
         * The row-to-title mapping belongs to GlobalBook; this method passes no limit flag.
         */
        public TitleInfo getItem(int position) {
            GlobalBook sharedGlobalBook = GlobalBook.getSharedInstance();
            return sharedGlobalBook.getTitleInfoFromRowNo(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their old settings, so each attribute below is set on every call.
            if (convertView==null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.list_cell_catalog, parent, false);
            }

            ImageView imageArrow = convertView.findViewById(R.id.image_arrow);
            TextView textViewTitle = convertView.findViewById(R.id.textview_catalog);
            // Resetting to black first keeps a recycled grey row from staying grey.
            textViewTitle.setTextColor(Color.BLACK);

            TitleInfo titleInfo = getItem(position);
            if (titleInfo.isFolder) {
                convertView.setBackgroundResource(R.drawable.selector_catalog_item_bkgnd);
                // Folders hide the arrow and leaves show it, so a reused row always gets the right
                // state.
                if (imageArrow!=null) imageArrow.setVisibility(View.INVISIBLE);

                if (titleInfo.arrayOfTitles==null) {
                    textViewTitle.setTextColor(Color.parseColor("#afafaf"));
                }
            } else {
                convertView.setBackgroundResource(R.drawable.selector_catalog_item2_bkgnd);
                if (imageArrow!=null) imageArrow.setVisibility(View.VISIBLE);

                SyTreeNode<SyItem> leafNode = titleInfo.titleNode;
                if (leafNode!=null) {
                    SyItem nodeItem = leafNode.getData();
                    if (nodeItem!=null
                            &&(nodeItem.mLeafData==null
                            || nodeItem.mSize<=2)) {
                        textViewTitle.setTextColor(Color.parseColor("#afafaf"));
                    }
                }
            }

            String szTitle = "";
            // Indents four spaces per level; a level-2 title gets 8 spaces.
            for (int k=0; k<titleInfo.level; ++k) {
                szTitle += "    ";
            }

            szTitle += titleInfo.titleName;
            textViewTitle.setText(szTitle);

            return convertView;
        }
    }
}
