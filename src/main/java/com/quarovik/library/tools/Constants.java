/*
 * Holds shared static settings: the application type, a log tag and a location accuracy value.
 */
package com.quarovik.library.tools;

public class Constants {

	public enum ApplicationType {
		App, Demo
	}

	public static final ApplicationType AppType = ApplicationType.App;

	public static final String TAG = "LIR";
	public static final float LocationAccuracy = 30.f;
}
