/*
 * Stand-in for xUtils' BitmapLoadFrom: where BitmapUtils found the bitmap it hands to
 * BitmapLoadCallBack.onLoadCompleted.
 */
package com.lidroid.xutils.bitmap.callback;

public enum BitmapLoadFrom {
	MEMORY_CACHE, URI
}
