/*
 * Drop-down popup that fills the screen and lists AreaBean names. The Activity constructor
 * inflates the layout, sizes the window to the display and installs the item click handler.
 * initListView must run before the list is shown or clicked, since it supplies the list and
 * creates the adapter. An item click passes the item's id and name to the listener, marks that row
 * as selected, shows a toast and dismisses the window, while showPopupWindow toggles between
 * showing and dismissing.
 */
package com.quanebex.view;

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
import android.widget.Toast;

import com.quanebex.R;
import com.quanebex.bean.AreaBean;
import com.quanebex.utils.Const;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示数据时使用listview来实现的popupwindow
 */
public class SimpleOrderPopupWindow extends PopupWindow{

	private LayoutInflater inflater;
	private Context mContext;
	private ListView listView;
	private ListViewClickLinstener listViewClickLinstener;
	/**
	 * Screen density, used to turn the 6-unit drop-down offset into pixels.
	 */
	private float density;
	/**
	 * Chooses both the name of the inserted "all" row and the vertical offset in showPopupWindow.
	 */
	private int type;
	private MyAdapter adapter;
	private List<AreaBean> lists;

	/**
	 * Only the Activity constructor builds the content view, list view and inflater.
	 */
	public SimpleOrderPopupWindow() {
		super();
	}

	public SimpleOrderPopupWindow(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public SimpleOrderPopupWindow(Activity context ) {
		mContext = context;
		inflater = LayoutInflater.from(context);
		LinearLayout pop_ll = (LinearLayout) inflater.inflate(R.layout.class_order_pop, null);
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0));
		setContentView(pop_ll);
		// The window takes the full display size, so the blank text view around the list acts as
		// the tap-to-close area.
		setWidth(dm.widthPixels);
		setHeight(dm.heightPixels);
		listView = (ListView)pop_ll.findViewById(R.id.class_order_pop_list);
		TextView kongbai_tv = (TextView) pop_ll.findViewById(R.id.class_order_pop_tv);
		kongbai_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				dismiss();
			}
		});
		initListClick();
	}


	public void setListViewClickLinstener(
			ListViewClickLinstener listViewClickLinstener) {
		this.listViewClickLinstener = listViewClickLinstener;
	}

	/**
	 * 这部分用来填充pop数据，使用PopupWindow，都要调用此方法进行集合atyj
	 * @param beans
	 * @param type
	 */
	public void initListView(List<AreaBean> beans,int type){
		// The caller's list is kept by reference, so inserting the header row also changes the
		// caller's list.
		lists = beans;
		this.type = type;
		AreaBean bean = new AreaBean();
		bean.setId(0);
		// For a type that is neither constant, the header row keeps id 0 and no name.
		if(type == Const.POP_SCHOOL){
			bean.setName("全部课程");
		}else if(type == Const.POP_TEACHER){
			bean.setName("全部区域");
		}
		// The header row is inserted only above five items: six items become seven with the header
		// at position 0, while five stay five.
		if(beans.size() > 5){
			lists.add(0,bean);
		}
		// The adapter is created once; later calls hand it the new list.
		if(adapter == null ){
			adapter = new MyAdapter(beans);
			listView.setAdapter(adapter);
		}else{
			adapter.refreshList(beans);
		}


	}

	/**
	 * pop中部分的listview点击事件
	 */
	private void initListClick(){

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// The position indexes lists, which is the same list the adapter shows, so the
				// header row is included.
				AreaBean areaBean = lists.get(arg2);
				if(listViewClickLinstener != null){
					listViewClickLinstener.click(areaBean.getId(),areaBean.getName());
				}
				// Moves the red-line marker to the clicked row.
				adapter.setIndex(arg2);
				Toast.makeText(mContext, lists.get(arg2).getName(), Toast.LENGTH_SHORT).show();
				dismiss();
			}
		});
	}


	public interface ListViewClickLinstener{
		void click(int id,String name);
	}

	public void showPopupWindow(View parent){
		if(! isShowing()){
			Log.e("MY_TAG", "popupWindow is showing");

			// With density 2.0 the school popup drops 12 pixels below the anchor; the other types
			// sit flush against it.
			if(type == Const.POP_SCHOOL){
				showAsDropDown(parent, 0, (int) (6 * density));
			}else{
				showAsDropDown(parent, 0, 0);
			}
		}else{
			Log.e("MY_TAG", "popupWindow is dimiss");
			dismiss();
		}
	}


	/**************************
	 *listview 的适配器类*
	 **************************/
	private class MyAdapter extends BaseAdapter {

		private List<AreaBean> beans;
		/**
		 * Starts at 0, so the first row is marked before any click.
		 */
		private int index = 0;

		public MyAdapter(List<AreaBean> lists) {
			if(lists != null){
				beans = lists;
			}else{
				beans = new ArrayList<>();
			}
		}

		@Override
		public int getCount() {
			return beans.size();
		}

		@Override
		public Object getItem(int arg0) {
			return beans.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		/**
		 * A null list is ignored and the current rows stay.
		 */
		public void refreshList(List<AreaBean> lists){
			if(lists != null){
				beans = lists;
				notifyDataSetChanged();
			}

		}


		public void setIndex(int index) {
			this.index = index;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int arg0, View v, ViewGroup arg2) {
			// Inflates a fresh row on every call and ignores the recycled view.
			View view = inflater.inflate(R.layout.area_list_item, null);

			TextView tv = (TextView) view.findViewById(R.id.area_list_item_tv);
			TextView hx_tv = (TextView) view.findViewById(R.id.area_list_item_hongxian);

			tv.setText(beans.get(arg0).getName());
			// Only the selected row turns its red line visible; other rows keep the layout's own
			// visibility.
			if(index == arg0){
				hx_tv.setVisibility(View.VISIBLE);
			}
			return view;
		}

	}
}
