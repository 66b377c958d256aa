/*
 * Pages events handed in through setEvents into an AutoListView, Const.ITEM_SIZE at a time. The
 * first page, or the whole list when shorter, is attached in onActivityCreated. Each onLoad
 * appends the next page to shownEvents and notifies the adapter, which holds that same list.
 * Clicking an item opens EventDetailActivity with the event's id, and refresh only closes itself
 * after a short delay.
 */
package com.quanebex.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.RelativeLayout;

import com.quanebex.EventDetailActivity;
import com.quanebex.R;
import com.quanebex.adapter.EventListAdapter;
import com.quanebex.bean.EventBean;
import com.quanebex.utils.Const;

import java.util.ArrayList;
import java.util.List;

public class SearchResultEventFragment extends BaseNetFragment implements
		AutoListView.OnLoadListener, AutoListView.LoadListener {

	AutoListView listView;

	List<EventBean> events;
	
	/**
	 * The part of events on screen; the adapter holds this very list, so growing it and notifying
	 * the adapter is enough to show more.
	 */
	List<EventBean> shownEvents;

	EventListAdapter adapter;

	/**
	 * Number of events the last loadMore appended, reported to the list after each load.
	 */
	int addedCount = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e("MY_TAG", "SearchResultEvent onCreateView");
		RelativeLayout mainView = (RelativeLayout) inflater.inflate(
				R.layout.search_result_event, null);
		listView = (AutoListView) mainView
				.findViewById(R.id.search_result_event_listview);
		listView.setOnRefreshListener(this);
		listView.setOnLoadListener(this);
		return mainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.e("MY_TAG", "SearchResultEvent onActivityCreated");
		// If setEvents was never called, nothing is attached and item clicks are not wired.
		if (events != null) {
			setupAdapter();
			setupItemClick();
		}

	}

	private void setupAdapter() {
		// With fewer than a full page, the adapter gets events directly and shownEvents stays
		// null.
		if (events.size() >= Const.ITEM_SIZE) {
			shownEvents = new ArrayList<EventBean>();
			for (int i = 0; i < Const.ITEM_SIZE; i++) {
				shownEvents.add(events.get(i));
			}
			adapter = new EventListAdapter(getActivity(),
					shownEvents, screenWidth, screenHeight, density);
			listView.setAdapter(adapter);
			listView.setResultSize(shownEvents.size());
		} else {
			adapter = new EventListAdapter(getActivity(),
					events, screenWidth, screenHeight, density);
			listView.setAdapter(adapter);
			listView.setResultSize(events.size());
		}
	}

	/**
	 * Stops at whichever comes first, count more items or the end of events; for example, with 12
	 * events, 10 shown and count 10, the loop ends at index 12 and addedCount is 2.
	 */
	private void loadMore(int count) {
		addedCount = 0;
		int targetSize = count + shownEvents.size();
		for (int i = shownEvents.size(); i < targetSize && i < events.size(); i++) {
			addedCount++;
			shownEvents.add(events.get(i));
		}
	}

	/**
	 * Scrolled to the end: the next ten events. The list asks only after a full first page, so
	 * shownEvents exists.
	 */
	@Override
	public void onLoad() {
		loadMore(Const.ITEM_SIZE);
		adapter.notifyDataSetChanged();
		listView.setResultSize(addedCount);
		listView.onLoadComplete();
	}

	private void setupItemClick() {
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				EventBean event = (EventBean) parent.getItemAtPosition(position);
				
				startActivity(new Intent(getActivity(), EventDetailActivity.class)
					.putExtra("eventId", event.getEventJsonResult().getEventId()));
			}
		});
	}

	public void setEvents(List<EventBean> events) {
		this.events = events;
	}

	@Override
	public void onRefreshStart() {
		// Nothing is reloaded; the refresh indicator is closed 100 ms later.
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
