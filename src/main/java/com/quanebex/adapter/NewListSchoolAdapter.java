/*
 * Feeds a ListView of schools and picks one of four row layouts for each school from how many
 * pieces Const.sqlitStr splits its label string into, so a row has as many label slots as the
 * labels it shows, up to three. getItemViewType decides the layout. getView inflates that layout
 * once per recycled row and keeps its child views in a holder stored as the view's tag. It then
 * binds the name, the activity tag, a rating rounded to half stars, the labels and an icon loaded
 * through BitmapUtils. The school list is held by reference, and onRefresh replaces it and asks
 * the list to redraw.
 */
package com.quanebex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quanebex.R;
import com.quanebex.bean.School;
import com.quanebex.utils.Const;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class NewListSchoolAdapter extends BaseAdapter {

    // -------------------------------成员变量--------------------------------------
    private List<School> lists;
    private LayoutInflater inflater;
    private BitmapUtils bitmapUtils;
    /**
     * Row layout ids returned by getItemViewType; ListView sorts its recycled views by these
     * values, so they must stay between 0 and getViewTypeCount() minus one.
     */
    private final static int TYPE_ONE         = 0;
    private final static int TYPE_TWO         = 1;
    private final static int TYPE_THREE       = 2;
    private final static int TYPE_FOUR        = 3;

    /**
     * A null list becomes an empty one, so getCount returns 0 instead of failing; a non-null list
     * is kept by reference, so the caller's later changes appear after the next redraw. The
     * loading drawable fills each icon view until its image arrives.
     */
    public NewListSchoolAdapter(Context con, List<School> list) {
        this.inflater = LayoutInflater.from(con);
        if (list != null) {
            this.lists = list;
        } else {
            this.lists = new ArrayList<School>();
        }
        this.bitmapUtils    = new BitmapUtils(con);
        bitmapUtils.configDefaultLoadingImage(R.drawable.look_class_list_item_bg);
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

    @Override
    public int getItemViewType(int position) {
        String label = lists.get(position).getLabels();
        int result;
        // An empty label string means a row with no label slots.
        if ("".equals(label)) {
            result = TYPE_ONE;
        } else {
            String[] arrs = Const.sqlitStr(label);
            int len = arrs.length;
            // Otherwise the piece count is the type: 1 piece gives TYPE_TWO, 2 give TYPE_THREE,
            // and 3 or more are clamped to TYPE_FOUR, which shows only the first three; 0 pieces
            // give TYPE_ONE.
            result = (len > 3) ? TYPE_FOUR : len;
        }
        return result;
    }

    @Override
    public int getViewTypeCount() {
        // Five is above the largest type value returned, 3, which the count must exceed.
        return 5;
    }
    
    /**
     * 刷新操作
     * @param list
     */
    public void onRefresh(List<School> list) {
        // Unlike the constructor, this stores a null argument as is, and getCount would then fail
        // on size(), so callers must pass a list.
        this.lists = list;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type is computed first because ListView only hands back a convertView that was
        // inflated for the same type, so the holder taken from its tag matches this layout.
        int type = getItemViewType(position);
        NewListSchoolViewHolder holder;
        if (convertView == null) {
            holder = new NewListSchoolViewHolder();
            // Each case fills only the views its layout has: labelOne stays null for TYPE_ONE,
            // labelTwo for TYPE_ONE and TYPE_TWO, and labelThree for every type but TYPE_FOUR, so
            // the label binding below must switch on the same type.
            switch (type) {
                case TYPE_ONE:
                    convertView = inflater.inflate(R.layout.new_school_list_item, null);
                    holder.nameText              = (TextView) convertView.findViewById(R.id.new_school_list_item_name);//学校名字
                    holder.activityText      = (TextView) convertView.findViewById(R.id.new_school_list_item_huo);//活动标签
                    holder.ratingBar                = (RatingBar) convertView.findViewById(R.id.new_shcool_list_item_ratingbar);//星级
                    holder.ratingNumText    = (TextView) convertView.findViewById(R.id.new_school_list_item_ratingbar_num);//分数
                    holder.iconView            = (ImageView) convertView.findViewById(R.id.new_school_list_item_icon_iv);//图标
                    break;
                case TYPE_TWO:
                    convertView = inflater.inflate(R.layout.new_school_list_item01, null);
                    holder.nameText              = (TextView) convertView.findViewById(R.id.new_school_list_item_name01);//学校名字
                    holder.activityText      = (TextView) convertView.findViewById(R.id.new_school_list_item_huo01);//活动标签
                    holder.ratingBar                = (RatingBar) convertView.findViewById(R.id.new_shcool_list_item_ratingbar01);//星级
                    holder.ratingNumText    = (TextView) convertView.findViewById(R.id.new_school_list_item_ratingbar_num01);//分数
                    holder.labelOne             = (TextView) convertView.findViewById(R.id.new_school_list_label01);//标签1
                    holder.iconView            = (ImageView) convertView.findViewById(R.id.new_school_list_item_icon_iv01);//图标
                    break;
                case TYPE_THREE:
                    convertView = inflater.inflate(R.layout.new_school_list_item02, null);
                    holder.nameText              = (TextView) convertView.findViewById(R.id.new_school_list_item_name02);//学校名字
                    holder.activityText      = (TextView) convertView.findViewById(R.id.new_school_list_item_huo02);//活动标签
                    holder.ratingBar                = (RatingBar) convertView.findViewById(R.id.new_shcool_list_item_ratingbar02);//星级
                    holder.ratingNumText    = (TextView) convertView.findViewById(R.id.new_school_list_item_ratingbar_num02);//分数
                    holder.labelOne             = (TextView) convertView.findViewById(R.id.new_school_list_label_one02);//标签1
                    holder.labelTwo             = (TextView) convertView.findViewById(R.id.new_school_list_label_two02);//标签2
                    holder.iconView            = (ImageView) convertView.findViewById(R.id.new_school_list_item_icon_iv02);//图标
                    break;
                case TYPE_FOUR:
                    convertView = inflater.inflate(R.layout.new_school_list_item03, null);
                    holder.nameText              = (TextView) convertView.findViewById(R.id.new_school_list_item_name03);//学校名字
                    holder.activityText      = (TextView) convertView.findViewById(R.id.new_school_list_item_huo03);//活动标签
                    holder.ratingBar                = (RatingBar) convertView.findViewById(R.id.new_shcool_list_item_ratingbar03);//星级
                    holder.ratingNumText    = (TextView) convertView.findViewById(R.id.new_school_list_item_ratingbar_num03);//分数
                    holder.labelOne             = (TextView) convertView.findViewById(R.id.new_school_list_label_one03);//标签1
                    holder.labelTwo             = (TextView) convertView.findViewById(R.id.new_school_list_label_two03);//标签2
                    holder.labelThree    = (TextView) convertView.findViewById(R.id.new_school_list_label_three03);//标签3
                    holder.iconView        = (ImageView) convertView.findViewById(R.id.new_school_list_item_icon_iv03);//图标
                    break;
                default:
                    break;
            }
            // Storing the holder lets later calls for a recycled row skip the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (NewListSchoolViewHolder) convertView.getTag();
        }
        School school = lists.get(position);
        // Despite its name, this holds the school's whole label string, not its first label.
        String labelOne = school.getLabels();
        holder.nameText.setText(school.getName());
        holder.activityText.setText(school.getActivityLabel());
        holder.activityText.setBackgroundResource(school.getActivityLabelBackground());
        String numStr = school.getScore();
        // The literal text "null" is treated like an empty score; both show 3.5 stars and "3.5分".
        if ("".equals(numStr) || "null".equals(numStr)) {
            holder.ratingBar.setRating(3.5f);
            holder.ratingNumText.setText("3.5分");
        } else {
            // Float.valueOf throws NumberFormatException for non-numeric text. A score between 0
            // and 4 shows 3.5 stars but its own value, e.g. 3.2 gives "3.2分"; exactly 4 gives 4
            // stars and "4.0分", since a float prints with one decimal; 4.7 gives 4.5 stars;
            // exactly 5 gives 5 stars. A score of 0 or less, or above 5, sets neither widget, so a
            // reused row keeps its earlier rating.
            float num = Float.valueOf(numStr);
            if ((0f < num) && (num < 4f)) {
                holder.ratingBar.setRating(3.5f);
                holder.ratingNumText.setText(num + "分");
            } else if (4f == num) {
                holder.ratingBar.setRating(4f);
                holder.ratingNumText.setText(num + "分");
            } else if ((4f < num) && (num < 5f)) {
                holder.ratingBar.setRating(4.5f);
                holder.ratingNumText.setText(num + "分");
            } else if (num == 5f) {
                holder.ratingBar.setRating(5f);
                holder.ratingNumText.setText(num + "分");
            }
        }
        // The type came from the same string, so labelArrs has at least as many entries as each
        // case reads: one for TYPE_TWO, two for TYPE_THREE, three for TYPE_FOUR.
        if (!"".equals(labelOne)) {
            String[] labelArrs = Const.sqlitStr(labelOne);
            switch (type) {
                case TYPE_ONE:
                    break;
                case TYPE_TWO:
                    holder.labelOne.setText(labelArrs[0]);
                    break;
                case TYPE_THREE:
                    holder.labelOne.setText(labelArrs[0]);
                    holder.labelTwo.setText(labelArrs[1]);
                    break;
                case TYPE_FOUR:
                    holder.labelOne.setText(labelArrs[0]);
                    holder.labelTwo.setText(labelArrs[1]);
                    holder.labelThree.setText(labelArrs[2]);
                    break;
                default:
                    break;
            }
        }
        String imgUrl = school.getIconUrl();
        // The icon is requested on every bind, so a recycled row's ImageView is pointed at the new
        // school's image.
        initListIcon(imgUrl, holder.iconView);
        return convertView;
    }

    /**
     * 根据图片地址初始化列表图标
     * @param imgUrl
     * @param view
     */
    private void initListIcon(String imgUrl, ImageView view) {
        // The stored icon path is appended to a fixed server prefix, so it is expected to be
        // relative; SchoolIconCallback gets this adapter and the target view.
        String url = "http://www.school-app.example/" + imgUrl;
        bitmapUtils.display(view, url, new SchoolIconCallback(this, view));
    }
    
    /**
     * Caches one row's child views; which fields are filled depends on the row type.
     */
    private class NewListSchoolViewHolder {
        TextView nameText;
        TextView activityText;
        RatingBar ratingBar;
        TextView ratingNumText;
        TextView extraText;
        ImageView iconView;
        TextView labelOne;
        TextView labelTwo;
        TextView labelThree;
    }

}
