/*
 * Stand-in for AMap services' RouteSearch, a remote route-planning service. Here each query is
 * answered locally with ONE straight path from start to end, in one step with no road name whose polyline is the two points: its
 * length is the great-circle (haversine, earth radius 6371 km) distance between the two points and
 * its time that length at a fixed speed: walking 1.2 m/s, bus 6 m/s, driving 10 m/s. The result
 * goes to the OnRouteSearchListener on the main looper with rCode 0.
 */
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Each calculate...Asyn call works out its answer on the calling thread and only posts the
 * callback, so no request leaves the device. The mode and other query settings are kept but never
 * read, so every query of a kind gets the same straight path whatever it asks for.
 */
public class RouteSearch {

	private static final float WALK_SPEED = 1.2f;
	private static final float BUS_SPEED = 6f;
	private static final float DRIVE_SPEED = 10f;

	private static final double EARTH_RADIUS = 6371000;

	public interface OnRouteSearchListener {
		void onBusRouteSearched(BusRouteResult result, int rCode);

		void onDriveRouteSearched(DriveRouteResult result, int rCode);

		void onWalkRouteSearched(WalkRouteResult result, int rCode);
	}

	public static class FromAndTo {
		private final LatLonPoint from;
		private final LatLonPoint to;

		public FromAndTo(LatLonPoint from, LatLonPoint to) {
			this.from = from;
			this.to = to;
		}

		public LatLonPoint getFrom() {
			return from;
		}

		public LatLonPoint getTo() {
			return to;
		}
	}

	public static class BusRouteQuery {
		private final FromAndTo fromAndTo;
		private final int mode;
		private final String city;
		private final int nightFlag;

		public BusRouteQuery(FromAndTo fromAndTo, int mode, String city, int nightFlag) {
			this.fromAndTo = fromAndTo;
			this.mode = mode;
			this.city = city;
			this.nightFlag = nightFlag;
		}

		public FromAndTo getFromAndTo() {
			return fromAndTo;
		}
	}

	public static class DriveRouteQuery {
		private final FromAndTo fromAndTo;
		private final int mode;
		private final List<LatLonPoint> passedByPoints;
		private final List<List<LatLonPoint>> avoidPolygons;
		private final String avoidRoad;

		/**
		 * The pass-by points, avoid polygons and avoid road are stored but ignored in this stub,
		 * so the path neither goes through the points nor avoids anything, while the real search
		 * plans the drive around them.
		 */
		public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
				List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
			this.fromAndTo = fromAndTo;
			this.mode = mode;
			this.passedByPoints = passedByPoints;
			this.avoidPolygons = avoidPolygons;
			this.avoidRoad = avoidRoad;
		}

		public FromAndTo getFromAndTo() {
			return fromAndTo;
		}
	}

	public static class WalkRouteQuery {
		private final FromAndTo fromAndTo;
		private final int mode;

		public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
			this.fromAndTo = fromAndTo;
			this.mode = mode;
		}

		public FromAndTo getFromAndTo() {
			return fromAndTo;
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnRouteSearchListener listener;

	public RouteSearch(Context context) {
	}

	public void setRouteSearchListener(OnRouteSearchListener listener) {
		this.listener = listener;
	}

	public void calculateBusRouteAsyn(BusRouteQuery query) {
		float distance = distance(query.getFromAndTo());
		// The BusPath made here holds only a length and a time, with no steps, unlike the real bus
		// result, whose paths list their steps.
		final BusRouteResult result = new BusRouteResult(
				Collections.singletonList(new BusPath(distance, Math.round(distance / BUS_SPEED))),
				query.getFromAndTo().getFrom(), query.getFromAndTo().getTo());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onBusRouteSearched(result, 0);
				}
			}
		});
	}

	public void calculateDriveRouteAsyn(DriveRouteQuery query) {
		float distance = distance(query.getFromAndTo());
		long duration = Math.round(distance / DRIVE_SPEED);
		DriveStep step = new DriveStep(distance, duration, "",
				Arrays.asList(query.getFromAndTo().getFrom(), query.getFromAndTo().getTo()));
		final DriveRouteResult result = new DriveRouteResult(
				Collections.singletonList(new DrivePath(Collections.singletonList(step), distance, duration)),
				query.getFromAndTo().getFrom(), query.getFromAndTo().getTo());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onDriveRouteSearched(result, 0);
				}
			}
		});
	}

	public void calculateWalkRouteAsyn(WalkRouteQuery query) {
		float distance = distance(query.getFromAndTo());
		long duration = Math.round(distance / WALK_SPEED);
		WalkStep step = new WalkStep(distance, duration, "",
				Arrays.asList(query.getFromAndTo().getFrom(), query.getFromAndTo().getTo()));
		final WalkRouteResult result = new WalkRouteResult(
				Collections.singletonList(new WalkPath(Collections.singletonList(step), distance, duration)),
				query.getFromAndTo().getFrom(), query.getFromAndTo().getTo());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onWalkRouteSearched(result, 0);
				}
			}
		});
	}

	/** Haversine distance in metres. */
	private static float distance(FromAndTo fromAndTo) {
		LatLonPoint a = fromAndTo.getFrom();
		LatLonPoint b = fromAndTo.getTo();
		double lat1 = Math.toRadians(a.getLatitude());
		double lat2 = Math.toRadians(b.getLatitude());
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return (float) (2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h))));
	}
}
