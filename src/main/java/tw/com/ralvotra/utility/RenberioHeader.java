package tw.com.ralvotra.utility;

import java.io.IOException;

/**
 * The 12-byte header of a book; the file layout is described at SyItemInputStream.
 */
public class RenberioHeader {
	private static final byte[] MAGIC = {'S', 'Y', 'D', 'B'};

	public int mEncodeMode;
	public long mDataPosition;

	public void load(SyInputStream is, long pos) throws RenberioException {
		byte[] c = new byte[12];
		try {
			is.seek(pos);
			if (is.read(c) != c.length)
				throw new RenberioException("short header");
		} catch (IOException e) {
			throw new RenberioException(e.getMessage());
		}
		for (int i = 0; i < MAGIC.length; i++) {
			if (c[i] != MAGIC[i])
				throw new RenberioException("not a book");
		}
		mEncodeMode = readInt(c, 4);
		mDataPosition = readInt(c, 8);
	}

	private static int readInt(byte[] c, int offset) {
		return (c[offset] & 0xFF) | (c[offset+1] & 0xFF) << 8 | (c[offset+2] & 0xFF) << 16 | (c[offset+3] & 0xFF) << 24;
	}
}
