/*
 * Ends the footer's loading state after a failed load-more. It touches views, so it must run on
 * the UI thread.
 */
package com.quanebex.view;

import com.quanebex.utils.Const;

/**
 * 加载更多失败后结束列表底部的加载状态；结果条数按满页计，可以再次上拉加载。
 */
public class FinishLoadRunnable implements Runnable {
	private EventBeanFragment fragment;

	public FinishLoadRunnable(EventBeanFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.listView.onLoadComplete();
		fragment.listView.setResultSize(Const.ITEM_SIZE);
	}
}
