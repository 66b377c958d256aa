/*
 * Builds a card page entirely in code. newInstance stores the position in the arguments, onCreate
 * reads it back, and onCreateView puts a centered TextView with a card background, labelled with
 * the one-based position, inside a full-size FrameLayout.
 */
package com.quanebex.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quanebex.R;

public class SuperAwesomeCardFragment extends Fragment {

	private static final String POSITION_KEY = "position";

	public static SuperAwesomeCardFragment newInstance(int position) {
		SuperAwesomeCardFragment card = new SuperAwesomeCardFragment();
		Bundle arg = new Bundle();
		arg.putInt(POSITION_KEY, position);
		card.setArguments(arg);
		return card;
	}

	private int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the position that newInstance stored; arguments are restored when the system
		// recreates the fragment, so the position survives.
		position = getArguments().getInt(POSITION_KEY);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		FrameLayout fl = new FrameLayout(getActivity());
		fl.setLayoutParams(params);

		// 8 dp converted to pixels for the current screen, for example 16 pixels at density 2.
		final int margin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
						.getDisplayMetrics());

		TextView v = new TextView(getActivity());
		// The FrameLayout and the TextView share this params object, so these margins belong to
		// both.
		params.setMargins(margin, margin, margin, margin);
		v.setLayoutParams(params);
		v.setLayoutParams(params);
		v.setGravity(Gravity.CENTER);
		v.setBackgroundResource(R.drawable.background_card);
		// Position 0 is labelled CARD 1.
		v.setText("CARD " + (position + 1));

		fl.addView(v);
		return fl;
	}
}
