/*
 * Reads device and network identifiers: the device id, subscriber id and line number, a UUID
 * string derived from ids, and the first non-loopback IP address. Every telephony method shares
 * the static telephonyManager. It is fetched from whichever context first reaches one of them and
 * is reused after that.
 */
package com.quanebex.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

public class PhoneIMEI {
	static TelephonyManager telephonyManager;

	/**
	 * 取得手机IMEI串号
	 * 
	 * @param mContext
	 * @return
	 */
	public static String getIMEI(Context mContext) {

		if (telephonyManager == null) {
			 telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		}

		// Returned exactly as the platform gives it and may be null; no fallback is applied here.
		String id = telephonyManager.getDeviceId();
		return id;
	}

	/**
	 * 取得手机IMSI串号
	 * 
	 * @param mContext
	 * @return
	 */
	public static String getPhoneIMSI(Context mContext) {

		if (telephonyManager == null) {
			 telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		}

		String IMSI = telephonyManager.getSubscriberId();

		return IMSI;
	}

	/**
	 * 取得伪原生串号，如果取不到的话，等于获取到IMEI
	 * 
	 * @param mContext
	 * @return
	 */
	public static String getPhoneIMEI(Context mContext) {

		if (telephonyManager == null) {
			 telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		}

		String tmDevice, androidId, imei = "";
		try {
			// Concatenating with "" turns a null id into the text "null", so the hashCode calls
			// below never meet null.
			tmDevice = "" + telephonyManager.getDeviceId();
			androidId = ""
					+ android.provider.Settings.Secure.getString(
							mContext.getContentResolver(),
							android.provider.Settings.Secure.ANDROID_ID);

			// The android id hash fills the most significant 64 bits, sign-extended from int. The
			// device id hash is shifted into the upper half of the least significant 64 bits,
			// leaving its lower 32 bits zero. The same two inputs always give the same UUID.
			UUID deviceUuid = new UUID(androidId.hashCode(),
					((long) tmDevice.hashCode() << 32));

			imei = deviceUuid.toString();

		} catch (Exception e) {

			// Any exception, such as a missing permission, falls back to getIMEI, which calls
			// getDeviceId again.
			imei = getIMEI(mContext);
		}

		return imei;
	}

	/**
	 * 获取本地ip
	 * 
	 * @return 本地ip
	 */
	public static String GetHostIp() {
		try {

			// Returns the first non-loopback address in enumeration order, IPv4 or IPv6. Returns
			// null when there is none or when any exception occurs.
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {

		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * 获取本机电话号码
	 * 
	 * @param mContext
	 * @return 本机电话号码
	 */
	public static String getPhoneNumber(Context mContext) {

		if (telephonyManager == null) {
			 telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		}
		String phoneNumber = telephonyManager.getLine1Number();
		// Null and empty numbers both come back as "", so callers never receive null.
		if (TextUtils.isEmpty(phoneNumber)) {
			phoneNumber = "";
		}
		return phoneNumber;
	}
}
