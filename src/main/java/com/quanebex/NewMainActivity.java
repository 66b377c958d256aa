/*
 * Hosts a four-page main screen: a ViewPager whose pages are fragments, with a bottom menu of four
 * tabs whose icons and text colors follow the selected tab. onCreate reads banner, icon, update
 * and activity data from the launching intent. It then shows an update dialog when a download URL
 * came in, sets up a map-backed location source, builds the fragments and attaches the pager. The
 * first non-null location fix is saved to the "quanebex_sp" preferences as latitude and longitude
 * strings. currentTab and previousTab are shared between click handling and updateTabState, and a
 * save button forwards clicks to whichever SaveClickListener was registered last.
 */
package com.quanebex;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.quanebex.bean.IconBean;
import com.quanebex.bean.ViewPagerBean;
import com.quanebex.map.MapActivity;
import com.quanebex.view.EventBeanFragment;
import com.quanebex.view.NewMainClassFragment;
import com.quanebex.view.NewMainFindFragment;
import com.quanebex.view.NewMainMineFragment;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own map LocationSource and location listener, so activate and deactivate start and
 * stop the updates that arrive in onLocationChanged(AMapLocation).
 */
public class NewMainActivity extends BaseActivity implements View.OnClickListener, AMapLocationListener, LocationSource {

	@ViewInject(R.id.new_main_viewpager)
	private ViewPager viewPager;
	@ViewInject(R.id.new_main_title_rl)
	RelativeLayout titleLayout;
	@ViewInject(R.id.new_main_bottom_ll)
	LinearLayout bottomLayout;

	@ViewInject(R.id.new_main_menu_one)
	private RelativeLayout menuOneLayout;
	@ViewInject(R.id.new_main_menu_one_iv)
	private ImageView menuOneIcon;
	@ViewInject(R.id.new_main_menu_one_tv)
	private TextView menuOneText;

	@ViewInject(R.id.new_main_menu_two)
	private RelativeLayout menuTwoLayout;
	@ViewInject(R.id.new_main_menu_two_iv)
	private ImageView menuTwoIcon;
	@ViewInject(R.id.new_main_menu_two_tv)
	private TextView menuTwoText;
	@ViewInject(R.id.new_main_menu_two_tishi_iv)
	ImageView menuTwoTipImage;

	@ViewInject(R.id.new_main_menu_three)
	private RelativeLayout menuThreeLayout;
	@ViewInject(R.id.new_main_menu_three_iv)
	private ImageView menuThreeIcon;
	@ViewInject(R.id.new_main_menu_three_tv)
	private TextView menuThreeText;

	@ViewInject(R.id.new_main_menu_four)
	private RelativeLayout menuFourLayout;
	@ViewInject(R.id.new_main_menu_four_iv)
	private ImageView menuFourIcon;
	@ViewInject(R.id.new_main_menu_four_tv)
	private TextView menuFourText;

	@ViewInject(R.id.new_main_set)
	private ImageView settingsButton;

	@ViewInject(R.id.new_main_gps)
	private ImageView gpsButton;
	@ViewInject(R.id.new_main_save_btn)
	private Button saveButton;
	private SaveClickListener saveListener;

	/**
	 * These constants equal the page indices in fragments, so they are passed straight to
	 * setCurrentItem as ViewPager positions.
	 */
	private final int TAB_LOOK_CLASS = 0;
	private final int TAB_EVENT = 1;
	private final int TAB_FIND = 2;
	private final int TAB_MINE = 3;
	/**
	 * Written by updateTabState; onClick reads it to ignore a tap on the tab already shown.
	 */
	private int currentTab = TAB_LOOK_CLASS;
	/**
	 * Tab that updateTabState resets to its plain icon on its next call; set to the new tab at the
	 * end of each call.
	 */
	private int previousTab = TAB_LOOK_CLASS;
	/**
	 * Screen width in pixels and density scale, captured in onCreate and used only to size the
	 * update dialog.
	 */
	private int screenWidth;
	private float density;

	private LocationManagerProxy locationManager;
	private double latitude, longitude;
	/**
	 * Only the first non-null fix is stored; the flag is cleared after that fix and never set
	 * back.
	 */
	private boolean firstLocation = true;
	SharedPreferences preferences;
	NewMainClassFragment classFragment;
	List<Fragment> fragments;
	private final static long BACK_PRESS_INTERVAL_MS = 1000;
	/**
	 * Starts at 0, so the first back press is always more than the interval later and only shows
	 * the toast.
	 */
	private long lastBackPressTime;

