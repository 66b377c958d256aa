/*
 * Robolectric tests that drive the account screens against StubServer, using helpers from AppTest
 * and ListScreensTest. The login test covers the agreement tick, the phone format, the one-minute
 * code countdown, and a wrong then right code. The bookings test covers newest-first order,
 * ten-row paging and a malformed refresh. The messages test covers unread marks kept in the
 * "read_id" preference across visits. Each test builds its own activities and advances the main
 * looper with waitFor or idleFor.
 */
package com.quanebex;

import static com.quanebex.ListScreensTest.idleFor;
import static com.quanebex.ListScreensTest.loadMore;
import static com.quanebex.ListScreensTest.shown;
import static com.quanebex.ListScreensTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanebex.bean.User;
import com.quanebex.view.AutoListView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The account screens MineActivity opens: login (RegistActivity), tutor bookings
 * (OrderListActivity) and system messages (MyMSGActivity, WebMessageActivity).
 */
public class AccountScreensTest extends AppTest {

	@Test
	public void loginSendsCodeCountsDownAndReturnsTheUser() throws Exception {
		// Seeds the guest row that a successful login fills in; the last assertion checks that its
		// guest name survives.
		guest("guest-lists");
		final RegistActivity a = Robolectric.buildActivity(RegistActivity.class).setup().get();
		TextView tick = a.findViewById(R.id.regist_agree_tv);
		Button code = a.findViewById(R.id.regist_autocode_btn);
		EditText phone = a.findViewById(R.id.regist_tel_et);
		EditText codeBox = a.findViewById(R.id.regist_autocode_et);

		// The agreement link and the tick.
		a.findViewById(R.id.regist_agree_net).performClick();
		// The agreement screen is expected to load R.string.agree_content as page data rather than
		// from a URL.
		Intent agreement = shadowOf(a).getNextStartedActivity();
		assertEquals(AgreementActivity.class.getName(), agreement.getComponent().getClassName());
		AgreementActivity terms = Robolectric.buildActivity(AgreementActivity.class, agreement).setup().get();
		assertEquals(terms.getString(R.string.agree_content),
				shadowOf((WebView) terms.findViewById(R.id.agreement_webview)).getLastLoadDataWithBaseURL().data);
		// The tick starts set, so this first click clears it to empty text, and login is then
		// refused with the agree-to-terms toast.
		tick.performClick();
		assertEquals("", tick.getText().toString());
		phone.setText("13800004001");
		codeBox.setText("1234");
		a.findViewById(R.id.regist_log_in_btn).performClick();
		assertEquals("请同意“服务条款”再登录", ShadowToast.getTextOfLatestToast());
		tick.performClick();
		assertEquals("✓", tick.getText().toString());
		// The number: a 1, then 3, 5, 7 or 8, then nine digits.
		phone.setText("1|800004001");
		// The second character is not one of 3, 5, 7 or 8, so login is refused before any request.
		a.findViewById(R.id.regist_log_in_btn).performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		phone.setText("13800004001");

		// Send code: the countdown runs a minute and blocks a second send.
		code.performClick();
		// Running the queued messages once already shows 59, one second below the full minute.
		idleFor(0);
		assertEquals("59秒后重新获取", code.getText().toString());
		// The server creates the code, so the test reads it back instead of knowing it in advance.
		waitFor(() -> server.lastCode("13800004001") != null);
		String sent = server.lastCode("13800004001");
		// Keeps the request object so that a later identity check can prove no new send went out.
		Object sentParams = server.lastRequest("send_code");
		idleFor(1000);
		assertEquals("58秒后重新获取", code.getText().toString());
		code.performClick();
		// Another 59 seconds brings the count to zero and restores the original label; the click
		// made during the countdown sent nothing.
		idleFor(59000);
		assertEquals("获取验证码", code.getText().toString());
		assertTrue(sentParams == server.lastRequest("send_code"));

		// A wrong code, then the right one: result 20 with the user's data.
		codeBox.setText(sent.equals("1234") ? "4321" : "1234");
		a.findViewById(R.id.regist_log_in_btn).performClick();
		waitFor(() -> "验证码错误，请重新获取验证码！".equals(ShadowToast.getTextOfLatestToast()));
		codeBox.setText(sent);
		a.findViewById(R.id.regist_log_in_btn).performClick();
		// A correct code ends the screen with result code 20 and the user's fields in the result
		// intent.
		waitFor(a::isFinishing);
		assertEquals(20, shadowOf(a).getResultCode());
		Intent result = shadowOf(a).getResultIntent();
		assertEquals("13800004001", result.getStringExtra("username"));
		assertEquals("用户4001", result.getStringExtra("nickname"));
		assertEquals("uploads/user/default.png", result.getStringExtra("img_url"));
		// The stored user carries the uid reported in the result and keeps the guest name seeded
		// at the start.
		User user = DbUtils.create(a).findFirst(Selector.from(User.class));
		assertEquals(result.getIntExtra("u_id", 0), user.getuID());
		assertTrue(user.getuID() > 0);
		assertEquals("guest-lists", user.getGuest_name());
	}

