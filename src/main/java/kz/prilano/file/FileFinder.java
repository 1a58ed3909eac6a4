package kz.prilano.file;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class FileFinder {

	/**
	 * Recursively searches for files named fileName.extension
	 * 
	 * @param startPath - directory to start the search from
	 * @param fileName - name
	 * @param extension - extension file
	 * @return found files
	 */
	public List<File> find(String startPath, String fileName, String extension) throws Exception {
		
		// Blank or whitespace-only arguments are rejected before any disk access.
		if (startPath == null || startPath.trim().equals("")) {
			throw new Exception("You must set start path");
		}
		if (fileName == null || fileName.trim().equals("")) {
			throw new Exception("You must set file name");
		}
		if (extension == null || extension.trim().equals("")) {
			throw new Exception("You must set file extension");
		}
		
		File dir = new File(startPath);
		if (!dir.exists()) {
			throw new Exception("Start path directory is not exist");
		}
		
		List<File> files = new LinkedList<>();
		search(dir, files, fileName, extension);
		
		return files;
		
	}
	
	private void search(File dir, List<File> files, String fileName, String extension) {
		
		File[] children = dir.listFiles();
		// A start path that is a file, or a directory that cannot be read, lists nothing.
		if (children == null) {
			return;
		}
		// Depth-first: each subdirectory is searched when it is met, so results follow the listing
		// order at each level.
		for (File child : children) {
			if (child.isDirectory()) {
				search(child, files, fileName, extension);
			} else {
				// The whole name must match exactly and case-sensitively, so "key" and "p12" match
				// only "key.p12"; ".*" and "bin" match every ".bin" file. Directories are never added.
				if (child.getName().equals(fileName + "." + extension)
						|| (fileName.equals(".*") && child.getName().endsWith("." + extension))) {
					files.add(child);
				}
			}
		}
		
	}

	
	
}
