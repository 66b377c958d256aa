/*
 * Shows a purchase screen whose back image closes the activity and whose buy button opens a
 * confirmation layout inside a ProgressDialog. The dialog's confirm button gets a
 * BuyConfirmListener built with this activity, and the old price in the dialog is drawn struck
 * through.
 */
package com.quanebex;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class BuyActivity extends BaseNetActivity {
	@ViewInject(R.id.buy_back_iv)
	private ImageView backIv;
	@ViewInject(R.id.buy_buy_btn)
	private Button buyBtn;
	
	ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy);
		// Injection runs after setContentView so the annotated views exist before bindListeners
		// uses them.
		ViewUtils.inject(this);
		
		bindListeners();
	}
	
	private void bindListeners() {
		backIv.setOnClickListener(this);
		buyBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view == backIv) {
			this.finish();
		} else if (view == buyBtn) {
			// 弹框 确认是否购买
			showBuyDialog();
		}
	}

	private void showBuyDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout layout;
		TextView oldMoney;
		Button sure;
		layout = (RelativeLayout) inflater.inflate(R.layout.buy_twice_dialog, null);
		oldMoney = (TextView) layout.findViewById(R.id.buy_twice_dialog_old_money);
		sure = (Button) layout.findViewById(R.id.buy_twice_dialog_sure);
		sure.setOnClickListener(new BuyConfirmListener(this));
		
		// 设置中划线
		oldMoney.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setContentView(layout);
		// The width is the inherited screen width minus 60 dp and the height is 150 dp; a 1080 px
		// screen at density 3 gives 900 by 450 px.
		progressDialog.getWindow().setLayout((int) (mScreenWidth - 60 * density),(int) (density * 150));
	}
}
