/*
 * Keeps one process-wide list of bookmarks, each a sentence index plus a tag flag, and persists it
 * with Java object serialization. loadBookmarksFromFile must run first: it records the file name
 * that saveBookmarksToFile later writes to, and until then saving does nothing. Adding or removing
 * bookmarks sets a modified flag, and a save writes only when that flag is set. The tag flags are
 * set by the bookmark screen and read here to delete the marked bookmarks in one pass.
 */
package tw.com.renberio.mebookgeneric;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

import tw.com.ralvotra.utility.FileUtility;

public class BookmarkHelper {

    // singleton
    private static BookmarkHelper _sharedInstance = new BookmarkHelper();

    private String mBookmarkFilename = null;
    private ArrayList<BookmarkInfo> mArrayOfBookmarks = new ArrayList<BookmarkInfo>();
    private boolean mIsModified = false;

    public static BookmarkHelper getSharedInstance() {
        // return the shared instance
        return _sharedInstance;
    }

    public boolean loadBookmarksFromFile(String fullFilename) {

        boolean bRet = false;
        // Recorded before the existence check, so a later save creates the file even when it was
        // missing.
        mBookmarkFilename = new String(fullFilename);

        // clearing current list
        mArrayOfBookmarks.clear();

        if (FileUtility.isFileExist(fullFilename) == false) {
            bRet = false;
        }
        else {
            FileInputStream fs = null;
            ObjectInputStream is = null;
            try {

                fs = new FileInputStream(fullFilename);
                is = new ObjectInputStream(fs);

                try {

                    // Replaces the list with the deserialized one; reading fails if the stored
                    // BookmarkInfo's serialVersionUID differs from the current one.
                    mArrayOfBookmarks = (ArrayList<BookmarkInfo>)is.readObject();
                    bRet = true;

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    is.close();
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Also closes the file when the object stream could not be made on it.
                try { if (fs != null) fs.close(); } catch (IOException e) {}
            }

        }

        // Stays false on a missing file or any read failure; the failure is only printed and the
        // list stays empty.
        return bRet;

    }

    public boolean saveBookmarksToFile() {

        boolean bRet = false;

        // Skips writing when no load has recorded a file name or no add or remove has set the
        // modified flag.
        if (mBookmarkFilename != null && mBookmarkFilename.length() != 0 && mIsModified == true && mArrayOfBookmarks != null) {

            FileOutputStream fs = null;
            ObjectOutputStream os = null;

            try {

                // Opening the file truncates it, so the whole list is rewritten each time.
                fs = new FileOutputStream(mBookmarkFilename);
                os = new ObjectOutputStream(fs);
                os.writeObject(mArrayOfBookmarks);
                os.close();
                bRet = true;

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Also closes the file when writing fails before os.close().
                try { if (fs != null) fs.close(); } catch (IOException e) {}
            }
        }

        return bRet;
    }

    public int getNumberOfBookmarks() {
        return (mArrayOfBookmarks == null) ? 0 : mArrayOfBookmarks.size();
    }

    public void clearBookmarkTags() {
        for (BookmarkInfo  eachBookmark : mArrayOfBookmarks) {
            eachBookmark.tag = 0;
        }
    }

    public boolean isAnyBookmarkTagOn() {

        boolean bRet = false;
        for (BookmarkInfo  eachBookmark : mArrayOfBookmarks) {
            if (eachBookmark.tag != 0) {
                bRet = true;
                break;
            }
        }

        return bRet;
    }

    public boolean removeTaggedBookmarks() {

        boolean bRet = false;
        // Walks backward so removing index k does not shift entries not yet visited; with [a,b,c]
        // and b and c tagged, k=2 removes c, then k=1 removes b.
        for (int k = mArrayOfBookmarks.size() - 1; k >= 0 ; --k) {
            BookmarkInfo bookmarkInfo = mArrayOfBookmarks.get(k);
            if (bookmarkInfo.tag !=0) {

                mArrayOfBookmarks.remove(k);
                mIsModified = true;
                bRet = true;
            }
        }

        return bRet;
    }

    // operations for bookmark
    public boolean addBookmark(int sentenceIndex) {

        // must not be there already
        boolean bRet = false;
        // A sentence already bookmarked returns false and leaves the list unchanged, so sentence
        // indices stay unique.
        for (BookmarkInfo  eachBookmark : mArrayOfBookmarks) {
            if (eachBookmark.sentenceIndex == sentenceIndex) {
                return bRet;
            }
        }

        BookmarkInfo bookmarkInfo = new BookmarkInfo();
        bookmarkInfo.sentenceIndex = sentenceIndex;

        // insert to the first position
        mArrayOfBookmarks.add(0, bookmarkInfo);

        mIsModified = true;
        bRet = true;

        return bRet;
    }

    public boolean removeBookmark(int sentenceIndex) {

        boolean bRet = false;
        for (int k = 0; k < mArrayOfBookmarks.size(); ++k) {
            BookmarkInfo bookmarkInfo = mArrayOfBookmarks.get(k);
            if (bookmarkInfo.sentenceIndex == sentenceIndex) {

                // Stops after the first match; addBookmark keeps indices unique, so there is at
                // most one.
                mArrayOfBookmarks.remove(k);

                mIsModified = true;
                bRet = true;

                break;
            }
        }

        return bRet;
    }

    public boolean isBookmarkExist(int sentenceIndex) {

        boolean bRet = false;
        for (BookmarkInfo  eachBookmark : mArrayOfBookmarks) {
            if (eachBookmark.sentenceIndex == sentenceIndex) {
                bRet = true;
                break;
            }
        }

        return bRet;
    }

    public BookmarkInfo getBookmark(int bookmarkPosition) {
        // Positions outside 0..size-1 throw IndexOutOfBoundsException from ArrayList.
        return mArrayOfBookmarks.get(bookmarkPosition);
    }

}
