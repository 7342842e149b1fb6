package tw.com.ralvotra.utility;

/**
 * Base of the book classes: the encode mode of the book's leaf bytes and the calls to read it.
 */
public abstract class RenberioData {
	int mEncMode;

	public RenberioData(int encMode) {
		mEncMode = encMode;
	}

	public abstract SyItem getData(String id, int mode, SyInputStream is) throws RenberioException;

	public abstract SyItem getData(String id, int mode) throws RenberioException;

	/** The base keeps nothing of the file; subclasses read it. */
	public boolean load(String file, long pos, int size) {
		return true;
	}

	public abstract boolean load(SyInputStream is, long pos, int size);
}
