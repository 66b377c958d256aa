/*
 * Shows the server's system messages as a list with pull-to-refresh and load-more, and remembers
 * which messages the user has opened. onCreate writes flags to the "quanebex_sp" preferences and
 * requests system_msg_list.php. onVisitSuccess rebuilds msgs from the JSON, newest id first, and
 * marks each entry unread unless its id is in the stored "read_id" list. When paging, slices of
 * msgs are copied in order into show_msgs, which the adapter displays. Tapping a row marks it
 * read, saves its id and opens WebMessageActivity with that id.
 */
package com.quanebex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanebex.application.MyApplication;
import com.quanebex.application.MyException;
import com.quanebex.bean.MyMessage;
import com.quanebex.utils.Const;
import com.quanebex.utils.JSONTools;
import com.quanebex.view.AutoListView;
import com.lidroid.xutils.ViewUtils;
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

public class MyMSGActivity extends BaseNetActivity implements AutoListView.OnLoadListener, AutoListView.OnRefreshListener {

	private MyApplication application;
	private SharedPreferences sp;

	@ViewInject(R.id.my_msg_back_iv)
	private ImageView back_iv;
	@ViewInject(R.id.my_msg_bar)
	private ProgressBar bar;
	@ViewInject(R.id.my_msg_tishi_tv)
	private TextView tishi_tv;
	@ViewInject(R.id.my_msg_list)
	private AutoListView listView;

	/**
	 * True only while a pull-to-refresh request is outstanding, so onVisitFailure knows whether it
	 * must close the refresh header.
	 */
	private boolean is_refresh;

	/**
	 * Every parsed message, sorted by id descending; cleared and refilled on each successful
	 * response.
	 */
	private List<MyMessage> msgs;
	/**
	 * The rows shown while paging, copied from the head of msgs in the same order and extended a
	 * page at a time by addList.
	 */
	private List<MyMessage> show_msgs;

	private MyAdapter adapter;
	/**
	 * Comma-joined ids of opened messages, mirrored to the "read_id" preference, e.g. "12" after
	 * one click and "12,15" after the next; loaded by readIDS.
	 */
	private String read_str;

