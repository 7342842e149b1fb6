package tw.com.ralvotra.utility;

import java.io.IOException;

public class BMPGenerator {
	/**
	 * Puts the 14-byte BMP file header in front of a DIB (info header, colour table, pixels). The
	 * pixels start after the info header, the colour table of a palette picture (biClrUsed
	 * entries, or 2^bitcount when 0) and the three masks of a 40-byte BI_BITFIELDS header.
	 */
	public static byte[] encodeBMP(byte[] dib) throws IOException {
		int headerSize = (dib.length < 40) ? 0 : readInt(dib, 0);
		if (headerSize < 40)
			throw new IOException("not a DIB");
		int bitCount = (dib[14] & 0xFF) | (dib[15] & 0xFF) << 8;
		int compression = readInt(dib, 16);
		int colours = readInt(dib, 32);
		if (colours == 0 && bitCount <= 8)
			colours = 1 << bitCount;
		int offset = 14 + headerSize + colours * 4 + ((headerSize == 40 && compression == 3) ? 12 : 0);
		byte[] bmp = new byte[14 + dib.length];
		bmp[0] = 'B';
		bmp[1] = 'M';
		writeInt(bmp, 2, bmp.length);
		writeInt(bmp, 10, offset);
		System.arraycopy(dib, 0, bmp, 14, dib.length);
		return bmp;
	}

	private static int readInt(byte[] c, int offset) {
		return (c[offset] & 0xFF) | (c[offset+1] & 0xFF) << 8 | (c[offset+2] & 0xFF) << 16 | (c[offset+3] & 0xFF) << 24;
	}

	private static void writeInt(byte[] c, int offset, int value) {
		for (int i = 0; i < 4; i++)
			c[offset+i] = (byte)(value >> (8 * i));
	}
}
