/*
 * Shows a paged list of events fetched from the server as JSON and opens one event's detail screen
 * on a tap. onCreate sets the views up and requests page 1. Pull-to-refresh goes back to page 1
 * and load-more asks for the next page. Each response comes back through onVisitSuccess or
 * onVisitFailure, which use the is_refresh and is_load flags to tell which kind of request they
 * are ending.
 */
package com.quanebex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.quanebex.adapter.EventListAdapter;
import com.quanebex.application.MyApplication;
import com.quanebex.application.MyException;
import com.quanebex.bean.Event;
import com.quanebex.utils.Const;
import com.quanebex.utils.JSONTools;
import com.quanebex.view.AutoListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventActivity extends BaseNetActivity implements AutoListView.OnLoadListener,AutoListView.OnRefreshListener{
	
	private AutoListView listView;
	
	private EventListAdapter adapter;
	
	private MyApplication application;
	
	/**
	 * Holds every event loaded so far, in page order; the adapter reads from this same list.
	 */
	private List<Event> all_events;
	
	/**
	 * Page number of the latest request; it starts at 1.
	 */
	private int index=1;
	
	@ViewInject(R.id.event_back_iv)
	private ImageView back_iv;
	
	private boolean is_refresh;
	
	private boolean is_load;
	
	@ViewInject(R.id.event_bar_id)
	private ProgressBar progressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event);
		
		application=(MyApplication) getApplication();
		
		// A non-zero id is saved under "event_id" in the private preferences; zero leaves the
		// saved value as it was.
		int new_event_id =application.getNew_event_id();
		
		if(new_event_id!=0){
			getSharedPreferences("quanebex_sp", MODE_PRIVATE).edit().putInt("event_id", new_event_id).commit();
		}
		
		// Must run before initViews, which calls back_iv.setOnClickListener; without the injection
		// back_iv would still be null.
		ViewUtils.inject(this);
		
		initViews();
		
		go2Net();
	
	}
	
	private void initViews() {
		listView=(AutoListView) findViewById(R.id.event_listview);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				
				// The clicked position is shifted down by one before all_events is indexed, so
				// position 1 opens the first event.
				Intent intent =new Intent(EventActivity.this,EventDefiniteActivity.class);
				intent.putExtra("event_id", all_events.get(arg2-1).getId());
				intent.putExtra("day_num", all_events.get(arg2-1).getDay_num());
				intent.putExtra("event_url", all_events.get(arg2-1).getUrl());
				startActivity(intent);
			}
		});
		
		back_iv.setOnClickListener(this);
		listView.setOnLoadListener(this);
		listView.setOnRefreshListener(this);
	}
	
	private void go2Net(){
		baseGo2NetOnGet("activity_list.php?page="+index, true, null);
	}
	
	@Override
	public void onClick(View v) {
		
		// Both this button and the system back key hand Const.EVENT_RESULTCODE to the calling
		// screen before closing.
		if(v==back_iv){
			
			Intent intent =new Intent(this,MainActivity.class);
			
			setResult(Const.EVENT_RESULTCODE, intent);
			
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		
		Intent intent =new Intent(this,MainActivity.class);
		
		setResult(Const.EVENT_RESULTCODE, intent);
		
		super.onBackPressed();
	}
	
	@Override
	public void onVisitSuccess(String url_post, ResponseInfo<String> info) {
		
		super.onVisitSuccess(url_post, info);
		
		progressBar.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		
		listView.onRefreshComplete();
		try{
			
			JSONObject object=JSONTools.getObject(info.result);
			
			Iterator<?> itors=object.keys();
			
			// The first response creates the list. Later pages append to it, and a refresh empties
			// it first.
			if(all_events==null){
				all_events=new ArrayList<Event>();
			}
			
			if(is_refresh){
				all_events.clear();
				is_refresh=false;
			}
			
			List<Event> events =new ArrayList<Event>();
			// Each key of the response maps to one event object. A missing field throws
			// JSONException and abandons the whole page.
			while (itors.hasNext()) {
				String key =itors.next().toString();
				
				JSONObject jsonObject =object.getJSONObject(key);
				
				Event event =new Event();
				
				event.setId(jsonObject.getInt("ac_id"));
				event.setAddress(jsonObject.getString("address"));
				event.setOrder(jsonObject.getInt("order"));
				event.setHead_url(jsonObject.getString("m_face"));
				event.setUrl(jsonObject.getString("ac_pic"));
				event.setSchool_name(jsonObject.getString("m_name"));
				
				event.setMoney(jsonObject.getString("ac_price"));
				
				// end_day 0 gets a fixed label and day_no 0. A negative value gets the ended label
				// and background. For a positive value such as 3, the label includes that number,
				// and 3 is stored as day_no.
				if(jsonObject.getInt("end_day")==0){
					
					event.setDay_num("正在进行中");
					
					event.setDay_resID(R.drawable.event_list_item_tv_bg);
					
					event.setDay_no(0);
				}else{
					int end_day =jsonObject.getInt("end_day");
					
					if(end_day<0){
						event.setDay_num("已结束");
						event.setDay_resID(R.drawable.event_list_item_tv_over_bg);
					}else{
						event.setDay_num("还有"+end_day+"天结束");
						event.setDay_resID(R.drawable.event_list_item_tv_bg);
					}
					
					event.setDay_no(end_day);
				}
				
				event.setLike_num(jsonObject.getInt("likes"));
				int is_like=jsonObject.getInt("is_like");
				event.setIs_like(is_like);
				
				// is_like 0 shows the unfilled heart, and any other value shows the filled one.
				if(is_like==0){
					event.setLike_resID(R.drawable.aixin_nor);
				}else{
					event.setLike_resID(R.drawable.aixin_pre);
				}
				
				events.add(event);
			}
			
			
			//排序
			Collections.sort(events, new Comparator<Event>() {

				@Override
				public int compare(Event arg0, Event arg1) {
					// Ascending by order, so events with orders 3, 1, 2 come out as 1, 2, 3. Only
					// this page is sorted; it goes after the pages already loaded.
					return arg0.getOrder()-arg1.getOrder();
				}
			});
			
			all_events.addAll(events);
			
			// A load-more answer always has an adapter already, because the first page created it.
			// The adapter is updated and the load footer is told how many items arrived.
			if(is_load){
				is_load=false;
				adapter.refresh(all_events);
				listView.onLoadComplete();
				listView.setResultSize(events.size());
				return;
			}
			
			// A first response with no events creates no adapter; once there is one, an empty page
			// refreshes it too, since a refresh has cleared the list.
			if(events.size()>0||adapter!=null){
				if(adapter==null){
					adapter=new EventListAdapter(this, all_events, mScreenWidth);
					listView.setAdapter(adapter);
				}else{
					adapter.refresh(all_events);
				}
				listView.setResultSize(events.size());
			}
			
		}catch (JSONException e) {
			e.printStackTrace();
			// A malformed page ends the refresh or load-more as a failed request does; the adapter
			// shows what a refresh has already cleared.
			if(adapter!=null){
				adapter.refresh(all_events);
			}
			onVisitFailure(url_post, e.getMessage());
		} catch (MyException e) {
			e.printStackTrace();
			// This case clears the flags and closes the load footer with zero results, but leaves
			// index where it was.
			is_refresh=false;
			if(is_load){
				is_load=false;
				listView.onLoadComplete();
				listView.setResultSize(0);
			}
		}
	}
	
	/**
	 * Splits events by day_no into running (zero or more) and ended (negative), sorts each group
	 * by id from high to low, and returns the running group followed by the ended one. For
	 * example, running ids 4 and 9 with ended id 7 give 9, 4, 7.
	 */
	private List<Event> sortList(final List<Event> list){
		
		List<Event> now_lists=new ArrayList<Event>();
		List<Event> over_lists=new ArrayList<Event>();
		
		for(int i=0;i<list.size();i++){
			
			if(Integer.valueOf(list.get(i).getDay_no())>=0){
				
				now_lists.add(list.get(i));
				
			}else if(Integer.valueOf(list.get(i).getDay_no())<0){
				over_lists.add(list.get(i));
			}
		}
		
		if(now_lists.size()>0){
			//进行排序
			Collections.sort(now_lists, new Comparator<Event>() {

				@Override
				public int compare(Event arg0, Event arg1) {
					return arg1.getId()-arg0.getId();
				}
			});
		}
		
		if(over_lists.size()>0){
			Collections.sort(over_lists, new Comparator<Event>() {

				@Override
				public int compare(Event arg0, Event arg1) {
					return arg1.getId()-arg0.getId();
				}
			});
		}
		
		List<Event> lists=new ArrayList<Event>();
		
		for(int i=0;i<now_lists.size();i++){
			lists.add(now_lists.get(i));
		}
		
		for(int i=0;i<over_lists.size();i++){
			lists.add(over_lists.get(i));
		}
		
		return lists;
	}
	
	@Override
	public void onVisitFailure(String url_post, String msg) {
		super.onVisitFailure(url_post, msg);
		// A failed first load shows the list too, so a pull can load it again.
		progressBar.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		// A failed load-more winds the page back, so if page 3 fails, index returns to 2 and the
		// next load asks for 3 again.
		if(is_refresh){
			listView.onRefreshComplete();
			is_refresh=false;
		}else if(is_load){
			is_load=false;
			index=index-1;
			loadFailure();
		}
	}
	
	@Override
	public void onRefresh() {
		
		// With no network the refresh indicator is closed straight away and nothing is sent.
		// Otherwise index returns to 1 and is_refresh is set, so the next answer replaces the
		// list.
		if(xUtilsTools.checkNet()){
			is_refresh=true;
			index=1;
			go2Net();
		}else{
			listView.onRefreshComplete();
		}
	}
	
	private void loadFailure(){
		//模拟网络刷新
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
		
		// Without a network the footer is closed through loadFailure, and index is left unchanged.
		if(xUtilsTools.checkNet()){
			is_load=true;
			// The page number is advanced before the request, and wound back when that request
			// fails.
			index=index+1;
			go2Net();
		}else{
			loadFailure();
		}
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Page tracking is started here and ended in onPause under the same name, so the two calls
	    // stay paired.
	    MobclickAgent.onPageStart("EventActivity");
	    MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
	  super.onPause();
	  MobclickAgent.onPageEnd("EventActivity");
	  MobclickAgent.onPause(this);
	}
	

}
