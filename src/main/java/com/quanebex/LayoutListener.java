package com.quanebex;

import android.view.ViewTreeObserver;

/**
 * 标题栏第一次布局完成后，把标题栏和底部菜单的高度交给看课程页，由它计算分类按钮的高度并把广告位交给侧滑菜单。
 */
public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	private NewMainActivity activity;

	public LayoutListener(NewMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onGlobalLayout() {
		// The class page's views exist only once the pager has added it; until then wait for the
		// next layout pass.
		if (activity.firstLayout && activity.classFragment.getView() != null) {
			// The flag is cleared and the listener removed together, so setupViewPager runs only
			// once, even with more layout passes queued.
			activity.firstLayout = false;
			activity.titleLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			activity.classFragment.setupViewPager(activity.titleLayout.getHeight(), activity.bottomLayout.getHeight());
		}
	}
}
