/*
 * Handles cancel on the update dialog. It dismisses the dialog, and when type is 2 it also
 * finishes the activity.
 */
package com.quanebex;

import android.view.View;

/**
 * 版本升级dialog的“取消”：关闭dialog。强制升级（type 2）时旧版本不能再用，取消即关闭界面。
 */
public class UpdateCancelListener implements View.OnClickListener {
	private NewMainActivity activity;
	private int type;

	public UpdateCancelListener(NewMainActivity activity, int type) {
		this.activity = activity;
		this.type = type;
	}

	@Override
	public void onClick(View v) {
		activity.updateDialog.dismiss();
		if (type == 2) {
			activity.finish();
		}
	}
}
