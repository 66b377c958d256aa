/*
 * Handles the confirm button of the school booking dialog. It closes the dialog, then submits the
 * booking when isUserLoggedIn returns true; otherwise it only sets needsUserRefresh on the
 * activity.
 */
package com.quanebex;

import android.view.View;

/**
 * 机构预约dialog的“确定”：已登录则提交预约；未登录时isUserLoggedIn弹出登录框，登录后在onLogin里提交。
 */
public class BespeakSureListener implements View.OnClickListener {
	private NewSchoolDefiniteActivity activity;

	public BespeakSureListener(NewSchoolDefiniteActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.dialog.dismiss();
		if (activity.isUserLoggedIn()) {
			activity.submitBespeak();
		} else {
			activity.needsUserRefresh = true;
		}
	}
}
