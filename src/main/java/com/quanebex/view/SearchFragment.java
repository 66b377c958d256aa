/*
 * Shows a search screen whose three entry rows and search button are looked up from the host
 * activity's views once that activity exists, and routes all of their clicks through one onClick
 * handler. The rows each open a different activity, while the button reads the text field, removes
 * every whitespace character and passes the result to SearchActivity under the extra "keywords".
 * Page start and end are reported to MobclickAgent in onResume and onPause.
 */
package com.quanebex.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quanebex.EventActivity;
import com.quanebex.LookTeacherActivity;
import com.quanebex.R;
import com.quanebex.SchoolActivity;
import com.quanebex.SearchActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchFragment extends Fragment implements View.OnClickListener {

	private RelativeLayout training_rl;
	private RelativeLayout classify_rl;
	private RelativeLayout event_rl;

	private Button search_btn;
	private EditText editText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// 在这里初始化
		super.onActivityCreated(savedInstanceState);

		// Lookups go through getActivity().findViewById, so these widgets must be part of the host
		// activity's layout; onClick later compares against these same references.
		training_rl = (RelativeLayout) getActivity().findViewById(
				R.id.search_trainig_rl);
		training_rl.setOnClickListener(this);
		classify_rl = (RelativeLayout) getActivity().findViewById(
				R.id.search_classify_rl);
		classify_rl.setOnClickListener(this);
		event_rl = (RelativeLayout) getActivity().findViewById(
				R.id.search_event_rl);
		editText = (EditText) getActivity().findViewById(R.id.search_edit);
		event_rl.setOnClickListener(this);
		search_btn = (Button) getActivity().findViewById(R.id.search_btn);
		search_btn.setOnClickListener(this);
	}


	/**
	 * Returns null for null input, otherwise the text with all whitespace removed, inner spaces
	 * included: "math  class" becomes "mathclass".
	 */
	private String replaceBlank(String str) {
		String dest = null;
		if (str != null) {
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	private void sendSearch(){
		String content = editText.getText().toString();
		// Only an exactly empty field shows the toast; text made only of spaces passes this check
		// and is then stripped to an empty keyword.
		if("".equals(content)){
			Toast.makeText(getActivity(), "请输出搜索关键字", Toast.LENGTH_SHORT).show();
		}else{
			content = replaceBlank(content);
			Intent intent = new Intent(getActivity(), SearchActivity.class);
			intent.putExtra("keywords", content);
			getActivity().startActivity(intent);
		}
	}


	@Override
	public void onClick(View v) {
		// Matches by reference against the stored widgets, so a click from any other view does
		// nothing.
		if (v == training_rl) {

			Intent intent = new Intent(getActivity(), SchoolActivity.class);
			getActivity().startActivity(intent);
		} else if (v == classify_rl) {
			Intent intent = new Intent(getActivity(), LookTeacherActivity.class);
			getActivity().startActivity(intent);
		} else if (v == event_rl) {
			Intent intent = new Intent(getActivity(), EventActivity.class);
			getActivity().startActivity(intent);
		}else if(v==search_btn){
			sendSearch();
		}

	}


	@Override
	public void onResume() {
		super.onResume();
		// The page name must match the one given to onPageEnd so the two calls pair up.
		MobclickAgent.onPageStart("SearchFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SearchFragment");
	}

}
