/*
 * Shows a school list handed in through setLists and pages it locally, Const.ITEM_SIZE rows at a
 * time, into show_lists; it never fetches rows from the server. onActivityCreated reads both lists
 * and is_collection, so setLists and setIs_collection must be called before it. Tapping a row
 * opens that school's detail and asks for a result. In the collection view a long press records
 * the row and opens a dialog, and a reply with status 1 in onVisitSuccess removes that row. A
 * pull-to-refresh only ends the refresh animation.
 */
package com.quanebex.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.quanebex.R;
import com.quanebex.SchoolDefiniteActivity;
import com.quanebex.adapter.ListSchoolAdapter;
import com.quanebex.bean.School;
import com.quanebex.utils.Const;
import com.lidroid.xutils.http.ResponseInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 机构信息列表的fragment，收藏和搜索结果中使用
 */
public class SchoolListFragment extends BaseFragment {

	private AutoListView listView;
	private ListSchoolAdapter adapter;
	/** 全部机构，须在onActivityCreated之前由setLists传入 */
	private List<School> lists;
	/** 当前显示的机构，少于10个时为null，适配器直接使用lists */
	private List<School> show_lists;
	/**
	 * Number of schools the last addList call appended; onLoad passes it to
	 * listView.setResultSize.
	 */
	private int count;

	/** 是否在收藏中显示，true表示收藏中，false表示搜索中 */
	private boolean is_collection;
	/**
	 * Index into lists of the row picked for deletion, with the header row already subtracted;
	 * onVisitSuccess removes this index.
	 */
	private int delete_index;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_list, null);
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The view is looked up through the activity, so it is found anywhere in the activity's
		// view hierarchy.
		listView = (AutoListView) getActivity().findViewById(R.id.search_result_list);
		listView.setOnLoadListener(this);
		listView.setOnRefreshListener(this);
		initListView();
		listViewClick();
		if (is_collection) {
			listViewLongClick();
		}
	}

	/** 当前fragment 是否是收藏，false表示是搜索结果 */
	public void setIs_collection(boolean is_collection) {
		this.is_collection = is_collection;
	}

	/** 初始化列表数据 */
	public void setLists(List<School> lists) {
		this.lists = lists;
	}

	/** 初始化ListView中的数据显示，先显示10个 */
	private void initListView() {
		// With at least ITEM_SIZE schools, the adapter gets show_lists, a copy of the first
		// ITEM_SIZE of them. With fewer, show_lists stays null and the adapter uses lists itself,
		// which is why later code checks show_lists for null. For example, with ITEM_SIZE 10 and
		// 25 schools, 10 rows show, and two load-mores add 10 and then 5.
		if (lists.size() >= Const.ITEM_SIZE) {
			show_lists = new ArrayList<School>();
			for (int i = 0; i < Const.ITEM_SIZE; i++) {
				show_lists.add(lists.get(i));
			}
			adapter = new ListSchoolAdapter(getActivity(), show_lists, mScreenWidth, density);
			listView.setAdapter(adapter);
			listView.setResultSize(show_lists.size());
		} else {
			adapter = new ListSchoolAdapter(getActivity(), lists, mScreenWidth, density);
			listView.setAdapter(adapter);
			listView.setResultSize(lists.size());
		}
	}

	/** listView点击事件 */
	private void listViewClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(), SchoolDefiniteActivity.class);
				// 去掉headview
				School school = lists.get(position - 1);
				intent.putExtra("school_id", school.getId());
				intent.putExtra("school_url", school.getImg_url());
				//求通知刷新
				intent.putExtra("from_fragment", true);
				// Request code 40 identifies this launch when the result comes back to the
				// activity.
				getActivity().startActivityForResult(intent, 40);
			}
		});
	}

	/** 列表长按事件 */
	private void listViewLongClick() {
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				delete_index = position - 1;
				delete_id = lists.get(delete_index).getCollection_id();
				initDialog();
				return true;
			}
		});
	}

	/**
	 * 需要加载更多的时候用到
	 * @param n 表示需要加载的最大数量，<=n
	 */
	private void addList(int n) {
		// Copies up to n more schools, starting where show_lists ends. For example, with 10 shown,
		// n = 10 and 15 in all, it adds indexes 10 to 14 and sets count to 5.
		count = 0;
		int end = n + show_lists.size();
		for (int i = show_lists.size(); i < end && i < lists.size(); i++) {
			count++;
			show_lists.add(lists.get(i));
		}
	}

	/** 刷新当前fragment */
	public void refreshAdapter(List<School> lists) {
		// Passes the given list to the adapter; lists and show_lists stay unchanged.
		adapter.onRefresh(lists);
	}

	/** 移除指定id的机构并刷新当前fragment */
	public void refreshAdapter(int id) {
		// Removes each school with a matching id from lists, and s ends as the last one removed,
		// or null if none matched. That school is then dropped from show_lists. The result size is
		// updated only while fewer than ITEM_SIZE rows remain shown.
		School s = null;
		for (int i = 0; i < lists.size(); i++) {
			if (id == lists.get(i).getId()) {
				s = lists.remove(i);
			}
		}
		if (show_lists != null) {
			show_lists.remove(s);
			adapter.onRefresh(show_lists);
			if (show_lists.size() < Const.ITEM_SIZE) {
				listView.setResultSize(show_lists.size());
			}
		} else {
			adapter.onRefresh(lists);
		}
	}

	@Override
	public void onLoad() {
		// After 500 ms, appends the next page, reports how many rows came in, then ends the
		// load-more state.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				addList(Const.ITEM_SIZE);
				adapter.onRefresh(show_lists);
				listView.setResultSize(count);
				listView.onLoadComplete();
			}
		}, 500);
	}

	@Override
	public void onRefresh() {
		// The data is held locally, so nothing is reloaded; the pull only closes the refresh
		// header.
		listView.onRefreshComplete();
	}

	@Override
	public void onVisitSuccess(String url_post, ResponseInfo<String> info) {
		super.onVisitSuccess(url_post, info);
		try {
			JSONObject object = new JSONObject(info.result);
			int status = object.getInt("status");
			// Status 1 means the delete went through. The same index is removed from both lists,
			// because the tapped row lies inside the shown prefix.
			if (status == 1) {
				lists.remove(delete_index);
				if (show_lists != null) {
					show_lists.remove(delete_index);
					adapter.onRefresh(show_lists);
				} else {
					adapter.onRefresh(lists);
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
		MobclickAgent.onPageStart("SchoolListFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SchoolListFragment");
	}
}
