/*
 * Holds app-wide constants (storage paths, server base URL, preference name, request and result
 * codes) and static helpers. createList and createHttpList build the same nine device and
 * signature parameters for each request. They sign a whole-seconds timestamp by taking md5 of a
 * fixed salt plus that timestamp. XUtilsTools adds createHttpList's result in front of the
 * caller's values on every call. The other helpers format the current time, split comma lists and
 * look up an installed package.
 */
package com.quanebex.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Const {
	
	public static final boolean IS_DEBUG = false;
	public static final String DEBUG_TAG = "MY_TAG";
	
	public static final String DB_NAME = "quanebex";
	
	public static final String HEAD_FILE = "/mnt/sdcard/quanebex/.head";
	
	public static final String FILE_DOWNLOAD = "/mnt/sdcard/quanebex/download/";
	
	public static final int ITEM_SIZE = 10;
	
	/**
	 * Resolved once, when the class loads, from whatever external storage directory the system
	 * reports at that moment.
	 */
	public static final File SD_FILE = new File(Environment.getExternalStorageDirectory(),"quanebex");
	
	public static final String IMG_BASE_URL = "http://www.app-server.example/";
	
	public static final String SP_LABEL = "quanebex_sp";
	
	public static final int SP_MODEL = Context.MODE_PRIVATE;

	public static final int EVENT_RESULTCODE = 0X0A;
	public static final int MINE_RESULTCODE = 0X14;
	public static final String INTENT_LATITUDE = "latitude";
	public static final String INTENT_LONGITUDE = "longitude";
	public static final int DEFINITE_EVENT_RESULT = 0X1E;
	public static final int DEFINITE_SHCOOL_RESULT = 0X28;
	public static final int DEFINITE_TEACHER_RESULT = 0X32;
	
	// 地图类型
	public static final int MAP_GAODE = 0X16;
	public static final int MAP_BAIDU = 0X17;
	
	public static final int ROUTE_BUS = 0X01;
	public static final int ROUTE_DRIVE = 0X02;
	public static final int ROUTE_WALK = 0X03;
	
	public static final int POP_CLASS = 0X0A;
	public static final int POP_TEACHER = 0X14;
	public static final int POP_SCHOOL = 0X1E;
	
	/**
	 * Returns a new mutable list of nine pairs in a fixed order: model, OS release prefixed with
	 * "android", the device id from PhoneIMEI.getIMEI, app type, app name, installed versionName,
	 * the seconds timestamp and its signature. Throws NameNotFoundException if the package manager
	 * can't find this app's own package.
	 */
	public static final ArrayList<BasicNameValuePair> createList(Context context) throws PackageManager.NameNotFoundException {
		ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		String mtype = android.os.Build.MODEL; // 型号
		// The pattern matches every run of whitespace, so a model such as "Pixel 7" is sent as
		// "Pixel7".
		mtype = mtype.replaceAll( "\\s*", ""); // 去除空格
		list.add(new BasicNameValuePair("phonemodel", mtype));
		list.add(new BasicNameValuePair("phonesystem", "android"+android.os.Build.VERSION.RELEASE));
		list.add(new BasicNameValuePair("phoneid", PhoneIMEI.getIMEI(context)));
		list.add(new BasicNameValuePair("apptype", "android"));
		list.add(new BasicNameValuePair("appname", "quanebex"));
		String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		list.add(new BasicNameValuePair("appver", version));
		// Whole seconds since the epoch: integer division drops the milliseconds, so 12345678 ms
		// becomes "12345".
		String appTime =String.valueOf(System.currentTimeMillis()/1000);
		String encrypt_str = "YOUR_SIGN_SALT";
		// The salt goes in front of the same timestamp that is sent as apptime, so a receiver can
		// recompute strmd5 from the two. Both values come from one clock reading.
		String strMd5 =md5(encrypt_str + appTime);
		list.add(new BasicNameValuePair("apptime", appTime));
		list.add(new BasicNameValuePair("strmd5",strMd5));
		return list;
	}
	
	/**
	 * Builds exactly the same parameters as createList but typed as List<NameValuePair>.
	 * XUtilsTools appends caller parameters to this list and hands it to the HTTP layer.
	 */
	public static final List<NameValuePair> createHttpList(Context context) throws PackageManager.NameNotFoundException {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		String mtype = android.os.Build.MODEL; // 型号
		mtype = mtype.replaceAll( "\\s*", ""); // 去除空格
		list.add(new BasicNameValuePair("phonemodel", mtype));
		list.add(new BasicNameValuePair("phonesystem", "android"+android.os.Build.VERSION.RELEASE));
		list.add(new BasicNameValuePair("phoneid", PhoneIMEI.getIMEI(context)));
		list.add(new BasicNameValuePair("apptype", "android"));
		list.add(new BasicNameValuePair("appname", "quanebex"));
		String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		list.add(new BasicNameValuePair("appver", version));
		String appTime =String.valueOf(System.currentTimeMillis()/1000);
		String encrypt_str = "YOUR_SIGN_SALT";
		String strMd5 =md5(encrypt_str + appTime);
		list.add(new BasicNameValuePair("apptime", appTime));
		list.add(new BasicNameValuePair("strmd5",strMd5));
		return list;
	}
	
	
	/**
	 * Returns the MD5 of the UTF-8 bytes of input as 32 lowercase hex characters; a null input
	 * throws NullPointerException at getBytes.
	 */
	public static String md5(String input) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            // Both checked exceptions are rethrown unchecked, so callers need no try block.
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // toHexString drops leading zeros, so the byte 0x0A alone would give "a"; the padding
            // makes it "0a" and keeps every byte at two characters. Masking with 0xFF turns a
            // negative byte such as -1 into 255, giving "ff" instead of "ffffffff".
            if ((b & 0xFF) < 0x10) hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }
	
    /**
     * String.split drops trailing empty pieces, so "a,b,," gives two elements, while "" gives one
     * empty string.
     */
    public static String[] sqlitStr(String str){
		//分割
		return str.split(",");
	}
    
    /**
     * Formats the moment of the call in the default locale, with a new SimpleDateFormat each time,
     * so no formatter is shared between threads.
     */
    public static String getCurrentTime(String pattern) {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
		return sdf.format(date);
	}
	
	public static String getCurrentTime() {
		// The default pattern has two spaces between the date and the time.
		return getCurrentTime("yyyy-MM-dd  HH:mm:ss");
	}
	
	/**
	 * Returns the package's ApplicationInfo, or null in two cases: the name is null or empty, in
	 * which case no lookup is made, or the lookup throws NameNotFoundException.
	 * GET_UNINSTALLED_PACKAGES lets the lookup also see packages that were removed but kept their
	 * data.
	 */
	public static ApplicationInfo checkAPP(Context context,String pack_name) {
		ApplicationInfo applicationInfo = null;
		if (pack_name != null && !"".equals(pack_name)) {
			try {
				applicationInfo = context.getPackageManager()
						.getApplicationInfo(pack_name,
								PackageManager.GET_UNINSTALLED_PACKAGES);
			} catch (PackageManager.NameNotFoundException e) {
				applicationInfo = null;
			}
		}
		return applicationInfo;
	} 
	
}
