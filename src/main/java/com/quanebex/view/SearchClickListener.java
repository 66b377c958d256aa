/*
 * Opens SearchActivity from the discovery page and always puts "keywords" as an empty string, so
 * the search screen starts with no preset query.
 */
package com.quanebex.view;

import android.content.Intent;
import android.view.View;

import com.quanebex.SearchActivity;

/**
 * 发现页的搜索按钮：打开搜索界面，关键字在那里输入。
 */
public class SearchClickListener implements View.OnClickListener {
	private NewMainFindFragment fragment;

	public SearchClickListener(NewMainFindFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(fragment.getActivity(), SearchActivity.class);
		intent.putExtra("keywords", "");
		fragment.startActivity(intent);
	}
}
