/*
 * Lists the user's tutor orders from tutor_order.php?type=list, newest first, with pull-to-refresh
 * and load-more paging. onVisitSuccess turns each JSON entry into a Teacher, formats its price,
 * sorts by order time and builds a new adapter over either all orders or a first page copied into
 * show_teachers. onLoad then appends further pages from teachers into show_teachers. The adapter
 * picks one of four row layouts by how many courses an order lists, capped at three, and loads
 * each tutor photo through xUtils BitmapUtils.
 */
package com.quanebex;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanebex.application.MyException;
import com.quanebex.bean.Teacher;
import com.quanebex.utils.BitmapTools;
import com.quanebex.utils.Const;
import com.quanebex.utils.JSONTools;
import com.quanebex.view.AutoListView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderListActivity extends BaseNetActivity implements AutoListView.OnLoadListener,AutoListView.OnRefreshListener {
	@ViewInject(R.id.order_back_iv)
	private ImageView back_iv;
	@ViewInject(R.id.order_bar)
	private ProgressBar bar;
	@ViewInject(R.id.order_tishi_tv)
	private TextView tishi_tv;
	@ViewInject(R.id.order_list)
	private AutoListView listView;
	
	/**
	 * All parsed orders sorted by to_time descending; reused and cleared on each success.
	 */
	private List<Teacher> teachers;
	private MyAdapter adapter;
	/**
	 * Number of items the last addList appended, passed to setResultSize by onLoad.
	 */
	private int count;
	/**
	 * True only while a pull-to-refresh request is outstanding; onVisitFailure uses it to tell a
	 * refresh from the first load.
	 */
	private boolean is_refresh;
	/**
	 * Pages shown while paging, copied in order from the head of teachers.
	 */
	private List<Teacher> show_teachers;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order);
		ViewUtils.inject(this);
		
		initViews();
		go2Net();
	}

	private void go2Net() {
		// The request goes through the base class helper with true as its second argument.
		baseGo2NetOnGet("tutor_order.php?type=list", true, null);
	}

	
	/**
	 * Appends up to addNum further orders to show_teachers and counts them; with 14 orders, 10
	 * shown and addNum 10, it adds indices 10 to 13 and count becomes 4.
	 */
	private void addList(int addNum) {
		count = 0;
		for (int i = show_teachers.size(), n = addNum + show_teachers.size(); i < n && i < teachers.size(); i++) {
			count++;
			show_teachers.add(teachers.get(i));
		}
	}
	
	private void initViews() {
		back_iv.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		
		// List refresh and load
		listView.setOnLoadListener(this);
		listView.setOnRefreshListener(this);
	}
	
	@Override
	public void onVisitSuccess(String url_post, ResponseInfo<String> responseInfo) {
		super.onVisitSuccess(url_post, responseInfo);
		bar.setVisibility(View.GONE);
		listView.onRefreshComplete();
		is_refresh = false;
		
		try {
			JSONObject json = JSONTools.getObject(responseInfo.result);
			
			listView.setVisibility(View.VISIBLE);
			// The hint is hidden only after the response has parsed as an object.
			tishi_tv.setVisibility(View.GONE);
			
			if (teachers == null) {
				teachers = new ArrayList<Teacher>();
			} else {
				teachers.clear();
			}
			
			Iterator<?> itor = json.keys();
			// Each top-level key holds one order with tu_no, to_time, tu_name, tu_course_str,
			// to_no, tu_price and tu_pic; a missing field throws JSONException and the whole
			// response goes to the error branch.
			while (itor.hasNext()) {
				String str = itor.next().toString();
				JSONObject json_01 = json.getJSONObject(str);
				Teacher teacher = new Teacher();
				teacher.setCode(json_01.getInt("tu_no"));
				teacher.setTime(json_01.getString("to_time"));
				teacher.setName(json_01.getString("tu_name"));
				teacher.setCourse(json_01.getString("tu_course_str"));
				teacher.setOrder_code(json_01.getString("to_no"));
				
				String price_str = json_01.getString("tu_price");
				
				// Only the exact string "0" gets the negotiable label; "80" becomes "￥80/小时", and
				// "0.00" becomes "￥0.00/小时".
				if ("0".equals(price_str)) {
					teacher.setMoney("面议");
				} else {
					teacher.setMoney("￥" + price_str + "/小时");
				}
				
				teacher.setUrl(json_01.getString("tu_pic"));
				teachers.add(teacher);
				
			}
			
			// Sorts by to_time descending using the difference of the parsed times cast to int:
			// times 1000 and 2500 give 2500 - 1000 = 1500, so the later order comes first. A
			// non-numeric time throws NumberFormatException, which neither catch clause here
			// handles.
			Collections.sort(teachers, new Comparator<Teacher>() {

				public int compare(Teacher arg0, Teacher arg1) {
					return (int) (Long.valueOf(arg1.getTime()) - Long
							.valueOf(arg0.getTime()));
				}

			});
			
			// With at least Const.ITEM_SIZE orders only the first page goes into show_teachers;
			// otherwise the adapter shows teachers itself.
			if (teachers.size() >= Const.ITEM_SIZE) {
				show_teachers = new ArrayList<Teacher>();
				for (int i = 0; i < Const.ITEM_SIZE; i++) {
					show_teachers.add(teachers.get(i));
				}
				// A new adapter is built on every success and set on the list below, replacing any
				// earlier one.
				adapter = new MyAdapter(show_teachers);
				listView.setResultSize(show_teachers.size());
			} else {
				adapter = new MyAdapter(teachers);
				listView.setResultSize(teachers.size());
			}
			
			listView.setAdapter(adapter);
			
		} catch (MyException e) {
			e.printStackTrace();
			tishi_tv.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
			e.printStackTrace();
			// 数据有误：清空已读出的列表并提示，与无数据时相同
			if (adapter != null) {
				teachers.clear();
				adapter.updataList(teachers);
				listView.setResultSize(0);
			}
			tishi_tv.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onVisitFailure(String url_post, String msg) {
		super.onVisitFailure(url_post, msg);
		// During a refresh only the header is closed; otherwise this was the first load, so the
		// spinner is replaced by the hint text.
		if (is_refresh) {
			is_refresh =false;
			listView.onRefreshComplete();
		} else {	//第一次进入该页面
			bar.setVisibility(View.GONE);
			tishi_tv.setVisibility(View.VISIBLE);
		}
	}
	
	
	
	public void onRefresh() {
		// With no network the header closes at once and no request is sent; is_refresh is set only
		// after a request starts.
		if (xUtilsTools.checkNet()) {
			
			go2Net();
			is_refresh = true;
		} else {
			listView.onRefreshComplete();
		}
	}

	public void onLoad() {
		// After a 500 ms delay, appends the next page to show_teachers, redraws, and reports how
		// many rows were added.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			public void run() {
				addList(Const.ITEM_SIZE);
				adapter.updataList(show_teachers);
				listView.setResultSize(count);
				listView.onLoadComplete();
			}
		}, 500);
	}
	
	/**
	 * Adapter over the list it is given, kept by reference; null becomes an empty list.
	 */
	private class MyAdapter extends BaseAdapter {
		// listView Adapter
		private LayoutInflater inflater;
		private List<Teacher> lists;
		/**
		 * These equal the view types 1 to 3 from getItemViewType; type 0, an order with no
		 * courses, has no constant.
		 */
		private static final int TYPE_ONE = 1;
		private static final int TYPE_TWO = 2;
		private static final int TYPE_THREE = 3;
		/**
		 * One image loader per adapter, with look_teacher_icon as the loading image and a 64 by 64
		 * maximum bitmap size.
		 */
		private BitmapUtils bitmapUtils;

		public MyAdapter(List<Teacher> list) {
			inflater = LayoutInflater.from(OrderListActivity.this);
			if (list != null) {
				lists = list;
			} else {
				lists = new ArrayList<Teacher>();
			}
			
			bitmapUtils = new BitmapUtils(OrderListActivity.this);
			bitmapUtils.configDefaultLoadingImage(R.drawable.look_teacher_icon);
			bitmapUtils.configDefaultBitmapMaxSize(64,64);
		}

		public int getCount() {
			return lists.size();
		}

		public Object getItem(int arg0) {
			return lists.get(arg0);
		}

		public long getItemId(int arg0) {
			return arg0;
		}
		
		public void updataList(List<Teacher> list) {
			if (list != null) {
				lists = list;
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Returns the number of course pieces from Const.sqlitStr, capped at 3: two pieces give
		 * type 2, five pieces give type 3.
		 */
		@Override
		public int getItemViewType(int position) {
			// number of courses shown, at most 3
			int num = 0;
			
			Teacher t = lists.get(position);
			String course_str = t.getCourse();
			String[] str_arr = Const.sqlitStr(course_str);
			
			if (str_arr.length <= 3) {
				num = str_arr.length;
			} else {
				num = 3;
			}
			
			return num;
		}
		
		@Override
		public int getViewTypeCount() {
			// Four covers types 0 to 3, so a recycled row always has the layout its cached holder
			// was built for.
			return 4;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			int type = this.getItemViewType(position);
			ViewHolder holder;

			// The holder is built and stored with setTag only when a row is inflated; recycled
			// rows fetch it back.
			if (convertView == null) {
				holder = new ViewHolder();
				switch (type) {
				// The type 0 layout has no course views, so its classify fields stay null; the
				// second switch never touches them for type 0.
				case 0:
					convertView = inflater.inflate(R.layout.order_list_item,
							null);
					holder.head_icon = (ImageView) convertView
							.findViewById(R.id.order_list_item_iv);
					holder.name_tv = (TextView) convertView
							.findViewById(R.id.order_list_item_name);
					holder.values_tv = (TextView) convertView
							.findViewById(R.id.order_list_item_value);
					holder.teacher_num = (TextView) convertView
							.findViewById(R.id.order_list_item_home_id);
					holder.order_num = (TextView) convertView
							.findViewById(R.id.order_list_item_code);
					holder.time_tv = (TextView) convertView
							.findViewById(R.id.order_list_item_time);
					break;

				case 1:
					convertView = inflater.inflate(R.layout.order_list_item01,
							null);
					holder.head_icon = (ImageView) convertView
							.findViewById(R.id.order_list_item01_iv);
					holder.name_tv = (TextView) convertView
							.findViewById(R.id.order_list_item01_name);
					holder.values_tv = (TextView) convertView
							.findViewById(R.id.order_list_item01_value);
					holder.teacher_num = (TextView) convertView
							.findViewById(R.id.order_list_item01_home_id);
					holder.order_num = (TextView) convertView
							.findViewById(R.id.order_list_item01_code);
					holder.time_tv = (TextView) convertView
							.findViewById(R.id.order_list_item01_time);
					holder.classify_tv01 = (TextView)convertView.findViewById(R.id.order_list_item01_home_course01);
					break;

				case 2:
					convertView = inflater.inflate(R.layout.order_list_item02,
							null);
					holder.head_icon = (ImageView) convertView
							.findViewById(R.id.order_list_item02_iv);
					holder.name_tv = (TextView) convertView
							.findViewById(R.id.order_list_item02_name);
					holder.values_tv = (TextView) convertView
							.findViewById(R.id.order_list_item02_value);
					holder.teacher_num = (TextView) convertView
							.findViewById(R.id.order_list_item02_home_id);
					holder.order_num = (TextView) convertView
							.findViewById(R.id.order_list_item02_code);
					holder.time_tv = (TextView) convertView
							.findViewById(R.id.order_list_item02_time);
					holder.classify_tv01 = (TextView)convertView.findViewById(R.id.order_list_item02_home_course01);
					holder.classify_tv02 = (TextView)convertView.findViewById(R.id.order_list_item02_home_course02);
					break;
					
				case 3:
					convertView = inflater.inflate(R.layout.order_list_item03,
							null);
					holder.head_icon = (ImageView) convertView
							.findViewById(R.id.order_list_item03_iv);
					holder.name_tv = (TextView) convertView
							.findViewById(R.id.order_list_item03_name);
					holder.values_tv = (TextView) convertView
							.findViewById(R.id.order_list_item03_value);
					holder.teacher_num = (TextView) convertView
							.findViewById(R.id.order_list_item03_home_id);
					holder.order_num = (TextView) convertView
							.findViewById(R.id.order_list_item03_code);
					holder.time_tv = (TextView) convertView
							.findViewById(R.id.order_list_item03_time);
					holder.classify_tv01 = (TextView)convertView.findViewById(R.id.order_list_item03_home_course01);
					holder.classify_tv02 = (TextView)convertView.findViewById(R.id.order_list_item03_home_course02);
					holder.classify_tv03 = (TextView)convertView.findViewById(R.id.order_list_item03_home_course03);
					break;
					
				default:
					break;
				}
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Teacher teacher = lists.get(position);
			holder.name_tv.setText(teacher.getName());
			holder.order_num.setText("预约编号：" + teacher.getOrder_code());
			holder.teacher_num.setText("家教ID：" + teacher.getCode());
			holder.values_tv.setText(teacher.getMoney());
			// to_time is seconds since the epoch; multiplying by 1000 gives Date's milliseconds.
			Date date = new Date(Long.valueOf(teacher.getTime()) * 1000);
			SimpleDateFormat dateformat =new SimpleDateFormat("yyyy-MM-dd");
			holder.time_tv.setText(dateformat.format(date));
			
			// The photo URL is a fixed host prefix followed by the relative tu_pic path.
			String url = "http://www.tutorapp.example/" + teacher.getUrl();
			initIcon(url, holder.head_icon);
			
			String course_str = teacher.getCourse();
			String[] str_arr = Const.sqlitStr(course_str);
			
			
			
			// Fills as many course views as the layout has; with more than three pieces only the
			// first three are shown.
			switch (type) {
			case TYPE_ONE:
				holder.classify_tv01.setText(str_arr[0]);
				
				break;

			case TYPE_TWO:
				holder.classify_tv01.setText(str_arr[0]);
				holder.classify_tv02.setText(str_arr[1]);
				
				break;
				
			case TYPE_THREE:
				holder.classify_tv01.setText(str_arr[0]);
				holder.classify_tv02.setText(str_arr[1]);
				holder.classify_tv03.setText(str_arr[2]);
				
				break;
			}

			return convertView;
		}
		
		/**
		 * Cached view references for one row; the classify fields are set only for layouts that
		 * have them.
		 */
		class ViewHolder {
			TextView name_tv;
			TextView values_tv;
			TextView teacher_num;
			TextView order_num;
			TextView time_tv;
			ImageView head_icon;
			
			TextView classify_tv01;
			TextView classify_tv02;
			TextView classify_tv03;
		}

		/**
		 * On a completed load the bitmap passes through BitmapTools.getCircleBitmap with 32 and 64
		 * and the result is set on the row's icon; a failed load does nothing here.
		 */
		private void initIcon(String url, final ImageView iv) {
			
			bitmapUtils.display(iv, url, new BitmapLoadCallBack<View>() {

				@Override
				public void onLoadCompleted(View arg0, String arg1,
						Bitmap arg2, BitmapDisplayConfig arg3,
						BitmapLoadFrom arg4) {
					Bitmap bit = BitmapTools.getCircleBitmap(arg2, 32, 64);
					iv.setImageBitmap(bit);
				}

				@Override
				public void onLoadFailed(View arg0, String arg1,
						Drawable arg2) {
					
				}
			});
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page and session tracking started here pairs with onPageEnd and onPause in onPause.
		MobclickAgent.onPageStart("OrderListActivity"); //统计页面
	    MobclickAgent.onResume(this);          //统计时长
	}
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPageEnd("OrderListActivity");
	    MobclickAgent.onPause(this);
	}
}
