/*
 * Shows one event's details. onCreate reads the event id, optional day count, share path and list
 * flag from the Intent, then requests the event info. onVisitSuccess fills the views from that
 * reply and also handles the collection add, collection delete and like replies, telling them
 * apart by request string. onClick passes types 0, 1 and 2 to initAnt, and antEnd sends the
 * request matching each type; onLogin resends a collection request after login. Shared state: name
 * stays null until the info reply arrives and gates collecting and sharing; collection_code is -1
 * before the reply, 0 when not collected, otherwise the collection record id; delete_collection
 * records a delete so the back paths can report it.
 */
package com.quanebex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanebex.application.MyException;
import com.quanebex.bean.User;
import com.quanebex.map.MapActivity;
import com.quanebex.utils.BitmapTools;
import com.quanebex.utils.Const;
import com.quanebex.utils.JSONTools;
import com.quanebex.view.LoginDialog;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

/**
 * 活动详情
 */
public class EventDefiniteActivity extends BaseNetActivity implements LoginDialog.LoginDialogLoginClickListener {

	@ViewInject(R.id.event_definite_name) // 活动名称
	private TextView event_name;
	@ViewInject(R.id.event_definite_iv)
	// 内容图
	private ImageView banner_iv;
	@ViewInject(R.id.event_definite_back_iv)
	// 返回
	private ImageView back_iv;
	@ViewInject(R.id.event_definite_sponsor)
	// 主办发
	private TextView event_sponsor;
	@ViewInject(R.id.event_definite_sponsor_rl)
	private RelativeLayout event_sponsor_rl;
	@ViewInject(R.id.event_definite_webview)
	// webView
	private WebView webView;
	@ViewInject(R.id.event_definite_address)
	// 地址
	private TextView event_address;
	@ViewInject(R.id.event_definite_bar_id)
	// 加载进度条
	private ProgressBar progressBar;
	@ViewInject(R.id.event_definite_content_rl)
	// 内容主体
	private RelativeLayout content_rl;
	/**
	 * Loads the banner picture in onVisitSuccess and the share picture in onClick, showing the
	 * placeholder set up in initViews while loading.
	 */
	private BitmapUtils bitmapUtils;
	// 定位、地址、主办方和剩余天数
	private String gps_str, address_str, school_name, day_num;
	@ViewInject(R.id.event_definite_address_btn)
	private Button gps_btn;
	@ViewInject(R.id.event_definite_time)
	// 时间
	private TextView event_time;
	@ViewInject(R.id.event_definite_collection)
	private ImageView collection_iv;

	private String name;
	/**
	 * event_id comes from the Intent, 0 when absent, and builds the info and like request strings
	 * that onVisitSuccess compares against; sponsor_id is filled from m_id in the info reply and
	 * passed to the sponsor and map screens.
	 */
	private int event_id, sponsor_id;
	private boolean from_fragment;// 是否从列表中进入
	// 判断收藏状态
	private int collection_code = -1;

	/**
	 * Set true only after a successful delete and false after a successful add; together with
	 * from_fragment it decides whether going back returns DEFINITE_EVENT_RESULT with the event id.
	 */
	private boolean delete_collection;

	@ViewInject(R.id.event_definite_share)
	private ImageView share_iv;
	@ViewInject(R.id.event_definite_like_iv)
	// 点“赞”
	private ImageView like_iv;
	@ViewInject(R.id.event_definite_like_num)
	private TextView like_num_tv;
	@ViewInject(R.id.event_definite_like_rl)
	private RelativeLayout like_rl;
	// 点赞状态和点赞数
	private int is_like, like_num;
	@ViewInject(R.id.event_definite_zan_tv)
	private TextView zan_tv;

