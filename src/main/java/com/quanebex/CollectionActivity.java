/*
 * Shows the user's saved schools, events and teachers under three tabs, each backed by a list
 * fragment placed in one frame. Each list is fetched by a GET through XUtilsTools, and the reply
 * comes back through the OnVisitListener callbacks, which tell requests apart by their exact path
 * string. Schools load on creation; events and teachers load on their first tab tap. Parsed lists
 * and the *_bln flags are cached per category, so later taps only swap fragments. The delete icon
 * asks for confirmation and then sends one request with every collection id of the current tab;
 * the success callback clears the category recorded when the request was sent.
 */
package com.quanebex;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanebex.bean.Event;
import com.quanebex.bean.School;
import com.quanebex.bean.Teacher;
import com.quanebex.bean.User;
import com.quanebex.inter.OnVisitListener;
import com.quanebex.utils.Const;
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionActivity extends FragmentActivity implements
		View.OnClickListener, OnVisitListener {

	@ViewInject(R.id.collection_back)
	private ImageView back_iv;
	@ViewInject(R.id.collection_school_tv)
	private TextView school_tv;
	@ViewInject(R.id.collection_teacher_tv)
	private TextView teacher_tv;
	@ViewInject(R.id.collection_event_tv)
	private TextView event_tv;
	@ViewInject(R.id.collection_bar)
	private ProgressBar progressBar;
	@ViewInject(R.id.collection_frame)
	private FrameLayout frameLayout;
	@ViewInject(R.id.collection_tishi_tv)
	private TextView tishi_tv;
	// 分类布局以及删除
	@ViewInject(R.id.collection_classify_ll)
	private LinearLayout classify_ll;
	@ViewInject(R.id.collection_delete_iv)
	private ImageView delete_iv;

	/**
	 * One helper serves both list and delete requests, and its listener is this activity, so every
	 * response arrives in onVisitStart, onVisitSuccess or onVisitFailure.
	 */
	private XUtilsTools xUtilsTools;

	private SchoolListFragment schoolListFragment;
	private EventsFragment eventsFragment;
	private TeacherListFragment teacherListFragment;
	private DbUtils dbUtils;
	private User user;

	/**
	 * Each is appended to url to build a list request, and the callbacks compare against the same
	 * concatenations, so any change must keep the two sides equal.
	 */
	private final String NET_SCHOOL = "mechanism";
	private final String NET_EVENT = "activity";
	private final String NET_TEACHER = "tutor";

	/**
	 * Values for list_type and delete_type; they are only compared locally and never sent to the
	 * server, which gets the NET_* strings instead.
	 */
	private final int SCHOOL_TYPE = 2;
	private final int EVENT_TYPE = 4;
	private final int TEACHER_TYPE = 5;

	private String url = "collection_select.php?obj_type=";
	/**
	 * Starts on schools because onCreate fetches that category first; onClick ignores a tap on the
	 * tab that is already selected.
	 */
	private int list_type = SCHOOL_TYPE;
	// 删除请求所针对的分类
	private int delete_type;

	/**
	 * Each stays null until its fetch returns status 1, and is set back to null after a successful
	 * delete; typeClick shows the hint text while the list is null.
	 */
	private List<School> schools;
	private List<Event> events;
	private List<Teacher> teachers;

	/**
	 * Set as soon as a response with a readable status arrives for that category, whatever the
	 * status; once set, typeClick uses the cache and does not fetch again.
	 */
	private boolean school_bln, teacher_bln, event_bln;

	/**
	 * Used only to size the confirm dialog in initDialog.
	 */
	private float density;
	private int mScreenWidth;
	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collection);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;
		density = dm.density;

		// Injection must come before initViews, which sets listeners on the injected views.
		ViewUtils.inject(this);
		xUtilsTools = new XUtilsTools(CollectionActivity.this);
		xUtilsTools.setListener(CollectionActivity.this);

		// Local database holding the User record that go2Net reads for the request parameters.
		dbUtils = DbUtils.create(CollectionActivity.this);
		dbUtils.configAllowTransaction(true);
		dbUtils.configDebug(true);

		// The fragments must exist before go2Net, because the callbacks hand parsed lists to them.
		initViews();
		initDatas();

		// 请求服务器
		go2Net(NET_SCHOOL);
	}

	/**
	 * Re-reads the first stored User on every call and keeps it in user, which dialogSureClick
	 * reuses for the delete request. The path is url plus the obj_type string, so events give
	 * "collection_select.php?obj_type=activity". A DbException from the lookup is only printed,
	 * and no request is sent.
	 */
	private void go2Net(String type) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		try {
			user = dbUtils.findFirst(Selector.from(User.class));
			params.add(new BasicNameValuePair("u_id", String.valueOf(user
					.getuID())));
			params.add(new BasicNameValuePair("user_name", user.getName()));
			// 请求网络
			xUtilsTools.visitServerOnGet(url + type, true, params);
		} catch (DbException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	private void initViews() {
		back_iv.setOnClickListener(this);
		teacher_tv.setOnClickListener(this);
		event_tv.setOnClickListener(this);
		school_tv.setOnClickListener(this);
		// 删除
		delete_iv.setOnClickListener(this);
	}

	private void initDatas() {
		schoolListFragment = new SchoolListFragment();
		schoolListFragment.setIs_collection(true);
		eventsFragment = new EventsFragment();
		eventsFragment.setIs_collection(true);
		teacherListFragment = new TeacherListFragment();
		teacherListFragment.setIs_collection(true);
	}

	/**
	 * Pops once for each back-stack entry counted at the start; popBackStack is asynchronous, so
	 * the count is read once instead of being re-read on each pass.
	 */
	private void remove() {
		int count = getSupportFragmentManager().getBackStackEntryCount();

		for (int i = 0; i < count; i++) {
			getSupportFragmentManager().popBackStack();
		}
	}

	/**
	 * Branches on the result code, not the request code: a detail screen returns one of three
	 * codes plus the item id, and the matching fragment's refreshAdapter receives that id, which
	 * defaults to 0 if the extra is missing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Const.DEFINITE_EVENT_RESULT) {
			int id = data.getIntExtra("event_id", 0);
			eventsFragment.refreshAdapter(id);
		} else if (resultCode == Const.DEFINITE_SHCOOL_RESULT) {
			int id = data.getIntExtra("school_id", 0);
			schoolListFragment.refreshAdapter(id);
		} else if (resultCode == Const.DEFINITE_TEACHER_RESULT) {
			int id = data.getIntExtra("teacher_id", 0);
			teacherListFragment.refreshAdapter(id);
		}

	}

	/**
	 * A tap on the tab that is already selected matches no branch and does nothing. The delete
	 * icon only opens a confirmation, and the request itself goes out from dialogSureClick.
	 */
	@Override
	public void onClick(View v) {
		if (v == back_iv) {
			finish();
		} else if (v == school_tv && list_type != SCHOOL_TYPE) {
			typeClick(SCHOOL_TYPE);
		} else if (v == event_tv && list_type != EVENT_TYPE) {
			typeClick(EVENT_TYPE);
		} else if (v == teacher_tv && list_type != TEACHER_TYPE) {
			typeClick(TEACHER_TYPE);
		} else if (v == delete_iv) {

			switch (list_type) {
			case SCHOOL_TYPE:
				initDialog("是否删除全部机构收藏信息？");
				break;
			case EVENT_TYPE:
				initDialog("是否删除全部活动收藏信息？");
				break;
			case TEACHER_TYPE:
				initDialog("是否删除全部老师收藏信息？");
				break;
			}

		}
	}

	/**
	 * Builds a custom confirm dialog with the given question. The window is sized after show, and
	 * on a 1080-pixel-wide screen with density 3 it comes out as 1080 - 180 = 900 by 510 pixels.
	 */
	private void initDialog(String str) {
		RelativeLayout d_Layouts = (RelativeLayout) LayoutInflater.from(
				CollectionActivity.this).inflate(R.layout.my_dialog, null);
		dialog = new AlertDialog.Builder(CollectionActivity.this).create();
		dialog.show();

		dialog.setContentView(d_Layouts);
		dialog.getWindow().setLayout((int) (mScreenWidth - 60 * density),
				(int) (170 * density));

		TextView cancel_tv = (TextView) d_Layouts
				.findViewById(R.id.dialog_cancel_tv);

		TextView context_tv = (TextView) d_Layouts
				.findViewById(R.id.dialog_context_tv);
		context_tv.setText(str);

		cancel_tv.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		TextView sure_tv = (TextView) d_Layouts
				.findViewById(R.id.dialog_sure_tv);
		// dialogSureClick only starts the request; its outcome is handled later in onVisitSuccess
		// through initNetDelete.
		sure_tv.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogSureClick();
				dialog.dismiss();
			}
		});

	}

	/**
	 * Joins the collection ids of the current tab, not the item ids, with commas. For example, ids
	 * 7, 3 and 2 give "7,3," and then "7,3,2" once the trailing comma is dropped. If the list is
	 * null or empty nothing is sent, and the dialog simply closes.
	 */
	private void dialogSureClick() {
		StringBuilder builder = new StringBuilder();
		switch (list_type) {
		case SCHOOL_TYPE:
			if (schools != null) {
				for (int i = 0; i < schools.size(); i++) {
					builder.append(schools.get(i).getCollection_id() + ",");
				}
			}

			break;
		case EVENT_TYPE:
			if (events != null) {
				for (int i = 0; i < events.size(); i++) {
					builder.append(events.get(i).getCollection_id() + ",");
				}
			}

			break;
		case TEACHER_TYPE:
			if (teachers != null) {
				for (int i = 0; i < teachers.size(); i++) {
					builder.append(teachers.get(i).getCollection_id() + ",");
				}
			}

			break;
		}

		if (builder.length() != 0) {
			// 发送数据
			String delete_ids = builder.deleteCharAt(builder.length() - 1).toString();

			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// user is whatever the most recent go2Net call loaded.
				params.add(new BasicNameValuePair("u_id", String.valueOf(user
						.getuID())));
				params.add(new BasicNameValuePair("user_name", user.getName()));
				params.add(new BasicNameValuePair("id", delete_ids));
				// Records the tab at send time, so initNetDelete clears the right list even if the
				// user switches tabs before the response arrives.
				delete_type = list_type;
				// 请求网络
				xUtilsTools.visitServerOnGet("collection_api.php?ac=del", true,
						params);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Clears the back stack, records the new tab, and colours the selected label pink and the
	 * other two grey. If the category was already fetched, it shows the cached list, or the hint
	 * when the list is null; otherwise it fetches events or teachers, and the callbacks display
	 * them.
	 */
	private void typeClick(int type) {
		remove();
		// Must be set before go2Net, because initNetEvent and initNetTeacher compare against
		// list_type to decide whether to show their results.
		list_type = type;
		switch (type) {
		case SCHOOL_TYPE:
			school_tv.setTextColor(Color.rgb(0xea, 0x4c, 0x89));
			event_tv.setTextColor(Color.rgb(0x8c, 0x8c, 0x8c));
			teacher_tv.setTextColor(Color.rgb(0x8c, 0x8c, 0x8c));

			// School data is requested only from onCreate, so until that response has arrived this
			// branch leaves the frame as it is.
			if (school_bln) {
				if (schools == null) {
					tishi_tv.setVisibility(View.VISIBLE);
					frameLayout.setVisibility(View.GONE);
				} else {
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.collection_frame, schoolListFragment)
							.commit();
					tishi_tv.setVisibility(View.GONE);
					frameLayout.setVisibility(View.VISIBLE);
				}

			}

			break;
		case EVENT_TYPE:
			school_tv.setTextColor(Color.rgb(0x8c, 0x8c, 0x8c));
			event_tv.setTextColor(Color.rgb(0xea, 0x4c, 0x89));
			teacher_tv.setTextColor(Color.rgb(0x8c, 0x8c, 0x8c));
			if (event_bln) {
				if (events == null) {
					tishi_tv.setVisibility(View.VISIBLE);
					frameLayout.setVisibility(View.GONE);
				} else {
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.collection_frame, eventsFragment)
							.commit();
					tishi_tv.setVisibility(View.GONE);
					frameLayout.setVisibility(View.VISIBLE);
				}
			} else {
				go2Net(NET_EVENT);
			}

			break;
		case TEACHER_TYPE:
			school_tv.setTextColor(Color.rgb(0x8c, 0x8c, 0x8c));
			event_tv.setTextColor(Color.rgb(0x8c, 0x8c, 0x8c));
			teacher_tv.setTextColor(Color.rgb(0xea, 0x4c, 0x89));
			if (teacher_bln) {
				if (teachers == null) {
					tishi_tv.setVisibility(View.VISIBLE);
					frameLayout.setVisibility(View.GONE);
				} else {
					getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.collection_frame, teacherListFragment)
							.commit();
					tishi_tv.setVisibility(View.GONE);
					frameLayout.setVisibility(View.VISIBLE);
				}
			} else {
				go2Net(NET_TEACHER);
			}

			break;
		}

	}

	/**
	 * Delete requests leave the screen unchanged. Any list request hides the frame and hint behind
	 * the progress bar, and the school request also hides the tab bar, which the success or
	 * failure callback shows again.
	 */
	@Override
	public void onVisitStart(String url_post) {
		if (!url_post.equals("collection_api.php?ac=del")) {
			progressBar.setVisibility(View.VISIBLE);
			frameLayout.setVisibility(View.GONE);
			tishi_tv.setVisibility(View.GONE);
			if (url_post.equals(url + NET_SCHOOL)) {
				classify_ll.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Routes each response by its exact request path. A JSONException anywhere, including a field
	 * missing from a single item, is only printed, and the category keeps whatever flag and
	 * partial list it had reached by then.
	 */
	@Override
	public void onVisitSuccess(String url_post, ResponseInfo<String> responseInfo) {
		// Hidden for every response, including deletes, which never showed it.
		progressBar.setVisibility(View.GONE);

		try {
			JSONObject object = new JSONObject(responseInfo.result);
			int status = object.getInt("status");

			String url_sch = url + NET_SCHOOL;
			String url_event = url + NET_EVENT;
			String url_teacher = url + NET_TEACHER;

			if (url_post.equals(url_sch)) {
				school_bln = true;
				classify_ll.setVisibility(View.VISIBLE);
				if (status == 1) {
					JSONObject object2 = object.getJSONObject("data");
					Iterator<?> it = object2.keys();

					// A fresh list replaces any older one; the keys of "data" are only used to
					// reach each item object.
					schools = new ArrayList<School>();
					while (it.hasNext()) {
						String string = it.next().toString();
						JSONObject object3 = object2.getJSONObject(string);
						School school = new School();
						school.setCollection_id(object3.getInt("id"));
						school.setName(object3.getString("m_name"));
						school.setId(object3.getInt("m_id"));
						school.setAddress(object3.getString("address"));
						school.setLabel(object3.getString("name_list"));
						school.setImg_url(object3.getString("m_list_pic"));
						// 0 selects the grey badge, and any other value selects the normal one.
						int renzheng_code = object3.getInt("m_authentication");
						if (renzheng_code == 0) {
							school.setRenzheng_resID(R.drawable.school_renzheng_hui);
						} else {
							school.setRenzheng_resID(R.drawable.school_renzheng);
						}
						schools.add(school);
					}

					// Newest collection first: ids 3, 9 and 5 become 9, 5, 3.
					Collections.sort(schools, new Comparator<School>() {

						@Override
						public int compare(School lhs, School rhs) {
							return rhs.getCollection_id()
									- lhs.getCollection_id();
						}
					});

					schoolListFragment.setLists(schools);
					// Uses add rather than replace: the tab bar stays hidden while this request
					// runs, so no other tab can have put a fragment into the frame yet.
					getSupportFragmentManager().beginTransaction()
							.add(R.id.collection_frame, schoolListFragment)
							.commit();
					tishi_tv.setVisibility(View.GONE);
					frameLayout.setVisibility(View.VISIBLE);
					classify_ll.setVisibility(View.VISIBLE);
				} else {
					// schools stays null, so a later typeClick back to this tab shows the hint.
					tishi_tv.setVisibility(View.VISIBLE);
				}

			} else if (url_post.equals(url_teacher)) {
				initNetTeacher(object, responseInfo.result, status);
			} else if (url_post.equals(url_event)) {
				initNetEvent(object, responseInfo.result, status);
			} else if (url_post.equals("collection_api.php?ac=del")) {
				initNetDelete(object, responseInfo.result, status);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * event_bln is set before parsing, so a non-1 status or a parse failure still stops typeClick
	 * from fetching again.
	 */
	private void initNetEvent(JSONObject object, String result, int status)
			throws JSONException {
		event_bln = true;
		if (status == 1) {
			JSONObject object2 = object.getJSONObject("data");

			events = new ArrayList<Event>();
			Iterator<?> it = object2.keys();
			while (it.hasNext()) {
				String string = it.next().toString();
				JSONObject object3 = object2.getJSONObject(string);

				Event event = new Event();

				event.setCollection_id(object3.getInt("id"));
				event.setId(object3.getInt("ac_id"));
				event.setAddress(object3.getString("address"));
				event.setOrder(object3.getInt("ac_order"));
				event.setHead_url(object3.getString("m_face"));
				event.setUrl(object3.getString("ac_pic"));
				event.setSchool_name(object3.getString("m_name"));
				event.setMoney(object3.getString("ac_price"));
				// end_day 0 shows "正在进行中", a negative value shows the ended label and background,
				// and 3 shows "还有3天结束".
				if (object3.getInt("end_day") == 0) {
					event.setDay_num("正在进行中");
					event.setDay_resID(R.drawable.event_list_item_tv_bg);
				} else {
					int days = object3.getInt("end_day");
					if (days < 0) {
						event.setDay_num("已结束");
						event.setDay_resID(R.drawable.event_list_item_tv_over_bg);
					} else {
						event.setDay_num("还有" + days + "天结束");
						event.setDay_resID(R.drawable.event_list_item_tv_bg);
					}
				}
				event.setLike_num(object3.getInt("likes"));
				int like_code = object3.getInt("is_like");
				event.setIs_like(like_code);
				// is_like 0 selects the empty heart, and any other value selects the filled one.
				if (like_code == 0) {
					event.setLike_resID(R.drawable.aixin_nor);
				} else {
					event.setLike_resID(R.drawable.aixin_pre);
				}

				events.add(event);
			}

			Collections.sort(events, new Comparator<Event>() {

				@Override
				public int compare(Event lhs, Event rhs) {
					return rhs.getCollection_id() - lhs.getCollection_id();
				}
			});

			// The list goes to the fragment even when another tab is showing, so it is ready when
			// typeClick swaps it in.
			eventsFragment.setLists(events);

			// 已切换到别的分类时不显示
			if (list_type == EVENT_TYPE) {
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.collection_frame, eventsFragment).commit();
				frameLayout.setVisibility(View.VISIBLE);
			}
		} else if (list_type == EVENT_TYPE) {
			tishi_tv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only status 1 counts as success; any other status shows a toast.
	 */
	private void initNetDelete(JSONObject object, String result, int status) {
		if (status == 1) {
			// Deletion applies to the category that was showing when the delete was confirmed
			// (delete_type), even if another one is showing now. The list is emptied in the fragment
			// and then set to null, so a later typeClick to this category shows the hint text.
			switch (delete_type) {
			case SCHOOL_TYPE:
				schools.clear();
				schoolListFragment.refreshAdapter(schools);
				schools = null;
				break;
			case EVENT_TYPE:
				events.clear();
				eventsFragment.refreshAdapter(events);
				events = null;
				break;
			case TEACHER_TYPE:
				teachers.clear();
				teacherListFragment.refreshAdapter(teachers);
				teachers = null;
				break;
			}
			// Both the list and the hint are hidden right after a successful delete, if that category
			// is still showing. The hint only appears again through typeClick.
			if (delete_type == list_type) {
				frameLayout.setVisibility(View.GONE);
				tishi_tv.setVisibility(View.GONE);
			}
		} else {
			// The lists stay unchanged, so the user can confirm the delete again.
			Toast.makeText(CollectionActivity.this, "删除失败，请重新删除！",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Follows the same steps as initNetEvent for teachers: the flag is set first, the list is
	 * rebuilt and sorted newest collection first, handed to the fragment, and shown only if the
	 * teacher tab is still selected.
	 */
	private void initNetTeacher(JSONObject object, String result, int status)
			throws JSONException {
		teacher_bln = true;
		if (status == 1) {
			JSONObject object2 = object.getJSONObject("data");

			teachers = new ArrayList<Teacher>();
			Iterator<?> it = object2.keys();
			while (it.hasNext()) {
				String string = it.next().toString();
				JSONObject object3 = object2.getJSONObject(string);

				Teacher teacher = new Teacher();

				teacher.setCollection_id(object3.getInt("id"));
				teacher.setId(object3.getInt("tu_id"));
				teacher.setName(object3.getString("tu_name"));
				teacher.setUrl(object3.getString("tu_pic"));
				teacher.setCourse(object3.getString("tu_course_str"));
				String exp_str = object3.getString("str_exp");
				String money = object3.getString("tu_price");
				// A price of "0" shows "面议"; otherwise "80", for example, shows "￥80/小时".
				if ("0".equals(money)) {
					teacher.setMoney("面议");
				} else {
					teacher.setMoney("￥" + money + "/小时");
				}
				// getString returns a JSON null as the text "null", so it is compared as a string
				// and replaced with "0".
				if ("null".equals(exp_str)) {
					teacher.setAge("0");
				} else {
					teacher.setAge(exp_str);
				}

				// auth_card and auth_cert each pick the grey colour and grey icon on 0, and the
				// pink colour and normal icon otherwise.
				int shenfen = object3.getInt("auth_card");
				if (shenfen == 0) {
					teacher.setShenfen_colorID(Color.rgb(0x8c, 0x8c, 0x8c));
					teacher.setShenfen_resID(R.drawable.renzheng_hui);
				} else {
					teacher.setShenfen_colorID(Color.rgb(0xea, 0x4c, 0x89));
					teacher.setShenfen_resID(R.drawable.renzheng_icon);
				}
				int jiaoshi = object3.getInt("auth_cert");
				if (jiaoshi == 0) {
					teacher.setJiaoshi_colorID(Color.rgb(0x8c, 0x8c, 0x8c));
					teacher.setJiaoshi_resID(R.drawable.renzheng_hui);
				} else {
					teacher.setJiaoshi_colorID(Color.rgb(0xea, 0x4c, 0x89));
					teacher.setJiaoshi_resID(R.drawable.renzheng_icon);
				}

				teachers.add(teacher);
			}

			Collections.sort(teachers, new Comparator<Teacher>() {

				@Override
				public int compare(Teacher lhs, Teacher rhs) {
					return rhs.getCollection_id() - lhs.getCollection_id();
				}
			});

			teacherListFragment.setTeachers(teachers);

			// 已切换到别的分类时不显示
			if (list_type == TEACHER_TYPE) {
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.collection_frame, teacherListFragment)
						.commit();
				frameLayout.setVisibility(View.VISIBLE);
			}
		} else if (list_type == TEACHER_TYPE) {
			tishi_tv.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onVisitFailure(String url_post, String msg) {
		// 列表加载失败：收起进度条，显示提示和分类栏
		if (!url_post.equals("collection_api.php?ac=del")) {
			// No *_bln flag is set here, so a later tap on the event or teacher tab fetches again;
			// a failed delete changes nothing on screen.
			progressBar.setVisibility(View.GONE);
			tishi_tv.setVisibility(View.VISIBLE);
			classify_ll.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the call in onPause so the analytics agent can record time spent on this
		// screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
