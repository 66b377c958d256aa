package com.quanebex.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanebex.R;
import com.quanebex.bean.EventBean;
import com.quanebex.bean.User;
import com.quanebex.inter.OnVisitListener;
import com.quanebex.utils.BitmapTools;
import com.quanebex.utils.XUtilsTools;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.ResponseInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 新版活动列表（EventBean）的适配器，使用event_list_item：活动图片按屏幕宽度缩放，显示活动名、地址、
 * 已格式化的价格、机构头像和点赞数；点赞发送activity_like.php，每个活动只能赞一次。
 */
public class EventBeanListAdapter extends BaseAdapter implements OnVisitListener {

	private LayoutInflater inflater;
	private List<EventBean> events;
	private Bitmap bitmap;
	private Context mContext;
	private RelativeLayout.LayoutParams iv_lp;
	private Matrix mx;
	private BitmapUtils bitmapUtils;
	private XUtilsTools xUtilsTools;
	private User user;

	public EventBeanListAdapter(Context context, List<EventBean> list, int screenWidth, int screenHeight, float density) {
		inflater = LayoutInflater.from(context);
		mContext = context;
		if (list != null) {
			events = list;
		} else {
			events = new ArrayList<EventBean>();
		}
		// The placeholder is scaled to the screen width; the row image keeps that size.
		bitmap = BitmapFactory.decodeStream(mContext.getResources().openRawResource(R.drawable.event_loading_bg));
		iv_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		if (bitmap.getWidth() != screenWidth) {
			float scale = (float) screenWidth / bitmap.getWidth();
			mx = new Matrix();
			mx.postScale(scale, scale);
			iv_lp.height = (int) (bitmap.getHeight() * scale);
		}
		bitmapUtils = new BitmapUtils(context);
		bitmapUtils.configDefaultLoadingImage(bitmap);
		xUtilsTools = new XUtilsTools(context);
		xUtilsTools.setListener(this);
		try {
			user = DbUtils.create(context).findFirst(Selector.from(User.class));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public Object getItem(int position) {
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void refresh(List<EventBean> list) {
		if (list != null) {
			events = list;
		} else {
			events = new ArrayList<EventBean>();
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.event_list_item, null);
			holder = new ViewHolder();
			holder.iv = (ImageView) convertView.findViewById(R.id.event_list_item_iv);
			holder.name_tv = (TextView) convertView.findViewById(R.id.event_list_item_name);
			holder.address_tv = (TextView) convertView.findViewById(R.id.event_list_item_address);
			holder.time_tv = (TextView) convertView.findViewById(R.id.event_list_item_time);
			holder.head_iv = (ImageView) convertView.findViewById(R.id.event_list_item_icon);
			holder.money_tv = (TextView) convertView.findViewById(R.id.event_list_item_money);
			holder.aixin_iv = (ImageView) convertView.findViewById(R.id.event_list_item_aixin);
			holder.aixin_rl = (RelativeLayout) convertView.findViewById(R.id.event_list_item_state);
			holder.aixin_tv = (TextView) convertView.findViewById(R.id.event_list_item_aixin_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final EventBean event = events.get(position);
		holder.name_tv.setText(event.getName());
		holder.address_tv.setText(event.getAddress());
		// EventBean has no day count, so the day badge is not shown.
		holder.time_tv.setVisibility(View.GONE);
		holder.money_tv.setText(event.getPrice());
		holder.iv.setImageMatrix(mx);
		holder.iv.setLayoutParams(iv_lp);
		holder.iv.setImageBitmap(bitmap);
		bitmapUtils.display(holder.iv, "http://www.eventhub.example/" + event.getPicture());
		final ImageView head_iv = holder.head_iv;
		String face = event.getFace();
		if (face != null && !"".equals(face)) {
			bitmapUtils.display(head_iv, "http://www.eventhub.example/" + face, new BitmapLoadCallBack<View>() {
				@Override
				public void onLoadCompleted(View container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
						BitmapLoadFrom from) {
					head_iv.setImageBitmap(BitmapTools.getCircleBitmap(bitmap, 32, 64));
				}

				@Override
				public void onLoadFailed(View container, String uri, Drawable drawable) {
				}
			});
		}
		holder.aixin_iv.setImageResource(event.getLikeIcon());
		holder.aixin_tv.setText(String.valueOf(event.getLikes()));
		final ImageView aixin_iv = holder.aixin_iv;
		final TextView aixin_tv = holder.aixin_tv;
		holder.aixin_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (event.getIsLike() == 1) {
					Toast.makeText(mContext, "已经赞过一次", Toast.LENGTH_SHORT).show();
				} else {
					like(event);
					aixin_iv.setImageResource(event.getLikeIcon());
					aixin_iv.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.scale_in));
					aixin_tv.setText(String.valueOf(event.getLikes()));
				}
			}
		});
		return convertView;
	}

	/**
	 * The like is counted on the bean at once, so a rebound row keeps it.
	 */
	private void like(EventBean event) {
		event.setIsLike(1);
		event.setLikes(event.getLikes() + 1);
		event.setLikeIcon(R.drawable.aixin_pre);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (user == null || user.getuID() == 0) {
			pairs.add(new BasicNameValuePair("u_id", "0"));
			pairs.add(new BasicNameValuePair("user_name", user == null ? null : user.getGuest_name()));
		} else {
			pairs.add(new BasicNameValuePair("u_id", String.valueOf(user.getuID())));
			pairs.add(new BasicNameValuePair("user_name", user.getName()));
		}
		try {
			xUtilsTools.visitServerOnGet("activity_like.php?ac_id=" + event.getId(), true, pairs);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	static class ViewHolder {
		ImageView iv;
		TextView name_tv;
		TextView address_tv;
		TextView time_tv;
		ImageView head_iv;
		TextView money_tv;
		ImageView aixin_iv;
		RelativeLayout aixin_rl;
		TextView aixin_tv;
	}

	@Override
	public void onVisitSuccess(String url_post, ResponseInfo<String> info) {
	}

	@Override
	public void onVisitFailure(String url_post, String msg) {
	}

	@Override
	public void onVisitStart(String url_post) {
	}
}
