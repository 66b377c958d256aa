/*
 * Reacts to the home pager's page changes. Every selection updates the bottom tab highlight. Page
 * 1 hides the new-event tip and stores the latest event id, and page 3 activates the mine
 * fragment.
 */
package com.quanebex;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.quanebex.view.NewMainMineFragment;

/**
 * 首页翻页：高亮对应的底部菜单。进入“活动”页时记下最新的活动id并隐藏提示；进入“我的”页时读取用户信息。
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {
	private NewMainActivity activity;

	public PageChangeListener(NewMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageSelected(int position) {
		activity.updateTabState(position);
		// activityId is saved under "activity_id" only while the tip is showing. commit() writes
		// it synchronously.
		if (position == 1 && activity.menuTwoTipImage.getVisibility() == View.VISIBLE) {
			activity.menuTwoTipImage.setVisibility(View.GONE);
			activity.preferences.edit().putInt("activity_id", activity.activityId).commit();
		} else if (position == 3) {
			// The mine page reads the stored user in onResume once it is active.
			NewMainMineFragment mineFragment = (NewMainMineFragment) activity.fragments.get(3);
			// The fragment is marked active before onResume is called by hand. fragments.get(3)
			// must be a NewMainMineFragment, or the cast throws.
			mineFragment.setActive(true);
			mineFragment.onResume();
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
