package com.quarovik.library.tools;

public class LirDebug {

	public interface IDebug {

		void log(String string, String string2);

		void log(String string, String string2, String string3);

		void log(String string, String string2, Exception e);

	}

	/**
	 * Static, so one logger serves the whole process; while null, every call is dropped.
	 */
	private static IDebug debug;

	/**
	 * Passing null switches logging off again.
	 */
	public static void setDebugger(IDebug logger) {
		debug = logger;
	}

	public static void log(String string, String string2) {
		if (debug == null)
			return;
		debug.log(string, string2);
	}

	public static void log(String string, String string2, Exception e) {
		if (debug == null)
			return;
		debug.log(string, string2, e);
	}

	public static void log(String string, String string2, String string3) {
		if (debug == null)
			return;
		debug.log(string, string2, string3);
	}

}
