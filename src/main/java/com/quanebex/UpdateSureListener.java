/*
 * Handles the update button. It starts UpdateVersionService with the activity's updateUrl as the
 * "url" extra, shows a toast and dismisses the dialog. When type is 2 it also finishes the
 * activity.
 */
package com.quanebex;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.quanebex.service.UpdateVersionService;

/**
 * 版本升级dialog的“更新”：启动UpdateVersionService下载updateUrl，强制升级（type 2）时关闭界面。
 */
public class UpdateSureListener implements View.OnClickListener {
	private NewMainActivity activity;
	private int type;

	public UpdateSureListener(NewMainActivity activity, int type) {
		this.activity = activity;
		this.type = type;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, UpdateVersionService.class);//开始更新
		// updateUrl is read at click time, so it must be set before the dialog can be tapped.
		intent.putExtra("url", activity.updateUrl);
		activity.startService(intent);
		Toast.makeText(activity, "开始下载，请查看通知栏", Toast.LENGTH_SHORT).show();
		activity.updateDialog.dismiss();
		if (type == 2) {
			activity.finish();
		}
	}
}
