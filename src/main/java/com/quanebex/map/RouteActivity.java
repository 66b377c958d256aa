/*
 * Shows a summary of a route between two points passed in the launching intent, and lets the user
 * switch between bus, drive and walk modes. Each mode change starts an asynchronous RouteSearch
 * query, and the matching onXRouteSearched callback stores the result and fills the destination,
 * distance and time labels. Tapping the summary row posts the current result to the shared
 * MapHandler and opens RouteMapActivity with the route type. routeType must be set before setRoute
 * or sendMsg2 run, since both branch on it.
 */
package com.quanebex.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.RouteSearch.BusRouteQuery;
import com.amap.api.services.route.RouteSearch.DriveRouteQuery;
import com.amap.api.services.route.RouteSearch.FromAndTo;
import com.amap.api.services.route.RouteSearch.OnRouteSearchListener;
import com.amap.api.services.route.RouteSearch.WalkRouteQuery;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.amap.api.services.route.WalkStep;
import com.quanebex.R;
import com.quanebex.utils.Const;

import java.text.DecimalFormat;
import java.util.List;

public class RouteActivity extends Activity implements OnClickListener, OnRouteSearchListener {
	private RouteSearch routeSearch;
	private DriveRouteResult driveRouteResult;
	private WalkRouteResult walkRouteResult;
	private BusRouteResult busRouteResult;
	/**
	 * Holds one of Const.ROUTE_BUS, ROUTE_DRIVE or ROUTE_WALK once onCreate has run, and every
	 * query, highlight and message branches on it.
	 */
	private int routeType = 0;
	// 1 is 公交
	// 2 is 驾车
	// 3 is 步行
	private RelativeLayout load_rl, walk_rl, bus_rl, drive_rl;
	private TextView load_tv, load_dis_tv, load_time_tv;
	private ImageView walk_iv, bus_iv, drive_iv;
	private TextView walk_tv, bus_tv, drive_tv;
	private LatLonPoint startPoi, endPoi;
	/**
	 * Totals for the path shown, shared by all three callbacks; they are divided by 1000 and 60
	 * for the kilometre and minute labels.
	 */
	private float total_dis;
	private int total_time;
	private DecimalFormat df;
	private MapHandler mapHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.route);
		// Formats to one decimal place, so a distance of 12345 shows as 12.3 kilometres.
		df = new DecimalFormat("0.0");
		Intent intent = getIntent();
		if (intent != null) {
			// Missing extras default to 0, so the points become (0, 0) rather than null; only a
			// null intent leaves them null, which makes setRoute show its toast.
			double start_lat = intent.getDoubleExtra("start_lat", 0);
			double start_long = intent.getDoubleExtra("start_long", 0);
			double end_lat = intent.getDoubleExtra("end_lat", 0);
			double end_long = intent.getDoubleExtra("end_long", 0);
			startPoi = new LatLonPoint(start_lat, start_long);
			endPoi = new LatLonPoint(end_lat, end_long);
		}
		mapHandler = MapHandler.getIntance();
		routeSearch = new RouteSearch(this);
		// The listener is registered before the first setRoute below, so that query's result has
		// somewhere to go.
		routeSearch.setRouteSearchListener(this);
		initViews();
		// Driving is the starting mode, matching the red drive label set in initViews.
		routeType = Const.ROUTE_DRIVE;
		setRoute();
	}

	private void initViews() {
		load_rl = (RelativeLayout) this.findViewById(R.id.route_load_rl);
		load_rl.setOnClickListener(this);
		walk_rl = (RelativeLayout) this.findViewById(R.id.route_walk_rl);
		walk_rl.setOnClickListener(this);
		bus_rl = (RelativeLayout) this.findViewById(R.id.route_bus_rl);
		bus_rl.setOnClickListener(this);
		drive_rl = (RelativeLayout) this.findViewById(R.id.route_drive_rl);
		drive_rl.setOnClickListener(this);
		// load
		load_tv = (TextView) this.findViewById(R.id.route_load_tv);
		load_time_tv = (TextView) this.findViewById(R.id.route_load_time);
		load_dis_tv = (TextView) this.findViewById(R.id.route_load_dis);
		// type
		walk_iv = (ImageView) this.findViewById(R.id.route_walk_iv);
		bus_iv = (ImageView) this.findViewById(R.id.route_bus_iv);
		drive_iv = (ImageView) this.findViewById(R.id.route_drive_iv);
		walk_tv = (TextView) this.findViewById(R.id.route_walk_tv);
		bus_tv = (TextView) this.findViewById(R.id.route_bus_tv);
		drive_tv = (TextView) this.findViewById(R.id.route_drive_tv);
		
		drive_tv.setTextColor(Color.RED);
	}

	/**
	 * Starts one asynchronous query for the current routeType and draws nothing itself; the result
	 * comes back in the matching onXRouteSearched callback.
	 */
	private void setRoute() {
		if (startPoi != null && endPoi != null) {
			FromAndTo fromAndTo = new FromAndTo(startPoi, endPoi);
			if (routeType == Const.ROUTE_BUS) {
				// 参数依次为：起点-终点、模式、城市区号（跨城市公交车需填上。）、是否计算夜班车，0表示不计算。
				BusRouteQuery query = new BusRouteQuery(fromAndTo, 0, "0571", 0);
				routeSearch.calculateBusRouteAsyn(query);
			} else if (routeType == Const.ROUTE_DRIVE) {
				// 参数依次为:起点-终点、模式、途经点、避让区域、避让道路
				DriveRouteQuery query = new DriveRouteQuery(fromAndTo, 5, null, null, null);
				routeSearch.calculateDriveRouteAsyn(query);// 异步路径规划驾车模式查询
			} else if (routeType == Const.ROUTE_WALK) {
				// 规划步行模式
				WalkRouteQuery query = new WalkRouteQuery(fromAndTo, 1);
				routeSearch.calculateWalkRouteAsyn(query);// 异步路径规划步行模式查询
			}
		} else {
			Toast.makeText(this, "无法查询路径，请先确定起始位置", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Highlights the chosen mode's icon and label, turns the other two black, then queries again;
	 * results of the other modes stay in their fields until they are replaced.
	 */
	private void changeRouteView(int type) {
		switch (type) {
		case Const.ROUTE_BUS:
			bus_iv.setVisibility(View.VISIBLE);
			walk_iv.setVisibility(View.GONE);
			drive_iv.setVisibility(View.GONE);
			bus_tv.setTextColor(Color.RED);
			walk_tv.setTextColor(Color.BLACK);
			drive_tv.setTextColor(Color.BLACK);
			break;
		case Const.ROUTE_DRIVE:
			bus_iv.setVisibility(View.GONE);
			walk_iv.setVisibility(View.GONE);
			drive_iv.setVisibility(View.VISIBLE);
			bus_tv.setTextColor(Color.BLACK);
			walk_tv.setTextColor(Color.BLACK);
			drive_tv.setTextColor(Color.RED);
			break;
		case Const.ROUTE_WALK:
			bus_iv.setVisibility(View.GONE);
			walk_iv.setVisibility(View.VISIBLE);
			drive_iv.setVisibility(View.GONE);
			bus_tv.setTextColor(Color.BLACK);
			walk_tv.setTextColor(Color.RED);
			drive_tv.setTextColor(Color.BLACK);
			break;
		}
		setRoute();
	}

	/**
	 * Posts the result for the current routeType to the shared handler, with what set to routeType
	 * so the handler's switch picks the same type. If no result has arrived for that mode yet, obj
	 * stays null and the handler clears its stored result.
	 */
	private void sendMsg2() {
		Message msg = mapHandler.obtainMessage();
		switch (routeType) {
		case Const.ROUTE_DRIVE:
			if (driveRouteResult != null) {
				msg.obj = driveRouteResult;
			}
			break;
		case Const.ROUTE_WALK:
			if (walkRouteResult != null) {
				msg.obj = walkRouteResult;
			}
			break;
		case Const.ROUTE_BUS:
			if (busRouteResult != null) {
				msg.obj = busRouteResult;
			}
			break;
		}
		msg.what = routeType;
		mapHandler.sendMessage(msg);
	}

	@Override
	public void onClick(View v) {
		// Tapping the mode that is already selected does nothing, so no duplicate query runs.
		if (v == bus_rl) {
			if (routeType != Const.ROUTE_BUS) {
				routeType = Const.ROUTE_BUS;
				changeRouteView(routeType);
			}
		} else if (v == walk_rl) {
			if (routeType != Const.ROUTE_WALK) {
				routeType = Const.ROUTE_WALK;
				changeRouteView(routeType);
			}
		} else if (v == drive_rl) {
			if (routeType != Const.ROUTE_DRIVE) {
				routeType = Const.ROUTE_DRIVE;
				changeRouteView(routeType);
			}
		} else if (v == load_rl) {
			// The result is posted rather than set directly, so the handler stores it only when
			// its looper processes the message.
			sendMsg2();
			Intent intent = new Intent(this, RouteMapActivity.class);
			intent.putExtra("route_type", routeType);
			startActivity(intent);
		}
	}

	@Override
	public void onBusRouteSearched(BusRouteResult result, int rCode) {
		// rCode 0 means success and 27 a network failure; a successful result with no paths
		// changes nothing. Only the first path is shown, using its own totals: a distance of 12345
		// and a duration of 1530 display as 12.3 公里 and 26 分钟 (25.5 rounded).
		if (rCode == 0) {
			if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
				busRouteResult = result;
				BusPath busPath = busRouteResult.getPaths().get(0);
				total_dis = busPath.getDistance();
				total_time = (int) busPath.getDuration();
				load_tv.setText("目的地");
				load_dis_tv.setText(df.format(total_dis / 1000.0) + " 公里");
				load_time_tv.setText(Math.round(total_time / 60.0) + " 分钟");
			}
		} else if (rCode == 27) {
			Toast.makeText(this, "网络连接失败", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "查询失败", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
		if (rCode == 0) {
			if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
				driveRouteResult = result;
				DrivePath drivePath = driveRouteResult.getPaths().get(0);
				StringBuilder sb = new StringBuilder();
				List<DriveStep> list = drivePath.getSteps();
				// Reset here because the totals are fields still holding the previous search;
				// drive and walk sum their steps instead of reading path totals.
				total_dis = 0;
				total_time = 0;
				for (int i = 0; i < list.size(); i++) {
					DriveStep step = list.get(i);
					total_dis = total_dis + step.getDistance();
					total_time = (int) (total_time + step.getDuration());
					// The last step's road is replaced by the destination label, so roads A, B, C
					// read A-->B-->目的地.
					if (i == list.size() - 1) {
						sb.append("目的地");
					} else {
						sb.append(step.getRoad() + "-->");
					}
				}
				load_tv.setText(sb.toString());
				load_dis_tv.setText(df.format(total_dis / 1000.0) + " 公里");
				load_time_tv.setText(Math.round(total_time / 60.0) + " 分钟");
			}
		} else if (rCode == 27) {
			Toast.makeText(this, "网络连接失败", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "查询失败" , Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int rCode) {
		if (rCode == 0) {
			if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
				walkRouteResult = result;
				WalkPath walkPath = walkRouteResult.getPaths().get(0);
				List<WalkStep> list = walkPath.getSteps();
				StringBuilder sb = new StringBuilder();
				total_dis = 0;
				total_time = 0;
				for (int i = 0; i < list.size(); i++) {
					WalkStep step = list.get(i);
					total_dis = total_dis + step.getDistance();
					total_time = (int) (total_time + step.getDuration());
					if (i == list.size() - 1) {
						sb.append("目的地");
					} else if (step.getRoad() != null && !step.getRoad().equals("")) {
						sb.append(step.getRoad() + "-->");
					}
				}
				load_tv.setText(sb.toString());
				load_dis_tv.setText(df.format(total_dis / 1000.0) + " 公里");
				load_time_tv.setText(Math.round(total_time / 60.0) + " 分钟");
			}
		} else if (rCode == 27) {
			Toast.makeText(this, "网络连接失败", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "查询失败", Toast.LENGTH_LONG).show();
		}

	}
}
