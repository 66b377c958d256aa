package com.quanebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quanebex.bean.IconBean;
import com.quanebex.bean.User;
import com.quanebex.view.AutoListView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The new line's screens, started directly (nothing in the program opens them) with the extras
 * their callers give, against the server stand-in.
 */
public class NewLineTest extends AppTest {

	/** The fragments load their first data one second after they resume. */
	private static void waitForDelayed(java.util.function.BooleanSupplier done) {
		// Idling one second of looper time runs the load the fragment posted on resume. waitFor
		// then polls for the reply.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(done);
	}

	/**
	 * The ints must be written in the order the CREATOR reads them: type, events, schools. icon(1,
	 * 2, 5) is type 1 with 2 events and 5 schools.
	 */
	private static IconBean icon(int typeId, int events, int schools) {
		Parcel p = Parcel.obtain();
		p.writeInt(typeId);
		p.writeInt(events);
		p.writeInt(schools);
		// Rewinds the parcel so the CREATOR reads from the first int.
		p.setDataPosition(0);
		return IconBean.CREATOR.createFromParcel(p);
	}

	private static String text(android.app.Activity root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void newMainShowsItsFourTabsWithTheirData() {
		// The intent launch() prepares is reused and only pointed at NewMainActivity.
		Intent intent = launch().setClass(RuntimeEnvironment.getApplication(), NewMainActivity.class);
		ArrayList<IconBean> icons = new ArrayList<IconBean>();
		icons.add(icon(1, 2, 5));
		icons.add(icon(2, 0, 3));
		intent.putParcelableArrayListExtra("iconbeans", icons);
		final NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class, intent).setup().get();
		ViewPager pager = main.findViewById(R.id.new_main_viewpager);

		// 看课程: the category counts and event icons come from the icon beans.
		assertEquals("共5个机构", text(main, R.id.new_main_class_wudao_num_tv));
		// The second bean (0 events, 3 schools) gives 共3个机构 and hides its event icon.
		assertEquals("共3个机构", text(main, R.id.new_main_class_yinyue_num_tv));
		assertEquals(View.VISIBLE, main.findViewById(R.id.new_main_class_wudao_event_iv).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.new_main_class_yinyue_event_iv).getVisibility());

		// 活动: the first page of activity_list.php, highlighted in the bottom menu.
		main.findViewById(R.id.new_main_menu_two).performClick();
		final ListView events = main.findViewById(R.id.event_bean_fragment_listview);
		// The tab's list gets its adapter only after the delayed first load.
		waitForDelayed(() -> events.getAdapter() != null);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(0xFFea4c89, ((TextView) main.findViewById(R.id.new_main_menu_two_tv)).getCurrentTextColor());
		// The adapter also counts a header and a footer row, so 12 rows mean one page of 10
		// events.
		assertEquals(10, events.getAdapter().getCount() - 2);
		// Position 1 is the first event, after the header.
		events.performItemClick(events.getChildAt(1), 1, 0);
		assertEquals(NewEventDefiniteActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// 发现: recommended schools and events from search_index.php.
		main.findViewById(R.id.new_main_menu_three).performClick();
		final ListView schools = main.findViewById(R.id.new_main_find_listview_one);
		final ListView hot = main.findViewById(R.id.new_main_find_listview_two);
		waitForDelayed(() -> hot.getAdapter() != null);
		// Six of each, the most the server lists.
		assertEquals(6, schools.getAdapter().getCount());
		assertEquals(6, hot.getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.new_find_fragment_scroll).getVisibility());

