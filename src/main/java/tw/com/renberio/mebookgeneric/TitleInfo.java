/*
 * Public mutable record for one entry of a title tree: its child titles, a sentence index, folder
 * and open flags, a level, and tree nodes.
 */
package tw.com.renberio.mebookgeneric;

import java.util.ArrayList;

import tw.com.ralvotra.utility.SyItem;
import tw.com.ralvotra.utility.SyTreeNode;

public class TitleInfo {
    public String titleName;
    public ArrayList<TitleInfo> arrayOfTitles;
    public int sentenceIndex;
    public boolean isFolder;
    public boolean isOpen;
    public int level;
    public SyTreeNode<SyItem> titleNode;
    public SyTreeNode<SyItem> parentNode;
}
