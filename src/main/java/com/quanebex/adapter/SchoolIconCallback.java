/*
 * Bitmap load callback for the school list. On success it rounds the bitmap's corners through
 * BitmapTools.getRoundedCornerBitmap with 10 and sets it on the constructor's ImageView. A failed
 * load leaves the view unchanged.
 */
package com.quanebex.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.quanebex.utils.BitmapTools;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

/**
 * 机构列表图标：加载完成后切成圆角再显示。
 */
public class SchoolIconCallback extends BitmapLoadCallBack<View> {
	/**
	 * The target view is fixed at construction, so each callback draws into one ImageView, not
	 * into the container argument.
	 */
	private ImageView view;

	public SchoolIconCallback(NewListSchoolAdapter adapter, ImageView view) {
		this.view = view;
	}

	@Override
	public void onLoadCompleted(View container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
			BitmapLoadFrom from) {
		view.setImageBitmap(BitmapTools.getRoundedCornerBitmap(bitmap, 10));
	}

	@Override
	public void onLoadFailed(View container, String uri, Drawable drawable) {
	}
}
