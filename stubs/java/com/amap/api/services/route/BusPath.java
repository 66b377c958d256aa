/*
 * Stand-in for AMap services' BusPath: one bus route, its total length (metres) and time
 * (seconds).
 */
package com.amap.api.services.route;

public class BusPath {

	private final float distance;
	private final long duration;

	BusPath(float distance, long duration) {
		this.distance = distance;
		this.duration = duration;
	}

	public float getDistance() {
		return distance;
	}

	public long getDuration() {
		return duration;
	}
}
