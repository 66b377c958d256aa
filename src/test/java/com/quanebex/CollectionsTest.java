/*
 * Drives CollectionActivity under Robolectric against the test server: each test logs a user in
 * with loggedIn, seeds collections or queues failing answers, builds the screen and taps its tabs,
 * rows and dialogs. Robolectric only records the detail screens a row starts, so the test builds
 * them from the recorded intent and hands their result back with receiveResult to see how the list
 * reacts. What a delete removed is read back from collection_select.php.
 */
package com.quanebex;

import static com.quanebex.DetailScreensTest.loggedIn;
import static com.quanebex.DetailScreensTest.tapAndWait;
import static com.quanebex.DetailScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.quanebex.bean.Event;
import com.quanebex.bean.School;
import com.quanebex.bean.Teacher;
import com.quanebex.bean.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The collections screen as MineActivity opens it for a logged-in user: three tabs, each row
 * opening its detail, a detail that drops the collection reporting back, long-press delete.
 */
public class CollectionsTest extends AppTest {

	/**
	 * Waits until the tab's ListView is in the layout and has an adapter, then drains the main
	 * looper so queued layout and adapter work has run; without the idle, getChildAt on the
	 * returned list can still be null.
	 */
	private static ListView shownList(CollectionActivity a, int id) {
		waitFor(() -> a.findViewById(id) != null && ((ListView) a.findViewById(id)).getAdapter() != null);
		shadowOf(Looper.getMainLooper()).idle();
		return a.findViewById(id);
	}

	@Test
	public void tabsListTheUsersCollectionsRowsOpenTheirDetailAndLongPressDeletes() throws Exception {
		User user = loggedIn("13800003021");
		// Query suffix naming this user, appended to every collection request so the rows are
		// filed under this account.
		String who = "&u_id=" + user.getuID() + "&user_name=" + user.getName();
		for (String c : new String[] { "mechanism&obj_id=2", "mechanism&obj_id=3", "tutor&obj_id=1", "tutor&obj_id=3",
				"activity&obj_id=2" }) {
			// Seeds two schools, two tutors and one event; each add must answer status 1 before
			// the screen is built.
			assertEquals(1, get("collection_api.php?ac=add&obj_type=" + c + who).getInt("status"));
		}
		CollectionActivity a = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(a);

		// Schools, newest first; a row opens the school for result 40, which removes the row.
		ListView schools = shownList(a, R.id.search_result_list);
		assertEquals(2, rows(schools));
		assertEquals("飞鱼游泳俱乐部", ((School) schools.getItemAtPosition(1)).getName());
		// Position 1 is the first data row: school 3, added after school 2, is there while the
		// list is newest first, and school 2 takes the same position once school 3 is gone, so
		// position 0 is not a data row.
		schools.performItemClick(schools.getChildAt(1), 1, 0);
		// The click only records a start for a result; the detail is then built by hand from that
		// intent.
		ShadowActivity.IntentForResult open = shadow.getNextStartedActivityForResult();
		assertEquals(40, open.requestCode);
		assertEquals(3, open.intent.getIntExtra("school_id", 0));
		SchoolDefiniteActivity school = Robolectric.buildActivity(SchoolDefiniteActivity.class, open.intent).setup().get();
		waitFor(() -> text(school, R.id.school_definite_name).length() > 0);
		tapAndWait(school, R.id.school_definite_collection, "取消收藏");
		school.findViewById(R.id.school_definite_back_iv).performClick();
		// Feeds the detail's result code and intent (40 with school_id 3) to CollectionActivity,
		// which drops the matching row: 2 rows become 1.
		shadow.receiveResult(open.intent, shadowOf(school).getResultCode(), shadowOf(school).getResultIntent());
		assertEquals(1, rows(schools));
		assertEquals("彩虹桥少儿美术馆", ((School) schools.getItemAtPosition(1)).getName());

		// Tutors: a row opens the tutor page for result 50; a long press deletes the row.
		a.findViewById(R.id.collection_teacher_tv).performClick();
		ListView tutors = shownList(a, R.id.frame_class_list);
		assertEquals(2, rows(tutors));
		tutors.performItemClick(tutors.getChildAt(1), 1, 0);
		open = shadow.getNextStartedActivityForResult();
		assertEquals(50, open.requestCode);
		assertEquals(3, open.intent.getIntExtra("teacher_id", 0));
		assertTrue(open.intent.getBooleanExtra("from_fragment", false));
		// A delete that fails closes its progress dialog and keeps the row.
		tutors.getOnItemLongClickListener().onItemLongClick(tutors, tutors.getChildAt(1), 1, 0);
		// Queued after the long press, so the confirm tap below sends the request that gets the
		// 500.
		server.answerNext("collection_api", 500, "");
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure_tv).performClick();
		// The delete's progress dialog is the latest dialog once it exists; it must be dismissed
		// after the failure, and the row count stays 2.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, rows(tutors));
		tutors.getOnItemLongClickListener().onItemLongClick(tutors, tutors.getChildAt(1), 1, 0);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("是否删除这条收藏记录", ((android.widget.TextView) ask.findViewById(R.id.dialog_context_tv)).getText().toString());
		ask.findViewById(R.id.dialog_sure_tv).performClick();
		waitFor(() -> rows(tutors) == 1);
		assertEquals("张老师", ((Teacher) tutors.getItemAtPosition(1)).getName());
		// Reads the server's list back to prove the delete reached it: one tutor left, with tu_id
		// 1.
		JSONObject left = get("collection_select.php?obj_type=tutor" + who).getJSONObject("data");
		assertEquals(1, left.length());
		assertEquals(1, left.getJSONObject(left.keys().next()).getInt("tu_id"));

