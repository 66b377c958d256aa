/*
 * Exercises the school, event and tutor detail screens and the map screen under Robolectric
 * against the test server. Its static helpers are shared with CollectionsTest: loggedIn stores an
 * already logged-in user, logInThroughDialog goes through the login dialog a screen opens, and
 * tapAndWait taps a control and waits for its toast. Each screen is built from an intent shaped
 * like its caller's, and the test waits for a loaded field before asserting. Intents a screen
 * starts are only recorded; next pops them, and where needed the started screen is built from that
 * intent, while results are read from the shadow's result code and intent.
 */
package com.quanebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.quanebex.bean.User;
import com.quanebex.map.MapActivity;
import com.quanebex.view.LoginDialog;
import com.lidroid.xutils.DbUtils;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The detail screens started as their callers start them: school (SchoolActivity), event
 * (EventActivity), tutor (LookTeacherActivity), and the map (SchoolDefiniteActivity, SchoolActivity).
 */
public class DetailScreensTest extends AppTest {

	/** A user logged in with the server, stored as LoginDialog stores it. */
	static User loggedIn(String mobile) throws Exception {
		get("send_code.php?mobile=" + mobile);
		// The server keeps the code it sent for each mobile, so the login request can use it
		// straight away.
		JSONObject d = get("user_api.php?mobile=" + mobile + "&code=" + server.lastCode(mobile)).getJSONObject("data");
		User u = new User();
		// Guest name, uid, username and nickname are the fields filled; saving through DbUtils
		// makes this the user the screens read from the database.
		u.setGuest_name("guest-" + mobile);
		u.setuID(d.getInt("uid"));
		u.setName(d.getString("username"));
		u.setNick_name(d.getString("nickname"));
		DbUtils.create(RuntimeEnvironment.getApplication()).save(u);
		return u;
	}

	/** Logs in through the LoginDialog the screen has just opened. */
	static void logInThroughDialog(String mobile) {
		final Dialog d = ShadowDialog.getLatestDialog();
		// Fails at once if the screen opened some other dialog or none.
		assertTrue(d instanceof LoginDialog && d.isShowing());
		((EditText) d.findViewById(R.id.regist_tel_et)).setText(mobile);
		d.findViewById(R.id.regist_autocode_btn).performClick();
		// The code is only known after the code request has reached the server, so typing it must
		// wait.
		waitFor(() -> server.lastCode(mobile) != null);
		((EditText) d.findViewById(R.id.regist_autocode_et)).setText(server.lastCode(mobile));
		d.findViewById(R.id.regist_log_in_btn).performClick();
		// The dialog closing is taken as the sign that the login answer has arrived.
		waitFor(() -> !d.isShowing());
	}

