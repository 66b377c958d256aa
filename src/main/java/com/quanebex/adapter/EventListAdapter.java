/*
 * Binds a list of Event objects to rows from event_list_item, each showing a name, address, price,
 * day label, remote picture, round head icon and a like control. The constructor prepares state
 * that getView reuses for every row: a placeholder bitmap scaled to the screen width, the image
 * loader and the first stored User. Pressing a row's like area runs MyOnClick, which animates the
 * heart, shows a +1 count and sends a like request through XUtilsTools. That request reports back
 * to the OnVisitListener methods at the end, which do nothing. refresh replaces the whole list and
 * redraws it.
 */
package com.quanebex.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanebex.R;
import com.quanebex.bean.Event;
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

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EventListAdapter extends BaseAdapter implements OnVisitListener {

	private LayoutInflater inflater;
	private List<Event> events;
	/**
	 * Placeholder picture decoded once from event_loading_bg; it is set on every row before the
	 * remote picture loads, and it is also the loader's default loading image.
	 */
	private Bitmap bitmap;
	private Context mContext;
	/**
	 * Shared by every row's picture view; its height is set only when the placeholder needs
	 * scaling, otherwise it stays WRAP_CONTENT.
	 */
	private RelativeLayout.LayoutParams iv_lp;
	/**
	 * Stays null when the placeholder already matches the screen width.
	 */
	private Matrix mx;
	private BitmapUtils bitmapUtils;
	/**
	 * First User row in the local database, or null if there is none or the query failed; it
	 * decides which id and name a like request carries.
	 */
	private User user;
	private XUtilsTools xUtilsTools;

	/**
	 * A null list becomes an empty one, so getCount and getView never see null.
	 */
	public EventListAdapter(Context context, List<Event> event, int mScreenWidth) {
		super();
		inflater = LayoutInflater.from(context);
		mContext = context;
		if (event != null) {
			events = event;
		} else {
			events = new ArrayList<Event>();
		}
		// The stream is closed straight after decoding; a failing close is only logged.
		InputStream is = mContext.getResources().openRawResource(
				R.drawable.event_loading_bg);
		bitmap = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		iv_lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		if (bitmap.getWidth() != mScreenWidth) {
			// The ratio is kept as an integer count of ten-thousandths: a 1080-pixel screen and a
			// 720-pixel placeholder give 1080*10000/720 = 15000, so the matrix scales by 1.5.
			float scale = mScreenWidth * 10000 / bitmap.getWidth();
			mx = new Matrix();
			mx.postScale(scale / 10000, scale / 10000);
			// Row height follows the same ratio: a 400-pixel-high placeholder gives
			// 400*15000/10000 = 600.
			iv_lp.height = bitmap.getHeight() * (int) scale / 10000;
		}
		bitmapUtils = new BitmapUtils(context);
		bitmapUtils.configDefaultLoadingImage(bitmap);
		
		// Responses to like requests come back to this adapter's OnVisitListener methods.
		xUtilsTools = new XUtilsTools(context);
		xUtilsTools.setListener(this);
		// 第一次查找到的User
		try {
			user = DbUtils.create(context).findFirst(Selector.from(User.class));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The newer screens' events (EventBean) show in the same rows, each copied into an Event: the name
	 * line shows the event's name, and the price goes back to the server's number ("免费" is "0").
	 */
	public EventListAdapter(Context context, List<EventBean> beans, int mScreenWidth, int screenHeight, float density) {
		this(context, toEvents(beans), mScreenWidth);
	}

	// Collection rather than List: refresh(List<EventBean>) would clash with refresh(List<Event>).
	public void refresh(Collection<EventBean> beans) {
		refresh(toEvents(beans));
	}

	/**
	 * Copies only id, name, address, picture, face, price, like count, like state and like icon;
	 * the day fields are not set. A price such as "￥35" loses its first character and becomes
	 * "35".
	 */
	private static List<Event> toEvents(Collection<EventBean> beans) {
		List<Event> list = new ArrayList<Event>();
		for (EventBean bean : beans) {
			Event event = new Event();
			event.setId(bean.getId());
			event.setSchool_name(bean.getName());
			event.setAddress(bean.getAddress());
			event.setUrl(bean.getPicture());
			event.setHead_url(bean.getFace());
			event.setMoney("免费".equals(bean.getPrice()) ? "0" : bean.getPrice().substring(1));
			event.setLike_num(bean.getLikes());
			event.setIs_like(bean.getIsLike());
			event.setLike_resID(bean.getLikeIcon());
			list.add(event);
		}
		return list;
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

	/**
	 * Keeps the caller's list itself, so later changes to that list show after the next
	 * notifyDataSetChanged.
	 */
	public void refresh(List<Event> lists) {
		if (lists != null) {
			events = lists;
		} else {
			events = new ArrayList<Event>();
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Inflating once per recycled row and caching the child views in a ViewHolder tag keeps
		// findViewById out of later binds.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.event_list_item, null);
			holder = new ViewHolder();
			holder.iv = (ImageView) convertView
					.findViewById(R.id.event_list_item_iv);
			holder.name_tv = (TextView) convertView
					.findViewById(R.id.event_list_item_name);
			holder.address_tv = (TextView) convertView
					.findViewById(R.id.event_list_item_address);
			holder.time_tv = (TextView) convertView
					.findViewById(R.id.event_list_item_time);
			holder.head_iv = (ImageView) convertView
					.findViewById(R.id.event_list_item_icon);
			holder.money_tv = (TextView) convertView
					.findViewById(R.id.event_list_item_money);
			holder.aixin_iv = (ImageView) convertView
					.findViewById(R.id.event_list_item_aixin);
			holder.aixin_rl = (RelativeLayout) convertView
					.findViewById(R.id.event_list_item_state);
			holder.aixin_tv = (TextView) convertView
					.findViewById(R.id.event_list_item_aixin_tv);
			holder.zan_tv = (TextView) convertView
					.findViewById(R.id.event_list_item_zan_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Event event = events.get(position);
		holder.name_tv.setText(event.getSchool_name());
		holder.address_tv.setText(event.getAddress());
		// Every bind resets the picture to the scaled placeholder, so a recycled row does not keep
		// the previous event's image while the new one loads.
		holder.iv.setImageMatrix(mx);
		holder.iv.setLayoutParams(iv_lp);
		holder.iv.setImageBitmap(bitmap);
		// Money "0" shows as free; any other value gets a yuan prefix, so "35" shows as "￥ 35".
		if ("0".equals(event.getMoney())) {
			holder.money_tv.setText("免费");
		} else {
			holder.money_tv.setText("￥ " + event.getMoney());
		}
		holder.aixin_iv.setImageResource(event.getLike_resID());
		holder.aixin_tv.setText(String.valueOf(event.getLike_num()));
		// The stored picture path is relative and is joined to the site root.
		bitmapUtils.display(holder.iv, "http://www.campus-events.example/"
				+ event.getUrl());
		final String head_url = event.getHead_url();
		if (head_url != null && !"".equals(head_url)) {
			initHeadIcon(head_url, holder.head_iv);
		}
		holder.time_tv.setText(event.getDay_num());
		holder.time_tv.setBackgroundResource(event.getDay_resID());

		// A new listener is attached on each bind, carrying this row's views, event and like
		// state, so its click counter starts at zero again whenever the row is rebound.
		holder.aixin_rl.setOnClickListener(new MyOnClick(holder.aixin_iv,
				holder.aixin_tv, event, holder.zan_tv, event.getIs_like()));

		return convertView;
	}

	/**
	 * Handles one row's like button; an already liked event (is_like 1) or a second click on the
	 * same listener only shows a toast.
	 */
	private class MyOnClick implements View.OnClickListener {

		private ImageView iv;
		private TextView tv, zan_tv;
		private Event event;
		private int click_num;
		private int is_like;

		public MyOnClick(ImageView iv, TextView tv, Event event,
				TextView zan_tv, int is_like) {
			super();
			this.iv = iv;
			this.tv = tv;
			this.event = event;
			this.zan_tv = zan_tv;
			this.is_like = is_like;
		}

		@Override
		public void onClick(View arg0) {
			if (is_like == 1) {
				Toast.makeText(mContext, "已经赞过一次", Toast.LENGTH_SHORT).show();
			} else {
				int num = event.getLike_num();
				int id = event.getId();
				if (click_num == 0) {
					initAnt(iv, R.drawable.aixin_pre);
					// The count shown is the event's stored like count plus one, e.g. 7 becomes
					// "8"; the Event object itself is not updated.
					tv.setText(String.valueOf(num + 1));
					ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
					// A uID of 0 is sent as a guest with the guest name; any other user sends its
					// own id and name. If user is null neither is sent.
					if (user != null && user.getuID() == 0) {
						pairs.add(new BasicNameValuePair("u_id", "0"));
						pairs.add(new BasicNameValuePair("user_name", user
								.getGuest_name()));
					} else if (user != null) {
						pairs.add(new BasicNameValuePair("u_id", String
								.valueOf(user.getuID())));
						pairs.add(new BasicNameValuePair("user_name", user
								.getName()));
					}
					try {
						// The path is relative to the base that XUtilsTools uses; a
						// NameNotFoundException from it is only logged.
						xUtilsTools.visitServerOnGet(
								"activity_like.php?ac_id=" + id, true, pairs);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					zan_tv.setVisibility(View.VISIBLE);
					Animation animation = AnimationUtils.loadAnimation(
							mContext, R.anim.zan_tv);
					zan_tv.startAnimation(animation);
					// The +1 label is hidden after one second through a Handler on the clicking
					// thread.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							zan_tv.setVisibility(View.GONE);
						}
					}, 1000L);
					click_num++;
				} else {
					Toast.makeText(mContext, "已经赞过一次", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	/**
	 * Once the head icon downloads, it is replaced by a circular copy from BitmapTools; on failure
	 * the view is left as it is.
	 */
	private void initHeadIcon(String url, final ImageView iv) {
		bitmapUtils.display(iv, "http://www.campus-events.example/" + url,
				new BitmapLoadCallBack<View>() {
					@Override
					public void onLoadCompleted(View container, String uri,
							Bitmap bitmap, BitmapDisplayConfig config,
							BitmapLoadFrom from) {
						iv.setImageBitmap(BitmapTools.getCircleBitmap(bitmap,
								32, 64));
					}

					@Override
					public void onLoadFailed(View container, String uri,
							Drawable drawable) {
					}
				});
	}

	/**
	 * Runs scale_in, then scale_out when the first ends, and swaps the image to resId only when
	 * the second ends.
	 */
	private void initAnt(final ImageView view, final int resId) {
		Animation ant1 = AnimationUtils.loadAnimation(mContext,
				R.anim.scale_in);
		final Animation ant2 = AnimationUtils.loadAnimation(mContext,
				R.anim.scale_out);
		view.startAnimation(ant1);
		ant1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				view.startAnimation(ant2);
			}
		});
		ant2.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				view.setImageResource(resId);
			}
		});
	}

	/**
	 * Child views of one inflated row, found once and kept in the row's tag.
	 */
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
		TextView zan_tv;
	}

	/**
	 * The like request's start, success and failure callbacks have empty bodies, so the outcome
	 * never changes the row.
	 */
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
