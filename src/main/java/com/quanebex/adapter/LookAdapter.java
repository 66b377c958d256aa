/*
 * Feeds a ListView with Teacher rows and picks one of four row layouts from how many entries
 * Const.sqlitStr returns for the teacher's course string: none, one, two, or three and more.
 * getView inflates the layout for that count only when no recycled row is free, keeps its widgets
 * in a ViewHolder stored as the view's tag, then fills the name, money, teaching age, shenfen and
 * jiaoshi icons with their text colours, and up to three course labels. Avatars load through one
 * shared xUtils BitmapUtils, which shows the look_teacher_icon drawable while loading, and the
 * finished bitmap is cut to a circle. refreshAdapter swaps in a new list and redraws.
 */
package com.quanebex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanebex.R;
import com.quanebex.bean.Teacher;
import com.quanebex.utils.BitmapTools;
import com.quanebex.utils.Const;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.util.ArrayList;
import java.util.List;

public class LookAdapter extends BaseAdapter{
	/**
	 * Never null, because both the constructor and refreshAdapter replace a null list with an
	 * empty one, so getCount returns 0 instead of throwing.
	 */
	private List<Teacher> lists;
	private LayoutInflater inflater;
	/**
	 * The view-type codes equal the number of course labels a row shows; the type with no labels
	 * is written as a bare 0 in getView.
	 */
	private static final int TYPE_ONE = 1;
	private static final int TYPE_TWO = 2;
	private static final int TYPE_THREE = 3;
	/**
	 * One loader serves the whole adapter, and its loading image is the same drawable used
	 * directly when a teacher has no avatar URL.
	 */
	private BitmapUtils bitmapUtils;
	
	public LookAdapter(List<Teacher> list,Context mContext){
		if(list != null)
			lists = list;
		else
			lists = new ArrayList<Teacher>();
		inflater = LayoutInflater.from(mContext);
		bitmapUtils = new BitmapUtils(mContext);
		bitmapUtils.configDefaultLoadingImage(R.drawable.look_teacher_icon);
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
		// The id is the position, so after refreshAdapter an id follows its slot in the list, not
		// the teacher.
		return position;
	}

	/**
	 * Keeps the caller's list reference as is; notifyDataSetChanged makes the ListView call
	 * getCount and getView again.
	 */
	public void refreshAdapter(List<Teacher> l){
		if(l != null)
			lists = l;
		else
			lists = new ArrayList<Teacher>();
		notifyDataSetChanged();
	}
	@Override
	public int getItemViewType(int position) {
		// The type is the label count capped at 3, so five labels give 3, two give 2 and an empty
		// array gives 0; the cap keeps it inside the four pools of getViewTypeCount.
		Teacher t = lists.get(position);
		String[] strs = Const.sqlitStr(t.getCourse());
		return strs.length > 3 ? 3 : strs.length;
	}

