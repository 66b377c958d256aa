/*
 * Stand-in for Umeng social's WXCallbackActivity, the screen WeChat returns to after a share. With
 * no WeChat share here there is nothing to handle: it closes at once.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
