/*
 * Base fragment that subclasses extend to send server requests and receive the results.
 * onActivityCreated must run before any request. It creates the XUtilsTools helper, with this
 * fragment as its listener, the DbUtils handle used to read the stored user, and the screen size
 * fields. Responses come back through the three OnVisitListener callbacks, which do nothing here
 * and are overridden by subclasses.
 */
package com.quanebex.view;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;

import com.quanebex.inter.OnVisitListener;
import com.quanebex.bean.User;
import com.quanebex.utils.XUtilsTools;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.ResponseInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 网络请求的基类
 * 
 */
public class BaseNetFragment extends Fragment implements OnVisitListener {
	// --------------------------------成员变量---------------------------------------
	protected XUtilsTools netHelper;
	protected int screenWidth;
	protected int screenHeight;
	protected DbUtils dbUtils;
	protected float density;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registering this fragment routes each response from netHelper to the callbacks at the
		// end of the class.
		netHelper = new XUtilsTools(getActivity());
		netHelper.setListener(this);
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		// Pixel size and density of the default display, kept for subclasses.
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		density = metrics.density;
		dbUtils = DbUtils.create(getActivity());
		dbUtils.configAllowTransaction(true);
		dbUtils.configDebug(true);
	}

	/**
	 * 发送请求
	 * @param url
	 * @param params
	 */
	protected void sendRequest(String url, List<NameValuePair> params) {
	        // A NameNotFoundException is only printed, and the caller is not told.
	        try {
	            netHelper.visitServerOnPost(params, url);
	        } catch (PackageManager.NameNotFoundException e1) {
	            e1.printStackTrace();
	        }
	}

	/**
	 * 发送带用户信息的请求
	 * 
	 * @param url
	 * @param params
	 * @param isGet
	 */
	protected void sendUserRequest(String url, List<NameValuePair> params,
			boolean isGet) {
		List<NameValuePair> nParams = new ArrayList<NameValuePair>();
		try {
			// The first stored User sets the identity: uID 0 means a guest, sent as u_id "0" with
			// the guest name; any other id is sent with the user's name.
			User u = dbUtils.findFirst(Selector.from(User.class));
			if (u.getuID() == 0) {
				nParams.add(new BasicNameValuePair("u_id", "0"));
				nParams.add(new BasicNameValuePair("user_name", u
						.getGuest_name()));
			} else {
				nParams.add(new BasicNameValuePair("u_id", String.valueOf(u
						.getuID())));
				nParams.add(new BasicNameValuePair("user_name", u.getName()));
			}
			// The user fields always come first and the caller's params follow; null params send
			// only those two fields. nParams already holds two entries here, so only the null
			// check decides.
			if (params != null && nParams.size() > 0) {
				for (int i = 0; i < params.size(); i++) {
					nParams.add(params.get(i));
				}
			}
			// This is reached only if the user lookup succeeded; a DbException or
			// NameNotFoundException is only printed.
			netHelper.visitServerOnGet(url, isGet, nParams);
		} catch (DbException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	// --------------------------------请求回调---------------------------------------

	@Override
	public void onVisitStart(String url) {

	}

	@Override
	public void onVisitSuccess(String url,ResponseInfo<String> responseInfo) {
	}

	@Override
	public void onVisitFailure(String url,String msg) {
	}

}