		// 我的: the stored guest is not logged in, so the entries lead to login.
		main.findViewById(R.id.new_main_menu_four).performClick();
		assertEquals(3, pager.getCurrentItem());
		assertEquals("登录 / 注册", text(main, R.id.new_main_mine_regist_tv));
		main.findViewById(R.id.new_main_mine_collect_rl).performClick();
		// As a guest the collect entry only shows this toast and starts RegistActivity.
		assertEquals("还未登录，请先登录后查询", ShadowToast.getTextOfLatestToast());
		assertEquals(RegistActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eventTabEndsEveryFailedRequest() {
		Intent intent = launch().setClass(RuntimeEnvironment.getApplication(), NewMainActivity.class);
		intent.putParcelableArrayListExtra("iconbeans", new ArrayList<IconBean>());
		ActivityController<NewMainActivity> controller = Robolectric.buildActivity(NewMainActivity.class, intent).setup();
		NewMainActivity main = controller.get();

		// The first load fails: the spinner ends; the next resume loads again.
		server.answerNext("activity_list", 500, "");
		main.findViewById(R.id.new_main_menu_two).performClick();
		waitForDelayed(() -> "网络连接异常".equals(ShadowToast.getTextOfLatestToast()));
		// The progress bar must be hidden after a failure, not left spinning.
		assertEquals(View.GONE, main.findViewById(R.id.event_bean_fragment_bar).getVisibility());
		// The failed first load leaves no list, so the next resume loads page 1 again.
		controller.pause().resume();
		final AutoListView events = main.findViewById(R.id.event_bean_fragment_listview);
		// Page 1 holds 10 rows.
		waitForDelayed(() -> events.getAdapter() != null && rows(events) == 10);

		// A load-more that fails leaves page 2 to the next try.
		server.answerNext("activity_list", 500, "");
		// This first load-more is the one that fails.
		ListScreensTest.loadMore(events);
		ListScreensTest.waitForMore(events);
		ListScreensTest.loadMore(events);
		// 10 + 5: the retry adds the last 5 events.
		waitFor(() -> rows(events) == 15);
		// The failed try did not advance the page, so the retry asks for page 2 again.
		assertEquals("2", server.lastRequest("activity_list").get("page"));

		// A refresh answered with an error, then with a malformed page: the header closes each time.
		final TextView tip = events.getAdapter().getView(0, null, events).findViewById(R.id.tip);
		// Status 2 makes JSONTools throw, so this refresh ends as an error.
		server.answerNext("activity_list", 200, "{\"status\":2,\"data\":\"\"}");
		pull(events);
		waitFor(() -> "下拉刷新".equals(tip.getText().toString()));
		// Status 1 with an entry lacking its fields ends the refresh as a parse failure.
		server.answerNext("activity_list", 200, "{\"status\":1,\"data\":{\"1\":{\"ac_id\":1}}}");
		pull(events);
		waitFor(() -> "下拉刷新".equals(tip.getText().toString()));
		pull(events);
		// The third, unscripted refresh replaces the 15 rows with page 1's 10.
		waitFor(() -> rows(events) == 10);
	}

	@Test
	public void newSchoolListFiltersBySubCategoryAndOpensTheSchool() {
		// Called only for its setup. This test builds its own intent.
		launch();
		// As the class tab's 运动 tile starts it: its three schools, then 篮球 of them.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewSchoolActivity.class)
				.putExtra("type_id", 5).putExtra("title_name", "运动");
		final NewSchoolActivity activity = Robolectric.buildActivity(NewSchoolActivity.class, intent).setup().get();
		final ListView list = activity.findViewById(R.id.new_school_listview);
		// 5 = header + the three 运动 schools + footer.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);

		activity.findViewById(R.id.new_school_classify_rl).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		final ListView classes = popup.getContentView().findViewById(R.id.class_order_pop_list);
		waitFor(() -> classes.getAdapter() != null);
		int basketball = -1;
		// The sub-category is found by name, since its position comes from the server. It stays -1
		// if 篮球 is not listed.
		for (int i = 0; i < classes.getAdapter().getCount(); i++) {
			if ("篮球".equals(((com.quanebex.bean.AreaBean) classes.getAdapter().getItem(i)).getName())) {
				basketball = i;
			}
		}
		// A null view is passed. Only the position and id are given.
		classes.performItemClick(null, basketball, basketball);
		// Header, one school, footer.
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("阳光篮球训练营", ((com.quanebex.bean.School) list.getAdapter().getItem(1)).getName());

		// Row 1 is the single school, after the header.
		list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewSchoolDefiniteActivity.class.getName(), next.getComponent().getClassName());
		// 12 is that school's id in the server's data.
		assertEquals(12, next.getIntExtra("school_id", -1));
	}

