/*
 * Displays a fixed layout: inflates new_main_event_fragment and returns it, without binding any
 * views or data.
 */
package com.quanebex.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quanebex.R;

public class NewMainEventFragment extends Fragment{
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RelativeLayout relativeLayout=(RelativeLayout) inflater.inflate(R.layout.new_main_event_fragment, null);
		return relativeLayout;
	}
}
