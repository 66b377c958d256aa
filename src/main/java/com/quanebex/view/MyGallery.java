/*
 * Gallery that halves horizontal fling speed; construction and measuring pass straight to Gallery.
 */
package com.quanebex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class MyGallery extends Gallery {

	public MyGallery(Context context) {
		super(context);
	}

	public MyGallery(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
	}

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// -------------------------------生命周期--------------------------------------
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	// 横向滑动速度减半
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Halving velocityX, e.g. 3000 to 1500 px/s, shortens how far a fling travels; velocityY
		// passes through unchanged.
		return super.onFling(e1, e2, velocityX / 2, velocityY);
	}
}
