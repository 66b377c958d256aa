/*
 * Stand-in for AMap's UiSettings: the map's controls. The stand-in map draws no controls, so the
 * settings change nothing.
 */
package com.amap.api.maps;

public final class UiSettings {

	UiSettings() {
	}

	public void setScaleControlsEnabled(boolean enabled) {
	}

	public void setZoomPosition(int position) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
