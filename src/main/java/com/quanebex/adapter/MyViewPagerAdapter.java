/*
 * Builds an endlessly looping banner on a MyViewPager from a list of ViewPagerBean images, plus a
 * row of dot indicators in a given LinearLayout. The constructor decodes a default banner bitmap,
 * scales it to the screen width, sizes the pager to the scaled height, then calls initViews, which
 * makes the dots and installs the inner PagerAdapter and the page listener. Pager positions run up
 * to Integer.MAX_VALUE and map to images by position modulo the image count. With more than three
 * images one ImageView per image is built up front and reused; with fewer, each page gets a new
 * view.
 */
package com.quanebex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quanebex.R;
import com.quanebex.bean.ViewPagerBean;
import com.quanebex.view.MyViewPager;
import com.lidroid.xutils.BitmapUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MyViewPagerAdapter {

	private Context mContext;
	private List<ViewPagerBean> beans;
	private List<View> bean_views;
	private MyViewPager viewPager;

	private LinearLayout pager_ll;
	private ImageView[] imageViews;
	private BitmapUtils bitmapUtils;
	/**
	 * A value of 0 selects the main_banner drawable as the default image.
	 */
	private int image_resid = 0;
	private Bitmap bitmap;
	private ViewGroup.LayoutParams iv_params;
	/**
	 * Lets only the first instantiateItem load a prebuilt view's image; after that, onPageSelected
	 * does the loading.
	 */
	private boolean isFirst = true;
	/**
	 * Stays null when the default bitmap already matches the screen width, and then the image
	 * views get no scaling.
	 */
	private Matrix mx;
	private int mScreenWidth ;

	public MyViewPagerAdapter(Context mContext, List<ViewPagerBean> beans,
			MyViewPager viewPager, LinearLayout ll,int image_resid,int mScreenWidth) {
		this.mContext = mContext;
		this.pager_ll = ll;
		// A null list leaves beans null, and initViews then sets up no adapter and no dots.
		if (beans != null)
			this.beans = beans;
		this.viewPager = viewPager;
		this.image_resid = image_resid;
		this.mScreenWidth = mScreenWidth;
		bitmapUtils = new BitmapUtils(mContext);

		//适配屏幕，修改默认图片宽高为屏幕的宽和相应比例的高
		InputStream is;
		if(image_resid == 0)
			is = mContext.getResources().openRawResource(R.drawable.main_banner);
		else
			is = mContext.getResources().openRawResource(image_resid);
		bitmap = BitmapFactory.decodeStream(is);
		try {
			// The stream is closed right after decoding, and a close failure is only logged
			// because the bitmap is already decoded.
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		int height = bitmap.getHeight() ;
		iv_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		if(bitmap.getWidth() != mScreenWidth){//如果图片宽度与屏幕宽度不等，则调整宽高
			// A fixed-point ratio in ten-thousandths, computed in int arithmetic: a 1080 px screen
			// and a 720 px bitmap give 10800000 / 720 = 15000, a 1.5 scale, and a 300 px tall
			// bitmap then becomes 15000 * 300 / 10000 = 450 px high.
			float scale = mScreenWidth * 10000 / bitmap.getWidth();
			mx = new Matrix();
			mx.postScale(scale/10000, scale/10000);
			height = ((int)scale) * bitmap.getHeight()/10000;
			iv_params.height = height ;
		}
		bitmapUtils.configDefaultLoadingImage(bitmap);
		// The pager takes the scaled height, or the bitmap's own height when no scaling was
		// needed, so it matches the image views.
		ViewGroup.LayoutParams vp_params = viewPager.getLayoutParams();
		vp_params.height = height;
		viewPager.setLayoutParams(vp_params);
		
		initViews();
	}

	/**
	 * 初始化数据
	 */
	private void initViews() {
		if (beans != null && beans.size() > 0) {
			// 图片集数量大于3时，预先生成图片视图
			if (beans.size() > 3) {
				// Prebuilt views start with the default bitmap, and each gets its real image once
				// its page is selected.
				bean_views = new ArrayList<View>();// 存放图片集
				for (int i = 0; i < beans.size(); i++) {
					ImageView iv = new ImageView(mContext);
					iv.setScaleType(ImageView.ScaleType.MATRIX);
					iv.setLayoutParams(iv_params);
					iv.setImageMatrix(mx);//调整为屏幕宽度
					iv.setImageBitmap(bitmap);// 设置图片等待时候的默认效果
					bean_views.add(iv);
				}
			}
			// 添加轮播图片下方小圆点
			imageViews = new ImageView[beans.size()];// 记录轮播图片有多少，
														// 生成相应数量的小圆点
			for (int i = 0; i < imageViews.length; i++) {
				ImageView iv = new ImageView(mContext);
				// The dots are 10 by 10 pixels with a 10 pixel gap; the first starts highlighted
				// with banner_circle, and onPageSelected moves the highlight later.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						10, 10);
				lp.leftMargin = 10;
				iv.setLayoutParams(lp);
				imageViews[i] = iv;
				if (i == 0) {// 第一个为选中效果，
					iv.setBackgroundResource(R.drawable.banner_circle);
				} else {
					iv.setBackgroundResource(R.drawable.banner_circle_sel);
				}
				pager_ll.addView(iv);
			}
			// With four images the start item is 400, and 400 % 4 = 0 keeps the first image in
			// step with the highlighted first dot.
			viewPager.setAdapter(new ViewPagerAdapter());

			// 设置一个靠后的起始位置，让轮播可以直接向前滑动，默认为图片数的100倍
			if (beans.size() > 1)
				viewPager.setCurrentItem(100 * beans.size());
			initPagerSelect();

		}
	}

	/**
	 * pager页选中事件
	 */
	private void initPagerSelect() {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// Highlights the dot at position % count and resets all the others, so page 401
				// with four images lights dot 1.
				for (int i = 0; i < imageViews.length; i++) {
					if (arg0 % imageViews.length == i) {
						imageViews[i]
								.setBackgroundResource(R.drawable.banner_circle);
					} else {
						imageViews[i]
								.setBackgroundResource(R.drawable.banner_circle_sel);
					}
				}
				// 加载当前页的图片
				if (beans.size() > 3) {
					// Only prebuilt views need loading here; with three or fewer images each view
					// loads its image when it is instantiated.
					ViewPagerBean bean = beans.get(arg0 % beans.size());
					bitmapUtils.display(bean_views.get(arg0 % beans.size()),
							"http://www.tutorapp.example/" + bean.getLoad_url());
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	private class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			int num;
			// Reports Integer.MAX_VALUE so swiping can go far in either direction from the start
			// item, with each position mapped back to an image by modulo.
			if (bean_views == null || bean_views.size() != 1)
				num = Integer.MAX_VALUE;
			else
				num = bean_views.size();
			// 返回最大int数，实现循环滑动
			return num;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup view, int position, Object object) {

			// A pre-built view is removed so that it can be added again for a later position; a
			// view built for this position only goes with it.
			if (bean_views != null&& beans.size() > 3)
				view.removeView(bean_views.get(position % bean_views.size()));
			else
				view.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			Object obj = null;
			// With two images, positions p-1 and p+1 share an index, so a reused view could be
			// needed at two positions at once; fresh views avoid that.
			if (beans.size() < 4) {// 图片少于4张时每次新建图片视图
				ViewPagerBean bean = beans.get(position % beans.size());
				ImageView iv = new ImageView(mContext);
				iv.setScaleType(ImageView.ScaleType.MATRIX);
				iv.setLayoutParams(iv_params);
				iv.setImageMatrix(mx);//调整为屏幕宽度
				iv.setImageBitmap(bitmap);// 设置图片等待时候的默认效果
				bitmapUtils.display(iv, "http://www.tutorapp.example/" + bean.getLoad_url());
				view.addView(iv);
				obj = iv;
			} else {
				if (isFirst) {// 只在第一次时加载当前位置的图片
					ViewPagerBean bean = beans.get(position % beans.size());
					bitmapUtils.display(bean_views.get(position % beans.size()),
							"http://www.tutorapp.example/" + bean.getLoad_url());

					isFirst = false;
				}
				// Index 0 places the view behind any already in the container, and the same view
				// is returned as the page object so isViewFromObject matches it.
				view.addView(bean_views.get(position % bean_views.size()), 0);
				obj = bean_views.get(position % bean_views.size());
			}
			return obj;
		}
	}

}
