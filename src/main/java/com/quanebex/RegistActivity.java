/*
 * Signs a user in with a phone number and an SMS code. The code button checks the number, greys
 * itself and starts a one-second countdown on the handler while asking send_code.php for a code.
 * The login button checks the agreement tick, both fields and the number format, then calls
 * user_api.php. Replies arrive through onVisitStart and onVisitSuccess, told apart by script name;
 * a successful login copies the reply into the first stored User, saves it and returns it to the
 * caller with Const.MINE_RESULTCODE.
 */
package com.quanebex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanebex.bean.User;
import com.quanebex.utils.Const;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends BaseNetActivity {

	@ViewInject(R.id.regist_autocode_btn)
	private Button btn;
	@ViewInject(R.id.regist_tel_et)
	private EditText phone_et;
	@ViewInject(R.id.regist_autocode_et)
	private EditText code_et;
	@ViewInject(R.id.regist_back_iv)
	private ImageView back_iv;
	@ViewInject(R.id.regist_log_in_btn)
	private Button login_btn;
	@ViewInject(R.id.regist_agree_tv)
	private TextView agree_tv;
	@ViewInject(R.id.regist_agree_net)
	private TextView agree_net;
	private ProgressDialog dialog;
	/**
	 * Seconds left in the countdown; 60 also marks "no countdown running", which onClick checks
	 * before sending another code.
	 */
	private int num = 60;
	/**
	 * Each message 0 is one tick: from 60 the first tick shows 59, and after sixty ticks num hits
	 * 0, the button text and background are restored and num returns to 60 so a new code can be
	 * asked for.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				num = num - 1;
				btn.setText(num + "秒后重新获取");
				if (num != 0) {
					// 每秒倒计时一次
					sendEmptyMessageDelayed(0, 1000);
				} else {
					// Drops any queued tick so nothing restarts the countdown after the reset.
					removeCallbacksAndMessages(null);
					btn.setText("获取验证码");
					btn.setBackgroundResource(R.drawable.regist_yanzhengma_btn);
					num = 60;
				}
				break;
			default:
				break;
			}
		};

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist);
		ViewUtils.inject(this);
		initViews();
	}

	private void initViews() {
		agree_net.setOnClickListener(this);
		back_iv.setOnClickListener(this);
		agree_tv.setOnClickListener(this);
		btn.setOnClickListener(this);
		login_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == back_iv) {
			finish();
		} else if (v == agree_tv) {
			// The text of agree_tv serves as the agreement tick: empty means not agreed, the
			// R.string.dagou text means agreed, and login reads the same state.
			if (agree_tv.getText().equals("")) {
				agree_tv.setText(R.string.dagou);
			} else {
				agree_tv.setText("");
			}
		} else if (v == btn) {
			// Taps during a running countdown are ignored.
			if (num == 60) {
				sendCode();
			}
		} else if (v == login_btn) {
			login();
		} else if (v == agree_net) {
			Intent intent = new Intent(this, AgreementActivity.class);
			startActivity(intent);
		}
	}

	private void login() {
		if (agree_tv.getText().equals("")) {
			Toast.makeText(this, "请同意“服务条款”再登录", Toast.LENGTH_SHORT).show();
			return;
		}
		String phone_str = phone_et.getText().toString();
		if ("".equals(phone_str)) {
			Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		String code_str = code_et.getText().toString();
		if ("".equals(code_str)) {
			Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// Eleven digits: a 1, then 3, 5, 7 or 8, then nine digits.
		String p = "1[3578][0-9]{9}";
		Pattern pattern = Pattern.compile(p);
		Matcher m = pattern.matcher(phone_str);
		if (!m.matches()) {
			Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			return;
		}
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("mobile", phone_str));
		nameValuePairs.add(new BasicNameValuePair("code", code_str));
		try {
			// NameNotFoundException is only printed; the reply comes back through onVisitStart and
			// onVisitSuccess with url_post "user_api.php".
			xUtilsTools.visitServerOnGet("user_api.php", false, nameValuePairs);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void sendCode() {
		String context = phone_et.getText().toString();
		if ("".equals(context)) {
			Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// Same number rule as in login.
		String p = "1[3578][0-9]{9}";
		Pattern pattern = Pattern.compile(p);
		Matcher m = pattern.matcher(context);
		if (!m.matches()) {
			Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("mobile", context));
			// The button greys and the countdown starts before the request goes out; a reply with
			// a bad status only shows a toast, so the countdown keeps running either way.
			btn.setBackgroundResource(R.drawable.regist_yanzhengma_btn_huise);
			handler.sendEmptyMessage(0);
			xUtilsTools.visitServerOnGet("send_code.php", false, nameValuePairs);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onVisitSuccess(String url_post, ResponseInfo<String> info) {
		super.onVisitSuccess(url_post, info);
		if (url_post.equals("send_code.php")) {
			try {
				JSONObject jsonObject = new JSONObject(info.result);
				int status = jsonObject.getInt("status");
				if (status != 1) {
					Toast.makeText(this, "短信下发失败，请重新获取", Toast.LENGTH_SHORT)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (url_post.equals("user_api.php")) {
			// Closes the dialog that onVisitStart opened for this same request.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			try {
				JSONObject jsonObject1 = new JSONObject(info.result);
				int status = jsonObject1.getInt("status");
				if (status == 1) {
					JSONObject data = jsonObject1.getJSONObject("data");
					// The first stored User row is updated in place with the server fields and the
					// typed phone number, then saved.
					User user = dbUtils.findFirst(Selector.from(User.class));
					user.setuID(data.getInt("uid"));
					user.setName(data.getString("username"));
					user.setNick_name(data.getString("nickname"));
					user.setImg_url(data.getString("user_pic"));
					user.setTel_num(phone_et.getText().toString());
					// Carries the user's names, picture and id back to the activity that started
					// this one.
					Intent intent = new Intent();
					intent.putExtra("nickname", user.getNick_name());
					intent.putExtra("username", user.getName());
					intent.putExtra("img_url", user.getImg_url());
					intent.putExtra("u_id", user.getuID());
					dbUtils.saveOrUpdate(user);
					setResult(Const.MINE_RESULTCODE, intent);
					finish();
				} else if (status == 0) {
					Toast.makeText(this, "验证码错误，请重新获取验证码！",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "登录失败，请重新登录！", Toast.LENGTH_SHORT)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onVisitStart(String url_post) {
		super.onVisitStart(url_post);
		if (url_post.equals("user_api.php")) {
			// Only the login request shows a progress dialog, using the login_dialog layout;
			// onVisitSuccess dismisses it.
			dialog = new ProgressDialog(this);
			dialog.show();
			dialog.setContentView(R.layout.login_dialog);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page tracking for analytics, paired with the calls in onPause.
		MobclickAgent.onPageStart("RegistActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("RegistActivity");
		MobclickAgent.onPause(this);
	};

}
