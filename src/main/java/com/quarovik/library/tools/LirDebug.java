/*
 * Static logging facade that forwards each call to an injected IDebug; until setDebugger is
 * called, or after it is given null, every log call is silently dropped.
 */
package com.quarovik.library.tools;

public class LirDebug {

	public interface IDebug {

		void log(String tag, String message);

		void log(String tag, String className, String message);

		void log(String tag, String className, Exception e);

	}

	/**
	 * Shared by all callers and replaced wholesale by setDebugger.
	 */
	private static IDebug debug;

	public static void setDebugger(IDebug logger) {
		debug = logger;
	}

	public static void log(String tag, String message) {
		if (debug == null)
			return;
		debug.log(tag, message);
	}

	public static void log(String tag, String className, Exception e) {
		if (debug == null)
			return;
		debug.log(tag, className, e);
	}

	public static void log(String tag, String className, String message) {
		if (debug == null)
			return;
		debug.log(tag, className, message);
	}

}
