/*
 * Lists courses fetched from the server, with area, category and order popups and a map shortcut.
 * onCreate injects views, builds the category and order lists and requests page 1. onVisitSuccess
 * parses the reply into beans, and the inner adapter displays show_beans, a growing prefix of
 * beans that onLoad extends from memory without another request. Pull-to-refresh and each area
 * choice in the DoublePopupWindow request page 1 again with the current area and street. The
 * category and order lists share one SimpleOrderPopupWindow, and classify_bln and order_bln record
 * which list it currently holds.
 */
package com.quanebex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanebex.application.MyException;
import com.quanebex.bean.AreaBean;
import com.quanebex.bean.ClassBean;
import com.quanebex.map.MapActivity;
import com.quanebex.utils.Const;
import com.quanebex.utils.JSONTools;
import com.quanebex.view.AutoListView;
import com.quanebex.view.DoublePopupWindow;
import com.quanebex.view.SimpleOrderPopupWindow;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 可以找课程，有列表，有分页功能，有定位功能
 */
public class LookClassActivity extends BaseNetActivity implements AutoListView.OnLoadListener,AutoListView.OnRefreshListener,
		DoublePopupWindow.AreaListClickLinstener{

	private AutoListView listView;
	private ImageView map_btn;
	private TextView area_tv;
	@ViewInject(R.id.look_class_classify_tv)
	private TextView classify_tv;
	@ViewInject(R.id.look_class_classify_order_tv)
	private TextView order_tv;
	private LinearLayout area_ll;
	@ViewInject(R.id.look_class_content_rl)
	private RelativeLayout content_rl;
	/** 区域弹窗，分类/排序弹窗 **/
	private DoublePopupWindow areaPopupWindow;
	private SimpleOrderPopupWindow classOrderPopupWindow;

	/**
	 * Fixed popup entries built in initDatas; only their names are set.
	 */
	private List<AreaBean> classify_areaBeans,order_areaBeans;

	/** 分类/排序弹窗当前装载的是哪个列表 **/
	private boolean order_bln,classify_bln;

	@ViewInject(R.id.look_class_back_iv)
	private ImageView back_iv;

	/**
	 * Read from shared preferences in onCreate and null when the keys are absent.
	 */
	private String latitude,longitude;

	/** 选中的区域和街道，空为全部 **/
	private String area = "",street = "";

	/**
	 * beans holds every course from the latest response, and show_beans is the prefix of it that
	 * the list displays, so an index into show_beans addresses the same course in beans.
	 */
	private List<ClassBean> beans,show_beans = new ArrayList<ClassBean>();
	private MyListViewAdapter adapter;

	@ViewInject(R.id.look_class_bar_id)
	private ProgressBar progressBar;

	/**
	 * Rows moved by the latest addList call, passed to listView.setResultSize after each page.
	 */
	private int added_count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.look_class);

		// Must run before initViews, which sets listeners on the @ViewInject fields such as
		// classify_tv and back_iv; those are null until injection.
		ViewUtils.inject(this);

		SharedPreferences sp = getSharedPreferences("quanebex_sp", MODE_PRIVATE);
		latitude = sp.getString("latitude", null);
		longitude = sp.getString("longitude", null);

		initViews();

		initDatas();

		initListClick();

		go2Net(1);
	}

	private void initViews(){
		listView = (AutoListView) findViewById(R.id.look_class_listview);
		listView.setOnLoadListener(this);
		listView.setOnRefreshListener(this);

		map_btn = (ImageView) findViewById(R.id.look_class_title_gps);
		map_btn.setOnClickListener(this);
		area_ll = (LinearLayout) findViewById(R.id.look_class_classify_ll);
		area_tv = (TextView) findViewById(R.id.look_class_classify_area_tv);
		area_tv.setOnClickListener(this);
		classify_tv.setOnClickListener(this);
		order_tv.setOnClickListener(this);
		back_iv.setOnClickListener(this);
		areaPopupWindow = new DoublePopupWindow(this);
		areaPopupWindow.setAreaListClickLinstener(this);
		classOrderPopupWindow = new SimpleOrderPopupWindow(this);
	}

	/**
	 * The popup starts with the category list, so classify_bln is set true here and the order list
	 * is loaded only when order_tv is first tapped.
	 */
	private void initDatas(){
		String[] strs = new String[]{"舞蹈","英语","数学","美术","钢琴","古筝","语文","书画"};
		classify_areaBeans = new ArrayList<AreaBean>();
		for(int i=0;i<strs.length;i++){
			AreaBean areaBean = new AreaBean();
			areaBean.setName(strs[i]);
			classify_areaBeans.add(areaBean);
		}
		String[] order_strs = new String[]{"价格","热门度","最新更新"};
		order_areaBeans = new ArrayList<AreaBean>();
		for(int i=0;i<order_strs.length;i++){
			AreaBean areaBean = new AreaBean();
			areaBean.setName(order_strs[i]);
			order_areaBeans.add(areaBean);
		}
		classOrderPopupWindow.initListView(classify_areaBeans, Const.POP_CLASS);
		classify_bln = true;
	}

	/**
	 * 网络传输
	 * @param index 页码
	 */
	private void go2Net(int index) {
		// Empty area and street send no filter, meaning all areas. The reply arrives later in
		// onVisitSuccess, not in this method.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("page",String.valueOf(index)));
		list.add(new BasicNameValuePair("near", "1"));
		list.add(new BasicNameValuePair("location", "0"));
		list.add(new BasicNameValuePair("area", area));
		list.add(new BasicNameValuePair("street", street));
		try {
			xUtilsTools.visitServerOnGet("course_list.php", false, list);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 隐藏所有的弹窗
	 */
	private void hideWindow() {
		if(areaPopupWindow.isShowing()){
			areaPopupWindow.dismiss();
		}
		if(classOrderPopupWindow.isShowing()){
			classOrderPopupWindow.dismiss();
		}
	}

	private void initListClick(){
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// 列表头部占第0位
				if(position-1>=0&&position-1<beans.size()){
					Intent intent = new Intent(LookClassActivity.this, ClassDefiniteActivity.class);
					intent.putExtra("class_id", beans.get(position-1).getId());
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * 返回键时隐藏弹窗
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			hideWindow();
		}
		// Passes the key on after dismissing, so back still gets its usual handling.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 点击事件处理
	 */
	@Override
	public void onClick(View view) {
		if(view==map_btn){
			Intent intent_map = new Intent(this, MapActivity.class);
			intent_map.putExtra("type", "more");
			startActivity(intent_map);
		}else if(view==area_tv){
			if(classOrderPopupWindow.isShowing()){
				classOrderPopupWindow.dismiss();
			}
			areaPopupWindow.showPopupWindow(area_ll);
		}else if(view==classify_tv){
			if(areaPopupWindow.isShowing()){
				areaPopupWindow.dismiss();
			}
			// Reloads the shared popup only when it holds the order list, so repeated taps on the
			// category text reuse the loaded entries.
			if(!classify_bln){
				classOrderPopupWindow.initListView(classify_areaBeans, Const.POP_CLASS);
			}
			// Example: after the order popup was shown, order_bln is true, so an open order popup
			// is closed before the category list is shown under area_ll.
			if(order_bln){
				if(classOrderPopupWindow.isShowing()){
					classOrderPopupWindow.dismiss();
				}
			}
			// The category popup is anchored below area_ll, while the order popup below is
			// anchored to order_tv.
			classOrderPopupWindow.showPopupWindow(area_ll);
			classify_bln = true;
			order_bln = false;
		}else if(view==order_tv){
			if(areaPopupWindow.isShowing()){
				areaPopupWindow.dismiss();
			}
			// Mirrors the category branch: switching lists reloads the popup with order_areaBeans
			// and closes it if the category list is still open.
			if(!order_bln){
				classOrderPopupWindow.initListView(order_areaBeans, Const.POP_CLASS);
			}
			if(classify_bln){
				if(classOrderPopupWindow.isShowing()){
					classOrderPopupWindow.dismiss();
				}
			}
			classOrderPopupWindow.showPopupWindow(order_tv);
			classify_bln = false;
			order_bln = true;
		}else if(view==back_iv){
			hideWindow();
			finish();
		}
	}

	/**
	 * 区域弹窗的选择：全部或附近不限街道
	 */
	@Override
	public void click(int classify_id, String area, String street) {
		// Choosing "附近" clears the area filter, and any street containing "全部" clears the street
		// filter; both cases send an empty value. Example: area "附近" with street "全部" sends area
		// "" and street "", while the label still shows "全部".
		boolean near = "附近".equals(area);
		this.area = near ? "" : area;
		this.street = near || street.contains("全部") ? "" : street;
		// Shows the street text as chosen, even when an empty filter is sent.
		area_tv.setText(street);
		go2Net(1);
	}

	/**
	 * 分页添加数据
	 */
	private void addList(int size){
		// Counts only the items actually moved on this call, so a page past the end of beans
		// yields 0 and a short tail yields fewer than size. Example: show_beans has 15, beans has
		// 22, size 10 gives added_count 7.
		added_count = 0;
		int total = size+show_beans.size();
		for(int i=show_beans.size();i<total;i++){
			if(i<beans.size()){
				added_count++;
				show_beans.add(beans.get(i));
			}
		}
	}

	/**
	 * 获取网络数据之后的处理
	 */
	@Override
	public void onVisitSuccess(String url_post,ResponseInfo<String> responseInfo) {
		super.onVisitSuccess(url_post, responseInfo);

		// Swaps the loading bar for the content on every success, including refreshes and later
		// page-1 reloads.
		progressBar.setVisibility(View.GONE);
		content_rl.setVisibility(View.VISIBLE);

		// Ends the pull-to-refresh state before parsing, so it is reset even when parsing fails.
		listView.onRefreshComplete();
		try {
			JSONObject object = JSONTools.getObject(responseInfo.result);
			Iterator<?> itors = object.keys();
			// Replaced on every response, so a refresh drops earlier results; show_beans starts
			// again from the first page below.
			beans = new ArrayList<ClassBean>();
			// Each top-level key holds one course object, and courses are added in the iterator's
			// key order. A missing field makes getInt or getString throw, which skips the rest of
			// the loop, including the reset of show_beans.
			while(itors.hasNext()){
				String key = itors.next().toString();
				JSONObject jsonObject = object.getJSONObject(key);
				ClassBean bean = new ClassBean();
				//获取课程ID
				bean.setId(jsonObject.getInt("mc_id"));
				//获取课程名称
				bean.setName(jsonObject.getString("mc_name"));
				//获取授课地点
				bean.setLoad(jsonObject.getString("address"));
				//获取授课老师
				bean.setTeacher_name(jsonObject.getString("teacher"));
				//获取课程价格
				bean.setMoney(jsonObject.getString("mc_price"));
				//获取课程图标
				bean.setImg_url(jsonObject.getString("mc_pic"));
				beans.add(bean);
			}
			// The list shows show_beans: the first ten of beans here, ten more on each onLoad.
			show_beans.clear();
			addList(Const.ITEM_SIZE);
			// A new adapter replaces the old one on every response; onLoad later calls
			// notifyDataSetChanged on this instance.
			adapter = new MyListViewAdapter();
			listView.setAdapter(adapter);
			// A count below Const.ITEM_SIZE tells the list there are no more rows to load.
			listView.setResultSize(added_count);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("MY_TAG", "e.msg"+e.getMessage());
		} catch (MyException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		// Fetches page 1 again, and onVisitSuccess replaces beans and restarts show_beans.
		go2Net(1);
	}

	/** 列表加载更多 **/
	@Override
	public void onLoad() {
		// Loads more rows only from the beans already held. Nothing is requested from the server,
		// and the page parameter stays at 1 in this class.
		listView.onLoadComplete();
		// Example: with 22 beans and 20 shown, this adds 2 rows, and setResultSize(2) reports a
		// short page.
		addList(Const.ITEM_SIZE);
		listView.setResultSize(added_count);
		adapter.notifyDataSetChanged();
	}

	private class MyListViewAdapter extends BaseAdapter{

		private LayoutInflater inflater;
		private BitmapUtils bitmapUtils;

		public MyListViewAdapter(){
			inflater = LayoutInflater.from(LookClassActivity.this);
			bitmapUtils = new BitmapUtils(LookClassActivity.this);
		}

		@Override
		public int getCount() {
			// Counts show_beans, the part of beans that addList has paged in.
			return show_beans.size();
		}

		@Override
		public Object getItem(int position) {
			return show_beans.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id, so onItemClick receives the row index and not the
			// course id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates the row layout only when no recycled view is offered, then caches its child
			// views in a ViewHolder tag so recycled rows skip findViewById.
			if(convertView==null){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.look_class_list_item, null);
				holder.iv = (ImageView) convertView.findViewById(R.id.look_class_item_iv);
				holder.class_name = (TextView) convertView.findViewById(R.id.look_class_item_name_tv);
				holder.teacher_name = (TextView) convertView.findViewById(R.id.look_class_item_teacher_iv);
				holder.money_tv = (TextView) convertView.findViewById(R.id.look_class_item_money);
				holder.address_tv = (TextView) convertView.findViewById(R.id.look_class_item_load_tv);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			ClassBean bean = show_beans.get(position);
			holder.class_name.setText(bean.getName());
			holder.address_tv.setText(bean.getLoad());
			// The price string is shown as received, after the currency sign and a space.
			holder.money_tv.setText("￥ "+bean.getMoney());
			holder.teacher_name.setText(bean.getTeacher_name());
			String url = bean.getImg_url();
			// A null or empty path loads no image into the row.
			if(url!=null&&!"".equals(url)){
				bitmapUtils.display(holder.iv, "http://www.site.example/"+url);
			}
			return convertView;
		}

		/**
		 * Child views of one row, created once per inflated layout and reused through the view
		 * tag.
		 */
		class ViewHolder{
			/** 课程图片 **/
			ImageView iv;
			/** 课程名字 **/
			TextView class_name;
			/** 授课老师 **/
			TextView teacher_name;
			/** 课程地址 **/
			TextView address_tv;
			/** 课程价格 **/
			TextView money_tv;
		}
	}
}
