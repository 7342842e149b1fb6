package tw.com.ralvotra.utility;

/**
 * One item of a book: a node (folder) or a leaf with bytes in the file.
 */
public class SyItem {
	static final int FLAG_NODE = 1;
	static final int FLAG_DIB = 2;

	public String mID;
	public int mFlags;
	/** A node's child count; a leaf's count of meaningful bytes. */
	public int mItem;
	/** Counts down the children still to read while the tree is built. */
	public int mItemCount;
	public long mPosition;
	public int mSize;
	/** The leaf's decrypted bytes once loaded, else null. */
	public byte[] mLeafData;

	public SyItem() {
	}

	public SyItem(int item) {
		mItem = item;
	}

	public SyItem(byte[] leafData, int item) {
		mLeafData = leafData;
		mItem = item;
		mSize = leafData.length;
	}

	/** A copy of source holding leafData. */
	public SyItem(byte[] leafData, SyItem source) {
		mID = source.mID;
		mFlags = source.mFlags;
		mItem = source.mItem;
		mPosition = source.mPosition;
		mSize = source.mSize;
		mLeafData = leafData;
	}

	public static boolean isNode(SyItem item) {
		return (item.mFlags & FLAG_NODE) != 0;
	}

	public static boolean isDIB(SyItem item) {
		return (item.mFlags & FLAG_DIB) != 0;
	}
}
