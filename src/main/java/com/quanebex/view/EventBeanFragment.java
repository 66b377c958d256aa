/*
 * Shows a paged list of events from activity_list.php, with pull-to-refresh and load-more on an
 * AutoListView. A refresh resets pageIndex to 1 and sets refreshing; a load-more advances
 * pageIndex and sets loadingMore. onVisitSuccess parses the JSON reply into EventBean items, sorts
 * the new batch and appends it, clearing the list first on refresh, while onVisitFailure ends the
 * pending action. The two flags tell the callbacks which list action to complete, and the
 * callbacks clear them. Scroll position is saved in onPause and restored in onResume when
 * restoreScroll is set.
 */
package com.quanebex.view;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quanebex.R;
import com.quanebex.adapter.EventListAdapter;
import com.quanebex.application.MyException;
import com.quanebex.inter.OnVisitListener;
import com.quanebex.bean.EventBean;
import com.quanebex.utils.JSONTools;
import com.lidroid.xutils.http.ResponseInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBeanFragment extends BaseNetFragment implements
		OnVisitListener, AutoListView.OnLoadListener, AutoListView.OnRefreshListener {

    // -------------------------------成员变量--------------------------------------

    AutoListView listView;
    private ProgressBar progressBar;
    private EventListAdapter adapter;
    List<EventBean> eventBeans;                    // 活动列表数据
    /**
     * savedPosition and savedTop are passed together to setSelectionFromTop on resume.
     */
    private int savedPosition;                   // 暂停时保存的列表位置，用于恢复滚动
    private int savedTop;                        // 保存item的头部位置
    /**
     * One more than the number of items in the latest reply; passed to listView.setResultSize.
     */
    private int resultCount;
    int  pageIndex                       = 1;   // 页数，上拉加载更多时需要加1
    /**
     * Set by markWaitingForData; while it is set and no data has arrived, onResume schedules
     * ResumeDataRunnable.
     */
    private boolean waitingForData            = false;   // 标记是否在等待数据
    private boolean restoreScroll             = false;   // 标记resume时是否需要恢复滚动位置
    private boolean refreshing                = false;   // 标记列表是否正在刷新
    private boolean loadingMore               = false;   // 标记是否正在加载更多
    private Handler handler                   = new Handler(); // 主线程中让进行回调
    private int fragmentIndex;
    // -------------------------------构造方法--------------------------------------

    public EventBeanFragment() {
    }

    /**
     * fragmentIndex only tags log messages; when the system recreates the fragment it calls the
     * empty constructor, which leaves the index 0.
     */
    public EventBeanFragment(int index) {
        this.fragmentIndex = index;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.e("MY_TAG", "fragment onCreatedView  " + fragmentIndex);
        RelativeLayout view = (RelativeLayout) inflater.inflate(
                R.layout.event_bean_fragment, null);
        progressBar = (ProgressBar) view
                .findViewById(R.id.event_bean_fragment_bar);
        listView = (AutoListView) view
                .findViewById(R.id.event_bean_fragment_listview);
        listView.setOnRefreshListener(this);
        listView.setOnLoadListener(this);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        // A view returned from onCreateView must not already have a parent, so any parent is
        // detached first.
        ViewGroup p = (ViewGroup) view.getParent();
        if (p != null) {
            p.removeView(view);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // super must run first, since it creates netHelper, which onRefresh and onLoad use;
        // listView already exists because onCreateView runs before this.
        super.onActivityCreated(savedInstanceState);
        Log.e("MY_TAG", "fragment onActivityCreated  " + fragmentIndex);
        setupItemClick();
    }

    /**
     * 设置item的点击事件
     */
    private void setupItemClick() {
        listView.setOnItemClickListener(new EventItemClickListener(this));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: if markWaitingForData was called and no reply has come, ResumeDataRunnable runs
        // 1 s later. If data exists and restoreScroll is true, the list jumps back to
        // savedPosition at offset savedTop once, as the flag is then cleared.
        if (waitingForData && eventBeans == null) { // 等待数据且还没有数据时，延时处理
            handler.postDelayed(new ResumeDataRunnable(this), 1000);
        } else if (eventBeans != null && restoreScroll) { // 标记过restoreScroll时恢复滚动位置，并清除标记
            listView.setSelectionFromTop(savedPosition, savedTop);
            restoreScroll = false;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("MY_TAG", "EventBeanFragment onPause   " + fragmentIndex);
        // Captured on every pause, so the latest position is ready whenever a caller sets
        // restoreScroll.
        savedPosition = listView.getFirstVisiblePosition();
        savedTop = listView.getListViewItemTop();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("MY_TAG", "EventBeanFragment onStop   " + fragmentIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("MY_TAG", "fragment ondestroy   " + fragmentIndex);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e("MY_TAG", "EventBeanFragment onDestroyView   " + fragmentIndex);
    }

    // -------------------------------接口回调--------------------------------------

    @Override
    public void onVisitStart(String url) {

    }

    @Override
    public void onVisitSuccess(String url, ResponseInfo<String> responseInfo) {
        progressBar.setVisibility(View.GONE);            // 让圆圈隐藏
        listView.setVisibility(View.VISIBLE);            // 显示listview
        Log.e("MY_TAG", "onVisitSuccess " + fragmentIndex);
        // Starts at 1 and gains one per parsed item, so a reply with 10 events gives 11.
        resultCount = 1;
        try {
            JSONObject obj = JSONTools.getObject(responseInfo.result);
            // Each key of the top-level object maps to one event object; the keys only fetch
            // values, and the sort below replaces the reply's order.
            Iterator<?> it = obj.keys();
            List<EventBean> tempList = null;
            if (eventBeans == null) {
                eventBeans = new ArrayList<EventBean>();
            }
            // Clearing only once a reply arrives keeps the old rows on screen while a refresh is
            // pending.
            if (refreshing) {
                eventBeans.clear();
            }
            tempList = new ArrayList<EventBean>();
            while (it.hasNext()) {
                // getInt and getString throw JSONException for a missing or mistyped field, which
                // drops the whole batch, including items already parsed.
                JSONObject tempObj = obj.getJSONObject(it.next().toString());
                EventBean item = new EventBean();
                item.setAcId(tempObj.getInt("ac_id"));
                item.setMName(tempObj.getString("m_name"));
                item.setAddress(tempObj.getString("address"));
                item.setOrder(tempObj.getInt("order"));
                item.setMFace(tempObj.getString("m_face"));
                item.setAcPic(tempObj.getString("ac_pic"));
                String price = tempObj.getString("ac_price");
                // Only the exact string "0" counts as free: "0" becomes "免费", "25" becomes "￥25".
                if (price.equals("0")) {             // 如果活动价格为0，显示"免费"
                    item.setAcPrice("免费");
                } else {
                    item.setAcPrice("￥" + price);            // 否则显示￥价格
                }
                item.setAcName(tempObj.getString("ac_name"));
                item.setLikes(tempObj.getInt("likes"));
                int likeInt = tempObj.getInt("is_like");
                item.setIsLike(likeInt);
                // Any nonzero is_like selects the filled heart.
                if (likeInt == 0) {
                    item.setLikeIconRes(R.drawable.aixin_nor);        // 设置喜欢的图标颜色
                } else {
                    item.setLikeIconRes(R.drawable.aixin_pre);
                }
                item.setMKeywords(tempObj.getString("m_keywords"));
                item.setUrl(tempObj.getString("url"));
                tempList.add(item);
                resultCount++;
            }
            // Only the new page is sorted; earlier pages keep their place, so the list is ordered
            // page by page.
            Collections.sort(tempList, new EventBeanComparator(this));   // 对新得到的子项进行排序
            eventBeans.addAll(tempList);
            // The first successful reply creates the adapter over eventBeans itself; later replies
            // add to that same list and only call refresh.
            if (adapter == null) {
                adapter = new EventListAdapter(getActivity(), eventBeans,  screenWidth, screenHeight, density);
                listView.setAdapter(adapter);
                listView.setResultSize(resultCount);
            }
            if (refreshing) {
                adapter.refresh(eventBeans);
                listView.setResultSize(resultCount);
                listView.onRefreshComplete();          // 通知刷新完毕
                refreshing = false;
            }
            if (loadingMore) {
                adapter.refresh(eventBeans);
                listView.setResultSize(resultCount);
                listView.onLoadComplete();             // 通知加载完毕
                loadingMore = false;
            }
        } catch (MyException e) {
            // Ends whichever list action is pending and notifies listView; no new items were
            // appended.
            e.printStackTrace();
            if (refreshing) {
                refreshing = false;
                listView.onRefreshComplete();
            }
            if (loadingMore) {
                loadingMore = false;
                listView.onLoadComplete();
                listView.setResultSize(resultCount);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed page ends the refresh or load-more as a failed request does; the adapter
            // shows what a refresh has already cleared.
            if (refreshing && adapter != null) {
                adapter.refresh(eventBeans);
            }
            // Delegating clears the pending flag and, for a load-more, rolls pageIndex back.
            onVisitFailure(url, e.getMessage());
        }
    }
    @Override
    public void onVisitFailure(String url, String msg) {
        // The spinner is hidden on failure too, so the list, possibly empty, is shown.
        progressBar.setVisibility(View.GONE);            // 让圆圈隐藏
        listView.setVisibility(View.VISIBLE);            // 显示listview
        if (refreshing) {  // 标记刷新错误
            refreshing = false;
            listView.onRefreshComplete();
        } else if (loadingMore) {
            loadingMore = false; // 标记加载更多错误
            // Example: loading page 4 fails, so pageIndex returns to 3.
            pageIndex = pageIndex - 1;
            // Load-more completion is deferred 100 ms through FinishLoadRunnable instead of
            // calling onLoadComplete here.
            finishLoadDelayed();
        }
    }

    public void markWaitingForData() {
        this.waitingForData = true;
    }

    public void setRestoreScroll(boolean flag) {
        this.restoreScroll = flag;
    }
    
    /**
     * 延时结束加载更多
     */
    private void finishLoadDelayed() {
        // A new Handler binds to the looper of the calling thread.
        new Handler().postDelayed(new FinishLoadRunnable(this), 100);
    }

    @Override
    public void onRefresh() {
        // Without a network, the refresh ends at once, and pageIndex and the list stay unchanged.
        if (netHelper.checkNet()) {
            pageIndex = 1;
            refreshing = true;
            // The page travels in the URL query; null params mean only the user identity is added.
            sendUserRequest("activity_list.php?page=" + pageIndex, null, true);
        } else {
            Toast.makeText(getActivity(), "网络连接失败", Toast.LENGTH_SHORT).show();
            listView.onRefreshComplete();         // 通知刷新完毕
        }
    }

    @Override
    public void onLoad() {
        if (netHelper.checkNet()) {
            // The page number is advanced before sending, and rolled back on failure, so the next
            // load asks for the same page again.
            pageIndex = pageIndex + 1;
            sendUserRequest("activity_list.php?page=" + pageIndex, null, true);
            loadingMore = true;
        } else {
            Toast.makeText(getActivity(), "网络连接失败", Toast.LENGTH_SHORT).show();
            finishLoadDelayed();
        }
    }

}
