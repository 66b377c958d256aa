/*
 * Stand-in for the SlidingMenu library: a FrameLayout holding the content and up to two menus
 * (the primary menu on the left, or on the right in RIGHT mode; the secondary menu on the right).
 * No dragging: showMenu()/showSecondaryMenu() make that menu visible beside the content, which
 * slides aside leaving a strip of BEHIND_OFFSET_DP dp; a tap on that strip or showContent()
 * hides the menus again. OnOpenedListener.onOpened() follows each opening,
 * OnCloseListener.onClose() each closing. Hidden menus stay in the view tree (GONE), so
 * findViewById finds their ids.
 * attachToActivity moves the activity's views inside: it puts the menu in the content frame
 * (android.R.id.content) with the views already there as its content, and views that
 * setContentView puts there later become its content too, so it may come before or after
 * setContentView. setViewPager/setViewPagerFouce only keep the pager and
 * the flag: with no swiping there are no pager swipes to tell apart.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int SLIDING_CONTENT = 1;

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	public static final int BEHIND_OFFSET_DP = 60;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private final FrameLayout contentFrame;
	private final FrameLayout menuFrame;
	private final FrameLayout secondaryMenuFrame;
	private int mode = LEFT;
	private View shownMenu;
	private OnOpenedListener openedListener;
	private OnCloseListener closeListener;
	private ViewPager viewPager;
	private boolean viewPagerFocus;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		menuFrame = new FrameLayout(context);
		secondaryMenuFrame = new FrameLayout(context);
		contentFrame = new FrameLayout(context);
		menuFrame.setVisibility(GONE);
		secondaryMenuFrame.setVisibility(GONE);
		addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(secondaryMenuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		placeMenus();
	}

	public void attachToActivity(Activity activity, int slideStyle) {
		final ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		contentFrame.removeAllViews();
		while (contentParent.getChildCount() > 0) {
			View child = contentParent.getChildAt(0);
			contentParent.removeView(child);
			contentFrame.addView(child, child.getLayoutParams());
		}
		contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// setContentView empties the content frame (this goes with it) and adds the new views:
		// those move into the content of this menu, which goes back in.
		contentParent.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				if (child == SlidingMenu.this) {
					return;
				}
				contentParent.removeView(child);
				contentFrame.addView(child, child.getLayoutParams());
				if (getParent() == null) {
					contentParent.addView(SlidingMenu.this,
							new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
				if (child == SlidingMenu.this) {
					contentFrame.removeAllViews();
				}
			}
		});
	}

	public void setMode(int mode) {
		this.mode = mode;
		placeMenus();
	}

	public void setMenu(int res) {
		setMenu(LayoutInflater.from(getContext()).inflate(res, menuFrame, false));
	}

	public void setMenu(View view) {
		menuFrame.removeAllViews();
		menuFrame.addView(view);
	}

	public void setSecondaryMenu(int res) {
		setSecondaryMenu(LayoutInflater.from(getContext()).inflate(res, secondaryMenuFrame, false));
	}

	public void setSecondaryMenu(View view) {
		secondaryMenuFrame.removeAllViews();
		secondaryMenuFrame.addView(view);
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		openedListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
	}

	public void setViewPagerFouce(boolean focus) {
		this.viewPagerFocus = focus;
	}

	public void showMenu() {
		show(menuFrame);
	}

	public void showSecondaryMenu() {
		show(secondaryMenuFrame);
	}

	public void showContent() {
		if (shownMenu == null) {
			return;
		}
		shownMenu.setVisibility(GONE);
		shownMenu = null;
		contentFrame.setTranslationX(0);
		if (closeListener != null) {
			closeListener.onClose();
		}
	}

	private void show(FrameLayout menu) {
		if (shownMenu == menu) {
			return;
		}
		if (shownMenu != null) {
			shownMenu.setVisibility(GONE);
		}
		shownMenu = menu;
		menu.setVisibility(VISIBLE);
		slideContent();
		if (openedListener != null) {
			openedListener.onOpened();
		}
	}

	/** The primary menu sits left (right in RIGHT mode), the secondary right; each leaves the strip. */
	private void placeMenus() {
		int offset = Math.round(BEHIND_OFFSET_DP * getResources().getDisplayMetrics().density);
		boolean primaryLeft = mode != RIGHT;
		((LayoutParams) menuFrame.getLayoutParams()).setMargins(primaryLeft ? 0 : offset, 0, primaryLeft ? offset : 0, 0);
		((LayoutParams) secondaryMenuFrame.getLayoutParams()).setMargins(offset, 0, 0, 0);
		menuFrame.requestLayout();
		secondaryMenuFrame.requestLayout();
	}

	private void slideContent() {
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		int offset = Math.round(BEHIND_OFFSET_DP * getResources().getDisplayMetrics().density);
		boolean toRight = shownMenu == menuFrame && mode != RIGHT;
		contentFrame.setTranslationX(toRight ? width - offset : -(width - offset));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (shownMenu != null) {
			slideContent();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (shownMenu != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			float x = ev.getX() - contentFrame.getTranslationX();
			return x >= 0 && x <= contentFrame.getWidth();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (shownMenu != null) {
			if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
				showContent();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
