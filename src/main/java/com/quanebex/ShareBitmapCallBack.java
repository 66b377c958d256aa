/*
 * Once the event image has loaded, calls initShare with the event text, eventName as title, the
 * bitmap and type 2. A failed load shares nothing.
 */
package com.quanebex;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

/**
 * 活动分享：图片加载完成后以“【活动名】”加分享语分享；加载失败不分享。
 */
public class ShareBitmapCallBack extends BitmapLoadCallBack<View> {
	private NewEventDefiniteActivity activity;

	public ShareBitmapCallBack(NewEventDefiniteActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onLoadCompleted(View container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
			BitmapLoadFrom from) {
		String str = activity.getResources().getString(R.string.share_content_event);
		// eventName "Art Day" gives "【Art Day】" followed by the share_content_event text. The
		// fields are read when loading completes, not when it starts.
		activity.initShare("【" + activity.eventName + "】" + str, activity.eventName, bitmap, 2);
	}

	@Override
	public void onLoadFailed(View container, String uri, Drawable drawable) {
	}
}
