/*
 * Turns a list click into an opened event. onItemClick subtracts the header rows from the
 * position, checks the index against the fragment's eventBeans, and passes the event to openEvent.
 * Other classes in this package can also call openEvent for any Fragment.
 */
package com.quanebex.view;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.quanebex.BannerWebActivity;
import com.quanebex.NewEventDefiniteActivity;
import com.quanebex.bean.EventBean;

/**
 * 活动列表的点击：url为空或"null"时打开活动详情，否则在网页里打开url。列表的下拉头不算在活动里。
 */
public class EventItemClickListener implements AdapterView.OnItemClickListener {
	private EventBeanFragment fragment;

	public EventItemClickListener(EventBeanFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With one header row, position 1 gives index 0, the first event. A click on the header
		// gives -1 and is ignored.
		int index = position - fragment.listView.getHeaderViewsCount();
		// The load-more footer is not an event.
		if (fragment.eventBeans != null && index >= 0 && index < fragment.eventBeans.size()) {
			openEvent(fragment, fragment.eventBeans.get(index));
		}
	}

	static void openEvent(Fragment fragment, EventBean event) {
		String url = event.getUrl();
		// An empty url and the literal text "null" both lead to the native detail screen, which
		// receives the event id instead of a url.
		if ("".equals(url) || "null".equals(url)) {
			Intent intent = new Intent(fragment.getActivity(), NewEventDefiniteActivity.class);
			intent.putExtra("event_id", event.getId());
			fragment.startActivity(intent);
		} else {
			Intent intent = new Intent(fragment.getActivity(), BannerWebActivity.class);
			intent.putExtra("url", url);
			fragment.startActivity(intent);
		}
	}
}
