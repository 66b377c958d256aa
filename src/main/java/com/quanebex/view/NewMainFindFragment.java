/*
 * Drives a find screen with a school list and an event list inside a scroll view. onCreateView
 * only looks up the views; listeners are attached in onActivityCreated. Each resume posts a
 * ResumeRunnable after one second. A successful "search_index.php" response fills both lists from
 * JSON and then reveals the scroll view, and the progress bar is hidden for any response.
 */
package com.quanebex.view;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.quanebex.R;
import com.quanebex.adapter.EventListAdapter;
import com.quanebex.adapter.NewListSchoolAdapter;
import com.quanebex.bean.EventBean;
import com.quanebex.bean.School;
import com.quanebex.application.MyException;
import com.quanebex.utils.JSONTools;
import com.lidroid.xutils.http.ResponseInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewMainFindFragment extends BaseNetFragment {
    private BaseListView listViewOne;
    private BaseListView listViewTwo;
    private RelativeLayout searchButton;
    private ProgressBar progressBar;
    private MyScrollView scrollView;
    /**
     * Can only be set from outside, through setPendingRefresh.
     */
    boolean pendingRefresh=false;
    
    /**
     * Replaced with new lists on each parsed response; the adapters receive these same lists.
     */
    List<EventBean> events;
    List<School> schools;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.new_main_find_fragment, null);
    	listViewOne = (BaseListView) view.findViewById(R.id.new_main_find_listview_one);
        listViewTwo = (BaseListView) view.findViewById(R.id.new_main_find_listview_two);
        searchButton = (RelativeLayout) view.findViewById(R.id.new_main_find_search_btn);
        progressBar=(ProgressBar)view.findViewById(R.id.new_find_fragment_bar_id);
        scrollView=(MyScrollView)view.findViewById(R.id.new_find_fragment_scroll);
    	return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindSearchButton();
        bindListItemClicks();
    }

    /**
     * A Handler built with no arguments posts to the Looper of the thread that constructs this
     * fragment.
     */
    private Handler handler = new Handler();
    @Override
    public void onResume() {
        super.onResume();
        // A new delayed runnable is posted on every resume, 1000 ms later.
        handler.postDelayed(new ResumeRunnable(this), 1000);
    }

    public void setPendingRefresh(boolean pendingRefresh) {
        this.pendingRefresh = pendingRefresh;
    }

    private void bindSearchButton() {
        searchButton.setOnClickListener(new SearchClickListener(this));
    }

    private void bindListItemClicks() {
    	listViewOne.setOnItemClickListener(new ListItemClickListener(NewMainFindFragment.this));
    	listViewTwo.setOnItemClickListener(new SecondListItemClickListener(NewMainFindFragment.this));
    }

    @Override
    public void onVisitSuccess(String url, ResponseInfo<String> info) {
        super.onVisitSuccess(url, info);
        progressBar.setVisibility(View.GONE);
        if ("search_index.php".equals(url)) {
            try {
            	// A missing key or wrong type throws JSONException and aborts parsing. If ac_list
            	// fails, the school adapter is already set but the scroll view stays hidden.
            	JSONObject root=JSONTools.getObject(info.result);
            	JSONArray array=root.getJSONArray("m_list");
            	schools=new ArrayList<School>();
            	for (int i = 0; i < array.length(); i++) {
            		JSONObject jsonObj=array.getJSONObject(i);
            		School school=new School();
            		school.setId(jsonObj.getInt("m_id"));
            		school.setName(jsonObj.getString("m_name"));
            		school.setListInfo(jsonObj.getString("m_list"));
            		school.setKeywords(jsonObj.getString("m_keywords"));
            		school.setScore(jsonObj.getString("m_score"));
            		school.setIsActivity(jsonObj.getInt("is_activity"));
            		school.setListLabel(jsonObj.getString("m_list_label"));
            		schools.add(school);
				}
            	listViewOne.setAdapter(new NewListSchoolAdapter(getActivity(), schools));
            	
            	array=root.getJSONArray("ac_list");
            	events=new ArrayList<EventBean>();
            	for (int i = 0; i < array.length(); i++) {
            		JSONObject json=array.getJSONObject(i);
            		EventBean eventBean=new EventBean();
            		eventBean.setId(json.getInt("ac_id"));
            		eventBean.setName(json.getString("ac_name"));
            		eventBean.setLikes(json.getInt("likes"));
            		eventBean.setAddress(json.getString("address"));
            		eventBean.setOrder(json.getInt("ac_order"));
            		eventBean.setFace(json.getString("m_face"));
            		eventBean.setPicture(json.getString("ac_pic"));
            		String price=json.getString("ac_price");
            		// The price "0" becomes the free label; any other value gets the yuan sign, so
            		// "25" shows as "￥25".
            		if(price.equals("0")){
            			eventBean.setPrice("免费");
            		}
            		else{
            			eventBean.setPrice("￥"+price);
            		}
            		int is_like=json.getInt("is_like");
            		eventBean.setIsLike(is_like);
            		// Only 0 selects the unliked heart; any other value selects the liked one.
            		if(is_like==0)
            			eventBean.setLikeIcon(R.drawable.aixin_nor);
            		else
            			eventBean.setLikeIcon(R.drawable.aixin_pre);
            		eventBean.setKeywords(json.getString("m_keywords"));
            		eventBean.setUrl(json.getString("url"));
            		events.add(eventBean);
				}
            	// screenWidth, screenHeight and density are inherited fields, passed so the
            	// adapter can size its rows.
            	listViewTwo.setAdapter(new EventListAdapter(getActivity(), events, screenWidth, screenHeight, density));
                scrollView.setVisibility(View.VISIBLE);
            } catch (MyException e) {
                e.printStackTrace();
            } catch (JSONException e) {
        		e.printStackTrace();
        	}
        } 
    }
}
