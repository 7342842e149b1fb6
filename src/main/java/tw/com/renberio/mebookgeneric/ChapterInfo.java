package tw.com.renberio.mebookgeneric;

/**
 * Plain data holder for whether an entry is a folder and its display name.
 */
public class ChapterInfo {
    public boolean isFolder;
    public String chapterName;
}
