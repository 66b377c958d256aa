/*
 * Home screen: it reads start-up data from the launching intent (banner items, course, teacher and
 * event counts, new-item flags, update info) and offers an update dialog when an update URL is
 * present. It wires four entry tiles whose heights are set after the first layout pass. Two header
 * icons toggle the sliding menus, and the banner pager's auto-run is paused while a menu is open
 * or the activity is paused. A MapView is built only in code and serves as the location source, so
 * that the first location fix gets saved to shared preferences.
 */
package com.quanebex;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.quanebex.adapter.MyViewPagerAdapter;
import com.quanebex.bean.ViewPagerBean;
import com.quanebex.service.UpdateVersionService;
import com.quanebex.utils.Const;
import com.quanebex.view.MyScrollView;
import com.quanebex.view.MyViewPager;
import com.quanebex.view.SearchFragment;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class MainActivity extends BaseActivity implements View.OnClickListener,
		SlidingMenu.OnCloseListener, SlidingMenu.OnOpenedListener, AMapLocationListener,LocationSource
{

	/**
	 * Window in milliseconds; a second back press within 1000 ms of the previous one leaves the
	 * screen.
	 */
	private static final long DOUBLE_BACK_TIME = 1000;
	/**
	 * Starts at 0, so the first press always shows the hint, because the current time minus 0 is
	 * far above 1000.
	 */
	private long backPressed;

	private RelativeLayout class_rl;
	private RelativeLayout home_teacher_rl;
	private RelativeLayout event_rl;
	private RelativeLayout my_rl;
	private MyScrollView myScrollView;
	private MapView mapView;
	private LocationManagerProxy mAMapLocationManager;

	private RelativeLayout title_rl;

	private MyViewPager viewPager;
	private LinearLayout circle_ll;
	private ArrayList<ViewPagerBean> beans;

	private MyViewPagerAdapter myViewPagerAdapter;

	private ImageView search_iv;

	private ImageView set_iv;

	/**
	 * True while either sliding menu is shown or being opened; it is set on the opening tap and in
	 * onOpened, cleared only in onClose, and onResume checks it before restarting the banner.
	 */
	private boolean open_menu;

	@ViewInject(R.id.main_look_class_num)
	private TextView course_tv;

	@ViewInject(R.id.main_look_teacher_num)
	private TextView teacher_tv;

	@ViewInject(R.id.main_event_updata)
	private TextView event_tv;
	@ViewInject(R.id.main_my_new)
	private TextView my_tv;
	@ViewInject(R.id.main_my_new_ll)
	private LinearLayout my_tv_ll;
	private int screenHeight;
	private int title_height;
	private int viewpager_height;
	private int teacher_count;
	private int coures_count;
	private int event_count;
	/**
	 * Factor from dp to pixels, used for the dialog size; with density 3, 60 dp becomes 180 px.
	 */
	private float density;
	private int screenWidth;
	private boolean has_newEvent;
	private boolean has_newMsg;
	private SharedPreferences sp;
	private double longitude;
	private double latitude;
	/**
	 * When true together with an update URL, the update is forced (dialog type 2).
	 */
	private boolean updata;
	private String updata_url;
	private String new_version;
	private AlertDialog update_dialog;
	/**
	 * Guards onLocationChanged so that only the first non-null fix is stored.
	 */
	private boolean first_act = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Metrics are read before any view or dialog work because initDialog and the banner
		// adapter use the width and density.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;
		density = dm.density;

		setContentView(R.layout.main);
		ViewUtils.inject(this);
		sp = getSharedPreferences("quanebex_sp", MODE_PRIVATE);

		Intent intent = getIntent();
		// Absent extras fall back to 0, false or null; a null beans list means no banner adapter
		// is built.
		if (intent != null)
		{
			beans = intent.getParcelableArrayListExtra("viewpagerbeans");
			teacher_count = intent.getIntExtra("teacher_count", 0);
			coures_count = intent.getIntExtra("coures_count", 0);
			event_count = intent.getIntExtra("event_count", 0);
			has_newEvent = intent.getBooleanExtra("has_newEvent", false);
			has_newMsg = intent.getBooleanExtra("has_newMsg", false);
			updata = intent.getBooleanExtra("updata", false);
			updata_url = intent.getStringExtra("updata_url");
			new_version = intent.getStringExtra("updata_num");
		}

		// Created in code rather than taken from the layout; its lifecycle calls are forwarded by
		// hand in onPause, onResume, onDestroy and onSaveInstanceState.
		mapView = new MapView(this);
        mapView.onCreate(savedInstanceState);

		// Runs after the screen metrics are set, since the dialog size depends on them.
		checkVersion();//检查版本更新
		initMap();
		initViews();
	}

	// 检查版本升级 true为升级
	private void checkVersion()
	{
		// A dialog appears only when a URL exists; the updata flag alone shows nothing.
		if (updata_url != null)
		{
			int type = 1;// 1是普通加你更新 2是强制更新
			// 现在使用的版本
			String version;
			try
			{
				// If the package lookup fails, the trace is printed and no dialog is shown.
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				String msg = "当前版本是 V" + version + " 最新版本是 V" + new_version + "，建议立即更新使用。";
				if (updata)
				{
					msg = "当前版本是 V" + version + " 最新版本是 V" + new_version + "，请立即更新使用。";
					type = 2;
				}
				initDialog(msg, type);
			} catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}

		}
	}

	// 设置菜单的检查更新
	@Override
	protected void updateFound(boolean updata, String updata_url, String new_version)
	{
		this.updata = updata;
		this.updata_url = updata_url;
		this.new_version = new_version;
		checkVersion();
	}

	// 升级或者退出dialog
	private void initDialog(String msg, final int type)
	{
		RelativeLayout view = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.my_dialog, null);

		TextView title_tv = (TextView) view.findViewById(R.id.dialog_name_tv);
		TextView content_tv = (TextView) view.findViewById(R.id.dialog_context_tv);

		title_tv.setText("版本升级");
		content_tv.setText(msg);

		TextView cancel_tv = (TextView) view.findViewById(R.id.dialog_cancel_tv);
		// A forced update hides Cancel and, further down, turns off back-key cancelling, so the
		// only way out is Update, which also finishes this activity.
		if (type == 2)
		{
			cancel_tv.setVisibility(View.GONE);
		}
		cancel_tv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				update_dialog.dismiss();
			}
		});
		TextView sure_tv = (TextView) view.findViewById(R.id.dialog_sure_tv);
		sure_tv.setText("更新");
		sure_tv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				Intent intent = new Intent(MainActivity.this, UpdateVersionService.class);//开始更新
				// The download service reads the address under the "url" key.
				intent.putExtra("url", updata_url);
				startService(intent);
				Toast.makeText(MainActivity.this, "开始下载，请查看通知栏", Toast.LENGTH_SHORT).show();

				update_dialog.dismiss();

				if (type == 2)
				{
					finish();
				}
			}
		});
		update_dialog = new AlertDialog.Builder(this).create();
		update_dialog.show();
		// The content is set after show(), since AlertDialog installs its own layout when it is
		// first shown and would replace a view set earlier.
		update_dialog.setContentView(view);
		// Width is the screen width less 60 dp and height is 180 dp; on a 1080 px wide screen at
		// density 3, that gives 900 x 540 px.
		update_dialog.getWindow().setLayout((int) (screenWidth - 60 * density), (int) (180 * density));
		if (type == 2)
		{
			update_dialog.setCancelable(false);
		}

	}

	private void initMap()
	{
		AMap aMap = mapView.getMap();

		// With this activity as the source, the map calls activate, which starts the location
		// updates.
		aMap.setLocationSource(this);// 设置定位监听

		aMap.setMyLocationEnabled(true);// 设置为true表示启动显示定位蓝点

		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);// 设置定位的类型
	}

	// 获取状态栏高度
	private int getStatusBarHeight()
	{
		Rect frame = new Rect();
		// The top of the visible frame equals the status bar height once the window is laid out,
		// which is why it is read from inside a layout callback.
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.top;

	}

	private void initViews()
	{

		viewPager = (MyViewPager) findViewById(R.id.main_viewpager);
		class_rl = (RelativeLayout) findViewById(R.id.main_look_class_rl);
		class_rl.setOnClickListener(this);
		home_teacher_rl = (RelativeLayout) findViewById(R.id.main_look_teacher_rl);
		home_teacher_rl.setOnClickListener(this);

		event_rl = (RelativeLayout) findViewById(R.id.main_event_rl);
		event_rl.setOnClickListener(this);
		my_rl = (RelativeLayout) findViewById(R.id.main_my_rl);
		my_rl.setOnClickListener(this);

		circle_ll = (LinearLayout) findViewById(R.id.main_viewpager_circle_ll);

		myScrollView = (MyScrollView) findViewById(R.id.main_scrollView);
		myScrollView.setViewPager(viewPager);

		search_iv = (ImageView) findViewById(R.id.main_search);
		search_iv.setOnClickListener(this);
		set_iv = (ImageView) findViewById(R.id.main_set);
		set_iv.setOnClickListener(this);

		// configure the SlidingMenu
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		SearchFragment rightFrag = new SearchFragment();
		// The secondary menu holds the search layout, and its right_frame container is filled with
		// a SearchFragment.
		slidingMenu.setSecondaryMenu(R.layout.search);
		ft.replace(R.id.right_frame, rightFrag);
		ft.commit();
		slidingMenu.setOnCloseListener(this);
		slidingMenu.setOnOpenedListener(this);
		slidingMenu.setViewPager(viewPager);

		// 获取高度
		title_rl = (RelativeLayout) findViewById(R.id.main_title_rl);
		// The banner is clickable and gets an adapter only when at least one item arrived.
		if (beans != null && beans.size() > 0)
		{
			viewPager.setClick_enable(true);
			viewPager.setLists(beans);
			myViewPagerAdapter = new MyViewPagerAdapter(this, beans, viewPager, circle_ll, R.drawable.main_banner,
					screenWidth);
		}

		course_tv.setText("共" + coures_count + "个机构");
		teacher_tv.setText("共" + teacher_count + "位家教");
		// With a new event pending, the label keeps its layout text until EventActivity returns
		// EVENT_RESULTCODE.
		if (!has_newEvent)
		{
			event_tv.setText("共" + event_count + "个活动");
		}
		if (has_newMsg)
		{
			my_tv.setText("有新消息");
			my_tv_ll.setBackgroundResource(R.drawable.main_label_red);
		}

		changeBtnHeight();
	}

	/**
	 * Tile heights can only be computed once the title bar and the pager have real measured
	 * heights, so both are read in one-shot global layout listeners.
	 */
	private void changeBtnHeight()
	{
		// 进行获取控件实际高度
		ViewTreeObserver vto2 = title_rl.getViewTreeObserver();
		vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{

			@Override
			public void onGlobalLayout()
			{
				// Removing the listener first makes it run once instead of on every layout pass.
				title_rl.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				title_height = title_rl.getHeight();
			}
		});

		ViewTreeObserver vto = viewPager.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{

			@Override
			public void onGlobalLayout()
			{
				viewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				viewpager_height = viewPager.getHeight();
				// Uses title_height recorded by the listener above; for example 1920 − 600 − 150 −
				// 75 = 1095 px left, so each tile gets 547 px.
				int remain_height = screenHeight - viewpager_height - title_height - getStatusBarHeight();
				ViewGroup.LayoutParams lp = class_rl.getLayoutParams();
				lp.height = remain_height / 2;
				class_rl.setLayoutParams(lp);
				ViewGroup.LayoutParams teacher_lp = home_teacher_rl.getLayoutParams();
				teacher_lp.height = remain_height / 2;
				home_teacher_rl.setLayoutParams(teacher_lp);
				// The event and my tiles reuse the same LayoutParams objects, so all four tiles
				// share the half-remainder height in two rows.
				event_rl.setLayoutParams(lp);
				my_rl.setLayoutParams(teacher_lp);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only the result codes are checked; the request codes 2 and 3 are not. The my tile goes
		// back to its plain label and background after MineActivity reports MINE_RESULTCODE.
		if (resultCode == Const.EVENT_RESULTCODE)
		{
			event_tv.setText("共" + event_count + "个活动");
		} else if (resultCode == Const.MINE_RESULTCODE)
		{
			my_tv.setText("预约管理");
			my_tv_ll.setBackgroundResource(R.drawable.main_label);
		}
	}

	@Override
	public void onClick(View v)
	{

		if (v == class_rl)
		{
			Intent intent = new Intent(this, SchoolActivity.class);
			startActivity(intent);
		} else if (v == event_rl)
		{
			Intent intent = new Intent(this, EventActivity.class);
			startActivityForResult(intent, 2);
		} else if (v == my_rl)
		{
			Intent intent = new Intent(this, MineActivity.class);
			startActivityForResult(intent, 3);
		} else if (v == search_iv)
		{
			// The first tap opens the menu; a tap while any menu is open returns to the content,
			// and open_menu is then cleared by onClose.
			if (!open_menu)
			{
				slidingMenu.showSecondaryMenu();
				open_menu = true;
			} else
			{
				slidingMenu.showContent();
			}
		} else if (v == home_teacher_rl)
		{
			Intent intent = new Intent(this, LookTeacherActivity.class);
			startActivity(intent);
		} else if (v == set_iv)
		{
			if (!open_menu)
			{
				slidingMenu.showMenu();
				open_menu = true;
			} else
			{
				slidingMenu.showContent();
			}
		}
	}

	@Override
	public void onClose()
	{
		// Closing a menu gives focus back to the content and restarts the banner auto-run.
		open_menu = false;
		this.slidingMenu.setViewPagerFouce(false);
		viewPager.beginRun();
	}

	@Override
	public void onOpened()
	{
		open_menu = true;
		this.slidingMenu.setViewPagerFouce(true);
		viewPager.stopRun();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The banner is stopped while hidden; the map and the analytics agent are told about the
		// pause.
		viewPager.stopRun();
		mapView.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// No restart while a menu is open, which matches onOpened having stopped the banner.
		if (!open_menu)
		{
			viewPager.beginRun();
		}
		mapView.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy()
	{
		// deactivate checks for null and then clears the proxy, so it does nothing if updates were
		// already stopped.
		super.onDestroy();
		// activity销毁时停止定位
		mapView.onDestroy();
		// Location updates are stopped here whether or not a fix was recorded.
		deactivate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed()
	{
		// The first press only records the time and shows the hint, and a second press within 1000
		// ms lets the default back handling run.
		if (System.currentTimeMillis() - backPressed < DOUBLE_BACK_TIME)
		{
			super.onBackPressed();
		} else
		{
			backPressed = System.currentTimeMillis();
			Toast.makeText(this, getResources().getString(R.string.on_back_press), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * These four Android location callbacks are required by the listener interface and are empty;
	 * fixes are handled by the AMapLocation overload below.
	 */
	@Override
	public void onLocationChanged(Location location) {}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}


	@Override
	public void activate(LocationSource.OnLocationChangedListener listener)
	{

		Log.e("MY_TAG", "定位激活");
		// One proxy at a time: network positioning, at most every 2000 ms and only after at least
		// 10 m of movement.
		if (mAMapLocationManager == null)
		{
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			mAMapLocationManager.requestLocationUpdates(
					LocationProviderProxy.AMapNetwork, 2000, 10, this);
		}
	}


	@Override
	public void deactivate()
	{
		if (mAMapLocationManager != null)
		{
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destroy();
		}
		// Cleared so that a later activate builds a fresh proxy.
		mAMapLocationManager = null;
	}

	@Override
	public void onLocationChanged(AMapLocation location)
	{
		// Later fixes are ignored once the first one has been saved; the values are stored as
		// strings under "latitude" and "longitude".
		if (location != null && first_act)
		{
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			first_act = false;
			Log.e("MY_TAG","latitude == "+latitude+"  longitude == "+longitude);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("latitude", String.valueOf(latitude));
			editor.putString("longitude", String.valueOf(longitude));
			// commit writes the values synchronously before returning.
			editor.commit();
		}

	}
}
