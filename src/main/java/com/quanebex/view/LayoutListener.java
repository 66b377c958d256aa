package com.quanebex.view;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * 广告位第一次布局完成后，把屏幕剩下的高度（减去广告位、标题栏、底部菜单和状态栏）平分给三行分类按钮（只增高不压缩）。
 */
public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	private NewMainClassFragment fragment;
	private int titleHeight;
	private int bottomHeight;

	/**
	 * titleHeight and bottomHeight are the heights taken above and below the page (title bar and
	 * bottom menu).
	 */
	public LayoutListener(NewMainClassFragment fragment, int titleHeight, int bottomHeight) {
		this.fragment = fragment;
		this.titleHeight = titleHeight;
		this.bottomHeight = bottomHeight;
	}

	@Override
	public void onGlobalLayout() {
		// Removed first, so the row heights are set only once, even though setLayoutParams
		// triggers another layout.
		fragment.viewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		int remainHeight = fragment.screenHeight - fragment.viewPager.getHeight() - titleHeight - bottomHeight
				- fragment.getStatusBarHeight();
		// For example, 1920 - 400 - 150 - 120 - 75 = 1175 px gives 391 px per row. The 2 px
		// remainder goes unused.
		fragment.itemHeight = remainHeight / 3;
		// Rows only grow to fill the screen; on a short screen they keep their layout heights.
		if (fragment.itemHeight > fragment.itemOne.getHeight()) {
			setHeight(fragment.itemOne);
			setHeight(fragment.itemTwo);
			setHeight(fragment.itemThree);
		}
	}

	private void setHeight(ViewGroup item) {
		ViewGroup.LayoutParams params = item.getLayoutParams();
		params.height = fragment.itemHeight;
		item.setLayoutParams(params);
	}
}
