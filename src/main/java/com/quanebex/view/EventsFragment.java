/*
 * Shows a list of events in a paged AutoListView, either as collection entries that can be
 * long-pressed for removal or as search results. The host calls setIs_collection and setLists
 * before onActivityCreated, which reads the screen width, wires the load, refresh and click
 * listeners and builds the adapter. When the list holds at least Const.ITEM_SIZE events, a
 * separate show_lists page starts with the first ITEM_SIZE events and grows on each load-more.
 * Otherwise show_lists stays null and the adapter shows lists itself, a case both removal paths
 * check for.
 */
package com.quanebex.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quanebex.EventDefiniteActivity;
import com.quanebex.R;
import com.quanebex.adapter.EventListAdapter;
import com.quanebex.bean.Event;
import com.quanebex.utils.Const;
import com.lidroid.xutils.http.ResponseInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动
 */
public class EventsFragment extends BaseFragment {
	/**
	 * Full data set handed in by setLists; click and long-click positions index into it.
	 */
	private List<Event> lists;
	/**
	 * Page of lists currently shown, always a leading run of lists; null when lists fit in one
	 * page.
	 */
	private List<Event> show_lists;
	private AutoListView listView;
	private EventListAdapter adapter;
	/** 显示数据数量 */
	private int count;
	/** 屏幕宽度 */
	private int mScreenWidth;
	/** 是否在收藏中显示，true表示收藏中，false表示搜索中 */
	private boolean is_collection;
	/**
	 * Index in lists of the entry last long-pressed, used when the server confirms the removal.
	 */
	private int delete_index;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.fragment_event_list, null);
		return ll;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView = (AutoListView) getActivity().findViewById(R.id.search_result_event_list);
		// 获取屏幕分辨率
		DisplayMetrics dm = new DisplayMetrics();  
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);  
		mScreenWidth = dm.widthPixels;
		
		listView.setOnLoadListener(this);
		listView.setOnRefreshListener(this);
		
		initListView();
		listViewClick();
		
		// Long-press removal is registered only for collections, so is_collection must be set
		// before this point.
		if (is_collection) {
			listViewLongClick();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/** 初始化ListView中的数据显示 */
	private void initListView() {
		// Example with ITEM_SIZE 10: 25 events put indices 0 to 9 into show_lists, while 7 events
		// go to the adapter as they are and the result size becomes 7.
		if (lists.size() >= Const.ITEM_SIZE) {
			show_lists = new ArrayList<Event>();
			for (int i=0; i<Const.ITEM_SIZE; i++) {
				show_lists.add(lists.get(i));
			}
			adapter = new EventListAdapter(getActivity(), show_lists, mScreenWidth);
			listView.setAdapter(adapter);
			listView.setResultSize(show_lists.size());
		} else {
			adapter = new EventListAdapter(getActivity(), lists, mScreenWidth);
			listView.setAdapter(adapter);
			listView.setResultSize(lists.size());
		}
	}
	
	/** listView点击事件 */
	private void listViewClick(){
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(), EventDefiniteActivity.class);
				// Subtracting one maps the list-view position to an index in lists, so position 1
				// opens element 0; lists serves even when a page is shown because show_lists holds
				// the same leading elements.
				intent.putExtra("event_id", lists.get(position-1).getId());
				intent.putExtra("day_num", lists.get(position-1).getDay_num());
				intent.putExtra("event_url", lists.get(position-1).getUrl());
				intent.putExtra("from_fragment", true);
				// Started through the activity with request code 30, so the result goes to the
				// activity's onActivityResult.
				getActivity().startActivityForResult(intent, 30);
			}
		});
	}
	
	/** 列表长按事件 */
	private void listViewLongClick() {
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				delete_index = position-1;
				// delete_id and initDialog come from the superclass; returning true consumes the
				// long press so no item click follows.
				delete_id = lists.get(position-1).getCollection_id();
				initDialog();
				return true;
			}
		});
	}
	
	/** 当前fragment 是否是收藏，false表示是搜索结果 */
	public void setIs_collection(boolean is_collection) {
		this.is_collection = is_collection;
	}

	/** 初始化列表数据 */
	public void setLists(List<Event> lists) {
		this.lists = lists;
	}
	
	/** 刷新当前fragment */
	public void refreshAdapter(List<Event> lists) {
		adapter.refresh(lists);
	}
	
	/** 移除指定id的活动并刷新当前fragment */
	public void refreshAdapter(int id) {
		// Drops the event whose id matches from lists, then removes that same object from the
		// page; the result size is lowered only once the page falls below a full one, for example
		// 10 shown minus 1 giving 9.
		Event e = null;
		for (int i=0; i<lists.size(); i++) {
			if (id == lists.get(i).getId()) {
				e = lists.remove(i);
			}
		}
		if (show_lists != null)
		{
			show_lists.remove(e);
			adapter.refresh(show_lists);
			if (show_lists.size() < Const.ITEM_SIZE) {
				listView.setResultSize(show_lists.size());
			}
		} else {
			adapter.refresh(lists);
		}
	}
	
	/**
	 * 需要加载更多的时候用到
	 * @param n 表示需要加载的最大数量，<=n
	 */
	private void addList(int n){
		count = 0;
		// Example with n 10: a page of 10 over 25 events copies indices 10 to 19 and sets count to
		// 10, the next call copies 20 to 24 and sets count to 5, and once everything is shown
		// count stays 0.
		int end = n + show_lists.size();
		for(int i=show_lists.size(); i<end && i<lists.size(); i++){
			count++;
			show_lists.add(lists.get(i));
		}
	}
	
	@Override
	public void onLoad() {
		// Appends the next page after a 500 ms delay on this thread's looper, then reports only
		// the number just added as the result size.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				addList(Const.ITEM_SIZE);
				adapter.refresh(show_lists);
				listView.setResultSize(count);
				listView.onLoadComplete();
			}
		}, 500);
	}

	@Override
	public void onRefresh() {
		// Refresh only ends the pull gesture; no data is reloaded.
		listView.onRefreshComplete();
	}
	
	@Override
	public void onVisitSuccess(String url_post, ResponseInfo<String> info) {
		super.onVisitSuccess(url_post, info);
		try {
			JSONObject object = new JSONObject(info.result);
			int status = object.getInt("status");
			// Status 1 confirms the removal: the long-pressed entry leaves lists and, when paged,
			// the same index leaves show_lists.
			if (status == 1) {
				lists.remove(delete_index);
				if (show_lists != null)
				{
					show_lists.remove(delete_index);
					adapter.refresh(show_lists);
				} else {
					adapter.refresh(lists);
				}
			} else {
				Toast.makeText(getActivity(), "删除失败，请重新删除", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause so the analytics agent times this page.
		MobclickAgent.onPageStart("EventsFragment");
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("EventsFragment");
	}
}
