/*
 * Stand-in for AMap's LocationManagerProxy, which positions the device through AMap's remote
 * location service. Here there is neither device nor service: requestLocationUpdates reports ONE
 * fixed position, the centre of Hangzhou (30.2741 N, 120.1551 E, Wulin Square; the app's city,
 * whose districts it lists and whose code 0571 it passes to route search), to the listener on
 * the main looper, unless removeUpdates or destroy came first. No later fixes follow.
 */
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class LocationManagerProxy {

	public static final double FIXED_LATITUDE = 30.2741;
	public static final double FIXED_LONGITUDE = 120.1551;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Set<AMapLocationListener> listeners = new HashSet<AMapLocationListener>();

	private LocationManagerProxy() {
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy();
	}

	/**
	 * minTime and minDistance are ignored here. AMap uses them to space its repeated updates.
	 */
	public void requestLocationUpdates(final String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		listeners.add(listener);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!listeners.contains(listener)) {
					return;
				}
				AMapLocation location = new AMapLocation(provider);
				location.setLatitude(FIXED_LATITUDE);
				location.setLongitude(FIXED_LONGITUDE);
				location.setTime(System.currentTimeMillis());
				listener.onLocationChanged(location);
			}
		});
	}

	public void removeUpdates(AMapLocationListener listener) {
		listeners.remove(listener);
	}

	public void destroy() {
		listeners.clear();
	}
}
