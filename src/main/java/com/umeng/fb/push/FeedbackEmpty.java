/*
 * Implements IFeedbackPush with bodies that keep no state. Setters and lifecycle calls do nothing,
 * both message handlers answer false, and the reply list always comes back empty.
 */
package com.umeng.fb.push;

import android.content.Intent;

import com.umeng.fb.model.Reply;

import java.util.ArrayList;
import java.util.List;

public class FeedbackEmpty implements IFeedbackPush {

	@Override
	public void init(Class<?> clazz, boolean notificationOnly) {

	}

	@Override
	public void init(boolean notificationOnly) {
	}

	@Override
	public boolean onFBMessage(Intent intent) {

		// False comes back for any intent, null included, since the intent is never read.
		return false;
	}

	@Override
	public boolean dealFBMessage(FBMessage fbMessage) {

		return false;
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

	@Override
	public void setFbFragmentTag(boolean alwaysUseConversationFragment) {

	}

	@Override
	public void setConversationId(String id) {

	}

	@SuppressWarnings("rawtypes")
	@Override
	public List getDevRelpyList() {
		// A fresh empty list on each call, so what a caller adds to it never reaches later calls,
		// and setDevRelpyList never changes it.
		return new ArrayList();
	}

	@Override
	public void setDevRelpyList(List<Reply> devRelpyList) {

	}
}
