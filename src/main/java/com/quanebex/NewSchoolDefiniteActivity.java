/*
 * Shows one institution's detail page: it fetches the record from mechanism_info.php, fills the
 * header, labels, score, address, event row, image pager and two HTML feature panels, and lets the
 * user favourite, share, book, open the map or open the event. Every network reply arrives in
 * onVisitSuccess, which tells requests apart only by comparing the exact URL string that was sent.
 * schoolName stays null until the detail reply is parsed, so the share, booking and favourite
 * actions check it before acting. collectionId links the detail reply, the favourite replies,
 * onClick and onLogin, and decides whether the next favourite request adds or deletes. user is
 * read from the local database by isUserLoggedIn or onLogin, and it must be set before
 * submitBespeak runs.
 */
package com.quanebex;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanebex.adapter.MyViewPagerAdapter;
import com.quanebex.application.MyException;
import com.quanebex.bean.User;
import com.quanebex.bean.ViewPagerBean;
import com.quanebex.map.MapActivity;
import com.quanebex.utils.Const;
import com.quanebex.utils.JSONTools;
import com.quanebex.view.LoginDialog;
import com.quanebex.view.MyScrollView;
import com.quanebex.view.MyViewPager;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 机构详情界面（有上拉滚动视图）
 */
public class NewSchoolDefiniteActivity extends BaseNetActivity implements MyScrollView.ScrollListener,LoginDialog.LoginDialogLoginClickListener {
	@ViewInject(R.id.new_school_definite_back_iv)
	private ImageView backIcon;//返回
	@ViewInject(R.id.new_school_definite_pager)
	private MyViewPager viewPager;//图片viewpager
	@ViewInject(R.id.new_school_definite_circle_ll)
	private LinearLayout circleLayout;//viewpager下面的布局
	@ViewInject(R.id.new_school_definite_scrollview)
	private MyScrollView scrollView;//滚动视图
	@ViewInject(R.id.new_school_definite_bar_id)
	private ProgressBar progressBar;//进度条
	@ViewInject(R.id.new_school_definite_ratingbar)
	private RatingBar ratingBar;//评分星星
	@ViewInject(R.id.new_school_definite_ratingbar_num)
	private TextView ratingNumText;//评分分数
	@ViewInject(R.id.new_school_definite_label_one)
	private TextView labelOne;//标签1
	@ViewInject(R.id.new_school_definite_label_two)
	private TextView labelTwo;//标签2
	@ViewInject(R.id.new_school_definite_label_three)
	private TextView labelThree;//标签3
	@ViewInject(R.id.new_school_definite_name)
	private TextView nameText;//机构名称
	@ViewInject(R.id.new_school_definite_address_tv)
	private TextView addressText;//机构地址
	@ViewInject(R.id.new_school_definite_item_school)
	private TextView itemSchool;//学校特色
	@ViewInject(R.id.new_school_definite_item_class)
	private TextView itemClass;//课程特色
	@ViewInject(R.id.new_school_definite_feature_web)
	private WebView featureWeb;//机构特色
	@ViewInject(R.id.new_school_definite_feature_web_course)
	private WebView featureWebCourse;//课程特色
	@ViewInject(R.id.new_school_definite_label_tishi)
	private TextView labelHint;//标签提示
	@ViewInject(R.id.new_school_definite_label_ll)
	private LinearLayout labelLayout;// 标签布局
	@ViewInject(R.id.new_school_definite_event_ll)
	private LinearLayout eventLayout;//活动layout
	@ViewInject(R.id.new_school_definite_event_name)
	private TextView eventName;//活动名称
	@ViewInject(R.id.new_school_definite_address_rl)
	private RelativeLayout addressLayout;//地址layout
	@ViewInject(R.id.new_school_definite_collection)
	private ImageView collectionIcon;//收藏ICON
	@ViewInject(R.id.new_school_definite_share)
	private ImageView shareIcon;//分享ICON
	@ViewInject(R.id.new_school_definite_tel_rl)
	private RelativeLayout telLayout;//电话layout
	@ViewInject(R.id.new_school_definite_item_onle_tv)
	private TextView onlineItemText;//无课程特色时显示的TEXT
	@ViewInject(R.id.new_school_definite_item_ll)
	private LinearLayout itemLayout;//课程特色和机构特色tab的layout
	@ViewInject(R.id.new_school_definite_other_item_ll)
	private LinearLayout otherItemLayout;//下滑后显示的课程特色和机构特色tab的layout
	@ViewInject(R.id.new_school_definite_content_head_ll)
	private LinearLayout contentHeadLayout;
	@ViewInject(R.id.new_school_definite_other_item_school)
	private TextView otherItemSchool;
	@ViewInject(R.id.new_school_definite_other_item_class)
	private TextView otherItemClass;
	
