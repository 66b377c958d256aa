/*
 * Dismisses the booking dialog of a school or event detail screen. The dialog is read once in the
 * constructor, so it must exist before the listener is created.
 */
package com.quanebex;

import android.app.AlertDialog;
import android.view.View;

/**
 * 预约dialog的“取消”：关闭dialog（机构详情和活动详情共用）。
 */
public class BespeakCancelListener implements View.OnClickListener {
	private AlertDialog dialog;

	public BespeakCancelListener(NewSchoolDefiniteActivity activity) {
		this.dialog = activity.dialog;
	}

	public BespeakCancelListener(NewEventDefiniteActivity activity) {
		this.dialog = activity.dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
