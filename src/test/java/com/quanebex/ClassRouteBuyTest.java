/*
 * Robolectric tests that start the class list, route and purchase screens directly, with
 * hand-built intents where needed. The class test pages twelve classes ten at a time, opens a
 * class and the map, and filters through the area popup by street and by distance. The route test
 * checks driving and bus distance and time on RouteActivity and RouteMapActivity. The purchase
 * test sets PaymentService's paid flag to cover both outcomes of the confirm dialog.
 */
package com.quanebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.pay.PaymentService;
import com.quanebex.bean.ClassBean;
import com.quanebex.map.MapActivity;
import com.quanebex.map.RouteActivity;
import com.quanebex.map.RouteMapActivity;
import com.quanebex.view.AutoListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Screens nothing in the program opens, started directly: classes list, route, purchase. */
public class ClassRouteBuyTest extends AppTest {

	@Test
	public void classesListFromServerFiltersByAreaOpensClassAndMap() {
		final LookClassActivity look = Robolectric.buildActivity(LookClassActivity.class).setup().get();
		final AutoListView list = look.findViewById(R.id.look_class_listview);
		// Every class comes in the first reply; the list shows ten, the rest on load-more.
		waitFor(() -> rows(list) == 10);
		ListScreensTest.loadMore(list);
		assertEquals(12, rows(list));
		assertEquals("Python进阶", ((ClassBean) row(list, 11)).getName());
		// The same position is used to read the row's view and to click it, so the detail opened
		// belongs to the row just checked.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("钢琴启蒙班", ((TextView) row.findViewById(R.id.look_class_item_name_tv)).getText().toString());
		assertEquals("￥ 2400", ((TextView) row.findViewById(R.id.look_class_item_money)).getText().toString());
		list.performItemClick(row, 1, 1);
		Intent detail = shadowOf(look).getNextStartedActivity();
		assertEquals(ClassDefiniteActivity.class.getName(), detail.getComponent().getClassName());
		ClassDefiniteActivity definite = Robolectric.buildActivity(ClassDefiniteActivity.class, detail).setup().get();
		assertEquals("课程编号：1", ((TextView) definite.findViewById(R.id.class_definite_id_tv)).getText().toString());

		// The location button opens MapActivity with type "more".
		look.findViewById(R.id.look_class_title_gps).performClick();
		Intent map = shadowOf(look).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("more", map.getStringExtra("type"));

		// 西湖区 → 西溪街道: the classes of the one school there.
		TextView area = look.findViewById(R.id.look_class_classify_area_tv);
		area.performClick();
		tapPopup(R.id.area_selection_area, 3);
		tapPopup(R.id.area_selection_road, 2);
		waitFor(() -> rows(list) == 2);
		assertEquals("西溪街道", area.getText().toString());
		// The request sends the district name in "area", while the label shows the chosen street.
		assertEquals("西湖区", server.lastRequest("course_list").get("area"));
		assertEquals("剑桥英语一级", ((ClassBean) row(list, 0)).getName());

		// 附近 → 2000米 clears area and street.
		area.performClick();
		// Area index 0 is the nearby option and road index 2 picks 2000米; the next request has an
		// empty street, and the list returns to ten rows.
		tapPopup(R.id.area_selection_area, 0);
		tapPopup(R.id.area_selection_road, 2);
		waitFor(() -> rows(list) == 10);
		assertEquals("2000米", area.getText().toString());
		assertEquals("", server.lastRequest("course_list").get("street"));
	}

