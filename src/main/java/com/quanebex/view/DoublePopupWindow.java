/*
 * A full-screen popup with two lists side by side: picking a row on the left fills the right list
 * with that row's children, and picking a row on the right dismisses the popup and reports the
 * choice to the AreaListClickLinstener. The Activity-only constructor runs in district mode, with
 * fixed district names and street lists from string-array resources keyed by name; the
 * four-argument constructor runs in category mode, with caller lists keyed by id. A null
 * classify_beans is what selects district mode in both click handlers. Each MyListAdapter tracks a
 * highlighted left row, a highlighted right row and the last confirmed pair, so reopening restores
 * it.
 */
package com.quanebex.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quanebex.R;
import com.quanebex.bean.AreaBean;
import com.quanebex.utils.Const;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DoublePopupWindow extends PopupWindow{
	private Context mContext;
	private LayoutInflater inflater;
	private TextView kongbai_tv;
	private ListView area_listview,road_listview;
	private MyListAdapter area_adapter,road_adapter;
	/**
	 * Left rows in district mode; index 0 is the nearby option and each other name keys its street
	 * list in area_map.
	 */
	private String[] area_strs={"附近","上城区","下城区","西湖区","拱墅区","江干区","滨江区","萧山区","余杭区"};
	private List<AreaBean> area_lists,classify_beans;
	private Map<String,List<AreaBean>> area_map;
	private Map<Integer,List<AreaBean>> classify_map;
	private String area = area_strs[0];
	private String street;
	/**
	 * In category mode set from the left pick, then overwritten by the right pick's id before
	 * being reported; district mode never assigns it, so it is reported as 0.
	 */
	private int classify_id;
	/**
	 * Read by initViews to size the list block; only the four-argument constructor sets it, and
	 * does so before initViews runs.
	 */
	private int type;
	private AreaListClickLinstener areaListClickLinstener;
	public void setAreaListClickLinstener(
			AreaListClickLinstener areaListClickLinstener) {
		this.areaListClickLinstener = areaListClickLinstener;
	}
	public DoublePopupWindow(){}
	/**
	 * Views must exist before initDatas attaches adapters to them and before areaListClick sets
	 * listeners on them.
	 */
	public DoublePopupWindow(Activity context) {
		mContext=context;
		initViews(context);
		initDatas();
		areaListClick();
	}
	@SuppressLint("UseSparseArrays")
	public DoublePopupWindow(Activity context, List<AreaBean> lists,Map<Integer,List<AreaBean>> map,int type) {
		mContext=context;
		this.type=type;
		initViews(context);
		if (lists!=null) {
			this.classify_beans=lists;
		}else{
			classify_beans=new ArrayList<AreaBean>();
		}
		if (map!=null) {
			this.classify_map=map;
		}else{
			classify_map=new HashMap<Integer, List<AreaBean>>();
		}
		
		List<AreaBean> beans=classify_map.get(0);
		// Prepends an all-categories row with id 0 unless the first row already is one, and
		// registers a single all-courses row (id 0) under key 0, so that left pick shows it. If
		// the header was already there, beans stays the map's own entry for key 0, which may be
		// null and then shows as an empty right list.
		if (classify_beans.isEmpty() || !classify_beans.get(0).getName().equals("全部课类")) {
			AreaBean bean=new AreaBean();
			bean.setName("全部课类");
			bean.setId(0);
			classify_beans.add(0, bean);
			beans=new ArrayList<AreaBean>();
			 bean=new AreaBean();
			bean.setId(0);
			bean.setName("全部课程");
			beans.add(bean);
			classify_map.put(0, beans);
		}
		
		areaListClick();
		// classify_beans is the caller's list (or the empty one that stands for null), with the
		// prepended item. Left index 0 is highlighted and nothing on the right is highlighted.
		area_adapter=new MyListAdapter(classify_beans, 0, -1);
		area_listview.setAdapter(area_adapter);
		road_adapter=new MyListAdapter(beans, -1, 0);
		road_listview.setAdapter(road_adapter);
	}
	public DoublePopupWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
	
	}

	public DoublePopupWindow(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public DoublePopupWindow(View contentView, int width, int height) {
		super(contentView, width, height);
		
	}
    /**
     * Sizes the popup to the whole display with a transparent background, and a tap on the blank
     * text view dismisses it. The list block takes 2/5 of the display height except for the
     * teacher type, which reads an integer resource; a 1920px-high display gives 768px.
     */
    private void initViews(Activity context){
    	inflater=LayoutInflater.from(context);
    	LinearLayout pop_ll =(LinearLayout) inflater.inflate(R.layout.area_selection, null);
    	DisplayMetrics dm = new DisplayMetrics();
    	context.getWindowManager().getDefaultDisplay().getMetrics(dm);
    	setFocusable(true);
    	setContentView(pop_ll);
    	setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    	int width=dm.widthPixels;
    	int height=dm.heightPixels;
    	setWidth(width);
    	setHeight(height);
    	LinearLayout ll=(LinearLayout) pop_ll.findViewById(R.id.area_selection_area_ll);
    	LinearLayout.LayoutParams lp =(LinearLayout.LayoutParams) ll.getLayoutParams();
    	if (type==Const.POP_SCHOOL) {
    		lp.height=height*2/5;
		}else if (type==Const.POP_TEACHER) {
			lp.height=mContext.getResources().getInteger(R.integer.teacher_double_pop_height);
		}else{
			lp.height=height*2/5;
		}
    	
    	ll.setLayoutParams(lp);
    	area_listview=(ListView) pop_ll.findViewById(R.id.area_selection_area);
    	road_listview=(ListView) pop_ll.findViewById(R.id.area_selection_road);
    	kongbai_tv=(TextView) pop_ll.findViewById(R.id.area_selection_area_tv);
    	kongbai_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

    }
    private void areaListClick(){
    	area_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// setIndex clears the right highlight and records this left row; initTwoClick
				// restores the last confirmed right highlight only if this is the confirmed left
				// row. Confirm left 2 and right 3, reopen and tap left 2: right 3 is highlighted
				// again, while left 4 highlights nothing. Before any confirmation the stored pair
				// is 0 and 0, so tapping left 0 highlights right row 0.
				area_adapter.refreshClickItem(position);
				if (classify_beans==null) {
					area=area_lists.get(position).getName();
					List<AreaBean> lists=area_map.get(area);
					road_adapter.setIndex(position);
					road_adapter.initTwoClick(position);
					road_adapter.refreshList(lists);
				}else{
					classify_id=classify_beans.get(position).getId();
					// An id with no entry gives null, and refreshList then keeps the previous
					// right list on screen.
					List<AreaBean> lists=classify_map.get(classify_id);
					road_adapter.setIndex(position);
					road_adapter.initTwoClick(position);
					road_adapter.refreshList(lists);
				}

			}
		});
    	road_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// After reporting, saveClickStatus stores the left index from setIndex and this
				// row as the confirmed pair.
				road_adapter.refreshTwoClickItem(position);
				dismiss();
				List<AreaBean> lists=road_adapter.getList();
				if (classify_beans==null) {
					street=lists.get(position).getName();
					// District mode reports the district and street names, with classify_id still
					// 0.
					areaListClickLinstener.click(classify_id, area, street);
					road_adapter.saveClickStatus();
				}else{
					// Category mode reports only the child's id; area and street are null.
					classify_id=lists.get(position).getId();
					areaListClickLinstener.click(classify_id, null,null);
					road_adapter.saveClickStatus();
				}

			}
		});
    }
	/**
	 * Each of the eight named districts gets a street list from its string-array resource, with an
	 * all-of-district row prepended at index 0, stored under that district's name. The nearby
	 * entry gets five fixed distance rows with nothing prepended, and it starts as the right list
	 * with its first row highlighted, matching left row 0.
	 */
	private void initDatas(){
		area_lists=new ArrayList<AreaBean>();
		for (int i = 0; i < area_strs.length; i++) {
			AreaBean areaBean=new AreaBean();
			areaBean.setName(area_strs[i]);
			area_lists.add(areaBean);
		}
		area_adapter=new MyListAdapter(area_lists, 0, -1);
		area_listview.setAdapter(area_adapter);
		area_map=new HashMap<String, List<AreaBean>>();
		String[] area_shangcheng=mContext.getResources().getStringArray(R.array.area_shangcheng);
		List<AreaBean> road_shangcheng_lists=new ArrayList<AreaBean>();
		for (int i = 0; i < area_shangcheng.length; i++) {
			AreaBean areaBean=new AreaBean();
			areaBean.setName(area_shangcheng[i]);
			road_shangcheng_lists.add(areaBean);
		}
		AreaBean areaBean=new AreaBean();
		areaBean.setName("全部"+area_strs[1]);
		road_shangcheng_lists.add(0, areaBean);
		area_map.put(area_strs[1], road_shangcheng_lists);
		String[] area_xiacheng=mContext.getResources().getStringArray(R.array.area_xiacheng);
		List<AreaBean> road_xiacheng_lists=new ArrayList<AreaBean>();
		for (int i = 0; i < area_xiacheng.length; i++) {
			AreaBean areaBean1=new AreaBean();
			areaBean1.setName(area_xiacheng[i]);
			road_xiacheng_lists.add(areaBean1);
		}
		AreaBean areaBean1=new AreaBean();
		areaBean1.setName("全部"+area_strs[2]);
		road_xiacheng_lists.add(0, areaBean1);
		area_map.put(area_strs[2], road_xiacheng_lists);
		String[] area_jianggan=mContext.getResources().getStringArray(R.array.area_jianggan);
		List<AreaBean> road_jianggan_lists=new ArrayList<AreaBean>();
		for (int i = 0; i < area_jianggan.length; i++) {
			AreaBean areaBean2=new AreaBean();
			areaBean2.setName(area_jianggan[i]);
			road_jianggan_lists.add(areaBean2);
		}
		AreaBean areaBean2=new AreaBean();
		areaBean2.setName("全部"+area_strs[5]);
		road_jianggan_lists.add(0, areaBean2);
		area_map.put(area_strs[5], road_jianggan_lists);
		String[] area_gongshu=mContext.getResources().getStringArray(R.array.area_gongshu);
		List<AreaBean> road_gongshu_lists=new ArrayList<AreaBean>();
		for (int i = 0; i < area_gongshu.length; i++) {
			AreaBean areaBean3=new AreaBean();
			areaBean3.setName(area_gongshu[i]);
			road_gongshu_lists.add(areaBean3);
		}
		AreaBean areaBean3=new AreaBean();
		areaBean3.setName("全部"+area_strs[4]);
		road_gongshu_lists.add(0, areaBean3);
		area_map.put(area_strs[4], road_gongshu_lists);
		String[] area_xihu=mContext.getResources().getStringArray(R.array.area_xihu);
		List<AreaBean> road_xihu_lists=new ArrayList<AreaBean>();
		for (int i = 0; i < area_xihu.length; i++) {
			AreaBean areaBean4=new AreaBean();
			areaBean4.setName(area_xihu[i]);
			road_xihu_lists.add(areaBean4);
		}
		AreaBean areaBean4=new AreaBean();
		areaBean4.setName("全部"+area_strs[3]);
		road_xihu_lists.add(0, areaBean4);
		area_map.put(area_strs[3], road_xihu_lists);
		String[] area_binjiang=mContext.getResources().getStringArray(R.array.area_binjiang);
		List<AreaBean> road_binjiang_lists=new ArrayList<AreaBean>();
		for (int i = 0; i < area_binjiang.length; i++) {
			AreaBean areaBean5=new AreaBean();
			areaBean5.setName(area_binjiang[i]);
			road_binjiang_lists.add(areaBean5);
		}
		AreaBean areaBean5=new AreaBean();
		areaBean5.setName("全部"+area_strs[6]);
		road_binjiang_lists.add(0, areaBean5);
		area_map.put(area_strs[6], road_binjiang_lists);
		String[] area_xiaoshan=mContext.getResources().getStringArray(R.array.area_xiaoshan);
		List<AreaBean> road_xiaoshan_lists=new ArrayList<AreaBean>();
		for (int i = 0; i < area_xiaoshan.length; i++) {
			AreaBean areaBean6=new AreaBean();
			areaBean6.setName(area_xiaoshan[i]);
			road_xiaoshan_lists.add(areaBean6);
		}
		AreaBean areaBean6=new AreaBean();
		areaBean6.setName("全部"+area_strs[7]);
		road_xiaoshan_lists.add(0, areaBean6);
		area_map.put(area_strs[7], road_xiaoshan_lists);
		String[] area_yuhang=mContext.getResources().getStringArray(R.array.area_yuhang);
		List<AreaBean> road_yuhang_lists=new ArrayList<AreaBean>();
		for (int i = 0; i < area_yuhang.length; i++) {
			AreaBean areaBean7=new AreaBean();
			areaBean7.setName(area_yuhang[i]);
			road_yuhang_lists.add(areaBean7);
		}
		AreaBean areaBean7=new AreaBean();
		areaBean7.setName("全部"+area_strs[8]);
		road_yuhang_lists.add(0, areaBean7);
		area_map.put(area_strs[8], road_yuhang_lists);
		String[] area_near={"附近（智能范围）","1000米","2000米","3000米","4000米"};
		List<AreaBean> road_near_list=new ArrayList<AreaBean>();
		for (int i = 0; i < area_near.length; i++) {
			AreaBean areaBean8=new AreaBean();
			areaBean8.setName(area_near[i]);
			road_near_list.add(areaBean8);
		}
		area_map.put(area_strs[0], road_near_list);
		road_adapter=new MyListAdapter(road_near_list, -1, 0);
		road_listview.setAdapter(road_adapter);
		
	}
    /**
     * Toggles the popup: if hidden it is shown under parent, one pixel lower, and if showing it is
     * dismissed.
     */
    public void showPopupWindow(View parent){
		 if(!this.isShowing()){
			 Log.e("MY_TAG","popupWindow is showing");
		      this.showAsDropDown(parent, 0, 1);
		 }else{
			 Log.e("MY_TAG","popupWindow is dismiss");
			 this.dismiss();
		 }
		
	}
    /**
     * refreshList ignores null, so passing null leaves the current right rows in place.
     */
    public void refreshView(List<AreaBean> list){
    	road_adapter.refreshList(list);
    }
    private class MyListAdapter extends BaseAdapter{
    	private List<AreaBean> lists;
    	/**
    	 * click_item gets the white background and visible hx_tv, two_click_item the highlight
    	 * text colour; index is the left row recorded by setIndex and the old_ fields hold the
    	 * last confirmed pair; -1 means none.
    	 */
    	private int click_item=-1,two_click_item=-1,old_click_item=0,old_two_click_item=0,index=-1;

    	public MyListAdapter(List<AreaBean> list,int click_index,int two_click_index) {
    		if (list!=null) {
    			this.lists=list;
    		}else{
    			lists=new ArrayList<AreaBean>();
    		}
    		this.click_item=click_index;
    		this.two_click_item=two_click_index;
		}
		@Override
		public int getCount() {
			
			return lists.size();
		}
		@Override
		public Object getItem(int position) {
			
			return lists.get(position);
		}
		@Override
		public long getItemId(int position) {
			
			return position;
		}
		/**
		 * Because null is ignored here and replaced in the constructor, lists never becomes null
		 * and getList never returns null.
		 */
		public void refreshList(List<AreaBean> list){
			if (list!=null) {
				this.lists=list;
				notifyDataSetChanged();
			}
		}
		public void setIndex(int index){
			two_click_item=-1;
			this.index=index;
		}
		public void refreshClickItem(int item){
			this.click_item=item;
			notifyDataSetChanged();
		}
		public void initTwoClick(int item){
			if (old_click_item==item) {
				two_click_item=old_two_click_item;
			}
		}
		public void saveClickStatus(){
			old_click_item=index;
			old_two_click_item=two_click_item;
		}
		public void refreshTwoClickItem(int item){
			this.two_click_item=item;
			notifyDataSetChanged();
		}
		public List<AreaBean> getList(){
			if (lists!=null) {
				return lists;
			}else{
				return null;
			}
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so rows that are not highlighted need no reset
			// of colour or visibility.
			View view=inflater.inflate(R.layout.area_list_item, null);
			TextView tv=(TextView) view.findViewById(R.id.area_list_item_tv);
			TextView hx_tv=(TextView) view.findViewById(R.id.area_list_item_hongxian);
			AreaBean areaBean=lists.get(position);
			tv.setText(areaBean.getName());
			if (position==click_item) {
				view.setBackgroundColor(0xffffffff);
				hx_tv.setVisibility(View.VISIBLE);
			}
			if (position==two_click_item) {
				tv.setTextColor(0xffea4c89);
			}
			return view;
		}
    	
    }
    public interface AreaListClickLinstener{
    	void click(int classify_id,String area,String street);
    	
    }

}
