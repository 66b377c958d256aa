package com.quanebex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that holds a banner pager: it takes over a touch only when the move is more
 * vertical than horizontal, so horizontal swipes reach the pager. It also reports its scroll
 * position to a ScrollListener.
 */
public class MyScrollView extends ScrollView {
	/**
	 * Only checked for null: with no pager set, horizontal moves get no special treatment.
	 */
	private MyViewPager viewPager;
	private ScrollListener scrollListener;
	private float down_x;
	private float down_y;

	public interface ScrollListener {
		void onScrollChanged(int y);
	}

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewPager(MyViewPager viewPager) {
		this.viewPager = viewPager;
	}

	public void setMyScrollViewListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The down point is kept so later moves in the same gesture can be compared with it.
			down_x = ev.getX();
			down_y = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A mostly horizontal move is left to the banner.
			if (viewPager != null
					&& Math.abs(ev.getX() - down_x) > Math.abs(ev.getY() - down_y)) {
				return false;
			}
			break;
		}
		// Other moves, and any move when no pager is set, get the normal ScrollView check, which
		// may start a vertical scroll.
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener != null) {
			// t is the new vertical scroll offset.
			scrollListener.onScrollChanged(t);
		}
	}
}