	/**
	 * How many items the last addList call appended; onLoad passes it to setResultSize.
	 */
	private int count;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_msg);
		application = (MyApplication) getApplication();
		ViewUtils.inject(this);
		sp = getSharedPreferences("quanebex_sp", Context.MODE_PRIVATE);
		// Records in preferences that this screen has been visited.
		sp.edit().putBoolean("visit_myMSG", true).commit();
		
		int new_msg_id_sp = application.getNew_msg_id();

		// The application's newest message id is copied to "msg_id" only when it is nonzero, so
		// zero leaves any earlier stored value untouched.
		if (new_msg_id_sp != 0) {
			sp.edit().putInt("msg_id", new_msg_id_sp).commit();
		}
		

		initViews();
		initListClick();
		go2Net();
	}

	
	private void initViews() {
		
		listView.setOnLoadListener(this);
		listView.setOnRefreshListener(this);
		// The back button is routed to this activity's onClick, which finishes on back_iv.
		back_iv.setOnClickListener(this);
	}




	/**
	 * Requests the message list by GET; a NameNotFoundException from the call is only printed and
	 * the screen stays as it was.
	 */
	private void go2Net() {
		try {
			xUtilsTools.visitServerOnGet("system_msg_list.php", false, null);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Appends up to addNum further items of msgs to show_msgs and sets count to the number added.
	 * With 25 messages, 10 shown and addNum 10, it adds indices 10 to 19 (count 10); the next call
	 * adds 20 to 24 (count 5); after that count is 0.
	 */
	private void addList(int addNum) {
		count = 0;
		for (int i = show_msgs.size(), n = addNum + show_msgs.size(); i < n && i < msgs.size(); i++) {
			count++;
			show_msgs.add(msgs.get(i));
		}
	}

	private void initListClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(MyMSGActivity.this, WebMessageActivity.class);
				// List position arg2 maps to msgs index arg2 - 1; the same index fits paged rows
				// because show_msgs copies the head of msgs in order.
				int id = msgs.get(arg2 - 1).getId();

				// mark the message as read
				if (msgs.get(arg2 - 1).getNew_resID() != null) {
					// The message is removed and reinserted at the same index with its marker
					// cleared, so the redraw shows that row without the unread icon.
					MyMessage msg = msgs.remove(arg2 - 1);
					msg.setNew_resID(null);

					msgs.add(arg2 - 1, msg);

					adapter.notifyDataSetChanged();

					// read_str is null only when nothing is stored yet; otherwise the id goes
					// after a comma and the whole string is written back.
					if (read_str == null) {
						read_str = String.valueOf(id);
						sp.edit().putString("read_id", read_str)
								.commit();
					} else {
						StringBuilder sb = new StringBuilder(read_str);
						sb.append(",").append(id);
						read_str = sb.toString();
						sp.edit().putString("read_id", read_str)
								.commit();
					}
				}
				
				intent.putExtra("message_id", id);
				startActivity(intent);
			}
			
		});
	}

	/**
	 * Loads "read_id" into read_str and returns the pieces from Const.sqlitStr as integers, or
	 * null when nothing is stored; a piece that is not an integer makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private List<Integer> readIDS() {
		List<Integer> ids = new ArrayList<Integer>();
		read_str = sp.getString("read_id", null);
		if (read_str != null) {
			String[] t_arr = Const.sqlitStr(read_str);
			for (int i = 0; i < t_arr.length; i++) {
				ids.add(Integer.valueOf(t_arr[i]));
			}
			return ids;
		}
		return null;
	}
	
	/**
	 * The progress bar and any refresh are ended before parsing, so the header closes even when
	 * parsing fails.
	 */
	@Override
	public void onVisitSuccess(String url_post, ResponseInfo<String> responseInfo) {
		super.onVisitSuccess(url_post, responseInfo);
		bar.setVisibility(View.GONE);
		listView.onRefreshComplete();
		is_refresh = false;

		
		try {
			JSONObject msgJson = JSONTools.getObject(responseInfo.result);

			listView.setVisibility(View.VISIBLE);

			// Each top-level key holds one message object with id, title and start_time; the key
			// strings themselves are not kept.
			Iterator<?> itor = msgJson.keys();

			if (msgs == null) {
				msgs = new ArrayList<MyMessage>();
			} else {
				msgs.clear();
			}

			List<Integer> read_ids = readIDS();

			while (itor.hasNext()) {
				String str = itor.next().toString();
				JSONObject json = msgJson.getJSONObject(str);
				MyMessage msg = new MyMessage();
				int id = json.getInt("id");
				msg.setId(id);
				msg.setContext(json.getString("title"));
				msg.setTime(json.getString("start_time"));

				// The unread marker is the drawable resource id held as a string, and null means
				// read; getView turns it back into a resource with Integer.valueOf.
				if (read_ids != null && read_ids.contains(id)) {
					msg.setNew_resID(null);
				} else {
					msg.setNew_resID(String.valueOf(R.drawable.message_tishi_tv));
				}
				msgs.add(msg);
				
			}

			// Orders by id descending: comparing 5 with 9 returns 9 - 5 = 4, which is positive, so
			// 9 comes first.
			Collections.sort(msgs, new Comparator<MyMessage>() {

				public int compare(MyMessage arg0, MyMessage arg1) {
					return arg1.getId() - arg0.getId();
				}
			});
			
			// Ten or more messages start paging with the first ten. Fewer are shown
			// directly from msgs.
			if (msgs.size() >= Const.ITEM_SIZE) {
				show_msgs = new ArrayList<MyMessage>();
				for (int i = 0; i < Const.ITEM_SIZE; i++) {
					show_msgs.add(msgs.get(i));
				}
				
				if (adapter == null) {
					adapter = new MyAdapter(MyMSGActivity.this, show_msgs);
					listView.setAdapter(adapter);
					// setResultSize gets the number of rows handed to the list.
					listView.setResultSize(show_msgs.size());
				} else {
					adapter.updateView(show_msgs);
					// A refresh starts paging again from the first ten.
					listView.setResultSize(show_msgs.size());
				}
				
			} else {
				if (adapter == null) {
					adapter = new MyAdapter(MyMSGActivity.this, msgs);
					listView.setAdapter(adapter);
					listView.setResultSize(msgs.size());
				} else {
					adapter.updateView(msgs);
				}
				
			}
			

		} catch (MyException me) {
			// A MyException from JSONTools shows the hint text; a JSONException below is only
			// printed.
			me.printStackTrace();
			tishi_tv.setVisibility(View.VISIBLE);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onVisitStart(String url_post) {
		super.onVisitStart(url_post);
		tishi_tv.setVisibility(View.GONE);
	}

	@Override
	public void onVisitFailure(String url_post, String msg) {
		super.onVisitFailure(url_post, msg);
		// Outside a refresh a failure changes nothing on screen here.
		if (is_refresh) {
			is_refresh = false;
			listView.onRefreshComplete();
		}
	}
	
	@Override
	public void onRefresh() {
		// With no network the header closes at once and no request is sent; is_refresh is set only
		// once a request has started.
		if (xUtilsTools.checkNet()) {
			
			go2Net();
			is_refresh = true;
		} else {
			listView.onRefreshComplete();
		}
	}

	@Override
	public void onLoad() {
		// After a 300 ms delay on the calling thread's looper, appends the next page to show_msgs,
		// redraws, and passes the number of rows just added to setResultSize.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			public void run() {
				addList(Const.ITEM_SIZE);
				adapter.updateView(show_msgs);
				listView.setResultSize(count);
				listView.onLoadComplete();
			}
		}, 300);
	}
	
	/**
	 * Adapter over the list it is given, kept by reference; null becomes an empty list.
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<MyMessage> lists;

		public MyAdapter(Context context, List<MyMessage> list) {
			inflater = LayoutInflater.from(context);
			if (list == null) {
				lists = new ArrayList<MyMessage>();
			} else {
				lists = list;
			}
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

		/**
		 * A null list leaves the current one in place.
		 */
		public void updateView(List<MyMessage> list) {
			if (list != null) {
				lists = list;
				notifyDataSetChanged();
			}
		}

		@SuppressLint({ "SimpleDateFormat", "ViewHolder", "InflateParams" })
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			// A new row is inflated on every call; arg1 is not reused.
			View v = inflater.inflate(R.layout.message_list_item, null);
			TextView content_tv = (TextView) v.findViewById(R.id.message_list_item_context);
			ImageView tishi_iv = (ImageView) v.findViewById(R.id.message_list_item_tishi);
			TextView time_tv = (TextView) v.findViewById(R.id.message_list_item_time);

			MyMessage msg = lists.get(arg0);
			content_tv.setText(msg.getContext());
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
			// start_time is taken as seconds since the epoch and multiplied by 1000 for Date's
			// milliseconds; a non-numeric value throws NumberFormatException.
			Date date = new Date(Long.valueOf(msg.getTime()) * 1000);
			time_tv.setText(dateformat.format(date));

			if (msg.getNew_resID() != null) {
				tishi_iv.setImageResource(Integer.valueOf(msg.getNew_resID()));
			} else {
				tishi_iv.setImageBitmap(null);
			}
			return v;
		}

	}
	
	
	public void onClick(View v) {
		super.onClick(v);
		if (v == back_iv) {
			finish();
		}
	}
	
	/**
	 * The Umeng page and session calls here pair with onPageEnd and onPause in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MyMSGActivity"); //统计页面
	    MobclickAgent.onResume(this);          //统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MyMSGActivity");
	    MobclickAgent.onPause(this);
	}
	
}
