package com.quanebex.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.quanebex.BannerWebActivity;
import com.quanebex.bean.ViewPagerBean;

import java.util.List;

/**
 * Banner pager. beginRun()/stopRun() start and stop the carousel, which moves one page every
 * few seconds. With click enabled, a tap on a page whose ad has a web address opens it in
 * BannerWebActivity; other ads do nothing on a tap.
 */
public class MyViewPager extends ViewPager {
	private static final long RUN_TIME = 3000;// 轮播间隔

	private boolean click_enable;
	private List<ViewPagerBean> lists;
	private Handler handler = new Handler();
	private float down_x;
	private float down_y;
	private int touchSlop;

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// The index grows without wrapping; onPageClick takes it modulo the list size, so a
			// large index still maps to an ad.
			setCurrentItem(getCurrentItem() + 1);
			// Reposts itself, so the carousel keeps stepping until stopRun removes it.
			handler.postDelayed(this, RUN_TIME);
		}
	};

	public MyViewPager(Context context) {
		super(context);
		// The platform touch slop, scaled to the display; a movement smaller than this counts as a
		// tap.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setClick_enable(boolean click_enable) {
		this.click_enable = click_enable;
	}

	public void setLists(List<ViewPagerBean> lists) {
		this.lists = lists;
	}

	/**
	 * 开始轮播. Any pending step is removed first, so calling it twice does not double the speed.
	 */
	public void beginRun() {
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, RUN_TIME);
	}

	// 停止轮播
	public void stopRun() {
		handler.removeCallbacks(runnable);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			down_x = ev.getX();
			down_y = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			// A down and up within the touch slop is a tap on the current page.
			if (Math.abs(ev.getX() - down_x) < touchSlop
					&& Math.abs(ev.getY() - down_y) < touchSlop) {
				onPageClick();
			}
			break;
		}
		// The tap check only watches; the event is still passed on, so swipes keep working.
		return super.dispatchTouchEvent(ev);
	}

	private void onPageClick() {
		if (!click_enable || lists == null || lists.size() == 0) {
			return;
		}
		ViewPagerBean bean = lists.get(getCurrentItem() % lists.size());
		String url = bean.getWap_url();
		// An empty string and the literal text "null" both count as no address.
		if (url != null && !"".equals(url) && !"null".equals(url)) {
			Intent intent = new Intent(getContext(), BannerWebActivity.class);
			intent.putExtra("url", url);
			getContext().startActivity(intent);
		}
	}
}
