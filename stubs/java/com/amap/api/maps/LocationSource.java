/*
 * Stand-in for AMap's LocationSource: what feeds the map its "my location". AMap activates it when
 * the my-location layer is enabled and deactivates it when disabled or when the MapView is
 * destroyed.
 */
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {

	void activate(OnLocationChangedListener listener);

	void deactivate();

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