	AlertDialog dialog;// 预约的dialog
	private List<String> picUrls;// 图片url集合
	private MyViewPagerAdapter pagerAdapter;// viewpager适配器
	String address;// 机构地址
	private List<ViewPagerBean> pagerBeans;// viewpagerbean集合
	private User user;// 用户bean类
	private int schoolId;// 机构id
	private int eventId;// 活动id
	private String schoolUrl;// 机构url（用来做分享链接）
	private String bannerUrl;//活动url
	String schoolName;// 机构名称
	private String ratingNum;// 评分分数
	private String gps;//机构定位gps
	private boolean collectionChanged, fromFragment;

	/**
	 * 1 selects the institution-feature panel and 2 the course-feature panel; onClick compares
	 * against it so that a tap on the tab already selected does nothing.
	 */
	private int tabMode = 1;
	private final int actionAdd = 1;
	private final int actionDelete = 2;
	/**
	 * Starts at -1 so that onLogin can tell that no detail reply has arrived yet; the detail reply
	 * then sets it from is_collection.
	 */
	private int collectionId = -1;// 收藏id，0表示未收藏
	/**
	 * Both stay 0 until m_gps parses into at least two parts, so opening the map before that sends
	 * 0,0.
	 */
	private double latitude = 0, longitude = 0;

