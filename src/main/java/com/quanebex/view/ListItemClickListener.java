/*
 * Opens NewSchoolDefiniteActivity for the tapped row of the discovery page's recommended-school
 * list, passing that school's id as "school_id". The tap position indexes fragment.schools
 * directly, so rows must line up one to one with that list.
 */
package com.quanebex.view;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.quanebex.NewSchoolDefiniteActivity;

/**
 * 发现页推荐机构列表的点击：打开机构详情。
 */
public class ListItemClickListener implements AdapterView.OnItemClickListener {
	private NewMainFindFragment fragment;

	public ListItemClickListener(NewMainFindFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(fragment.getActivity(), NewSchoolDefiniteActivity.class);
		intent.putExtra("school_id", fragment.schools.get(position).getId());
		fragment.startActivity(intent);
	}
}
