/*
 * Shows keyword search results in three tabs (schools, teachers, events), fetching each tab's list
 * from the search API when first needed and keeping it for later. onCreate takes the keyword from
 * the launching intent, loads the first stored User and requests the school tab; go2Net builds the
 * GET parameters, and XUtilsTools reports back through onVisitStart, onVisitSuccess and
 * onVisitFailure with the requested url. onVisitSuccess picks a parser by matching that url, turns
 * each entry of the returned JSON object into a bean, sorts the beans and hands them to a new list
 * fragment, which goes into the frame only if its tab is still selected. Per-tab flags record
 * which results have arrived, so typeClick can redisplay a kept list without a new request, and
 * sendSearch clears them for a new keyword.
 */
package com.quanebex;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quanebex.application.MyException;
import com.quanebex.bean.Event;
import com.quanebex.bean.School;
import com.quanebex.bean.Teacher;
import com.quanebex.bean.User;
import com.quanebex.inter.OnVisitListener;
import com.quanebex.utils.JSONTools;
import com.quanebex.utils.XUtilsTools;
import com.quanebex.view.EventsFragment;
import com.quanebex.view.SchoolListFragment;
import com.quanebex.view.TeacherListFragment;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends FragmentActivity implements
		OnClickListener,OnVisitListener{
	
	@ViewInject(R.id.search_result_content_ll)
	private LinearLayout content_ll;//搜索结果的区域
	
	@ViewInject(R.id.search_result_back_iv)
	private ImageView back_iv;//返回
	
	@ViewInject(R.id.search_result_search_iv)
	private Button search_btn;//搜索
	
	@ViewInject(R.id.search_result_edit)
	private EditText editText;//搜索栏
	
	@ViewInject(R.id.search_result_school_tv)
	private TextView school_tv;//机构

	@ViewInject(R.id.search_result_class_tv)
	private TextView teacher_tv;//老师
	
	@ViewInject(R.id.search_result_event_tv)
	private TextView event_tv;//活动
	
	@ViewInject(R.id.search_result_bar_id)
	private ProgressBar progressBar;//进度条
	
	@ViewInject(R.id.search_result_frame)
	private FrameLayout frameLayout;//列表显示的区域
	
	@ViewInject(R.id.search_result_tishi_tv)
	private TextView tishi_tv;//无搜索内容
	
	/**
	 * 机构列表
	 */
	private SchoolListFragment schoolListFragment;
	
	/**
	 * 老师列表
	 */
	private TeacherListFragment teacherListFragment;
	
	/**
	 * 活动列表
	 */
	private EventsFragment eventsFragment;
	
	/**
	 * Begun anew in onVisitSuccess and committed by whichever parser matches the selected tab; a
	 * transaction can be committed only once.
	 */
	private FragmentTransaction transaction;
	
	private XUtilsTools xUtilsTools;
	
	/**
	 * 搜索的关键字
	 */
	private String search_str;
	
	/**
	 * Rebuilt from each school response; typeClick reads its size to choose between the list and
	 * the hint.
	 */
	private List<School> schools;
	
	private List<Teacher> teachers;
	
	private List<Event> events;
	
	private User user;
	
	/**
	 * Tab ids compared with list_type; the school tab is the default.
	 */
	private final int SCHOOL_TYPE = 2;
	
	private final int Teacher_TYPE = 3;
	
	private final int EVENT_TYPE = 4;
	
	/**
	 *  后面的参数是mechanism
	 */
	private final String NET_SCHOOL = "mechanism";
	
	/**
	 * 后面的参数是tutor
	 */
	private final String NET_TEACHER = "tutor";
	
	/**
	 * 后面的参数是activity
	 */
	private final String NET_EVENT = "activity";
	
	/**
	 * go2Net appends one of the NET_ values, and onVisitSuccess compares the returned url with the
	 * same concatenations, so the two must stay in step.
	 */
	private String url = "search_api.php?type=";
	
	/**
	 * 当前显示的列表类型
	 */
	private int list_type = SCHOOL_TYPE;
	
	/**
	 * Set once a response for that tab has been handled, even an empty one; typeClick then reuses
	 * the kept list instead of requesting again.
	 */
	private boolean search_school_bln;
	
	private boolean search_teacher_bln;
	
	private boolean search_event_bln;
	
	/**
	 * 是否是重新搜索
	 */
	private boolean search_again = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result);
		// Fills the @ViewInject fields, so it must run after setContentView and before initViews
		// touches them.
		ViewUtils.inject(this);
		Intent intent = getIntent();
		if (intent!=null) {
			// search_str stays null if the extra is missing.
			search_str = intent.getStringExtra("keywords");
		}
		xUtilsTools = new XUtilsTools(this);
		xUtilsTools.setListener(this);
		initViews();
		try {
			// Only the first User row is read; with no row or a failed read, user stays null and
			// requests go out as a guest.
			user = DbUtils.create(this).findFirst(Selector.from(User.class));
		} catch (DbException e) {
			e.printStackTrace();
		}
		// The school tab is selected by default, so its list is requested first.
		go2Net(NET_SCHOOL, search_str);//请求网络，开始搜索
	}
	
	private void initViews() {
		back_iv.setOnClickListener(this);
		school_tv.setOnClickListener(this);
		teacher_tv.setOnClickListener(this);
		event_tv.setOnClickListener(this);
		search_btn.setOnClickListener(this);
		editText.setText(search_str);
	}
	
	/**
	 * Calls popBackStack once per counted entry so no earlier list stays stacked before another is
	 * shown.
	 */
	private void remove(){
		if (getSupportFragmentManager().getBackStackEntryCount()>0) {
			int count = getSupportFragmentManager().getBackStackEntryCount();
			for (int i = 0; i < count; i++) {
				getSupportFragmentManager().popBackStack();
			}
		}
	}
	
	/**
	 * Sends the keyword and the user identity as GET parameters; the result arrives later through
	 * the OnVisitListener callbacks.
	 */
	private void go2Net(String type,String keywords){
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("keywords", keywords));
		// A stored user with uID 0, or no stored user, is treated as a guest. The request then sends
		// u_id "0" with the guest name instead of the account name.
		if (user==null||user.getuID()==0) {//没有登陆
			pairs.add(new BasicNameValuePair("u_id", "0"));
			pairs.add(new BasicNameValuePair("user_name", user==null?null:user.getGuest_name()));
		}else{
			pairs.add(new BasicNameValuePair("u_id", String.valueOf(user.getuID())));
			pairs.add(new BasicNameValuePair("user_name", user.getName()));
		}
		try {
			xUtilsTools.visitServerOnGet(url+type,true,pairs);
		} catch (PackageManager.NameNotFoundException e) {
			// The exception is only logged.
			e.printStackTrace();
		}
	}
	
	private String replaceBlank(String str) {
		String dest = null;
		if (str != null) {
			// The pattern matches any run of whitespace, so all whitespace is removed, not only
			// the ends: "math  tutor\n" becomes "mathtutor". Null input returns null.
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	@Override
	public void onClick(View v) {
		if (v==back_iv) {
			finish();
		}else if(v==school_tv&&list_type!=SCHOOL_TYPE){
			typeClick(SCHOOL_TYPE);
		}else if (v==teacher_tv&&list_type!=Teacher_TYPE) {//老师
			typeClick(Teacher_TYPE);
		}else if (v==event_tv&&list_type!=EVENT_TYPE) {
			typeClick(EVENT_TYPE);
		}else if (v==search_btn) {//点击了搜索按钮，重新搜索
			sendSearch();
		}
	}

	private void sendSearch(){
		String context = editText.getText().toString();
		// Only an exactly empty field is rejected; a field holding only spaces passes and is sent
		// as an empty keyword after replaceBlank.
		if ("".equals(context)) {
			Toast.makeText(this, "请输出搜索关键字", Toast.LENGTH_LONG).show();
		}else{
			search_str = replaceBlank(context);//关键字
			search_again = true;//重新搜索
			remove();
			// Clearing all three flags makes each tab refetch with the new keyword when next
			// selected; only the current tab is requested now.
			search_event_bln = false;
			search_school_bln = false;
			search_teacher_bln = false;
			switch (list_type) {
			case SCHOOL_TYPE:
				go2Net(NET_SCHOOL, search_str);
				break;
			case Teacher_TYPE:
				go2Net(NET_TEACHER, search_str);
				break;
			case EVENT_TYPE:
				go2Net(NET_EVENT, search_str);
				break;
			}
		}
		// The keyboard is hidden on both paths, including after the empty-keyword toast.
		InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), 2);
	}
	
	/**
	 * 切换显示的列表类型
	 */
	private void typeClick(int type){
		remove();
		// Recording the tab first means a response that arrives later goes on screen only if it
		// belongs to this tab.
		list_type = type;
		transaction = getSupportFragmentManager().beginTransaction();
		switch (type) {
		case SCHOOL_TYPE:
			// The selected tab's label gets 0xFFEA4C89, the other two 0xFF8C8C8C.
			school_tv.setTextColor(0xFFEA4C89);
			event_tv.setTextColor(0xFF8C8C8C);
			teacher_tv.setTextColor(0xFF8C8C8C);
			// A searched tab with results gets a fresh replace of its kept fragment, a searched
			// tab with no results shows tishi_tv, and an unsearched tab is requested.
			if (search_school_bln){
				if (schools!=null&&schools.size()>0) {
					progressBar.setVisibility(View.GONE);
					getSupportFragmentManager().beginTransaction().replace(R.id.search_result_frame, schoolListFragment)
					.commitAllowingStateLoss();
					if (!frameLayout.isShown()) {
						frameLayout.setVisibility(View.VISIBLE);
						tishi_tv.setVisibility(View.GONE);
					}
				}else{//没有搜索到
					frameLayout.setVisibility(View.GONE);
					tishi_tv.setVisibility(View.VISIBLE);
				}
			}else{
				go2Net(NET_SCHOOL, search_str);
			}
			break;
		case Teacher_TYPE:
			school_tv.setTextColor(0xFF8C8C8C);
			event_tv.setTextColor(0xFF8C8C8C);
			teacher_tv.setTextColor(0xFFEA4C89);
			if (search_teacher_bln) {
				if (teachers!=null&&teachers.size()>0) {
					progressBar.setVisibility(View.GONE);
					getSupportFragmentManager().beginTransaction().replace(R.id.search_result_frame, teacherListFragment)
							.commitAllowingStateLoss();
					if (!frameLayout.isShown()) {
						frameLayout.setVisibility(View.VISIBLE);
						tishi_tv.setVisibility(View.GONE);
					}
				}else{
					frameLayout.setVisibility(View.GONE);
					tishi_tv.setVisibility(View.VISIBLE);
				}
			}else{
				go2Net(NET_TEACHER, search_str);

			}
			break;
		case EVENT_TYPE:
			school_tv.setTextColor(0xFF8C8C8C);
			event_tv.setTextColor(0xFFEA4C89);
			teacher_tv.setTextColor(0xFF8C8C8C);
			// Tests the same three states as the other tabs, in reverse order.
			if(!search_event_bln){
				go2Net(NET_EVENT, search_str);
			}else if(search_event_bln&&events!=null&&events.size()>0){
				progressBar.setVisibility(View.GONE);
				getSupportFragmentManager().beginTransaction().replace(R.id.search_result_frame, eventsFragment)
						.commitAllowingStateLoss();
				if (!frameLayout.isShown()) {
					frameLayout.setVisibility(View.VISIBLE);
					tishi_tv.setVisibility(View.GONE);
				}
			}else if(search_event_bln&&events.size()==0){
				frameLayout.setVisibility(View.GONE);
				tishi_tv.setVisibility(View.VISIBLE);
			}
			break;
		}
	}
	
	@Override
	public void onVisitSuccess(String url_post, ResponseInfo<String> info) {
		progressBar.setVisibility(View.GONE);
		content_ll.setVisibility(View.VISIBLE);
		transaction = getSupportFragmentManager().beginTransaction();
		try {
			// Routes the response by comparing url_post with the url go2Net built for each type.
			if (url_post.equals(url+NET_SCHOOL)) {
				search_school_bln = true;
				if (schools==null) {
					schools = new ArrayList<School>();
				}else{
					schools.clear();
				}
				// Each value in the returned object is one school; the keys themselves are not
				// used.
				JSONObject object = JSONTools.getObject(info.result);
				schools = new ArrayList<School>();
				Iterator<?> itors = object.keys();
				while (itors.hasNext()) {
					String key = (String) itors.next();
					
					School school = new School();
					JSONObject jsonObject = object.getJSONObject(key);
					school.setId(jsonObject.getInt("m_id"));
					school.setName(jsonObject.getString("m_name"));
					school.setAddress(jsonObject.getString("address"));
					school.setLabel(jsonObject.getString("name_list"));
					school.setImg_url(jsonObject.getString("m_list_pic"));
					school.setHits(jsonObject.getInt("hits"));
					school.setOrder(jsonObject.getInt("order"));
					// An m_authentication of 0 picks the grey badge; any other value picks the
					// other badge.
					int renzheng = jsonObject.getInt("m_authentication");
					if(renzheng==0){
						school.setRenzheng_resID(R.drawable.school_renzheng_hui);
					}else{
						school.setRenzheng_resID(R.drawable.school_renzheng);
					}
					
					schools.add(school);
				}
				// Ascending by the server's order field: orders 3, 1, 2 become 1, 2, 3.
				Collections.sort(schools,new Comparator<School>() {
					@Override
					public int compare(School arg0, School arg1) {
						return arg0.getOrder()-arg1.getOrder();
					}
				});
				schoolListFragment = new SchoolListFragment();
				schoolListFragment.setLists(schools);
				// The fragment is always rebuilt and kept, but goes on screen only if the school
				// tab is still selected; a late response for another tab waits for typeClick.
				if (list_type==SCHOOL_TYPE) {
					transaction.replace(R.id.search_result_frame, schoolListFragment).commitAllowingStateLoss();
				}
				frameLayout.setVisibility(View.VISIBLE);
				tishi_tv.setVisibility(View.GONE);
				
				
			}else if (url_post.equals(url+NET_TEACHER)) {
				initNetTeacher(info.result);
			}else if(url_post.equals(url+NET_EVENT)){
				initNetEvent(info.result);
			}
		} catch (MyException e) {
			e.printStackTrace();
			frameLayout.setVisibility(View.GONE);
			tishi_tv.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
			e.printStackTrace();
			frameLayout.setVisibility(View.GONE);
			tishi_tv.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Parses like the school branch, but a null object from getObject skips the list; the flag
	 * stays set with an empty list, so typeClick then shows the hint.
	 */
	private void initNetTeacher(String result) throws MyException, JSONException{
		search_teacher_bln = true;
		if (teachers==null) {
			teachers = new ArrayList<Teacher>();
		}else{
			teachers.clear();
		}
		JSONObject object = JSONTools.getObject(result);
		if (object!=null) {
			Iterator<?> itors = object.keys();
			while (itors.hasNext()) {
				String key = (String) itors.next();
				
				JSONObject jsonObject = object.getJSONObject(key);
				Teacher teacher = new Teacher();
				teacher.setId(jsonObject.getInt("tu_id"));
				teacher.setName(jsonObject.getString("tu_name"));
				teacher.setUrl(jsonObject.getString("tu_pic"));
				String money = jsonObject.getString("tu_price");
				// A price of "0" becomes "面议"; otherwise "120" becomes "￥120/小时".
				if("0".equals(money)){
					teacher.setMoney("面议");
				}else{
					teacher.setMoney("￥"+money+"/小时");
				}
				teacher.setCourse(jsonObject.getString("tu_course_str"));
				// auth_card and auth_cert each choose a colour and icon pair: 0 gives the grey
				// pair, anything else the 0xFFEA4C89 pair.
				int auth_card = jsonObject.getInt("auth_card");
				if (auth_card==0) {
					teacher.setShenfen_colorID(0xFF8C8C8C);
					teacher.setShenfen_resID(R.drawable.renzheng_hui);
				}else{
					teacher.setShenfen_colorID(0xFFEA4C89);
					teacher.setShenfen_resID(R.drawable.renzheng_icon);
				}
				int auth_cert = jsonObject.getInt("auth_cert");
				if (auth_cert==0) {
					teacher.setJiaoshi_colorID(0xFF8C8C8C);
					teacher.setJiaoshi_resID(R.drawable.renzheng_hui);
				}else{
					teacher.setJiaoshi_colorID(0xFFEA4C89);
					teacher.setJiaoshi_resID(R.drawable.renzheng_icon);
				}
				String age_str = jsonObject.getString("str_exp");
				// A JSON null comes back from getString as the text "null", which is shown as "0".
				if ("null".equals(age_str)) {
					teacher.setAge("0");
				}else{
					teacher.setAge(age_str);
				}
				teacher.setOrder(jsonObject.getInt("order"));
					teachers.add(teacher);
			}
			Collections.sort(teachers, new Comparator<Teacher>() {
				@Override
				public int compare(Teacher arg0, Teacher arg1) {
					return arg0.getOrder()-arg1.getOrder();
				}
			});
				teacherListFragment = new TeacherListFragment();
				teacherListFragment.setTeachers(teachers);
			if (list_type==Teacher_TYPE) {
			transaction.replace(R.id.search_result_frame, teacherListFragment).commitAllowingStateLoss();
			}
			frameLayout.setVisibility(View.VISIBLE);
			tishi_tv.setVisibility(View.GONE);
		}
	}
	
	private void initNetEvent(String result) throws MyException, JSONException{
		search_event_bln = true;
		if (events==null) {
			events = new ArrayList<Event>();
		}else{
			events.clear();
		}
			// Unlike initNetTeacher, a null object here is not checked before keys() is called.
			JSONObject object = JSONTools.getObject(result);
			Iterator<?> itors = object.keys();
			events = new ArrayList<Event>();
			while (itors.hasNext()) {
				String key = (String) itors.next();
				JSONObject jsonObject = object.getJSONObject(key);
				Event event = new Event();
				event.setId(jsonObject.getInt("ac_id"));
				event.setSchool_name(jsonObject.getString("m_name"));
				event.setAddress(jsonObject.getString("address"));
				event.setOrder(jsonObject.getInt("order"));
				event.setHead_url(jsonObject.getString("m_face"));
				event.setUrl(jsonObject.getString("ac_pic"));
				event.setMoney(jsonObject.getString("ac_price"));
				// end_day 0 shows "正在进行中", a negative value "已结束", and 3 shows "还有3天结束"; day_no
				// keeps the raw value for sortList.
				if (jsonObject.getInt("end_day") == 0) {
					event.setDay_num("正在进行中");
					event.setDay_resID(R.drawable.event_list_item_tv_bg);
					event.setDay_no(0);
				} else {
					int end_day = jsonObject.getInt("end_day");
					if (end_day < 0) {
						event.setDay_num("已结束");
						event.setDay_resID(R.drawable.event_list_item_tv_over_bg);
					} else {
						event.setDay_num("还有" + end_day + "天结束");
						event.setDay_resID(R.drawable.event_list_item_tv_bg);
					}
					event.setDay_no(end_day);
				}
				event.setLike_num(jsonObject.getInt("likes"));
				int is_like = jsonObject.getInt("is_like");
				event.setIs_like(is_like);
				// is_like 0 picks the unfilled heart icon; any other value the filled one.
				if(is_like==0){
					event.setLike_resID(R.drawable.aixin_nor);
				}else{
					event.setLike_resID(R.drawable.aixin_pre);
				}
				events.add(event);
			}

			// sortList regroups and re-sorts by id afterwards, and Collections.sort is stable, so
			// this order survives only between events with equal ids in the same group.
			Collections.sort(events, new Comparator<Event>() {
				@Override
				public int compare(Event arg0, Event arg1) {
					return arg0.getOrder() - arg1.getOrder();

				}
			});
			eventsFragment = new EventsFragment();
			eventsFragment.setLists(sortList(events));// 根据id值降序排列fragment
				
		if(list_type==EVENT_TYPE)	{
			transaction.replace(R.id.search_result_frame, eventsFragment).commitAllowingStateLoss();
		}
		frameLayout.setVisibility(View.VISIBLE);
		tishi_tv.setVisibility(View.GONE);
	}
	
	/**
	 * 根据id值降序排列fragment,正在进行中的放在前面，已结束的放在后方
	 * 
	 * @param list
	 * @return 排序后的列表
	 */
	private List<Event> sortList(List<Event> list) {
		// Splits on day_no: zero or positive counts as running, negative as ended; each group is
		// sorted by id descending and running events come first. Example: ids 3 (day 5), 7 (day
		// -2), 5 (day 0) give 5, 3, 7.
		List<Event> now_lists = new ArrayList<Event>();
		List<Event> over_lists = new ArrayList<Event>();
		for (int i = 0; i < list.size(); i++) {
			if (Integer.valueOf(list.get(i).getDay_no()) >= 0) {// 正在进行中
				now_lists.add(list.get(i));
			} else if (Integer.valueOf(list.get(i).getDay_no()) < 0) {// 已结束的放在后面
				over_lists.add(list.get(i));
			}
		}
		if (now_lists.size() > 0)
			Collections.sort(now_lists, new Comparator<Event>() {
				@Override
				public int compare(Event arg0, Event arg1) {
					return arg1.getId() - arg0.getId();
				}
			});
		if (over_lists.size() > 0)
			Collections.sort(over_lists, new Comparator<Event>() {
				@Override
				public int compare(Event arg0, Event arg1) {
					return arg1.getId() - arg0.getId();
				}
			});
		List<Event> lists = new ArrayList<Event>();
		for (int i = 0; i < now_lists.size(); i++) {
			lists.add(now_lists.get(i));
		}
		for (int i = 0; i < over_lists.size(); i++) {
			lists.add(over_lists.get(i));
		}
		return lists;
	}
	
	/**
	 * A failure hides the progress bar shown by onVisitStart and shows the hint; the tab is not
	 * marked as searched, so selecting it again asks again.
	 */
	@Override
	public void onVisitFailure(String url_post, String msg) {
		progressBar.setVisibility(View.GONE);
		tishi_tv.setVisibility(View.VISIBLE);
	}

	@Override
	public void onVisitStart(String url_post) {
		// Hides both the list frame and the hint while a request runs; onVisitSuccess or
		// onVisitFailure hides the bar again.
		frameLayout.setVisibility(View.GONE);
		tishi_tv.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Umeng analytics needs onResume and onPause paired on every page to time the session.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
