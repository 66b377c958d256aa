/*
 * Stand-in for AMap's Polyline: a line on the map, made by AMap.addPolyline.
 */
package com.amap.api.maps.model;

import java.util.List;

public final class Polyline {

	private final PolylineOptions options;

	public Polyline(PolylineOptions options) {
		this.options = options;
	}

	public List<LatLng> getPoints() {
		return options.getPoints();
	}

	public int getColor() {
		return options.getColor();
	}
}
