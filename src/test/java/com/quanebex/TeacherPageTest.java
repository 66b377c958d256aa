/*
 * Opens TeacherDefiniteActivity by teacher id and checks what it shows against the server's
 * teacher_info replies. One test rewrites the stored User between opens, showing that the
 * request's identity pairs follow that row. A guest sends u_id 0 and its guest name; a logged-in
 * user sends its uID and mobile. The last test calls JSONTools.getObject directly: status 1 yields
 * the data object, even behind a byte order mark, while 0, 2 and 3 throw MyException with a fixed
 * message each.
 */
package com.quanebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanebex.application.MyException;
import com.quanebex.bean.User;
import com.quanebex.utils.JSONTools;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The teacher page (TeacherDefiniteActivity, opened by SchoolDefiniteActivity's teachers grid with
 * the int extra teacher_id), the identity pairs BaseNetActivity.baseGo2NetOnGet puts first, and
 * JSONTools' status rule the pages parse with.
 */
public class TeacherPageTest extends AppTest {

	/**
	 * This returns once the loading bar is GONE, which happens both after a loaded teacher and
	 * after a status-0 reply (teacher 999 below), so callers can assert either outcome.
	 */
	private static TeacherDefiniteActivity openTeacher(int teacherId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TeacherDefiniteActivity.class);
		intent.putExtra("teacher_id", teacherId);
		TeacherDefiniteActivity a = Robolectric.buildActivity(TeacherDefiniteActivity.class, intent).setup().get();
		waitFor(() -> a.findViewById(R.id.teacher_definite_bar_id).getVisibility() == View.GONE);
		return a;
	}

	/**
	 * Trimming lets the assertions ignore whitespace around the shown text.
	 */
	private static String text(TeacherDefiniteActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString().trim();
	}

	@Test
	public void teacherPageShowsTheTeacher() throws Exception {
		guest("guest-teacher");
		TeacherDefiniteActivity a = openTeacher(1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.teacher_definite_scrollview).getVisibility());
		assertEquals("林晓雯", text(a, R.id.teacher_definite_name));
		assertEquals("启明星钢琴艺术中心", text(a, R.id.teacher_definite_scope));
		// The scope value shares a parent with its label, and the label is the first child.
		ViewGroup scope = (ViewGroup) a.findViewById(R.id.teacher_definite_scope).getParent();
		assertEquals("所属机构：", ((TextView) scope.getChildAt(0)).getText().toString());
		assertEquals("毕业于浙江音乐学院钢琴系，教龄8年。", text(a, R.id.teacher_definite_intro));
		assertEquals(Arrays.asList("钢琴", "乐理", "考级"), Arrays.asList(text(a, R.id.teacher_definite_label_tv01),
				text(a, R.id.teacher_definite_label_tv02), text(a, R.id.teacher_definite_label_tv03)));
		assertEquals("8年", text(a, R.id.teacher_definite_age));

		TeacherDefiniteActivity noExp = openTeacher(3); // exp is null: the age row goes
		assertEquals(View.GONE, noExp.findViewById(R.id.teacher_definite_age_ll).getVisibility());
	}

	@Test
	public void requestsCarryGuestOrUserIdentityBeforeTheCallersPairs() throws Exception {
		guest("guest-teacher");
		DbUtils db = DbUtils.create(RuntimeEnvironment.getApplication());
		openTeacher(2);
		// For a guest, u_id is 0 and user_name is the guest name.
		assertEquals(Arrays.asList("u_id=0", "user_name=guest-teacher"), identity("teacher_info"));

		User user = db.findFirst(Selector.from(User.class));
		// Changing the stored row to uID 9 with a mobile as name makes the next request send those
		// values. The identity is therefore read from the row when the request is made, not fixed
		// when the guest was created.
		user.setuID(9);
		user.setName("13800002009");
		db.update(user);
		TeacherDefiniteActivity missing = openTeacher(999); // status 0: the page stays hidden
		assertEquals(Arrays.asList("u_id=9", "user_name=13800002009"), identity("teacher_info"));
		assertEquals(View.GONE, missing.findViewById(R.id.teacher_definite_scrollview).getVisibility());
	}

	/** The two pairs that follow the common ones (which end with strmd5) in the last request. */
	private static List<String> identity(String path) {
		List<String> pairs = new ArrayList<String>();
		// Pairs are flattened to key=value in lastRequest's iteration order, which the slice below
		// depends on.
		server.lastRequest(path).forEach((k, v) -> pairs.add(k + "=" + v));
		// A request with no strmd5 pair makes get() throw, which fails the test. Everything after
		// that pair is returned, so [strmd5=x, u_id=0, user_name=g] gives [u_id=0, user_name=g].
		int at = pairs.indexOf(pairs.stream().filter(p -> p.startsWith("strmd5=")).findFirst().get());
		return pairs.subList(at + 1, pairs.size());
	}

	@Test
	public void statusOtherThanOneThrowsItsMessage() throws Exception {
		assertEquals(7, JSONTools.getObject("\uFEFF{\"status\":1,\"data\":{\"a\":7}}").getInt("a"));
		// Each row pairs a status with the message its MyException must carry.
		String[][] cases = {{"0", "未找到请求数据"}, {"2", "参数错误"}, {"3", "未知错误"}};
		for (String[] c : cases) {
			try {
				JSONTools.getObject("{\"status\":" + c[0] + ",\"data\":\"\"}");
				// This runs only if getObject did not throw. fail's AssertionError is not a
				// MyException, so it escapes the catch and fails the test.
				fail("status " + c[0]);
			} catch (MyException e) {
				assertEquals(c[1], e.getMessage());
			}
		}
	}
}
