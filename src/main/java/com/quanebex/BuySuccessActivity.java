/*
 * Confirms a finished purchase on a screen whose only wired control, the back image, finishes the
 * activity; ViewUtils injects the views after the layout is set.
 */
package com.quanebex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class BuySuccessActivity extends Activity implements View.OnClickListener {
	@ViewInject(R.id.buy_success_back_iv)
	private ImageView backIv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_success);
		ViewUtils.inject(this);
		
		bindListeners();
	}
	
	private void bindListeners() {
		backIv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == backIv) {
			finish();
		}
	}

}
