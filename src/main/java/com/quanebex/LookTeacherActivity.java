/*
 * Shows a paged list of teachers fetched from the server and lets the user narrow it by course
 * category, by area and by sort order. Every request goes through go2Net, which sends the current
 * page index and filter fields to tutor_list.php. The base class then calls onVisitStart and then
 * onVisitSuccess or onVisitFailure, keyed by endpoint name. The flags is_load, is_refresh and
 * is_classify record which gesture started the request, so the callbacks know whether to append,
 * replace or scroll. Popup choices reach the two click callbacks, which update the filter fields,
 * reset the page to 1 and request again.
 */
package com.quanebex;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanebex.adapter.LookAdapter;
import com.quanebex.application.MyApplication;
import com.quanebex.application.MyException;
import com.quanebex.bean.AreaBean;
import com.quanebex.bean.Teacher;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找老师Activity
 */
public class LookTeacherActivity extends BaseNetActivity implements AutoListView.OnLoadListener, AutoListView.OnRefreshListener,DoublePopupWindow.AreaListClickLinstener,SimpleOrderPopupWindow.ListViewClickLinstener{
	
	private AutoListView listView;
	private List<Teacher> teachers;
	private LookAdapter adapter;
	/**
	 * Current page number, starting at 1; it is also the "page" value sent in the request.
	 */
	private int index = 1;
	/**
	 * Set by onLoad so the response is appended instead of replacing the list; cleared when the
	 * load ends.
	 */
	private boolean is_load = false;
	private boolean is_refresh = false;
	/**
	 * Set by a filter or sort change so the successful response scrolls the list back to the top.
	 */
	private boolean is_classify = false;
	
	private static final String ORDER_MONEY = "tu_price";
	private static final String ORDER_AGE = "tu_exp";
	private static final String ORDER_HITS = "";
	
	private static final String ORDER_DESC = "DESC";
	private static final String ORDER_ASC = "ASC";
	
	/**
	 * Course category id sent as "course"; it starts at 0 and is changed only through the
	 * two-level category popup.
	 */
	private int search_classify_id;
	private int search_area_id = 0;
	/**
	 * Sort column sent as "order1"; it holds ORDER_MONEY, ORDER_AGE or empty for the default
	 * order.
	 */
	private String order_str = "";
	/**
	 * Name of the sort entry currently applied; a sort choice with the same name is ignored.
	 */
	private String order_name = "默认排序";
	/**
	 * Sort direction sent as "order2"; go2Net blanks it whenever order_str is empty.
	 */
	private String order_order = ORDER_DESC;


	/**
	 * Category popup, opened from classify_rl. It is null until the category tree is available,
	 * either from the application cache or from tutor_course.php.
	 */
	private DoublePopupWindow areaPopupWindow;
	/**
	 * Despite its name, this popup lists the areas built in initDatas and is opened from area_rl.
	 */
	private SimpleOrderPopupWindow classOrderPopupWindow;
	private SimpleOrderPopupWindow orderOrderPopupWindow;
	
	@ViewInject(R.id.look_teacher_classify_rl)
	private RelativeLayout classify_rl;
	
	@ViewInject(R.id.look_teacher_area_rl)
	private RelativeLayout area_rl;
	
	@ViewInject(R.id.look_teacher_order_rl)
	private RelativeLayout order_rl;
	
	@ViewInject(R.id.look_teacher_bar)
	private ProgressBar progressBar;
	
	@ViewInject(R.id.look_teacher_back_iv)
	private ImageView back_iv;
	
	@ViewInject(R.id.look_teacher_tishi_tv)
	private TextView tishi_tv;
	
