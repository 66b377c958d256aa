package com.quanebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanebex.application.MyApplication;
import com.quanebex.bean.School;
import com.quanebex.bean.Teacher;
import com.quanebex.map.MapActivity;
import com.quanebex.view.AutoListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The list screens: schools (SchoolActivity), tutors (LookTeacherActivity) and search results
 * (SearchActivity), each started as its caller starts it.
 */
public class ListScreensTest extends AppTest {

	/** Taps row i (0 = first data row) as the user does. */
	static void tapRow(ListView list, int i) {
		// Adapter positions count header views, so the data row index is shifted past them.
		int p = i + list.getHeaderViewsCount();
		// The row view is built from the adapter, so the click works whether or not the list has
		// laid it out.
		list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getItemIdAtPosition(p));
	}

	/** Taps the load-more footer. */
	static void loadMore(ListView list) {
		// The load-more footer is the adapter's last position.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
	}

	/** The texts row i shows, joined by spaces. */
	static String shown(ListView list, int i) {
		StringBuilder sb = new StringBuilder();
		texts(list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list), sb, " ");
		// trim drops the separator left at either end.
		return sb.toString().trim();
	}

	static void idleFor(long ms) {
		// Advances the main looper's clock too, so posts delayed by up to ms run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static List<String> schoolNames(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows(list); i++) {
			names.add(((School) row(list, i)).getName());
		}
		return names;
	}

	@Test
	public void schoolListPagesFiltersAndOpens() {
		guest("guest-lists");
		final SchoolActivity a = Robolectric.buildActivity(SchoolActivity.class).setup().get();
		final AutoListView list = a.findViewById(R.id.school_list);
		waitFor(() -> rows(list) == 10);
		assertEquals("西溪英语学苑 西湖区文三路90号 英语 外教 剑桥英语", shown(list, 0));
		Map<String, String> p = server.lastRequest("mechanism_list");
		// The first request asks for page 1, ordered by hits, descending.
		assertEquals("1", p.get("page"));
		assertEquals("hits", p.get("order1"));
		assertEquals("DESC", p.get("order2"));

		// Load more: the second page (5 left of 15) ends the paging.
		loadMore(list);
		// 10 + 5 = 15. The second page has fewer than ten rows, so paging ends and the footer
		// hides.
		waitFor(() -> rows(list) == 15);
		assertEquals("2", server.lastRequest("mechanism_list").get("page"));
		assertEquals(View.GONE, list.findViewById(R.id.more).getVisibility());

		// Pull to refresh: back to page 1.
		pull(list);
		waitFor(() -> rows(list) == 10);
		assertEquals("1", server.lastRequest("mechanism_list").get("page"));

		// Area → street: 上城区 / 湖滨街道.
		a.findViewById(R.id.school_area_rl).performClick();
		assertTrue(popup().isShowing());
		tapPopup(R.id.area_selection_area, 1);
		ListView streets = popup().getContentView().findViewById(R.id.area_selection_road);
		// Index 0 of a district's streets is the whole district; index 1 is the first real street.
		assertEquals("全部上城区", ((com.quanebex.bean.AreaBean) streets.getAdapter().getItem(0)).getName());
		tapPopup(R.id.area_selection_road, 1);
		waitFor(() -> rows(list) == 1);
		p = server.lastRequest("mechanism_list");
		assertEquals("上城区", p.get("area"));
		assertEquals("湖滨街道", p.get("street"));
		assertEquals("启明星钢琴艺术中心", ((School) row(list, 0)).getName());

		// The whole district, then category 运动 within it gives nothing: the hint shows.
		a.findViewById(R.id.school_area_rl).performClick();
		tapPopup(R.id.area_selection_road, 0);
		waitFor(() -> rows(list) == 2);
		// The whole district is sent as an empty street.
		assertEquals("", server.lastRequest("mechanism_list").get("street"));
		a.findViewById(R.id.school_classify_rl).performClick();
		ListView classes = popup().getContentView().findViewById(R.id.class_order_pop_list);
		assertEquals("全部课程", ((com.quanebex.bean.AreaBean) classes.getAdapter().getItem(0)).getName());
		// Index 5 of the category list is 运动, sent as cc_id 5; the screen also toasts the chosen
		// name.
		tapPopup(R.id.class_order_pop_list, 5);
		assertEquals("运动", ShadowToast.getTextOfLatestToast());
		waitFor(() -> server.lastRequest("mechanism_list").get("cc_id").equals("5")
				&& a.findViewById(R.id.school_tishi_tv).getVisibility() == View.VISIBLE);
		// An empty result hides the list in favour of the hint.
		assertEquals(View.GONE, list.getVisibility());

		// 附近（智能范围） clears the district: the sports schools of the whole city.
		a.findViewById(R.id.school_area_rl).performClick();
		tapPopup(R.id.area_selection_area, 0);
		tapPopup(R.id.area_selection_road, 0);
		waitFor(() -> list.getVisibility() == View.VISIBLE && rows(list) == 3);
		// 附近（智能范围） sends an empty area, which covers the whole city.
		assertEquals("", server.lastRequest("mechanism_list").get("area"));
		assertEquals("[飞鱼游泳俱乐部, 阳光篮球训练营, 勇士跆拳道馆]", schoolNames(list).toString());

		// The map button takes the listed schools.
		a.findViewById(R.id.school_gps_location).performClick();
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("more", map.getStringExtra("type"));
		ArrayList<School> onMap = map.getParcelableArrayListExtra("schools");
		assertEquals(3, onMap.size());
		// Location is "longitude,latitude" with four decimals; the map intents below carry 120.193
		// and 30.275 for the same school.
		assertEquals("120.1930,30.2750", onMap.get(0).getLocation());

		// A row opens the school's page.
		tapRow(list, 1);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(SchoolDefiniteActivity.class.getName(), detail.getComponent().getClassName());
		// Row 1 is 阳光篮球训练营, id 12.
		assertEquals(12, detail.getIntExtra("school_id", 0));
		final SchoolDefiniteActivity d = Robolectric.buildActivity(SchoolDefiniteActivity.class, detail).setup().get();
		waitFor(() -> "阳光篮球训练营".equals(((TextView) d.findViewById(R.id.school_definite_name)).getText().toString()));
	}

	@Test
	public void schoolListGetsOverAnEmptyFirstPageAndFailedRequests() {
		guest("guest-lists");
		// The first page comes back empty; a filter that finds schools fills the list.
		server.answerNext("mechanism_list", 200, "{\"status\":0,\"data\":\"\"}");
		final SchoolActivity a = Robolectric.buildActivity(SchoolActivity.class).setup().get();
		final AutoListView list = a.findViewById(R.id.school_list);
		// The filter bar shows even when the first page is empty.
		waitFor(() -> a.findViewById(R.id.school_type_rl).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.school_area_rl).performClick();
		tapPopup(R.id.area_selection_area, 1);
		tapPopup(R.id.area_selection_road, 1);
		waitFor(() -> rows(list) == 1);

		// A filter whose request fails gives the list back.
		server.answerNext("mechanism_list", 500, "");
		a.findViewById(R.id.school_area_rl).performClick();
		tapPopup(R.id.area_selection_road, 0);
		waitFor(() -> "网络连接异常".equals(ShadowToast.getTextOfLatestToast()));
		// A failed filter request ends the spinner and keeps the list on screen rather than
		// leaving it blank.
		assertEquals(View.GONE, a.findViewById(R.id.school_bar_id).getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());

		// A load-more that fails asks for the same page the next time.
		a.findViewById(R.id.school_area_rl).performClick();
		tapPopup(R.id.area_selection_area, 0);
		tapPopup(R.id.area_selection_road, 0);
		waitFor(() -> rows(list) == 10);
		server.answerNext("mechanism_list", 500, "");
		final int toasts = ShadowToast.shownToastCount();
		loadMore(list);
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		// As waitForMore shows for tutors, the footer offers more again only as the looper clock
		// runs.
		idleFor(200);
		loadMore(list);
		waitFor(() -> rows(list) == 15);
		// The retry asks for page 2 again, so the failed try did not advance the page.
		assertEquals("2", server.lastRequest("mechanism_list").get("page"));

		// A first page that fails ends the spinner and shows the filters, which ask again.
		server.answerNext("mechanism_list", 500, "");
		final SchoolActivity failed = Robolectric.buildActivity(SchoolActivity.class).setup().get();
		waitFor(() -> failed.findViewById(R.id.school_type_rl).getVisibility() == View.VISIBLE);
		// The failed first page ends the spinner and still shows the filters.
		assertEquals(View.GONE, failed.findViewById(R.id.school_bar_id).getVisibility());
	}

	static List<String> tutorNames(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows(list); i++) {
			names.add(((Teacher) row(list, i)).getName());
		}
		return names;
	}

	@Test
	public void tutorListPagesFiltersSortsAndOpens() {
		guest("guest-lists");
		final LookTeacherActivity a = Robolectric.buildActivity(LookTeacherActivity.class).setup().get();
		final AutoListView list = a.findViewById(R.id.look_teacher_list);
		final MyApplication app = (MyApplication) a.getApplication();
		// Also waits for the area list that the screen keeps in MyApplication.
		waitFor(() -> rows(list) == 10 && app.getTeacher_area_lists() != null);
		assertEquals("王老师 教龄：12 面议 身份认证 教师认证 高中英语 初中英语", shown(list, 0));
		Map<String, String> p = server.lastRequest("tutor_list");
		// Defaults: page 1, course 0, area 0, and empty order fields, which leave two trailing
		// spaces.
		assertEquals("1 0 0  ", p.get("page") + " " + p.get("course") + " " + p.get("area") + " " + p.get("order1") + " " + p.get("order2"));

		loadMore(list);
		waitFor(() -> rows(list) == 15);
		assertEquals("2", server.lastRequest("tutor_list").get("page"));
		assertEquals(View.GONE, list.findViewById(R.id.more).getVisibility());
		pull(list);
		waitFor(() -> rows(list) == 10);
		assertEquals("1", server.lastRequest("tutor_list").get("page"));

		// Area 上城区 (913), then 全部区域 clears it again.
		a.findViewById(R.id.look_teacher_area_rl).performClick();
		tapPopup(R.id.class_order_pop_list, 1);
		waitFor(() -> rows(list) == 4);
		assertEquals("913", server.lastRequest("tutor_list").get("area"));
		assertEquals("[王老师, 杨老师, 张老师, 周同学]", tutorNames(list).toString());
		a.findViewById(R.id.look_teacher_area_rl).performClick();
		tapPopup(R.id.class_order_pop_list, 0);
		assertEquals("全部区域", ShadowToast.getTextOfLatestToast());
		waitFor(() -> rows(list) == 10);
		// 全部区域 sends area 0, the default.
		assertEquals("0", server.lastRequest("tutor_list").get("area"));

		// Course 初中 / 数学 (22) from tutor_course.php.
		a.findViewById(R.id.look_teacher_classify_rl).performClick();
		ListView types = popup().getContentView().findViewById(R.id.area_selection_area);
		// The five course types come from tutor_course.php.
		assertEquals(5, types.getAdapter().getCount());
		tapPopup(R.id.area_selection_area, 2);
		tapPopup(R.id.area_selection_road, 1);
		waitFor(() -> rows(list) == 4);
		assertEquals("22", server.lastRequest("tutor_list").get("course"));

		// Sort 价格从低到高, then 教龄从高到低.
		a.findViewById(R.id.look_teacher_order_rl).performClick();
		tapPopup(R.id.class_order_pop_list, 3);
		// Sorting reloads the list in the background, so the wait checks both the request and the
		// new first row.
		waitFor(() -> "tu_price".equals(server.lastRequest("tutor_list").get("order1")) && "李同学".equals(tutorNames(list).get(0)));
		assertEquals("ASC", server.lastRequest("tutor_list").get("order2"));
		assertEquals("[李同学, 郑同学, 张老师, 许老师]", tutorNames(list).toString());
		a.findViewById(R.id.look_teacher_order_rl).performClick();
		tapPopup(R.id.class_order_pop_list, 2);
		waitFor(() -> "tu_exp".equals(server.lastRequest("tutor_list").get("order1")) && "许老师".equals(tutorNames(list).get(0)));
		assertEquals("DESC", server.lastRequest("tutor_list").get("order2"));
		assertEquals("[许老师, 张老师, 李同学, 郑同学]", tutorNames(list).toString());

		// A row opens the tutor's page.
		tapRow(list, 1);
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(HomeTeacherActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(1, page.getIntExtra("teacher_id", 0));
		final HomeTeacherActivity h = Robolectric.buildActivity(HomeTeacherActivity.class, page).setup().get();
		waitFor(() -> "张老师".equals(((TextView) h.findViewById(R.id.home_teacher_name)).getText().toString()));

		// The course tree stays in MyApplication: the next visit opens the course popup at once,
		// with the same five entries.
		LookTeacherActivity again = Robolectric.buildActivity(LookTeacherActivity.class).setup().get();
		again.findViewById(R.id.look_teacher_classify_rl).performClick();
		assertTrue(popup().isShowing());
		types = popup().getContentView().findViewById(R.id.area_selection_area);
		assertEquals(5, types.getAdapter().getCount());
	}

	/** Runs the main looper, its clock included, until the list's footer offers more again. */
	static void waitForMore(ListView list) {
		waitFor(() -> {
			// Each poll moves the clock 100 ms, so a delayed footer reset gets to run.
			idleFor(100);
			return list.findViewById(R.id.more).getVisibility() == View.VISIBLE;
		});
	}

	@Test
	public void tutorListRetriesWhatFailed() {
		guest("guest-lists");
		final LookTeacherActivity a = Robolectric.buildActivity(LookTeacherActivity.class).setup().get();
		final AutoListView list = a.findViewById(R.id.look_teacher_list);
		waitFor(() -> rows(list) == 10);

		// A load-more that fails, then one whose page is malformed: each leaves page 2 to the next try.
		server.answerNext("tutor_list", 500, "");
		loadMore(list);
		waitForMore(list);
		// Status 1 but a row with only tu_id counts as a failed page: page 2 is asked for again.
		server.answerNext("tutor_list", 200, "{\"status\":1,\"data\":{\"1\":{\"tu_id\":1}}}");
		loadMore(list);
		waitForMore(list);
		loadMore(list);
		waitFor(() -> rows(list) == 15);
		assertEquals("2", server.lastRequest("tutor_list").get("page"));

		// A filter change that fails ends the spinner and shows the list; a pull tries it again.
		server.answerNext("tutor_list", 500, "");
		a.findViewById(R.id.look_teacher_area_rl).performClick();
		tapPopup(R.id.class_order_pop_list, 1);
		waitFor(() -> "网络连接异常".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, a.findViewById(R.id.look_teacher_bar).getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		// A pull after the failure retries with the chosen area kept (913).
		pull(list);
		waitFor(() -> rows(list) == 4);
		assertEquals("913", server.lastRequest("tutor_list").get("area"));
	}

	@Test
	public void searchResultsTabsNewSearchAndRows() {
		guest("guest-lists");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
		intent.putExtra("keywords", "英语");
		final SearchActivity a = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		final View hint = a.findViewById(R.id.search_result_tishi_tv);
		waitFor(() -> a.findViewById(R.id.search_result_list) != null && rows((ListView) a.findViewById(R.id.search_result_list)) == 1);
		Map<String, String> p = server.lastRequest("search_api");
		// A guest searches with u_id 0 and the guest name.
		assertEquals("mechanism 英语 0 guest-lists", p.get("type") + " " + p.get("keywords") + " " + p.get("u_id") + " " + p.get("user_name"));
		ListView schools = a.findViewById(R.id.search_result_list);
		assertEquals("西溪英语学苑 西湖区文三路90号 英语 外教 剑桥英语", shown(schools, 0));

		// 家教 tab: the tutors whose courses or notes name the keyword.
		a.findViewById(R.id.search_result_class_tv).performClick();
		waitFor(() -> a.findViewById(R.id.frame_class_list) != null && rows((ListView) a.findViewById(R.id.frame_class_list)) == 3);
		ListView tutors = a.findViewById(R.id.frame_class_list);
		assertEquals("tutor", server.lastRequest("search_api").get("type"));
		assertEquals("[王老师, 刘同学, 韩同学]", tutorNames(tutors).toString());
		tapRow(tutors, 1);
		Intent tutor = shadowOf(a).getNextStartedActivity();
		assertEquals(HomeTeacherActivity.class.getName(), tutor.getComponent().getClassName());
		assertEquals(4, tutor.getIntExtra("teacher_id", 0));

		// 活动 tab.
		a.findViewById(R.id.search_result_event_tv).performClick();
		waitFor(() -> a.findViewById(R.id.search_result_event_list) != null && rows((ListView) a.findViewById(R.id.search_result_event_list)) == 1);
		ListView events = a.findViewById(R.id.search_result_event_list);
		assertTrue(shown(events, 0), shown(events, 0).contains("西溪英语学苑"));
		tapRow(events, 0);
		Intent event = shadowOf(a).getNextStartedActivity();
		assertEquals(EventDefiniteActivity.class.getName(), event.getComponent().getClassName());
		assertEquals(5, event.getIntExtra("event_id", 0));

		// Back on 机构 the kept results show without a new request; a row opens the school.
		Map<String, String> before = server.lastRequest("search_api");
		a.findViewById(R.id.search_result_school_tv).performClick();
		waitFor(() -> a.findViewById(R.id.search_result_list) != null && rows((ListView) a.findViewById(R.id.search_result_list)) == 1);
		// Same map instance: no new search request was recorded for the kept school results.
		assertTrue(before == server.lastRequest("search_api"));
		tapRow((ListView) a.findViewById(R.id.search_result_list), 0);
		Intent school = shadowOf(a).getNextStartedActivity();
		assertEquals(SchoolDefiniteActivity.class.getName(), school.getComponent().getClassName());
		assertEquals(5, school.getIntExtra("school_id", 0));

		// A new search from the screen's own box: 篮 球 (spaces are dropped).
		((EditText) a.findViewById(R.id.search_result_edit)).setText("篮 球");
		shadowOf(a).setCurrentFocus(a.findViewById(R.id.search_result_edit)); // the box the user typed in
		a.findViewById(R.id.search_result_search_iv).performClick();
		// "篮 球" goes out as "篮球".
		waitFor(() -> "篮球".equals(server.lastRequest("search_api").get("keywords"))
				&& rows((ListView) a.findViewById(R.id.search_result_list)) == 1
				&& "阳光篮球训练营".equals(((School) row((ListView) a.findViewById(R.id.search_result_list), 0)).getName()));

		// No tutor names 篮球: the hint shows instead of a list.
		a.findViewById(R.id.search_result_class_tv).performClick();
		waitFor(() -> hint.getVisibility() == View.VISIBLE);
		assertEquals("tutor 篮球", server.lastRequest("search_api").get("type") + " " + server.lastRequest("search_api").get("keywords"));
		// The result frame is hidden while the hint shows.
		assertEquals(View.GONE, a.findViewById(R.id.search_result_frame).getVisibility());
	}

	@Test
	public void searchWithNoStoredUserSendsTheKeywordAsTyped() {
		// No user row yet: the search goes out as a guest's, with its '+' kept.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("keywords", "C++");
		final SearchActivity a = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		waitFor(() -> a.findViewById(R.id.search_result_tishi_tv).getVisibility() == View.VISIBLE);
		Map<String, String> p = server.lastRequest("search_api");
		// With no stored user, u_id is 0, and "C++" arrives with both '+' intact rather than as
		// spaces.
		assertEquals("C++ 0", p.get("keywords") + " " + p.get("u_id"));

		// A failed search on another tab ends the spinner with the hint.
		server.answerNext("search_api", 500, "");
		a.findViewById(R.id.search_result_class_tv).performClick();
		// The spinner ends on the failed tab, and the hint shows in place of results.
		waitFor(() -> a.findViewById(R.id.search_result_bar_id).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.search_result_tishi_tv).getVisibility());
	}
}
