/*
 * Shows orders handed in through setOrders before the view is built, one page of Const.ITEM_SIZE
 * at a time. setupAdapter shows the first page, or the whole list if it is shorter, and each
 * onLoad from the AutoListView appends the next page from orders to shownOrders. The type given at
 * construction is passed to the adapter and also picks the detail activity that an item click
 * opens. Pull-to-refresh fetches nothing and only closes itself after a short delay.
 */
package com.quanebex.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.RelativeLayout;

import com.quanebex.PaymentOrDetailActivity;
import com.quanebex.R;
import com.quanebex.ToCommentOrderDetailActivity;
import com.quanebex.UnfinishedOrderDetailActivity;
import com.quanebex.UseOrderDetailActivity;
import com.quanebex.adapter.OrderListAdapter;
import com.quanebex.bean.Order;
import com.quanebex.utils.Const;

import java.util.ArrayList;
import java.util.List;

public class OrderListFragment extends BaseNetFragment implements
		AutoListView.OnLoadListener, AutoListView.LoadListener {

	AutoListView listView;

	List<Order> orders;

	List<Order> shownOrders;

	OrderListAdapter adapter;

	/**
	 * Number of orders the last loadMore appended, reported to the list after each load.
	 */
	int addedCount;

	/**
	 * Order category; it is also stored in the arguments so that it survives recreation.
	 */
	int type;

	/**
	 * The framework recreates the fragment with this constructor; type comes back from the
	 * arguments in onCreate.
	 */
	public OrderListFragment() {
	}

	public OrderListFragment(int type) {
		this.type = type;
		Bundle args = new Bundle();
		args.putInt("type", type);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			type = getArguments().getInt("type");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RelativeLayout mainView = (RelativeLayout) inflater.inflate(
				R.layout.new_search_result_school, null);
		listView = (AutoListView) mainView
				.findViewById(R.id.new_search_result_school_listview);
		listView.setOnRefreshListener(this);
		listView.setOnLoadListener(this);
		return mainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// If setOrders was never called, no adapter is attached and item clicks are not wired.
		if (orders != null) {
			setupAdapter();
			setupItemClick();
		}

	}

	private void setupItemClick() {
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Order order = (Order) parent.getItemAtPosition(position);
				// Types 0, 1 and 2 each open their own detail screen, and every other value opens
				// the comment detail screen; each screen gets the order id.
				switch (type) {
				case 0:
					startActivity(new Intent(getActivity(),
							UnfinishedOrderDetailActivity.class).putExtra(
							"order_id", order.getOrder_id()));
					break;
				case 1:
					startActivity(new Intent(getActivity(),
							PaymentOrDetailActivity.class).putExtra("order_id",
							order.getOrder_id()));
					break;
				case 2:
					startActivity(new Intent(getActivity(),
							UseOrderDetailActivity.class).putExtra("order_id",
							order.getOrder_id()));
					break;
				default:
					startActivity(new Intent(getActivity(),
							ToCommentOrderDetailActivity.class).putExtra(
							"order_id", order.getOrder_id()));
					break;
				}

			}
		});
	}

	/**
	 * Copies up to count more orders and stops at the end of orders; for example, with 25 orders,
	 * 20 shown and count 10, targetSize is 30 but the loop stops at index 25, so addedCount is 5.
	 */
	private void loadMore(int count) {
		addedCount = 0;
		int targetSize = count + shownOrders.size();
		for (int i = shownOrders.size(); i < targetSize && i < orders.size(); i++) {
			addedCount++;
			shownOrders.add(orders.get(i));
		}
	}

	private void setupAdapter() {
		// With at least a full page, the adapter gets the separate shownOrders list that loadMore
		// grows; with fewer orders it gets orders itself and shownOrders stays null.
		if (orders.size() >= Const.ITEM_SIZE) {
			shownOrders = new ArrayList<Order>();
			for (int i = 0; i < Const.ITEM_SIZE; i++) {
				shownOrders.add(orders.get(i));
			}
			adapter = new OrderListAdapter(getActivity(), shownOrders, type);
			listView.setAdapter(adapter);
			listView.setResultSize(shownOrders.size());
		} else {
			adapter = new OrderListAdapter(getActivity(), orders, type);
			listView.setAdapter(adapter);
			listView.setResultSize(orders.size());
		}
	}

	// 加载更多
	@Override
	public void onLoad() {
		loadMore(Const.ITEM_SIZE);
		adapter.refresh(shownOrders);
		listView.setResultSize(addedCount);
		listView.onLoadComplete();
	}

	public void setOrders(List<Order> orders) {
		this.orders = orders;
	}

	@Override
	public void onRefreshStart() {
		// No data is fetched; the refresh indicator is closed 100 ms later.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				finishRefresh();
			}
		}, 100);
	}

	@Override
	public void finishRefresh() {
		listView.onRefreshComplete();
	}
}
