package com.quanebex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that measures itself at full height, so all rows show inside a ScrollView.
 */
public class BaseGridView extends GridView {

	public BaseGridView(Context context) {
		super(context);
	}

	public BaseGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The mode sits in the spec's top two bits, so MAX_VALUE >> 2 is the largest size allowed.
		// With AT_MOST, every row is measured, and the grid is as tall as its content.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
