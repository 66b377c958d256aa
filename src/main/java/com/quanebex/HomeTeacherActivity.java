/*
 * Shows one tutor's detail page and lets a signed-in user bookmark or book that tutor. onCreate
 * reads the tutor id and requests tutor_info; onVisitSuccess handles every response and tells them
 * apart by comparing url_post with the exact strings passed to baseGo2NetOnGet. That response
 * fills the profile views, builds the weekly timetable grid and sets collection_code. The bookmark
 * and booking taps first run isLogining. The type field records which action asked for sign-in, so
 * onLogin can replay it; the bookmark request itself goes out from antEnd or onLogin.
 */
package com.quanebex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.quanebex.view.BaseGridView;
import com.quanebex.view.LoginDialog;
import com.quanebex.view.MyScrollView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeTeacherActivity extends BaseNetActivity implements
		LoginDialog.LoginDialogLoginClickListener {
	@ViewInject(R.id.home_teacher_back_iv)
	private ImageView back_iv;
	@ViewInject(R.id.home_teacher_content_rl)
	private RelativeLayout content_rl;
	@ViewInject(R.id.home_teacher_name)
	private TextView name_tv;
	@ViewInject(R.id.home_teacher_value)
	private TextView money_tv;
	@ViewInject(R.id.home_teacher_bar_id)
	private ProgressBar progressBar;
	@ViewInject(R.id.home_teacher_scroll)
	private MyScrollView myScrollView;
	@ViewInject(R.id.home_teacher_age)
	private TextView age_tv;
	@ViewInject(R.id.home_teacher_code)
	private TextView code_tv;
	@ViewInject(R.id.home_teacher_mine)
	private TextView intor_tv;
	@ViewInject(R.id.home_teacher_area)
	private TextView area_tv;
	@ViewInject(R.id.home_teacher_hanjia_kuangti_tv)
	private TextView haijia_tv;
	@ViewInject(R.id.home_teacher_shujia_kuangti_tv)
	private TextView shujia_tv;
	@ViewInject(R.id.home_teacher_time_grid)
	private BaseGridView time_grid;
	@ViewInject(R.id.home_teacher_icon)
	private ImageView head_iv;
	@ViewInject(R.id.home_teacher_school_intro)
	private TextView school_intro;
	@ViewInject(R.id.home_teacher_school)
	private TextView school_tv;
	@ViewInject(R.id.home_teacher_scope)
	private TextView scope_tv;
	@ViewInject(R.id.home_teacher_label_tv1)
	private TextView label_tv1;
	@ViewInject(R.id.home_teacher_label_tv2)
	private TextView label_tv2;
	@ViewInject(R.id.home_teacher_label_tv3)
	private TextView label_tv3;
	@ViewInject(R.id.home_teacher_sex_iv)
	private ImageView sex_iv;
	@ViewInject(R.id.home_teacher_tel_rl)
	private RelativeLayout tel_rl;
	@ViewInject(R.id.home_teacher_collection)
	private ImageView collection_iv;
	@ViewInject(R.id.home_teacher_yuyue_rl)
	private RelativeLayout yuyue_rl;
	@ViewInject(R.id.home_teacher_school_intro_ll)
	private LinearLayout school_ll;
	@ViewInject(R.id.home_teacher_label_ll)
	private LinearLayout label_ll;
	@ViewInject(R.id.home_teacher_time_ll)
	private LinearLayout time_ll;
	@ViewInject(R.id.home_teacher_age_ll)
	private LinearLayout age_ll;
	@ViewInject(R.id.home_teacher_banner)
	private ImageView banner_iv;
	@ViewInject(R.id.home_renzheng_iv)
	private ImageView shenfen_iv;
	@ViewInject(R.id.home_renzheng_tv)
	private TextView shenfen_tv;
	@ViewInject(R.id.home_jiaoshi_iv)
	private ImageView jiaoshi_iv;
	@ViewInject(R.id.home_jiaoshi_tv)
	private TextView jiaoshi_tv;

	/**
	 * Maps a timetable code from the tu_plan field (1 to 21) to its cell position in time_grid; it
	 * is filled by initMap before any adapter reads it.
	 */
	private Map<Integer, Integer> time_map;
	private int tu_id;
	/**
	 * Timetable codes from the last tutor_info response, without the holiday codes 22 and 23; it
	 * is passed to the grid adapter.
	 */
	private List<Integer> indexs;
	private BitmapUtils bitmapUtils;
	private AlertDialog trim_dialog;
    private final String COLL_TYPE = "collection";
    private final String ORDER_TYPE = "order";
 	/**
 	 * Set to COLL_TYPE or ORDER_TYPE on each tap, so that onLogin knows which action to resume
 	 * after sign-in.
 	 */
 	private String type;
 	/**
 	 * True when the caller asked, through the from_fragment extra, to be told if the bookmark was
 	 * removed.
 	 */
 	private boolean from_fragment;
 	private ProgressDialog order_dialog;
 	/**
 	 * Header texts for grid positions 0 to 7: a corner cell, then Monday to Sunday.
 	 */
 	private String[] time_str = new String[]{"时间","一","二","三","四","五","六","日"};
 	/**
 	 * -1 until tutor_info arrives, 0 when the tutor is not bookmarked, and otherwise the bookmark
 	 * record id that the delete request sends.
 	 */
 	private int collection_code = -1;
 	/**
 	 * Set only by a successful delete and cleared by a successful add, so the result is reported
 	 * only if the bookmark is still gone when the page closes.
 	 */
 	private boolean delete_collection;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_teacher);
		ViewUtils.inject(this);
		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra leaves the id at 0, and 0 is then used in every request.
			tu_id = intent.getIntExtra("teacher_id",0);
			from_fragment = intent.getBooleanExtra("from_fragment", false);
		}
		// Must run before any tutor_info response can build the grid, because getTimeIndex reads
		// time_map.
		initMap();
		initViews();
		bitmapUtils = new BitmapUtils(this);
		
		// Asks the scroll view to treat the banner as the focused child. The tutor_info request on
		// the following line returns through onVisitSuccess.
		myScrollView.requestChildFocus(banner_iv, banner_iv);
		// 默认加载家教详情
		baseGo2NetOnGet("tutor_info.php?tu_id=" + tu_id, true,null);
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		back_iv.setOnClickListener(this);
		tel_rl.setOnClickListener(this);
		collection_iv.setOnClickListener(this);
		yuyue_rl.setOnClickListener(this);

	}

	/**
	 * 填充时间表的值
	 */
	private void initMap() {
		// Codes run in three bands of seven, and each band starts one cell after a row label at 8,
		// 16 or 24. Codes 1 to 7 map to 9 to 15, codes 8 to 14 map to 17 to 23, and codes 15 to 21
		// map to 25 to 31.
		time_map = new HashMap<Integer, Integer>();
		int count = 9; // 星期一对应的id为9
		for (int i = 1; i < 22; i++) {
			// 如果正好是8，hashMap的值应该变成17
			if (i == 8) {
				count = 17;
				// 如果正好是15，hashMap的值应该变成25
			} else if (i == 15) {
				count = 25;
			}
			// Worked example: for code 10, count was reset to 17 at i=8, then i=9 takes 18, so
			// code 10 gets 19.
			time_map.put(i, count++);
		}
	}

	/**
	 * 监听按钮的点击事件
	 */
	public void onClick(View v) {
		if (v == back_iv) {
			// The same result logic as onBackPressed, so the caller can drop this tutor from its
			// list whichever way the page is left.
			if (from_fragment&&delete_collection) {
				Intent intent = new Intent(this, CollectionActivity.class);
				intent.putExtra("teacher_id", tu_id);
				setResult(Const.DEFINITE_TEACHER_RESULT,intent);
			}
			finish();
		}else if(v == tel_rl){
			Intent call_in = new Intent();
			call_in.setAction(Intent.ACTION_CALL);  
			call_in.setData(Uri.parse("tel:4000000000"));  
			startActivity(call_in); 
		}else if (v == collection_iv) {
			type = COLL_TYPE;
			if (isLogining()) {
        		// 0 means not yet bookmarked, so the icon becomes filled and antEnd case 0 adds
        		// it. A positive id means bookmarked, so antEnd case 1 deletes that id. -1 means
        		// tutor_info has not arrived yet, and only a toast is shown.
        		if (collection_code == 0) {
					initAnt(collection_iv, R.drawable.collection_iv_pre, 0);
				}else if(collection_code>0){
					initAnt(collection_iv,R.drawable.collection_iv,1);
				}else {
					Toast.makeText(this, "数据加载中，请稍微再收藏", Toast.LENGTH_SHORT).show();
				}
			}
		}else if (v == yuyue_rl) {
			type = ORDER_TYPE;
			if (isLogining()) {
				initTrimDialog();
			}
		}
	}
	


	@Override
	public void onBackPressed() {
		if (from_fragment&&delete_collection) {
			Intent intent = new Intent(this, CollectionActivity.class);
			intent.putExtra("teacher_id", tu_id);
			setResult(Const.DEFINITE_TEACHER_RESULT,intent);
		}
		super.onBackPressed();
	}

	/**
	 * 设置预约确认对话框中的点击事件
	 */
	private void initTrimDialog() {
		// Builds a yes/no confirmation. Only the confirm button sends the booking, with tu_id as
		// its single parameter.
		RelativeLayout view = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.my_dialog, null);
		TextView dialog_tv = (TextView) view.findViewById(R.id.dialog_context_tv);
		dialog_tv.setText("是否确定预约这位家教？");
		
		TextView cancel_tv = (TextView) view.findViewById(R.id.dialog_cancel_tv);
		cancel_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				trim_dialog.dismiss();
			}
		});

		TextView sure_tv = (TextView) view.findViewById(R.id.dialog_sure_tv);
		sure_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<NameValuePair> pairs=new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("tu_id", String.valueOf(tu_id)));		
				baseGo2NetOnGet("tutor_order.php?type=order", true,pairs);	
				trim_dialog.dismiss();
			}
		});

		trim_dialog = new AlertDialog.Builder(this).create();
		// The content view and size are set after show(), once the dialog window exists. Width is
		// screen width minus 60 dp and height is 180 dp; at density 2 and 1080 px that gives 960
		// by 360 px.
		trim_dialog.show();
		trim_dialog.setContentView(view);
		trim_dialog.getWindow().setLayout((int) (mScreenWidth - 60 * density),
				(int) (180 * density));
	}

	@Override
	protected void antEnd(int type) {
		// Case 0 adds a bookmark for this tutor, and case 1 deletes the bookmark whose id is in
		// collection_code. These match the 0 and 1 that onClick passes to initAnt.
		switch (type) {
		// 收藏
		case 0:
			ArrayList<NameValuePair> collect_pairs=new ArrayList<NameValuePair>();
			collect_pairs.add(new BasicNameValuePair("obj_id", String.valueOf(tu_id)));
			collect_pairs.add(new BasicNameValuePair("obj_type", "tutor"));
			baseGo2NetOnGet("collection_api.php?ac=add", true, collect_pairs);
			break;
		// 取消收藏
		case 1:
			ArrayList<NameValuePair> delete_pairs=new ArrayList<NameValuePair>();
			delete_pairs.add(new BasicNameValuePair("id", String.valueOf(collection_code)));
			baseGo2NetOnGet("collection_api.php?ac=del", true, delete_pairs);
			break;
		}
	}

	@Override
	public void onVisitSuccess(String url_post, ResponseInfo<String> info) {
		super.onVisitSuccess(url_post, info);
		// The bar is hidden on any successful response, not only tutor_info.
		progressBar.setVisibility(View.GONE);
		try {
			// The compared string includes tu_id, so it must be built the same way as in onCreate.
			if (url_post.equals("tutor_info.php?tu_id=" + tu_id)) {
				JSONObject object = JSONTools.getObject(info.result);
				
				content_rl.setVisibility(View.VISIBLE);
				name_tv.setText(object.getString("tu_name"));
				String money = object.getString("tu_price");
				// A price of "0" is shown as the negotiable label instead of a per-hour amount.
				if ("0".equals(money)) {
					money_tv.setText("面议");
				}else {
					money_tv.setText("￥" + money + "/小时");
				}
				String age_str = object.getString("tu_exp_str");
				// The text null is treated as no value here and in the checks below, and the row
				// is hidden.
				if ("null".equals(age_str)) {
					age_ll.setVisibility(View.GONE);
				}else {
					age_tv.setText(object.getString("tu_exp_str"));
				}
				
				intor_tv.setText(object.getString("tu_memo"));
				
				code_tv.setText("家教ID：" + object.getString("tu_no"));
				String area_str = object.getString("tu_area_str");
				String[] area_strs;
				// Pieces are joined with a slash, and the trailing slash is then removed; for
				// example "A" and "B" build "A/B/" and show as "A/B".
				if (!(area_str==null)&&!"".equals(area_str)&&!"null".equals(area_str)) {
				    area_strs = Const.sqlitStr(area_str);
					StringBuilder builder = new StringBuilder();
					for (int i = 0; i < area_strs.length; i++) {
						builder.append(area_strs[i]).append("/");
					}
					area_tv.setText(builder.deleteCharAt(
							builder.length() - 1).toString());
				}

				String plan_str = object.getString("tu_plan");
				// Without a plan, the whole timetable section is hidden and no adapter is set.
				if (plan_str == null || "".equals(plan_str)||"null".equals(plan_str)) {
					time_ll.setVisibility(View.GONE);
				} else {
					String[] strs = Const.sqlitStr(plan_str);
					// 是否找到寒假
					boolean isHaijia = false;
					// 是否找到暑假
					boolean isShujia = false;
					indexs = new ArrayList<Integer>();
					int index = 0;
					for (int i = 0; i < strs.length; i++) {
					    index = Integer.valueOf(strs[i]);
						// 如果找到了寒假和暑假就不在往indexs中填值，因为上面没有加上上午等字，所以不会出问题
						if (index != 23 && index != 22) {
							indexs.add(index);
						}
						if (index == 22) {
							isHaijia = true;
						}
						if (index == 23) {
							isShujia = true;
						}
					}
					if (!isHaijia) {
						haijia_tv.setText("");
					}
					if (!isShujia) {
						shujia_tv.setText("");
					}
					time_grid.setAdapter(new MyAdapter(indexs));

				}

				String icon_url = object.getString("tu_pic");
				loadIcon(icon_url);

				// Identity 1 shows school, subject and grade; the row is hidden only when all
				// three are empty or null. Identity 2 or 3 shows the workplace instead, and any
				// other value hides the row.
				int identity = object.getInt("tu_identity");
				if (identity == 1) {
					String school_str = object.getString("tu_school");
					String class_str = object.getString("tu_subject");
					String grade_str = object.getString("tu_grade_str");
					if (!("".equals(school_str) && "".equals(class_str) && "null"
							.equals(grade_str))) {
						school_tv.setText(school_str + " " + class_str
								+ " " + grade_str);
					} else {
						school_ll.setVisibility(View.GONE);
					}
				} else if (identity == 2 || identity == 3) {
					String tu_work = object.getString("tu_work");
					if ("".equals(tu_work)) {
						school_ll.setVisibility(View.GONE);
					} else {
						school_intro.setText("就职单位：");
						school_tv.setText(object.getString("tu_work"));
					}
				} else {
					school_ll.setVisibility(View.GONE);
				}

				scope_tv.setText(object.getString("tu_identity_str"));
				String label_str = object.getString("tu_course_str");
				initLabel(label_str);

				String sex = object.getString("tu_sex");
				if ("男".equals(sex)) {
					sex_iv.setImageResource(R.drawable.man);
				}

				// Any non-zero value shows the filled icon. The value is also kept as the record
				// id that a later delete will send.
				collection_code = object.getInt("is_collection");
				if (collection_code != 0) {
					collection_iv.setImageResource(R.drawable.collection_iv_pre);
				}

				// 身份证认证
				int shenfen_code = object.getInt("auth_card");
				// 0 greys out the identity-card badge; any other value keeps the default look from
				// the layout.
				if (shenfen_code == 0) {
					shenfen_iv.setImageResource(R.drawable.renzheng_hui);
					shenfen_tv.setTextColor(0xff8c8c8c);
				}

				// 家教证认证
				int jiaoshi_code = object.getInt("auth_cert");
				if (jiaoshi_code == 0) {
					jiaoshi_iv.setImageResource(R.drawable.renzheng_hui);
					jiaoshi_tv.setTextColor(0xff8c8c8c);
				}
			}
			
			// 收藏解析
			if (url_post.equals("collection_api.php?ac=add")) {
				// Status 1 means a new bookmark, whose id is in data.id. Status 0 means it already
				// existed, and data itself holds that id. Both store the id, so the next tap
				// deletes it.
				JSONObject object = new JSONObject(info.result);
				int status = object.getInt("status");
				if (status == 1) {
					collection_iv
							.setImageResource(R.drawable.collection_iv_pre);
					Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
					collection_code = object.getJSONObject("data").getInt("id");
					delete_collection = false;
				} else if (status == 0) {
					collection_iv
							.setImageResource(R.drawable.collection_iv_pre);
					collection_code = object.getInt("data");
					Toast.makeText(this, "已经过收藏此内容！", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "收藏失败，请重新收藏",
							Toast.LENGTH_SHORT).show();
				}

			}
			
			// 取消收藏
			if (url_post.equals("collection_api.php?ac=del")) {
				// A successful delete sets collection_code back to 0, so the next tap adds again,
				// and marks the removal for the result on exit.
				JSONObject object = new JSONObject(info.result);
				int status = object.getInt("status");
				if (status == 1) {
					collection_iv
							.setImageResource(R.drawable.collection_iv);
					Toast.makeText(this, "取消成功", Toast.LENGTH_SHORT).show();
					collection_code = 0;
					delete_collection = true;
				} else {
					Toast.makeText(this, "取消失败，请重新取消",
							Toast.LENGTH_SHORT).show();
				}
				
			}else if(url_post.equals("tutor_order.php?type=order")){
				// Closes the progress dialog opened in onVisitStart for the booking request before
				// the outcome is reported.
				if (!(order_dialog==null)&&order_dialog.isShowing()) {
					order_dialog.dismiss();
				}
				JSONObject object = new JSONObject(info.result);
				int status = object.getInt("status");
				if (status == 1) {
					Toast.makeText(this, "预约成功,半个小时内将会联系到您", Toast.LENGTH_SHORT).show();
				}else if(status == 0){
					Toast.makeText(this, "您已经预约过该老师", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "预约失败，请重新预约",
							Toast.LENGTH_SHORT).show();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (MyException e) {
			e.printStackTrace();
		}
	}

	public void onVisitStart(String url_post) {
		super.onVisitStart(url_post);
		// Only the booking request gets a blocking progress dialog. Its content is replaced after
		// show() with the login_dialog layout and a booking message.
		if (url_post.equals("tutor_order.php?type=order")) {
			order_dialog = new ProgressDialog(this);
			order_dialog.show();
			RelativeLayout rl = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.login_dialog, null);
			TextView tv = (TextView) rl.findViewById(R.id.login_dialog_tv);
			tv.setText("正在预约中...");
			order_dialog.setContentView(rl);
		}
	}

	/**
	 * 设置标签中字的个数和值
	 * 
	 * @param label_str
	 */
	private void initLabel(String label_str) {
		// At most three labels are shown; any pieces after the third are ignored. The second and
		// third views are made visible only when they get text.
		String[] strs = Const.sqlitStr(label_str);

		if (strs.length == 1) {// 老师只教一个标签
			label_tv1.setText(strs[0]);
		} else if (strs.length == 2) {// 老师教两个标签
			label_tv1.setText(strs[0]);
			label_tv2.setText(strs[1]);
			label_tv2.setVisibility(View.VISIBLE);
		} else if (strs.length >= 3) {// 老师教三个标签
			label_tv1.setText(strs[0]);
			label_tv2.setText(strs[1]);
			label_tv3.setText(strs[2]);
			label_tv2.setVisibility(View.VISIBLE);
			label_tv3.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置老师的头像
	 * 
	 * @param icon_url
	 */
	private void loadIcon(String icon_url) {
		// The tu_pic value is a path appended to the server host. On success the bitmap is
		// replaced by a circular one from BitmapTools; on failure the view is left as it was.
		bitmapUtils.display(head_iv, "http://www.tutor-app.example/" + icon_url,
				new BitmapLoadCallBack<View>() {
					public void onLoadCompleted(View arg0, String arg1,
							Bitmap arg2, BitmapDisplayConfig arg3, BitmapLoadFrom arg4) {
						head_iv.setImageBitmap(BitmapTools.getCircleBitmap(arg2, 40, 80));
					}

					@Override
					public void onLoadFailed(View arg0, String arg1,
							Drawable arg2) {
					}
				});
	}

	/**
	 * 设置gridView的适配器
	 * 
	 */
	private class MyAdapter extends BaseAdapter {
		/**
		 * Timetable codes whose cells get a tick mark.
		 */
		private List<Integer> index;

		public MyAdapter(List<Integer> index) {
			this.index = index;
		}

		public void refresh(List<Integer> newIndex) {
			this.index = newIndex;
			notifyDataSetChanged();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Fixed at 32 cells: the header row at 0 to 7, plus three rows that each start with a
		 * label at 8, 16 or 24.
		 */
		public int getCount() {
			return 32;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(HomeTeacherActivity.this).inflate(
					R.layout.home_teacher_time_item, null);
			TextView tv = (TextView) view.findViewById(R.id.home_teacher_item_tv);
			// 因为0到7可以直接设置，所以单独来处理
			if (position <= 7) {
				tv.setText(time_str[position]);
				view.setBackgroundColor(0xffe3e2e2);
			} else if (position == 8) {
				tv.setText("上午");
			} else if (position == 16) {
				tv.setText("下午");
			} else if (position == 24) {
				tv.setText("晚上");
			} else if (position == getTimeIndex(position)) {
				tv.setText(R.string.dagou);
				tv.setTextColor(0xffea4c89);
			} else {
				tv.setText("");
			}
			return view;
		}

        // 如果有时间和hashMap中的value一样就返回相应的position，否则-1
		private int getTimeIndex(int position) {
			// Returns the position when some code in index maps to it through time_map, or -1
			// otherwise. Every position is non-negative, so -1 never matches and the cell stays
			// blank.
			for (int i = 0; i < index.size(); i++) {
				if (time_map.get(index.get(i)) == position) {
					return position;
				}
			}
			return -1;
		}

	}
	
	/**
	 * 提交预约确认或者收藏确认
	 */
	public void onLogin() {
		// Called after sign-in and repeats the tapped action without the animation. A
		// collection_code of 0 or -1 sends an add, and a positive id sends a delete.
		if (COLL_TYPE.equals(type)) {
			if (collection_code <= 0) {// -1: tutor_info has not arrived, so add
				ArrayList<NameValuePair> collect_pairs=new ArrayList<NameValuePair>();
				collect_pairs.add(new BasicNameValuePair("obj_id", String.valueOf(tu_id)));
				collect_pairs.add(new BasicNameValuePair("obj_type", "tutor"));
				baseGo2NetOnGet("collection_api.php?ac=add", true, collect_pairs);
			}else {
				ArrayList<NameValuePair> delete_pairs=new ArrayList<NameValuePair>();
				delete_pairs.add(new BasicNameValuePair("id", String.valueOf(collection_code)));
				baseGo2NetOnGet("collection_api.php?ac=del", true, delete_pairs);
			}
		}else if (ORDER_TYPE.equals(type)) {
			initTrimDialog();
		}
		
	}
	
	/**
	 * 判断用户是否登陆过
	 * @return
	 */
	private boolean isLogining() {
		try {
			// Signed in means the first stored User row has a non-null name. Otherwise a
			// LoginDialog is created with this activity as its listener and false is returned; a
			// database error also returns false.
			User user = dbUtils.findFirst(Selector.from(User.class));
			String username = user == null ? null : user.getName();
			//User 表中存在说明用户已经登陆， 否则未登陆
			if (username==null) {
				LoginDialog loginDialog = new LoginDialog(this,R.style.dialog);
				loginDialog.setLoginClickListener(this);
				return false;
			}else {
				return true;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	protected void onResume() {
		super.onResume();
		// Page tracking for the analytics library. onPageStart here and onPageEnd in onPause use
		// the same page name, so each visit is recorded as one paired start and end.
		MobclickAgent.onPageStart("HomeTeacherActivity");
		MobclickAgent.onResume(this);
	}
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HomeTeacherActivity");
		MobclickAgent.onPause(this);
	}
}
