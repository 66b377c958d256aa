/*
 * Handles the confirm button of the event booking dialog. It closes the dialog, then submits the
 * booking when checkUserLogin returns true; otherwise it only sets loginPending on the activity.
 */
package com.quanebex;

import android.view.View;

/**
 * 活动预约dialog的“确定”：已登录则提交预约；未登录时checkUserLogin弹出登录框，登录后在onLogin里提交。
 */
public class BespeakConfirmListener implements View.OnClickListener {
	private NewEventDefiniteActivity activity;

	public BespeakConfirmListener(NewEventDefiniteActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.dialog.dismiss();
		if (activity.checkUserLogin()) {
			activity.submitBespeak();
		} else {
			activity.loginPending = true;
		}
	}
}
