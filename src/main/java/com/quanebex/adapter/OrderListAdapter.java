/*
 * Binds orders to a single row layout and shows either a star rating or an intro text, depending
 * on the mode passed at construction. Each row also shows the name, a booking date converted from
 * a timestamp in seconds, and an icon loaded through BitmapUtils. The mode is fixed for the
 * adapter's lifetime, so every row takes the same branch in getView. refresh swaps in a new list
 * and redraws.
 */
package com.quanebex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quanebex.R;
import com.quanebex.bean.Order;
import com.lidroid.xutils.BitmapUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderListAdapter extends BaseAdapter{

    // -------------------------------成员变量--------------------------------------
    private List<Order> beans;
    private LayoutInflater inflater;
    private int type;
    private BitmapUtils bitmapUtils;
    /**
     * getView only tests for EVENT_TYPE, so any other value, SCHOOL_TYPE included, takes the
     * rating branch.
     */
    public final static int SCHOOL_TYPE = 20;
    public final static int EVENT_TYPE    = 30;

    /**
     * A null list becomes an empty one so getCount returns 0; otherwise the caller's list is used
     * directly.
     */
    public OrderListAdapter(Context con, List<Order> list, int type) {
        this.inflater = LayoutInflater.from(con);
        if(list != null) {
            this.beans = list;
        } else {
            this.beans = new ArrayList<Order>();
        }
        this.type = type;
        this.bitmapUtils = new BitmapUtils(con);
        bitmapUtils.configDefaultLoadingImage(R.drawable.look_class_list_item_bg);
    }

    @Override
    public int getCount() {
        return beans.size();
    }

    @Override
    public Object getItem(int position) {
        return beans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // -------------------------------接口--------------------------------------
    
    /**
     * 用于刷新列表数据
     * @param list
     */
    public void refresh(List<Order> list) {
        // Unlike the constructor, a null list is stored as is, and getCount would then fail on
        // size().
        this.beans = list;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderListViewHolder holder;
        // Views are looked up once per inflated row and kept in the tag holder, so recycled rows
        // skip findViewById.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.order_list_item, null);
            holder = new OrderListViewHolder();
            holder.iconView        = (ImageView) convertView.findViewById(R.id.order_list_item_icon_iv);
            holder.nameText          = (TextView) convertView.findViewById(R.id.order_list_item_name);
            holder.ratingNumText    = (TextView) convertView.findViewById(R.id.order_list_item_ratingbar_num);
            holder.ratingLayout   = (LinearLayout) convertView.findViewById(R.id.order_list_item_ratingbar_ll);
            holder.introText       = (TextView) convertView.findViewById(R.id.order_list_item_intro_tv);
            holder.timeText         = (TextView) convertView.findViewById(R.id.order_list_item_time_tv);
            holder.ratingBar         = (RatingBar) convertView.findViewById(R.id.order_list_item_ratingbar);
            convertView.setTag(holder);
        } else {
            holder = (OrderListViewHolder) convertView.getTag();
        }
        Order bean = beans.get(position);
        if (type == EVENT_TYPE) {
            holder.ratingLayout.setVisibility(View.GONE);
            holder.introText.setVisibility(View.VISIBLE);
            holder.introText.setText(bean.getIntro());
        } else {
            String ratingStr = bean.getScore();
            // The score must be numeric text, or Float.valueOf throws. 3.2 shows 3.5 stars and the
            // text "3.5分"; 4 or 5 show as they are, printed as "4.0分"; 4.7 shows 4.5 stars with
            // "4.7分". A score at or below 0, or above 5, leaves both views unchanged.
            float num = Float.valueOf(ratingStr);
            if ((0f < num) && (num < 4f)) {
                holder.ratingBar.setRating(3.5f);
                holder.ratingNumText.setText("3.5分");
            }else if ((num == 4f) || (num == 5f)) {
                holder.ratingBar.setRating(num);
                holder.ratingNumText.setText(num + "分");
            }  else if ((4f < num) && (num < 5f)) {
                holder.ratingBar.setRating(4.5f);
                holder.ratingNumText.setText(num + "分");
            }
        }
        holder.nameText.setText(bean.getName());
        // The time is seconds since the epoch and must be digits only, or Long.valueOf throws. It
        // is multiplied by 1000 for Date: 86400 becomes 86400000 ms, formatted in the device time
        // zone, e.g. as 1970-01-02 in UTC.
        long timeValue = Long.valueOf(bean.getTime());
        SimpleDateFormat formaat = new SimpleDateFormat("yyyy-MM-dd");
        Date resultDate = new Date(timeValue * 1000);
        holder.timeText.setText("预约时间：" + formaat.format(resultDate));
        String imgUrl = bean.getIconUrl();
        initIcon(holder.iconView, imgUrl);
        return convertView;
    }
    
    /**
     * 初始化图标
     * @param iconView
     * @param imgUrl
     */
    private void initIcon(ImageView iconView, String imgUrl) {
        // The icon path is appended to a fixed server prefix; OrderIconCallback gets this adapter
        // and the target view.
        String url = "http://www.school-app.example/" + imgUrl;
        bitmapUtils.display(iconView, url, new OrderIconCallback(this, iconView));
    }

    private class OrderListViewHolder {
        private ImageView iconView;
        private TextView nameText;
        private TextView ratingNumText;
        private RatingBar ratingBar;
        private LinearLayout ratingLayout;
        private TextView extraText;
        private TextView timeText;
        private TextView introText;
    }

}
