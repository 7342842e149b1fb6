/*
 * Builds test books. write lays out the 12-byte header, then each leaf's bytes passed through
 * SyDecrypt for the encode mode, then one table record per item. It walks the tree depth-first,
 * each node before its children. picture, png and dib make images to store, and sample builds the
 * tree that the tests read.
 */
package tw.com.ralvotra.utility;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Writes a book in the layout described at SyItemInputStream, from a tree made of node, text,
 * leaf and dib items. main writes the sample book: src/main/assets/4719180205025-01-03.syd.
 */
public class SydWriter {
	/**
	 * A node has null data and its children; a leaf or DIB has data and an empty children array.
	 */
	public static class Item {
		final String id;
		final int flags;
		final byte[] data;
		final Item[] children;

		Item(String id, int flags, byte[] data, Item... children) {
			this.id = id;
			this.flags = flags;
			this.data = data;
			this.children = children;
		}
	}

	public static Item node(String id, Item... children) {
		return new Item(id, SyItem.FLAG_NODE, null, children);
	}

	public static Item leaf(String id, byte[] data) {
		return new Item(id, 0, data);
	}

	public static Item text(String id, String text) {
		// Text is stored as UTF-16LE, like the ids.
		return leaf(id, text.getBytes(StandardCharsets.UTF_16LE));
	}

	public static Item dib(String id, byte[] data) {
		return new Item(id, SyItem.FLAG_DIB, data);
	}

