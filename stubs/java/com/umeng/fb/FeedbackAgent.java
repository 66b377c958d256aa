/*
 * Stand-in for Umeng's FeedbackAgent, whose feedback screen talks to Umeng's remote feedback
 * service. That service is not here: startFeedbackActivity() only says so in a toast.
 */
package com.umeng.fb;

import android.content.Context;
import android.widget.Toast;

public class FeedbackAgent {

	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public void startFeedbackActivity() {
		Toast.makeText(context, "意见反馈服务暂不可用", Toast.LENGTH_SHORT).show();
	}
}
