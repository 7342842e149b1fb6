package tw.com.ralvotra.utility;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * Read-only random access to a book file; seek, read and close come from RandomAccessFile.
 */
public class SyInputStream extends RandomAccessFile {
	public String mFileName;

	public SyInputStream(String fileName) throws FileNotFoundException {
		super(fileName, "r");
		mFileName = fileName;
	}
}
