/*
 * Shows teachers in an AutoListView, paging through the list given by setTeachers. That list and
 * the collection flag must be set before onActivityCreated, which builds the adapter and wires the
 * clicks. When the list holds at least one page, only the first page is copied into show_teachers
 * and each load event appends the next page after 500 ms; otherwise the whole list is shown at
 * once. A click opens a teacher's home screen, and in collection mode a long click opens the
 * inherited delete dialog, whose server reply in onVisitSuccess removes the row.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quanebex.HomeTeacherActivity;
import com.quanebex.R;
import com.quanebex.adapter.LookAdapter;
import com.quanebex.bean.Teacher;
import com.quanebex.utils.Const;
import com.lidroid.xutils.http.ResponseInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 老师信息列表的fragment
 *
 */
public class TeacherListFragment extends BaseFragment {

	private AutoListView listView;
	private LookAdapter adapter;
	private List<Teacher> teachers;
	/**
	 * Stays null when the whole list fits on one page; the removal paths check this to decide
	 * which list the adapter gets.
	 */
	private List<Teacher> show_teachers;
	/**
	 * Number of teachers added by the last addList call; passed to setResultSize after a load.
	 */
	private int count;

	private boolean is_collection;
	/**
	 * List position of the pending deletion, already corrected for the header view.
	 */
	private int delete_index;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.frament_class_list, null);
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView = (AutoListView) getActivity().findViewById(R.id.frame_class_list);
		listView.setOnLoadListener(this);
		listView.setOnRefreshListener(this);
		initListView();
		listViewClick();
		// Long-click deletion is wired only if setIs_collection(true) was called before this
		// point.
		if (is_collection) {
			listViewLongClick();
		}
	}

	public void setIs_collection(boolean is_collection) {
		this.is_collection = is_collection;
	}

	private void initListView() {
		// Reads teachers, so setTeachers must have been called first.
		if (teachers.size() >= Const.ITEM_SIZE) {
			show_teachers = new ArrayList<Teacher>();
			for (int i = 0; i < Const.ITEM_SIZE; i++) {
				show_teachers.add(teachers.get(i));
			}
			adapter = new LookAdapter(show_teachers, getActivity());
			listView.setResultSize(show_teachers.size());

			listView.setAdapter(adapter);
		} else {
			adapter = new LookAdapter(teachers, getActivity());
			listView.setResultSize(teachers.size());
			listView.setAdapter(adapter);
		}

	}

	/**
	 * 长按事件
	 */
	private void listViewLongClick() {
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Subtracts 1 for the list's header view; show_teachers is a prefix of teachers,
				// so the same index fits both lists.
				delete_index = arg2 - 1;
				// delete_id and initDialog come from BaseFragment; the dialog's request ends in
				// onVisitSuccess.
				delete_id = teachers.get(delete_index).getCollection_id();
				initDialog();
				return true;
			}
		});
	}

	private void listViewClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
			                        long arg3) {
				Intent intent = new Intent(getActivity(), HomeTeacherActivity.class);
				// 去掉headview
				int index = arg2 - 1;
				// The header view is skipped the same way as in the long click.
				Teacher teacher = teachers.get(index);
				intent.putExtra("teacher_id", teacher.getId());
				//求通知刷新
				intent.putExtra("from_fragment", true);
				// Started from the activity with request code 50, so the result arrives at the
				// activity, not this fragment.
				getActivity().startActivityForResult(intent, 50);
			}
		});
	}

	/**
	 * 添加list集合，
	 *
	 * @param n
	 */
	private void addList(int n) {
		count = 0;
		// Example: n = 10 with 12 shown and 17 teachers in all copies indexes 12 to 16, so count
		// becomes 5.
		int m = n + show_teachers.size();
		for (int i = show_teachers.size(); i < m; i++) {
			if (i < teachers.size()) {
				count++;
				show_teachers.add(teachers.get(i));
			}
		}
	}

	/**
	 * 设置老师数据集合
	 *
	 * @param teachers
	 */
	public void setTeachers(List<Teacher> teachers) {
		this.teachers = teachers;
	}

	/**
	 * 适配器的刷新集合数据
	 *
	 * @param teachers
	 */
	public void refreshAdapter(List<Teacher> teachers) {
		adapter.refreshAdapter(teachers);
	}

	/**
	 * 适配器的刷新集合数据，传入要移出的id
	 *
	 * @param id
	 */
	public void refreshAdapter(int id) {
		Teacher delete_teacher = null;
		for (int i = 0; i < teachers.size(); i++) {
			// Matches by teacher id, unlike the long click, which uses collection ids.
			if (id == teachers.get(i).getId()) {
				delete_teacher = teachers.remove(i);
			}
		}
		if (show_teachers != null) {
			// Removes the same object from the shown page; a null here removes nothing.
			show_teachers.remove(delete_teacher);
			adapter.refreshAdapter(show_teachers);
			// The result size is reset only once the shown page drops below a full page.
			if (show_teachers.size() < Const.ITEM_SIZE) {
				listView.setResultSize(show_teachers.size());
			}

		} else {
			adapter.refreshAdapter(teachers);
		}
	}

	@Override
	public void onRefresh() {
		// Completes the pull-to-refresh at once; no data is reloaded.
		listView.onRefreshComplete();
	}

	// 自动加载的
	@Override
	public void onLoad() {
		Handler handler = new Handler();
		// The Handler is bound to the calling thread, so the page is appended there after 500 ms.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				addList(Const.ITEM_SIZE);
				adapter.refreshAdapter(show_teachers);
				listView.onLoadComplete();
				Log.e("MY_TAG", "count == " + count);
				// A count below a full page tells the list view that no more items remain.
				listView.setResultSize(count);
			}
		}, 500);
	}

	@Override
	public void onVisitSuccess(String url_post, ResponseInfo<String> info) {
		super.onVisitSuccess(url_post, info);
		try {
			JSONObject jsonObject = new JSONObject(info.result);
			int state = jsonObject.getInt("status");
			// Status 1 means the server deleted the collection entry; only then are the local rows
			// removed.
			if (state == 1) {
				teachers.remove(delete_index);
				if (show_teachers != null) {
					show_teachers.remove(delete_index);
					adapter.refreshAdapter(show_teachers);
				} else {
					adapter.refreshAdapter(teachers);
				}
			} else {
				Toast.makeText(getActivity(), "删除失败，请重新删除", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			// An unparsable reply is only logged and leaves the list unchanged.
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name must match the one given to onPageEnd so the two calls pair up.
		MobclickAgent.onPageStart("TeacherListFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TeacherListFragment");
	}

}
