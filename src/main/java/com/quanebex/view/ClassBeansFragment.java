/*
 * Shows courses in an AutoListView and answers its load and refresh callbacks inherited from
 * BaseFragment; the list is found through the activity because the fragment's layout is attached
 * by the time onActivityCreated runs.
 */
package com.quanebex.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quanebex.R;
import com.quanebex.bean.ClassBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Course list screen. setClassBeans gives the courses before onActivityCreated; without them (a
 * fragment the system recreated) the list is empty.
 */
public class ClassBeansFragment extends BaseFragment{
	private AutoListView listView;
	private MyAdapter adapter;
	private Context mContext;
	private List<ClassBean> classBeans;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		LinearLayout ll=(LinearLayout) inflater.inflate(R.layout.frament_class_list, null);
		return ll;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext=getActivity();
		listView=(AutoListView) getActivity().findViewById(R.id.frame_class_list);
		listView.setOnLoadListener(this);
		listView.setOnRefreshListener(this);
		// MyAdapter turns a null list into an empty one, so the count is then 0 instead of
		// failing.
		adapter=new MyAdapter(classBeans);
		listView.setAdapter(adapter);
		// The list is told the current item count so it can judge whether more can be loaded.
		listView.setResultSize(adapter.getCount());
	}

	public void setClassBeans(List<ClassBean> classBeans) {
		this.classBeans = classBeans;
	}

	private class MyAdapter extends BaseAdapter {

		private List<ClassBean> beans;
		private LayoutInflater inflater;

		private MyAdapter(List<ClassBean> lists) {
			if (lists != null) {
				this.beans = lists;
			} else {
				beans = new ArrayList<ClassBean>();
			}
			inflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {

			return beans.size();
		}

		@Override
		public Object getItem(int position) {

			return beans.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh item layout with no data bound, ignoring convertView and
			// the bean at position.
			return inflater.inflate(R.layout.look_class_list_item, null);
		}

		private class ViewHolder {
			ImageView iv;
		}
	}
	@Override
	public void onLoad() {
		// Ends the loading state and reports a fixed result size of 9; the adapter's data is left
		// as it was.
		listView.onLoadComplete();
		listView.setResultSize(9);
	}
	@Override
	public void onRefresh() {
		// Only ends the refresh state; no data is reloaded.
		listView.onRefreshComplete();
	}
}
