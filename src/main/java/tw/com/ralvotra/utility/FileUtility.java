package tw.com.ralvotra.utility;

import android.content.Context;

import java.io.File;

public class FileUtility 
{
	/**
	 * Returns the "content" folder under the app's external files dir, creating it if needed; null
	 * when context is null or the folder cannot be made.
	 */
	public static String getExternalStoragePath(Context context) 
	{
		File fullFilenameFile;
		String fullFilename = null;
		if(null != context)
		{
			fullFilenameFile = new File(context.getExternalFilesDir(null), "content");
			fullFilename = fullFilenameFile.getPath();
			// The result of mkdir is ignored because it is also false when the folder already
			// exists; the check below decides.
			new File(fullFilename).mkdir();
			File path = new File(fullFilename);
			if (!path.exists() || !path.isDirectory())
				fullFilename = null;
		}
		return fullFilename;
	}
	
	/**
	 * Check if key file exist or not
	 */
	public static boolean isFileExist(String _fullFilename)
	{
		File file = new File(_fullFilename);
		return file.exists();
	}
	
	/**
	 * Check if key folder exist or not
	 */
	public static boolean isDirectoryExist(String dirPath)
	{
		return isFileExist(dirPath);
	}
	/**
	 * Children go first because File.delete fails on a non-empty folder. A path that is not a
	 * directory is left alone.
	 */
	public static void deleteDirectory(String dirPath)
	{
		File oldDir = new File(dirPath);
		if (oldDir.isDirectory()){
			String[] list = oldDir.list();
			for (int i = 0; i < list.length; i++)
			{
				File tmpF = new File(oldDir  , list[i]);
				if (tmpF.isDirectory())
					deleteDirectory(tmpF.getAbsolutePath());
				else
					tmpF.delete();
			}
			oldDir.delete();
		}
	}

	public static boolean deleteFile(String fullFilename)
	{
		File file = new File(fullFilename);
		if (!file.exists())
			return false;
			
		return file.delete();
	}
	
	public static String getExtension(String filename)
	{
		int dotPos = filename.lastIndexOf(".");
		// With no dot, lastIndexOf gives -1 and the whole name is returned.
		return filename.substring(dotPos+1);		
	}

	public static String getPureFilename(String filename)
	{
		int dotPos = filename.lastIndexOf(".");
		int pathPos = filename.lastIndexOf("/");
		// Needs a dot after the last slash, e.g. "dir/b.txt" gives "b".
		return filename.substring(pathPos+1, dotPos);		
	}
	
	public static String getPath(String filename)
	{
		int pathPos = filename.lastIndexOf("/");
		// Needs a slash, e.g. "dir/sub/b.txt" gives "dir/sub".
		return filename.substring(0, pathPos);	
	}

	
}
