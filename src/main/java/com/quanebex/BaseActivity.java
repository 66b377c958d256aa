/*
 * Builds the home screens' sliding menu and answers its rows. onCreate creates and attaches the
 * SlidingMenu, wires every row to one listener, then makes an XUtilsTools client that reports back
 * to this activity. The update row sends check_appver.php, and the reply arrives in
 * onVisitSuccess. initNetVersion parses it and, when a newer version exists, hands it to
 * updateFound for the subclass to show. Other rows clear the image cache, open feedback, share the
 * app text or open the dialer.
 */
package com.quanebex;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quanebex.bean.User;
import com.quanebex.inter.OnVisitListener;
import com.quanebex.utils.XUtilsTools;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.ResponseInfo;
import com.slidingmenu.lib.SlidingMenu;
import com.umeng.fb.FeedbackAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the home screens. It creates the SlidingMenu and attaches it in onCreate, before the
 * subclass sets its content; the left (primary) menu is the settings menu (layout slidingmenumain)
 * and its rows are handled here. Subclasses add the secondary menu themselves.
 */
public class BaseActivity extends FragmentActivity implements OnVisitListener {
	/**
	 * Protected so subclasses can add to the menu after super.onCreate has created it.
	 */
	protected SlidingMenu slidingMenu;

	private View back_iv;
	private View about_rl;
	private View check_update_rl;
	private View clear_rl;
	private View feedback_rl;
	private View share_rl;
	private TextView tel_tv;

	private XUtilsTools xUtilsTools;
	/**
	 * Kept in a field so the about layout's back icon listener can dismiss it.
	 */
	private Dialog about_dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
		// LEFT_RIGHT lets the menu open from either side, but only the primary menu layout is set
		// here.
		slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		slidingMenu.setMenu(R.layout.slidingmenumain);
		// SLIDING_CONTENT moves only the content area when the menu opens, not the whole window.
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

		// The rows are looked up through slidingMenu because setMenu put the menu layout into it,
		// not into the activity's content view.
		back_iv = slidingMenu.findViewById(R.id.menu_back_iv);
		about_rl = slidingMenu.findViewById(R.id.menu_about_rl);
		check_update_rl = slidingMenu.findViewById(R.id.menu_check_update_rl);
		clear_rl = slidingMenu.findViewById(R.id.menu_clear_rl);
		feedback_rl = slidingMenu.findViewById(R.id.menu_feedack_rl);
		share_rl = slidingMenu.findViewById(R.id.menu_share_rl);
		tel_tv = (TextView) slidingMenu.findViewById(R.id.menu_tel_tv);
		// All seven rows share menuClickListener, which tells them apart by comparing the clicked
		// view with these fields.
		back_iv.setOnClickListener(menuClickListener);
		about_rl.setOnClickListener(menuClickListener);
		check_update_rl.setOnClickListener(menuClickListener);
		clear_rl.setOnClickListener(menuClickListener);
		feedback_rl.setOnClickListener(menuClickListener);
		share_rl.setOnClickListener(menuClickListener);
		tel_tv.setOnClickListener(menuClickListener);

