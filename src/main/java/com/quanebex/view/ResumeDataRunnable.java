/*
 * Each run calls onRefresh only while eventBeans is still null, so once events have loaded, later
 * runs leave them as they are.
 */
package com.quanebex.view;

/**
 * 活动页的首次加载：还没有数据时从第一页请求（与下拉刷新相同）。
 */
public class ResumeDataRunnable implements Runnable {
	private EventBeanFragment fragment;

	public ResumeDataRunnable(EventBeanFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		if (fragment.eventBeans == null) {
			fragment.onRefresh();
		}
	}
}
