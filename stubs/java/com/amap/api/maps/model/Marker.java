/*
 * Stand-in for AMap's Marker: a point on the map made from MarkerOptions. It keeps whether its
 * info window is shown; showing it hides the info window of every other marker of the same map
 * (only one is open at a time), and the map view is redrawn.
 */
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {

	private final MarkerOptions options;
	private final List<Marker> siblings;
	private final Runnable onChange;
	private boolean infoWindowShown;

	/** Made by AMap.addMarkers: siblings are the map's markers, onChange redraws the map. */
	public Marker(MarkerOptions options, List<Marker> siblings, Runnable onChange) {
		this.options = options;
		this.siblings = siblings;
		this.onChange = onChange;
	}

	public String getTitle() {
		return options.getTitle();
	}

	public String getSnippet() {
		return options.getSnippet();
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public MarkerOptions getOptions() {
		return options;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void showInfoWindow() {
		for (Marker m : siblings) {
			m.infoWindowShown = false;
		}
		infoWindowShown = true;
		onChange.run();
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
		onChange.run();
	}
}