	// 分享
	private String event_url;
	// 时间状态
	@ViewInject(R.id.event_definite_time_over)
	private TextView day_over_tv;
	// 金额
	@ViewInject(R.id.event_definite_money)
	private TextView money_tv;
	// 立即咨询
	@ViewInject(R.id.event_definite_tel_rl)
	private RelativeLayout tel_rl;
	/**
	 * Filled from the tel field of the info reply; while it is null or empty, tapping the consult
	 * row does nothing.
	 */
	private String tel_num;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_definite);
		ViewUtils.inject(this);

		Intent intent = getIntent();
		if (intent != null) {
			event_id = intent.getIntExtra("event_id", 0);
			// day_num may stay null here; the info reply then supplies it from end_day and
			// initStatus formats it.
			day_num = intent.getStringExtra("day_num");
			event_url = intent.getStringExtra("event_url");
			from_fragment = intent.getBooleanExtra("from_fragment", false);
		}

		// The request string is also the key onVisitSuccess matches the reply by, so both places
		// must build it the same way.
		baseGo2NetOnGet("activity_info.php?ac_id=" + event_id, true, null);

		// Must be created before initViews, which registers its default loading image.
		bitmapUtils = new BitmapUtils(this);
		back_iv.setOnClickListener(this);

		initViews();
	}

	@Override
	protected void antEnd(int type) {
		// The cases match the types onClick passes to initAnt: 0 adds a collection for this event,
		// 1 deletes the collection record whose id is collection_code, 2 sends a like. Each reply
		// is handled in onVisitSuccess.
		switch (type) {
		case 0:
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("obj_id", String.valueOf(event_id)));
			params.add(new BasicNameValuePair("obj_type", "activity"));
			baseGo2NetOnGet("collection_api.php?ac=add", true, params);
			break;
		case 1:
			ArrayList<NameValuePair> params1 = new ArrayList<NameValuePair>();
			params1.add(new BasicNameValuePair("id", String.valueOf(collection_code)));
			baseGo2NetOnGet("collection_api.php?ac=del", true, params1);
			break;
		case 2:
			baseGo2NetOnGet("activity_like.php?ac_id=" + event_id, true, null);
			break;
		}
	}

	private void initViews() {
		// The placeholder is decoded from the raw drawable and its stream closed. It is fitted
		// using the screen width and also registered as the loading image, so the banner shows it
		// until the remote picture arrives.
		InputStream is = getResources().openRawResource(R.drawable.event_loading_bg);
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		BitmapTools.initImageMatrix(banner_iv, bitmap, mScreenWidth);
		bitmapUtils.configDefaultLoadingImage(bitmap);
		banner_iv.setImageBitmap(bitmap);

		event_sponsor_rl.setOnClickListener(this);
		tel_rl.setOnClickListener(this);
		collection_iv.setOnClickListener(this);
		share_iv.setOnClickListener(this);
		// A day text passed in by the caller is shown as is, except the ended marker, which also
		// gets the ended background.
		if ("已结束".equals(day_num)) {
			day_over_tv.setText("已结束");
			day_over_tv.setBackgroundResource(R.drawable.event_list_item_tv_over_bg);
		} else {
			day_over_tv.setText(day_num);
		}
		gps_btn.setOnClickListener(this);
		like_rl.setOnClickListener(this);
	}

	// 初始化活动状态
	private void initStatus() {
		// A day count of "0" means running; otherwise the text is parsed, so "3" gives three days
		// remaining and "-1" shows ended with the ended background. Non-numeric text makes
		// Integer.valueOf throw NumberFormatException, which nothing here catches.
		if ("0".equals(day_num)) {
			day_over_tv.setText("正在进行中");
		} else {
			int num = Integer.valueOf(day_num);
			if (num > 0) {
				day_over_tv.setText("还有" + day_num + "天结束");
			} else {
				day_over_tv.setBackgroundResource(R.drawable.event_list_item_tv_over_bg);
				day_over_tv.setText("已结束");
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Only when opened from the list and the collection was removed here is the event id
		// returned, so the caller can learn which item was dropped; the back button in onClick
		// repeats this.
		if (from_fragment && delete_collection) {
			Intent intent = new Intent(this, CollectionActivity.class);
			intent.putExtra("event_id", event_id);
			setResult(Const.DEFINITE_EVENT_RESULT, intent);
		}
		super.onBackPressed();
	}

	@Override
	public void onVisitSuccess(String url_post, ResponseInfo<String> info) {
		super.onVisitSuccess(url_post, info);
		// The info reply shares this method with the collection and like replies below, and each
		// is chosen by comparing the request string.
		if (url_post.equals("activity_info.php?ac_id=" + event_id)) {
			// The spinner is hidden even if parsing then fails; content_rl becomes visible as soon
			// as the JSON object is obtained.
			progressBar.setVisibility(View.GONE);
			try {
				JSONObject object = JSONTools.getObject(info.result);
				content_rl.setVisibility(View.VISIBLE);

				name = object.getString("ac_name");
				event_name.setText(name);
				String end_time = object.getString("end_date");
				String start_time = object.getString("start_date");
				sponsor_id = object.getInt("m_id");
				// If both dates are empty, the free-text date_memo is shown; if only one is empty,
				// the other is shown; if both are set, they are joined as start -- end.
				if (end_time.equals("") && start_time.equals("")) {
					event_time.setText(object.getString("date_memo"));
				} else if ("".equals(start_time)) {
					event_time.setText(end_time);
				} else if ("".equals(end_time)) {
					event_time.setText(start_time);
				} else {
					event_time.setText(start_time + " -- " + end_time);
				}
				address_str = object.getString("address");
				event_address.setText(address_str);

				school_name = object.getString("m_name");
				event_sponsor.setText(school_name);

				String price = object.getString("ac_price");

				// The price is compared as text: only "0" shows the free label, and anything else,
				// even "0.00", is shown after the yuan sign.
				if ("0".equals(price)) {
					money_tv.setText("免费");
				} else {
					money_tv.setText("￥ " + price);
				}

				// A nonzero is_collection is kept as the record id a later delete sends; 0 leaves
				// the unfilled icon and makes the next tap an add.
				collection_code = object.getInt("is_collection");
				if (collection_code != 0) {
					collection_iv.setImageResource(R.drawable.collection_iv_pre);
				}

				WebSettings settings = webView.getSettings();
				settings.setJavaScriptEnabled(true);
				settings.setLoadWithOverviewMode(true);
				settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

				// The memo HTML is cleaned with the relaxed whitelist plus style on every tag.
				// Each img then gets width:100% so pictures fit the WebView width.
				String memo_html = Jsoup.clean(object.getString("memo"),
						Whitelist.relaxed().addAttributes(":all", "style"));
				Document doc_Dis = Jsoup.parse(memo_html);
				Elements ele_Img = doc_Dis.getElementsByTag("img");
				if (ele_Img.size() != 0) {
					for (Element element : ele_Img) {
						element.attr("style", "width:100%");
					}
				}
				String newHtmlContent = doc_Dis.toString();
				webView.loadDataWithBaseURL("", newHtmlContent, "text/html", "utf-8", null);

				gps_str = object.getString("ac_gps");

				String url = object.getString("ac_pic");
				tel_num = object.getString("tel");

				// end_day is used only when the caller gave no day count; an empty end_day becomes
				// "0", which initStatus shows as running.
				if (day_num == null) {
					day_num = object.getString("end_day");
					if ("".equals(day_num)) {
						day_num = "0";
					}
					initStatus();
				}
				is_like = object.getInt("is_like");
				like_num = object.getInt("likes");

				// The liked icon and count are set only when the user has already liked; otherwise
				// like_num_tv is not touched here.
				if (is_like == 1) {
					like_iv.setImageResource(R.drawable.like_iv_pre);
					like_num_tv.setText(String.valueOf(like_num));
				}

				// The ac_pic path is appended to the fixed site root.
				bitmapUtils.display(banner_iv, "http://www.campus-events.example/" + url);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (MyException e) {
				e.printStackTrace();
			}

		}
		try {
			// 收藏功能的数据解析
			if (url_post.equals("collection_api.php?ac=add")) {
				// Add reply: status 1 means created, with the new id in data.id; status 0 means
				// already collected, and data itself is the id. Any other status resets the icon.
				// Both success cases leave collection_code nonzero, so the next tap deletes.
				JSONObject object = new JSONObject(info.result);
				int status = object.getInt("status");
				if (status == 1) {
					collection_iv.setImageResource(R.drawable.collection_iv_pre);
					// 得到id
					Toast.makeText(this, "收藏成功！", Toast.LENGTH_SHORT).show();
					collection_code = object.getJSONObject("data").getInt("id");
					delete_collection = false;
				} else if (status == 0) {
					collection_iv.setImageResource(R.drawable.collection_iv_pre);
					collection_code = object.getInt("data");
					Toast.makeText(this, "已经收藏过此内容！", Toast.LENGTH_SHORT).show();
				} else {
					collection_iv.setImageResource(R.drawable.collection_iv);
					Toast.makeText(this, "收藏失败，请重新收藏！", Toast.LENGTH_SHORT).show();
				}
			}

			if (url_post.equals("collection_api.php?ac=del")) {
				JSONObject object = new JSONObject(info.result);
				int status = object.getInt("status");
				// After a delete, collection_code returns to 0, so the next tap adds again.
				if (status == 1) {
					collection_iv.setImageResource(R.drawable.collection_iv);
					collection_code = 0;
					delete_collection = true;
					Toast.makeText(this, "取消收藏！", Toast.LENGTH_SHORT).show();
				} else {
					collection_iv.setImageResource(R.drawable.collection_iv_pre);
					Toast.makeText(this, "取消收藏失败，请重新取消！", Toast.LENGTH_SHORT).show();
				}
			}
			if (url_post.equals("activity_like.php?ac_id=" + event_id)) {
				JSONObject jsonObject = new JSONObject(info.result);
				int status = jsonObject.getInt("status");
				// The displayed count is like_num + 1, while like_num itself is not changed. A
				// failure restores the unliked icon.
				if (status == 1) {
					like_num_tv.setText(String.valueOf(like_num + 1));
					is_like = 1;
				} else {
					like_iv.setImageResource(R.drawable.like_iv);
					Toast.makeText(this, "点”赞“失败，请重新点！", Toast.LENGTH_SHORT).show();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	// 判断是否登陆
	private boolean isLogining() {
		// When no user or user name is stored, a LoginDialog is built with this activity as listener, and
		// onLogin repeats the collection request after login.
		boolean is_login = false;
		try {
			User user = dbUtils.findFirst(Selector.from(User.class));
			if (user == null || user.getName() == null) {
				LoginDialog dialog = new LoginDialog(this, R.style.dialog);
				dialog.setLoginClickListener(EventDefiniteActivity.this);
			} else {
				is_login = true;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return is_login;
	}

	@Override
	public void onClick(View v) {
		// The back button repeats onBackPressed's result logic before finishing.
		if (v == back_iv) {
			if (from_fragment && delete_collection) {
				Intent intent = new Intent(this, CollectionActivity.class);
				intent.putExtra("event_id", event_id);
				setResult(Const.DEFINITE_EVENT_RESULT, intent);
			}
			finish();
		} else if (v == event_sponsor_rl) {// 跳转到主办方界面
			Intent intent = new Intent(this, SchoolDefiniteActivity.class);
			intent.putExtra("school_id", sponsor_id);
			startActivity(intent);
		} else if (v == gps_btn && gps_str != null && Const.sqlitStr(gps_str).length > 1) {
			Intent intent = new Intent(this, MapActivity.class);
			// The gps string is split with longitude at index 0 and latitude at index 1; before
			// the info response, or without both parts, the tap does nothing. Double.valueOf
			// throws on non-numeric parts.
			String[] strs = Const.sqlitStr(gps_str);
			intent.putExtra("latitude", Double.valueOf(strs[1]));
			intent.putExtra("longitude", Double.valueOf(strs[0]));
			intent.putExtra("address_str", address_str);
			intent.putExtra("school_name", school_name);
			intent.putExtra("school_id", sponsor_id);
			startActivity(intent);
		} else if (v == tel_rl) {
			// ACTION_CALL dials the number directly instead of opening the dialer.
			if (tel_num != null && !"".equals(tel_num)) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + tel_num));
				startActivity(intent);
			}
		} else if (v == collection_iv) {
			// Collecting needs a logged-in user and a loaded info reply, with name set. A
			// collection_code of 0 starts an add (type 0), and any other value starts a delete
			// (type 1).
			if (isLogining()) {
				if (name != null) {
					if (collection_code == 0) {
						initAnt(collection_iv, R.drawable.collection_iv_pre, 0);
					} else {
						initAnt(collection_iv, R.drawable.collection_iv, 1);
					}
				} else {
					Toast.makeText(EventDefiniteActivity.this, "数据加载中，请稍微再收藏", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (v == share_iv) {
			// progressBar serves as the container only to obtain the share bitmap. The share
			// starts only in onLoadCompleted, so a failed load shares nothing.
			if (name != null) {
				bitmapUtils.display(progressBar, "http://www.campus-events.example/" + event_url, new BitmapLoadCallBack<View>() {

					@Override
					public void onLoadFailed(View container, String uri, Drawable drawable) {
					}

					@Override
					public void onLoadCompleted(View container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
							BitmapLoadFrom from) {
						String str = getResources().getString(R.string.share_content_event);
						initShare("【" + name + "】" + str, name, bitmap, 2);
					}
				});
			} else {
				Toast.makeText(EventDefiniteActivity.this, "数据加载中，请稍微再分享", Toast.LENGTH_SHORT).show();
			}
		} else if (v == like_rl) {
			// Only one like is allowed: is_like comes from the info reply and becomes 1 after a
			// successful like. The floating zan text is shown, then hidden after 1000 ms by a
			// Handler created on the UI thread.
			if (is_like == 0) {
				initAnt(like_iv, R.drawable.like_iv_pre, 2);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.zan_tv);
				zan_tv.setVisibility(View.VISIBLE);
				zan_tv.startAnimation(animation);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						zan_tv.setVisibility(View.GONE);

					}
				}, 1000);
			} else {
				Toast.makeText(this, "已经“赞”过一次", Toast.LENGTH_SHORT).show();
			}
		}

	}

	// 收藏功能的登陆
	@Override
	public void onLogin() {
		// Same requests as antEnd types 0 and 1, chosen by the current collection state once login
		// completes. Still -1 (the info has not arrived), the add is asked for.
		if (collection_code <= 0) {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("obj_id", String.valueOf(event_id)));
			params.add(new BasicNameValuePair("obj_type", "activity"));
			baseGo2NetOnGet("collection_api.php?ac=add", true, params);
		} else {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("id", String.valueOf(collection_code)));
			baseGo2NetOnGet("collection_api.php?ac=del", true, params);
		}
	}

	@Override
	protected void onResume() {
		// The page name must be the same as the one given to onPageEnd in onPause for the two
		// analytics calls to pair up.
		super.onResume();
		// 统计页面
		MobclickAgent.onPageStart("EventDefiniteActivity");
		// 统计时长
		MobclickAgent.onResume(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// 保证 onPageEnd 在 onPause 之前调用
		MobclickAgent.onPageEnd("EventDefiniteActivity");
		MobclickAgent.onPause(this);
	}

}
