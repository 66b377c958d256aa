/*
 * Asks the ConnectivityManager for the active network and reports true only when one exists and is
 * connected.
 */
package com.quanebex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state check used by XUtilsTools.checkNet.
 */
public class NetWorkConnectionUtil {

	/**
	 * 当前是否有可用的网络连接
	 */
	public static boolean connectionNetWork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This is null when there is no default network, which counts as offline.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
