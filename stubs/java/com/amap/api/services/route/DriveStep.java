/*
 * Stand-in for AMap services' DriveStep: one leg of a drive path: its length in metres, its time in
 * seconds, the name of its road and its points.
 */
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class DriveStep {

	private final float distance;
	private final float duration;
	private final String road;
	private final List<LatLonPoint> polyline;

	DriveStep(float distance, float duration, String road, List<LatLonPoint> polyline) {
		this.distance = distance;
		this.duration = duration;
		this.road = road;
		this.polyline = polyline;
	}

	public float getDistance() {
		return distance;
	}

	public float getDuration() {
		return duration;
	}

	public String getRoad() {
		return road;
	}

	public List<LatLonPoint> getPolyline() {
		return polyline;
	}
}
