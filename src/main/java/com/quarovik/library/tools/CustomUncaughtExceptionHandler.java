/*
 * Uncaught-exception handler that appends a timestamped stack trace to error.log in the stories
 * directory, then forwards the exception to the default handler that existed when it was
 * constructed.
 */
package com.quarovik.library.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomUncaughtExceptionHandler implements
		Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultUEH;

	public CustomUncaughtExceptionHandler() {
		// The previous default is read once here, so a default installed later is not picked up.
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {

		File storiesDir = FileTools.getStoriesDir();

		SimpleDateFormat sdfdate = new SimpleDateFormat("dd/MM/yyyy-hh:mm:ss");
		String currentTimeStamp = sdfdate.format(new Date()) + ">";

		FileOutputStream fos;

		try {
			fos = new FileOutputStream(new File(storiesDir, "error.log"),
					true);
			PrintWriter pw = new PrintWriter(fos);
			pw.append(currentTimeStamp);
			e.printStackTrace(pw);
			pw.close();
			fos.close();
		} catch (Exception ioe) {
			System.out.println("CustomUncaughtExceptionHandler: "
					+ ioe.getLocalizedMessage());
		}

		if (defaultUEH != null)
			defaultUEH.uncaughtException(t, e);
	}
}
