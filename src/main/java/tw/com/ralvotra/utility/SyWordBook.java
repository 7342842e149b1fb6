package tw.com.ralvotra.utility;

/**
 * The book SydWrapper opens; the caller supplies newItem to make its items.
 */
public abstract class SyWordBook<T> extends SyBook<T> {
	public SyWordBook(int encMode) {
		super(encMode);
	}
}
