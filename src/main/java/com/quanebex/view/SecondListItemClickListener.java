/*
 * Sends a tap on the discovery page's recommended-event list to EventItemClickListener.openEvent
 * with the event at that position in fragment.events. openEvent decides whether the detail screen
 * or a web page opens.
 */
package com.quanebex.view;

import android.view.View;
import android.widget.AdapterView;

/**
 * 发现页推荐活动列表的点击：打开活动详情，活动带网页链接时打开网页。
 */
public class SecondListItemClickListener implements AdapterView.OnItemClickListener {
	private NewMainFindFragment fragment;

	public SecondListItemClickListener(NewMainFindFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		EventItemClickListener.openEvent(fragment, fragment.events.get(position));
	}
}
