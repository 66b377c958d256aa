/*
 * Binds School objects to list rows whose layout depends on how many labels the school has: none,
 * one, two, or three or more. Rows with labels fill one to three classify text views from the
 * first labels. The constructor builds a rounded-corner placeholder from school_list_item_bg,
 * scales it to the screen width minus 20 dp and registers it as the loader's default image.
 * getView picks the view type, inflates or reuses the matching layout, fills the texts and
 * certification icon, and starts a download whose result gets the same rounded corners. onRefresh
 * swaps the whole list.
 */
package com.quanebex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanebex.R;
import com.quanebex.bean.School;
import com.quanebex.utils.BitmapTools;
import com.quanebex.utils.Const;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ListSchoolAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflater;
	private Bitmap bitmap;
	private RelativeLayout.LayoutParams iv_lp;
	private Matrix mx;
	private List<School> lists;
	private BitmapUtils bitmapUtils;
	/**
	 * Corner radius in pixels shared by the placeholder and every downloaded picture, so both have
	 * the same corners.
	 */
	private float roundPX = 10;

	/**
	 * Each type number equals the number of labels the row shows; type 0 (no labels) uses the
	 * plain layout.
	 */
	private static final int TYPE_ONE = 1;
	private static final int TYPE_TWO = 2;
	private static final int TYPE_THREE = 3;

	public ListSchoolAdapter(Context context, List<School> list,
			int screenWidth, float density) {
		super();
		mContext = context;
		inflater = LayoutInflater.from(context);
		bitmapUtils = new BitmapUtils(context);
		if (list != null) {
			lists = list;
		} else {
			lists = new ArrayList<School>();
		}
		InputStream is = mContext.getResources().openRawResource(
				R.drawable.school_list_item_bg);

		bitmap = BitmapTools.getRoundedCornerBitmap(is, roundPX);
		// The picture width leaves 20 dp of margin: on a 1080-pixel screen at density 3 it is 1080
		// - 60 = 1020.
		int width = screenWidth - (int) (20 * density);
		iv_lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// If the placeholder already has the target width, mx stays null and the height stays
		// WRAP_CONTENT.
		if (bitmap.getWidth() != width) {
			mx = new Matrix();
			// Scale is kept in ten-thousandths: a 510-pixel placeholder gives 1020*10000/510 =
			// 20000, a factor of 2, and a 200-pixel height becomes 200*20000/10000 = 400.
			float scale = width * 10000 / bitmap.getWidth();
			mx.postScale(scale / 10000, scale / 10000);
			iv_lp.height = (int) (bitmap.getHeight() * scale) / 10000;
		}
		bitmapUtils.configDefaultLoadingImage(bitmap);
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
	 * A null list becomes empty; otherwise the caller's list itself is kept.
	 */
	public void onRefresh(List<School> schools) {
		if (schools != null) {
			lists = schools;
		} else {
			lists = new ArrayList<School>();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		School school = lists.get(position);
		String[] strs = Const.sqlitStr(school.getLabel());
		return strs.length <= 3 ? strs.length : 3;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// The type is computed once and used for both inflating and binding, so the bind step
		// reads only holder fields that this layout set; a recycled view always comes from a row
		// of the same type.
		int type = getItemViewType(position);
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case 0:
				convertView = inflater.inflate(R.layout.school_list_item, null);
				holder.iv = (ImageView) convertView
						.findViewById(R.id.school_list_item_iv);
				holder.name_tv = (TextView) convertView
						.findViewById(R.id.school_list_item_name);
				holder.address_tv = (TextView) convertView
						.findViewById(R.id.school_list_item_ads_tv);
				holder.renzheng_iv = (ImageView) convertView
						.findViewById(R.id.school_list_item_shenfeng);
				break;
			case TYPE_ONE:
				convertView = inflater
						.inflate(R.layout.school_list_item01, null);
				holder.iv = (ImageView) convertView
						.findViewById(R.id.school_list_item01_iv);
				holder.name_tv = (TextView) convertView
						.findViewById(R.id.school_list_item01_name);
				holder.address_tv = (TextView) convertView
						.findViewById(R.id.school_list_item01_ads_tv);
				holder.classify_tv01 = (TextView) convertView
						.findViewById(R.id.school_list_item01_classify01);
				holder.renzheng_iv = (ImageView) convertView
						.findViewById(R.id.school_list_item01_shenfeng);
				break;
			case TYPE_TWO:
				convertView = inflater
						.inflate(R.layout.school_list_item02, null);
				holder.iv = (ImageView) convertView
						.findViewById(R.id.school_list_item02_iv);
				holder.name_tv = (TextView) convertView
						.findViewById(R.id.school_list_item02_name);
				holder.address_tv = (TextView) convertView
						.findViewById(R.id.school_list_item02_ads_tv);
				holder.classify_tv01 = (TextView) convertView
						.findViewById(R.id.school_list_item02_classify01);
				holder.classify_tv02 = (TextView) convertView
						.findViewById(R.id.school_list_item02_classify02);
				holder.renzheng_iv = (ImageView) convertView
						.findViewById(R.id.school_list_item02_shenfeng);
				break;
			case TYPE_THREE:
				convertView = inflater
						.inflate(R.layout.school_list_item03, null);
				holder.iv = (ImageView) convertView
						.findViewById(R.id.school_list_item03_iv);
				holder.name_tv = (TextView) convertView
						.findViewById(R.id.school_list_item03_name);
				holder.address_tv = (TextView) convertView
						.findViewById(R.id.school_list_item03_ads_tv);
				holder.classify_tv01 = (TextView) convertView
						.findViewById(R.id.school_list_item03_classify01);
				holder.classify_tv02 = (TextView) convertView
						.findViewById(R.id.school_list_item03_classify02);
				holder.classify_tv03 = (TextView) convertView
						.findViewById(R.id.school_list_item03_classify03);
				holder.renzheng_iv = (ImageView) convertView
						.findViewById(R.id.school_list_item03_shenfeng);
				break;
			default:
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		School school = lists.get(position);
		holder.name_tv.setText(school.getName());
		holder.address_tv.setText(school.getAddress());
		holder.iv.setLayoutParams(iv_lp);
		holder.iv.setImageMatrix(mx);
		String img_url = school.getImg_url();
		// With an empty or null image URL no download starts for this row.
		if (img_url != null && !"".equals(img_url)) {
			bitmapCallBack(img_url, holder.iv);
		}
		// The label string is split again here and gives the same count getItemViewType used, so
		// str has at least as many entries as the chosen case reads.
		String[] str = Const.sqlitStr(school.getLabel());
		switch (type) {
		case TYPE_ONE:
			holder.classify_tv01.setText(str[0]);
			break;
		case TYPE_TWO:
			holder.classify_tv01.setText(str[0]);
			holder.classify_tv02.setText(str[1]);
			break;
		case TYPE_THREE:
			holder.classify_tv01.setText(str[0]);
			holder.classify_tv02.setText(str[1]);
			holder.classify_tv03.setText(str[2]);
			break;
		default:
			break;
		}
		holder.renzheng_iv.setImageResource(school.getRenzheng_resID());
		return convertView;
	}

	/**
	 * While loading, the loader shows the default placeholder set in the constructor; the finished
	 * bitmap is rounded with roundPX before it is shown, and a failed load leaves the view
	 * unchanged.
	 */
	private void bitmapCallBack(String img_url, final ImageView iv) {
		bitmapUtils.display(iv, "http://www.campus-events.example/" + img_url,
				new BitmapLoadCallBack<View>() {
					@Override
					public void onLoadCompleted(View container, String uri,
							Bitmap bitmap, BitmapDisplayConfig config,
							BitmapLoadFrom from) {
						iv.setImageBitmap(BitmapTools.getRoundedCornerBitmap(
								bitmap, roundPX));
					}

					@Override
					public void onLoadFailed(View container, String uri,
							Drawable drawable) {

					}
				});
	}

	/**
	 * Views of one inflated row; classify fields stay null in layouts with fewer labels.
	 */
	static class ViewHolder {
		private ImageView iv;
		private TextView name_tv;
		private TextView address_tv;
		private TextView classify_tv01;
		private TextView classify_tv02;
		private TextView classify_tv03;
		private ImageView renzheng_iv;

	}

}
