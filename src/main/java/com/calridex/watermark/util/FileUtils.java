package com.calridex.watermark.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;

public class FileUtils
{
	/**
	 * The names of the sub-folders of path that pass filter (null: all). sortOrder 1 sorts them by
	 * name from A to Z, -1 from Z to A, and 0 keeps the order the file system gives. Returns null
	 * when the folder can't be read.
	 */
	public static ArrayList<String> getDirectoryNames (String path, FileFilter filter, int sortOrder)
	{
		File[] files = (path != null) ? new File (path).listFiles () : null;
		if (files == null)
			return null;

		ArrayList<String> names = new ArrayList<String> ();
		for (File file : files)
		{
			if (file.isDirectory () && (filter == null || filter.accept (file)))
				names.add (file.getName ());
		}

		if (sortOrder != 0)
		{
			Collections.sort (names, String.CASE_INSENSITIVE_ORDER);
			if (sortOrder < 0)
				Collections.reverse (names);
		}
		return names;
	}
}
