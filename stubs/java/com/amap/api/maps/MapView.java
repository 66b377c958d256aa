/*
 * Stand-in for AMap's MapView. No tiles (they need AMap's native engine and network): a plain
 * FrameLayout in a map-like colour that holds one AMap and draws its markers as icon views (the
 * content description is the marker's title) and the open info window above its marker, placed
 * by a Web Mercator projection of the camera (256 dp tiles), with the polylines drawn under
 * them. Tapping a marker or the info window
 * goes to the AMap's listeners. onCreate posts the map's "loaded" event to the main looper;
 * onDestroy deactivates the my-location source.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import java.util.List;

public class MapView extends FrameLayout {

	private static final double TILE_DP = 256;

	private final AMap map = new AMap(this);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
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
		invalidate();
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

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int w = right - left;
		int h = bottom - top;
		CameraPosition camera = map.getCameraPosition();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			Object tag = child.getTag();
			Marker marker = tag instanceof Marker ? (Marker) tag : tag instanceof Marker[] ? ((Marker[]) tag)[0] : null;
			if (marker == null || marker.getPosition() == null) {
				continue;
			}
			double[] p = toScreen(marker.getPosition(), camera, w, h);
			int cw = child.getMeasuredWidth();
			int ch = child.getMeasuredHeight();
			int x;
			int y;
			if (tag instanceof Marker) {
				x = (int) Math.round(p[0] - cw * marker.getOptions().getAnchorU());
				y = (int) Math.round(p[1] - ch * marker.getOptions().getAnchorV());
			} else {
				x = (int) Math.round(p[0] - cw / 2.0);
				y = (int) Math.round(p[1] - ch - dp(32));
			}
			child.layout(x, y, x + cw, y + ch);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		CameraPosition camera = map.getCameraPosition();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(dp(4));
		for (Polyline line : map.getPolylines()) {
			linePaint.setColor(line.getColor());
			double[] last = null;
			for (LatLng point : line.getPoints()) {
				double[] p = toScreen(point, camera, getWidth(), getHeight());
				if (last != null) {
					canvas.drawLine((float) last[0], (float) last[1], (float) p[0], (float) p[1], linePaint);
				}
				last = p;
			}
		}
		super.dispatchDraw(canvas);
	}

	/** The camera that shows all the given markers (their centre, the deepest zoom that fits). */
	CameraPosition fit(List<Marker> markers, CameraPosition current) {
		double minX = 1, maxX = 0, minY = 1, maxY = 0;
		for (Marker m : markers) {
			if (m.getPosition() == null) {
				continue;
			}
			double[] n = normalized(m.getPosition());
			minX = Math.min(minX, n[0]);
			maxX = Math.max(maxX, n[0]);
			minY = Math.min(minY, n[1]);
			maxY = Math.max(maxY, n[1]);
		}
		if (minX > maxX) {
			return current;
		}
		double cx = (minX + maxX) / 2;
		double cy = (minY + maxY) / 2;
		LatLng target = new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * cy)))), cx * 360 - 180);
		int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		int h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
		double world = TILE_DP * getResources().getDisplayMetrics().density;
		double zoom = 18;
		if (maxX > minX) {
			zoom = Math.min(zoom, log2(w * 0.8 / ((maxX - minX) * world)));
		}
		if (maxY > minY) {
			zoom = Math.min(zoom, log2(h * 0.8 / ((maxY - minY) * world)));
		}
		zoom = Math.max(3, zoom);
		return new CameraPosition(target, (float) zoom, current.tilt, current.bearing);
	}

	private double[] toScreen(LatLng position, CameraPosition camera, int w, int h) {
		double scale = TILE_DP * getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
		double[] p = normalized(position);
		double[] c = normalized(camera.target);
		return new double[] { w / 2.0 + (p[0] - c[0]) * scale, h / 2.0 + (p[1] - c[1]) * scale };
	}

	/** Web Mercator position in [0,1] x [0,1]. */
	private static double[] normalized(LatLng p) {
		double lat = Math.max(-85.0511, Math.min(85.0511, p.latitude));
		double sin = Math.sin(Math.toRadians(lat));
		return new double[] { (p.longitude + 180) / 360, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI) };
	}

	private static double log2(double v) {
		return Math.log(v) / Math.log(2);
	}

	private int dp(int v) {
		return Math.round(v * getResources().getDisplayMetrics().density);
	}
}