	private ArrayList<ViewPagerBean> viewPagerBeans;
	private ArrayList<IconBean> iconBeans;
	private boolean hasUpdate;
	String updateUrl;
	private String updateNum;
	int activityId;
	AlertDialog updateDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_main);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		density = metrics.density;
		// Injection must follow setContentView, since the annotated fields are looked up in the
		// inflated layout.
		ViewUtils.inject(this);

		// Extras are read before checkUpdate and initFragments, which use the update fields and
		// the bean lists.
		Intent intent = getIntent();
		if (intent != null) {
			viewPagerBeans = intent.getParcelableArrayListExtra("viewpagerbeans");
			iconBeans = intent.getParcelableArrayListExtra("iconbeans");
			hasUpdate = intent.getBooleanExtra("updata", false);
			updateUrl = intent.getStringExtra("updata_url");
			updateNum = intent.getStringExtra("updata_num");
			// Falls back to -1 when the extra is absent, which is at or below the stored default
			// of 0, so the tip is hidden.
			activityId = intent.getIntExtra("activity_id", -1);
		}
		preferences = getSharedPreferences("quanebex_sp", MODE_PRIVATE);

		// Hide the tip when there is no activity newer than the last one stored
		int id = preferences.getInt("activity_id", 0);
		// Example: stored id 5 and incoming id 6 keeps the tip visible; incoming 5 or 4 hides it.
		// No new id is written to the preferences here.
		if (this.activityId <= id) {
			menuTwoTipImage.setVisibility(View.GONE);
		}

		bindClickListeners();

		// MapView is created in code and never added to the layout; it only hosts the location
		// source set up in initMap. Its lifecycle is forwarded in onPause, onResume,
		// onSaveInstanceState and onDestroy.
		mapView = new MapView(this);
		mapView.onCreate(savedInstanceState);
		// Runs after the intent fields and screen metrics are set, since the dialog text and size
		// come from them.
		checkUpdate();
		// preferences is already assigned when this registers the location source, so a fix
		// delivered later can be written.
		initMap();
		addLayoutListeners();
		initFragments();
		viewPager.setAdapter(new MainPagerAdapter());
		viewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.ui_5_dip));
		setPageListener();
	}

	private MapView mapView;

	/**
	 * Gets the AMap from the hidden MapView, installs this activity as its location source and
	 * turns on my-location in locate mode, which makes the map call activate.
	 */
	private void initMap() {
		AMap aMap = null;
		if (aMap == null) {
			aMap = mapView.getMap();
			aMap.setLocationSource(this);
			aMap.setMyLocationEnabled(true);
			aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
		}
	}

	/**
	 * Replaces any earlier listener; a save button tap calls onSaveClick on the one set last.
	 */
	public void setSaveListener(SaveClickListener saveListener) {
		this.saveListener = saveListener;
	}

	/**
	 * Shows a dialog only when an update URL arrived. Type 1 carries text suggesting an update;
	 * type 2, chosen when hasUpdate is true, asks for an immediate update and gets a dialog that
	 * cannot be cancelled. If the package info lookup throws, the trace is printed and no dialog
	 * appears.
	 */
	private void checkUpdate() {
		if (updateUrl != null) {
			String versionName;
			try {
				versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
				String words = "当前版本是 V" + versionName + " 最新版本是 V" + updateNum + "，建议立即更新使用。";
				int dialogType = 1;
				if (hasUpdate) {
					dialogType = 2;
					words = "当前版本是 V" + versionName + " 最新版本是 V" + updateNum + "，请立即更新使用。";
				}
				showUpdateDialog(words, dialogType);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Inflates the custom dialog layout, fills the title and message, labels the confirm button,
	 * and hands the type to both button listeners.
	 */
	private void showUpdateDialog(String text, int type) {
		LayoutInflater factory = LayoutInflater.from(this);
		RelativeLayout updatedialogLayout = (RelativeLayout) factory.inflate(R.layout.my_dialog, null);
		TextView updateTitleTV = (TextView) updatedialogLayout.findViewById(R.id.dialog_name_tv);
		TextView updateLineTv = (TextView) updatedialogLayout.findViewById(R.id.dialog_context_tv);
		updateTitleTV.setText("版本升级");
		updateLineTv.setText(text);

		TextView cancleTV = (TextView) updatedialogLayout.findViewById(R.id.dialog_cancel_tv);
		cancleTV.setOnClickListener(new UpdateCancelListener(this, type));

		TextView okTV = (TextView) updatedialogLayout.findViewById(R.id.dialog_sure_tv);
		okTV.setText("更新");
		okTV.setOnClickListener(new UpdateSureListener(this, type));

		// show() comes before setContentView because AlertDialog builds its own content when first
		// shown, which would replace a layout set earlier; the window size is set once the dialog
		// is showing.
		updateDialog = new AlertDialog.Builder(this).create();
		updateDialog.show();
		updateDialog.setContentView(updatedialogLayout);
		// Width leaves 60 dp in total at the sides and height is 180 dp; for example 1080 px at
		// density 3.0 gives 1080 - 180 = 900 px wide and 540 px high.
		int width = (int) (screenWidth - 60 * density);
		int height = (int) (180 * density);
		updateDialog.getWindow().setLayout(width, height);
		// Only type 2 blocks cancelling by back key or outside touch; type 1 can be dismissed
		// without a button.
		if (type == 2) {
			updateDialog.setCancelable(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		// Location updates are removed whether or not a fix was recorded.
		deactivate();

	}

	/**
	 * Builds the four pages in tab order; this order must match the TAB constants and getCount.
	 */
	private void initFragments() {
		classFragment = new NewMainClassFragment(viewPagerBeans, iconBeans);
		// classFragment gets the same sliding menu that the settings button opens.
		classFragment.attachSlidingMenu(slidingMenu);
		EventBeanFragment eventFragment = new EventBeanFragment(1);
		// The event tab loads its first page from onResume (ResumeDataRunnable).
		eventFragment.markWaitingForData();
		NewMainFindFragment findFragment = new NewMainFindFragment();
		NewMainMineFragment mineFragment = new NewMainMineFragment();
		fragments = new ArrayList<Fragment>();
		fragments.add(classFragment);
		fragments.add(eventFragment);
		fragments.add(findFragment);
		fragments.add(mineFragment);
	}

	/**
	 * Uses each fragment's root view as the page object, so isViewFromObject is an identity check
	 * and fragments stay added to the activity when their pages are removed.
	 */
	private class MainPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Fixed at 4, matching the four entries initFragments adds.
			return 4;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only the view leaves the container; the fragment stays added, so instantiateItem
			// skips the transaction next time and re-adds the same view.
			container.removeView(fragments.get(position).getView());
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = fragments.get(position);
			// Fragments are added without a container id; the adapter places their views itself.
			if (!fragment.isAdded()) {
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.add(fragment, fragment.getClass().getSimpleName());
				fragmentTransaction.commit();
				// Runs the commit at once so the fragment's view exists before getView is read
				// below; a plain commit would still be pending here.
				getSupportFragmentManager().executePendingTransactions();
			}
			// The parent check avoids adding a view that is still attached, which addView would
			// reject with an exception.
			if (fragment.getView().getParent() == null) {
				container.addView(fragment.getView());
			}
			return fragment.getView();
		}
	}

	Integer pendingTab = null;

	private void postTabChange(int tab, int where) {
		handler.post(new TabChangeRunnable(this, tab, where)); // 让切换页面在当前UI线程任务后执行
	}

	private void bindClickListeners() {
		settingsButton.setOnClickListener(this);
		menuOneLayout.setOnClickListener(this);
		menuTwoLayout.setOnClickListener(this);
		menuThreeLayout.setOnClickListener(this);
		menuFourLayout.setOnClickListener(this);
		gpsButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
	}

	RelativeLayout.LayoutParams tipLayoutParams;

	private void addLayoutListeners() {
		titleLayout.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this));
		bottomLayout.getViewTreeObserver().addOnGlobalLayoutListener(new BottomLayoutListener(this));
	}

	public void showSaveButton() {
		saveButton.setVisibility(View.VISIBLE);
	}

	public void hideSaveButton() {
		saveButton.setVisibility(View.GONE);
	}

	private void setPageListener() {
		viewPager.setOnPageChangeListener(new PageChangeListener(this));
	}

	@Override
	public void onBackPressed() {
		// Two presses within 1000 ms go to the default handler. Example: first press at time t,
		// second at t+700 gives 700 < 1000 and closes; a second press at t+1500 only shows the
		// toast again and restarts the window from t+1500.
		if (System.currentTimeMillis() - lastBackPressTime < BACK_PRESS_INTERVAL_MS) {
			super.onBackPressed();
		} else {
			lastBackPressTime = System.currentTimeMillis();
			Toast.makeText(this, getResources().getString(R.string.on_back_press), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * Tab taps only move the pager, and a tap on the tab already current matches no branch and
	 * does nothing; icons and colors are not changed here.
	 */
	@Override
	public void onClick(View view) {
		if (view == settingsButton) {
			slidingMenu.showMenu();
		} else if (view == menuOneLayout && currentTab != TAB_LOOK_CLASS) {
			viewPager.setCurrentItem(TAB_LOOK_CLASS);
		}

		else if (view == menuTwoLayout && currentTab != TAB_EVENT) {
			viewPager.setCurrentItem(TAB_EVENT);
		}

		else if (view == menuThreeLayout && currentTab != TAB_FIND) {
			viewPager.setCurrentItem(TAB_FIND);
		}

		else if (view == menuFourLayout && currentTab != TAB_MINE) {
			viewPager.setCurrentItem(TAB_MINE);
		}

		else if (view == gpsButton) {
			// Opens the map screen with a flag marking the main screen as the caller.
			Intent location = new Intent(this, MapActivity.class);
			location.putExtra("from_main", true);
			startActivity(location);
		} else if (view == saveButton) {
			// With no listener registered the tap is ignored.
			if (saveListener != null) {
				saveListener.onSaveClick();
			}
		}
	}

	int lastSelectedTab;

	/**
	 * Highlights the new tab first and then resets whichever tab previousTab names, so both icons
	 * change in one call. The GPS button is shown only while tab 0 is highlighted, and the save
	 * button is hidden when leaving tab 3. A value outside 0 to 3 highlights nothing but still
	 * becomes currentTab and previousTab.
	 */
	final void updateTabState(int type) {
		int old_tab_type = previousTab;
		currentTab = type;
		Log.e("MY_TAG", "type == " + type + "  old_tab_type == " + old_tab_type);
		if (type == TAB_LOOK_CLASS) {
			menuOneText.setTextColor(0xFFea4c89);
			menuOneIcon.setImageResource(R.drawable.new_main_lookclass_icon_pre);
			gpsButton.setVisibility(View.VISIBLE);
		} else if (type == TAB_EVENT) {
			menuTwoText.setTextColor(0xFFea4c89);
			menuTwoIcon.setImageResource(R.drawable.new_main_event_icon_pre);
		} else if (type == TAB_FIND) {
			menuThreeText.setTextColor(0xFFea4c89);
			menuThreeIcon.setImageResource(R.drawable.new_main_find_icon_pre);
		} else if (type == TAB_MINE) {
			menuFourText.setTextColor(0xFFea4c89);
			menuFourIcon.setImageResource(R.drawable.new_main_mine_icon_pre);
		}
		if (old_tab_type == TAB_LOOK_CLASS) {
			menuOneText.setTextColor(0xFF8c8c8c);
			menuOneIcon.setImageResource(R.drawable.new_main_lookclass_icon);
			gpsButton.setVisibility(View.GONE);
		} else if (old_tab_type == TAB_EVENT) {
			menuTwoText.setTextColor(0xFF8c8c8c);
			menuTwoIcon.setImageResource(R.drawable.new_main_event_icon);
		} else if (old_tab_type == TAB_FIND) {
			menuThreeText.setTextColor(0xFF8c8c8c);
			menuThreeIcon.setImageResource(R.drawable.new_main_find_icon);
		} else if (old_tab_type == TAB_MINE) {
			menuFourText.setTextColor(0xFF8c8c8c);
			menuFourIcon.setImageResource(R.drawable.new_main_mine_icon);
			if (saveButton.isShown()) {
				saveButton.setVisibility(View.GONE);
			}
		}
		// Recorded last so the next call knows which tab to reset.
		previousTab = type;
	}

	/**
	 * The platform Location callback is left empty; fixes are handled in the AMapLocation overload
	 * below.
	 */
	@Override
	public void onLocationChanged(Location arg0) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Requests updates only when no manager exists, so a repeated activation does not add a second
	 * request. The listener passed in is not stored.
	 */
	@Override
	public void activate(OnLocationChangedListener arg0) {
		Log.e("MY_TAG", "定位激活");
		if (locationManager == null) {
			locationManager = LocationManagerProxy.getInstance(this);
			// 第一个参数是定位provider，第二个参数时间最短是2000毫秒，第三个参数距离间隔单位是米，第四个参数是定位监听者
			locationManager.requestLocationUpdates(LocationProviderProxy.AMapNetwork, 2000, 10, this);
		}
	}

	@Override
	public void deactivate() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager.destroy();
		}
		locationManager = null;
	}

	/**
	 * Saves the first non-null fix as strings with commit(), which writes synchronously; later
	 * fixes are ignored, though updates keep arriving until deactivate.
	 */
	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null) {
			if (firstLocation) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				firstLocation = false;
				Log.e("MY_TAG", "latitude == " + latitude + "  longitude == " + longitude);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("latitude", String.valueOf(latitude));
				editor.putString("longitude", String.valueOf(longitude));
				editor.commit();
			}
		}
	}

	private int currentPageIndex = 0;
	private int lastPagePosition = 0;

	Integer backupTab = 0;
	Integer restoredTab = 0;

	private boolean autoScroll = true;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted through
	 * postTabChange run on the UI thread.
	 */
	private Handler handler = new Handler();
	boolean firstLayout = true;

	/**
	 * Implemented by a page that wants the save button; registered through setSaveListener.
	 */
	public interface SaveClickListener {
		public void onSaveClick();
	}

}
