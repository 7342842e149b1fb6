/*
 * Plain holder that pairs a chapter name with a flag that marks it as a folder.
 */
package tw.com.ralvotra.utility;

public class ChapterHolder {
    public boolean isFolder;
    public String chapterName;
}
