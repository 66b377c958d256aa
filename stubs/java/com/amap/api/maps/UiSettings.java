/*
 * Stand-in for AMap's UiSettings: the map's controls. The stand-in map draws no controls; the
 * settings are only kept.
 */
package com.amap.api.maps;

public final class UiSettings {

	private boolean scaleControlsEnabled;
	private int zoomPosition;
	private boolean myLocationButtonEnabled;

	UiSettings() {
	}

	public void setScaleControlsEnabled(boolean enabled) {
		this.scaleControlsEnabled = enabled;
	}

	public void setZoomPosition(int position) {
		this.zoomPosition = position;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		this.myLocationButtonEnabled = enabled;
	}

	public boolean isScaleControlsEnabled() {
		return scaleControlsEnabled;
	}

	public int getZoomPosition() {
		return zoomPosition;
	}

	public boolean isMyLocationButtonEnabled() {
		return myLocationButtonEnabled;
	}
}
