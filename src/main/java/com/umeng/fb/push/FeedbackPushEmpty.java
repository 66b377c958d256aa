/*
 * Package-private no-op IFeedbackPush, so only code in com.umeng.fb.push can construct it. Each
 * method ignores its arguments, the handlers answer false, and the reply list is always empty.
 */
package com.umeng.fb.push;

import android.content.Intent;

import com.umeng.fb.model.Reply;

import java.util.ArrayList;
import java.util.List;

class FeedbackPushEmpty implements IFeedbackPush {


	@Override
	public void setFbFragmentTag(boolean alwaysUseConversationFragment) {

	}

	@Override
	public void setConversationId(String id) {

	}


	@Override
	public void init(Class<?> clazz, boolean notificationOnly) {

	}

	@Override
	public void init(boolean notificationOnly) {

	}

	@Override
	public boolean onFBMessage(Intent intent) {

		return false;
	}

	@Override
	public boolean dealFBMessage(FBMessage fbMessage) {

		// False for any message, null included, because the message is never read.
		return false;
	}

	/**
	 * Does nothing; this class holds no push info to clear.
	 */
	public void clearPushInfo() {
	}

	@Override
	public void setFBPushCallbacks(IFeedbackPushCallbacks pushCallbacks) {

	}

	@Override
	public void enable() {

	}

	@Override
	public void disable() {

	}

	@SuppressWarnings("rawtypes")
	@Override
	public List getDevRelpyList() {
		// A new empty list per call. Lists passed to setDevRelpyList are dropped, so they never
		// show up here.
		return new ArrayList();
	}

	@Override
	public void setDevRelpyList(List<Reply> devRelpyList) {

	}

}
