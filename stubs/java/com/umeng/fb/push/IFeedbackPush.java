/*
 * Stand-in for Umeng feedback's IFeedbackPush: the members the app's FeedbackEmpty and
 * FeedbackPushEmpty implement.
 */
package com.umeng.fb.push;

import android.content.Intent;

import com.umeng.fb.model.Reply;

import java.util.List;

public interface IFeedbackPush {

	void init(Class<?> clazz, boolean notificationOnly);

	void init(boolean notificationOnly);

	boolean onFBMessage(Intent intent);

	boolean dealFBMessage(FBMessage fbMessage);

	void setFBPushCallbacks(IFeedbackPushCallbacks pushCallbacks);

	void enable();

	void disable();

	void setFbFragmentTag(boolean alwaysUseConversationFragment);

	void setConversationId(String id);

	List<Reply> getDevRelpyList();

	void setDevRelpyList(List<Reply> devRelpyList);
}