	public static void write(File file, int encMode, Item root) throws IOException {
		ByteArrayOutputStream leaves = new ByteArrayOutputStream();
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		writeItem(root, encMode, leaves, table);
		// The table follows the header and the leaves, so the data position is 12 plus the total
		// bytes of the leaves.
		ByteBuffer header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
		header.put("SYDB".getBytes(StandardCharsets.US_ASCII)).putInt(encMode).putInt(12 + leaves.size());
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(header.array());
			leaves.writeTo(out);
			table.writeTo(out);
		}
	}

	/**
	 * A record is 15 bytes plus the id: 2 for the id length, 1 for the flags and three 4-byte
	 * ints. For NDIMG, whose id is 10 bytes, that makes 25.
	 */
	private static void writeItem(Item item, int encMode, ByteArrayOutputStream leaves, ByteArrayOutputStream table) {
		byte[] id = item.id.getBytes(StandardCharsets.UTF_16LE);
		ByteBuffer b = ByteBuffer.allocate(15 + id.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short)id.length).put(id).put((byte)item.flags);
		if (item.data == null) {
			// A node records its child count, with position and size 0.
			b.putInt(item.children.length).putInt(0).putInt(0);
		} else {
			// A leaf records its length as both mItem and mSize. Its position is 12 plus the leaf
			// bytes written so far, because leaves are written in the same order as their records.
			b.putInt(item.data.length).putInt(12 + leaves.size()).putInt(item.data.length);
			// Ciphering goes through SyDecrypt, since each mode is its own inverse, and works on a
			// copy so that item.data stays plain.
			byte[] c = item.data.clone();
			SyDecrypt.decrypt(encMode, c);
			leaves.write(c, 0, c.length);
		}
		table.write(b.array(), 0, b.capacity());
		// Children follow their parent depth-first, so a child's leaf bytes come after those of
		// its earlier siblings.
		for (Item child : item.children)
			writeItem(child, encMode, leaves, table);
	}

	/** A w*h picture: back colour, with the fore colour over its top half. */
	public static BufferedImage picture(int w, int h, int back, int fore) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(back));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(fore));
		// The oval spans x from w/8 to w*7/8 and y from 0 to h/2; for 64x48 that is x 8 to 56 and
		// y 0 to 24.
		g.fillOval(w / 8, 0, w * 3 / 4, h / 2);
		g.dispose();
		return img;
	}

	public static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A 24-bit bottom-up DIB: BITMAPINFOHEADER, then BGR rows padded to 4 bytes. */
	public static byte[] dib(BufferedImage img) {
		// A row is w*3 bytes rounded up to a multiple of 4: 192 for w 64, and 16 for w 5.
		int w = img.getWidth(), h = img.getHeight(), row = (w * 3 + 3) & ~3;
		ByteBuffer b = ByteBuffer.allocate(40 + row * h).order(ByteOrder.LITTLE_ENDIAN);
		// Writes the header size, the width, a positive height (so rows run bottom-up), 1 plane,
		// 24 bits, no compression and the image size. The remaining fields stay zero from
		// allocate.
		b.putInt(40).putInt(w).putInt(h).putShort((short)1).putShort((short)24).putInt(0).putInt(row * h);
		b.position(40);
		// Rows go from the bottom of the image up, with each pixel written blue, green, red.
		for (int y = h - 1; y >= 0; y--) {
			for (int x = 0; x < w; x++) {
				int rgb = img.getRGB(x, y);
				b.put((byte)rgb).put((byte)(rgb >> 8)).put((byte)(rgb >> 16));
			}
			// Skips the row padding, which stays zero.
			b.position(b.position() + row - w * 3);
		}
		return b.array();
	}

	private static String sentence(String time, String org, String trl, String more) {
		return "<wavetime=" + time + "></wavetime><org>" + org + "</org><trl>" + trl + "</trl>" + more + "\r\n";
	}

	/** The sample book: four chapters, nine sentences within 10 s, a locked section and a locked chapter. */
	public static Item sample() throws IOException {
		// Nine start times of four bytes each fill the 36 bytes.
		ByteBuffer frames = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
		for (int start : new int[] {0, 11, 23, 35, 47, 59, 66, 77, 89})
			frames.putInt(start);	// each sentence's start, in 0.1 s as in <wavetime>
		// The root holds four chapters (three folders and the leaf Unit 3), then STYLES, the
		// book's TINFO, NDIMG with a PNG and a DIB, FRMTBL and $$$WARM.
		return node("4719180205025-01-03",
			node("Unit 1 At the Market",
				text("TINFO", "<goal>Greet people and buy fruit at a market.</goal>"),
				text("1-1 Greetings",
					sentence("0:00:0-0:01:0", "Good morning!", "早安！", "<voc>morning<phonetic>ˈmɔrnɪŋ</phonetic> n. 早晨</voc><explain>A greeting used before noon.</explain>")
					+ sentence("0:01:1-0:02:2", "Nice to meet you.", "很高興認識你。", "<voc>meet<phonetic>mit</phonetic> v. 認識；遇見</voc>")),
				text("1-2 Fruit",
					sentence("0:02:3-0:03:4", "How much are these <span class=\"text1\">apples</span>?", "這些蘋果多少錢？", "<voc>apple<phonetic>ˈæpl</phonetic> n. 蘋果</voc><pic=apple.png>")
					+ sentence("0:03:5-0:04:6", "They are ten dollars each.", "每個十元。", "<voc>dollar<phonetic>ˈdɑlɚ</phonetic> n. 元</voc><explain>Each means one by one.</explain>")),
				node("1-3 Practice",
					text("1-3-1 Dialogue", sentence("0:04:7-0:05:8", "I would like to purchase three.", "我想買三個。", "<voc>purchase<phonetic>ˈpɝtʃəs</phonetic> v. 購買</voc>")))),
			node("Unit 2 A Rainy Day",
				text("TINFO", "<goal>Talk about the weather.</goal>"),
				text("2-1 Weather",
					"<wavetime=0:05:9-0:06:5></wavetime><nos>Listen to the weather report.\r\nThen answer the questions.</nos>\r\n"
					+ sentence("0:06:6-0:07:6", "It is raining today.", "今天在下雨。", "<voc>rain<phonetic>ren</phonetic> v. 下雨</voc><explain>Use is raining for rain now.</explain>")
					+ sentence("0:07:7-0:08:8", "Take an <span class=\"text2\">umbrella</span> with you.", "帶把傘吧。", "<voc>umbrella<phonetic>ʌmˈbrɛlə</phonetic> n. 雨傘</voc>")),
				leaf("2-2 Umbrella Shop", new byte[0])),
			text("Unit 3 Story Time", sentence("0:08:9-0:09:8", "The sun finally appeared again.", "太陽終於又出來了。", "<voc>appear<phonetic>əˈpɪr</phonetic> v. 出現</voc>")),
			node("Unit 4 Coming Soon"),
			text("STYLES", ".text1{color:#aa0000;}\r\n.text2{color:#0055aa;}\r\n"),
			text("TINFO", "<sentences>0;Good&1101,morning&1102#1;Nice&1102,to&1101,meet&1102,you&1101"
				+ "#2;How&1101,much&1101,are&1101,these&1101,apples&1103#3;They&1101,are&1101,ten&1101,dollars&1112,each&1102"
				+ "#4;I&1101,would&1101,like&1101,to&1101,purchase&3316,three&1101#5;It&1101,is&1101,raining&1103,today&1102"
				+ "#6;Take&1101,an&1101,umbrella&2205,with&1101,you&1101#7;The&1101,sun&1102,finally&2204,appeared&2204,again&1102</sentences>"
				+ "<statistics><GEPT><level1>29</level1><level2>3</level2><level3>1</level3><others>0</others></GEPT>"
				+ "<CEEC><level1>29</level1><level2>3</level2><level3>1</level3><level4>0</level4><level5>0</level5><level6>0</level6><others>0</others></CEEC>"
				+ "<TOEIC><level1>2</level1><others>31</others></TOEIC>"
				+ "<WF><level1>19</level1><level2>8</level2><level3>2</level3><level4>2</level4><level5>1</level5><level6>1</level6><level7>0</level7><level8>0</level8><others>0</others></WF></statistics>\r\n"),
			node("NDIMG",
				leaf("apple.png", png(picture(96, 96, 0xFFFFFF, 0xCC2222))),
				dib("rain.bmp", dib(picture(64, 48, 0x3366CC, 0x808080)))),
			leaf("FRMTBL", frames.array()),
			node("$$$WARM",
				text("Warm-up 1", "Say good morning to someone near you."),
				text("Warm-up 2", "Name three fruits you like.")));
	}

	public static void main(String[] args) throws IOException {
		// args[0] is the output file, written in encode mode 1.
		write(new File(args[0]), 1, sample());
	}
}
