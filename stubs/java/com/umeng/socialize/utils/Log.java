/*
 * Stand-in for Umeng social's Log: e(tag, msg) writes to android.util.Log.
 */
package com.umeng.socialize.utils;

public class Log {

	private Log() {
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
