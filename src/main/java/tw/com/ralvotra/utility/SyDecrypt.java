package tw.com.ralvotra.utility;

public class SyDecrypt {
	/**
	 * Undoes a book's encode mode in place. Each leaf is ciphered on its own from its first byte:
	 * mode 1 XORs byte i with (0x5A + 31*i), mode 2 with the top byte of a linear congruential
	 * sequence. Both are their own inverse. Other modes leave the bytes as they are.
	 */
	public static void decrypt(int mode, byte[] data) {
		if (mode != 1 && mode != 2)
			return;
		int x = 0x2F6B;
		for (int i = 0; i < data.length; i++) {
			int key;
			if (mode == 1) {
				key = 0x5A + 31 * i;
			} else {
				x = x * 1103515245 + 12345;
				key = x >>> 24;
			}
			data[i] ^= (byte)key;
		}
	}
}
