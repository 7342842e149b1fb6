/*
 * Reads the book header at a given offset, checks its magic and keeps the encode mode and the
 * position of the item table.
 */
package tw.com.ralvotra.utility;

import java.io.IOException;
import java.util.Arrays;

/**
 * The 12-byte header of a book; the file layout is described at SyItemInputStream.
 */
public class RenberioHeader {
	private static final byte[] MAGIC = {'S', 'Y', 'D', 'B'};

	public int mEncodeMode;
	public long mDataPosition;

	public void load(SyInputStream is, long pos) throws RenberioException {
		byte[] magic = new byte[MAGIC.length];
		try {
			is.seek(pos);
			is.readFully(magic);
			if (!Arrays.equals(magic, MAGIC))
				throw new RenberioException("not a book");
			// RandomAccessFile reads ints big-endian, so reverseBytes gives the file's
			// little-endian value.
			mEncodeMode = Integer.reverseBytes(is.readInt());
			mDataPosition = Integer.reverseBytes(is.readInt());
		} catch (IOException e) {
			// A file that ends before the 12 bytes are read lands here as well.
			throw new RenberioException("short header");
		}
	}
}
