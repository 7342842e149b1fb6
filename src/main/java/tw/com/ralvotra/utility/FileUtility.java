/*
 * Static helpers that find or create the app's external "content" folder, test for and delete
 * files and folders, and split slash-separated path strings into folder, base name and extension.
 */
package tw.com.ralvotra.utility;

import android.content.Context;

import java.io.File;

public class FileUtility 
{
	/**
	 * Builds a "content" folder under the app-specific external files directory and returns its
	 * path, or null when context is null or no such directory exists afterwards.
	 */
	public static String getExternalStoragePath(Context context) 
	{
		File contentDir;
		String contentPath = null;
		if(null != context)
		{
			contentDir = new File(context.getExternalFilesDir(null), "content");
			contentPath = contentDir.getPath();
			// The result of mkdir is ignored on purpose: a folder that already exists makes it
			// return false, so the check below decides success.
			new File(contentPath).mkdir();
			File path = new File(contentPath);
			if (!path.exists() || !path.isDirectory())
				contentPath = null;
		}
		return contentPath;
	}
	
	/**
	 * Check if key file exist or not
	 */
	public static boolean isFileExist(String fullFilename)
	{
		File file = new File(fullFilename);
		return file.exists();
	}
	
	/**
	 * Check if key folder exist or not
	 */
	public static boolean isDirectoryExist(String dirPath)
	{
		// This is the same test as isFileExist, so a plain file at dirPath also gives true.
		return isFileExist(dirPath);
	}
	/**
	 * Children are deleted depth-first because File.delete only removes an empty directory; a path
	 * that is not a directory is left as it is.
	 */
	public static void deleteDirectory(String dirPath)
	{
		File oldDir = new File(dirPath);
		if (oldDir.isDirectory()){
			String[] childNames = oldDir.list();
			for (int i = 0; i < childNames.length; i++)
			{
				File child = new File(oldDir  , childNames[i]);
				if (child.isDirectory())
					deleteDirectory(child.getAbsolutePath());
				else
					child.delete();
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
		// With no dot, lastIndexOf gives -1 and the whole string comes back; "a/b.txt" gives
		// "txt".
		int dotPos = filename.lastIndexOf(".");
		return filename.substring(dotPos+1);		
	}

	/**
	 * For "dir/book.epub" the slash is at 3 and the dot at 8, so it returns "book"; a dot is
	 * needed after the last slash.
	 */
	public static String getPureFilename(String filename)
	{
		int dotPos = filename.lastIndexOf(".");
		int pathPos = filename.lastIndexOf("/");
		return filename.substring(pathPos+1, dotPos);		
	}
	
	public static String getPath(String filename)
	{
		// "a/b/c.txt" gives "a/b"; the string needs at least one slash.
		int pathPos = filename.lastIndexOf("/");
		return filename.substring(0, pathPos);	
	}

	
}
