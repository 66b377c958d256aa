/*
 * Lists schools page by page from mechanism_list.php, filtered by area, street, distance and
 * course category, and opens a school's detail or shows every loaded school on a map. onCreate
 * reads saved coordinates, sends the first list request and fetches categories from
 * course_category.php to build the category popup. go2Net builds each list request from the shared
 * fields index, load_near, area_area, area_load, classify_id and dis_str, so callers set these
 * first. The flags has_refresh, has_load and classify_bln record which action started a request,
 * and the visit callbacks use them to choose between replacing or appending the list and which
 * list state to finish.
 */
package com.quanebex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanebex.adapter.ListSchoolAdapter;
import com.quanebex.application.MyException;
import com.quanebex.bean.AreaBean;
import com.quanebex.bean.School;
import com.quanebex.map.MapActivity;
import com.quanebex.utils.Const;
import com.quanebex.utils.JSONTools;
import com.quanebex.view.AutoListView;
import com.quanebex.view.DoublePopupWindow;
import com.quanebex.view.SimpleOrderPopupWindow;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolActivity extends BaseNetActivity implements
		DoublePopupWindow.AreaListClickLinstener, AutoListView.OnLoadListener,
		AutoListView.OnRefreshListener,
		SimpleOrderPopupWindow.ListViewClickLinstener {
	@ViewInject(R.id.school_list)
	private AutoListView listView;
	private ListSchoolAdapter adapter;
	@ViewInject(R.id.school_back_iv)
	private ImageView back_iv;
	@ViewInject(R.id.school_area_rl)
	private RelativeLayout area_rl;
	private DoublePopupWindow areaPopupWindow;
	@ViewInject(R.id.school_classify_rl)
	private RelativeLayout classify_rl;
	private SimpleOrderPopupWindow classify_OrderPopupWindow;
	@ViewInject(R.id.school_tishi_tv)
	private TextView tishi_tv;
	@ViewInject(R.id.school_bar_id)
	private ProgressBar progressBar;
	private List<AreaBean> big_classify_beans;
	/**
	 * All schools loaded so far across pages; the adapter shows this list and the map button
	 * passes it on. Null until the first page is parsed.
	 */
	private ArrayList<School> schools;
	/**
	 * has_refresh is set by pull-to-refresh, has_load by loading the next page, classify_bln by a
	 * filter choice; none set means the first load.
	 */
	private boolean has_refresh, has_load, classify_bln;
	@ViewInject(R.id.school_type_rl)
	private RelativeLayout type_ll;
	@ViewInject(R.id.school_title_rl)
	private RelativeLayout title_rl;

	/**
	 * Read from preferences as strings; when either is null no location is sent.
	 */
	private String latitude, longitude;
	private int screenWidth;
	@ViewInject(R.id.school_gps_location)
	private ImageView gps_iv;
	/**
	 * Distance chosen in the area popup with its last character cut off, e.g. "1000米" gives
	 * "1000"; null when no distance filter is active.
	 */
	private String dis_str;
	private float density;
	/**
	 * Set when a new distance is picked so go2Net warns once about missing coordinates; cleared
	 * after the toast.
	 */
	private boolean is_show_toast;

	/**
	 * index is the page asked for, starting at 1; count is the number of schools in the last
	 * parsed page; load_near is 1 only for a distance filter.
	 */
	private int index = 1;
	private int count = 0;
	private int load_near = 0;
	/**
	 * An empty string sends no area or street restriction.
	 */
	private String area_area = "";
	private String area_load = "";
	private int classify_id = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.school);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		density = dm.density;
		SharedPreferences sp = getSharedPreferences("quanebex_sp", MODE_PRIVATE);
		latitude = sp.getString("latitude", null);
		longitude = sp.getString("longitude", null);
		ViewUtils.inject(this);
		initViews();
		// The list and category requests run side by side; onVisitSuccess tells their replies
		// apart by url_post.
		go2Net();
		try {
			xUtilsTools.visitServerOnGet("course_category.php",
					false, null);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void go2Net() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("page", String
				.valueOf(index)));
		nameValuePairs
				.add(new BasicNameValuePair("near", String.valueOf(load_near)));
		nameValuePairs.add(new BasicNameValuePair("area", area_area));
		nameValuePairs.add(new BasicNameValuePair("street", area_load));
		nameValuePairs.add(new BasicNameValuePair("cc_id", String
				.valueOf(classify_id)));
		nameValuePairs.add(new BasicNameValuePair("order1", "hits"));
		nameValuePairs.add(new BasicNameValuePair("order2", "DESC"));

		if (latitude != null && longitude != null) {
			// Sent as "longitude,latitude", longitude first.
			nameValuePairs.add(new BasicNameValuePair("location", longitude
					+ "," + latitude));
		} else {
			if (is_show_toast) {
				Toast.makeText(this, "未获取到您的经纬度，无法搜索到相关附近信息",
						Toast.LENGTH_SHORT).show();
				is_show_toast = false;
			}
		}
		if (dis_str != null) {
			nameValuePairs.add(new BasicNameValuePair("m", dis_str));
		}
		try {
			xUtilsTools.visitServerOnGet("mechanism_list.php",
					false, nameValuePairs);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void initListClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(SchoolActivity.this,
						SchoolDefiniteActivity.class);
				// List positions are one ahead of schools, so position 1 opens schools[0].
				intent.putExtra("school_id", schools.get(arg2 - 1).getId());
				intent.putExtra("school_url", schools.get(arg2 - 1)
						.getImg_url());
				startActivity(intent);
			}
		});
	}

	private void initViews() {
		back_iv.setOnClickListener(this);
		areaPopupWindow = new DoublePopupWindow(this);
		areaPopupWindow.setAreaListClickLinstener(this);
		listView.setOnLoadListener(this);
		listView.setOnRefreshListener(this);
		area_rl.setOnClickListener(this);
		classify_rl.setOnClickListener(this);
		gps_iv.setOnClickListener(this);
		initListClick();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (classify_OrderPopupWindow != null
				&& classify_OrderPopupWindow.isShowing()) {
			classify_OrderPopupWindow.dismiss();
		}
		if (areaPopupWindow != null && areaPopupWindow.isShowing()) {
			areaPopupWindow.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == back_iv) {
			finish();
		} else if (v == area_rl) {
			areaPopupWindow.showPopupWindow(area_rl);
		} else if (v == classify_rl) {
			if (areaPopupWindow.isShowing()) {
				areaPopupWindow.dismiss();
			}
			// 分类数据尚未加载时没有弹窗
			if (classify_OrderPopupWindow != null) {
				classify_OrderPopupWindow.showPopupWindow(classify_rl);
			}
		} else if (v == gps_iv) {
			// schools stays null until a page has been parsed, so the map has nothing to show
			// before that.
			if (schools != null) {
				Intent intent = new Intent(this, MapActivity.class);
				intent.putParcelableArrayListExtra("schools", schools);
				intent.putExtra("type", "more");
				startActivity(intent);
			} else {
				Toast.makeText(this, "还未得到机构信息", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onVisitSuccess(String url_post, ResponseInfo<String> info) {
		super.onVisitSuccess(url_post, info);
		if ("mechanism_list.php".equals(url_post)) {
			progressBar.setVisibility(View.GONE);
			type_ll.setVisibility(View.VISIBLE);
			count = 1;
			listView.onRefreshComplete();
			try {
				JSONObject jsonObject = JSONTools.getObject(info.result);
				listView.setVisibility(View.VISIBLE);
				// Each key of the reply object holds one school; key order is not relied on, since
				// sortList orders the page afterwards.
				Iterator<?> iterator = jsonObject.keys();
				if (schools == null) {
					schools = new ArrayList<School>();
				}
				// A refresh or filter replaces the list; a page load appends to it.
				if (has_refresh || classify_bln) {
					schools.clear();
					has_refresh = false;
				}
				School school = null;
				List<School> short_schools = new ArrayList<School>();
				// count ends as the number of schools in this page and goes to setResultSize.
				count = 0;
				while (iterator.hasNext()) {
					String key = iterator.next().toString();
					JSONObject object = jsonObject.getJSONObject(key);
					school = new School();
					school.setId(object.getInt("m_id"));
					school.setName(object.getString("m_name"));
					school.setAddress(object.getString("address"));
					school.setLabel(object.getString("name_list"));
					school.setImg_url(object.getString("m_list_pic"));
					school.setLocation(object.getString("m_gps"));
					school.setHits(object.getInt("hits"));
					school.setOrder(object.getInt("order"));
					int renzheng = object.getInt("m_authentication");
					if (renzheng == 0) {
						school.setRenzheng_resID(R.drawable.school_renzheng_hui);
					} else {
						school.setRenzheng_resID(R.drawable.school_renzheng);
					}
					short_schools.add(school);
					count++;
				}
				sortList(short_schools);
				schools.addAll(short_schools);
				// A first page with no schools leaves the adapter uncreated: the page or filter that
				// first brings schools creates it.
				if (adapter == null && (has_load || classify_bln)) {
					adapter = new ListSchoolAdapter(this, schools, screenWidth, density);
					listView.setAdapter(adapter);
				}
				// For a page load or a filter the adapter is refreshed with the grown or replaced
				// list; a filter also scrolls back to the top.
				if (has_load) {
					adapter.onRefresh(schools);
					listView.setResultSize(count);
					listView.onLoadComplete();
					has_load = false;
				} else if (classify_bln) {
					adapter.onRefresh(schools);
					listView.setResultSize(count);
					listView.setSelection(0);
					classify_bln = false;
				} else {
					// The first load creates the adapter when its page has schools.
					if (schools.size() > 0) {
						adapter = new ListSchoolAdapter(this, schools,
								screenWidth, density);
						listView.setAdapter(adapter);
						listView.setResultSize(count);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A reply that cannot be parsed shows the hint text.
				tishi_tv.setVisibility(View.VISIBLE);
			} catch (MyException e) {
				e.printStackTrace();
				// MyException from JSONTools leads to the empty-result hint for a filter, or ends
				// a page load. A refresh with no data is over too.
				has_refresh = false;
				if (classify_bln) {
					classify_bln = false;
					listView.setVisibility(View.GONE);
					tishi_tv.setVisibility(View.VISIBLE);
				}
				if (has_load) {
					has_load = false;
					listView.onLoadComplete();
					listView.setResultSize(count);
				}
			}
		} else if ("course_category.php".equals(url_post)) {
			analysisClassify(info.result);
		}
	}

	/**
	 * Sorts ascending by the server's order value, e.g. orders 3, 1, 2 become 1, 2, 3, before the
	 * page is appended.
	 */
	private void sortList(List<School> list) {
		Collections.sort(list, new Comparator<School>() {

			@Override
			public int compare(School arg0, School arg1) {
				return arg0.getOrder() - arg1.getOrder();
			}
		});
	}

	@Override
	public void onVisitStart(String url_post) {
		super.onVisitStart(url_post);
		// Only filter requests hide the list behind the progress bar; refresh and page loads use
		// the list's own indicators.
		if (classify_bln) {
			progressBar.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			tishi_tv.setVisibility(View.GONE);
		}
	}

	@Override
	public void onVisitFailure(String url_post, String msg) {
		super.onVisitFailure(url_post, msg);
		// The flags are checked in this order and one is cleared per failure. A failed page load
		// steps index back, e.g. from 3 to 2, so the next onLoad asks for page 3 again.
		if (has_refresh) {
			has_refresh = false;
			listView.onRefreshComplete();
		} else if (has_load) {
			has_load = false;
			index--;
			loadFailure();
		} else if (classify_bln) {
			classify_bln = false;
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {// 第一次加载失败：显示提示和筛选栏，选择筛选时再次请求
			progressBar.setVisibility(View.GONE);
			type_ll.setVisibility(View.VISIBLE);
			tishi_tv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 解析课程分类信息
	 * 
	 * @param json
	 */
	private void analysisClassify(String json) {
		// Reads keys "1" to "7" into seven beans with ids 1 to 7; a missing key throws, the popup
		// is never built and the category tap does nothing.
		big_classify_beans = new ArrayList<AreaBean>();
		try {
			JSONObject jsonObject = JSONTools.getObject(json);
			AreaBean big_bean = null;
			for (int i = 1; i < 8; i++) {
				big_bean = new AreaBean();
				big_bean.setId(i);
				big_bean.setName(jsonObject.getString(String.valueOf(i)));
				big_classify_beans.add(big_bean);
			}
			Collections.sort(big_classify_beans, new Comparator<AreaBean>() {
				@Override
				public int compare(AreaBean arg0, AreaBean arg1) {
					return arg0.getId() - arg1.getId();
				}
			});
			classify_OrderPopupWindow = new SimpleOrderPopupWindow(this);
			classify_OrderPopupWindow.initListView(big_classify_beans, Const.POP_SCHOOL);
			classify_OrderPopupWindow.setListViewClickLinstener(this);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (MyException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		// Without network the refresh ends at once and nothing is sent.
		if (xUtilsTools.checkNet()) {
			index = 1;
			has_refresh = true;
			go2Net();
		} else {
			listView.onRefreshComplete();
		}
	}

	private void loadFailure() {
		// Ends the load state 100 ms later and sets the result size to Const.ITEM_SIZE.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				listView.onLoadComplete();
				listView.setResultSize(Const.ITEM_SIZE);
			}
		}, 100);
	}

	@Override
	public void onLoad() {
		if (xUtilsTools.checkNet()) {
			// index advances before go2Net so the next page is asked for; onVisitFailure steps it
			// back.
			index++;
			go2Net();
			has_load = true;
		} else {
			loadFailure();
		}
	}

	@Override
	public void click(int which_area_list, String area, String area_detail) {
		// Picking the current area and street again, or plain nearby while no area and no distance
		// are set, sends nothing.
		if (this.area_area.equals(area) && area_load.equals(area_detail)
				|| ("附近".equals(area)) && area_detail.contains("附近")
				&& dis_str == null && this.area_area.equals("")) {
			return;
		}
		// Nearby clears the area; either way load_near drops to 0 unless a distance is chosen
		// below.
		if (area.equals("附近")) {
			this.area_area = "";
			load_near = 0;
		} else {
			this.area_area = area;
			load_near = 0;
		}
		// A detail with "全部" or "附近" clears the street; any other detail becomes the street
		// filter.
		if (area_detail.contains("全部") || area_detail.contains("附近")) {
			area_load = "";
		} else {
			area_load = area_detail;
			load_near = 0;
		}
		// A distance option sets load_near to 1 and stores the number without its unit, e.g.
		// "500米" gives "500"; choosing the same distance again returns without a request.
		if (area_detail.contains("米")) {
			area_load = "";
			load_near = 1;
			StringBuilder sb = new StringBuilder(area_detail);
			String str = sb.deleteCharAt(sb.length() - 1).toString();
			if (str.equals(dis_str)) {
				return;
			} else {
				dis_str = str;
				is_show_toast = true;
			}
		} else {
			dis_str = null;
		}
		// Any change restarts at page 1 and marks the request as a filter so the reply replaces
		// the list.
		index = 1;
		classify_bln = true;
		go2Net();
	}

	@Override
	public void click(int id, String name) {
		// Choosing the category already active sends nothing.
		if (classify_id != id) {
			index = 1;
			classify_id = id;
			classify_bln = true;
			go2Net();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SchoolActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		// Ends the analytics page started in onResume.
		super.onPause();
		MobclickAgent.onPageEnd("SchoolActivity");
		MobclickAgent.onPause(this);
	};

}
