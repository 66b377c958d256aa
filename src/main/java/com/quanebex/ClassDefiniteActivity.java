/*
 * Shows a course screen that displays only the number from the "class_id" extra, and closes when
 * the back icon is tapped.
 */
package com.quanebex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 课程详情。调用者只传入课程id（extra "class_id"），代码中没有提供单个课程详情的接口，
 * 所以这里只显示课程编号，返回图标关闭界面
 */
public class ClassDefiniteActivity extends Activity implements View.OnClickListener {
	private ImageView back_iv;
	private int class_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.class_definite);
		Intent intent = getIntent();
		if (intent != null) {
			// Without the extra, class_id stays 0 and the label reads "课程编号：0". An extra of 12
			// gives "课程编号：12".
			class_id = intent.getIntExtra("class_id", 0);
		}
		((TextView) findViewById(R.id.class_definite_id_tv)).setText("课程编号：" + class_id);
		back_iv = (ImageView) findViewById(R.id.class_definite_back_iv);
		back_iv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == back_iv) {
			finish();
		}
	}
}
