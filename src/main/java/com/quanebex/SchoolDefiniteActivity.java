/*
 * Shows one school's details: it loads the school's record by id, fills a photo carousel, a
 * teacher grid, one student comment and an HTML description, and lets the user map, call, collect,
 * share or comment. Each network request goes through baseGo2NetOnGet, and onVisitSuccess routes
 * the reply by comparing the request string it receives, so a request string and its matching
 * check must change together. collection_code and delete_collection carry the collected state
 * between the info reply, the add and delete replies, and the result handed back when leaving.
 * Taps on images inside the description reach openImage through injected script.
 */
package com.quanebex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanebex.adapter.MyViewPagerAdapter;
import com.quanebex.application.MyException;
import com.quanebex.bean.Teacher;
import com.quanebex.bean.User;
import com.quanebex.bean.ViewPagerBean;
import com.quanebex.map.MapActivity;
import com.quanebex.utils.BitmapTools;
import com.quanebex.utils.Const;
import com.quanebex.utils.JSONTools;
import com.quanebex.view.LoginDialog;
import com.quanebex.view.MyScrollView;
import com.quanebex.view.MyViewPager;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
 * Holds all screen state in fields that the info reply fills, so most click actions check that
 * name is set before acting.
 */
public class SchoolDefiniteActivity extends BaseNetActivity implements
		View.OnClickListener, LoginDialog.LoginDialogLoginClickListener {

	@ViewInject(R.id.school_definite_back_iv)
	private ImageView back_iv;
	@ViewInject(R.id.school_definite_address_btn)
	private Button gps_btn;
	private MyViewPager viewPager;
	private MyScrollView scrollView;
	private LinearLayout circle_ll;
	@ViewInject(R.id.school_definite_look_more_btn)
	private RelativeLayout teacher_more;
	private GridView gridView;
	/**
	 * Scales the circular avatar sizes from dp to pixels; for example, density 2 turns 24 and 48
	 * into 48 and 96.
	 */
	private float density;// 密度
	private MyAdapter gridview_adapter;// 设置gridview的数据
	/**
	 * Full teacher list in the order the reply's keys are iterated; grid positions index into it.
	 */
	private List<Teacher> teacher_beans;
	/**
	 * The first four teachers of teacher_beans, shown while the grid is collapsed.
	 */
	private List<Teacher> show_teacher_beans;
	private MyViewPagerAdapter viewPagerAdapter;
	private List<String> urls;
	private List<ViewPagerBean> pager_beans;

	private int school_id;// 教育机构的id
	private double latitude = 0.0;// 学校纬度
	private double longitude = 0.0;// 学校经度
	private String address_str;// 学校地址
	private String name; // 学校名字
	private int screenWidth;
	private String ads_gps;// 经纬度
	/**
	 * True while the grid shows every teacher; the "more" button toggles it.
	 */
	private boolean teacher_more_bln;// 是否全部展示老师
	private String tel_num;// 电话号码
	/**
	 * Together with delete_collection, decides whether leaving sets a result for the screen that
	 * started this one.
	 */
	private boolean from_fragment;// 是否从收藏界面进入

	@ViewInject(R.id.school_definite_teacher_rl)
	private RelativeLayout teacher_rl;// 老师区域的rl
	@ViewInject(R.id.school_definite_comment_rl)
	private RelativeLayout comment_rl;// 评论区域的rl
	@ViewInject(R.id.school_definite_content_rl)
	private RelativeLayout content_rl;

	@ViewInject(R.id.school_definite_name)
	private TextView school_name;// 学校的名字
	@ViewInject(R.id.school_definite_address)
	private TextView school_adress;// 学校的地址

	@ViewInject(R.id.school_definite_collection)
	private ImageView collection_iv;// 收藏
	@ViewInject(R.id.school_definite_share)
	private ImageView share_iv;// 分享

	@ViewInject(R.id.school_definite_feature_web)
	private WebView webview;

	/**
	 * Stays -1 until the info reply arrives; then 0 means not collected, and any other value is
	 * the collection record id used when deleting.
	 */
	private int collection_code = -1;// 收藏代号
	private String title_url;// 图片的url

	@ViewInject(R.id.school_definite_bar_id)
	private ProgressBar progressBar;
	@ViewInject(R.id.school_definite_comment_item_iv)
	private ImageView comment_icon;// 学员评价的头像
	@ViewInject(R.id.school_definite_comment_item_content)
	private TextView comment_content_tv;// 学员评价的内容
	@ViewInject(R.id.school_definite_comment_item_name)
	private TextView comment_name;// 学员评价的昵称
	@ViewInject(R.id.school_definite_comment_item_time)
	private TextView comment_time;// 学员评价的时间
	@ViewInject(R.id.school_definite_send_comment_rl)
	private RelativeLayout send_comment_rl;// 发送评价
	@ViewInject(R.id.school_definit_tel_rl)
	private RelativeLayout tel_rl;// 拨打电话
	/**
	 * Set true by a successful delete and reset by a successful add, so only an uncollect that
	 * still holds is reported back.
	 */
	private boolean delete_collection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.school_definite);
		// 屏宽
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		density = dm.density;
		Intent intent = getIntent();
		if (null != intent) {
			school_id = intent.getIntExtra("school_id", 0);
			title_url = intent.getStringExtra("school_url");
			from_fragment = intent.getBooleanExtra("from_fragment", false);
		}
		// Must come before initViews, because initViews attaches listeners to fields that only
		// this injection fills.
		ViewUtils.inject(this);
		initViews();
		initClick();
		// The info reply is matched in onVisitSuccess by this exact string, built from the same
		// school_id.
		baseGo2NetOnGet(
				"mechanism_info.php?m_id="
						+ school_id,
				true, null);
	}

	private void initViews() {
		viewPager = (MyViewPager) findViewById(R.id.school_definite_pager);
		circle_ll = (LinearLayout) findViewById(R.id.school_definite_circle_ll);
		scrollView = (MyScrollView) findViewById(R.id.school_definite_scroll);
		scrollView.setViewPager(viewPager);
		gridView = (GridView) findViewById(R.id.school_definite_gridview);
		teacher_more.setOnClickListener(this);
		school_adress.setOnClickListener(this);
		back_iv.setOnClickListener(this);
		gps_btn.setOnClickListener(this);
		tel_rl.setOnClickListener(this);
		collection_iv.setOnClickListener(this);
		share_iv.setOnClickListener(this);
		send_comment_rl.setOnClickListener(this);
	}

	private void initViewPager() {
		// With no image urls the carousel keeps no adapter and never starts.
		if (null == urls || urls.size() <= 0) {
			return;
		}
		pager_beans = new ArrayList<ViewPagerBean>();
		for (int i = 0; i < urls.size(); i++) {
			ViewPagerBean bean = new ViewPagerBean();
			bean.setLoad_url(urls.get(i));
			pager_beans.add(bean);
		}
		viewPager.setLists(pager_beans);
		// Constructing the adapter is enough here; it is given the pager and the dot container
		// directly.
		viewPagerAdapter = new MyViewPagerAdapter(this, pager_beans, viewPager,
				circle_ll, R.drawable.event_loading_bg, mScreenWidth);
		viewPager.beginRun();
	}

	private void initClick() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(SchoolDefiniteActivity.this,
						TeacherDefiniteActivity.class);
				// Uses the full list even while only four are shown; that works because
				// show_teacher_beans is a prefix of teacher_beans, so positions 0 to 3 map to the
				// same teachers.
				intent.putExtra("teacher_id", teacher_beans.get(arg2)
						.getId());
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the carousel while hidden; onResume restarts it, so the pair must stay balanced.
		viewPager.stopRun();
		// The page end here pairs with the page start in onResume under the same page name.
		MobclickAgent.onPageEnd("SchoolDefiniteActivity"); // SchoolDefiniteActivity为页面名称
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		viewPager.beginRun();
		MobclickAgent.onPageStart("SchoolDefiniteActivity");// 统计页面
		MobclickAgent.onResume(this);
	}

	/**
	 * 判断是否登录了
	 */
	private boolean isLogining() {
		// Returns false when no user or no user name is stored and when the database lookup throws.
		boolean bln = false;
		try {
			User user = dbUtils.findFirst(Selector.from(User.class));
			if (null == user || null == user.getName()) {
				LoginDialog dialog = new LoginDialog(this, R.style.dialog);
				dialog.setLoginClickListener(this);
			} else {
				bln = true;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return bln;
	}

	@Override
	public void onClick(View v) {
		if (v == teacher_more) {
			// Expands only when there are hidden teachers. With 6 teachers, the first tap shows
			// all 6 and sets the flag, and the next tap goes back to 4.
			if (teacher_beans.size() > show_teacher_beans.size()
					&& !teacher_more_bln) {
				gridview_adapter.refreshList(teacher_beans);
				teacher_more_bln = true;
			} else if (teacher_more_bln) {
				gridview_adapter.refreshList(show_teacher_beans);
				teacher_more_bln = false;
			}
		} else if (v == back_iv) {// 返回界面
			// Tells the collection screen which school lost its collection, so it can update its
			// list.
			if (from_fragment && delete_collection) {
				Intent intent = new Intent(this, CollectionActivity.class);
				intent.putExtra("school_id", school_id);
				setResult(Const.DEFINITE_SHCOOL_RESULT, intent);
			}
			finish();
		} else if (v == gps_btn) {// 单击地图按钮
			Intent intent = new Intent(this, MapActivity.class);
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);
			intent.putExtra("address_str", address_str);
			intent.putExtra("school_name", name);
			intent.putExtra("school_id", school_id);
			startActivity(intent);
		} else if (v == tel_rl) {// 拨打电话
			// A phone value of "0" means there is no number, so nothing is counted or dialed.
			if (!"0".equals(tel_num)) {
				try {
					// Reports the call to the server before dialing; a failure is only printed and
					// the call still goes ahead.
					xUtilsTools.visitServerOnGet(
							"tel_count.php?m_id="
									+ school_id, true,
							null);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + tel_num));
				startActivity(intent);
			}
		} else if (v == collection_iv) {// 收藏功能
			if (isLogining()) {
				if (null != name) {
					// 0 means not collected, so animation type 0 leads to an add in antEnd; any
					// other value leads to type 1, which deletes.
					if (collection_code == 0) {
						initAnt(collection_iv, R.drawable.collection_iv_pre, 0);
					} else {
						initAnt(collection_iv, R.drawable.collection_iv, 1);
					}
				} else {
					Toast.makeText(this, "正在加载数据中,请稍微收藏",
							Toast.LENGTH_SHORT).show();
				}
			}
		} else if (v == share_iv) {// 分享功能
			if (null != name) {
				BitmapUtils bitmapUtils = new BitmapUtils(this);
				// Loads the school image into the progress bar only to get its Bitmap, which the
				// completion callback passes into the share text and picture; if loading fails,
				// nothing is shared.
				bitmapUtils.display(progressBar,
						"http://www.school-guide.example/" + title_url,
						new BitmapLoadCallBack<View>() {

							@Override
							public void onLoadCompleted(View arg0, String arg1,
									Bitmap arg2,
									BitmapDisplayConfig arg3,
									BitmapLoadFrom arg4) {
								initShare(name + "：" + address_str,
										name, arg2, 1);
							}

							@Override
							public void onLoadFailed(View arg0, String arg1,
									Drawable arg2) {

							}
						});
			} else {
				Toast.makeText(this, "正在加载数据中,请稍微分享", Toast.LENGTH_SHORT)
						.show();
			}
		} else if (v == send_comment_rl) {
			Intent intent = new Intent(this, CommentActivity.class);
			intent.putExtra("school_id", school_id);
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		if (from_fragment && delete_collection) {
			Intent intent = new Intent(this, CollectionActivity.class);
			intent.putExtra("school_id", school_id);
			setResult(Const.DEFINITE_SHCOOL_RESULT, intent);
		}
		super.onBackPressed();
	}

	@Override
	protected void antEnd(int type) {
		// The types match the values passed to initAnt in onClick: 0 adds this school as a
		// collection, and 1 deletes the record whose id is in collection_code.
		switch (type) {
		case 0:
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("obj_type", "mechanism"));
			pairs.add(new BasicNameValuePair("obj_id", String.valueOf(school_id)));
			baseGo2NetOnGet(
					"collection_api.php?ac=add",
					true, pairs);
			break;

		case 1:
			List<NameValuePair> pairs1 = new ArrayList<NameValuePair>();
			pairs1.add(new BasicNameValuePair("id",
					String.valueOf(collection_code)));
			baseGo2NetOnGet(
					"collection_api.php?ac=del",
					true, pairs1);
			break;
		}
	}

	private void initWebView(String html) {
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		// Single-column layout together with the 100% image width below keeps the description
		// within the screen width.
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// The name "imagelistner" must match the object the script in addImageClickListner calls.
		webview.addJavascriptInterface(new JavascriptInterface(this), "imagelistner");
		webview.setWebViewClient(new ImageWebClient());

		//通过jsoup控制img大小
		Document doc_Dis=Jsoup.parse(html);
		// Rewrites each img tag's style to a full-width rule before loading, replacing any style
		// the server sent.
		Elements ele_Img=doc_Dis.getElementsByTag("img");
		if(ele_Img.size()!=0){
			for (Element element : ele_Img) {
				element.attr("style", "width:"+"100%");//再次设置style
			}
		}
		String newHtmlContent = doc_Dis.toString();
		
		// Loads the rewritten markup with an empty base URL, so relative links in it have no
		// server to resolve against.
		webview.loadDataWithBaseURL("", newHtmlContent, "text/html", "utf-8",
				null);
	}

	/**
	 * 功能：点击webview中的图片显示大图
	 */
	private class ImageWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Re-enables JavaScript at both page start and page finish, so the injected click
			// script can run.
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageFinished(view, url);
			// html加载完成之后，添加监听图片的点击js函数
			addImageClickListner();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

		}
	}

	@Override
	public void onVisitSuccess(String url_post, ResponseInfo<String> info) {
		// Hides the loading bar and shows the content for every reply, whichever request it
		// answers.
		super.onVisitSuccess(url_post, info);
		progressBar.setVisibility(View.GONE);
		content_rl.setVisibility(View.VISIBLE);
		try {
			// Each request type has its own equality check, and a JSONException in any of them
			// skips the rest of that block and leaves earlier fields as already set.
			if (url_post.equals("mechanism_info.php?m_id="
					+ school_id)) {
				JSONObject object = JSONTools.getObject(info.result);
				name = object.getString("m_name");// 名字
				school_name.setText(name);
				address_str = object.getString("address");// 地址
				school_adress.setText(address_str);
				// Stored directly as the collection state, so a collected school's record id
				// becomes the delete id.
				collection_code = object.getInt("is_collection");
				String comment = object.getString("comment");
				// An empty string means no comment, so the section is hidden and its fields are
				// never parsed.
				if ("".equals(comment)) {
					comment_rl.setVisibility(View.GONE);
				} else {
					initComment(object);
				}
				String teacher_str = object.getString("teacher");
				if ("".equals(teacher_str)) {
					teacher_rl.setVisibility(View.GONE);
				} else {
					initTeacherDatas(object);
				}
				if (collection_code != 0) {
					collection_iv.setImageResource(R.drawable.collection_iv_pre);
				}
				initWebView(object.getString("memo"));
				ads_gps = object.getString("m_gps");
				if (ads_gps != null && !ads_gps.equals("")) {
					// When the value splits into at least two parts, the first is used as
					// longitude and the second as latitude; otherwise both stay 0.0.
					String[] strs = Const.sqlitStr(ads_gps);
					if (strs.length > 1) {
						latitude = Double.valueOf(strs[1]);
						longitude = Double.valueOf(strs[0]);
					}
				}
				// Keeps every non-empty image url in the key order of pic_arr; the carousel is
				// built only after the loop finishes.
				JSONObject object_img = object.getJSONObject("pic_arr");
				Iterator<?> itors = object_img.keys();
				urls = new ArrayList<String>();

				while (itors.hasNext()) {
					String key = itors.next().toString();
					String img_url = object_img.getString(key);
					if (img_url != null && !img_url.equals(""))
						urls.add(img_url);
				}
				initViewPager();
				// Read last, so a parse failure earlier in this block leaves tel_num unset.
				tel_num = object.getString("tel");
			}
			if (url_post.equals("collection_api.php?ac=add")) {
				JSONObject object = new JSONObject(info.result);
				int status = object.getInt("status");
				// Status 1 returns the new record under data.id; status 0 means the school was
				// already collected and gives the existing id as data itself.
				if (status == 1) {
					Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
					collection_iv.setImageResource(R.drawable.collection_iv_pre);
					JSONObject data = object.getJSONObject("data");
					collection_code = data.getInt("id");
					delete_collection = false;
				} else if (status == 0) {
					Toast.makeText(this, "已经收藏过此内容", Toast.LENGTH_SHORT)
							.show();
					collection_iv.setImageResource(R.drawable.collection_iv_pre);
					collection_code = object.getInt("data");
				} else {
					Toast.makeText(this, "收藏失败，请重新收藏", Toast.LENGTH_SHORT)
							.show();
				}
			}
			if (url_post.equals("collection_api.php?ac=del")) {
				JSONObject object = new JSONObject(info.result);
				int status = object.getInt("status");
				if (status == 1) {
					Toast.makeText(this, "取消收藏", Toast.LENGTH_SHORT).show();
					collection_iv.setImageResource(R.drawable.collection_iv);
					// Back to 0, so the next tap adds again.
					collection_code = 0;
					delete_collection = true;
				} else {
					Toast.makeText(this, "取消收藏失败，请重新取消", Toast.LENGTH_SHORT)
							.show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (MyException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化评论
	 * 
	 * @param jsonObject
	 * @throws JSONException
	 */
	private void initComment(JSONObject jsonObject) throws JSONException {
		JSONObject object = jsonObject.getJSONObject("comment");
		String head_url = object.getString("user_pic");
		// Skips loading when the avatar is missing, given as an empty string or as the literal
		// text "null".
		if (!"null".equals(head_url) && !"".equals(head_url) && head_url != null) {
			loadCommentIcon(head_url);
		}
		String nickName = object.getString("nickname");
		String content = object.getString("comm_content");
		long time = object.getLong("on_time");
		comment_name.setText(nickName + "：");
		comment_content_tv.setText(content);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// on_time is in seconds, and Date needs milliseconds; for example, 1,000,000,000 becomes
		// 1,000,000,000,000. The date uses the device's default time zone.
		comment_time.setText(sdf.format(new Date(time * 1000)));
	}

	/**
	 * 加载评论的头像
	 * 
	 * @param url
	 */
	private void loadCommentIcon(String url) {
		BitmapUtils bitmapUtils = new BitmapUtils(this);
		bitmapUtils.configDefaultLoadingImage(R.drawable.comment_icon_bg);
		bitmapUtils.display(comment_icon, "http://www.school-guide.example/"
				+ url, new BitmapLoadCallBack<View>() {

			@Override
			public void onLoadCompleted(View arg0, String arg1, Bitmap arg2,
					BitmapDisplayConfig arg3, BitmapLoadFrom arg4) {
				// Replaces the loaded bitmap with a circular version sized from 24 and 48 dp.
				comment_icon.setImageBitmap(BitmapTools.getCircleBitmap(arg2,
						(int) (24 * density), (int) (48 * density)));
			}

			@Override
			public void onLoadFailed(View arg0, String arg1, Drawable arg2) {
			}
		});
	}

	/**
	 * 解析数据
	 * 
	 * @param jsonObject
	 * @throws JSONException
	 */
	private void initTeacherDatas(JSONObject jsonObject) throws JSONException {
		JSONObject object = jsonObject.getJSONObject("teacher");
		teacher_beans = new ArrayList<Teacher>();
		show_teacher_beans = new ArrayList<Teacher>();
		Iterator<?> itors = object.keys();
		int num = 0;
		while (itors.hasNext()) {
			String key = itors.next().toString();
			JSONObject object2 = object.getJSONObject(key);
			Teacher teacher = new Teacher();
			teacher.setId(object2.getInt("mt_id"));
			teacher.setName(object2.getString("mt_name"));
			teacher.setUrl(object2.getString("mt_face"));
			// Only the first four iterated teachers go into the collapsed list; every teacher goes
			// into the full list.
			if (num < 4)
				show_teacher_beans.add(teacher);
			teacher_beans.add(teacher);
			num++;
		}
		// With four or fewer teachers both lists are the same size, so the "more" button is
		// hidden; for example, 3 teachers gives sizes 3 and 3.
		if (show_teacher_beans.size() == teacher_beans.size()) {
			teacher_more.setVisibility(View.GONE);
		}
		// The grid starts collapsed, and onClick later swaps lists through refreshList.
		gridview_adapter = new MyAdapter(this, show_teacher_beans);
		gridView.setAdapter(gridview_adapter);
	}

	/**
	 * 登录后的回调
	 */
	@Override
	public void onLogin() {
		// Mirrors the choice in onClick: 0 means not yet collected, so add; otherwise delete by
		// record id. Still -1 (the school info has not arrived), the add is asked for.
		if (collection_code <= 0) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("obj_type", "mechanism"));
			pairs.add(new BasicNameValuePair("obj_id", String.valueOf(school_id)));
			baseGo2NetOnGet(
					"collection_api.php?ac=add",
					true, pairs);
		} else {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("id", String
					.valueOf(collection_code)));
			baseGo2NetOnGet(
					"collection_api.php?ac=del",
					true, pairs);
		}
	}

	/**
	 * Shows teachers as a circular photo with the name under it; the list it shows is switched in
	 * place by refreshList.
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<Teacher> teacher_beans;
		private BitmapUtils bitmapUtils;

		public MyAdapter(Context context, List<Teacher> teachers) {
			this.inflater = LayoutInflater.from(context);
			// A null list becomes empty, so getCount returns 0 instead of failing.
			if (null != teachers) {
				this.teacher_beans = teachers;
			} else {
				this.teacher_beans = new ArrayList<Teacher>();
			}
			bitmapUtils = new BitmapUtils(context);
			bitmapUtils.configDefaultLoadingImage(R.drawable.comment_icon_bg);
		}

		public void refreshList(List<Teacher> teachers) {
			// A null argument keeps the current list, but the grid is still told to redraw.
			if (null != teachers) {
				this.teacher_beans = teachers;
			}
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return teacher_beans != null ? teacher_beans.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			return teacher_beans != null ? teacher_beans.get(arg0) : null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {

			// Inflates a new item view for every position, so each call starts a fresh image load.
			arg1 = inflater.inflate(R.layout.class_definite_grid_item, null);
			final ImageView iv = (ImageView) arg1
					.findViewById(R.id.class_definite_item_iv);
			final TextView tv = (TextView) arg1
					.findViewById(R.id.class_definite_item_tv);
			Teacher teacher = teacher_beans.get(arg0);
			bitmapUtils.display(iv, "http://www.school-guide.example/"
					+ teacher.getUrl(), new BitmapLoadCallBack<View>() {

				@Override
				public void onLoadCompleted(View arg0, String arg1,
						Bitmap arg2, BitmapDisplayConfig arg3,
						BitmapLoadFrom arg4) {
					iv.setImageBitmap(BitmapTools.getCircleBitmap(arg2,
							(int) (24 * density), (int) (48 * density)));
				}

				@Override
				public void onLoadFailed(View arg0, String arg1, Drawable arg2) {
				}
			});
			tv.setText(teacher.getName());
			return arg1;
		}
	}

	/**
	 * The script calls window.imagelistner.openImage with the tapped image's src; initWebView
	 * registers a JavascriptInterface under that name.
	 */
	private void addImageClickListner() {
		// 这段js函数的功能就是，遍历所有的img几点，并添加onclick函数，函数的功能是在图片点击的时候调用本地java接口并传递url过去
		webview.loadUrl("javascript:(function(){"
				+ "var objs = document.getElementsByTagName(\"img\"); "
				+ "for(var i=0;i<objs.length;i++)  " + "{"
				+ "    objs[i].onclick=function()  " + "    {  "
				+ "        window.imagelistner.openImage(this.src);  " + "    }"
				+ "  }" + "})()");
	}

	/**
	 * Bridge object reached from page script under the name "imagelistner"; its context is this
	 * activity, which starts the viewer.
	 */
	public class JavascriptInterface {

		private Context context;

		public JavascriptInterface(Context context) {
			this.context = context;
		}

		/**
		 * The annotation exposes this method to page script, and the script passes the tapped
		 * image's src.
		 */
		@android.webkit.JavascriptInterface
		public void openImage(String img) {
			System.out.println(img);
			Intent intent = new Intent();
			intent.putExtra("image", img);
			// Hands the image address to the viewer activity under the extra key "image".
			intent.setClass(context, ShowWebImageActivity.class);
			context.startActivity(intent);
			System.out.println(img);
		}

	}
}
