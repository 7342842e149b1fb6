package tw.com.renberio.mebookgeneric;

import java.io.Serializable;

public class BookmarkInfo  implements Serializable {

    // error will occur if versionUID mismatch
    private static final long serialVersionUID = 20150625L;

    public int sentenceIndex;   // index of tagInfo inside GlobalBook
    /**
     * Non-zero means ticked for deletion.
     */
    public int tag;

}
