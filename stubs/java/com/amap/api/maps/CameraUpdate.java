/*
 * Stand-in for AMap's CameraUpdate: a camera move for AMap.animateCamera, here the position moved
 * to.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public final class CameraUpdate {

	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
