/*
 * Shows a phone-number login dialog where the user requests a verification code, enters it and
 * signs in after accepting the service terms. Only the (Context, int) constructor creates the
 * network helper, the database and the views and shows the dialog; the other two call just the
 * superclass. Both requests go through XUtilsTools, whose callbacks here are told apart by script
 * name, with a progress spinner kept only for the login call. A successful login writes the
 * returned profile into the first stored User row and then calls the listener given to
 * setLoginClickListener, which must be set beforehand.
 */
package com.quanebex.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanebex.AgreementActivity;
import com.quanebex.R;
import com.quanebex.bean.User;
import com.quanebex.inter.OnVisitListener;
import com.quanebex.utils.XUtilsTools;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.ResponseInfo;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialog extends Dialog implements View.OnClickListener, OnVisitListener{
	private ImageView back_iv;
	private Button login_btn;
	private EditText phone_et;
	private Button code_btn;
	private EditText code_et;
	private TextView agree_tv;
	private TextView agree_net;
	
	private LoginDialogLoginClickListener loginClickListener;
	private Context mContext;
	private XUtilsTools xUtilsTools;
	/**
	 * Seconds left before another code can be requested; 60 means no countdown is running, which
	 * onClick checks before sending.
	 */
	private int num = 60;
	private DbUtils dbUtils;
	private ProgressDialog dialog;
	/**
	 * Drives the resend countdown: each what-0 message lowers num and reschedules itself a second
	 * later, so the first shows 59; the sixtieth brings num to 0, and the handler clears pending
	 * messages, restores the button text and background and puts num back to 60.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				num--;
				code_btn.setText(num+"秒后重新获取");
				if (num == 0) {
					removeCallbacksAndMessages(null);
					code_btn.setText("获取验证码");
					code_btn.setBackgroundResource(R.drawable.regist_yanzhengma_btn);
					num = 60;
				} else {
					sendEmptyMessageDelayed(0, 1000);
				}
				break;
			default:
				break;
			}
		};
	};
	
	public LoginDialog(Context context) {
		super(context);
	}

	public LoginDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		// The listener is registered before any request can be made, so the visit callbacks below
		// receive every reply.
		xUtilsTools = new XUtilsTools(mContext);
		xUtilsTools.setListener(this);
		// Local database holding the User row that a successful login updates.
		dbUtils = DbUtils.create(mContext);
		dbUtils.configAllowTransaction(true);
		dbUtils.configDebug(true);
		initViews();
	}
	
	public LoginDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	public void setLoginClickListener(LoginDialogLoginClickListener loginClickListener) {
		this.loginClickListener = loginClickListener;
	}

	private void initViews() {
		LinearLayout view = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.regist, null);
		
		back_iv = (ImageView) view.findViewById(R.id.regist_back_iv);
		back_iv.setOnClickListener(this);
		
		login_btn = (Button) view.findViewById(R.id.regist_log_in_btn);
		login_btn.setOnClickListener(this);
		
		phone_et = (EditText) view.findViewById(R.id.regist_tel_et);
		
		code_btn = (Button) view.findViewById(R.id.regist_autocode_btn);
		code_btn.setOnClickListener(this);
		
		code_et = (EditText) view.findViewById(R.id.regist_autocode_et);
		
		agree_tv = (TextView) view.findViewById(R.id.regist_agree_tv);
		agree_tv.setOnClickListener(this);
		
		agree_net = (TextView) view.findViewById(R.id.regist_agree_net);
		agree_net.setOnClickListener(this);
		
		// Showing from inside initViews means that constructing the dialog through the themed
		// constructor displays it at once.
		show();
		setContentView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
	}
	
	private void login(){
		// Empty text on agree_tv is the not-agreed state; clicking it toggles between empty and
		// the R.string.dagou text.
		if (agree_tv.getText().equals("")) {
			Toast.makeText(mContext, "请同意“服务条款”再登录", Toast.LENGTH_SHORT).show();
		} else {
			String phone_str = phone_et.getText().toString();
			// Checks run in the order terms, empty phone, empty code, then pattern, and only the
			// first failure is reported.
			if ("".equals(phone_str)) {
				Toast.makeText(mContext, "手机号码不能为空", Toast.LENGTH_SHORT).show();
			} else {
				String code_str = code_et.getText().toString();
				if ("".equals(code_str)) { 
					Toast.makeText(mContext, "验证码不能为空", Toast.LENGTH_SHORT).show();
				} else {
					// Eleven digits starting with 1, the second digit 3, 5, 7 or 8.
					String p = "1[3578][0-9]{9}";					
					Pattern pattern = Pattern.compile(p);										
					Matcher m = pattern.matcher(phone_str);					
					if(!m.matches()){
						Toast.makeText(mContext, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
					}else{
						ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
						pairs.add(new BasicNameValuePair("mobile", phone_str));
						pairs.add(new BasicNameValuePair("code", code_str));
						try {
							// A GET to user_api.php carrying mobile and code; its reply is handled
							// by the user_api.php branch of onVisitSuccess.
							xUtilsTools.visitServerOnGet("user_api.php", false, pairs);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	private void sendCode() {
		String context = phone_et.getText().toString();
		if ("".equals(context)) {
			Toast.makeText(mContext, "手机号码不能为空", Toast.LENGTH_SHORT).show();
		} else {
			// Same pattern as login, so a code is requested only for a number login would accept.
			String p = "1[3578][0-9]{9}";					
			Pattern pattern = Pattern.compile(p);										
			Matcher m = pattern.matcher(context);					
			if(!m.matches()){
				Toast.makeText(mContext, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				ArrayList<NameValuePair> pairs =new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("mobile", context));
				xUtilsTools.visitServerOnGet("send_code.php", false, pairs);
				// The button is greyed and the countdown started right after the request is
				// issued, without waiting for the server's reply.
				code_btn.setBackgroundResource(R.drawable.regist_yanzhengma_btn_huise);
				handler.sendEmptyMessage(0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == back_iv) {
			this.dismiss();
		} else if (v == login_btn) {
			login();
		} else if (v == code_btn) {
			// A click while the countdown runs, with num below 60, is ignored.
			if (num == 60)
				sendCode();
		} else if (v == agree_tv) {
			if (agree_tv.getText().equals("")) {
				agree_tv.setText(R.string.dagou);
			} else {
				agree_tv.setText("");
			}
		} else if (v == agree_net) {
			Intent intent = new Intent(mContext, AgreementActivity.class);
			mContext.startActivity(intent);
		}
	}

	@Override
	public void onVisitSuccess(String url_post, ResponseInfo<String> info) {
		if (url_post.equals("send_code.php")) {
			
		}
		if (url_post.equals("user_api.php")){			
			if(dialog!=null && dialog.isShowing()){
				dialog.dismiss();
			}
			try {
				JSONObject object1 = new JSONObject(info.result);
				int status = object1.getInt("status");
				if(status==1)
				{
					// 获取返回数据，正常登陆
					JSONObject object = object1.getJSONObject("data");
					// The first stored User row is reused and overwritten instead of a new one
					// being inserted; the phone number comes from the input field rather than the
					// reply.
					User user = dbUtils.findFirst(Selector.from(User.class));
					user.setuID(object.getInt("uid"));
					user.setName(object.getString("username"));
					user.setNick_name(object.getString("nickname"));
					user.setImg_url(object.getString("user_pic"));
					user.setTel_num(phone_et.getText().toString());
					Intent intent = new Intent();
					intent.putExtra("nickname", user.getNick_name());
					
					// 更新数据库
					dbUtils.saveOrUpdate(user);
					
					this.dismiss();
					// The dialog is dismissed before the listener runs.
					loginClickListener.onLogin();
				}
				else if(status==0)
				{
					// Status 0 means a wrong code; any value other than 0 or 1 gets the generic
					// failure message.
					Toast.makeText(mContext, "验证码错误，请重新获取验证码！", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(mContext, "登录失败，请重新登录！", Toast.LENGTH_SHORT).show();
				}
			
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onVisitFailure(String url_post, String msg) {
		// 登录请求失败时关闭进度框（网络异常的提示由XUtilsTools给出）
		if(url_post.equals("user_api.php") && dialog!=null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
	
	@Override
	public void onVisitStart(String url_post) {
		if(url_post.equals("user_api.php")){
			// Spinner shown only for the login request. onVisitSuccess and onVisitFailure dismiss it
			// if it is still showing.
			dialog = new ProgressDialog(mContext);
			dialog.show();
			dialog.setContentView(R.layout.login_dialog);
		}
	}
	
	/** 登录对话框的回调函数 */
	public interface LoginDialogLoginClickListener {
		/**
		 * Called once the profile is saved and the dialog dismissed.
		 */
		public void onLogin();
	}
}