	@Test
	public void newSchoolListGetsOverAnEmptyFirstReplyAndAFailedFilter() {
		launch();
		// Status 0 on the first mechanism_list request leaves the screen with no list.
		server.answerNext("mechanism_list", 200, "{\"status\":0,\"data\":\"\"}");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewSchoolActivity.class)
				.putExtra("type_id", 5).putExtra("title_name", "运动");
		final NewSchoolActivity activity = Robolectric.buildActivity(NewSchoolActivity.class, intent).setup().get();
		final ListView list = activity.findViewById(R.id.new_school_listview);
		activity.findViewById(R.id.new_school_classify_rl).performClick();
		final ListView classes = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.class_order_pop_list);
		// Waits for the categories, the first request and the filter bar before picking a
		// sub-category.
		waitFor(() -> classes.getAdapter() != null && server.lastRequest("mechanism_list") != null
				&& activity.findViewById(R.id.new_school_classify_ll).getVisibility() == View.VISIBLE);
		// The empty first reply left no list; the sub-category 篮球 (the last) fills it.
		int last = classes.getAdapter().getCount() - 1;
		assertEquals("篮球", ((com.quanebex.bean.AreaBean) classes.getAdapter().getItem(last)).getName());
		classes.performItemClick(null, last, last);
		// Header, the one 篮球 school, footer.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

		// A filter whose request fails gives the list back.
		server.answerNext("mechanism_list", 500, "");
		activity.findViewById(R.id.new_school_classify_rl).performClick();
		// Position 0 is picked while the only next request is scripted to fail.
		classes.performItemClick(null, 0, 0);
		waitFor(() -> "网络连接异常".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, activity.findViewById(R.id.new_school_bar_id).getVisibility());
		// After the failure the bar is hidden and the list shown again.
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	@Test
	public void newSchoolDetailCollectsAfterLogin() {
		launch();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewSchoolDefiniteActivity.class)
				.putExtra("school_id", 1);
		NewSchoolDefiniteActivity activity = Robolectric.buildActivity(NewSchoolDefiniteActivity.class, intent).setup().get();
		// The name is empty until school_info has answered.
		waitFor(() -> text(activity, R.id.new_school_definite_name).length() > 0);
		assertEquals("启明星钢琴艺术中心", text(activity, R.id.new_school_definite_name));

		// The guest is asked to log in; the collect goes on once logged in.
		activity.findViewById(R.id.new_school_definite_collection).performClick();
		// Here login is a dialog on the detail screen, not RegistActivity.
		Dialog login = ShadowDialog.getLatestDialog();
		((TextView) login.findViewById(R.id.regist_tel_et)).setText("13800007001");
		login.findViewById(R.id.regist_autocode_btn).performClick();
		waitFor(() -> server.lastCode("13800007001") != null);
		((TextView) login.findViewById(R.id.regist_autocode_et)).setText(server.lastCode("13800007001"));
		login.findViewById(R.id.regist_log_in_btn).performClick();
		// The collect the guest asked for is sent once login succeeds, without a second tap.
		waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));

		// Logged in now: a second tap removes it again.
		activity.findViewById(R.id.new_school_definite_collection).performClick();
		waitForDelayed(() -> "取消收藏".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void mineTabWithNoStoredUserThenACameraPhotoGoesToTheCrop() throws Exception {
		Intent intent = launch().setClass(RuntimeEnvironment.getApplication(), NewMainActivity.class);
		DbUtils db = DbUtils.create(RuntimeEnvironment.getApplication());
		// Removes the only stored user, so the tab finds none.
		db.delete(db.<User>findFirst(Selector.from(User.class)));
		final NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class, intent).setup().get();
		main.findViewById(R.id.new_main_menu_four).performClick();
		assertEquals("登录 / 注册", text(main, R.id.new_main_mine_regist_tv));

		// Logged in now; back on the tab the head opens the camera, whose photo goes to the crop.
		DetailScreensTest.loggedIn("13800007002");
		main.findViewById(R.id.new_main_menu_one).performClick();
		main.findViewById(R.id.new_main_menu_four).performClick();
		assertEquals("注销登录", text(main, R.id.new_main_mine_regist_tv));
		// The cancelled photo comes first. Were it to open the crop, the crop would be the next
		// started activity instead of the second camera.
		for (int result : new int[] {android.app.Activity.RESULT_CANCELED, android.app.Activity.RESULT_OK}) {
			main.findViewById(R.id.new_main_mine_head_iv).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.select_head_graph_tv).performClick();
			// Each pass takes (consumes) its camera intent, so the check after the loop sees only
			// what followed the second one.
			ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
			shadowOf(main).receiveResult(camera.intent, result, null);
		}
		// Only the photo taken opens the crop: it follows the second camera.
		assertEquals("com.android.camera.action.CROP", shadowOf(main).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void newMainLeftBeforeTheFixWithoutBannersAndRecreated() {
		launch();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewMainActivity.class);
		// Left before the first location fix: the fix does not reach the closed screen.
		Robolectric.buildActivity(NewMainActivity.class, intent).create().destroy();
		// Runs the posted fix, if it is still wanted.
		shadowOf(Looper.getMainLooper()).idle();
		// No latitude stored: the dropped fix wrote nothing.
		assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("quanebex_sp", 0).getString("latitude", null));

		// No banners in the extras: no dots; then the system recreates the screen.
		ActivityController<NewMainActivity> controller = Robolectric.buildActivity(NewMainActivity.class, intent).setup();
		// Recreate goes through save and restore of the screen.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// Neither the first creation nor the recreated screen adds dots for absent banners.
		assertEquals(0, ((ViewGroup) controller.get().findViewById(R.id.new_main_class_viewpager_circle_ll)).getChildCount());
	}
}
