/*
 * Base fragment that gives subclasses screen metrics, a local xUtils database, a
 * delete-confirmation dialog and helpers that send POST and GET requests through XUtilsTools.
 * onActivityCreated must run before any helper: it creates the XUtilsTools instance, registers
 * this fragment as its visit listener, reads the display size and opens the database. The GET
 * helper reads the first stored User to add identity parameters, and the dialog's confirm button
 * sends a delete GET for delete_id. Request callbacks show a progress dialog on start and dismiss
 * it on success or failure; the list load and refresh callbacks do nothing here.
 */
package com.quanebex.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanebex.R;
import com.quanebex.bean.User;
import com.quanebex.inter.OnVisitListener;
import com.quanebex.utils.XUtilsTools;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.ResponseInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BaseFragment extends Fragment implements OnVisitListener,AutoListView.OnLoadListener,AutoListView.OnRefreshListener {
	private XUtilsTools xUtilsTools;
	private ProgressDialog progressDialog;
	private AlertDialog dialog;
	protected DbUtils dbUtils;
	protected int mScreenWidth;// 屏幕宽度
	protected float density;
	/**
	 * Sent by dialogSureClick as the id parameter, so a subclass sets it before the user confirms.
	 */
	protected int delete_id;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		xUtilsTools = new XUtilsTools(getActivity());
		xUtilsTools.setListener(this);
		// 获得屏幕宽度
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;
		density = dm.density;
		dbUtils = DbUtils.create(getActivity());
		dbUtils.configAllowTransaction(true);
		dbUtils.configDebug(true);
	}

	/**
	 * Passes pairs unchanged, without the identity pairs visit2NetOnGet adds; a
	 * NameNotFoundException is printed and nothing is sent.
	 */
	protected void visit2NetOnPost(String url_post,List<NameValuePair> pairs){
		try {
			xUtilsTools.visitServerOnPost(pairs,url_post);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds and shows a new confirmation dialog on each call, replacing the dialog field; cancel
	 * only dismisses, sure runs dialogSureClick and then dismisses.
	 */
	protected void initDialog() {
		RelativeLayout view = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.my_dialog, null);
		dialog = new AlertDialog.Builder(getActivity()).create();
		dialog.show();
		// The view is set after show() because AlertDialog installs its own layout when first
		// shown, which would replace a view set earlier.
		dialog.setContentView(view);
		// Width leaves 30dp on each side and height is a fixed 170dp; a 1080px-wide screen at
		// density 3 gives 1080 - 180 = 900px by 510px.
		dialog.getWindow().setLayout((int) (mScreenWidth - 60 * density),
				(int) (170 * density));
		TextView cancel_tv = (TextView) view.findViewById(R.id.dialog_cancel_tv);
		TextView cententTextView = (TextView) view.findViewById(R.id.dialog_context_tv);
		cententTextView.setText("是否删除这条收藏记录");
		cancel_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView sure_tv = (TextView) view.findViewById(R.id.dialog_sure_tv);
		sure_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogSureClick();
				dialog.dismiss();
			}
		});

	}
	protected void dialogSureClick(){
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("id", String.valueOf(delete_id)));
		visit2NetOnGet("collection_api.php?ac=del", pairs,true);
	}


	/**
	 * Puts u_id and user_name first and the caller's pairs after them: a guest (uID 0) sends u_id
	 * 0 with the guest name, a signed-in user sends the real id and name. A DbException or
	 * NameNotFoundException is printed and no request is sent.
	 */
	protected void visit2NetOnGet(String url_post, List<NameValuePair> pair,boolean mark) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		try {
			User user=dbUtils.findFirst(Selector.from(User.class));
			if (user.getuID()==0) {
				pairs.add(new BasicNameValuePair("u_id", "0"));
				pairs.add(new BasicNameValuePair("user_name",
						user.getGuest_name()));
			} else {
				pairs.add(new BasicNameValuePair("u_id", String.valueOf(user
						.getuID())));
				pairs.add(new BasicNameValuePair("user_name",
						user.getName()));
			}
			// pairs already holds the two identity entries here, so the caller's pairs are
			// appended whenever pair is non-null.
			if (pair != null && pairs.size() > 0) {
				for (int i = 0; i < pair.size(); i++) {
					pairs.add(pair.get(i));
				}

			}
			xUtilsTools.visitServerOnGet(url_post, mark,pairs);
		} catch (DbException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onVisitSuccess(String url_post, ResponseInfo<String> info) {
		// This relies on onVisitStart having created progressDialog for the same request, as does
		// onVisitFailure.
		progressDialog.dismiss();
		
	}

	@Override
	public void onVisitFailure(String url_post,String msg) {
		progressDialog.dismiss();
		
	}

	@Override
	public void onVisitStart(String url_post) {
		// A new dialog is made per request, and its text is the deletion message whatever url_post
		// is.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.login_dialog, null);
		TextView progress_tv = (TextView) layout
				.findViewById(R.id.login_dialog_tv);
		progress_tv.setText("删除中...请稍后");
		progressDialog.setContentView(layout);
		
	}

	@Override
	public void onRefresh() {
		
		
	}

	@Override
	public void onLoad() {
		
		
	}

}
