/*
 * Shows a paged list of schools for the category passed in by the intent, and lets the user filter
 * it by area, street, distance and sub-category. onCreate reads saved coordinates, then requests
 * the category list, which fills the order popup, and the first page of schools. Every request
 * reports back through onVisitStart, onVisitSuccess and onVisitFailure, which tell the two
 * requests apart by their url string. The flags refreshing, loadingMore and filtering decide how a
 * new page is merged into schools and which list state is ended. The two popups call back into the
 * click methods, which reset paging and request again.
 */
package com.quanebex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanebex.adapter.NewListSchoolAdapter;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NewSchoolActivity extends BaseNetActivity implements AutoListView.OnLoadListener, AutoListView.OnRefreshListener,
		DoublePopupWindow.AreaListClickLinstener, SimpleOrderPopupWindow.ListViewClickLinstener {

	@ViewInject(R.id.new_school_back_iv)
	private ImageView backIv;// 返回

	@ViewInject(R.id.new_school_listview)
	AutoListView listView;// 中间机构列表

	@ViewInject(R.id.new_school_classify_rl)
	private RelativeLayout classifyLayout;// 分类

	@ViewInject(R.id.new_school_area_rl)
	private RelativeLayout areaLayout;// 街道

	@ViewInject(R.id.new_school_classify_ll)
	private LinearLayout classifyContainer;

	@ViewInject(R.id.new_school_bar_id)
	private ProgressBar progressBar;

	@ViewInject(R.id.new_school_tishi_tv)
	private TextView tipsTv;// 提示
	// 定位图标
	@ViewInject(R.id.new_school_gps_location)
	private ImageView locationIv;

	@ViewInject(R.id.new_school_classify_classify_jiantou)
	private ImageView classifyArrow;// 箭头

	@ViewInject(R.id.new_school_classify_area_jiantou)
	private ImageView areaArrow;// 箭头

	@ViewInject(R.id.new_school_title_tv)
	private TextView titleTv;// 标题，由上个界面传入

	// 父分类id
	private int categoryId;
	// 子分类id
	private int subCategoryId;
	// 父分类名字
	private String titleName;
	// 分类列表<AreaBean>
	private List<AreaBean> categories;
	private List<AreaBean> classifyItems;

	/**
	 * Every loaded page is appended here in order. It stays null until the first list response is
	 * parsed, even an empty one, and onClick checks that before opening the map. It is an
	 * ArrayList because it is passed as a parcelable list extra.
	 */
	ArrayList<School> schools;// 机构列表
	private NewListSchoolAdapter adapter;
	/**
	 * Set by onRefresh. It is cleared when a response clears the list or when the request fails.
	 */
	private boolean refreshing;
	private boolean loadingMore;// 加载更多的过程中
	private boolean filtering;// 筛选中
	/**
	 * One-based. onLoad increments it before requesting, a failed load-more decrements it, and a
	 * refresh or any filter change resets it to 1.
	 */
	private int page = 1;// 当前页
	/**
	 * An empty string means no area constraint. It is still sent as "area" on every request.
	 */
	private String areaName = "";// 商圈
	private String streetName = "";
	// 0：不限距离，1：按距离筛选
	private int nearMode = 0;
	/**
	 * Both are strings read from shared preferences. The location parameter is added only when
	 * both are non-null.
	 */
	private String latitude;// 纬度
	private String longitude;// 经度

	/**
	 * Holds the street choice with its final character removed, so "500米" becomes "500". It is
	 * sent as "m"; null leaves the parameter out.
	 */
	private String distanceRange;// 距离范围（米）

	/**
	 * When true, the next request without coordinates shows one toast and clears the flag.
	 */
	private boolean locationWarned;

	/**
	 * Number of schools in the most recent page, handed to the list through setResultSize.
	 */
	private int resultSize = 0;// 请求返回的结果条数

	/**
	 * The area popup reports through click(int, String, String). The order popup reports through
	 * click(int, String) and is filled by parseCategories.
	 */
	private DoublePopupWindow areaPopup;
	private SimpleOrderPopupWindow orderPopup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views must be injected before initViews touches them. The extras are read first because
		// initViews puts titleName in the title. The coordinates are read before requestSchools so
		// the first request can carry them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_school);
		ViewUtils.inject(this);
		// 获取上个界面传进来的分类信息
		Intent intent = getIntent();
		if (intent != null) {
			// Falls back to -1 when the extra is missing, and that value is then sent as cc_id.
			categoryId = intent.getIntExtra("type_id", -1);
			titleName = intent.getStringExtra("title_name");
		}
		initViews();// 初始化View
		SharedPreferences sp = getSharedPreferences("quanebex_sp", MODE_PRIVATE);
		latitude = sp.getString("latitude", null);
		longitude = sp.getString("longitude", null);
		Log.e("MY_TAG", "NewSchool latitude == " + latitude + "  longitude == " + longitude);
		initListListener();
		// 通过网络获取分类信息
		try {
			// This url string is also the key onVisitSuccess compares against, so both must be
			// built from the same categoryId.
			xUtilsTools.visitServerOnGet("course_category_v2.php?cc_id=" + categoryId, true, null);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		// 通过网络获取学校列表
		requestSchools();
	}

	// 初始化View
	private void initViews() {
		// The dismiss listeners turn each arrow back down; onClick turns it up when a popup opens.
		areaPopup = new DoublePopupWindow(this);
		areaPopup.setAreaListClickLinstener(this);
		areaPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				restoreAreaArrow();
			}
		});

		listView.setOnRefreshListener(this);
		listView.setOnLoadListener(this);

		// 返回
		backIv.setOnClickListener(this);
		// 附近，全部，商圈
		areaLayout.setOnClickListener(this);
		// 分类，老师类别
		classifyLayout.setOnClickListener(this);
		// 定位小图标
		locationIv.setOnClickListener(this);

		orderPopup = new SimpleOrderPopupWindow(this);
		orderPopup.setListViewClickLinstener(this);
		orderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				restoreClassifyArrow();
			}
		});
		titleTv.setText(titleName);
	}

	// 列表项监听
	private void initListListener() {
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent jianjieIntent = new Intent(NewSchoolActivity.this, NewSchoolDefiniteActivity.class);
				// The row id is the index in schools (the list header is not counted); the school id is read from there.
				jianjieIntent.putExtra("school_id", schools.get((int) id).getId());
				jianjieIntent.putExtra("type_name", titleName);
				jianjieIntent.putExtra("from", "newschool");
				startActivity(jianjieIntent);
			}
		});
	}

	// 通过网络获取学校列表
	private void requestSchools() {
		// Builds the query from the current filter state: always these six pairs, then location
		// and m when set. For example, page 2 with no filters on category 5 sends page=2, near=0,
		// area=, street=, cc_id=5, c_id=0. subCategoryId stays 0 until a sub-category is chosen.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair pairPage = new BasicNameValuePair("page", String.valueOf(page));
		NameValuePair pairNear = new BasicNameValuePair("near", String.valueOf(nearMode));

		NameValuePair pairArea = new BasicNameValuePair("area", areaName);
		NameValuePair pairStreet = new BasicNameValuePair("street", streetName);
		NameValuePair pairCategoryId = new BasicNameValuePair("cc_id", String.valueOf(categoryId));
		NameValuePair pairSubCategoryId = new BasicNameValuePair("c_id", String.valueOf(subCategoryId));
		params.add(pairPage);
		params.add(pairNear);
		params.add(pairArea);
		params.add(pairStreet);
		params.add(pairCategoryId);
		params.add(pairSubCategoryId);
		// 传入经纬度
		if (latitude != null && longitude != null) {
			// Longitude comes first in the pair, for example "lng,lat".
			NameValuePair pairLocation = new BasicNameValuePair("location", longitude + "," + latitude);
			params.add(pairLocation);
		} else {
			if (locationWarned) {
				Toast.makeText(this, "未获取到您的经纬度，无法搜索到相关附近信息", Toast.LENGTH_SHORT).show();
				locationWarned = false;
			}
		}

		// 距离范围
		if (distanceRange != null) {
			NameValuePair pairType = new BasicNameValuePair("m", distanceRange);
			params.add(pairType);
		}

		try {
			// The response is handled in onVisitSuccess under the plain name "mechanism_list.php",
			// with no parameters in it.
			xUtilsTools.visitServerOnGet("mechanism_list.php", false, params);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks are dispatched by comparing the view's identity with the injected views.
		if (v == backIv) {
			finish();
		} else if (v == areaLayout) {
			areaArrow.setImageResource(R.drawable.up_jiantou);
			areaPopup.showPopupWindow(areaLayout);
		} else if (v == classifyLayout) {
			classifyArrow.setImageResource(R.drawable.up_jiantou);
			orderPopup.showPopupWindow(classifyLayout);
		} else if (v == locationIv) {
			// schools is non-null once any list response has been parsed, even one with zero rows.
			if (schools != null) {
				Intent intent = new Intent(NewSchoolActivity.this, MapActivity.class);
				intent.putParcelableArrayListExtra("schools", schools);
				intent.putExtra("type", "more");
				startActivity(intent);
			} else {
				Toast.makeText(this, "还未得到机构信息", Toast.LENGTH_SHORT).show();
			}
		}
	}

	// 延迟更新列表状态
	private void reloadDelayed() {
		// The Handler binds to the looper of the calling thread, which here is the UI thread that
		// runs the callbacks.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// After 100 ms the load ends, so it can be tried again, and the list
						// scrolls to the last item, which keeps the load-more footer in view.
						listView.onLoadComplete();
						listView.setSelection(adapter.getCount() - 1);
					}
				}, 100);
	}

	// 加载更多
	@Override
	public void onLoad() {
		if (xUtilsTools.checkNet()) {
			// The page is incremented before the request so the parameters carry the next page.
			// onVisitFailure undoes this if the request fails.
			page++;
			requestSchools();
			loadingMore = true;
		} else {
			Toast.makeText(this, "网络连接失败", Toast.LENGTH_SHORT).show();
			reloadDelayed();
		}
	}

	// 下拉刷新
	@Override
	public void onRefresh() {
		if (xUtilsTools.checkNet()) {
			// Going back to page 1 makes onVisitSuccess clear the list before it adds the new
			// results.
			page = 1;
			refreshing = true;
			requestSchools();
		} else {
			Toast.makeText(this, "网络连接失败", Toast.LENGTH_SHORT).show();
			listView.onRefreshComplete();
		}
	}

	// 排序
	private void sortSchools(List<School> schools) {
		// Sorts by score, highest first, parsing each score as a double; for example 4.5 sorts
		// before 3.0. Equal scores compare as 0, and Collections.sort is stable, so ties keep the
		// server's order.
		Collections.sort(schools, new Comparator<School>() {
			@Override
			public int compare(School lhs, School rhs) {
				if (lhs.getScore() != null || rhs.getScore() != null) {
					if (Double.parseDouble(lhs.getScore()) > Double.parseDouble(rhs.getScore())) {
						return -1;
					} else if (Double.parseDouble(lhs.getScore()) < Double.parseDouble(rhs.getScore())) {
						return 1;
					}
				}
				return 0;
			}
		});
	}

	// 请求数据成功
	@Override
	public void onVisitSuccess(String url, ResponseInfo<String> responseInfo) {
		super.onVisitSuccess(url, responseInfo);
		// Both url checks run on every response; each request is recognised by its own url string.
		if (url.equals("mechanism_list.php")) {
			progressBar.setVisibility(View.GONE);
			classifyContainer.setVisibility(View.VISIBLE);

			resultSize = 1;
			// Called for every list response, whatever triggered it.
			listView.onRefreshComplete();
			try {
				JSONObject rootObject = JSONTools.getObject(responseInfo.result);
				Iterator<?> iterator = rootObject.keys();
				if (schools == null) {
					schools = new ArrayList<School>();
				}
				// A refresh or a filter replaces the list instead of appending to it. filtering is
				// cleared only in the branch further down, because that branch still needs it.
				if (refreshing || filtering) {
					schools.clear();
					refreshing = false;
				}
				List<School> newSchools = new ArrayList<School>();
				resultSize = 0;
				// Each key of the root object holds one school record; only the values are read.
				while (iterator.hasNext()) {
					// 获取每一项数据
					JSONObject jsonObject = rootObject.getJSONObject(iterator.next().toString());
					School school = new School();
					school.setId(jsonObject.getInt("m_id"));
					school.setName(jsonObject.getString("m_name"));
					school.setList(jsonObject.getString("m_list"));
					school.setKeywords(jsonObject.getString("m_keywords"));
					school.setScore(jsonObject.getString("m_score"));
					int activity = jsonObject.getInt("is_activity");
					school.setActivity(activity);
					// is_activity 1 gets the label and the active background; any other value gets
					// an empty label and the other background.
					if (activity == 1) {// 活
						school.setActivityText("活");
						school.setBackground(R.drawable.new_school_item_huo_bg);
					} else {// 过
						school.setActivityText("");
						school.setBackground(R.drawable.new_school_item_huo_over_bg);
					}
					school.setListLabel(jsonObject.getString("m_list_label"));
					school.setGps(jsonObject.getString("m_gps"));// 位置
					school.setOrder(jsonObject.getInt("order"));
					newSchools.add(school);
					resultSize++;
				}
				// Only the new page is sorted, so earlier pages keep their positions when more are
				// appended.
				sortSchools(newSchools);
				schools.addAll(newSchools);
				// Load-more reuses the adapter and appends. A filter also reuses it and jumps back
				// to the top. The first response creates the adapter when it has at least one
				// school; after an empty one, the first load-more or filter with schools does.
				if (adapter == null && (loadingMore || filtering)) {
					adapter = new NewListSchoolAdapter(NewSchoolActivity.this, schools);
					listView.setAdapter(adapter);
				}
				// loadingMore is checked first, then filtering; with neither set, this is a first
				// load or a refresh.
				if (loadingMore) {
					adapter.onRefresh(schools);
					listView.setResultSize(resultSize);
					listView.onLoadComplete();
					loadingMore = false;
				} else if (filtering) {
					listView.setVisibility(View.VISIBLE);
					adapter.onRefresh(schools);
					listView.setResultSize(resultSize);
					listView.setSelection(0);
					filtering = false;
				} else {
					// The adapter is created or replaced only when there is at least one school.
					if (schools.size() > 0) {
						adapter = new NewListSchoolAdapter(NewSchoolActivity.this, schools);
						listView.setAdapter(adapter);
						listView.setResultSize(resultSize);
					}
				}
			} catch (MyException e) {
				e.printStackTrace();
				if (filtering) {
					filtering = false;
					listView.setVisibility(View.GONE);
					tipsTv.setVisibility(View.VISIBLE);
				}
				if (loadingMore) {
					loadingMore = false;
					listView.onLoadComplete();
					listView.setResultSize(resultSize);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				tipsTv.setVisibility(View.VISIBLE);
				// A malformed page ends the load-more or filter as a failed request does.
				onVisitFailure(url, e.getMessage());
			}
		}
		// Matches the category request, built from the same categoryId as in onCreate.
		if (url.equals("course_category_v2.php?cc_id=" + categoryId)) {
			// 解析分类的json
			parseCategories(responseInfo.result);
		}
	}

	// 解析分类的json
	private void parseCategories(String jsonStr) {
		JSONObject jsonObject;
		try {
			// Each key is a numeric id string and its value is the category name.
			jsonObject = JSONTools.getObject(jsonStr);
			Iterator<?> iterator = jsonObject.keys();
			categories = new ArrayList<AreaBean>();
			// 获取每一项数据
			while (iterator.hasNext()) {
				AreaBean category = new AreaBean();
				String key = iterator.next().toString();
				category.setId(Integer.valueOf(key));
				category.setName(jsonObject.getString(key));
				categories.add(category);
			}
			// 排序
			Collections.sort(categories, new Comparator<AreaBean>() {
				@Override
				public int compare(AreaBean lhs, AreaBean rhs) {
					if (lhs.getId() > rhs.getId()) {
						return 1;
					} else if (lhs.getId() < rhs.getId()) {
						return -1;
					} else {
						return 0;
					}
				}
			});
			// Hands the sorted categories to the order popup, whose selection comes back through
			// click(int, String).
			orderPopup.initListView(categories, Const.POP_SCHOOL);
		} catch (MyException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 请求数据启动
	@Override
	public void onVisitStart(String url) {
		super.onVisitStart(url);
		// Only a filter swaps the list for the progress bar. Refresh and load-more rely on the
		// list's own indicators.
		if (filtering) {
			progressBar.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			tipsTv.setVisibility(View.GONE);
		}
	}

	// 请求数据失败
	@Override
	public void onVisitFailure(String url, String errorMsg) {
		super.onVisitFailure(url, errorMsg);
		// A failed refresh ends the pull-to-refresh state. A failed load-more resets its flag and
		// its page so another load asks for that page again. A failed filter gives the list back,
		// a failed first load the filters.
		if (refreshing) {
			refreshing = false;
			listView.onRefreshComplete();
		} else if (loadingMore) {
			loadingMore = false;
			page--;
			reloadDelayed();
		} else if (filtering) {
			filtering = false;
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {// 第一次加载失败：显示提示和筛选栏，选择筛选时再次请求
			progressBar.setVisibility(View.GONE);
			classifyContainer.setVisibility(View.VISIBLE);
			tipsTv.setVisibility(View.VISIBLE);
		}
	}

	// 商圈选择监听

	// areaName:街道或附近
	// streetName:详细
	@Override
	public void click(int locationType, String areaName, String streetName) {
		// Nothing is requested when the same area and street are chosen again. The same holds for
		// the "附近" entry while no area and no distance are set.
		if (this.areaName.equals(areaName) && this.streetName.equals(streetName)
				|| ("附近".equals(areaName) && streetName.contains("附近") && distanceRange == null && this.areaName.equals(""))) {
			// 选的还是原来的
		} else {
			// Choosing "附近" clears the area constraint instead of sending that word as an area.
			if (areaName.equals("附近")) {// 附近

				this.areaName = "";
				nearMode = 0;
			} else {
				this.areaName = areaName;// 街道或附近
				nearMode = 0;
			}

			if (streetName.contains("全部") || streetName.contains("附近")) {// 正常全部
				this.streetName = "";
			} else {
				this.streetName = streetName;// 详细
				nearMode = 0;
			}
			// Trace for "附近" with "500米": the area becomes "", and the street is first stored as
			// "500米". This branch then clears the street, sets nearMode to 1 and distanceRange to
			// "500". If distanceRange was already "500", the method returns without a new request.
			if (streetName.contains("米")) {// 按距离（米）

				this.streetName = "";
				nearMode = 1;
				StringBuilder builder = new StringBuilder(streetName);
				String type = builder.deleteCharAt(builder.length() - 1).toString();
				if (type.equals(distanceRange)) {
					return;
				} else {
					distanceRange = type;
				}
			} else {
				distanceRange = null;
			}
			// A filter change starts again from page 1. onVisitSuccess will replace the list
			// because filtering is set.
			this.page = 1;
			filtering = true;
			requestSchools();
		}
	}

	@Override
	public void click(int locationId, String locationName) {

		// Choosing the current sub-category again does nothing. A new id is sent as c_id, starting
		// from page 1.
		if (this.subCategoryId != locationId) {
			this.page = 1;
			this.subCategoryId = locationId;
			filtering = true;
			requestSchools();
		}

	}

	/**
	 * Called when the area popup is dismissed.
	 */
	public void restoreAreaArrow() {
		areaArrow.setImageResource(R.drawable.down_jiantou);
	}

	public void restoreClassifyArrow() {
		classifyArrow.setImageResource(R.drawable.down_jiantou);
	}

}
