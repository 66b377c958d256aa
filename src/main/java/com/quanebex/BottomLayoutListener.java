package com.quanebex;

import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

/**
 * 底部菜单第一次布局完成后，把“活动”tab上的新活动提示图标放到该tab中线的右边。
 */
public class BottomLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	private NewMainActivity activity;

	public BottomLayoutListener(NewMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onGlobalLayout() {
		// Removed first because setLayoutParams below requests another layout, which would
		// otherwise run this listener again.
		activity.bottomLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		// Four equal tabs: the tip sits one tip width right of the middle of the second tab.
		activity.tipLayoutParams = (RelativeLayout.LayoutParams) activity.menuTwoTipImage.getLayoutParams();
		// Example: a bar 1080 wide and a tip 20 wide give 1080/8 + 20/2 = 135 + 10 = 145.
		activity.tipLayoutParams.leftMargin = activity.bottomLayout.getWidth() / 8 + activity.menuTwoTipImage.getWidth() / 2;
		activity.menuTwoTipImage.setLayoutParams(activity.tipLayoutParams);
	}
}
