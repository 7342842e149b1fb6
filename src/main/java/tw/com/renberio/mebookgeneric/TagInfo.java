/*
 * Public mutable record of one sentence: its texts, picture name, vocabulary list, ordinal, begin
 * and end times, and title.
 */
package tw.com.renberio.mebookgeneric;

import java.util.ArrayList;

public class TagInfo {
    public String orgText;
    public String trlText;
    public String nosText;
    public String explainText;
    public String picName;
    public ArrayList<String> arrayOfVocs;
    public int ordinalNumberOfOrg;
    public float sentenceBeginTime;
    public float sentenceEndTime;
    public String titleName;
}