	@Test
	public void driveAndBusRoutesShowDistanceAndTimeOnRouteMap() {
		// 0.018 degrees of latitude is 2001.5 m; driving at 10 m/s takes 200 s, the bus at 6 m/s 334 s.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteActivity.class);
		// Both points share a longitude, so the whole distance comes from the 0.018-degree
		// difference in latitude.
		intent.putExtra("start_lat", 30.25);
		intent.putExtra("start_long", 120.16);
		intent.putExtra("end_lat", 30.268);
		intent.putExtra("end_long", 120.16);
		RouteActivity route = Robolectric.buildActivity(RouteActivity.class, intent).setup().get();
		// Idling the main looper delivers the route result before the labels are read.
		shadowOf(Looper.getMainLooper()).idle();
		// 2001.5 m shows as 2.0 km. The 200 s drive shows as 3 minutes and the 334 s bus ride
		// later as 6, which fits rounding to the nearest minute.
		assertEquals("2.0 公里", ((TextView) route.findViewById(R.id.route_load_dis)).getText().toString());
		assertEquals("3 分钟", ((TextView) route.findViewById(R.id.route_load_time)).getText().toString());

		route.findViewById(R.id.route_load_rl).performClick();
		Intent next = shadowOf(route).getNextStartedActivity();
		// Opening the map after the driving tab passes route_type 2; after the bus tab it passes
		// 1.
		assertEquals(2, next.getIntExtra("route_type", 0));
		shadowOf(Looper.getMainLooper()).idle();
		RouteMapActivity routeMap = Robolectric.buildActivity(RouteMapActivity.class, next).setup().get();
		assertEquals("2.0 公里  3 分钟", ((TextView) routeMap.findViewById(R.id.route_map_info_tv)).getText().toString());

		// Switching to the bus tab recomputes only the time; the distance stays 2.0 km.
		route.findViewById(R.id.route_bus_rl).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("6 分钟", ((TextView) route.findViewById(R.id.route_load_time)).getText().toString());
		route.findViewById(R.id.route_load_rl).performClick();
		next = shadowOf(route).getNextStartedActivity();
		assertEquals(1, next.getIntExtra("route_type", 0));
		shadowOf(Looper.getMainLooper()).idle();
		routeMap = Robolectric.buildActivity(RouteMapActivity.class, next).setup().get();
		assertEquals("2.0 公里  6 分钟", ((TextView) routeMap.findViewById(R.id.route_map_info_tv)).getText().toString());
		MapView map = routeMap.findViewById(R.id.route_map);
		List<String> markers = new ArrayList<String>();
		// Markers are found as child views tagged with a Marker, and their titles must be exactly
		// the start and the end, in that order.
		for (int i = 0; i < map.getChildCount(); i++) {
			if (map.getChildAt(i).getTag() instanceof Marker) {
				markers.add(((Marker) map.getChildAt(i).getTag()).getTitle());
			}
		}
		assertEquals(Arrays.asList("起点", "终点"), markers);
	}

	@Test
	public void unpaidPurchaseStaysOnBuyScreenPaidReachesSuccess() {
		BuyActivity buy = Robolectric.buildActivity(BuyActivity.class).setup().get();
		buy.findViewById(R.id.buy_buy_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.buy_twice_dialog_sure).performClick();
		// While unpaid, confirming shows the not-completed toast, starts no activity and leaves
		// the buy screen open.
		assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(buy).getNextStartedActivity());
		assertFalse(buy.isFinishing());

		// The finally block resets the paid flag even if the click throws, so other tests see the
		// unpaid default.
		PaymentService.setPaidForTest(true);
		try {
			dialog.findViewById(R.id.buy_twice_dialog_sure).performClick();
		} finally {
			PaymentService.setPaidForTest(false);
		}
		// A paid confirm closes the dialog and opens BuySuccessActivity, whose back button
		// finishes it.
		assertFalse(dialog.isShowing());
		Intent success = shadowOf(buy).getNextStartedActivity();
		assertEquals(BuySuccessActivity.class.getName(), success.getComponent().getClassName());
		BuySuccessActivity done = Robolectric.buildActivity(BuySuccessActivity.class, success).setup().get();
		done.findViewById(R.id.buy_success_back_iv).performClick();
		assertTrue(done.isFinishing());
	}
}
