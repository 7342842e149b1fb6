package tw.com.ralvotra.utility;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the item table of a book, one record per call, in the order SyBook.buildTree expects:
 * a node, then its children, the root first. All numbers are little-endian.
 * <pre>
 * header  at 0: magic "SYDB", int32 encode mode, int32 data position (see RenberioHeader)
 * leaves  after the header: each leaf's bytes, encrypted by the encode mode (see SyDecrypt);
 *         text is UTF-16LE, and STYLES and TINFO end with CR LF, since SydWrapper turns their
 *         last byte into 0x20 when it is zero
 * table   from the data position to the end of the file, one record per item:
 *         int16 byte length of the id, the id in the charset set by setCharsetName,
 *         int8 flags (1 node, 2 DIB picture), int32 mItem (a node's child count, a leaf's
 *         count of meaningful bytes), int32 mPosition and int32 mSize of the leaf's bytes
 * </pre>
 */
public class SyItemInputStream extends SyInputStream {
	private String mCharsetName = "UTF-16LE";

	public SyItemInputStream(String fileName) throws FileNotFoundException {
		super(fileName);
	}

	public void setCharsetName(String charsetName) {
		mCharsetName = charsetName;
	}

	/**
	 * Fills item with the next record and returns false at the end of the file. Only the head is
	 * read whatever the build type; leaf bytes are read later by SyBook.getLeafData.
	 */
	public boolean readSyItem(SyItem item, int buildType) throws IOException {
		if (getFilePointer() >= length())
			return false;
		byte[] id = new byte[Short.reverseBytes(readShort()) & 0xFFFF];
		readFully(id);
		item.mID = new String(id, mCharsetName);
		item.mFlags = readUnsignedByte();
		item.mItem = Integer.reverseBytes(readInt());
		item.mPosition = Integer.reverseBytes(readInt());
		item.mSize = Integer.reverseBytes(readInt());
		return true;
	}
}
