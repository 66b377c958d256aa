/*
 * Stand-in for AMap's map controller (AMap draws tiles with a native engine and a network key;
 * none of that exists here). It keeps the markers, the camera position, the listeners and the
 * my-location state; its MapView shows the markers and the open info window as plain views.
 * - onMapLoaded fires once, on the main looper after MapView.onCreate.
 * - A tap on a marker's view calls OnMarkerClickListener; when it returns false (or there is
 *   none) the default follows: the marker's info window opens.
 * - The info window is InfoWindowAdapter.getInfoWindow(marker), else getInfoContents(marker),
 *   else a text of title and snippet; a tap on it calls OnInfoWindowClickListener.
 * - setMyLocationEnabled(true) with a LocationSource activates the source; the positions it
 *   reports go nowhere (no location dot), and the camera does not follow them.
 * - animateCamera moves the camera at once and calls the callback's onFinish.
 * - addPolyline keeps the line; nothing draws it.
 */
package com.amap.api.maps;

import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

	public static final int LOCATION_TYPE_LOCATE = 1;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final MapView mapView;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private CameraPosition cameraPosition = new CameraPosition(
			new LatLng(LocationManagerProxy.FIXED_LATITUDE, LocationManagerProxy.FIXED_LONGITUDE), 10, 0, 0);
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMapLoadedListener mapLoadedListener;
	private boolean loaded;
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private boolean locationActive;

	private final LocationSource.OnLocationChangedListener locationChangedListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
		}
	};

	private final Runnable redraw = new Runnable() {
		@Override
		public void run() {
			mapView.redraw();
		}
	};

	AMap(MapView mapView) {
		this.mapView = mapView;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setLocationSource(LocationSource source) {
		if (locationActive) {
			locationSource.deactivate();
			locationActive = false;
		}
		locationSource = source;
		activateLocation();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		if (enabled) {
			activateLocation();
		} else {
			deactivateLocation();
		}
	}

	/**
	 * The type is ignored here. AMap uses it to set how the location layer behaves.
	 */
	public void setMyLocationType(int type) {
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		mapLoadedListener = listener;
	}

	/**
	 * moveToFit is ignored: the camera stays put. AMap moves it to show all added markers when it
	 * is true.
	 */
	public ArrayList<Marker> addMarkers(ArrayList<MarkerOptions> options, boolean moveToFit) {
		ArrayList<Marker> added = new ArrayList<Marker>();
		for (MarkerOptions o : options) {
			Marker marker = new Marker(o, markers, redraw);
			markers.add(marker);
			added.add(marker);
		}
		mapView.redraw();
		return added;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers, redraw);
		markers.add(marker);
		mapView.redraw();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		mapView.redraw();
		return polyline;
	}

	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		cameraPosition = update.position;
		mapView.redraw();
		if (callback != null) {
			callback.onFinish();
		}
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	List<Marker> getMarkers() {
		return markers;
	}

	List<Polyline> getPolylines() {
		return polylines;
	}

	void loaded() {
		if (!loaded) {
			loaded = true;
			if (mapLoadedListener != null) {
				mapLoadedListener.onMapLoaded();
			}
		}
	}

	void markerClicked(Marker marker) {
		boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
		if (!consumed) {
			marker.showInfoWindow();
		}
	}

	void infoWindowClicked(Marker marker) {
		if (infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	View makeInfoWindow(Marker marker) {
		View view = null;
		if (infoWindowAdapter != null) {
			view = infoWindowAdapter.getInfoWindow(marker);
			if (view == null) {
				view = infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (view == null) {
			TextView tv = new TextView(mapView.getContext());
			tv.setBackgroundColor(0xFFFFFFFF);
			tv.setPadding(16, 8, 16, 8);
			String text = marker.getTitle() != null ? marker.getTitle() : "";
			if (marker.getSnippet() != null) {
				text = text + "\n" + marker.getSnippet();
			}
			tv.setText(text);
			view = tv;
		}
		return view;
	}

	void destroy() {
		deactivateLocation();
	}

	private void activateLocation() {
		if (myLocationEnabled && locationSource != null && !locationActive) {
			locationActive = true;
			locationSource.activate(locationChangedListener);
		}
	}

	private void deactivateLocation() {
		if (locationActive) {
			locationActive = false;
			locationSource.deactivate();
		}
	}
}
