/*
 * Stand-in for Umeng's MobclickAgent (usage analytics sent to a remote service): the page and
 * session hooks the app calls, as no-ops.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	private MobclickAgent() {
	}

	public static void onPageStart(String pageName) {
	}

	public static void onPageEnd(String pageName) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
