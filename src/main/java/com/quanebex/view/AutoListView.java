package com.quanebex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanebex.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ListView with a pull-to-refresh header (layout pull_to_refresh_header) as row 0 and a
 * load-more footer (layout listview_footer), so item positions are offset by one. Pulling the
 * header down past its height and releasing calls OnRefreshListener.onRefresh(); scrolling to the
 * end, or tapping the footer, calls OnLoadListener.onLoad(). The owner answers with
 * onRefreshComplete() / onLoadComplete() and setResultSize(n): n below the page size (10) means
 * everything is loaded (n == 0: no data), otherwise load-more stays on.
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {
	private static final int PAGE_SIZE = 10;// 每页条数
	private static final int RATIO = 2;// 下拉距离与头部移动距离之比

	// 下拉刷新状态
	private static final int NONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	private View header;
	private ImageView arrow;
	private ProgressBar refreshing;
	private TextView tip;
	private TextView lastUpdate;
	private int headerContentHeight;

	private View footer;
	private TextView more;
	private ProgressBar loading;
	private TextView loadFull;
	private TextView noData;

	/**
	 * During a drag the state moves from NONE to PULL and RELEASE, back and forth. Lifting on
	 * RELEASE goes to REFRESHING until onRefreshComplete. Lifting on PULL goes back to NONE.
	 */
	private int state = NONE;
	/**
	 * The drag start point. It is recorded only while row 0, the header, is the first visible row.
	 */
	private boolean isRecorded;
	private float startY;
	private int firstVisibleItem;
	private boolean isLoading;
	private boolean isLoadFull;

	private OnRefreshListener onRefreshListener;
	private OnLoadListener onLoadListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}

	public AutoListView(Context context) {
		super(context);
		initView(context);
	}

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public AutoListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		header = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		arrow = (ImageView) header.findViewById(R.id.arrow);
		refreshing = (ProgressBar) header.findViewById(R.id.loading);
		tip = (TextView) header.findViewById(R.id.tip);
		lastUpdate = (TextView) header.findViewById(R.id.lastUpdate);
		// The header is measured once and hidden above the list by a negative top padding.
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerContentHeight = header.getMeasuredHeight();
		setHeaderTop(-headerContentHeight);

		footer = inflater.inflate(R.layout.listview_footer, this, false);
		more = (TextView) footer.findViewById(R.id.more);
		loading = (ProgressBar) footer.findViewById(R.id.loading);
		loadFull = (TextView) footer.findViewById(R.id.loadFull);
		noData = (TextView) footer.findViewById(R.id.noData);
		// Tapping the footer retries load-more. onLoad ignores the tap while a load is running,
		// once everything is loaded, or when there is no listener.
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLoad();
			}
		});

		// Header and footer are not selectable rows, so a tap on them never reaches the owner's
		// OnItemClickListener.
		addHeaderView(header, null, false);
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	// 开始刷新
	private void onRefresh() {
		state = REFRESHING;
		refreshHeaderView();
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	// 开始加载更多
	private void onLoad() {
		// Guards against a double load from scroll-end plus a footer tap. It stops once
		// setResultSize has reported a short page.
		if (isLoading || isLoadFull || onLoadListener == null) {
			return;
		}
		isLoading = true;
		more.setVisibility(View.GONE);
		loading.setVisibility(View.VISIBLE);
		onLoadListener.onLoad();
	}

	// 刷新结束
	public void onRefreshComplete() {
		// Formatted in the device's default locale and time zone.
		String time = new SimpleDateFormat("MM-dd HH:mm").format(new Date());
		lastUpdate.setText(getContext().getString(R.string.lastUpdateTime, time));
		state = NONE;
		refreshHeaderView();
	}

	// 加载更多结束
	public void onLoadComplete() {
		isLoading = false;
		loading.setVisibility(View.GONE);
		// If setResultSize already marked the list full, the "more" text stays hidden.
		more.setVisibility(isLoadFull ? View.GONE : View.VISIBLE);
	}

	// 第一个可见行的顶部位置，与 getFirstVisiblePosition 一起用来恢复滚动位置
	public int getListViewItemTop() {
		// Child 0 is the first visible row, possibly the header. Before layout, or with no
		// children, this returns 0.
		View first = getChildAt(0);
		return first == null ? 0 : first.getTop();
	}

	/**
	 * Size of the page just delivered: below PAGE_SIZE everything is loaded (0: no data at all);
	 * PAGE_SIZE or more keeps load-more on.
	 */
	public void setResultSize(int resultSize) {
		// For example, 10 rows keep load-more on, 7 rows show loadFull, and 0 rows show noData.
		isLoadFull = resultSize < PAGE_SIZE;
		// This does not clear isLoading. Owners must call onLoadComplete as well, or onLoad stays
		// blocked.
		loading.setVisibility(View.GONE);
		more.setVisibility(isLoadFull ? View.GONE : View.VISIBLE);
		loadFull.setVisibility(isLoadFull && resultSize > 0 ? View.VISIBLE : View.GONE);
		noData.setVisibility(resultSize == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Scrolled to the end: the footer is the last visible row.
		if (scrollState == SCROLL_STATE_IDLE
				&& getLastVisiblePosition() == getCount() - 1) {
			onLoad();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// If the header is not at the top yet, whenMove records the start once the list
			// reaches the top mid-drag.
			if (firstVisibleItem == 0) {
				isRecorded = true;
				startY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			whenMove(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A pull short of the header height snaps back. A pull past it starts the refresh.
			if (state == PULL) {
				state = NONE;
				refreshHeaderView();
			} else if (state == RELEASE) {
				onRefresh();
			}
			isRecorded = false;
			break;
		}
		// The event always goes on to ListView, so normal scrolling continues during a pull.
		return super.onTouchEvent(ev);
	}

	// 下拉过程中根据距离切换“下拉刷新”/“松开刷新”
	private void whenMove(MotionEvent ev) {
		// No new pull is taken while refreshing. The header stays fully shown until
		// onRefreshComplete.
		if (state == REFRESHING) {
			return;
		}
		if (!isRecorded && firstVisibleItem == 0) {
			isRecorded = true;
			startY = ev.getY();
		}
		if (!isRecorded) {
			return;
		}
		// The finger distance is halved. With a 120 px header, a 240 px drag reaches RELEASE. A
		// 100 px drag gives a header top of 50 - 120 = -70.
		int space = (int) (ev.getY() - startY) / RATIO;
		// Dragging back above the start point hides the header again.
		if (space <= 0) {
			if (state != NONE) {
				state = NONE;
				refreshHeaderView();
			}
			return;
		}
		state = space >= headerContentHeight ? RELEASE : PULL;
		refreshHeaderView();
		// Past the header's height, the extra pull becomes empty space above the header.
		setHeaderTop(space - headerContentHeight);
	}

	private void refreshHeaderView() {
		switch (state) {
		case NONE:
			setHeaderTop(-headerContentHeight);
			tip.setText(R.string.pull_to_refresh);
			// Restores the arrow and hides the spinner, both of which REFRESHING changed.
			arrow.setRotation(0);
			arrow.setVisibility(View.VISIBLE);
			refreshing.setVisibility(View.GONE);
			break;
		case PULL:
			tip.setText(R.string.pull_to_refresh);
			arrow.setRotation(0);
			break;
		case RELEASE:
			tip.setText(R.string.release_to_refresh);
			arrow.setRotation(180);
			break;
		case REFRESHING:
			// A top padding of 0 shows the whole header while refreshing.
			setHeaderTop(0);
			tip.setText(R.string.refreshing);
			arrow.setVisibility(View.GONE);
			refreshing.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void setHeaderTop(int top) {
		header.setPadding(header.getPaddingLeft(), top, header.getPaddingRight(),
				header.getPaddingBottom());
	}
}
