/*
 * When the school image has loaded, calls initShare with the school name and address as content,
 * the name as title, the bitmap and type 1. A failed load does nothing.
 */
package com.quanebex;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

/**
 * 机构分享：图片加载完成后以“机构名：地址”分享；加载失败不分享。
 */
public class ShareImageCallback extends BitmapLoadCallBack<View> {
	private NewSchoolDefiniteActivity activity;

	public ShareImageCallback(NewSchoolDefiniteActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onLoadCompleted(View container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
			BitmapLoadFrom from) {
		// schoolName "A" and address "B Road" give the content "A：B Road". Both are read at
		// completion time.
		activity.initShare(activity.schoolName + "：" + activity.address, activity.schoolName, bitmap, 1);
	}

	@Override
	public void onLoadFailed(View container, String uri, Drawable drawable) {
	}
}
