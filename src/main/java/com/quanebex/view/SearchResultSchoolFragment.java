/*
 * Pages schools handed in through setSchools into an AutoListView, Const.ITEM_SIZE at a time.
 * onActivityCreated attaches the first page, or the whole list when shorter. Each onLoad appends
 * the next page to shownSchools, which the adapter shares, and then notifies it. Clicking an item
 * opens ShopDetailActivity with the school's shop id, and refresh only closes itself after a short
 * delay.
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

import com.quanebex.R;
import com.quanebex.ShopDetailActivity;
import com.quanebex.adapter.NewListSchoolAdapter;
import com.quanebex.bean.School;
import com.quanebex.utils.Const;

import java.util.ArrayList;
import java.util.List;

public class SearchResultSchoolFragment extends BaseNetFragment implements
		AutoListView.OnLoadListener, AutoListView.LoadListener {

	AutoListView listView;

	List<School> schools;

	/**
	 * The part of schools on screen; the adapter holds this same list, so appending to it and
	 * notifying shows the new rows.
	 */
	List<School> shownSchools;

	NewListSchoolAdapter adapter;

	/**
	 * Number of schools the last loadMore appended, reported to the list after each load.
	 */
	int addedCount = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e("MY_TAG", "SearchResultSchool onCreateView");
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
		Log.e("MY_TAG", "SearchResultSchool onActivityCreated");
		// If setSchools was never called, no adapter is attached and clicks are not wired.
		if (schools != null) {
			setupAdapter();
			setupItemClick();
		}

	}

	private void setupAdapter() {
		// With fewer than a full page, the adapter gets schools directly and shownSchools stays
		// null.
		if (schools.size() >= Const.ITEM_SIZE) {
			shownSchools = new ArrayList<School>();
			for (int i = 0; i < Const.ITEM_SIZE; i++) {
				shownSchools.add(schools.get(i));
			}
			adapter = new NewListSchoolAdapter(getActivity(), shownSchools);
			listView.setAdapter(adapter);
			listView.setResultSize(shownSchools.size());
		} else {
			adapter = new NewListSchoolAdapter(getActivity(), schools);
			listView.setAdapter(adapter);
			listView.setResultSize(schools.size());
		}
	}

	/**
	 * Appends at most count schools and stops at the end of schools; for example, with 18 schools,
	 * 10 shown and count 10, the loop ends at index 18 and addedCount is 8.
	 */
	private void loadMore(int count) {
		addedCount = 0;
		int targetSize = count + shownSchools.size();
		for (int i = shownSchools.size(); i < targetSize && i < schools.size(); i++) {
			addedCount++;
			shownSchools.add(schools.get(i));
		}
	}

	/**
	 * Scrolled to the end: the next ten schools. The list asks only after a full first page, so
	 * shownSchools exists.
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
				School school = (School) parent.getItemAtPosition(position);

				// The shop id comes from the school's attributes and is passed under the key
				// "shopId".
				getActivity().startActivity(
						new Intent(getActivity(), ShopDetailActivity.class)
								.putExtra("shopId", school.getSchoolAttr()
										.getShopId()));

			}
		});
	}

	public void setSchools(List<School> schools) {
		this.schools = schools;
	}

	@Override
	public void onRefreshStart() {
		// Nothing is reloaded; the refresh indicator is closed after 100 ms.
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