	@Override
	public int getViewTypeCount() {
		// Four pools (types 0 to 3) mean the ListView only passes getView a convertView inflated
		// for the same type, so a recycled holder's fields always match its layout.
		return 4;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		
		ViewHolder holder;
		// The layout is inflated and its widgets looked up only here; on every later recycle the
		// holder comes back from the tag without any findViewById calls.
		if(convertView == null){
			holder = new ViewHolder();
			switch (type) {
			// The type 0 layout has no course labels, so its holder's classify fields stay null
			// and the second switch never touches them.
			case 0:
				convertView = inflater.inflate(R.layout.look_teacher_list_item,null);
				holder.name_tv = (TextView)convertView.findViewById(R.id.look_teacher_item_name);
				holder.money_tv = (TextView)convertView.findViewById(R.id.look_teacher_item_money);
				holder.head_iv = (ImageView)convertView.findViewById(R.id.look_teacher_item_icon);
				holder.age_tv = (TextView)convertView.findViewById(R.id.look_teacher_item_age);
				holder.shenfen_iv = (ImageView)convertView.findViewById(R.id.look_teacher_item_shenfen_iv);
				holder.shenfen_tv = (TextView)convertView.findViewById(R.id.look_teacher_item_shenfen_tv);
				holder.jiaoshi_iv = (ImageView)convertView.findViewById(R.id.look_teacher_item_jiaoshi_iv);
				holder.jiaoshi_tv = (TextView)convertView.findViewById(R.id.look_teacher_item_jiaoshi_tv);
				break;
			case TYPE_ONE:
				convertView = inflater.inflate(R.layout.look_teacher_list_item01,null);
				holder.name_tv = (TextView)convertView.findViewById(R.id.look_teacher_item01_name);
				holder.money_tv = (TextView)convertView.findViewById(R.id.look_teacher_item01_money);
				holder.head_iv = (ImageView)convertView.findViewById(R.id.look_teacher_item01_icon);
				holder.age_tv = (TextView)convertView.findViewById(R.id.look_teacher_item01_age);
				holder.classify_tv01 = (TextView)convertView.findViewById(R.id.look_teacher_item01_classify01);
				holder.shenfen_iv = (ImageView)convertView.findViewById(R.id.look_teacher_item01_shenfen_iv);
				holder.shenfen_tv = (TextView)convertView.findViewById(R.id.look_teacher_item01_shenfen_tv);
				holder.jiaoshi_iv = (ImageView)convertView.findViewById(R.id.look_teacher_item01_jiaoshi_iv);
				holder.jiaoshi_tv = (TextView)convertView.findViewById(R.id.look_teacher_item01_jiaoshi_tv);
				break;
			case TYPE_TWO:
				convertView = inflater.inflate(R.layout.look_teacher_list_item02,null);
				holder.name_tv = (TextView)convertView.findViewById(R.id.look_teacher_item02_name);
				holder.money_tv = (TextView)convertView.findViewById(R.id.look_teacher_item02_money);
				holder.head_iv = (ImageView)convertView.findViewById(R.id.look_teacher_item02_icon);
				holder.age_tv = (TextView)convertView.findViewById(R.id.look_teacher_item02_age);
				holder.classify_tv01 = (TextView)convertView.findViewById(R.id.look_teacher_item02_classify01);
				holder.classify_tv02 = (TextView)convertView.findViewById(R.id.look_teacher_item02_classify02);
				holder.shenfen_iv = (ImageView)convertView.findViewById(R.id.look_teacher_item02_shenfen_iv);
				holder.shenfen_tv = (TextView)convertView.findViewById(R.id.look_teacher_item02_shenfen_tv);
				holder.jiaoshi_iv = (ImageView)convertView.findViewById(R.id.look_teacher_item02_jiaoshi_iv);
				holder.jiaoshi_tv = (TextView)convertView.findViewById(R.id.look_teacher_item02_jiaoshi_tv);
				break;
			case TYPE_THREE:
				convertView = inflater.inflate(R.layout.look_teacher_list_item03,null);
				holder.name_tv = (TextView)convertView.findViewById(R.id.look_teacher_item03_name);
				holder.money_tv = (TextView)convertView.findViewById(R.id.look_teacher_item03_money);
				holder.head_iv = (ImageView)convertView.findViewById(R.id.look_teacher_item03_icon);
				holder.age_tv = (TextView)convertView.findViewById(R.id.look_teacher_item03_age);
				holder.classify_tv01 = (TextView)convertView.findViewById(R.id.look_teacher_item03_classify01);
				holder.classify_tv02 = (TextView)convertView.findViewById(R.id.look_teacher_item03_classify02);
				holder.classify_tv03 = (TextView)convertView.findViewById(R.id.look_teacher_item03_classify03);
				holder.shenfen_iv = (ImageView)convertView.findViewById(R.id.look_teacher_item03_shenfen_iv);
				holder.shenfen_tv = (TextView)convertView.findViewById(R.id.look_teacher_item03_shenfen_tv);
				holder.jiaoshi_iv = (ImageView)convertView.findViewById(R.id.look_teacher_item03_jiaoshi_iv);
				holder.jiaoshi_tv = (TextView)convertView.findViewById(R.id.look_teacher_item03_jiaoshi_tv);
				break;
			}
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		Teacher temp = lists.get(position);
		holder.name_tv.setText(temp.getName());
		holder.money_tv.setText(temp.getMoney());
		//圆形图像处理
		if(temp.getUrl() != null){
			// With a null URL the default icon is set at once; otherwise the loader shows its
			// loading image until the avatar arrives.
			initHeadIcon(temp.getUrl(), holder.head_iv);
		}else{
			holder.head_iv.setImageResource(R.drawable.look_teacher_icon);
		}
		String age_str = temp.getAge();
		// Calling equals on the literal avoids a null check; an age string of "0" leaves the label
		// empty instead of showing a zero teaching age.
		if("0".equals(age_str)){
			holder.age_tv.setText("");
		}else{
			holder.age_tv.setText("教龄："+temp.getAge());
		}
		// The string is split again because getItemViewType keeps no array; both calls see the
		// same course string, so the length here matches the layout's label count.
		String[] classify_strs = Const.sqlitStr(temp.getCourse());
		
		
		// The resource id and colour come ready-made from the Teacher, so this adapter does not
		// decide which shenfen or jiaoshi state is shown.
		holder.shenfen_iv.setImageResource(temp.getShenfen_resID());
		holder.shenfen_tv.setTextColor(temp.getShenfen_colorID());
		
		holder.jiaoshi_iv.setImageResource(temp.getJiaoshi_resID());
		holder.jiaoshi_tv.setTextColor(temp.getJiaoshi_colorID());
		
		// Fills exactly as many labels as the layout has, so indexing cannot overrun because the
		// type came from this array's length; with more than three entries only the first three
		// are shown.
		switch(type){
		case TYPE_ONE:
			holder.classify_tv01.setText(classify_strs[0]);
			break;
		case TYPE_TWO:
			holder.classify_tv01.setText(classify_strs[0]);
			holder.classify_tv02.setText(classify_strs[1]);
			break;
		case TYPE_THREE:
			holder.classify_tv01.setText(classify_strs[0]);
			holder.classify_tv02.setText(classify_strs[1]);
			holder.classify_tv03.setText(classify_strs[2]);
			break;
		}
		return convertView;
	}
	
	/**
	 * 加载头像
	 * @param url 头像相对地址
	 * @param iv 显示头像的控件
	 */
	private void initHeadIcon(String url,final ImageView iv) {
		// The relative path is appended to a fixed server base address; the callback replaces the
		// loader's own display so the bitmap can be cut before it is shown.
		bitmapUtils.display(iv, "http://www.tutorapp.example/" + url, new BitmapLoadCallBack<View>(){

			@Override
			public void onLoadCompleted(View arg0, String arg1, Bitmap bitmap,
					BitmapDisplayConfig arg3, BitmapLoadFrom arg4) {
				iv.setImageBitmap(BitmapTools.getCircleBitmap(bitmap, 43, 86));//调整为头像圆形
			}

			@Override
			public void onLoadFailed(View arg0, String arg1, Drawable arg2) {
				
			}});
	}

	/**
	 * Holds one row's widgets so that recycled rows skip the view lookups; classify_tv02 and
	 * classify_tv03 are set only for the layouts with two or three labels.
	 */
	static class ViewHolder{
		TextView name_tv;
		TextView money_tv;
		TextView age_tv;
		ImageView head_iv;
		TextView classify_tv01;
		TextView classify_tv02;
		TextView classify_tv03;
		ImageView shenfen_iv;
		ImageView jiaoshi_iv;
		TextView shenfen_tv;
		TextView jiaoshi_tv;
	}

}