	/**
	 * Cleared when there is no course feature, which stops onScrollChanged from ever showing the
	 * floating tab row.
	 */
	private boolean itemVisible = true;//课程特色和机构特色tab的layout的可见情况
	boolean	needsUserRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_school_definite);
		ViewUtils.inject(this);
		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra gives -1, and that value is still sent in the detail request.
			schoolId = intent.getIntExtra("school_id", -1);
			schoolUrl = intent.getStringExtra("school_url");
			fromFragment = intent.getBooleanExtra("from_fragment", false);
		}
		bindClickListeners();
		// The request URL embeds schoolId, and onVisitSuccess rebuilds the same string to
		// recognise the reply, so schoolId must not change while the request is in flight.
		loadSchoolInfo();
	}

	private void bindClickListeners() {
		backIcon.setOnClickListener(this);
		itemSchool.setOnClickListener(this);
		itemClass.setOnClickListener(this);
		addressLayout.setOnClickListener(this);
		collectionIcon.setOnClickListener(this);
		shareIcon.setOnClickListener(this);
		telLayout.setOnClickListener(this);
		eventLayout.setOnClickListener(this);
		scrollView.setMyScrollViewListener(this);
		otherItemClass.setOnClickListener(this);
		otherItemSchool.setOnClickListener(this);
	}

	private void loadSchoolInfo() {
		baseGo2NetOnGet("mechanism_info.php?m_id=" + schoolId, true, null);
	}

	@Override
	public void onClick(View v) {
		if (v == backIcon) {
			// collectionChanged is set only by a successful delete, so the caller gets a result
			// only when it opened this page and the user removed the favourite here.
			if (fromFragment && collectionChanged) {
				Intent intent = new Intent(this, CollectionActivity.class);
				intent.putExtra("school_id", schoolId);
				setResult(Const.DEFINITE_SHCOOL_RESULT, intent);
			}
			finish();
		} else if (v == itemSchool || v == otherItemSchool) {
			if (tabMode != 1) {
				tabMode = 1;
				// Both tab rows get the same colours because otherItemLayout is a second copy of
				// the tabs that shows while scrolled, and the two must stay in step.
				itemSchool.setTextColor(0xffea4c89);
				otherItemSchool.setTextColor(0xffea4c89);
				itemClass.setTextColor(0xff4e4d4d);
				otherItemClass.setTextColor(0xff4e4d4d);
				featureWeb.setVisibility(View.VISIBLE);
				featureWebCourse.setVisibility(View.GONE);
			}
		} else if (v == itemClass || v == otherItemClass) {
			if (tabMode != 2) {
				tabMode = 2;
				itemSchool.setTextColor(0xff4e4d4d);
				itemClass.setTextColor(0xffea4c89);
				otherItemSchool.setTextColor(0xff4e4d4d);
				otherItemClass.setTextColor(0xffea4c89);
				featureWeb.setVisibility(View.GONE);
				featureWebCourse.setVisibility(View.VISIBLE);
			}
		} else if (v == addressLayout) {
			Intent intent = new Intent(this, MapActivity.class);
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);
			intent.putExtra("address_str", address);
			intent.putExtra("school_name", schoolName);
			intent.putExtra("school_id", schoolId);
			intent.putExtra("rating_num", ratingNum);
			startActivity(intent);
		} else if (v == collectionIcon) {
			// When nobody is logged in, this call opens the login dialog itself, and onLogin
			// finishes the favourite action afterwards.
			if (isUserLoggedIn()) {
				if (schoolName != null) {
					// Icon and request are chosen from collectionId: 0 means add (action 0),
					// anything else means delete (action 1), matching antEnd.
					if (collectionId == 0) {
						initAnt(collectionIcon, R.drawable.collection_iv_pre, 0);
					} else {
						initAnt(collectionIcon, R.drawable.collection_iv, 1);
					}
				} else {
					Toast.makeText(this, "正在加载数据中,请稍微收藏", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (v == shareIcon) {
			if (schoolName != null) {
				// BitmapUtils loads the share image from a URL built on schoolUrl and passes the
				// result to ShareImageCallback; progressBar only serves as the display target.
				new BitmapUtils(this).display(progressBar, "http://www.school-share.example/" + schoolUrl, new ShareImageCallback(this));
			} else {
				Toast.makeText(this, "正在加载数据中,请稍微分享", Toast.LENGTH_SHORT).show();
			}
		} else if (v == telLayout) {
			if (schoolName != null) {
				showBespeakDialog();
			} else {
				Toast.makeText(this, "正在加载数据中,请稍微预约", Toast.LENGTH_SHORT).show();
			}
		} else if (v == eventLayout) {
			// An empty or literal "null" URL means the event has no web page, so the native event
			// screen opens by eventId; any other value opens in BannerWebActivity.
			if ("".equals(bannerUrl) || "null".equals(bannerUrl)) {
				Intent intent = new Intent(this,NewEventDefiniteActivity.class);
				intent.putExtra("event_id", eventId);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, BannerWebActivity.class);
				intent.putExtra("url", bannerUrl);
				startActivity(intent);
			}
		}
	}
	//预约
	final void submitBespeak() {
		// name and sex go out empty; the booking is tied to the logged-in user's id, name and
		// phone number.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("type", "mechanism"));
		list.add(new BasicNameValuePair("obj_id", String.valueOf(schoolId)));
		// Depends on user being non-null, which isUserLoggedIn or onLogin must set first.
		list.add(new BasicNameValuePair("u_id", String.valueOf(user.getuID())));
		list.add(new BasicNameValuePair("user_name", user.getName()));
		list.add(new BasicNameValuePair("tel", user.getTel_num()));
		list.add(new BasicNameValuePair("name", ""));
		list.add(new BasicNameValuePair("sex", ""));
		try {
			xUtilsTools.visitServerOnGet("bespeak_api.php",false, list);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void antEnd(int actionMode) {
		// Mode 0 adds the favourite by object type and schoolId, and mode 1 deletes it by
		// collectionId; any other mode sends nothing. Each reply is handled in onVisitSuccess
		// under the same URL string.
		switch (actionMode) {
		case 0:
			ArrayList<NameValuePair> collectionAdd = new ArrayList<NameValuePair>();
			collectionAdd.add(new BasicNameValuePair("obj_type", "mechanism"));
			collectionAdd.add(new BasicNameValuePair("obj_id", String.valueOf(schoolId)));
			baseGo2NetOnGet("collection_api.php?ac=add", true, collectionAdd);
			break;
		case 1:
			ArrayList<NameValuePair> collectionDelete = new ArrayList<NameValuePair>();
			collectionDelete.add(new BasicNameValuePair("id", String.valueOf(collectionId)));
			baseGo2NetOnGet("collection_api.php?ac=del", true, collectionDelete);
			break;
		}
	}

	final boolean isUserLoggedIn() {
		try {
			// No stored user, or a stored user with a null name, counts as logged out and opens the
			// login dialog.
			user = dbUtils.findFirst(Selector.from(User.class));
			if (user == null || user.getName() == null) {
				new LoginDialog(this, R.style.dialog).setLoginClickListener(this);
				return false;
			} else {
				return true;//已经有用户登录
			}
		} catch (DbException e) {
			// A database error returns false without opening the login dialog, so the tap does
			// nothing visible.
			e.printStackTrace();
		}
		return false;
	}

	// 加载viewpager
	private void setupPager() {
		// A null or empty list leaves the pager without data and does not start it.
		if (picUrls != null && picUrls.size() > 0) {
			pagerBeans = new ArrayList<ViewPagerBean>();
			for (int n = 0; n < picUrls.size(); n++) {
				ViewPagerBean bean = new ViewPagerBean();
				bean.setLoad_url(picUrls.get(n));
				pagerBeans.add(bean);
			}
			viewPager.setLists(pagerBeans);
			pagerAdapter = new MyViewPagerAdapter(this, pagerBeans, viewPager, circleLayout, R.drawable.event_loading_bg, mScreenWidth);
			viewPager.beginRun();
		}
	}

	// 加载标签
	private void showLabels(String labels) {
		// Empty or "null" labels leave the hint and the label row at their layout visibility.
		if (!"".equals(labels) && !"null".equals(labels)) {
			labelHint.setVisibility(View.GONE);
			labelLayout.setVisibility(View.VISIBLE);
			String[] s = Const.sqlitStr(labels);
			// Only one to three pieces are handled. For example, "a" and "b" fill labelOne and
			// labelTwo and hide labelThree. Zero pieces or more than three leave all three labels
			// as they were.
			switch (s.length) {
			case 1:
				labelOne.setText(s[0]);
				labelTwo.setVisibility(View.GONE);
				labelThree.setVisibility(View.GONE);
				break;
			case 2:
				labelOne.setText(s[0]);
				labelTwo.setText(s[1]);
				labelThree.setVisibility(View.GONE);
				break;
			case 3:
				labelOne.setText(s[0]);
				labelTwo.setText(s[1]);
				labelThree.setText(s[2]);
				break;
			}
		}
	}
	//预约dialog
	private void showBespeakDialog() {
		RelativeLayout dialogLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.my_dialog, null);
		dialog = new AlertDialog.Builder(this).create();
		// show() is called before setContentView because an AlertDialog builds its window content
		// when it is first shown; the custom layout set afterwards replaces that content.
		dialog.show();
		dialog.setContentView(dialogLayout);
		android.view.WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
		// The dialog is the screen width minus 60dp and 170dp tall. For example, a width of 1080px
		// at density 3 gives 900 by 510 pixels.
		layoutParams.width = (int) (mScreenWidth - 60 * density);
		layoutParams.height = (int) (170 * density);
		dialog.getWindow().setLayout(layoutParams.width, layoutParams.height);
		TextView cancel = (TextView) dialogLayout.findViewById(R.id.dialog_cancel_tv);
		TextView context = (TextView) dialogLayout.findViewById(R.id.dialog_context_tv);
		context.setText("是否预约该机构？");
		cancel.setOnClickListener(new BespeakCancelListener(this));
		TextView ok = (TextView) dialogLayout.findViewById(R.id.dialog_sure_tv);
		ok.setOnClickListener(new BespeakSureListener(this));
	}
	//评分网络请求成功，进行星星数加载
	private void showScore(String rating) {
		if (!"".equals(rating) && !"null".equals(rating)) {
			float ratingFloat = Float.valueOf(rating);
			// The stars round to half steps while the text keeps the exact value. For example,
			// "4.2" shows 4.5 stars and "4.2分", and "3" shows 3.5 stars and "3.0分". Values of 0 or
			// below, or above 5, change neither view.
			if (ratingFloat > 0 && ratingFloat < 4) {
				ratingBar.setRating(3.5f);
				ratingNumText.setText(ratingFloat + "分");
			} else if (ratingFloat == 4) {
				ratingBar.setRating(ratingFloat);
				ratingNumText.setText(ratingFloat + "分");
			} else if (ratingFloat > 4 && ratingFloat < 5) {
				ratingBar.setRating(4.5f);
				ratingNumText.setText(ratingFloat + "分");
			} else if (ratingFloat == 5) {
				ratingBar.setRating(ratingFloat);
				ratingNumText.setText(ratingFloat + "分");
			}
		} else {
			// A missing score falls back to 3.5 stars.
			ratingBar.setRating(3.5f);
			ratingNumText.setText("3.5分");
		}
	}
	//加载HTML信息
	private void loadHtmlContent(WebView web, String content, boolean needJSoup) {
		String newContent = content;
		if (!needJSoup) {
			// Html.fromHtml followed by toString keeps only the text, so entity-escaped markup
			// such as &lt;p&gt; becomes real tags before Jsoup parses it. The course memo takes
			// this path and the institution memo does not.
			newContent = Html.fromHtml(newContent).toString();
			Log.e("MY_TAG", "new_html == " + newContent);
		}
		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		Document doc = Jsoup.parse(newContent);
		Elements ele = doc.getElementsByTag("img");
		if (ele.size() != 0) {
			for (Element element : ele) {
				// Every image is forced to full width so that it fits the WebView instead of
				// overflowing it.
				element.attr("style", "width:100%");
			}
		}
		web.loadDataWithBaseURL("", doc.toString(), "text/html", "utf-8", null);
	}

	@Override
	public void onVisitSuccess(String url, ResponseInfo<String> responseInfo) {
		super.onVisitSuccess(url, responseInfo);
		// The progress bar is hidden after any successful reply, not only after the detail reply.
		progressBar.setVisibility(View.GONE);
		try {
			// The branches below are independent ifs keyed on the request URL, and the URL strings
			// must match the ones sent by loadSchoolInfo, antEnd, onLogin and submitBespeak
			// character for character.
			if (url.equals("mechanism_info.php?m_id=" + schoolId)) {
				scrollView.setVisibility(View.VISIBLE);
				JSONObject object = JSONTools.getObject(responseInfo.result);
				schoolName = object.getString("m_name");
				nameText.setText(schoolName);
				showLabels(object.getString("m_keywords"));
				ratingNum = object.getString("m_score");
				showScore(ratingNum);
				address = object.getString("address");
				// A non-zero value is both the "already favourited" flag and the id that a later
				// delete sends.
				collectionId = object.getInt("is_collection");
				if (collectionId != 0) {
					collectionIcon.setImageResource(R.drawable.collection_iv_pre);
				}
				addressText.setText(address);
				if (object.getInt("is_activity") == 0) {
					eventLayout.setVisibility(View.GONE);
				} else {
					JSONObject ac_info = object.getJSONObject("ac_info");
					eventId = ac_info.getInt("ac_id");
					eventName.setText(ac_info.getString("ac_name"));
					bannerUrl = ac_info.getString("url");
				}
				gps = object.getString("m_gps");
				if(null!=gps&&!gps.equals("")){
					String[] result = Const.sqlitStr(gps);
					// The first piece is taken as longitude and the second as latitude. Fewer than
					// two pieces leave both at 0.
					if(result.length>1){
						latitude = Double.valueOf(result[1]);
						longitude = Double.valueOf(result[0]);
					}
				}
				String featureWebContent = object.getString("memo");
				loadHtmlContent(featureWeb, featureWebContent, true);
				String featureWebCourseContent = object.getString("course_memo");
				// With no course memo, the tab row is replaced by onlineItemText, and itemVisible
				// is cleared so that the floating tabs never show.
				if("".equals(featureWebCourseContent)||"null".equals(featureWebCourseContent)){
					onlineItemText.setVisibility(View.VISIBLE);
					itemLayout.setVisibility(View.GONE);
					itemVisible = false;
				}else{
					loadHtmlContent(featureWebCourse, featureWebCourseContent, false);
				}
				JSONObject picObj = object.getJSONObject("pic_arr");
				// The image URLs are the values of pic_arr taken in key iteration order; empty
				// values are skipped.
				Iterator iterator = picObj.keys();
				picUrls = new ArrayList<String>();
				while (iterator.hasNext()) {
					String key = iterator.next().toString();
					String value = picObj.getString(key);
					if (null != value && !value.equals("")) {
						picUrls.add(value);
					}
				}
				setupPager();
				scrollView.setVisibility(View.VISIBLE);
			}
			if (url.equals("collection_api.php?ac=add")) {
				JSONObject object = new JSONObject(responseInfo.result);
				int status = object.getInt("status");
				if (status == 1) {
					Toast.makeText(this, "收藏成功", Toast.LENGTH_LONG).show();
					collectionIcon.setImageResource(R.drawable.collection_iv_pre);
					JSONObject data = object.getJSONObject("data");
					// On status 1 the new id comes from data.id. On status 0 the object is already
					// a favourite and data itself is the id. In both cases the next tap will
					// delete.
					collectionId = data.getInt("id");
				} else if (status == 0) {
					Toast.makeText(this, "已经收藏过此内容", Toast.LENGTH_LONG).show();
					collectionIcon.setImageResource(R.drawable.collection_iv_pre);
					// Any other status leaves the icon and collectionId unchanged.
					collectionId = object.getInt("data");
				} else {
					Toast.makeText(this, "收藏失败，请重新收藏", Toast.LENGTH_LONG).show();
				}
			}
			if (url.equals("collection_api.php?ac=del")) {
				JSONObject object = new JSONObject(responseInfo.result);
				int status = object.getInt("status");
				if (status == 1) {
					Toast.makeText(this, "取消收藏", Toast.LENGTH_LONG).show();
					collectionIcon.setImageResource(R.drawable.collection_iv);
					// Resetting to 0 makes the next tap add again, and collectionChanged lets the
					// back button report the removal.
					collectionId = 0;
					collectionChanged = true;
				} else {
					Toast.makeText(this, "取消收藏失败，请重新取消", Toast.LENGTH_LONG).show();
				}
			}
			if(url.equals("bespeak_api.php")){
				JSONObject object = new JSONObject(responseInfo.result);
				int status = object.getInt("status");
				if(status == 1){
					Toast.makeText(this, "预约成功，请等待机构与您联系", Toast.LENGTH_LONG).show();
				}else if(status == 3){
					// Status 3 carries a message from the server in data, which is shown as it is.
					String data = object.getString("data");
					Toast.makeText(this, data, Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(this, "预约失败，请重新预约", Toast.LENGTH_LONG).show();
				}
			}
		} catch (MyException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The pager's automatic paging stops while the page is not visible and starts again in
		// onResume.
		viewPager.stopRun();
	}

	@Override
	protected void onResume() {
		super.onResume();
		viewPager.beginRun();
	}

	@Override
	public void onLogin() {
		// 预约
		if (needsUserRefresh) {
			// The flag is cleared before the booking request so that a later login falls through
			// to the favourite handling. user is read again because the earlier read found no
			// logged-in user.
			needsUserRefresh = false;
			try {
				user = dbUtils.findFirst(Selector.from(User.class));
			} catch (DbException e) {
				e.printStackTrace();
			}
			submitBespeak();
			
		} else if (collectionId <= 0) {// -1: the detail has not arrived, so add
			ArrayList<NameValuePair> collectionAdd = new ArrayList<NameValuePair>();
			collectionAdd.add(new BasicNameValuePair("obj_type", "mechanism"));
			collectionAdd.add(new BasicNameValuePair("obj_id", String.valueOf(schoolId)));
			baseGo2NetOnGet("collection_api.php?ac=add", true, collectionAdd);
		} else {
			// A positive collectionId means the institution is already a favourite, so finishing
			// the login deletes it, just as a tap would.
			ArrayList<NameValuePair> collectionDelete = new ArrayList<NameValuePair>();
			collectionDelete.add(new BasicNameValuePair("id", String.valueOf(collectionId)));
			baseGo2NetOnGet("collection_api.php?ac=del", true, collectionDelete);
		}
	}

	@Override
	public void onScrollChanged(int scollY) {
		if(itemVisible){
			// The floating tab row appears once the scroll offset passes the height of the content
			// header, where the inline tabs have scrolled out of view.
			if(scollY>contentHeadLayout.getHeight()){
				otherItemLayout.setVisibility(View.VISIBLE);
			}else{
				otherItemLayout.setVisibility(View.GONE);
			}
		}
		
	}
}
