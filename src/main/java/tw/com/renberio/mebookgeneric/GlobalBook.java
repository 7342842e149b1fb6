/*
 * Loads a tagged book file through the shared SydWrapper and holds it in one shared GlobalBook
 * instance. It keeps a tree of TitleInfo chapters and titles for a table of contents, and a flat
 * list of TagInfo sentences parsed from each leaf's UTF-16LE text. openSydFile must run first: it
 * builds the tree, flattens the sentences in tree order while stamping each TitleInfo with the
 * index of its first sentence, and numbers the sentences that carry org text. It also loads a
 * per-sentence read-flag byte array from a sibling .rdf file. Row methods map the open or closed
 * state of the tree to table rows, and navigation methods move a current-sentence cursor that the
 * bookmark and current-sentence lookups share. Lite-mode methods cut rows, search and ending time
 * at a boundary derived from LITE_CHAPTERS and LITE_SECTIONS.
 */
package tw.com.renberio.mebookgeneric;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import tw.com.ralvotra.utility.ChapterHolder;
import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SyItem;
import tw.com.ralvotra.utility.SyTreeNode;
import tw.com.ralvotra.utility.SydWrapper;

/**
 * All book state lives in instance fields of the instance returned by getSharedInstance, so every
 * caller sees the same open book, read flags and current sentence.
 */
public class GlobalBook {
    public static boolean IS_LITE = false;
    /**
     * In lite mode getTotalRowNo keeps this many chapters and cuts the last kept chapter to
     * LITE_SECTIONS top-level titles; formulateArrayOfTagInfos uses the same pair to record
     * mLiteLastSentence.
     */
    public static int LITE_CHAPTERS = 2;
    public static int LITE_SECTIONS = 2;

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Class
    public class SearchResultInfo {
        /**
         * Index into the flat sentence list built by formulateArrayOfTagInfos, usable with
         * getSentenceInfo and gotoSentence.
         */
        public int sentenceIndex;
        /**
         * getArrayOfSentencesContain sets 0 when the org text matched and 1 when only the trl text
         * matched; no other value is produced.
         */
        public int matchType;