	@Test
	public void bookingsNewestFirstInPagesWithCourseRows() throws Exception {
		// A signed-in user who booked 11 tutors, the first of them a second before the others.
		String mobile = "13800004002";
		get("send_code.php?mobile=" + mobile);
		JSONObject u = get("user_api.php?mobile=" + mobile + "&code=" + server.lastCode(mobile)).getJSONObject("data");
		User user = guest("guest-lists");
		user.setuID(u.getInt("uid"));
		user.setName(mobile);
		DbUtils.create(RuntimeEnvironment.getApplication()).update(user);
		String me = "&u_id=" + u.getInt("uid") + "&user_name=" + mobile;
		get("tutor_order.php?type=order&tu_id=3" + me);
		// Sleeping 1.1 s gives tu_id 3 an older time than the other ten bookings, so newest-first
		// order puts it eleventh, alone on page two.
		Thread.sleep(1100);
		for (int tu : new int[] {4, 1, 2, 10, 5, 6, 7, 8, 9, 11}) {
			get("tutor_order.php?type=order&tu_id=" + tu + me);
		}

		final OrderListActivity a = Robolectric.buildActivity(OrderListActivity.class).setup().get();
		final AutoListView list = a.findViewById(R.id.order_list);
		waitFor(() -> rows(list) == 10);
		assertEquals("list", server.lastRequest("tutor_order").get("type"));
		assertEquals(String.valueOf(u.getInt("uid")), server.lastRequest("tutor_order").get("u_id"));
		// Rows for one, two and three courses (a fourth is not shown).
		String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		int seen = 0;
		for (int i = 0; i < 10; i++) {
			String row = shown(list, i);
			assertTrue(row, row.startsWith("预约编号：TO") && row.contains(day));
			for (String t : new String[] {"刘同学 家教ID：10004 ￥60/小时 小学英语", "张老师 家教ID：10001 ￥120/小时 小学数学 初中数学",
					"李同学 家教ID：10002 ￥80/小时 小学数学 初中数学 高中数学", "郑同学 家教ID：10010 ￥90/小时 初中数学 高中数学 初中物理"}) {
				// seen counts rows that end with one of the four expected tutor-and-course texts.
				seen += row.endsWith(t) ? 1 : 0;
			}
		}
		assertEquals(4, seen);

		// The second page holds the oldest booking; paging ends there.
		loadMore(list);
		// Idles long enough for the appended page to land before the rows are counted.
		idleFor(600);
		assertEquals(11, rows(list));
		assertTrue(shown(list, 10).endsWith("王老师 家教ID：10003 面议 高中英语 初中英语"));
		// The load-more footer is hidden once the last page has arrived.
		assertEquals(View.GONE, list.findViewById(R.id.more).getVisibility());
		// A pull starts paging again from the first ten rows.
		pull(list);
		waitFor(() -> rows(list) == 10);

		// A refresh whose entry lacks its fields empties the list and shows the hint.
		server.answerNext("tutor_order", 200, "{\"status\":1,\"data\":{\"TO1\":{\"tu_no\":\"x\"}}}");
		// The reply still has status 1, so the empty list and the hint come from the unusable
		// entry, not from an error status.
		pull(list);
		waitFor(() -> a.findViewById(R.id.order_tishi_tv).getVisibility() == View.VISIBLE);
		assertEquals(0, rows(list));
	}

	static boolean marked(ListView list, int i) {
		// Builds row i's view fresh, skipping header rows. The unread mark counts as present when
		// its ImageView has a drawable that is not a bitmap drawable without a bitmap.
		View row = list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
		Drawable mark = ((ImageView) row.findViewById(R.id.message_list_item_tishi)).getDrawable();
		return mark != null && !(mark instanceof BitmapDrawable && ((BitmapDrawable) mark).getBitmap() == null);
	}

	@Test
	public void messagesUnreadMarksPagingAndPage() throws Exception {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("quanebex_sp", Context.MODE_PRIVATE);
		// read_id is a comma-separated list of read message ids; with 11 stored, row 0 starts
		// marked and row 1 unmarked.
		sp.edit().putString("read_id", "11").commit();
		final MyMSGActivity a = Robolectric.buildActivity(MyMSGActivity.class).setup().get();
		final AutoListView list = a.findViewById(R.id.my_msg_list);
		waitFor(() -> rows(list) == 10);
		assertTrue(shown(list, 0).startsWith("陶艺亲子周末开放预约"));
		assertTrue(marked(list, 0));
		assertTrue(!marked(list, 1));

		// A row: its mark goes, the id is kept, the list keeps its page, its page opens.
		tapRow(list, 0);
		// The tapped row's id, 12, is appended after the stored 11.
		assertEquals("11,12", sp.getString("read_id", null));
		assertTrue(!marked(list, 0));
		assertEquals(10, rows(list));
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(WebMessageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(12, page.getIntExtra("message_id", 0));
		WebMessageActivity w = Robolectric.buildActivity(WebMessageActivity.class, page).setup().get();
		String url = shadowOf((WebView) w.findViewById(R.id.web_message_web)).getLastLoadedUrl();
		assertEquals("http://www.app-server.example/api/kwb_api/system_msg_info.php?id=12", url);
		w.findViewById(R.id.web_message_back).performClick();
		assertTrue(w.isFinishing());

		// Load more: the last two; paging ends.
		loadMore(list);
		// Load-more brings the last two messages, giving 12 rows.
		idleFor(400);
		assertEquals(12, rows(list));
		assertEquals(View.GONE, list.findViewById(R.id.more).getVisibility());

		// Refresh pages again from the first ten, and a new visit: the marks read stay read.
		pull(list);
		waitFor(() -> rows(list) == 10);
		loadMore(list);
		idleFor(400);
		assertEquals(12, rows(list));
		final MyMSGActivity again = Robolectric.buildActivity(MyMSGActivity.class).setup().get();
		final AutoListView list2 = again.findViewById(R.id.my_msg_list);
		waitFor(() -> rows(list2) == 10);
		// A fresh activity reads read_id again: the two rows already read stay unmarked, and row 2
		// keeps its mark.
		assertTrue(!marked(list2, 0) && !marked(list2, 1) && marked(list2, 2));
	}
}
