package tw.com.ralvotra.utility;

public class Util {
	/**
	 * Replaces every occurrence of from in builder, left to right; replaced text is not searched
	 * again.
	 */
	public static void replaceAll(StringBuilder builder, String from, String to) {
		int index = builder.indexOf(from);
		while (index >= 0) {
			builder.replace(index, index + from.length(), to);
			index = builder.indexOf(from, index + to.length());
		}
	}
}
