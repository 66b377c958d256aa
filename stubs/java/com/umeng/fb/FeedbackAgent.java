/*
 * Stand-in for Umeng's FeedbackAgent, whose feedback screen talks to Umeng's remote feedback
 * service. That service is not here: startFeedbackActivity() only logs that no feedback screen
 * exists.
 */
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {

	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public void startFeedbackActivity() {
		Log.i("FeedbackAgent", "no feedback service: feedback screen not opened for " + context.getPackageName());
	}
}
