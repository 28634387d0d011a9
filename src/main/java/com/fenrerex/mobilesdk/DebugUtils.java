package com.fenrerex.mobilesdk;

/**
 * Debug output of the SDK.
 */
public class DebugUtils {

	private DebugUtils() {}

	/**
	 * Writes the SDK's debug messages to the Android log.
	 */
	public static class Log {

		private Log() {}

		public static void d(String tag, String msg) {
			android.util.Log.d(tag, msg);
		}

		public static void d(String tag, String msg, Throwable tr) {
			android.util.Log.d(tag, msg, tr);
		}
	}
}
