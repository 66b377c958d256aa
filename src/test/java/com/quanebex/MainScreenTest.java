package com.quanebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanebex.application.MyApplication;
import com.quanebex.bean.Event;
import com.quanebex.server.StubServer;
import com.quanebex.service.UpdateVersionService;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * From the start (SplashActivity → MainActivity): the events tile and its list, the new-event and
 * new-message labels, the optional and forced update dialogs and the download they start.
 */
public class MainScreenTest extends AppTest {

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The row of the event with this id, as the list shows it, or null. */
	private static View eventRow(ListView list, int id) {
		ListAdapter adapter = list.getAdapter();
		// Only positions between the headers and footers are cast to Event. An id not on the list
		// gives null.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			if (((Event) adapter.getItem(i)).getId() == id) {
				return adapter.getView(i, null, list);
			}
		}
		return null;
	}

	@Test
	public void eventsTileOpensTheListAndClearsTheNewEventLabel() {
		Intent intent = launch();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		main.findViewById(R.id.main_event_rl).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		// A first load that fails ends the spinner and shows the list, which a pull loads again.
		server.answerNext("activity_list", 500, "");
		// This first screen gets the 500. Only the second screen, built from the same intent, is
		// checked for data.
		final EventActivity failed = Robolectric.buildActivity(EventActivity.class, started).setup().get();
		waitFor(() -> failed.findViewById(R.id.event_bar_id).getVisibility() == View.GONE);
		EventActivity events = Robolectric.buildActivity(EventActivity.class, started).setup().get();
		final ListView list = events.findViewById(R.id.event_listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		// The adapter holds two positions besides the 10 events of the first page.
		assertEquals(10, list.getAdapter().getCount() - 2);

		// The badge from end_day (seed: event 15 ends in 30 days, 4 today, 3 two days ago).
		assertEquals("还有30天结束", text(eventRow(list, 15), R.id.event_list_item_time));
		assertEquals("正在进行中", text(eventRow(list, 4), R.id.event_list_item_time));

		// Like from a row: the count goes up at once and the server keeps it.
		View row = eventRow(list, 13);
		int likes = Integer.parseInt(text(row, R.id.event_list_item_aixin_tv));
		row.findViewById(R.id.event_list_item_state).performClick();
		// The like count is read without waiting, so it must change at once.
		assertEquals(String.valueOf(likes + 1), text(row, R.id.event_list_item_aixin_tv));

		// A load-more that fails leaves the second page to the next try.
		server.answerNext("activity_list", 500, "");
		ListScreensTest.loadMore(list);
		waitFor(() -> "网络连接异常".equals(ShadowToast.getTextOfLatestToast()));
		// This gives the failed load-more time to finish before the retry.
		ListScreensTest.idleFor(100);

		// Load more through the footer: the second page, with the ended events.
		ListScreensTest.loadMore(list);
		// The second page adds 5 events: 10 + 5 = 15.
		waitFor(() -> list.getAdapter().getCount() - 2 == 15);
		assertEquals("2", server.lastRequest("activity_list").get("page"));
		View ended = eventRow(list, 3);
		assertEquals("已结束", text(ended, R.id.event_list_item_time));
		assertEquals(R.drawable.event_list_item_tv_over_bg,
				shadowOf(ended.findViewById(R.id.event_list_item_time).getBackground()).getCreatedFromResId());

		// Refresh: the first page again, with the like the server kept.
		events.onRefresh();
		waitFor(() -> list.getAdapter().getCount() - 2 == 10);
		assertEquals(String.valueOf(likes + 1), text(eventRow(list, 13), R.id.event_list_item_aixin_tv));

		// A row opens the event's detail.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent detail = shadowOf(events).getNextStartedActivity();
		assertEquals(EventDefiniteActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(((Event) list.getAdapter().getItem(1)).getId(), detail.getIntExtra("event_id", 0));

		// Back: result 10, the label shows the count; the newest id is stored, so the next launch
		// has no new event.
		events.onBackPressed();
		// The result of EventActivity is handed to the main screen by hand; it is not delivered on
		// its own.
		shadowOf(main).receiveResult(started, shadowOf(events).getResultCode(), shadowOf(events).getResultIntent());
		assertEquals("共" + intent.getIntExtra("event_count", -1) + "个活动", text(main.getWindow().getDecorView(), R.id.main_event_updata));
		// The default is true, so a missing extra fails this check just like a new event would.
		assertFalse(launch().getBooleanExtra("has_newEvent", true));

		// 关于我们 in the left menu: the version with its label.
		main.findViewById(R.id.menu_about_rl).performClick();
		assertEquals("版本：V1.0", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.about_version_tv));
	}

	@Test
	public void newOnlyWhenTheServerIdIsAboveTheStoredOne() {
		launch();
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		SharedPreferences sp = app.getSharedPreferences("quanebex_sp", Context.MODE_PRIVATE);
		// The stored event id equals the newest, and the stored message id is one below its
		// newest. Only a server id above the stored one counts as new.
		sp.edit().putInt("event_id", app.getNew_event_id()).putInt("msg_id", app.getNew_msg_id() - 1).commit();

		Intent intent = launch();
		// Each default is the opposite of the expected value, so a missing extra fails.
		assertFalse(intent.getBooleanExtra("has_newEvent", true));
		assertTrue(intent.getBooleanExtra("has_newMsg", false));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertEquals("共" + intent.getIntExtra("event_count", -1) + "个活动", text(main.getWindow().getDecorView(), R.id.main_event_updata));
		assertEquals("有新消息", text(main.getWindow().getDecorView(), R.id.main_my_new));
	}

	@Test
	public void homeDataMissingAFieldOrFailedStillOpensTheMainScreen() {
		// An ad_list without its fields (status 200) and a failed request (500) must both reach
		// the main screen, with coures_count 0.
		for (int code : new int[] {200, 500}) {
			server.answerNext("app_index", code, "{\"status\":1,\"data\":{\"ad_list\":{}}}");
			Intent intent = launch();
			assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(0, intent.getIntExtra("coures_count", -1));
		}
	}

	@Test
	public void optionalAndForcedUpdateThenTheDownload() {
		Intent service = null;
		// limit 1 gives the optional update dialog, and limit 2 gives the forced one.
		for (int limit = 1; limit <= 2; limit++) {
			StubServer.setAppVersion("9.1", limit);
			Intent intent;
			try {
				intent = launch();
			} finally {
				// The version is reset even when launch fails, so later launches are offered no
				// update.
				StubServer.setAppVersion("1.0", 1);
			}
			MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
			Dialog dialog = ShadowDialog.getLatestDialog();
			boolean optional = limit == 1;
			assertTrue(text(dialog.getWindow().getDecorView(), R.id.dialog_context_tv).contains(optional ? "建议立即更新" : "请立即更新"));
			assertEquals(optional, dialog.findViewById(R.id.dialog_cancel_tv).isShown());
			assertEquals(optional, shadowOf(dialog).isCancelable());
			dialog.findViewById(R.id.dialog_sure_tv).performClick();
			// After the loop this holds the service intent from the forced round, which the
			// download below uses.
			service = shadowOf(main).getNextStartedService();
			assertEquals(intent.getStringExtra("updata_url"), service.getStringExtra("url"));
			// The forced form closes the main screen.
			assertEquals(!optional, main.isFinishing());
		}

		UpdateVersionService update = Robolectric.buildService(UpdateVersionService.class, service).create().get();
		// Restarted after its process is killed, the service is handed its intent again.
		assertEquals(Service.START_REDELIVER_INTENT, update.onStartCommand(service, 0, 1));
		final ShadowNotificationManager notifications = shadowOf((NotificationManager) update.getSystemService(Context.NOTIFICATION_SERVICE));
		// Progress and completion use the same notification id, so the done notice replaces the
		// progress one.
		Notification progress = notifications.getNotification(1234);
		assertEquals("0%", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A tap on the progress opens the app.
		assertTrue(shadowOf(progress.contentIntent).isActivity());
		// The service stops itself once the download is finished.
		waitFor(() -> shadowOf(update).isStoppedBySelf());
		Notification done = notifications.getNotification(1234);
		assertEquals("下载完成,点击安装。", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The install intent is read out of the done notification's PendingIntent.
		Intent install = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertTrue(apk.length() > 0);
		// The downloaded file is removed so it does not stay behind after the test.
		apk.delete();
	}
}
