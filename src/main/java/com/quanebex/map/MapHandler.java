/*
 * Keeps the latest drive, walk and bus route results, which arrive as Messages whose what field
 * names the route type and whose obj carries the result. getIntance hands out one shared instance,
 * so a result posted from one screen can be read by another through the getters once this
 * handler's looper has processed it.
 */
package com.quanebex.map;

import android.os.Handler;
import android.os.Message;

import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.WalkRouteResult;
import com.quanebex.utils.Const;

public class MapHandler extends Handler {
	private static MapHandler mapHandler;
	private DriveRouteResult driveRouteResult;
	private WalkRouteResult walkRouteResult;
	private BusRouteResult busRouteResult;
	
	private MapHandler(){
		super();
	}
	
	public static MapHandler getIntance(){
		if(mapHandler==null){
			mapHandler = new MapHandler();
		}
		return mapHandler;
	}
	
	public DriveRouteResult getDriveRouteResult(){
		return this.driveRouteResult;
	}
	
	public WalkRouteResult getWalkRouteResult(){
		return this.walkRouteResult;
	}
	
	public BusRouteResult getBusRouteResult(){
		return this.busRouteResult;
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// Other what values are ignored, and a null obj clears the stored result for that type.
		switch (msg.what) {
		case Const.ROUTE_DRIVE:
			this.driveRouteResult = (DriveRouteResult)msg.obj;
			break;
		case Const.ROUTE_WALK:
			this.walkRouteResult = (WalkRouteResult)msg.obj;
			break;
		case Const.ROUTE_BUS:
			this.busRouteResult = (BusRouteResult)msg.obj;
			break;
		}
	}
}
