package com.quanebex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.quanebex.bean.User;
import com.quanebex.inter.OnVisitListener;
import com.quanebex.utils.XUtilsTools;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.ResponseInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Base activity for the screens that talk to the server. It owns one XUtilsTools client with
 * itself as listener, the local DbUtils handle and the screen metrics, all set in onCreate before
 * the subclass's own onCreate body runs. Subclasses override the visit and click callbacks they
 * need and call super.
 */
public class BaseNetActivity extends Activity implements View.OnClickListener, OnVisitListener {
	protected XUtilsTools xUtilsTools;
	protected DbUtils dbUtils;
	protected int mScreenWidth;// 屏幕宽度
	protected float density;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is set before the subclass body runs, so requests started from a subclass's
		// onCreate already report back here.
		xUtilsTools = new XUtilsTools(this);
		xUtilsTools.setListener(this);
		// 获得屏幕宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// This is in pixels. A 720-pixel-wide screen at density 2.0 is 720 / 2.0 = 360dp wide.
		mScreenWidth = dm.widthPixels;
		density = dm.density;
		// The default database name, as LoginDialog and BaseFragment use, so every screen reads
		// the same User table.
		dbUtils = DbUtils.create(this);
		dbUtils.configAllowTransaction(true);
		dbUtils.configDebug(true);
	}

	/**
	 * The user identity pairs always come first and the caller's pairs follow. A guest (uID 0)
	 * sends u_id "0" with the guest name, while a signed-in user sends their uID and name, as
	 * BaseFragment.visit2NetOnGet does.
	 */
	protected void baseGo2NetOnGet(String url_post, boolean mark, List<NameValuePair> pair) {
		// A guest's list is [u_id=0, user_name=<guest name>], then the caller's pairs in their
		// order. A null list sends only the two identity pairs.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		try {
			User user = dbUtils.findFirst(Selector.from(User.class));
			// uID 0 is the only guest value; any other id sends the account name instead of the
			// guest name.
			if (user.getuID() == 0) {
				pairs.add(new BasicNameValuePair("u_id", "0"));
				pairs.add(new BasicNameValuePair("user_name",
						user.getGuest_name()));
			} else {
				pairs.add(new BasicNameValuePair("u_id", String.valueOf(user
						.getuID())));
				pairs.add(new BasicNameValuePair("user_name",
						user.getName()));
			}
			if (pair != null) {
				for (int i = 0; i < pair.size(); i++) {
					pairs.add(pair.get(i));
				}
			}
			xUtilsTools.visitServerOnGet(url_post, mark, pairs);
		} catch (DbException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays scale_in, then scale_out; when scale_out ends the icon is switched to resId and
	 * antEnd(type) is called.
	 */
	protected void initAnt(final ImageView view, final int resId, final int type) {
		// ant2 starts only when ant1 ends, and the icon changes only when ant2 ends. The new resId
		// therefore appears after both animations have played.
		Animation ant1 = AnimationUtils.loadAnimation(this, R.anim.scale_in);
		final Animation ant2 = AnimationUtils.loadAnimation(this, R.anim.scale_out);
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
				// antEnd runs after the icon swap, so an override already sees the new icon.
				antEnd(type);
			}
		});
		view.startAnimation(ant1);
	}

	/**
	 * Called when the initAnt animation ends. type 0 = add collection, 1 = delete collection,
	 * 2 = like.
	 */
	protected void antEnd(int type) {
	}

	/**
	 * Shares the text through Android's share chooser. type 1 = school, 2 = event; the image is
	 * not sent.
	 */
	protected void initShare(String content, String title, Bitmap image, int type) {
		// title is used both as the subject and as the chooser heading.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		startActivity(Intent.createChooser(intent, title));
	}

	@Override
	public void onClick(View v) {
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