		// checkUpdate depends on this client, and its replies come back through this activity's
		// OnVisitListener methods.
		xUtilsTools = new XUtilsTools(this);
		xUtilsTools.setListener(this);
	}

	/**
	 * The left menu rows get their own listener, so they never reach a subclass's onClick(View).
	 */
	private View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == back_iv) {
				// Closes the menu by bringing the content back.
				slidingMenu.showContent();
			} else if (v == about_rl) {
				showAbout();
			} else if (v == check_update_rl) {
				checkUpdate();
			} else if (v == clear_rl) {
				// Clears BitmapUtils' cache for this context, then confirms with a toast.
				new BitmapUtils(BaseActivity.this).clearCache();
				Toast.makeText(BaseActivity.this, "缓存已清除", Toast.LENGTH_SHORT).show();
			} else if (v == feedback_rl) {
				new FeedbackAgent(BaseActivity.this).startFeedbackActivity();
			} else if (v == share_rl) {
				// Sends a text/plain ACTION_SEND with the app name as subject and
				// share_content_app as body, wrapped in a chooser titled menu_share.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content_app));
				startActivity(Intent.createChooser(intent, getString(R.string.menu_share)));
			} else if (v == tel_tv) {
				// The row reads like "客服电话：0571-88888888"; only the number part is dialled.
				String tel = tel_tv.getText().toString().replaceAll("[^0-9-]", "");
				// replaceAll keeps only digits and hyphens, so "Tel 010-123" becomes "010-123".
				// ACTION_DIAL only fills in the dialer, and nothing is called until the user
				// presses call there.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
				startActivity(intent);
			}
		}
	};

	// 关于：显示 about 布局，版本号取自 PackageManager
	private void showAbout() {
		// Inflated without a parent, so the dialog becomes its container.
		View view = LayoutInflater.from(this).inflate(R.layout.about, null);
		TextView version_tv = (TextView) view.findViewById(R.id.about_version_tv);
		try {
			// A versionName of "2.1" shows "版本：V2.1". If the package lookup fails, the text keeps
			// the layout's own value.
			version_tv.setText("版本：V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Uses a window theme without a title bar, so the about layout fills the window rather
		// than a small dialog box.
		about_dialog = new Dialog(this, android.R.style.Theme_Light_NoTitleBar);
		about_dialog.setContentView(view);
		view.findViewById(R.id.about_back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				about_dialog.dismiss();
			}
		});
		about_dialog.show();
	}

	// 检查更新：与 SplashActivity.checkVersion 相同的请求
	private void checkUpdate() {
		try {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			// Reads the first stored User. With no row or a null name, u_id "0" is sent; otherwise
			// the user's uID is sent.
			User user = DbUtils.create(this).findFirst(Selector.from(User.class));
			if (user != null && user.getName() != null) {
				pairs.add(new BasicNameValuePair("u_id", user.getuID() + ""));
			} else {
				pairs.add(new BasicNameValuePair("u_id", "0"));
			}
			// The name passed here must match the "check_appver.php" test in onVisitSuccess, or
			// the reply is ignored.
			xUtilsTools.visitServerOnGet("check_appver.php", false, pairs);
		} catch (DbException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads check_appver.php as SplashActivity.initNetVersion does: status 1 brings a newer
	 * version (v_limit 2 forced, v_num, v_url), which the home screen shows in its own update
	 * dialog through updateFound.
	 */
	private void initNetVersion(String json) {
		try {
			JSONObject response = new JSONObject(json);
			// Any status other than 1 counts as up to date and shows a toast. A missing key or
			// malformed JSON throws JSONException, which is only logged, so no toast appears.
			if (response.getInt("status") == 1) {
				JSONObject object = response.getJSONObject("data");
				// v_limit 2 gives true, and v_limit 1 gives false. The arguments go in this order:
				// forced flag, download url, version number.
				updateFound(object.getInt("v_limit") == 2, object.getString("v_url"), object.getString("v_num"));
				return;
			}
			Toast.makeText(this, "已是最新版本", Toast.LENGTH_SHORT).show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** The home screens show their update dialog with these, as with the splash's extras. */
	protected void updateFound(boolean updata, String updata_url, String new_version) {
	}

	@Override
	public void onVisitSuccess(String url_post, ResponseInfo<String> info) {
		// Replies to any other request name are ignored here.
		if ("check_appver.php".equals(url_post)) {// 检测版本更新
			initNetVersion(info.result);
		}
	}

	/**
	 * Failures and starts do nothing, so a failed update check shows the user nothing.
	 */
	@Override
	public void onVisitFailure(String url_post, String msg) {
	}

	@Override
	public void onVisitStart(String url_post) {
	}
}
