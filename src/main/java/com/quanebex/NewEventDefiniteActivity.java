/*
 * Shows one event's details fetched from the server and lets the user collect, share, like and
 * book it. onCreate reads the event id from the intent and requests activity_info.php.
 * onVisitSuccess handles every response by comparing its url string: the info response fills the
 * views, and the other responses update the collect, like and booking state. Collect and like
 * clicks go through initAnt, and antEnd turns its action code (0 add, 1 remove, 2 like) into the
 * matching request. collectionId, likeState and eventName carry server state between these
 * callbacks, and a non-null eventName shows that the info response has been parsed.
 */
package com.quanebex;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanebex.application.MyException;
import com.quanebex.bean.User;
import com.quanebex.utils.BitmapTools;
import com.quanebex.utils.Const;
import com.quanebex.utils.JSONTools;
import com.quanebex.view.LoginDialog;
import com.quanebex.view.MyScrollView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NewEventDefiniteActivity extends BaseNetActivity implements MyScrollView.ScrollListener, LoginDialog.LoginDialogLoginClickListener {
	@ViewInject(R.id.new_event_definie_banner_iv)
	private ImageView bannerIv;
	@ViewInject(R.id.new_event_definite_back_iv)
	private ImageView backIv;
	@ViewInject(R.id.new_event_definite_bar_id)
	private ProgressBar progressBar;
	@ViewInject(R.id.new_event_definite_scroll)
	private MyScrollView scrollView;
	@ViewInject(R.id.new_event_definite_name)
	private TextView nameText;
	@ViewInject(R.id.new_event_definite_ads)
	private TextView addressText;
	@ViewInject(R.id.new_event_definite_mymoney)
	private TextView priceText;
	@ViewInject(R.id.new_event_definite_time)
	private TextView timeText;
	@ViewInject(R.id.new_event_definite_school_name)
	private TextView schoolNameText;
	@ViewInject(R.id.new_event_definite_web)
	private WebView webView;
	@ViewInject(R.id.new_event_definite_web_tips)
	private WebView tipsWebView;
	@ViewInject(R.id.new_event_definite_collection)
	private ImageView collectionBtn;
	@ViewInject(R.id.new_event_definite_share)
	private ImageView shareBtn;
	@ViewInject(R.id.new_event_definite_aixin_ll)
	private LinearLayout likeLayout;
	@ViewInject(R.id.new_event_definite_aixin)
	private ImageView likeBtn;
	@ViewInject(R.id.new_event_definite_aixin_tv)
	private TextView likeCountText;
	@ViewInject(R.id.new_event_definite_school_rl)
	private RelativeLayout schoolLayout;
	@ViewInject(R.id.new_event_definite_order_rl)
	private RelativeLayout orderLayout;		// 预约
	
	@ViewInject(R.id.new_event_definite_tieshi_btn)
	private TextView noticeBtn;
	@ViewInject(R.id.new_event_definite_intro_btn)
	private TextView introBtn;
	@ViewInject(R.id.new_event_definite_content_head_ll)
	private LinearLayout contentHeadLayout;
	
	// 垂直滚动伪项
	@ViewInject(R.id.new_event_definite_intro_other_btn)
	private TextView introOtherBtn;
	@ViewInject(R.id.new_event_definite_tieshi_other_btn)
	private TextView noticeOtherBtn;
	@ViewInject(R.id.new_event_definite_item_ll)
	private LinearLayout itemLayout;
	
	
	private BitmapUtils bitmapUtils;
	/**
	 * Read from the event_id extra. It forms the info and like urls and the obj_id of collect and
	 * booking requests, so onVisitSuccess rebuilds the same url strings to recognise their
	 * responses.
	 */
	private int eventId;		// 传进来时赋值
	/**
	 * A relative image path appended to the server host when sharing; if the intent gave none, the
	 * share click falls back to eventPic.
	 */
	private String eventUrl;
	/**
	 * Stays null until the info response is parsed; the collect, share and booking clicks check it
	 * and show a wait toast while it is null.
	 */
	String eventName;
	private String eventPic;
	private int schoolId;		// 服务器上赋值
	/**
	 * 0 means not collected; otherwise it is the server's collection record id, sent as the id
	 * parameter when removing. It is set from is_collection, then from the add response's data.id,
	 * and reset to 0 after a delete.
	 */
	private int collectionId;
	/**
	 * 1 once liked, either from is_like or after a successful like; a like click while it is 1
	 * only shows a toast.
	 */
	private int likeState;
	/**
	 * The count from the info response; a successful like displays this plus one without storing
	 * the increment.
	 */
	private int likeCount;
	private boolean collectionCancelled;	// 已取消收藏
	AlertDialog dialog;
	
	/**
	 * When true, the back click hands the event id back to the caller with
	 * Const.DEFINITE_EVENT_RESULT before finishing.
	 */
	private boolean fromFragment;		// 从fragment进入
	/**
	 * Chooses the branch onLogin takes: true resumes a booking, false resumes a collect or
	 * uncollect.
	 */
	boolean loginPending;		// 预约时未登录进行登录操作
	/**
	 * 用于预约
	 */
	private User user;
	
	// 显示介绍/说明, 默认是介绍
	private final int tabIntro = 1;
	private final int tabNotice = 2;
	/**
	 * The tab currently shown; tab clicks compare against it, so clicking the visible tab again
	 * does nothing.
	 */
	private int currentTab = tabIntro;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_event_definite);
		ViewUtils.inject(this);
		
		// 获取id, eventUrl
		Intent intent = getIntent();
		if (intent != null) {
			// Keeps the field's current value, 0, when the extra is absent.
			eventId = intent.getIntExtra("event_id", eventId);
			eventUrl = intent.getStringExtra("event_url");
			fromFragment = intent.getBooleanExtra("from_fragment", false);
		}
		
		bindListeners();
		
		// 填充数据
		String url = "activity_info.php?ac_id=" + eventId;
		// onVisitSuccess matches this same string; its response fills the page and makes the
		// scroll view visible.
		baseGo2NetOnGet(url, true, null);
	}
	
	private void bindListeners() {
		scrollView.setMyScrollViewListener(this);
		backIv.setOnClickListener(this);
		schoolLayout.setOnClickListener(this);
		collectionBtn.setOnClickListener(this);
		shareBtn.setOnClickListener(this);
		orderLayout.setOnClickListener(this);
		
		// banner图加载过程中显示图片
		bitmapUtils = new BitmapUtils(this);
		// The placeholder is decoded once and serves both as the banner's first image and as
		// BitmapUtils' default loading image for later display calls.
		InputStream is = getResources().openRawResource(R.drawable.event_loading_bg);
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		BitmapTools.initImageMatrix(bannerIv, bitmap, mScreenWidth);
		bitmapUtils.configDefaultLoadingImage(bitmap);
		bannerIv.setImageBitmap(bitmap);
		
		noticeBtn.setOnClickListener(this);
		likeLayout.setOnClickListener(this);
		introBtn.setOnClickListener(this);
		introOtherBtn.setOnClickListener(this);
		noticeOtherBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view == backIv) {
			if (fromFragment) {
				Intent intent = new Intent(this, CollectionActivity.class);
				intent.putExtra("event_id", eventId);
				setResult(Const.DEFINITE_EVENT_RESULT, intent);
			}
			this.finish();
		} else if (view == schoolLayout) {
			// 进入校园定制
			Intent intent = new Intent(this, NewSchoolDefiniteActivity.class);
			intent.putExtra("school_id", schoolId);
			startActivity(intent);
		} else if (view == collectionBtn) {
			// 收藏
			if (checkUserLogin()) {
				if (eventName != null) {
					// If not collected yet, the button animates to the collected icon with action
					// 0 (add); otherwise it animates back with action 1 (remove). antEnd receives
					// the same code and sends the request.
					if (collectionId == 0) {
						initAnt(collectionBtn, R.drawable.collection_iv_pre, 0);
					} else {
						initAnt(collectionBtn, R.drawable.collection_iv, 1);
					}
				} else {
					Toast.makeText(this, "数据加载中，请稍微再收藏", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (view == shareBtn) {
			// 分享
			if (eventName != null) {
				// Without an event url, the picture path is shared instead; the field itself is
				// overwritten, so later shares reuse it.
				if (eventUrl == null) {
					eventUrl = eventPic;
				}
				String temp = "http://www.eventhub.example/" + eventUrl;
				// The progress bar is the display target, and the share callback receives the
				// loaded image.
				bitmapUtils.display(progressBar, temp, new ShareBitmapCallBack(this));
			} else {
				Toast.makeText(this, "数据加载中，请稍微再分享", Toast.LENGTH_SHORT).show();
			}
		} else if (view == orderLayout) {
			// 预约
			if (eventName != null) {
				showBespeakDialog();
			} else {
				Toast.makeText(this, "数据加载中，请稍微再预约", Toast.LENGTH_SHORT).show();
			}
		} else if (view == likeLayout) {
			// 喜欢
			if (likeState == 1) {
				Toast.makeText(this, "已经为此活动点过一次赞", Toast.LENGTH_SHORT).show();
			} else {
				// 点赞
				initAnt(likeBtn, R.drawable.aixin_pre, 2);
			}
		} else if (view == introBtn || introOtherBtn == view) {
			// 如果已经显示介绍内容, 则直接取消处理
			if (currentTab != tabIntro) {
				currentTab = tabIntro;
				introBtn.setTextColor(0xffea4c89);
				noticeBtn.setTextColor(0xff4e4d4d);
				webView.setVisibility(View.VISIBLE);
				tipsWebView.setVisibility(View.GONE);
			}
		} else if (view == noticeBtn || view == noticeOtherBtn) {
			if (currentTab != tabNotice) {
				currentTab = tabNotice;
				noticeBtn.setTextColor(0xffea4c89);
				introBtn.setTextColor(0xff4e4d4d);
				tipsWebView.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
			}
		}
	}
	
	private void showBespeakDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout layout;
		TextView cancel, sure, titlescript;
		layout = (RelativeLayout) inflater.inflate(R.layout.my_dialog,null);
		dialog = new AlertDialog.Builder(this).create();
		// show comes before setContentView because AlertDialog installs its own content when first
		// shown, which would replace a layout set earlier.
		dialog.show();
		dialog.setContentView(layout);
		// Uses the same sizing as the other dialogs, screen width minus 60 dp by 170 dp: a 1080 px
		// screen at density 3 gives 900 by 510 px.
		dialog.getWindow().setLayout((int) (mScreenWidth - 60 * density),(int) (density * 170));
		cancel = (TextView) layout.findViewById(R.id.dialog_cancel_tv);
		titlescript = (TextView) layout.findViewById(R.id.dialog_context_tv);
		titlescript.setText("是否预约该活动？");
		cancel.setOnClickListener(new BespeakCancelListener(this));
		sure = (TextView) layout.findViewById(R.id.dialog_sure_tv);
		sure.setOnClickListener(new BespeakConfirmListener(this));
	}
	
	/**
	 * 访问预约接口
	 * name和sex字段填空字符串
	 */
	final void submitBespeak() {
		// The parameters come from the cached user, which checkUserLogin or onLogin loads first;
		// the response reaches onVisitSuccess under the bare url bespeak_api.php.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", "activity"));
		params.add(new BasicNameValuePair("obj_id", String.valueOf(eventId)));
		params.add(new BasicNameValuePair("u_id", String.valueOf(user.getuID())));
		params.add(new BasicNameValuePair("user_name", user.getName()));
		params.add(new BasicNameValuePair("tel", user.getTel_num()));
		params.add(new BasicNameValuePair("name", ""));
		params.add(new BasicNameValuePair("sex", ""));
		
		try {
			xUtilsTools.visitServerOnGet("bespeak_api.php", false, params);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检测登录
	 * 
	 * @return 是否已经登录
	 */
	final boolean checkUserLogin() {
		// The result starts true and turns false when the first stored user has no name or the
		// query throws.
		boolean result = true;
		try {
			user = dbUtils.findFirst(Selector.from(User.class));
			// A stored user without a name counts as logged out; a LoginDialog is built with this
			// activity as its login listener, which is how onLogin gets called back.
			if (user.getName() == null) {
				LoginDialog loginDialog = new LoginDialog(
						NewEventDefiniteActivity.this, R.style.dialog);
				loginDialog.setLoginClickListener(NewEventDefiniteActivity.this);
				result = false;
			}
		} catch (DbException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	@Override
	protected void antEnd(int action) {
		// The action codes match the initAnt calls in onClick: 0 adds a collection for this event,
		// 1 deletes record collectionId, 2 likes the event. The urls used here are the exact
		// strings onVisitSuccess matches.
		switch (action) {
		case 0:
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("obj_id", String.valueOf(eventId)));
			params.add(new BasicNameValuePair("obj_type", "activity"));
			baseGo2NetOnGet("collection_api.php?ac=add", true, params);
			break;
		case 1:
			List<NameValuePair> params1 = new ArrayList<NameValuePair>();
			params1.add(new BasicNameValuePair("id", String.valueOf(collectionId)));
			baseGo2NetOnGet("collection_api.php?ac=del", true, params1);
			break;
		case 2:
			baseGo2NetOnGet("activity_like.php?ac_id=" + eventId, true, null);
			break;
		}
	}

	@Override
	public void onVisitSuccess(String url, ResponseInfo<String> response) {
		super.onVisitSuccess(url, response);
		progressBar.setVisibility(View.GONE);	// 隐藏progressbar
		
		try {
			// Responses are identified only by the request url string. A url that matches no
			// branch changes nothing beyond hiding the progress bar.
			if (url.equals("activity_info.php?ac_id=" + eventId)) {
				scrollView.setVisibility(View.VISIBLE);
				// Any missing key throws and ends the whole method, so views after the failing
				// field keep their previous content.
				JSONObject origin = JSONTools.getObject(response.result);
				eventPic = origin.getString("ac_pic");
				eventName = origin.getString("ac_name");
				
				nameText.setText(eventName);
				String endDate = origin.getString("end_date");
				String startDate = origin.getString("start_date");
				// Picks the time text by which dates are empty. Both empty shows date_memo, and
				// only one empty shows the other alone. When both are present, they are joined
				// with a tilde.
				if (endDate.equals("") && startDate.equals("")) {
					timeText .setText(origin.getString("date_memo"));
				} else if ("".equals(startDate)) {
					timeText .setText("活动时间：" + endDate);
				} else if ("".equals(endDate)) {
					timeText .setText("活动时间：" + startDate);
				}else {
					timeText .setText("活动时间：" + startDate + "~" + endDate);
				}
				addressText.setText(origin.getString("address"));
				schoolNameText.setText(origin.getString("m_name"));
				schoolId = origin.getInt("m_id");
				String price = origin.getString("ac_price");
				// The price is compared as the exact string 0, so any other text, even another
				// spelling of zero, is shown after the currency sign.
				if ("0".equals(price)) {
					priceText.setText("免费");
				} else {
					priceText.setText("￥" + price);
				}
				
				// is_collection doubles as the collection record id and is nonzero when the event
				// is already collected.
				collectionId = origin.getInt("is_collection");
				if (collectionId != 0) {		// 已收藏
					collectionBtn.setImageResource(R.drawable.collection_iv_pre);
				}
				
				likeState = origin.getInt("is_like");
				likeCount = origin.getInt("likes");
				if (likeState == 1) {		// 已点赞
					likeBtn.setImageResource(R.drawable.aixin_pre);
				}
				likeCountText.setText(String.valueOf(likeCount));
				
				// memo is loaded as HTML markup, while loadHtml first reduces ac_tips to its plain
				// text.
				loadHtml(webView, origin.getString("memo"), true);			// 是html标签
				loadHtml(tipsWebView, origin.getString("ac_tips"), false);	// 不是html标签
				
				bitmapUtils.display(bannerIv, "http://www.eventhub.example/" + eventPic);
			}
			if(url.equals("collection_api.php?ac=add")){
				JSONObject obj = new JSONObject(response.result);
				// On success, the record id from data.id is kept so a later click can delete it;
				// on failure, the icon goes back to uncollected.
				if (obj.getInt("status") == 1) {
					collectionBtn.setImageResource(R.drawable.collection_iv_pre);
					Toast.makeText(this, "收藏成功！", Toast.LENGTH_SHORT).show();
					JSONObject data = obj.getJSONObject("data");
					collectionId = data.getInt("id");
				} else {
					collectionBtn.setImageResource(R.drawable.collection_iv);
					Toast.makeText(this, "收藏失败，请重新收藏！", Toast.LENGTH_SHORT).show();
				}
			}
			if (url.equals("collection_api.php?ac=del")) {
				JSONObject obj = new JSONObject(response.result);
				if (obj.getInt("status") == 1) {
					collectionBtn.setImageResource(R.drawable.collection_iv);
					collectionId = 0;
					collectionCancelled = true;
					Toast.makeText(this, "取消收藏！", Toast.LENGTH_SHORT).show();
				} else {
					collectionBtn.setImageResource(R.drawable.collection_iv_pre);
					Toast.makeText(this, "取消收藏失败，请重新取消！", Toast.LENGTH_SHORT).show();
				}
			}
			if (url.equals("bespeak_api.php")) {
				JSONObject object = new JSONObject(response.result);
				int status = object.getInt("status");
				// Status 1 means booked, status 3 shows the server's data text, and any other
				// status gets a generic failure toast.
				if (status == 1) {
					Toast.makeText(this, "预约成功，请等待机构与您联系",
							Toast.LENGTH_LONG).show();
				} else if (status == 3) {
					Toast.makeText(this, object.getString("data"),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, "预约失败，请重新预约",
							Toast.LENGTH_LONG).show();
				}
			}
			if (url.equals("activity_like.php?ac_id=" + eventId)) {
				JSONObject object = new JSONObject(response.result);
				int status = object.getInt("status");
				if (status == 1) {
					Toast.makeText(this, "点赞成功！感谢您的赞", Toast.LENGTH_LONG).show();
					// Shows the count plus one but leaves likeCount unchanged, so a count of 12
					// displays 13.
					likeCountText.setText(String.valueOf(likeCount + 1));
					likeState = 1;
				} else if (status == 3) {
					Toast.makeText(this, object.getString("data"),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, "点赞失败，请重新点赞",
							Toast.LENGTH_LONG).show();
					// A failure restores the unliked icon and state so the user can try again.
					likeBtn.setImageResource(R.drawable.aixin_nor);
					likeState = 0;
				}
			}
		} catch (MyException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 登录后继续之前的操作: 预约或收藏
	 */
	@Override
	public void onLogin() {
		// 预约入口
		if (loginPending) {
			// The flag is cleared first so a later login resumes collecting instead; the user is
			// reloaded from the database before submitBespeak reads its fields.
			loginPending = false;
			try {
				user = dbUtils.findFirst(Selector.from(User.class));
			} catch (DbException e) {
				e.printStackTrace();
			}

			submitBespeak();

		} else {	// 收藏
			// Skips initAnt and sends directly the same add or delete request that antEnd sends
			// for actions 0 and 1.
			if (collectionId == 0) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("obj_id", String.valueOf(eventId)));
				params.add(new BasicNameValuePair("obj_type", "activity"));
				baseGo2NetOnGet("collection_api.php?ac=add", true, params);
			} else {
				List<NameValuePair> params1 = new ArrayList<NameValuePair>();
				params1.add(new BasicNameValuePair("id", String.valueOf(collectionId)));
				baseGo2NetOnGet("collection_api.php?ac=del", true, params1);
			}
		}
	}
	
	private void loadHtml(WebView webView, String originHtml, boolean isHtmlXML) {
		String html = originHtml;		// 传进来的html标签
		// 非html内容先经Html解析为文本
		if (!isHtmlXML) {
			// Html.fromHtml parses the markup and toString keeps only its text, so the tips show
			// without tags.
			html = Html.fromHtml(originHtml).toString();
			Log.e("MY_TAG", "new_html == " + html);
		}
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		
		/** 解决图片尺寸过大问题 */
		Document document = Jsoup.parse(html);
		Elements imgTags = document.getElementsByTag("img");
		if (imgTags.size() != 0) {
			for (Element imgTag : imgTags) {			
				imgTag.attr("style", "width:100%");
			}
		}
		// document.toString gives the whole re-serialised document with the width styles applied.
		webView.loadDataWithBaseURL("", document.toString(), "text/html", "utf-8", null);
	}

	@Override
	public void onScrollChanged(int y) {
		// The duplicate tab bar appears once the scroll offset passes the in-content header's
		// height: with a 200 px header it shows at y 201 and hides again at 200 or less.
		if (y > contentHeadLayout.getHeight()) {
			itemLayout.setVisibility(View.VISIBLE);
		} else {
			itemLayout.setVisibility(View.GONE);
		}
	}
}