	private MyApplication application;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.look_teacher);
		ViewUtils.inject(this);
		// The application object caches the category tree across activities, so later visits skip
		// the category request.
		application = (MyApplication)getApplication();
		initViews();
		initListClick();
		
		// The first page is requested with no filters: category 0, area 0 and default order.
		go2Net(index);
		
		// 分类数据已缓存时直接使用，否则联网获取
		classify_beans = application.getTeacher_area_lists();
		if(classify_beans != null){
			classify_map = application.getTeacher_area_map();
			// Built straight from the cached list and map, so no category request is made on this
			// path.
			areaPopupWindow = new DoublePopupWindow(this,classify_beans,classify_map, Const.POP_TEACHER);
			areaPopupWindow.setAreaListClickLinstener(this);
		}else{
			try {
			// No parameters are sent; the reply is parsed by analysisClassify from onVisitSuccess.
			xUtilsTools.visitServerOnGet("tutor_course.php", false, null);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void initViews(){
		// Must run before the popups below are built, because they read area_beans and
		// order_beans.
		initDatas();
		listView = (AutoListView)findViewById(R.id.look_teacher_list);
		adapter = new LookAdapter(teachers,this);
		listView.setAdapter(adapter);
		listView.setOnLoadListener(this);
		listView.setOnRefreshListener(this);
		
		back_iv.setOnClickListener(this);
		classify_rl.setOnClickListener(this);
		area_rl.setOnClickListener(this);
		order_rl.setOnClickListener(this);
		
		classOrderPopupWindow = new SimpleOrderPopupWindow(this);
		classOrderPopupWindow.initListView(area_beans, Const.POP_TEACHER);
		classOrderPopupWindow.setListViewClickLinstener(this);
		
		orderOrderPopupWindow = new SimpleOrderPopupWindow(this);
		orderOrderPopupWindow.initListView(order_beans, Const.POP_TEACHER);
		orderOrderPopupWindow.setListViewClickLinstener(this);
	}
	
	private void initDatas(){
		String[] area_strs = {"上城区"
							,"下城区"
							,"西湖区"
							,"拱墅区"
							,"江干区"
							,"滨江区"
							,"萧山区"
							,"余杭区"};
		// Matched to area_strs by index, so both arrays must keep the same length and order.
		int[] ids = {913,914,917,916,915,918,919,920};
		area_beans = new ArrayList<AreaBean>();
		for(int i = 0;i<area_strs.length;i++){
			AreaBean areaBean = new AreaBean();
			areaBean.setName(area_strs[i]);
			areaBean.setId(ids[i]);
			area_beans.add(areaBean);
		}
		String[] order_strs = {"默认排序","价格从高到低","教龄从高到低","价格从低到高","教龄从低到高"};
		order_beans = new ArrayList<AreaBean>();
		for(int i = 0;i<order_strs.length;i++){
			AreaBean areaBean = new AreaBean();
			areaBean.setName(order_strs[i]);
			order_beans.add(areaBean);
		}
	}
	
	/**
	 * 联网取老师列表
	 * 
	 * @param page
	 */
	private void go2Net(int page){
		try {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("page", String.valueOf(page)));
			params.add(new BasicNameValuePair("course",String.valueOf(search_classify_id)));
			params.add(new BasicNameValuePair("area",String.valueOf(search_area_id)));
			params.add(new BasicNameValuePair("order1",order_str));
			// For the default order both order1 and order2 go out empty. For "价格从低到高", click sets
			// order1 to tu_price and order2 to ASC.
			if("".equals(order_str)){
				order_order = "";
			}
			params.add(new BasicNameValuePair("order2",order_order));
			xUtilsTools.visitServerOnGet("tutor_list.php", false, params);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 列表项点击事件 <br>
	 * 跳转至老师首页界面
	 */
	private void initListClick(){
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Position 0 of the list is not a teacher row, so positions are shifted down by
				// one. The bounds check ignores taps on it and past the last teacher.
				if(position>0&&(position-1)<teachers.size()){
				Intent intent = new Intent(LookTeacherActivity.this,HomeTeacherActivity.class);
				intent.putExtra("teacher_id", teachers.get(position-1).getId());
				startActivity(intent);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if(v == back_iv){
			finish();
		}else if(v == area_rl){
			classOrderPopupWindow.showPopupWindow(area_rl);
		}else if(v == classify_rl){
			// The tap does nothing until the category tree has loaded.
			if(areaPopupWindow != null){
			areaPopupWindow.showPopupWindow(classify_rl);
			}
		}else if(v == order_rl){
			orderOrderPopupWindow.showPopupWindow(order_rl);
		}
	}

	@Override
	public void onRefresh() {
		// Without a network the pull gesture is closed at once and no request is made.
		if(xUtilsTools.checkNet()){
			index = 1;
			is_refresh = true;
			go2Net(index);
		}else{
			listView.onRefreshComplete();
		}
	}

	private void loadFailure(){
		// Closes the load-more footer after a 100 ms delay and reports Const.ITEM_SIZE to the list
		// as the result size.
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
		if(xUtilsTools.checkNet()){
			is_load = true;
			// The page number is advanced before the request and is sent as "page"; a failed
			// request winds it back.
			index++;
			go2Net(index);//加载更多时 联网取更多数据
		}else{
			loadFailure();
		}
	}
	
	private List<AreaBean> area_beans;
	private List<AreaBean> order_beans;
	private List<AreaBean> classify_beans;
	private Map<Integer,List<AreaBean>> classify_map;
	
	/**
	 * Parses the category tree. Each top-level value carries id, tt_name and a course_list object
	 * whose keys are numeric sub-category ids. Keys are parsed with Integer.valueOf, and both
	 * levels are sorted by ascending id. A MyException or JSONException is only printed, which
	 * leaves areaPopupWindow as before.
	 */
	private void analysisClassify(String result){
		try {
			JSONObject jsonObject = JSONTools.getObject(result);
			Iterator<?> itors = jsonObject.keys();
			classify_beans = new ArrayList<AreaBean>();
			classify_map = new HashMap<Integer, List<AreaBean>>();
			while(itors.hasNext()){
				String key = itors.next().toString();
				JSONObject jsonObject2 = jsonObject.getJSONObject(key);
				AreaBean areaBean = new AreaBean();
				int id = jsonObject2.getInt("id");
				areaBean.setId(id);
				areaBean.setName(jsonObject2.getString("tt_name"));
				classify_beans.add(areaBean);
				JSONObject course = jsonObject2.getJSONObject("course_list");
				Iterator<?> itors2 = course.keys();
				List<AreaBean> small_classify_beans = new ArrayList<AreaBean>();
				while(itors2.hasNext()){
					String key2 = itors2.next().toString();
					JSONObject jsonObject3 = course.getJSONObject(key2);
					AreaBean areaBean2 = new AreaBean();
					areaBean2.setId(Integer.valueOf(key2));
					areaBean2.setName(jsonObject3.getString("tc_name"));
					small_classify_beans.add(areaBean2);
				}
				Collections.sort(small_classify_beans,new Comparator<AreaBean>() {

					@Override
					public int compare(AreaBean lhs, AreaBean rhs) {
						return lhs.getId()-rhs.getId();
					}
					
				});
				classify_map.put(id, small_classify_beans);
			}
			Collections.sort(classify_beans,new Comparator<AreaBean>() {

				@Override
				public int compare(AreaBean lhs, AreaBean rhs) {
					return lhs.getId()-rhs.getId();
				}
			});
			// Caching here lets the next onCreate build the popup without another request.
			application.setTeacher_area_lists(classify_beans);
			application.setTeacher_area_map(classify_map);
			areaPopupWindow = new DoublePopupWindow(this,classify_beans,classify_map, Const.POP_TEACHER);
			areaPopupWindow.setAreaListClickLinstener(this);
		} catch (MyException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}			
	}
	
	@Override
	public void onVisitSuccess(String url_post, ResponseInfo<String> httpInfo) {
		super.onVisitSuccess(url_post, httpInfo);
		if(url_post.equals("tutor_list.php")){
			progressBar.setVisibility(View.GONE);
			listView.onRefreshComplete();
			// Stays 1 when the reply holds no JSON object, so the list is told one result arrived.
			int resultSize = 1;
			try {
				JSONObject jsonObject = JSONTools.getObject(httpInfo.result);
				if(jsonObject != null){
					Iterator<?> itors = jsonObject.keys();
					// A refresh, first load or filter change replaces the list, while load-more
					// keeps the earlier pages.
					if(!is_load){
						if(teachers == null){
							teachers = new ArrayList<Teacher>();
						}else{
							teachers.clear();
						}
					}
					if(is_refresh){
						is_refresh = false;
					}
					List<Teacher> short_teachers = new ArrayList<Teacher>();
					resultSize = 0;
					while(itors.hasNext()){
						String key = itors.next().toString();
						JSONObject jsonObject2 = jsonObject.getJSONObject(key);
						Teacher teacher = new Teacher();
						teacher.setId(jsonObject2.getInt("tu_id"));
						teacher.setName(jsonObject2.getString("tu_name"));
						teacher.setUrl(jsonObject2.getString("tu_pic"));
						teacher.setAuth_card(jsonObject2.getInt("auth_card"));
						teacher.setAuth_cert(jsonObject2.getInt("auth_cert"));
						// Same field as auth_card above. Zero selects one colour and drawable; any
						// other value selects the other pair.
						int shenfen = jsonObject2.getInt("auth_card");
						if(shenfen == 0){
							teacher.setShenfen_colorID(0xFF8C8C8C);
							teacher.setShenfen_resID(R.drawable.renzheng_hui);
						}else{
							teacher.setShenfen_colorID(0xFFEA4C89);
							teacher.setShenfen_resID(R.drawable.renzheng_icon);
						}
						int jiaoshi = jsonObject2.getInt("auth_cert");
						if(jiaoshi == 0){
							teacher.setJiaoshi_colorID(0xFF8C8C8C);
							teacher.setJiaoshi_resID(R.drawable.renzheng_hui);
						}else{
							teacher.setJiaoshi_colorID(0xFFEA4C89);
							teacher.setJiaoshi_resID(R.drawable.renzheng_icon);
						}
						String money = jsonObject2.getString(ORDER_MONEY);
						teacher.setHits(jsonObject2.getInt("hits"));
						
						// tu_price must be an integer string. A value such as "80" sets money_num
						// to 80 and shows "￥80/小时", while "0" shows "面议".
						teacher.setMoney_num(Integer.valueOf(money));
						int age_num = jsonObject2.getInt(ORDER_AGE);
						teacher.setAge_num(age_num);
						int order = jsonObject2.getInt("order");
						teacher.setOrder(order);
						
						if("0".equals(money)){
							teacher.setMoney("面议");
						}else{
							teacher.setMoney("￥"+money+"/小时");
						}
						
						// An empty course_third falls back to tu_course_str for the course label.
						String label = jsonObject2.getString("course_third");
						if("".equals(label)){
							label = jsonObject2.getString("tu_course_str");
							teacher.setCourse(label);
						}else{
							teacher.setCourse(label);
						}
						
						String age_str = jsonObject2.getString("str_exp");
						// The literal text "null", not a JSON null, is shown as age "0".
						if("null".equals(age_str)){
							teacher.setAge("0");
						}else{
							teacher.setAge(age_str);
						}
						short_teachers.add(teacher);
						resultSize++;
					}
					// Only this page is sorted by its "order" field before being appended, so
					// earlier pages keep their place.
					Collections.sort(short_teachers,new Comparator<Teacher>() {

						@Override
						public int compare(Teacher lhs, Teacher rhs) {
							return lhs.getOrder()-rhs.getOrder();
						}
					});
					teachers.addAll(short_teachers);
					if(is_load){
						adapter.refreshAdapter(teachers);
						is_load = false;
						listView.onLoadComplete();
					}else{
						// Guards against the adapter being absent; initViews normally creates it
						// before any response.
						if(adapter == null){
							adapter = new LookAdapter(teachers,this);
							listView.setAdapter(adapter);
						}else{
							adapter.refreshAdapter(teachers);
						}
					}
				}
				// When the reply had an object, load-more was already closed above, so this branch
				// runs only for a reply with no object.
				if(is_load){
					is_load = false;
					listView.onLoadComplete();
				}else if(is_classify){
					is_classify = false;
					// After a category, area or sort change the list jumps back to its first row.
					listView.setSelection(0);
				}
				listView.setResultSize(resultSize);
				listView.setVisibility(View.VISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("MY_TAG", "e.msg" + e.getMessage());
				// A malformed page ends the request as a failed one does.
				onVisitFailure(url_post, e.getMessage());
			} catch (MyException e) {
				e.printStackTrace();
				if(is_load){
					is_load = false;
					listView.onLoadComplete();
					listView.setResultSize(resultSize);
				}else if(!is_refresh){
					tishi_tv.setVisibility(View.VISIBLE);
				}
			}
		}
		if(url_post.equals("tutor_course.php")){
			analysisClassify(httpInfo.result);
		}
	}

	@Override
	public void onVisitFailure(String url_post, String msg) {
		super.onVisitFailure(url_post, msg);
		// A failed request ends whichever gesture is in progress. The flags are cleared so the
		// next response is not treated as load-more or refresh. A failed first load or filter
		// change leaves the list empty and shown, so a pull tries it again.
		if(is_load){
			is_load = false;
			index--;
			loadFailure();
		}else if(is_refresh){
			is_refresh = false;
			listView.onRefreshComplete();
		}else if(url_post.equals("tutor_list.php")){
			adapter.refreshAdapter(null);
			listView.setResultSize(0);
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onVisitStart(String url_post) {
		super.onVisitStart(url_post);
		// Only full reloads hide the list behind the progress bar, while pull gestures keep it
		// visible. The check runs for any endpoint, including the category request.
		if(!is_load && !is_refresh){
			listView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tishi_tv.setVisibility(View.GONE);
		}
	}

	@Override
	public void click(int id,String area_area,String area_street) {
		Log.e("MY_TAG", "look_teacher search_id == "+search_classify_id+" click_id == "+id);
		if(search_classify_id != id){
			is_classify = true;
			search_classify_id = id;
			index = 1;
			go2Net(index);
		}
	}

	@Override
	public void click(int id, String name) {
		// Area choices and sort choices both arrive here. Area entries get ids in initDatas, while
		// sort entries get none. Id 0 is a sort choice, except the "全部区域" header, which clears the area.
		if(!name.equals(order_name)){
			if(id != 0 || "全部区域".equals(name)){
				// Picking the area already applied returns early, with no reload.
				if(search_area_id == id){
					return;
				}
				search_area_id = id;
			}else{
				order_name = name;
				if("默认排序".equals(name)){
					order_str = "";
					order_order = ORDER_DESC;
				}else if("价格从高到低".equals(name)){
					order_str = ORDER_MONEY;
					order_order = ORDER_DESC;
				}else if("教龄从高到低".equals(name)){
					order_str = ORDER_AGE;
					order_order = ORDER_DESC;
				}else if("价格从低到高".equals(name)){
					order_str = ORDER_MONEY;
					order_order = ORDER_ASC;
				}else if("教龄从低到高".equals(name)){
					order_str = ORDER_AGE;
					order_order = ORDER_ASC;
				}
			}
			// Each accepted area or sort choice restarts from page 1 and scrolls to the top when
			// the reply arrives.
			is_classify = true;
			index = 1;
			go2Net(index);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page and session tracking are paired with the onPageEnd and onPause calls in onPause.
		MobclickAgent.onPageStart("LookTeacherActivity");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("LookTeacherActivity");
		MobclickAgent.onPause(this);
	}
}