        public SearchResultInfo(int sentenceIndex, int matchType) {
            this.sentenceIndex = sentenceIndex;
            this.matchType = matchType;
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Static member

    // Singleton
    private static GlobalBook _sharedInstance = new GlobalBook();

    /**
     * Always returns the same eagerly created instance; opening another book replaces its contents
     * rather than making a new object.
     */
    public static GlobalBook getSharedInstance() {
        return _sharedInstance;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Member

    private boolean mIsOpen = false;

    // Content map
    private ArrayList<TitleInfo> mArrayOfChapterInfo = new ArrayList<TitleInfo>();

    // Current tag information
    private ArrayList<TagInfo> mArrayOfTagInfos = new ArrayList<TagInfo>();
    /**
     * Cursor into mArrayOfTagInfos shared by the goto, bookmark and current/next sentence methods;
     * it starts at 0 and only gotoNextSentence, gotoPrevSentence and gotoSentence change it.
     */
    private int mCrrTagIndex = 0;

    // In lite version, who is the last sentence
    private int mLiteLastSentence = 0;

    // Read flag information
    private String mSydFilename = null;
    /**
     * One byte per sentence, indexed like mArrayOfTagInfos, where any nonzero value counts as
     * read; it stays null until a book with at least one sentence is opened.
     */
    private byte[] mReadFlagByteArray = null; // 0 - not read
    /**
     * Set by setReadFlag only on a real change, and cleared only after saveReadFlagFile has
     * written the array.
     */
    private boolean mIsAnyReadFlagChanged = false;

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Methods

    public boolean openSydFile(String sydFilename, int nInitialChapter) {
        boolean bRet = false;
        SydWrapper sharedSydWrapper = SydWrapper.getSharedInstance();

        // Both the existence check and SydWrapper.openSydFile must succeed; otherwise bRet stays
        // false and mIsOpen becomes false below.
        if (FileUtility.isFileExist(sydFilename)) {
            if (sharedSydWrapper.openSydFile(sydFilename)) {
                mSydFilename = sydFilename;

                // The wrapper's top-level entries become chapters in the wrapper's order, so
                // position i here is the chapter index used by getChapterInfo and the row methods.
                ArrayList<ChapterHolder> arrayOfChapters = sharedSydWrapper.getArrayOfChapterHolders();

                // Reset
                mArrayOfChapterInfo.clear();

                // Build chapters
                for (int i = 0; i < arrayOfChapters.size(); i++) {
                    ChapterHolder chapterHolder = arrayOfChapters.get(i);
                    TitleInfo oneChapterInfo = new TitleInfo();
                    oneChapterInfo.titleName = chapterHolder.chapterName;
                    oneChapterInfo.isFolder = chapterHolder.isFolder;
                    // Only the chapter matching nInitialChapter starts expanded, which decides how
                    // many rows getTotalRowNo reports; an index outside the range leaves every
                    // chapter closed.
                    oneChapterInfo.isOpen = (nInitialChapter == i) ? true : false;
                    // Chapters are level 0, so getArrayOfTitleInfos gives their direct titles
                    // level 1.
                    oneChapterInfo.level = 0;
                    if (chapterHolder.isFolder) {
                        // A folder chapter loads every item under its node now so
                        // formulateArrayOfTagInfos can read its leaves later; a chapter whose node
                        // is not found is still added, without titleNode or titles.
                        SyTreeNode<SyItem> chapterNode = sharedSydWrapper.findChapterNode(chapterHolder.chapterName);
                        if (chapterNode != null) {
                            oneChapterInfo.titleNode = chapterNode;

                            // Get all data
                            sharedSydWrapper.loadAllDataUnderNode(chapterNode);
                            // Setup array
                            oneChapterInfo.arrayOfTitles = getArrayOfTitleInfos(chapterNode, 0);
                        }
                    } else {
                        // A leaf chapter holds its sentences directly; its data is loaded here and
                        // read back through getLeafData in formulateArrayOfTagInfos.
                        SyTreeNode<SyItem> chapterNode = sharedSydWrapper.findChapterLeaf(chapterHolder.chapterName);
                        if (chapterNode != null) {
                            oneChapterInfo.titleNode = chapterNode;

                            // Get all data
                            sharedSydWrapper.loadLeafData(chapterNode);
                        }
                    }
                    // Add
                    mArrayOfChapterInfo.add(oneChapterInfo);
                }

                bRet = true;
            }
        }

        mIsOpen = bRet;

        if (mIsOpen) {
            // Formulate array of tag information
            formulateArrayOfTagInfos();

            // Formulate org's ordinal number
            int nOrgCount = 0;
            // Sentences with org text get consecutive ordinals and the rest get -1; for example
            // org, none, org gives 0, -1, 1.
            for (int i = 0; i < mArrayOfTagInfos.size(); i++) {
                TagInfo tagInfo = mArrayOfTagInfos.get(i);
                if (tagInfo.orgText != null) {
                    tagInfo.ordinalNumberOfOrg = nOrgCount;
                    ++nOrgCount;
                } else {
                    tagInfo.ordinalNumberOfOrg = -1;
                }
            }

            // Setup Read Flag
            if (mArrayOfTagInfos.size() > 0) {
                // A fresh all-zero array sized to the sentence count, so every sentence starts
                // unread unless the flag file supplies a value.
                mReadFlagByteArray = new byte[mArrayOfTagInfos.size()];
                // The flag file sits beside the book with the extension swapped, so book.syd gives
                // book.rdf.
                String readFlagFilename = getReadFlagFile(sydFilename);
                if (FileUtility.isFileExist(readFlagFilename)) {
                    try {
                        FileInputStream inputStream = new FileInputStream(readFlagFilename);
                        try {
                            // One read fills the array from the start of the file; a file shorter
                            // than the array leaves the trailing flags at 0, and bytes beyond the
                            // array's length are not read.
                            inputStream.read(mReadFlagByteArray);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Stream errors are printed and swallowed, so the book still counts as
                        // open with whatever flags were read.
                        inputStream.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return bRet;
    }

    /**
     * Closes the wrapper and marks the book closed, but keeps chapters, sentences and flags in
     * memory and does not write the flag file; call saveReadFlagFile first to keep flag changes.
     */
    public void closeSydFile() {
        SydWrapper.getSharedInstance().closeSydFile();
        mIsOpen = false;
    }

    public String getReadFlagFile(String sydFilename) {
        // Expects the name to contain a dot: everything from the last dot on is replaced, so
        // a.b.syd becomes a.b.rdf, while a name without a dot makes substring(0, -1) throw
        // StringIndexOutOfBoundsException.
        int nDotPos = sydFilename.lastIndexOf(".");
        return sydFilename.substring(0, nDotPos) + ".rdf";
    }

    public void saveReadFlagFile() {
        // Writes nothing unless a book path is known and some flag changed since the last
        // successful save.
        if (mSydFilename != null && mIsAnyReadFlagChanged) {
            String readFlagFilename = getReadFlagFile(mSydFilename);
            if (mReadFlagByteArray != null) {
                try {
                    FileOutputStream outputStream = new FileOutputStream(readFlagFilename);
                    try {
                        // The whole array overwrites the file, and the dirty flag is cleared only
                        // after write returns, so a failed write stays pending for the next call.
                        outputStream.write(mReadFlagByteArray);
                        mIsAnyReadFlagChanged = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    outputStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true only when the stored byte actually changes; a null array, an out-of-range index
     * or an equal value returns false and leaves the dirty flag untouched.
     */
    public boolean setReadFlag(int index, byte value) {
        boolean isSet = false;
        if (mReadFlagByteArray != null && index >= 0 && index < mReadFlagByteArray.length) {
            if (mReadFlagByteArray[index] != value) {
                mIsAnyReadFlagChanged = true;
                mReadFlagByteArray[index] = value;
                isSet = true;
            }
        }
        return isSet;
    }

    /**
     * Needs an opened book with at least one sentence, since the loop dereferences the flag array;
     * every nonzero byte is counted.
     */
    public int getNumberOfReadFlagOn() {
        int nCount = 0;
        for (byte eachValue : mReadFlagByteArray) {
            if (eachValue != 0) {
                ++nCount;
            }
        }
        return nCount;
    }

    /**
     * Needs the flag array like getNumberOfReadFlagOn; it stops at the first 0, and an empty array
     * yields true.
     */
    public boolean isAllReadFlagOn() {
        boolean isAllOn = true;
        for (byte eachValue : mReadFlagByteArray) {
            if (eachValue == 0) {
                isAllOn = false;
                break;
            }
        }
        return isAllOn;
    }

    public boolean isAnyReadFlagChanged() {
        return mIsAnyReadFlagChanged;
    }

    /**
     * With no chapters this returns 0, with one chapter the last sentence's end time, and
     * otherwise the end time of the lite boundary sentence from getLiteVersionLastSentence; the
     * value is unset unless that sentence's time tag had an end part.
     */
    public float getLiteVersionEndingTime() {
        float endingTime = 0.0f;
        if (mArrayOfChapterInfo.size() != 0) { // 如果沒有章節就表示根本沒有文圖
            if (1 == mArrayOfChapterInfo.size()) { // 只有一章的情況
                // A one-chapter book has no lite cut, so the book's last sentence ends it; at
                // least one sentence must exist for this index to be valid.
                TagInfo tagInfo = mArrayOfTagInfos.get(mArrayOfTagInfos.size() - 1);
                endingTime = tagInfo.sentenceEndTime;
            } else {
                TagInfo tagInfo = mArrayOfTagInfos.get(getLiteVersionLastSentence());
                if (tagInfo != null) {
                    endingTime = tagInfo.sentenceEndTime;
                }
            }
        }
        return endingTime;
    }

    /**
     * Gives the index of the last sentence a lite user may reach, in the flat sentence list.
     */
    public int getLiteVersionLastSentence() {
        int lastSentence = 0;
        if (mArrayOfChapterInfo.size() == 0) {
            lastSentence = 0; // 如果沒有章節就表示根本沒有文圖
        } else if (1 == mArrayOfChapterInfo.size()) {
            lastSentence = mArrayOfTagInfos.size() - 1; // 只有一章的書情況
        } else if (mLiteLastSentence > 0) {
            // mLiteLastSentence is recorded in formulateArrayOfTagInfos only when the second
            // chapter's second title is a leaf with data; 0 is treated as not recorded.
            lastSentence = mLiteLastSentence;
        } else {
            // Falls back to the sentence just before chapter two starts, which is the end of
            // chapter one; if chapter two starts at sentence 40 this gives 39.
            TitleInfo chapterInfo = mArrayOfChapterInfo.get(1); // 第二章的第一句
            lastSentence = chapterInfo.sentenceIndex - 1;
        }
        return lastSentence;
    }

    /**
     * Counts visible rows in the same order getTitleInfoFromRowNo walks them: each chapter is one
     * row, and an open folder chapter adds one row per title plus getFolderRowNo of that title. In
     * lite mode with A closed, B open with three unopened sections, and C: A gives 1, B gives 2,
     * its sections add 1 and 1 and stop at the second, giving 4, then C raises the count to 5 and
     * is taken back, returning 4.
     */
    public int getTotalRowNo(boolean isLite) {
        // 計算總共三角或四角形圖示的個數，本質上就是總共幾個章或節或小節等
        // 如果是應用於 TableView 中只是要記得將這個數字再減 1 (也就是變成 0 起始index的index)即可
        int nCount = 0;
        int nChapters = 0;
        for (TitleInfo chapterInfo : mArrayOfChapterInfo) {
            ++nCount;
            ++nChapters;

            // Lite mode keeps only the first LITE_CHAPTERS chapters; the increment made for the
            // first hidden chapter is undone before leaving the loop.
            if (isLite && nChapters > LITE_CHAPTERS) {
                --nCount; // 因為這章不會出現
                break;
            }

            if (chapterInfo.isFolder && chapterInfo.isOpen && chapterInfo.arrayOfTitles != null) {
                int nTitles = 0;
                for (TitleInfo titleInfo : chapterInfo.arrayOfTitles) {
                    ++nCount;
                    nCount += getFolderRowNo(titleInfo);

                    ++nTitles;
                    // Only the last kept chapter is cut to LITE_SECTIONS titles; earlier chapters
                    // list all their titles, and the nested rows of the last kept title were
                    // already added.
                    if (isLite && nChapters == LITE_CHAPTERS && LITE_SECTIONS == nTitles) {
                        break; // 表示後續的小節不會出現了
                    }
                }
            }
        }

        return nCount;
    }

    /**
     * Counts rows beneath an open folder at any depth: each child is one row plus its own open
     * descendants, while leaves, closed folders and folders without titles give 0.
     */
    public int getFolderRowNo(TitleInfo titleInfo) {
        // 計算資料夾下含資料夾所需要的個數
        int nCount = 0;
        if (titleInfo.isFolder && titleInfo.isOpen && titleInfo.arrayOfTitles != null) {
            for (TitleInfo eachTitleInfo : titleInfo.arrayOfTitles) {
                ++nCount;
                nCount += getFolderRowNo(eachTitleInfo);
            }
        }
        return nCount;
    }

    /**
     * Maps a 0-based table row back to its TitleInfo by replaying the getTotalRowNo walk without
     * lite limits; row r matches an item when r < ++nCount, that is when r equals the number of
     * rows before it, and a row past the end returns null.
     */
    public TitleInfo getTitleInfoFromRowNo(int rowNo) {
        int nCount = 0;
        for (TitleInfo chapterInfo : mArrayOfChapterInfo) {
            if (rowNo < (++nCount)) {
                return chapterInfo;
            }
            if (chapterInfo.isFolder && chapterInfo.isOpen && chapterInfo.arrayOfTitles != null) {
                for (TitleInfo titleInfo : chapterInfo.arrayOfTitles) {
                    if (rowNo < (++nCount)) {
                        return titleInfo;
                    }
                    // A title with children passes the search to getTitleInfoUnderTitleFromRowNo
                    // with nBase, the row of its first child; a closed title adds 0 rows and the
                    // loop moves on. With A closed, B open with s1 and s2, and s2 open with x and
                    // y, the rows are A 0, B 1, s1 2, s2 3, x 4, y 5; for row 5, s2 sets nBase to
                    // 4, nCount becomes 6, and the child search returns y.
                    if (chapterInfo.isFolder && chapterInfo.isOpen && titleInfo.arrayOfTitles != null &&
                            titleInfo.arrayOfTitles.size() != 0) {
                        int nBase = nCount; // 紀錄一下這個父節點的起始位置
                        nCount += getFolderRowNo(titleInfo);
                        if (rowNo < nCount) {
                            return getTitleInfoUnderTitleFromRowNo(titleInfo, nBase, rowNo);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * nCount on entry is the row of the first child, and the same match rule recurses through open
     * subfolders; in the example above, called with nCount 4 and row 5, x fails 5 < 5 and y passes
     * 5 < 6.
     */
    public TitleInfo getTitleInfoUnderTitleFromRowNo(TitleInfo parentTitleInfo, int nCount, int rowNo) {
        for (TitleInfo childTitleInfo : parentTitleInfo.arrayOfTitles) {
            if (rowNo < (++nCount)) {
                return childTitleInfo;
            }
            if (childTitleInfo.isFolder && childTitleInfo.isOpen && childTitleInfo.arrayOfTitles != null &&
                    childTitleInfo.arrayOfTitles.size() != 0) {
                int nBase = nCount; // 紀錄一下這個父節點的起始位置
                nCount += getFolderRowNo(childTitleInfo);
                if (rowNo < nCount) {
                    return getTitleInfoUnderTitleFromRowNo(childTitleInfo, nBase, rowNo);
                }
            }
        }
        return null;
    }

    public int getNumberOfChapters() {
        return mArrayOfChapterInfo.size();
    }

    /**
     * ArrayList.get throws IndexOutOfBoundsException for an index outside 0 to
     * getNumberOfChapters() - 1.
     */
    public TitleInfo getChapterInfo(int chapterIndex) {
        return mArrayOfChapterInfo.get(chapterIndex);
    }

    /**
     * Compares by reference against the nodes stored in openSydFile; a node that is not found also
     * returns 0, which cannot be told apart from the first chapter.
     */
    public int getChapterIndexByNode(SyTreeNode<SyItem> chapterNode) {
        int i;
        for (i = 0; i < mArrayOfChapterInfo.size(); i++) {
            TitleInfo chapterInfo = mArrayOfChapterInfo.get(i);
            if (chapterInfo.titleNode == chapterNode) {
                return i;
            }
        }
        return 0;
    }

    public int getCrrSentenceIndex() {
        return mCrrTagIndex;
    }

    public int getSentenceCount() {
        return mArrayOfTagInfos.size();
    }

    /**
     * With no sentences this compares against -1, so no valid index is reported as last.
     */
    public boolean isLastSentence(int sentenceIndex) {
        return (sentenceIndex == mArrayOfTagInfos.size() - 1) ? true : false;
    }

    /**
     * Searches forward from the sentence after the cursor to the end, then wraps from 0 up to and
     * including the cursor, so a lone bookmark on the current sentence is still found; -1 means no
     * sentence is bookmarked. With 10 sentences, cursor 7 and bookmarks at 2 and 7, it returns 2.
     */
    public int getNextBookmarkSentenceIndex() {
        BookmarkHelper sharedBookmarkHelper = BookmarkHelper.getSharedInstance();
        int i;
        for (i = mCrrTagIndex + 1; i < mArrayOfTagInfos.size(); i++) {
            if (sharedBookmarkHelper.isBookmarkExist(i)) {
                return i;
            }
        }
        for (i = 0; i <= mCrrTagIndex; i++) {
            if (sharedBookmarkHelper.isBookmarkExist(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Mirrors getNextBookmarkSentenceIndex: it searches backward from just before the cursor to 0,
     * then from the last sentence down to the cursor inclusive, and returns -1 when no sentence is
     * bookmarked.
     */
    public int getPreviousBookmarkSentenceIndex() {
        BookmarkHelper sharedBookmarkHelper = BookmarkHelper.getSharedInstance();
        int i;
        for (i = mCrrTagIndex - 1; i >= 0; i--) {
            if (sharedBookmarkHelper.isBookmarkExist(i)) {
                return i;
            }
        }
        for (i = mArrayOfTagInfos.size() - 1; i >= mCrrTagIndex; i--) {
            if (sharedBookmarkHelper.isBookmarkExist(i)) {
                return i;
            }
        }
        return -1;
    }

    public TagInfo getCrrSentenceInfo() {
        return (mCrrTagIndex >= 0 && mCrrTagIndex < mArrayOfTagInfos.size()) ?
                mArrayOfTagInfos.get(mCrrTagIndex) : null;
    }

    public TagInfo getNextSentenceInfo() {
        return (mCrrTagIndex + 1 >= 0 && mCrrTagIndex + 1 < mArrayOfTagInfos.size()) ?
                mArrayOfTagInfos.get(mCrrTagIndex + 1) : null;
    }

    public TagInfo getSentenceInfo(int sentenceIndex) {
        return (sentenceIndex >= 0 && sentenceIndex < mArrayOfTagInfos.size()) ?
                mArrayOfTagInfos.get(sentenceIndex) : null;
    }

    public TagInfo getLastSentenceInfo() {
        return (mArrayOfTagInfos.size() > 0) ?
                mArrayOfTagInfos.get(mArrayOfTagInfos.size() - 1) : null;
    }

    /**
     * Binary search over sentenceBeginTime that relies on sentences being in ascending start
     * order; it returns the sentence starting at or before the time whose successor starts after
     * it. With starts 0.0, 2.5, 5.0 and time 3.0, mid 1 passes 3.0 >= 2.5 and 3.0 < 5.0, giving 1;
     * a time before the first start or an empty list gives 0, and a time at or past the last start
     * gives the last index.
     */
    public int findSentence(float timeToFind) {
        if (mArrayOfTagInfos.size() == 0) {
            return 0;
        }
        int nLow = 0;
        int nHigh = mArrayOfTagInfos.size() - 1;
        while (nLow <= nHigh) {
            int nMid = (nLow + nHigh) / 2;
            TagInfo tagInfo = mArrayOfTagInfos.get(nMid);
            TagInfo nextTagInfo = (nMid == mArrayOfTagInfos.size() - 1) ? null : mArrayOfTagInfos.get(nMid + 1);
            if (timeToFind >= tagInfo.sentenceBeginTime) {
                if (nextTagInfo == null || (nextTagInfo != null && timeToFind < nextTagInfo.sentenceBeginTime)) {
                    return nMid;
                }
                nLow = nMid + 1;
            } else {
                nHigh = nMid - 1;
            }
        }
        return 0;
    }

    /**
     * The cursor stops at the last sentence; the result tells whether it moved.
     */
    public boolean gotoNextSentence() {
        boolean moved = false;
        if (mCrrTagIndex + 1 < mArrayOfTagInfos.size()) {
            mCrrTagIndex++;
            moved = true;
        }
        return moved;
    }

    public boolean gotoPrevSentence() {
        boolean moved = false;
        if (mCrrTagIndex > 0) {
            mCrrTagIndex--;
            moved = true;
        }
        return moved;
    }

    /**
     * Returns false both for the current index and for an index outside the list, leaving the
     * cursor unchanged.
     */
    public boolean gotoSentence(int sentenceIndex) {
        boolean moved = false;
        // Safety check
        if (sentenceIndex != mCrrTagIndex) {
            if (sentenceIndex >= 0 && sentenceIndex < mArrayOfTagInfos.size()) {
                mCrrTagIndex = sentenceIndex;
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Lowercases the query once, and lowercases each sentence's org and then trl text and passes
     * it through GlobalHelper.stripBracketContent and stripBraceContent before the contains test,
     * so matching ignores case. A null or empty query returns null rather than an empty list.
     */
    public ArrayList<SearchResultInfo> getArrayOfSentencesContain(String searchText, boolean isLiteVersion) {
        if (searchText == null || searchText.length() == 0) {
            return null;
        }

        int liteLastSentenceIndex = getLiteVersionLastSentence();
        ArrayList<SearchResultInfo> arrayOfResults = new ArrayList<SearchResultInfo>();
        String lowerSearchText = searchText.toLowerCase();
        String orgText, trlText;
        for (int i = 0; i < mArrayOfTagInfos.size(); i++) {
            // In lite mode the scan ends after the boundary sentence from
            // getLiteVersionLastSentence, which is itself still searched.
            if (isLiteVersion && i > liteLastSentenceIndex) {
                break; // 後面開始就是輕量版範圍外的句子了
            }
            TagInfo tagInfo = mArrayOfTagInfos.get(i);
            if (tagInfo.orgText != null) {
                orgText = tagInfo.orgText.toLowerCase();
                orgText = GlobalHelper.stripBracketContent(orgText);
                orgText = GlobalHelper.stripBraceContent(orgText);
                if (orgText.contains(lowerSearchText)) {
                    arrayOfResults.add(new SearchResultInfo(i, 0));
                    // An org match records type 0 and skips the trl check, so each sentence
                    // appears at most once in the results.
                    continue;
                }
            }
            if (tagInfo.trlText != null) {
                trlText = tagInfo.trlText.toLowerCase();
                trlText = GlobalHelper.stripBracketContent(trlText);
                trlText = GlobalHelper.stripBraceContent(trlText);
                if (trlText.contains(lowerSearchText)) {
                    arrayOfResults.add(new SearchResultInfo(i, 1));
                }
            }
        }
        return arrayOfResults;
    }

    // ========================================================================================================
    private ArrayList<TitleInfo> getArrayOfTitleInfos(SyTreeNode<SyItem> parentNode, int nParentLevel) {
        // Builds the title subtree below one node recursively, with one TitleInfo per child in
        // child order and its depth in level; it returns null rather than an empty list when the
        // node is null or has no children, which is why callers test arrayOfTitles for null.
        ArrayList<TitleInfo> arrayOfTitleInfos = null;

        if (parentNode != null) {
            ArrayList<SyTreeNode<SyItem>> children = parentNode.getChildren();
            if (children != null && children.size() != 0) {
                SyItem nodeItem;
                arrayOfTitleInfos = new ArrayList<TitleInfo>();
                for (SyTreeNode<SyItem> childNode : children) {
                    nodeItem = childNode.getData();

                    // Children whose ID equals SydWrapper.TAG_TINFO, ignoring case, are skipped
                    // and never become rows or sentences; a folder whose only children are such
                    // items gets an empty, non-null list.
                    if (0 == nodeItem.mID.compareToIgnoreCase(SydWrapper.TAG_TINFO)) {
                        continue; // Ignore
                    }

                    TitleInfo theTitleInfo = new TitleInfo();
                    theTitleInfo.titleName = nodeItem.mID;
                    theTitleInfo.titleNode = childNode;
                    // parentNode is kept so formulateArrayOfTagInfos can locate this leaf with
                    // findChildLeaf below the chapter's direct titles.
                    theTitleInfo.parentNode = parentNode;
                    // SyItem.isNode decides folder or leaf; folders recurse for their titles and
                    // leaves get no arrayOfTitles.
                    theTitleInfo.isFolder = SyItem.isNode(nodeItem);
                    theTitleInfo.level = nParentLevel + 1;
                    if (theTitleInfo.isFolder) {
                        // Array of sub items
                        theTitleInfo.arrayOfTitles = getArrayOfTitleInfos(childNode, theTitleInfo.level);
                    }

                    // Add
                    arrayOfTitleInfos.add(theTitleInfo);
                }
            }
        }

        return arrayOfTitleInfos;
    }

    /**
     * Flattens every sentence of the book into mArrayOfTagInfos in chapter and title order, so a
     * sentence index is its position in reading order. Before a chapter or title is read, its
     * sentenceIndex is set to the current list size, which is the index of its first sentence; a
     * title with no sentences shares the index of whatever follows it.
     */
    private void formulateArrayOfTagInfos() {
        mArrayOfTagInfos.clear();
        SydWrapper sharedSydWrapper = SydWrapper.getSharedInstance();
        byte[] byteData;
        String data;
        int nChapters = 0;

        for (TitleInfo chapterInfo : mArrayOfChapterInfo) {
            ++nChapters;
            chapterInfo.sentenceIndex = mArrayOfTagInfos.size();
            if (chapterInfo.isFolder == false) {
                // A leaf chapter's text is read straight from its own node, while a folder chapter
                // reads each of its titles below.
                byteData = sharedSydWrapper.getLeafData(chapterInfo.titleNode);
                if (byteData != null) {
                    data = null;
                    try {
                        // UTF-16LE is a charset every Java platform must support, so the catch is
                        // not expected to run; if it did, data would stay null and parseContent
                        // would return null.
                        data = new String(byteData, "UTF-16LE");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    ArrayList<TagInfo> arrayOfTagInfos = parseContent(data);
                    if (arrayOfTagInfos != null) {
                        for (TagInfo eachTagInfo : arrayOfTagInfos) {
                            // Each sentence records the name of the leaf it came from.
                            eachTagInfo.titleName = chapterInfo.titleName;
                        }
                    }
                    if (arrayOfTagInfos != null && arrayOfTagInfos.size() > 0) {
                        mArrayOfTagInfos.addAll(arrayOfTagInfos);
                    }
                }
            } else {
                if (chapterInfo.arrayOfTitles != null) {
                    int nTitles = 0;
                    for (TitleInfo titleInfo : chapterInfo.arrayOfTitles) {
                        ++nTitles;
                        titleInfo.sentenceIndex = mArrayOfTagInfos.size();
                        if (titleInfo.isFolder == false) {
                            // A chapter's direct titles are looked up by name under the chapter
                            // node; deeper titles use their stored parentNode in the overload
                            // below.
                            SyTreeNode<SyItem> leafNode = sharedSydWrapper.findChildLeaf(titleInfo.titleName, chapterInfo.titleNode);
                            if (leafNode != null) {
                                byteData = sharedSydWrapper.getLeafData(leafNode);
                                if (byteData != null) {
                                    data = null;
                                    try {
                                        data = new String(byteData, "UTF-16LE");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    ArrayList<TagInfo> arrayOfTagInfos = parseContent(data);
                                    if (arrayOfTagInfos != null) {
                                        for (TagInfo eachTagInfo : arrayOfTagInfos) {
                                            eachTagInfo.titleName = titleInfo.titleName;
                                        }
                                    }
                                    if (arrayOfTagInfos != null && arrayOfTagInfos.size() > 0) {
                                        mArrayOfTagInfos.addAll(arrayOfTagInfos);
                                    }

                                    // 要注意這裡就算持續累計沒有用也沒有關係，只有在第二節的情況下才有用到
                                    if (LITE_CHAPTERS == nChapters && LITE_SECTIONS == nTitles) {
                                        // Stores the lite boundary as the last sentence of the
                                        // second chapter's second title when that title is a leaf
                                        // with data; if that title's sentences end at index 57, 57
                                        // is stored.
                                        mLiteLastSentence = mArrayOfTagInfos.size() - 1;
                                    }
                                }
                            }
                        } else {
                            // A nested folder recurses through the overload, which appends to the
                            // same list; this branch never sets mLiteLastSentence.
                            formulateArrayOfTagInfos(mArrayOfTagInfos, titleInfo.arrayOfTitles);
                        }
                    }
                }
            }
        }
    }

    /**
     * Does the same flattening for titles below a chapter's direct titles, appending to
     * arrayOfAllTagInfos and setting each title's sentenceIndex; leaves are found under the
     * parentNode stored by getArrayOfTitleInfos.
     */
    private void formulateArrayOfTagInfos(ArrayList<TagInfo> arrayOfAllTagInfos, ArrayList<TitleInfo> arrayOfTitles) {
        if (arrayOfTitles != null) {
            SydWrapper sharedSydWrapper = SydWrapper.getSharedInstance();
            byte[] byteData;
            String data;

            for (TitleInfo titleInfo : arrayOfTitles) {
                titleInfo.sentenceIndex = arrayOfAllTagInfos.size();
                if (titleInfo.isFolder == false) {
                    SyTreeNode<SyItem> leafNode = sharedSydWrapper.findChildLeaf(titleInfo.titleName, titleInfo.parentNode);
                    if (leafNode != null) {
                        byteData = sharedSydWrapper.getLeafData(leafNode);
                        if (byteData != null) {
                            data = null;
                            try {
                                data = new String(byteData, "UTF-16LE");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            ArrayList<TagInfo> arrayOfTagInfos = parseContent(data);
                            if (arrayOfTagInfos != null) {
                                for (TagInfo eachTagInfo : arrayOfTagInfos) {
                                    eachTagInfo.titleName = titleInfo.titleName;
                                }
                            }
                            if (arrayOfTagInfos != null && arrayOfTagInfos.size() > 0) {
                                arrayOfAllTagInfos.addAll(arrayOfTagInfos);
                            }
                        }
                    }
                } else {
                    formulateArrayOfTagInfos(arrayOfAllTagInfos, titleInfo.arrayOfTitles);
                }
            }
        }
    }

    /**
     * Turns one leaf's tagged text into sentences: each wavetime tag starts a new TagInfo, and the
     * org, trl, nos, voc, explain and pic tags after it fill that TagInfo until the next time tag.
     * A sentence is appended only when the next time tag starts or the text ends, so the list
     * keeps document order; tags before the first time tag have no TagInfo to fill and are
     * dropped. Null text returns null, and text without time tags returns an empty list.
     */
    private ArrayList<TagInfo> parseContent(String unicodeText) {
        int nCrrPos, nTagPos, nNextPos, nDotPos;
        String leftBracket = "<";
        String rightBracket = ">";
        String tagWaveTimeBegin = "<wavetime=";
        String tagWaveTimeEnd = "</wavetime>";
        String tagOrgBegin = "<org>";
        String tagOrgEnd = "</org>";
        String tagTrlBegin = "<trl>";
        String tagTrlEnd = "</trl>";
        String tagNosBegin = "<nos>";
        String tagNosEnd = "</nos>";
        String tagVocBegin = "<voc>";
        String tagVocEnd = "</voc>";
        String tagExplainBegin = "<explain>";
        String tagExplainEnd = "</explain>";
        String tagPicBegin = "<pic=";
        String tagPicEnd = ">";

        if (unicodeText == null) {
            return null;
        }

        ArrayList<TagInfo> arrayOfTagInfos = new ArrayList<TagInfo>();

        nCrrPos = 0;
        TagInfo aTagInfo = null;
        // Each pass jumps to the next '<' at or after nCrrPos, and every branch below moves
        // nCrrPos past that '<', so the loop ends once no '<' remains.
        while (true) {
            // Search for <
            nTagPos = unicodeText.indexOf(leftBracket, nCrrPos);
            if (nTagPos < 0) {
                break;
            }

            if (unicodeText.startsWith(tagWaveTimeBegin, nTagPos)) { // <wavetime=
                // Skip <wavetime=
                nCrrPos = nTagPos + tagWaveTimeBegin.length();
                // Search for :
                //   Continue from <wavetime=, search for the next :
                nNextPos = unicodeText.indexOf(":", nCrrPos);
                if (nNextPos > 0) {
                    // Extract minute
                    String szMin = unicodeText.substring(nCrrPos, nNextPos);
                    // Minutes and seconds go through Integer.valueOf without a catch, so a
                    // non-numeric value throws NumberFormatException out of parseContent and out
                    // of openSydFile.
                    int nCrrMin = Integer.valueOf(szMin);

                    // Search for :
                    //   Force continue from this :, search for the next :
                    nCrrPos = nNextPos + 1; // + 1 for skip this :
                    nNextPos = unicodeText.indexOf(":", nCrrPos);

                    // Seconds and frame may be parted by a dot instead, as in "0:01.5"; then the
                    // next : is far off, or missing in a leaf's last tag.
                    if (nNextPos < 0 || nNextPos > (nCrrPos + 2)) {
                        //   But in the case : not appeared, which case we can use .
                        nDotPos = unicodeText.indexOf(".", nCrrPos);
                        // A colon is accepted as the seconds end only within two characters; for
                        // 0:01.5 followed later by another tag's colon, the dot two characters in
                        // wins and the seconds read as 01.
                        if (nDotPos > 0 && (nDotPos < nNextPos || nNextPos < 0)) {
                            nNextPos = nDotPos;
                        }
                    }

                    if (nNextPos > 0) {
                        // Extract sec
                        String szSec = unicodeText.substring(nCrrPos, nNextPos);
                        int nCrrSec = Integer.valueOf(szSec);

                        // Search for >
                        nCrrPos = nNextPos + 1; // + 1 for skip this separator
                        nNextPos = unicodeText.indexOf(">", nCrrPos);
                        if (nNextPos > 0) {
                            // Extract frame
                            String szFrame = unicodeText.substring(nCrrPos, nNextPos);
                            String szEndTime = null;
                            // An optional end time follows a hyphen inside the same tag, so a
                            // frame part of 3-1:09.2 splits into frame 3 and end time 1:09.2.
                            if (szFrame.contains("-")) {
                                szEndTime = szFrame.substring(szFrame.indexOf("-") + 1);
                                szFrame = szFrame.substring(0, szFrame.indexOf("-"));
                            }
                            int nCrrFrame;
                            char crrChar;
                            try {
                                nCrrFrame = Integer.valueOf(szFrame);
                                nCrrPos = nNextPos + 1; // Skip the >
                            } catch (NumberFormatException nfe) {
                                // Parsing one by one
                                crrChar = 0;
                                nCrrFrame = 0;
                                // When the frame is not a plain integer, the digits up to the
                                // first other character form the frame, and nCrrPos becomes
                                // nNextPos minus the unread length of szFrame, which is that
                                // character's position when there was no end part, so scanning
                                // resumes there; an empty frame gives 0.
                                for (int i = 0; i < szFrame.length(); i++) {
                                    crrChar = szFrame.charAt(i);
                                    if (crrChar >= '0' && crrChar <= '9') {
                                        crrChar -= '0';
                                        nCrrFrame = nCrrFrame * 10 + crrChar;
                                    } else {
                                        nCrrPos = nNextPos - (szFrame.length() - i);
                                        break;
                                    }
                                }
                            }

                            // Assign
                            float fSentenceBeginTime = (nCrrMin * 60.0f) + nCrrSec + (nCrrFrame * 0.1f);
                            // The time is minutes * 60 + seconds + frame * 0.1, so 1:05:3 gives
                            // 65.3 seconds and a frame of 12 adds 1.2; the sentence built so far
                            // is appended here before a new TagInfo replaces it.
                            if (aTagInfo != null) {
                                arrayOfTagInfos.add(aTagInfo);
                            }
                            aTagInfo = new TagInfo();
                            aTagInfo.sentenceBeginTime = fSentenceBeginTime;

                            // The end time needs a colon and then a colon or dot before the
                            // frame; if either is missing, sentenceEndTime stays unset. A frame
                            // that is not a number becomes 0.
                            if (szEndTime != null && szEndTime.length() > 0) {
                                // Tracing 1:09.2: the colon at index 1 ends minutes 1, no second
                                // colon follows so the dot at index 4 ends seconds 09, and frame 2
                                // gives 60 + 9 + 0.2 = 69.2; minutes and seconds here also throw
                                // on non-numbers, and only the frame is caught.
                                int nEndCrrPos = 0;
                                int nEndNextPos = szEndTime.indexOf(":", nEndCrrPos);
                                if (nEndNextPos > 0) {
                                    nCrrMin = Integer.valueOf(szEndTime.substring(nEndCrrPos, nEndNextPos));
                                    nEndCrrPos = nEndNextPos + 1;
                                    nEndNextPos = szEndTime.indexOf(":", nEndCrrPos);
                                    if (nEndNextPos < 0)
                                        nEndNextPos = szEndTime.indexOf(".", nEndCrrPos);
                                    if (nEndNextPos > 0) {
                                        nCrrSec = Integer.valueOf(szEndTime.substring(nEndCrrPos, nEndNextPos));
                                        nEndCrrPos = nEndNextPos + 1;
                                        try {
                                            nCrrFrame = Integer.valueOf(szEndTime.substring(nEndCrrPos));
                                        } catch (NumberFormatException nfe) {
                                            nfe.printStackTrace();
                                            nCrrFrame = 0;
                                        }
                                        aTagInfo.sentenceEndTime = (nCrrMin * 60.0f) + nCrrSec + (nCrrFrame * 0.1f);
                                    }
                                }

                            }
                        }
                    }
                }

                // Search for </wavetime>
                nNextPos = unicodeText.indexOf(tagWaveTimeEnd, nCrrPos);
                // Everything up to the next closing wavetime tag is skipped, so other tags inside
                // that span are not parsed; with no closing tag found, scanning resumes where the
                // time parse stopped.
                if (nNextPos > 0) {
                    // Skip </wavetime>
                    nCrrPos = nNextPos + tagWaveTimeEnd.length();
                }
            } else if (unicodeText.startsWith(tagOrgBegin, nTagPos)) { // <org>
                // Skip <org>
                nCrrPos = nTagPos + tagOrgBegin.length();
                // Search for </org>
                nNextPos = unicodeText.indexOf(tagOrgEnd, nCrrPos);
                // The text is taken as it stands up to the first closing org tag, inner tags
                // included, and a later org tag in the same sentence overwrites it; without a
                // closing tag only the opening tag is passed over.
                if (nNextPos > 0) {
                    // Save org text
                    if (aTagInfo != null) {
                        aTagInfo.orgText = unicodeText.substring(nCrrPos, nNextPos);
                    }
                    // Skip </org>
                    nCrrPos = nNextPos + tagOrgEnd.length();
                }
            } else if (unicodeText.startsWith(tagTrlBegin, nTagPos)) { // <trl>
                // Skip <trl>
                nCrrPos = nTagPos + tagTrlBegin.length();
                // Search for </trl>
                nNextPos = unicodeText.indexOf(tagTrlEnd, nCrrPos);
                // Same rule as org; this text is what getArrayOfSentencesContain reports as match
                // type 1.
                if (nNextPos > 0) {
                    // Save trl text
                    if (aTagInfo != null) {
                        aTagInfo.trlText = unicodeText.substring(nCrrPos, nNextPos);
                    }
                    // Skip </trl>
                    nCrrPos = nNextPos + tagTrlEnd.length();
                }
            } else if (unicodeText.startsWith(tagNosBegin, nTagPos)) { // <nos>
                // Skip <nos>
                nCrrPos = nTagPos + tagNosBegin.length();
                // Search for </nos>
                nNextPos = unicodeText.indexOf(tagNosEnd, nCrrPos);
                if (nNextPos > 0) {
                    // Save nos text
                    if (aTagInfo != null) {
                        aTagInfo.nosText = unicodeText.substring(nCrrPos, nNextPos);
                    }
                    // Skip </nos>
                    nCrrPos = nNextPos + tagNosEnd.length();
                }
            } else if (unicodeText.startsWith(tagVocBegin, nTagPos)) { // <voc>
                // Skip <voc>
                nCrrPos = nTagPos + tagVocBegin.length();
                // Search for </voc>
                nNextPos = unicodeText.indexOf(tagVocEnd, nCrrPos);
                // Unlike the other fields, voc entries accumulate, so several voc tags in one
                // sentence all keep their text in order; the list is created on the first one.
                if (nNextPos > 0) {
                    // Save voc text
                    if (aTagInfo != null) {
                        if (aTagInfo.arrayOfVocs == null) {
                            aTagInfo.arrayOfVocs = new ArrayList<String>();
                        }
                        aTagInfo.arrayOfVocs.add(unicodeText.substring(nCrrPos, nNextPos));
                    }
                    // Skip </voc>
                    nCrrPos = nNextPos + tagVocEnd.length();
                }
            } else if (unicodeText.startsWith(tagExplainBegin, nTagPos)) { // <explain>
                // Skip <explain>
                nCrrPos = nTagPos + tagExplainBegin.length();
                // Search for </explain>
                nNextPos = unicodeText.indexOf(tagExplainEnd, nCrrPos);
                if (nNextPos > 0) {
                    // Save explain text
                    if (aTagInfo != null) {
                        aTagInfo.explainText = unicodeText.substring(nCrrPos, nNextPos);
                    }
                    // Skip </explain>
                    nCrrPos = nNextPos + tagExplainEnd.length();
                }
            } else if (unicodeText.startsWith(tagPicBegin, nTagPos)) { // <pic=
                // Skip <pic=
                nCrrPos = nTagPos + tagPicBegin.length();
                // Search for >
                nNextPos = unicodeText.indexOf(tagPicEnd, nCrrPos);
                // The picture name ends at the first '>' after the opening, so it cannot contain
                // that character.
                if (nNextPos > 0) {
                    // Save picture name
                    if (aTagInfo != null) {
                        aTagInfo.picName = unicodeText.substring(nCrrPos, nNextPos);
                    }
                    // Skip >
                    nCrrPos = nNextPos + tagPicEnd.length();
                }
            } else { // Unknown tag
                // Skip <
                nCrrPos = nTagPos + 1;
                // Search for >
                nNextPos = unicodeText.indexOf(rightBracket, nTagPos);
                // Any other tag, stray closing tags included, is skipped through its '>'; the
                // search starts at the '<' itself, and without a '>' only the '<' is passed over.
                if (nNextPos > 0) {
                    // Skip >
                    nCrrPos = nNextPos + rightBracket.length();
                }
            }
        }

        // Add the final one
        if (aTagInfo != null) {
            // The last sentence has no following time tag to close it, so it is appended here.
            arrayOfTagInfos.add(aTagInfo);
        }

        return arrayOfTagInfos;
    }

}
