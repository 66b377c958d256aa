/*
 * Orders events for sorting by their integer order field alone.
 */
package com.quanebex.view;

import com.quanebex.bean.EventBean;

import java.util.Comparator;

/**
 * 活动按服务端的order升序排列。
 */
public class EventBeanComparator implements Comparator<EventBean> {

	public EventBeanComparator(EventBeanFragment fragment) {
	}

	@Override
	public int compare(EventBean lhs, EventBean rhs) {
		// For example, orders 3 and 5 give -2, so 3 sorts first.
		return lhs.getOrder() - rhs.getOrder();
	}
}
