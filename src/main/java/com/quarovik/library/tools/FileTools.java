/*
 * File helpers rooted at a settable storage path: they create the stories and tmp directories on
 * demand, copy streams into tmp files with sanitized names, and empty the tmp directory. Paths are
 * rebuilt from sdCardPath on every call, so setSdCardPath must run before files are created.
 */
package com.quarovik.library.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileTools {

	public static String sdCardPath = "/sdcard";
	public static final String STORIES_PATH = "/stories";

	public static void setSdCardPath(String path) {
		sdCardPath = path;
	}

	public static File getStoriesDir() {
		File myDir = new File(sdCardPath + STORIES_PATH);

		if (!myDir.exists())
			myDir.mkdirs();

		return myDir;
	}

	public static File getTmpDir() {
		File tempDir = new File(sdCardPath + STORIES_PATH + "/tmp");

		if (!tempDir.exists())
			tempDir.mkdirs();

		// Returns null when mkdirs could not create the directory.
		if (!tempDir.exists())
			return null;

		return tempDir;
	}

	public static String getTmpFileName(String name) {
		// Replaces each character other than ASCII letters, digits and spaces, so "img/a.png"
		// becomes "img_a_png".
		return name.replaceAll("[^A-Za-z0-9 ]", "_");
	}

	public static File getTmpFile(File tmpDir, String txtId) throws IOException {
		tmpDir.mkdirs();

		if (!tmpDir.exists())
			return null;

		// file named after the sanitized id inside the given directory
		return new File(tmpDir.getAbsolutePath(), getTmpFileName(txtId));
	}

	public static int saveToStream(InputStream is, OutputStream os)
			throws IOException {
		byte[] buffer = new byte[1024];
		int read = 0;
		int size = 0;
		// Copies in 1024-byte chunks until read returns -1 and counts the bytes; neither stream is
		// closed here.
		while ((read = is.read(buffer)) != -1) {
			os.write(buffer, 0, read);
			size += read;
		}

		return size;
	}

	public static File saveToTmpFile(InputStream is, File tmpDir, String txtId)
			throws IOException {
		FileOutputStream os = null;
		try {

			File temp = getTmpFile(tmpDir, txtId);
			os = new FileOutputStream(temp);

			int size = saveToStream(is, os);
			os.flush();
			os.close();
			// Clearing os keeps the finally block from closing it twice; an empty stream returns
			// null but leaves the created file in place.
			os = null;

			if (size <= 0) {
				return null;
			}

			return temp;

		} finally {
			try {
				if (os != null)
					os.close();
			} catch (IOException e) {
				System.out.println("FileTools:" + e.getLocalizedMessage());
			}
		}
	}

	public static void clearTmpDir() {
		File tmpDir = FileTools.getTmpDir();
		if (tmpDir != null && tmpDir.exists()) {
			for (File child : tmpDir.listFiles()) {
				child.delete();
			}
			// File.delete removes a directory only when it is empty.
			tmpDir.delete();

		}
	}

}
