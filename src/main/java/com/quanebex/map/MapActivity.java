/*
 * Shows schools on an AMap map and hands a chosen address to an installed external map app for
 * navigation. The launching intent picks one of two modes: type "more" brings a list of schools
 * that become tappable markers, while anything else brings one school's coordinates, address and
 * name for a single marker. Markers are added only after the map reports it has loaded, and
 * tapping a school marker sets the address and coordinates the navigation button later sends. The
 * button either follows a saved app preference or, via go2MapApp, opens a chooser dialog whose
 * checkbox can save that preference; a long press skips the preference.
 */
package com.quanebex.map;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.quanebex.BaseNetActivity;
import com.quanebex.R;
import com.quanebex.SchoolDefiniteActivity;
import com.quanebex.bean.School;
import com.quanebex.utils.Const;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The activity implements the marker, info-window, location-source and load callbacks itself, so
 * setUpMap registers this one object for all of them.
 */
public class MapActivity extends BaseNetActivity implements AMap.OnMarkerClickListener, // 点标记点击
		AMap.OnInfoWindowClickListener, // 点标记信息窗点击
		AMap.InfoWindowAdapter, // 自定义信息窗
		LocationSource, // 本地定位
		AMapLocationListener, // 定位
		AMap.OnMapLoadedListener, // 地图加载事件的接口
		View.OnClickListener {
	private MapView mapView;
	private AMap aMap;
	private UiSettings mUiSettings;// 定义一个UiSettings对象
	private LocationSource.OnLocationChangedListener mListener;
	private LocationManagerProxy mAMapLocationManager;
	/**
	 * First location fix, captured once in onLocationChanged.
	 */
	private double latitude = 0;
	private double longitude = 0;
	/**
	 * Cleared after the first AMapLocation arrives, so later fixes no longer overwrite latitude
	 * and longitude.
	 */
	private boolean first_location = true;
	/**
	 * Set only in single-school mode; addMarker2Map uses it to choose between one marker and the
	 * list of markers.
	 */
	private LatLng dest_latLng;
	private Marker dest_marker;
	/**
	 * Coordinates sent to the external map app: taken from the intent in single-school mode, then
	 * replaced by the position of each school marker tapped.
	 */
	private double location_lat = 0;
	private double location_long = 0;
	/**
	 * Last tapped marker other than dest_marker; a second tap on the same marker toggles its info
	 * window.
	 */
	private Marker click_marker;
	/**
	 * Stays null in list mode until a school marker is tapped, and panduanMap checks it before any
	 * app is launched.
	 */
	private String address_str;
	private RelativeLayout go2_btn;
	/**
	 * Maps each school's coordinates to the school; filled by initLatLngMap in list mode.
	 */
	private Map<LatLng, School> latlng_map;
	private ArrayList<School> schools;
	private String school_name;
	private int school_id;
	private ImageView back_iv;
	private boolean has_map = true;
	private LinearLayout gaode_ll;
	private LinearLayout baidu_ll;
	private Dialog dialog;
	/**
	 * Private preferences file holding the saved map app choice under the key map_type.
	 */
	private SharedPreferences sp;
	private int map_type;
	private CheckBox checkBox;
	private TextView tishi_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		Intent intent = getIntent();
		if (intent != null) {
			// Any type other than "more", including a missing extra, takes the single-school
			// branch.
			String type = intent.getStringExtra("type");
			if ("more".equals(type)) {
				schools = intent.getParcelableArrayListExtra("schools");
				initLatLngMap();
			} else {
				// Missing coordinates default to 0, which puts the single marker at latitude 0,
				// longitude 0.
				location_lat = intent.getDoubleExtra("latitude", 0);
				location_long = intent.getDoubleExtra("longitude", 0);
				address_str = intent.getStringExtra("address_str");
				school_name = intent.getStringExtra("school_name");
				school_id = intent.getIntExtra("school_id", 0);
				dest_latLng = new LatLng(location_lat, location_long);
			}
		}
		sp = getSharedPreferences("quanebex_sp", MODE_PRIVATE);
		// initViews must run before longClick, which attaches its listener to the go2_btn found
		// there.
		initViews();
		initAMap();
		longClick();
	}

	private void initViews() {
		go2_btn = (RelativeLayout) findViewById(R.id.map_select_rl);
		go2_btn.setOnClickListener(this);
		back_iv = (ImageView) findViewById(R.id.map_back_iv);
		back_iv.setOnClickListener(this);
	}

	private void initLatLngMap() {
		// An empty or missing list leaves latlng_map null, so addMarker2Map adds nothing in list
		// mode.
		if (schools != null && schools.size() > 0) {
			latlng_map = new HashMap<LatLng, School>();
			for (int i = 0; i < schools.size(); i++) {
				// Schools whose location is null or the text "null" are skipped and get no marker.
				if (schools.get(i).getLocation() != null
						&& !"null".equals(schools.get(i).getLocation())) {
					String[] location = Const
							.sqlitStr(schools.get(i).getLocation());
					// The second split part is used as latitude and the first as longitude, so the
					// location text stores longitude first.
					latlng_map.put(
							new LatLng(Double.valueOf(location[1]), Double
									.valueOf(location[0])), schools.get(i));
				}
			}
		}
	}

	private void initAMap() {
		// The null check keeps the map and its listeners from being set up twice.
		if (aMap == null) {
			aMap = mapView.getMap();
			mUiSettings = aMap.getUiSettings();
			setUpMap();
		}
	}

	/**
	 * 向地图添加Marker
	 */
	private void addMarker2Map() {
		ArrayList<MarkerOptions> markerOptionlst = new ArrayList<MarkerOptions>();
		// Single-school mode: one fixed marker whose title is just the school id.
		if (dest_latLng != null) {
			MarkerOptions markerOptions = new MarkerOptions()
					// 标题
					.title(String.valueOf(school_id))
					.snippet(school_name)
					// 位置
					.position(dest_latLng)
					// 图标
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.map_marker))
					// 是否可拖拽，默认false
					.draggable(false);
			markerOptionlst.add(markerOptions);
			// 批量添加Marker，会有区域的调整
			List<Marker> markers = aMap.addMarkers(markerOptionlst, true);
			// Only one option was added, so index 0 is this marker; its info window opens at once.
			dest_marker = markers.get(0);
			dest_marker.showInfoWindow();
			// Moves the camera to the school at zoom 18, tilt 15 and bearing 0, after the bounds
			// adjustment addMarkers made.
			aMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(new CameraPosition(new LatLng(
							location_lat, location_long), 18, 15, 0)),
					null);
		} else if (latlng_map != null) {
			// List mode: each title packs the id and address so the click callbacks can read them
			// back with Const.sqlitStr, and the snippet holds the school name that getInfoWindow
			// shows.
			Set<LatLng> sets = latlng_map.keySet();
			for (LatLng latLng : sets) {
				MarkerOptions markerOption = new MarkerOptions()
						.title(latlng_map.get(latLng).getId() + ","
								+ latlng_map.get(latLng).getAddress())
						.anchor(0.5f, 0.5f).position(latLng)
						// 设置marker的显示文字
						.snippet(latlng_map.get(latLng).getName())
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.map_marker))
						// 透视
						.perspective(true).draggable(true)
						// 设置多少帧刷新一次图片资源
						.period(50);
				markerOptionlst.add(markerOption);
			}
			// Unlike single mode, no marker reference is kept and no info window is opened.
			aMap.addMarkers(markerOptionlst, true);
		}
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		setLocationMap();
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
		aMap.setOnMarkerClickListener(this);// 对marker标注点击回调事件的接口
		aMap.setInfoWindowAdapter(this);
		aMap.setOnInfoWindowClickListener(this);// 监听InfoWindow的点击事件
		aMap.setOnMapLoadedListener(this);// 地图加载事件的接口
		mUiSettings.setScaleControlsEnabled(false);// 设置默认比例尺是否显示
		mUiSettings.setZoomPosition(0);// 设置地图缩放按钮xoomControlsEnabled(true)的位置
	}

	private void setLocationMap() {
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		// Stops location updates after the map view is destroyed; deactivate checks for null, so
		// an earlier call by the map does no harm.
		deactivate();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 监听点击infowindow窗口事件回调
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		// The id is the first part of the marker title; in single mode the title holds only the
		// id, so both modes give it here.
		Intent intent = new Intent(this, SchoolDefiniteActivity.class);
		int id = Integer.valueOf(Const.sqlitStr(marker.getTitle())[0]);
		intent.putExtra("school_id", id);
		startActivity(intent);
	}

	/**
	 * 监听点击marker事件回调
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// dest_marker is checked first because its title has no address part to read.
		if (marker.equals(dest_marker)) {
			if (dest_marker.isInfoWindowShown()) {
				dest_marker.hideInfoWindow();
			} else {
				dest_marker.showInfoWindow();
			}
		} else {
			// Any other marker is a school from the list: its address and position become the
			// navigation target.
			address_str = Const.sqlitStr(marker.getTitle())[1];
			location_lat = marker.getPosition().latitude;
			location_long = marker.getPosition().longitude;
			if (marker.equals(click_marker)) {
				if (click_marker.isInfoWindowShown()) {
					click_marker.hideInfoWindow();
				} else {
					click_marker.showInfoWindow();
				}
			} else {
				click_marker = marker;
			}
		}
		// Returning false lets the map also carry out its default handling of the tap.
		return false;
	}

	/**
	 * 监听自定义infowindow窗口的infocontents事件回调
	 */
	@Override
	public View getInfoContents(Marker marker) {
		// getInfoWindow always returns a view, so this content hook supplies none.
		return null;
	}

	/**
	 * 监听自定义infowindow窗口的infowindow事件回调
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		// Every info window uses the custom layout showing the marker snippet, which holds the
		// school name in both modes.
		View view = LayoutInflater.from(this).inflate(
				R.layout.custom_info_window, null);
		TextView tv = (TextView) view.findViewById(R.id.custom_info_window_tv);
		tv.setText(marker.getSnippet());
		return view;
	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		Log.e("MY_TAG", "定位激活");
		mListener = listener;
		// Creating the manager only when it is null keeps a repeated activation from registering a
		// second update request.
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			// Network-based updates at most every 2000 ms or every 10 m of movement, delivered to
			// onLocationChanged(AMapLocation).
			mAMapLocationManager.requestLocationUpdates(
					LocationProviderProxy.AMapNetwork, 2000, 10, this);
		}
	}

	@Override
	public void deactivate() {
		// Clearing the listener makes any late fix skip forwarding in onLocationChanged.
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destroy();
		}
		mAMapLocationManager = null;
	}

	/**
	 * These platform location callbacks are required by the listener interface and do nothing;
	 * fixes arrive through the AMapLocation overload.
	 */
	@Override
	public void onLocationChanged(Location arg0) {

	}

	@Override
	public void onProviderDisabled(String arg0) {

	}

	@Override
	public void onProviderEnabled(String arg0) {

	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

	}

	/**
	 * 定位成功后回调函数
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// mListener is null before activate and after deactivate, so fixes arriving then are
		// dropped.
		if (mListener != null && amapLocation != null) {
			mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
			if (first_location) {
				latitude = amapLocation.getLatitude();
				longitude = amapLocation.getLongitude();
				first_location = false;
				Log.e("MY_TAG", "latitude == " + latitude + "  longitude == "
						+ longitude);
			}
		}
	}

	/**
	 * amap加载完成事件回调函数
	 */
	@Override
	public void onMapLoaded() {
		// Markers are added here rather than in onCreate so they go onto a map that has finished
		// loading.
		addMarker2Map();
	}

	/**
	 * 跳转到百度
	 */
	private void change2BAIDU() {
		// The intent: URI names the scheme and target package, and encoding keeps characters such
		// as & or # in the address from ending the query early; a malformed URI is caught and only
		// logged, so nothing is launched.
		try {
			// address_str is encoded into the URI.
			Intent intent = Intent
					.getIntent("intent://map/geocoder?address="
							+ Uri.encode(address_str)
							+ "&src=ExampleCo|课外帮#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
			startActivity(intent); // 启动调用
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 跳转到高德
	 */
	private void change2GAODE() {
		// Coordinates are appended as plain doubles, for example 39.9 and 116.4 give
		// lat=39.9&lon=116.4, and the encoded address becomes the poi name.
		Intent intent = new Intent("android.intent.action.VIEW",
				Uri.parse("androidamap://viewMap?sourceApplication=课外帮"
								+ "&poiname=" + Uri.encode(address_str) + "&lat="
								+ location_lat + "&lon=" + location_long
								+ "&dev=0"));
		// Limiting the intent to this package means no other app can answer the view request.
		intent.setPackage("com.autonavi.minimap");
		startActivity(intent);
	}

	/**
	 * 判断是否有地址
	 */
	private boolean panduanMap() {
		boolean result = false;
		// Only null counts as no address; an empty string passes the check.
		if (address_str == null) {
			Toast.makeText(MapActivity.this, "请先选择一个机构位置", Toast.LENGTH_SHORT)
					.show();
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * checkbox点击事件
	 */
	private void checkBoxClick() {
		// The hint text is visible only while the remember box is ticked.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					tishi_tv.setVisibility(View.VISIBLE);
				} else {
					tishi_tv.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * 初始化自定义地图view
	 * 
	 * @param info1
	 *            高德地图
	 * @param info2
	 *            百度地图
	 */
	private void initMapAPPViews(ApplicationInfo info1, ApplicationInfo info2) {
		// info1 fills the first row and info2 the second, each with the installed app's own icon
		// and label.
		LinearLayout view = (LinearLayout) LayoutInflater.from(MapActivity.this)
				.inflate(R.layout.select_map, null);
		gaode_ll = (LinearLayout) view.findViewById(R.id.select_map_gaode_ll);
		gaode_ll.setOnClickListener(this);
		ImageView icon_iv1 = (ImageView) view.findViewById(R.id.select_map_icon);
		TextView name_tv1 = (TextView) view.findViewById(R.id.select_map_name_tv);
		icon_iv1.setImageDrawable(getPackageManager().getApplicationIcon(info1));
		name_tv1.setText(getPackageManager().getApplicationLabel(info1));
		baidu_ll = (LinearLayout) view.findViewById(R.id.select_map_baidu_ll);
		baidu_ll.setOnClickListener(this);
		checkBox = (CheckBox) view.findViewById(R.id.select_map_box);
		tishi_tv = (TextView) view.findViewById(R.id.select_map_tishi_tv);
		ImageView icon_iv2 = (ImageView) view.findViewById(R.id.select_map_icon1);
		TextView name_tv2 = (TextView) view.findViewById(R.id.select_map_name_tv1);
		icon_iv2.setImageDrawable(getPackageManager().getApplicationIcon(info2));
		name_tv2.setText(getPackageManager().getApplicationLabel(info2));
		checkBoxClick();
		// The dialog is shown before its content view is set, and onClick dismisses it when a row
		// is tapped.
		dialog = new Dialog(MapActivity.this, R.style.dialog);
		dialog.show();
		dialog.setContentView(view, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * 设定点击地图的跳转APP地图事件
	 * 
	 * @param info1
	 *            高德地图
	 * @param info2
	 *            百度地图
	 */
	private void go2MapApp(ApplicationInfo info1, ApplicationInfo info2) {
		// Neither app installed gives only a toast, both give the chooser, and one opens that app
		// directly with no dialog, so no preference can be saved.
		if (info1 == null && info2 == null) {
			has_map = false;
			Toast.makeText(MapActivity.this, "请先安装百度或者高德地图，再进行导航",
					Toast.LENGTH_SHORT).show();
		} else if (info1 != null && info2 != null) {
			initMapAPPViews(info1, info2);
		} else if (info1 != null) {
			change2GAODE();
		} else if (info2 != null) {
			change2BAIDU();
		}
	}

	/**
	 * 长按导航按钮，生成导航地图选择
	 */
	private void longClick() {
		// A long press ignores the saved map_type and goes straight to go2MapApp, so the chooser
		// appears again whenever both apps are installed.
		go2_btn.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (panduanMap()) {
					ApplicationInfo info1 = Const.checkAPP(MapActivity.this,
							"com.autonavi.minimap");
					ApplicationInfo info2 = Const.checkAPP(MapActivity.this,
							"com.baidu.BaiduMap");
					go2MapApp(info1, info2);
				}
				// Returning true consumes the long press, so the normal click does not fire as well.
				return true;
			}
		});
	}

	@Override
	public void onClick(View view) {
		if (view == go2_btn) {
			if (panduanMap()) {
				ApplicationInfo info1 = Const.checkAPP(this,
						"com.autonavi.minimap");
				ApplicationInfo info2 = Const.checkAPP(this,
						"com.baidu.BaiduMap");
				// 0 is read when nothing is saved and matches neither app constant, and a saved
				// choice is used only while that app is still installed; every other case falls
				// back to go2MapApp.
				map_type = sp.getInt("map_type", 0);
				// 23: 百度地图, 22: 高德地图
				if (map_type == Const.MAP_BAIDU && info2 != null) {
					change2BAIDU();
				} else if (map_type == Const.MAP_GAODE && info1 != null) {
					change2GAODE();
				} else {
					go2MapApp(info1, info2);
				}
			}
		} else if (view == baidu_ll) {
			// Ticking the box saves this app as the default; leaving it unticked stores 0, which
			// clears any earlier choice.
			if (checkBox.isChecked()) {
				sp.edit().putInt("map_type", Const.MAP_BAIDU).commit();
			} else {
				sp.edit().putInt("map_type", 0).commit();
			}
			dialog.dismiss();
			change2BAIDU();
		} else if (view == gaode_ll) {
			// Mirrors the other row, using the other app's constant.
			if (checkBox.isChecked()) {
				sp.edit().putInt("map_type", Const.MAP_GAODE).commit();
			} else {
				sp.edit().putInt("map_type", 0).commit();
			}
			change2GAODE();
			dialog.dismiss();
		} else if (view == back_iv) {
			finish();
		}
	}
}
