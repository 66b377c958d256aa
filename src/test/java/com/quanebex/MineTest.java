/*
 * Drives MineActivity through a full account cycle. A guest logs in through RegistActivity, logs
 * out through the confirm dialog, logs in with a second number and saves a nickname. logIn plays
 * the login screen using the server's verification code, then feeds the finished activity's result
 * back into Mine. The stored User row is read through DbUtils to check what logout and save
 * persisted.
 */
package com.quanebex;

import static com.quanebex.DetailScreensTest.text;
import static com.quanebex.DetailScreensTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.quanebex.bean.User;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Mine (MainActivity's 我的 tile): log in from the login row, log out, log in again, save a nickname. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineTest extends AppTest {

	/** Logs in on the login screen Mine has just opened and hands its result back. */
	private static void logIn(MineActivity mine, String mobile) {
		// This takes the intent Mine started from its login row; passing the same intent to
		// receiveResult lets Robolectric match the result to Mine's request.
		Intent regist = shadowOf(mine).getNextStartedActivity();
		final RegistActivity r = Robolectric.buildActivity(RegistActivity.class, regist).setup().get();
		((EditText) r.findViewById(R.id.regist_tel_et)).setText(mobile);
		r.findViewById(R.id.regist_autocode_btn).performClick();
		// The code exists only once the server records it for this number, so reading it earlier
		// would give null.
		waitFor(() -> server.lastCode(mobile) != null);
		((EditText) r.findViewById(R.id.regist_autocode_et)).setText(server.lastCode(mobile));
		r.findViewById(R.id.regist_log_in_btn).performClick();
		// Passing the result back before RegistActivity finishes would hand Mine an unset result
		// code and intent.
		waitFor(r::isFinishing);
		shadowOf(mine).receiveResult(regist, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
	}

	@Test
	public void logInLogOutLogInAgainAndSaveNickname() throws Exception {
		guest("guest-mine");
		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		assertEquals("快速登录", text(mine, R.id.mine_regist_tv));
		mine.findViewById(R.id.mine_regist_rl).performClick();
		logIn(mine, "13800005101");
		// The displayed name comes from the mobile: 13800005101 shows 用户5101.
		assertEquals("用户5101", text(mine, R.id.mine_name));
		assertEquals("注销登录", text(mine, R.id.mine_regist_tv));

		mine.findViewById(R.id.mine_regist_rl).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure_tv).performClick();
		assertEquals("快速登录", text(mine, R.id.mine_regist_tv));
		// After logout the stored row is the guest again: its guest name remains and name is null.
		User guestRow = DbUtils.create(mine).findFirst(Selector.from(User.class));
		assertEquals("guest-mine", guestRow.getGuest_name());
		assertEquals(null, guestRow.getName());

		mine.findViewById(R.id.mine_regist_rl).performClick();
		logIn(mine, "13800005102");
		mine.findViewById(R.id.mine_name).performClick();
		((EditText) mine.findViewById(R.id.mine_name)).setText("小明妈妈");
		mine.findViewById(R.id.mine_save_btn).performClick();
		// Reading the row before the success toast could miss the saved nickname.
		waitForToast("提交成功！");
		User saved = DbUtils.create(mine).findFirst(Selector.from(User.class));
		assertEquals("小明妈妈", saved.getNick_name());
		// name now holds the second login's mobile, not the first.
		assertEquals("13800005102", saved.getName());
	}
}