		// Events: a row opens the event for result 30 with what the list knows of it.
		a.findViewById(R.id.collection_event_tv).performClick();
		ListView events = shownList(a, R.id.search_result_event_list);
		assertEquals(1, rows(events));
		assertEquals(2, ((Event) events.getItemAtPosition(1)).getId());
		events.performItemClick(events.getChildAt(1), 1, 0);
		open = shadow.getNextStartedActivityForResult();
		assertEquals(30, open.requestCode);
		assertEquals(EventDefiniteActivity.class.getName(), open.intent.getComponent().getClassName());
		assertEquals(2, open.intent.getIntExtra("event_id", 0));
		// The detail receives the list's remaining-days text as day_num.
		assertEquals("还有1天结束", open.intent.getStringExtra("day_num"));
	}

	/**
	 * Delete-all on the school tab, then a switch to the tutor tab before the delete has answered:
	 * only the school tab, where the delete was confirmed, is emptied, while the tutor tab loads
	 * its one row and the server keeps that tutor.
	 */
	@Test
	public void deleteAllThenAnUnloadedTabBeforeTheAnswerEmptiesTheConfirmedTab() throws Exception {
		User user = loggedIn("13800003022");
		String who = "&u_id=" + user.getuID() + "&user_name=" + user.getName();
		get("collection_api.php?ac=add&obj_type=mechanism&obj_id=2" + who);
		get("collection_api.php?ac=add&obj_type=tutor&obj_id=1" + who);
		CollectionActivity a = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		ListView schools = shownList(a, R.id.search_result_list);
		a.findViewById(R.id.collection_delete_iv).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure_tv).performClick();
		// Tapped straight after the confirm, while the delete request is still in flight.
		a.findViewById(R.id.collection_teacher_tv).performClick();
		waitFor(() -> rows(schools) == 0 && a.findViewById(R.id.frame_class_list) != null
				&& rows((ListView) a.findViewById(R.id.frame_class_list)) == 1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.collection_frame).getVisibility());
		assertEquals(1, get("collection_select.php?obj_type=tutor" + who).getJSONObject("data").length());
		a.findViewById(R.id.collection_school_tv).performClick();
		// Back on the emptied school tab, the hint shows.
		assertEquals(View.VISIBLE, a.findViewById(R.id.collection_tishi_tv).getVisibility());
	}

	@Test
	public void aFailedListLoadEndsTheSpinnerWithTheHint() throws Exception {
		loggedIn("13800003023");
		// Makes the screen's first collection_select request answer 500.
		server.answerNext("collection_select", 500, "");
		CollectionActivity a = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		waitFor(() -> a.findViewById(R.id.collection_bar).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.collection_tishi_tv).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.collection_classify_ll).getVisibility());
	}
}
