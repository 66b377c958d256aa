/*
 * Stand-in for AMap's MapView, the map renderer (tiles need AMap's native engine and network): a
 * plain vertical LinearLayout in a map-like colour that holds one AMap. Its children are the
 * map's markers as icon views (tagged with the Marker; the content description is its title),
 * one below the other, then the open info window (tagged with a Marker[] holding its marker).
 * Nothing is placed by position or camera, and polylines are not drawn. Tapping a marker or the
 * info window goes to the AMap's listeners. onCreate posts the map's "loaded" event to the main
 * looper; onDestroy deactivates the my-location source.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amap.api.maps.model.Marker;

public class MapView extends LinearLayout {

	private final AMap map = new AMap(this);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean destroyed;

	public MapView(Context context) {
		super(context);
		init();
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		if (getBackground() == null) {
			setBackgroundColor(0xFFEAE6DC);
		}
	}

	public AMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed) {
					map.loaded();
				}
			}
		});
	}

	/**
	 * Does nothing in this stub; AMap's MapView must get this call to resume drawing the map.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		destroyed = true;
		map.destroy();
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	/** Rebuilds the marker and info-window views. */
	void redraw() {
		removeAllViews();
		Marker open = null;
		for (final Marker marker : map.getMarkers()) {
			ImageView iv = new ImageView(getContext());
			if (marker.getOptions().getIcon() != null) {
				iv.setImageResource(marker.getOptions().getIcon().getResId());
			} else {
				GradientDrawable dot = new GradientDrawable();
				dot.setShape(GradientDrawable.OVAL);
				dot.setColor(0xFFE53935);
				dot.setSize(dp(16), dp(16));
				iv.setImageDrawable(dot);
			}
			iv.setContentDescription(marker.getTitle());
			iv.setTag(marker);
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					map.markerClicked(marker);
				}
			});
			addView(iv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			if (marker.isInfoWindowShown()) {
				open = marker;
			}
		}
		if (open != null) {
			final Marker shown = open;
			View window = map.makeInfoWindow(shown);
			window.setTag(new Marker[] { shown });
			window.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					map.infoWindowClicked(shown);
				}
			});
			addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}

	private int dp(int v) {
		return Math.round(v * getResources().getDisplayMetrics().density);
	}
}
