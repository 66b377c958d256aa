/*
 * Draws one route that MapHandler already holds. onCreate reads the route_type extra, sets up the
 * MapView and asks the MapHandler singleton for the result that matches the type. The drive and
 * walk handlers add up the distance and duration of every step of the first path and collect the
 * step polylines. The bus handler takes the totals straight from the path. drawRoute then adds
 * start and end markers, a blue line and the distance and time text. An unknown type or an empty
 * result leaves the map without markers and the text as laid out.
 */
package com.quanebex.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.amap.api.services.route.WalkStep;
import com.quanebex.R;
import com.quanebex.utils.Const;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 在地图上显示MapHandler保存的路线（公交、驾车或步行），并显示距离和时间。
 */
public class RouteMapActivity extends Activity implements View.OnClickListener {
	private MapView mapView;
	private AMap aMap;
	private TextView info_tv;
	private ImageView back_iv;
	/**
	 * Read from the "route_type" extra and compared with the Const.ROUTE_* values. It is 0 when
	 * the extra is absent.
	 */
	private int routeType;
	/**
	 * Treated as metres, since drawRoute divides it by 1000 for kilometres.
	 */
	private float total_dis;
	/**
	 * Treated as seconds, since drawRoute divides it by 60 for minutes.
	 */
	private int total_time;
	private DecimalFormat df;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_map);
		// "0.0" formats the kilometre value to exactly one decimal place.
		df = new DecimalFormat("0.0");
		Intent intent = getIntent();
		if (intent != null) {
			routeType = intent.getIntExtra("route_type", 0);
		}
		info_tv = (TextView) findViewById(R.id.route_map_info_tv);
		back_iv = (ImageView) findViewById(R.id.route_map_back_iv);
		back_iv.setOnClickListener(this);
		mapView = (MapView) findViewById(R.id.route_map);
		// The map is fetched only after this call. The lifecycle overrides below forward each
		// callback to the same view.
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		aMap = mapView.getMap();
		// No branch matches any other value, so nothing is drawn.
		if (routeType == Const.ROUTE_DRIVE) {
			showDriveRoute(MapHandler.getIntance().getDriveRouteResult());
		} else if (routeType == Const.ROUTE_WALK) {
			showWalkRoute(MapHandler.getIntance().getWalkRouteResult());
		} else if (routeType == Const.ROUTE_BUS) {
			showBusRoute(MapHandler.getIntance().getBusRouteResult());
		}
	}

	private void showDriveRoute(DriveRouteResult result) {
		if (result == null || result.getPaths() == null || result.getPaths().size() == 0) {
			return;
		}
		// Only the first path is shown, even when the service returned alternatives.
		DrivePath drivePath = result.getPaths().get(0);
		List<DriveStep> list = drivePath.getSteps();
		PolylineOptions options = new PolylineOptions();
		// The totals are reset so that a second call does not add to an earlier route.
		total_dis = 0;
		total_time = 0;
		for (int i = 0; i < list.size(); i++) {
			DriveStep step = list.get(i);
			total_dis = total_dis + step.getDistance();
			// Each step's duration is added and the sum is cast to int at every step, dropping any
			// fraction.
			total_time = (int) (total_time + step.getDuration());
			addPoints(options, step.getPolyline());
		}
		drawRoute(result.getStartPos(), result.getTargetPos(), options);
	}

	private void showWalkRoute(WalkRouteResult result) {
		if (result == null || result.getPaths() == null || result.getPaths().size() == 0) {
			return;
		}
		WalkPath walkPath = result.getPaths().get(0);
		List<WalkStep> list = walkPath.getSteps();
		PolylineOptions options = new PolylineOptions();
		total_dis = 0;
		total_time = 0;
		for (int i = 0; i < list.size(); i++) {
			WalkStep step = list.get(i);
			total_dis = total_dis + step.getDistance();
			total_time = (int) (total_time + step.getDuration());
			addPoints(options, step.getPolyline());
		}
		drawRoute(result.getStartPos(), result.getTargetPos(), options);
	}

	/** 公交结果只有总距离和时间，地图上显示起点和终点 */
	private void showBusRoute(BusRouteResult result) {
		if (result == null || result.getPaths() == null || result.getPaths().size() == 0) {
			return;
		}
		BusPath busPath = result.getPaths().get(0);
		// BusPath supplies the whole trip's totals directly, so no per-step sum is needed.
		total_dis = busPath.getDistance();
		total_time = (int) busPath.getDuration();
		// An empty PolylineOptions draws no line, so only the two markers appear.
		drawRoute(result.getStartPos(), result.getTargetPos(), new PolylineOptions());
	}

	private void addPoints(PolylineOptions options, List<LatLonPoint> points) {
		// A step without a polyline adds no points, and its distance still counts in the total.
		if (points == null) {
			return;
		}
		for (int i = 0; i < points.size(); i++) {
			options.add(toLatLng(points.get(i)));
		}
	}

	/** 起点、终点标记和路线，距离和时间与RouteActivity的显示相同 */
	private void drawRoute(LatLonPoint start, LatLonPoint end, PolylineOptions options) {
		aMap.addMarker(new MarkerOptions().position(toLatLng(start)).title("起点"));
		aMap.addMarker(new MarkerOptions().position(toLatLng(end)).title("终点"));
		aMap.addPolyline(options.color(Color.BLUE));
		// For example, total_dis 12345 and total_time 1530 show "12.3 公里  26 分钟": 12.345 is
		// formatted to one decimal, and 25.5 minutes is rounded up by Math.round.
		info_tv.setText(df.format(total_dis / 1000.0) + " 公里  " + Math.round(total_time / 60.0) + " 分钟");
	}

	private LatLng toLatLng(LatLonPoint point) {
		// LatLng takes latitude first, matching the order of these getters.
		return new LatLng(point.getLatitude(), point.getLongitude());
	}

	@Override
	public void onClick(View v) {
		if (v == back_iv) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
}
