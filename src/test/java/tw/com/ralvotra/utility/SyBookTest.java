/*
 * Tests of SyBook on books that SydWriter writes in encode mode 1, and of the pixel offset
 * BMPGenerator writes. open writes the tree, reads the header with RenberioHeader, makes an
 * anonymous SyWordBook whose items are plain SyItems and loads the table from the header's data
 * position. It keeps the path and the position so that a test can open its own stream or load the
 * book again.
 */
package tw.com.ralvotra.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static tw.com.ralvotra.utility.SydWriter.dib;
import static tw.com.ralvotra.utility.SydWriter.leaf;
import static tw.com.ralvotra.utility.SydWriter.node;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyBookTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String path;
	private long dataPosition;

	private SyWordBook<SyItem> open(SydWriter.Item root) throws Exception {
		File file = tmp.newFile();
		SydWriter.write(file, 1, root);
		path = file.getPath();
		SyInputStream is = new SyInputStream(path);
		RenberioHeader header = new RenberioHeader();
		header.load(is, 0);
		is.close();
		dataPosition = header.mDataPosition;
		SyWordBook<SyItem> book = new SyWordBook<SyItem>(header.mEncodeMode) {
			@Override
			public SyItem newItem() {
				return new SyItem();
			}
		};
		assertTrue(book.load(path, header.mDataPosition, 0));
		return book;
	}

	private static Bitmap decode(SyItem item) {
		return BitmapFactory.decodeByteArray(item.mLeafData, 0, item.mLeafData.length);
	}

	@Test
	public void findsNodesAndLeavesAndGivesDecryptedPictures() throws Exception {
		SyWordBook<SyItem> book = open(SydWriter.sample());
		SyTreeNode<SyItem> unit1 = book.getRootNode().getChildren().get(0);
		// Without FIND_ALL a folder two levels below the root is not found; with it, it is.
		assertNull(book.findNode("1-3 Practice", SyBook.FIND_NODE));
		assertSame(unit1.getChildren().get(3), book.findNode("1-3 Practice", SyBook.FIND_NODE | SyBook.FIND_ALL));
		// The kind is kept: a leaf is not found as a node, and NDIMG, a folder, is not found as a
		// leaf.
		assertNull(book.findNode("1-3-1 Dialogue", SyBook.FIND_NODE | SyBook.FIND_ALL));
		assertEquals("1-3-1 Dialogue", book.findNode("1-3-1 Dialogue", SyBook.FIND_LEAF | SyBook.FIND_ALL).getData().mID);
		assertNull(book.findNode("NDIMG", SyBook.FIND_LEAF));
		// Depth-first: Unit 1's TINFO comes before the book's own, a later child of the root.
		assertSame(unit1.getChildren().get(0), book.findNode("TINFO", SyBook.FIND_LEAF | SyBook.FIND_ALL));

		// Mode 2 looks a picture up by id. Both the PNG and the DIB decode. The DIB is 64x48, and
		// its grey oval covers x 8 to 56 and y 0 to 24, so (32,12) is grey and (32,40) is the blue
		// background.
		Bitmap apple = decode(book.getData("apple.png", 2));
		assertEquals(0xFFCC2222, apple.getPixel(48, 24));
		Bitmap rain = decode(book.getData("rain.bmp", 2));
		assertEquals(64, rain.getWidth());
		assertEquals(0xFF808080, rain.getPixel(32, 12));
		assertEquals(0xFF3366CC, rain.getPixel(32, 40));
		SyInputStream is = new SyInputStream(path);
		// This getData reads through the caller's stream, which the test then closes itself.
		assertEquals(48, decode(book.getData("rain.bmp", 2, is)).getHeight());
		is.close();
		// An unknown picture gives null. Mode 3 with an empty id gives the picture count in mItem,
		// which is 2 for the sample's NDIMG.
		assertNull(book.getData("pear.png", 2));
		assertEquals(2, book.getData("", 3).mItem);
		// Mode 1 for ARTICLE, an id the sample lacks, is expected to throw.
		try {
			book.getData("ARTICLE", 1);
			fail();
		} catch (RenberioException expected) {
		}
		// Loading the same book again keeps its one tree.
		assertTrue(book.load(path, dataPosition, 0));
		assertSame(unit1, book.getRootNode().getChildren().get(0));
	}

	@Test
	public void picturesComeFromNdpicWithoutNdimgAndCountLeavesOnly() throws Exception {
		// With no NDIMG, pictures come from NDPIC. The count is 1, because the folder sub is not
		// counted, and a book with neither folder counts 0.
		SyWordBook<SyItem> book = open(node("root", node("NDPIC", node("sub"), dib("bad", new byte[] {1, 2, 3}))));
		assertEquals(1, book.getData("", 3).mItem);
		// A DIB too short to convert keeps its decrypted bytes.
		assertArrayEquals(new byte[] {1, 2, 3}, book.getData("bad", 2).mLeafData);
		assertEquals(0, open(node("root", leaf("x", new byte[] {1}))).getData("", 3).mItem);
	}

	/**
	 * Builds a one-pixel DIB with a 40-byte header holding bitCount, compression and biClrUsed as
	 * given. The table has the given number of entries, with entry 1 red and the others blue, and
	 * the tail words follow it: masks and then the pixel.
	 */
	private static byte[] paletteDib(int bitCount, int used, int entries, int compression, int... tail) {
		ByteBuffer b = ByteBuffer.allocate(40 + 4 * entries + 4 * tail.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(40).putInt(1).putInt(1).putShort((short)1).putShort((short)bitCount).putInt(compression).putInt(4).putInt(0).putInt(0).putInt(used).putInt(0);
		for (int i = 0; i < entries; i++)
			b.putInt(i == 1 ? 0x00CC2222 : 0x003366CC);
		for (int value : tail)
			b.putInt(value);
		return b.array();
	}

	@Test
	public void bmpPixelsStartAfterTheColourTableOrTheMasks() throws IOException {
		// The one pixel uses colour 1 in a 8-bit picture with 2 colours used, and in a 4-bit one
		// with a full table of 16; a 32-bit BI_BITFIELDS picture has 3 masks before its pixel.
		byte[][] dibs = {paletteDib(8, 2, 2, 0, 0x01), paletteDib(4, 0, 16, 0, 0x10),
			paletteDib(32, 0, 0, 3, 0xFF0000, 0xFF00, 0xFF, 0xCC2222)};
		// encodeBMP's offsets for these are 14+40+2*4 = 62, 14+40+16*4 = 118 and 14+40+12 = 66.
		// Any other offset would make the decoder take a table entry or a mask as the pixel.
		for (byte[] dib : dibs) {
			byte[] bmp = BMPGenerator.encodeBMP(dib);
			assertEquals(0xFFCC2222, BitmapFactory.decodeByteArray(bmp, 0, bmp.length).getPixel(0, 0));
		}
		try {
			// 39 bytes are fewer than a 40-byte info header, so headerSize becomes 0 and encodeBMP
			// throws.
			BMPGenerator.encodeBMP(new byte[39]);
			fail();
		} catch (IOException expected) {
		}
	}
}
