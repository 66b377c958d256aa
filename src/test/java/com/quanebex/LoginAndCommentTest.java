/*
 * Exercises the school comment screen under Robolectric against the stub server, which each test
 * tells, through answerNext, to fail a single request. openComments builds a fresh CommentActivity
 * and waits for its first load to end, and rows reads the item texts back through the list
 * adapter. The first test covers a failed first load, newest-first paging and a footer retry. The
 * second follows a guest through the login dialog (terms link, code countdown, failed request,
 * wrong code, right code) and then sends a comment and checks the server's stored copy of it.
 */
package com.quanebex;

import static com.quanebex.ListScreensTest.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanebex.bean.User;
import com.quanebex.view.LoginDialog;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Comments on a school (CommentActivity, opened by SchoolDefiniteActivity's comment row with the
 * int extra school_id) and the login dialog it opens for a guest before sending.
 */
public class LoginAndCommentTest extends AppTest {

	/**
	 * Each call builds a separate activity. The progress bar is gone once the first load ends,
	 * whether it worked or failed, so callers can check the hint or the rows at once.
	 */
	private static CommentActivity openComments(int schoolId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class);
		intent.putExtra("school_id", schoolId);
		CommentActivity a = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		waitFor(() -> a.findViewById(R.id.comment_bar_id).getVisibility() == View.GONE);
		return a;
	}

	/** The text of one view in each comment row, as the list shows them. */
	private static List<String> rows(CommentActivity a, int id) {
		ListView list = a.findViewById(R.id.comment_list);
		ListAdapter adapter = list.getAdapter();
		List<String> texts = new ArrayList<String>();
		// Starting at 1 and stopping before count - 1 skips the header at position 0 and the
		// footer at the end. A null adapter gives an empty list.
		for (int i = 1; adapter != null && i < adapter.getCount() - 1; i++) {
			// Each row is inflated anew with no convertView, so the text always reflects the
			// adapter's current data.
			texts.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
		}
		return texts;
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
	}

	@Test
	public void listShowsNewestFirstAndFooterLoadsNextPage() throws Exception {
		guest("guest-comment");
		// A first load that fails ends with the hint.
		server.answerNext("comment_api", 500, "");
		// The queued 500 answers only one comment_api call, so this activity fails and the one
		// built next loads normally.
		assertEquals(View.VISIBLE, openComments(1).findViewById(R.id.comment_tishi_tv).getVisibility());
		CommentActivity a = openComments(1);
		List<String> first = rows(a, R.id.comment_item_content);
		assertEquals(10, first.size());
		// newest first: school 1's seed comments of 3 and 12 days ago
		assertEquals(first.indexOf("环境干净，琴也好。") + 1, first.indexOf("考级辅导效果不错，一次通过。"));
		// This guards the check above: if the newer comment were missing, indexOf would give -1,
		// and -1 + 1 = 0 would match an older comment sitting at position 0.
		assertTrue(first.indexOf("环境干净，琴也好。") >= 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.comment_login_rl).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.comment_bottom_rl).getVisibility());

		// The clickable footer is two levels above the more view.
		View footer = (View) a.findViewById(R.id.more).getParent().getParent();
		// A load-more that fails asks for the same page the next time.
		server.answerNext("comment_api", 500, "");
		ShadowToast.reset();
		footer.performClick();
		waitFor(() -> "网络连接异常".equals(ShadowToast.getTextOfLatestToast()));
		// Idling lets the failed request settle before the retry click.
		idleFor(100);
		footer.performClick();
		waitFor(() -> rows(a, R.id.comment_item_content).size() > 10);
		List<String> all = rows(a, R.id.comment_item_content);
		assertEquals("会继续报名。", all.get(all.size() - 1)); // the oldest
		// Page 2 on the retry shows that the failed attempt did not advance the page count.
		assertEquals("2", server.lastRequest("comment_api").get("page"));
	}

	@Test
	public void guestLogsInThroughDialogThenSendsComment() throws Exception {
		guest("guest-comment");
		DbUtils db = DbUtils.create(RuntimeEnvironment.getApplication());
		CommentActivity a = openComments(12);
		int before = rows(a, R.id.comment_item_content).size();

		a.findViewById(R.id.comment_login_btn_rl).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof LoginDialog && dialog.isShowing());

		click(dialog, R.id.regist_agree_net);
		Intent terms = shadowOf(a).getNextStartedActivity();
		assertEquals(AgreementActivity.class.getName(), terms.getComponent().getClassName());

		String mobile = "13800002001";
		((TextView) dialog.findViewById(R.id.regist_tel_et)).setText(mobile);
		click(dialog, R.id.regist_autocode_btn);
		waitFor(() -> server.lastCode(mobile) != null);
		// The countdown starts right after the code is requested, so its first label reads 59
		// seconds.
		assertEquals("59秒后重新获取", ((TextView) dialog.findViewById(R.id.regist_autocode_btn)).getText().toString());

		// A login request that fails closes its progress dialog.
		server.answerNext("user_api", 500, "");
		((TextView) dialog.findViewById(R.id.regist_autocode_et)).setText(server.lastCode(mobile));
		click(dialog, R.id.regist_log_in_btn);
		waitFor(() -> "网络连接异常".equals(ShadowToast.getTextOfLatestToast()));
		// The latest dialog is the progress dialog that the login opened, now dismissed. The login
		// dialog stays open for another try.
		assertTrue(ShadowDialog.getLatestDialog() != dialog && !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(dialog.isShowing());

		((TextView) dialog.findViewById(R.id.regist_autocode_et)).setText("0000");
		click(dialog, R.id.regist_log_in_btn);
		waitFor(() -> "验证码错误，请重新获取验证码！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(dialog.isShowing());
		// After a wrong code the stored User still has uID 0, the guest value.
		assertEquals(0, db.<User>findFirst(Selector.from(User.class)).getuID());

		((TextView) dialog.findViewById(R.id.regist_autocode_et)).setText(server.lastCode(mobile));
		click(dialog, R.id.regist_log_in_btn);
		waitFor(() -> !dialog.isShowing());
		User user = db.findFirst(Selector.from(User.class));
		assertTrue(user.getuID() > 0);
		assertEquals(mobile, user.getName());
		// The expected nickname ends with the mobile's last four digits, 2001.
		assertEquals("用户2001", user.getNick_name());
		assertEquals(View.GONE, a.findViewById(R.id.comment_login_rl).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.comment_bottom_rl).getVisibility());

		a.findViewById(R.id.comment_send_btn).performClick();
		// No waitFor is needed here: the empty check toasts at once, before any request.
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());

		((TextView) a.findViewById(R.id.comment_edit)).setText("老师 很好");
		a.findViewById(R.id.comment_send_btn).performClick();
		waitFor(() -> rows(a, R.id.comment_item_content).size() == before + 1);
		// Before a refresh, the new row sits first with the text exactly as typed, blank included.
		assertEquals("老师 很好", rows(a, R.id.comment_item_content).get(0));
		assertEquals("", ((TextView) a.findViewById(R.id.comment_edit)).getText().toString());

		// Pull the list down: the server's copy has the blanks removed and the sender's nickname.
		pull(a.findViewById(R.id.comment_list));
		// Only the reloaded list shows the server's copy, so the wait holds until the pull's load
		// replaces the rows.
		waitFor(() -> rows(a, R.id.comment_item_content).get(0).equals("老师很好"));
		assertEquals("用户2001：", rows(a, R.id.comment_item_title_name).get(0));
		Map<String, String> sent = server.lastRequest("comment_api");
		// The latest comment_api request carries the logged-in user's id as u_id.
		assertEquals(String.valueOf(user.getuID()), sent.get("u_id"));
	}
}