	static void waitForToast(String text) {
		// Polls until the latest toast has this text; an older toast with the same text also
		// matches, which tapAndWait avoids by resetting first.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Intent intent(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}

	/**
	 * Pops the next started intent, so each call sees a new one; null when nothing was started, as
	 * the map checks rely on.
	 */
	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Starts the school page with the extras its list passes (id and list-image path), plus
	 * from_fragment for a start from the collection screen, and waits until the name is filled,
	 * which means the detail request has answered.
	 */
	private static SchoolDefiniteActivity school(int id, boolean fromCollection) {
		Intent in = intent(SchoolDefiniteActivity.class).putExtra("school_id", id)
				.putExtra("school_url", "uploads/mechanism/" + id + "_list.png");
		if (fromCollection) {
			in.putExtra("from_fragment", true);
		}
		final SchoolDefiniteActivity a = Robolectric.buildActivity(SchoolDefiniteActivity.class, in).setup().get();
		waitFor(() -> text(a, R.id.school_definite_name).length() > 0);
		return a;
	}

	/**
	 * Same for an event; dayNum may be null, as in the price test.
	 */
	private static EventDefiniteActivity event(int id, String dayNum, boolean fromCollection) {
		Intent in = intent(EventDefiniteActivity.class).putExtra("event_id", id).putExtra("day_num", dayNum)
				.putExtra("event_url", "uploads/activity/" + id + ".jpg");
		if (fromCollection) {
			in.putExtra("from_fragment", true);
		}
		final EventDefiniteActivity a = Robolectric.buildActivity(EventDefiniteActivity.class, in).setup().get();
		waitFor(() -> text(a, R.id.event_definite_name).length() > 0);
		return a;
	}

	/**
	 * The tutor page needs only teacher_id, with the same from_fragment flag for a start from the
	 * collection screen.
	 */
	private static HomeTeacherActivity tutor(int id, boolean fromCollection) {
		Intent in = intent(HomeTeacherActivity.class).putExtra("teacher_id", id);
		if (fromCollection) {
			in.putExtra("from_fragment", true);
		}
		final HomeTeacherActivity a = Robolectric.buildActivity(HomeTeacherActivity.class, in).setup().get();
		waitFor(() -> text(a, R.id.home_teacher_name).length() > 0);
		return a;
	}

	/** Taps a control that runs the collect animation, and waits for the server's answer. */
	static void tapAndWait(Activity a, int id, String toast) {
		// Clearing the toasts first keeps an earlier identical toast from ending the wait before
		// this tap's answer.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		waitForToast(toast);
	}

	/**
	 * School page as a guest: header data, teacher grid paging, the intro web view and its image
	 * bridge, and the tel, map and share actions.
	 */
	@Test
	public void schoolDetailShowsTheSchoolAndOpensWhatItNames() throws Exception {
		guest("guest-school");
		final SchoolDefiniteActivity a = school(1, false);
		assertEquals("启明星钢琴艺术中心", text(a, R.id.school_definite_name));
		assertEquals("上城区平海路18号2楼", text(a, R.id.school_definite_address));
		assertEquals(3, ((LinearLayout) a.findViewById(R.id.school_definite_circle_ll)).getChildCount());
		assertEquals("环境干净，琴也好。", text(a, R.id.school_definite_comment_item_content));
		GridView teachers = a.findViewById(R.id.school_definite_gridview);
		// Four teachers show until look-more, which reveals the fifth.
		assertEquals(4, teachers.getAdapter().getCount());
		a.findViewById(R.id.school_definite_look_more_btn).performClick();
		assertEquals(5, teachers.getAdapter().getCount());

		// The intro: its images fit the width; a tapped image opens in ShowWebImageActivity.
		WebView web = a.findViewById(R.id.school_definite_feature_web);
		ShadowWebView shadowWeb = shadowOf(web);
		String html = shadowWeb.getLastLoadDataWithBaseURL().data;
		// The HTML given to the WebView carries the intro text with its images set to width 100%.
		assertTrue(html.contains("专注少儿钢琴启蒙") && html.contains("style=\"width:100%\""));
		// onPageFinished is called by hand because no page really loads; the client then injects a
		// script through loadUrl that sends image taps to window.imagelistner.openImage.
		shadowWeb.getWebViewClient().onPageFinished(web, "");
		assertTrue(shadowWeb.getLastLoadedUrl().contains("window.imagelistner.openImage(this.src)"));
		Object bridge = shadowWeb.getJavascriptInterface("imagelistner");
		String img = "http://www.app-server.example/uploads/memo/1.jpg";
		// Calls the bridge by reflection, as the page's script would; the page must start
		// ShowWebImageActivity with that URL in the image extra.
		bridge.getClass().getMethod("openImage", String.class).invoke(bridge, img);
		Intent show = next(a);
		assertEquals(img, show.getStringExtra("image"));
		final ShowWebImageActivity big = Robolectric.buildActivity(ShowWebImageActivity.class, show).setup().get();
		// The wait ends when the big-image screen has set a drawable from the URL.
		waitFor(() -> ((ImageView) big.findViewById(R.id.iv)).getDrawable() != null);

		teachers.performItemClick(teachers.getChildAt(0), 0, 0);
		Intent teacher = next(a);
		assertEquals(TeacherDefiniteActivity.class.getName(), teacher.getComponent().getClassName());
		assertEquals(1, teacher.getIntExtra("teacher_id", 0));
		a.findViewById(R.id.school_definite_send_comment_rl).performClick();
		assertEquals(1, next(a).getIntExtra("school_id", 0));

		// The server counts calls per school; the dial tap must also report one more call for
		// school 1.
		int calls = server.api().telCount(1);
		a.findViewById(R.id.school_definit_tel_rl).performClick();
		Intent dial = next(a);
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:0571-87001001", dial.getDataString());
		waitFor(() -> server.api().telCount(1) == calls + 1);

		a.findViewById(R.id.school_definite_address_btn).performClick();
		Intent map = next(a);
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(30.259, map.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(120.168, map.getDoubleExtra("longitude", 0), 1e-9);
		assertEquals("启明星钢琴艺术中心", map.getStringExtra("school_name"));

		a.findViewById(R.id.school_definite_share).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		// The share tap starts a chooser that wraps the share intent in EXTRA_INTENT; its text
		// joins name and address with a full-width colon.
		Intent share = next(a).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals("启明星钢琴艺术中心：上城区平海路18号2楼", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Collect as a guest: the tap asks for login first, and once logged in the collect goes
	 * through without a second tap.
	 */
	@Test
	public void schoolCollectAsksLoginFirstThenTogglesAndReportsRemovalWith40() throws Exception {
		guest("guest-school-collect");
		SchoolDefiniteActivity a = school(2, true);
		a.findViewById(R.id.school_definite_collection).performClick();
		// Reset before logging in, so the awaited 收藏成功 toast is the one that follows the login.
		ShadowToast.reset();
		logInThroughDialog("13800003011");
		waitForToast("收藏成功");
		User user = loggedInUser();
		String who = "&u_id=" + user.getuID() + "&user_name=" + user.getName();
		// status 1 means the user has a mechanism collection on the server; after uncollecting it
		// reads 0.
		assertEquals(1, get("collection_select.php?obj_type=mechanism" + who).getInt("status"));
		tapAndWait(a, R.id.school_definite_collection, "取消收藏");
		assertEquals(0, get("collection_select.php?obj_type=mechanism" + who).getInt("status"));
		a.onBackPressed();
		// Leaving uncollected reports result 40 with the school id, which the collection list uses
		// to drop the row.
		assertEquals(40, shadowOf(a).getResultCode());
		assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("school_id", 0));

		// Collected on the server: the screen opens collected; back without a change reports nothing.
		get("collection_api.php?ac=add&obj_type=mechanism&obj_id=2" + who);
		SchoolDefiniteActivity again = school(2, true);
		// A school already collected on the server opens with the filled collection icon, and
		// leaving it unchanged sets no result.
		assertEquals(R.drawable.collection_iv_pre,
				shadowOf(((ImageView) again.findViewById(R.id.school_definite_collection)).getDrawable()).getCreatedFromResId());
		again.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
	}

	/**
	 * Reads the first stored User row, which after logInThroughDialog is the logged-in user.
	 */
	static User loggedInUser() throws Exception {
		return DbUtils.create(RuntimeEnvironment.getApplication()).findFirst(
				com.lidroid.xutils.db.sqlite.Selector.from(User.class));
	}

	/**
	 * Event page as a guest: fields, a like counted once per user across openings, the tel, map,
	 * sponsor and share actions, and an id the server no longer has.
	 */
	@Test
	public void eventDetailShowsTheEventLikesOnceAndOpensWhatItNames() throws Exception {
		guest("guest-event");
		String who = "&u_id=0&user_name=guest-event";
		// Baseline like count, read before the page's like changes it.
		int likes = get("activity_info.php?ac_id=1" + who).getJSONObject("data").getInt("likes");
		final EventDefiniteActivity a = event(1, "还有5天结束", false);
		LocalDate today = LocalDate.now();
		assertEquals("少儿钢琴公益音乐会", text(a, R.id.event_definite_name));
		assertEquals("启明星钢琴艺术中心", text(a, R.id.event_definite_sponsor));
		// The seeded event runs from ten days ago to five days ahead, so the expected range is
		// built from today.
		assertEquals(today.minusDays(10) + " -- " + today.plusDays(5), text(a, R.id.event_definite_time));
		assertEquals("还有5天结束", text(a, R.id.event_definite_time_over));
		assertEquals("上城区平海路18号2楼", text(a, R.id.event_definite_address));
		assertTrue(shadowOf((WebView) a.findViewById(R.id.event_definite_webview)).getLastLoadDataWithBaseURL().data
				.contains("小学员同台演出"));

		a.findViewById(R.id.event_definite_like_rl).performClick();
		// The wait ends once the like count text is non-empty; it must then read the baseline plus
		// one.
		waitFor(() -> text(a, R.id.event_definite_like_num).length() > 0);
		assertEquals(String.valueOf(likes + 1), text(a, R.id.event_definite_like_num));
		a.findViewById(R.id.event_definite_like_rl).performClick();
		// The second tap on the same page gets the toast at once, without a request to wait for.
		assertEquals("已经“赞”过一次", ShadowToast.getTextOfLatestToast());
		// Opened again: the server kept one like for this user and the screen refuses another.
		EventDefiniteActivity again = event(1, "还有5天结束", false);
		assertEquals(String.valueOf(likes + 1), text(again, R.id.event_definite_like_num));
		ShadowToast.reset();
		again.findViewById(R.id.event_definite_like_rl).performClick();
		assertEquals("已经“赞”过一次", ShadowToast.getTextOfLatestToast());
		assertEquals(likes + 1, get("activity_info.php?ac_id=1" + who).getJSONObject("data").getInt("likes"));

		a.findViewById(R.id.event_definite_tel_rl).performClick();
		assertEquals("tel:0571-87001001", next(a).getDataString());
		a.findViewById(R.id.event_definite_address_btn).performClick();
		Intent map = next(a);
		assertEquals(30.259, map.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(120.168, map.getDoubleExtra("longitude", 0), 1e-9);
		// Map extras for an event also carry the sponsoring school's id.
		assertEquals(1, map.getIntExtra("school_id", 0));
		a.findViewById(R.id.event_definite_sponsor_rl).performClick();
		Intent school = next(a);
		assertEquals(SchoolDefiniteActivity.class.getName(), school.getComponent().getClassName());
		assertEquals(1, school.getIntExtra("school_id", 0));
		a.findViewById(R.id.event_definite_share).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent share = next(a).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("【少儿钢琴公益音乐会】"));

		// An event the server no longer has gives no place: the map button opens nothing.
		final EventDefiniteActivity gone = Robolectric.buildActivity(EventDefiniteActivity.class,
				intent(EventDefiniteActivity.class).putExtra("event_id", 99)).setup().get();
		// For id 99 the only sign that loading ended is the progress bar hiding.
		waitFor(() -> gone.findViewById(R.id.event_definite_bar_id).getVisibility() == View.GONE);
		gone.findViewById(R.id.event_definite_address_btn).performClick();
		// No place was loaded, so the map tap starts nothing.
		assertNull(next(gone));
	}

	/**
	 * A zero price shows 免费 on an event and 面议 on a tutor; event 1 and tutor 3 are the zero-priced
	 * ones, while event 2 and tutor 1 show their prices.
	 */
	@Test
	public void pricesZeroShowFreeForEventsAndNegotiableForTutors() throws Exception {
		guest("guest-prices");
		assertEquals("免费", text(event(1, null, false), R.id.event_definite_money));
		assertEquals("￥ 50", text(event(2, null, false), R.id.event_definite_money));
		assertEquals("面议", text(tutor(3, false), R.id.home_teacher_value));
		assertEquals("￥120/小时", text(tutor(1, false), R.id.home_teacher_value));
	}

	/**
	 * An event opened from collections reports 30 only when left uncollected; collecting again
	 * before leaving resets the flag and back reports nothing.
	 */
	@Test
	public void eventCollectTogglesAndReports30OnlyWhenLeftUncollected() throws Exception {
		User user = loggedIn("13800003012");
		String who = "&u_id=" + user.getuID() + "&user_name=" + user.getName();
		get("collection_api.php?ac=add&obj_type=activity&obj_id=2" + who);
		// Uncollected, then collected again: back reports nothing (delete_collection is reset).
		EventDefiniteActivity a = event(2, "还有1天结束", true);
		// The event toasts end in a full-width exclamation mark, unlike the school ones.
		tapAndWait(a, R.id.event_definite_collection, "取消收藏！");
		tapAndWait(a, R.id.event_definite_collection, "收藏成功！");
		a.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertEquals(1, get("collection_select.php?obj_type=activity" + who).getInt("status"));
		// Left uncollected: back reports 30 with the event.
		EventDefiniteActivity b = event(2, "还有1天结束", true);
		tapAndWait(b, R.id.event_definite_collection, "取消收藏！");
		b.findViewById(R.id.event_definite_back_iv).performClick();
		assertEquals(30, shadowOf(b).getResultCode());
		assertEquals(2, shadowOf(b).getResultIntent().getIntExtra("event_id", 0));
	}

	/**
	 * Tutor page for a logged-in user: profile fields, course labels, the weekly plan grid, the
	 * tel action and a collect toggle that reports 50 on leaving.
	 */
	@Test
	public void tutorPageShowsTheTutorCallsAndCollects() throws Exception {
		User user = loggedIn("13800003013");
		HomeTeacherActivity a = tutor(1, true);
		assertEquals("张老师", text(a, R.id.home_teacher_name));
		assertEquals("家教ID：10001", text(a, R.id.home_teacher_code));
		assertEquals("5年", text(a, R.id.home_teacher_age));
		assertEquals("西湖区/上城区", text(a, R.id.home_teacher_area));
		assertEquals("小学数学", text(a, R.id.home_teacher_label_tv1));
		assertEquals("初中数学", text(a, R.id.home_teacher_label_tv2));
		assertEquals(View.GONE, a.findViewById(R.id.home_teacher_label_tv3).getVisibility());
		// Four courses: the first three show.
		HomeTeacherActivity four = tutor(10, false);
		assertEquals("初中物理", text(four, R.id.home_teacher_label_tv3));
		assertEquals(View.VISIBLE, four.findViewById(R.id.home_teacher_label_tv3).getVisibility());
		assertEquals("杭州市学军小学", text(a, R.id.home_teacher_school));
		// Plan "1,4,7,13,16,22,23": Mon/Thu/Sun mornings, Sat afternoon, Tue evening, winter, summer.
		GridView week = a.findViewById(R.id.home_teacher_time_grid);
		StringBuilder ticks = new StringBuilder();
		for (int i = 0; i < week.getAdapter().getCount(); i++) {
			TextView cell = week.getAdapter().getView(i, null, week).findViewById(R.id.home_teacher_item_tv);
			if ("✓".equals(cell.getText().toString())) {
				ticks.append(i).append(' ');
			}
		}
		// The expected indices fit cell = 8 × ((p − 1) / 7 + 1) + (p − 1) % 7 + 1 for plan values
		// 1 to 21: 1, 4 and 7 give 9, 12 and 15; 13 gives 8 × 2 + 5 + 1 = 22; 16 gives 8 × 3 + 1 +
		// 1 = 26.
		assertEquals("9 12 15 22 26 ", ticks.toString());
		// Plan values 22 and 23 have no grid cell; these two text views are only required to be
		// non-empty.
		assertFalse(text(a, R.id.home_teacher_hanjia_kuangti_tv).isEmpty());
		assertFalse(text(a, R.id.home_teacher_shujia_kuangti_tv).isEmpty());

		a.findViewById(R.id.home_teacher_tel_rl).performClick();
		assertEquals("tel:4000000000", next(a).getDataString());

		String who = "&u_id=" + user.getuID() + "&user_name=" + user.getName();
		// Tutor toasts differ from the school ones: removal shows 取消成功.
		tapAndWait(a, R.id.home_teacher_collection, "收藏成功");
		assertEquals(1, get("collection_select.php?obj_type=tutor" + who).getInt("status"));
		tapAndWait(a, R.id.home_teacher_collection, "取消成功");
		a.onBackPressed();
		// Leaving after uncollecting reports 50 with the teacher id.
		assertEquals(50, shadowOf(a).getResultCode());
		assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("teacher_id", 0));
	}

	/**
	 * Booking as a guest: login first, then a confirm dialog, a progress dialog and the server's
	 * answer as a toast; a second booking is refused by the server.
	 */
	@Test
	public void tutorBookingAsksLoginFirstShowsProgressAndTheServersAnswer() throws Exception {
		guest("guest-book");
		HomeTeacherActivity a = tutor(2, false);
		a.findViewById(R.id.home_teacher_yuyue_rl).performClick();
		logInThroughDialog("13800003014");
		// After login the booking goes on to the confirm dialog without another tap.
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("是否确定预约这位家教？", ((TextView) confirm.findViewById(R.id.dialog_context_tv)).getText().toString());
		confirm.findViewById(R.id.dialog_sure_tv).performClick();
		waitForToast("预约成功,半个小时内将会联系到您");
		// The latest dialog is the progress dialog, with its text in login_dialog_tv, and it is
		// dismissed once the answer has arrived.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof android.app.ProgressDialog);
		assertEquals("正在预约中...", ((TextView) progress.findViewById(R.id.login_dialog_tv)).getText().toString());
		assertFalse(progress.isShowing());
		// Logged in now: no login dialog, and the server answers that this tutor is booked.
		a.findViewById(R.id.home_teacher_yuyue_rl).performClick();
		// The server refuses a second booking of the same tutor by this user.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure_tv).performClick();
		waitForToast("您已经预约过该老师");
	}

	/**
	 * Finds a MapView child by its tag: with infoWindow true, the one tagged with a Marker array;
	 * otherwise the one tagged with a Marker of the given title, so title must be non-null in that
	 * case. Returns null when none matches.
	 */
	private static View mapChild(MapView map, boolean infoWindow, String title) {
		for (int i = 0; i < map.getChildCount(); i++) {
			Object tag = map.getChildAt(i).getTag();
			if (infoWindow ? tag instanceof Marker[] : tag instanceof Marker && title.equals(((Marker) tag).getTitle())) {
				return map.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Registers a package with the shadow PackageManager so the map screen's check for installed
	 * navigation apps finds it.
	 */
	private static void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.name = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Map of one school: its marker and info window, opening the school, and navigation with no
	 * map app, with one, and with both through a chooser.
	 */
	@Test
	public void mapOfOneSchoolShowsItOpensItAndHandsNavigationToAMapApp() throws Exception {
		guest("guest-map");
		SchoolDefiniteActivity school = school(1, false);
		school.findViewById(R.id.school_definite_address_btn).performClick();
		MapActivity a = Robolectric.buildActivity(MapActivity.class, next(school)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		MapView map = a.findViewById(R.id.map);
		// With one school, the marker's title is the school id, 1.
		Marker marker = (Marker) mapChild(map, false, "1").getTag();
		assertEquals(30.259, marker.getPosition().latitude, 1e-9);
		assertEquals(120.168, marker.getPosition().longitude, 1e-9);
		// The info window is already open for the single school.
		View window = mapChild(map, true, null);
		assertEquals("启明星钢琴艺术中心", ((TextView) window.findViewById(R.id.custom_info_window_tv)).getText().toString());
		window.performClick();
		Intent open = next(a);
		assertEquals(SchoolDefiniteActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("school_id", 0));

		View go = a.findViewById(R.id.map_select_rl);
		go.performClick();
		// With no navigation app installed the tap only toasts.
		assertEquals("请先安装百度或者高德地图，再进行导航", ShadowToast.getTextOfLatestToast());
		assertNull(next(a));
		install("com.autonavi.minimap");
		go.performClick();
		Intent gaode = next(a);
		assertEquals("com.autonavi.minimap", gaode.getPackage());
		// The URI names the source application, the address as poiname, then lat and lon.
		assertTrue(gaode.getDataString().startsWith("androidamap://viewMap?sourceApplication=课外帮&poiname=" + Uri.encode("上城区平海路18号2楼") + "&lat=30.259&lon=120.168"));
		// Both apps: the chooser; Baidu picked and remembered, so the next tap goes straight there.
		install("com.baidu.BaiduMap");
		go.performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		// Ticks the remember box before picking, so the choice is stored.
		chooser.findViewById(R.id.select_map_box).performClick();
		chooser.findViewById(R.id.select_map_baidu_ll).performClick();
		assertFalse(chooser.isShowing());
		Intent baidu = next(a);
		assertEquals("com.baidu.BaiduMap", baidu.getPackage());
		assertTrue(baidu.getDataString().contains("address=" + Uri.encode("上城区平海路18号2楼")));
		go.performClick();
		// Remembered choice: no chooser, straight to the same package.
		assertEquals("com.baidu.BaiduMap", next(a).getPackage());
	}

	/**
	 * Map of the school list: one marker per listed school, navigation refused until a marker is
	 * picked, then the picked school opened and navigated to.
	 */
	@Test
	public void mapOfTheSchoolListShowsEveryMarkerAndOpensTheTappedOne() throws Exception {
		guest("guest-map-list");
		final SchoolActivity list = Robolectric.buildActivity(SchoolActivity.class).setup().get();
		final AdapterView<?> rows = list.findViewById(R.id.school_list);
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 2);
		list.findViewById(R.id.school_gps_location).performClick();
		Intent in = next(list);
		int schools = in.getParcelableArrayListExtra("schools").size();
		MapActivity a = Robolectric.buildActivity(MapActivity.class, in).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		MapView map = a.findViewById(R.id.map);
		// One MapView child per school, since no info window is open before a marker is tapped.
		assertEquals(schools, map.getChildCount());
		a.findViewById(R.id.map_select_rl).performClick();
		// In list mode navigation needs a picked marker first.
		assertEquals("请先选择一个机构位置", ShadowToast.getTextOfLatestToast());

		// In list mode a marker's title is id and address; tapping it opens its info window.
		mapChild(map, false, "3,江干区凯旋路445号").performClick();
		View window = mapChild(map, true, null);
		assertEquals("飞鱼游泳俱乐部", ((TextView) window.findViewById(R.id.custom_info_window_tv)).getText().toString());
		window.performClick();
		assertEquals(3, next(a).getIntExtra("school_id", 0));
		install("com.autonavi.minimap");
		a.findViewById(R.id.map_select_rl).performClick();
		// Navigation now uses the picked school's address and coordinates.
		assertTrue(next(a).getDataString().contains("poiname=" + Uri.encode("江干区凯旋路445号") + "&lat=30.275&lon=120.193"));
	}
}
