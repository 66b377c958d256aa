/*
 * PaymentService.pay() decides the outcome. On true, the buy screen's progress dialog is dismissed
 * and BuySuccessActivity starts. On false, a toast says payment is unfinished and the buy screen
 * stays open.
 */
package com.quanebex;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.pay.PaymentService;

/**
 * 购买确认：向支付服务确认支付。已支付打开BuySuccessActivity，未支付留在购买界面并提示
 */
public class BuyConfirmListener implements View.OnClickListener {
	private BuyActivity activity;

	public BuyConfirmListener(BuyActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (PaymentService.pay()) {
			activity.progressDialog.dismiss();
			Intent intent = new Intent(activity, BuySuccessActivity.class);
			activity.startActivity(intent);
		} else {
			Toast.makeText(activity, "支付未完成", Toast.LENGTH_SHORT).show();
		}
	}
}
