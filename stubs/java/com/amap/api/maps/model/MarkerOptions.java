/*
 * Stand-in for AMap's MarkerOptions: the fluent description of a marker that AMap.addMarkers turns
 * into a Marker. The stand-in MapView places nothing by the anchor, so it is not kept.
 */
package com.amap.api.maps.model;

public final class MarkerOptions {

	private String title;
	private String snippet;
	private LatLng position;
	private BitmapDescriptor icon;

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	/**
	 * Ignored in this stub; AMap makes the marker draggable.
	 */
	public MarkerOptions draggable(boolean draggable) {
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public MarkerOptions perspective(boolean perspective) {
		return this;
	}

	public MarkerOptions period(int period) {
		return this;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
