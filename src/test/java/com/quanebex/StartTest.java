package com.quanebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.quanebex.bean.User;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the launcher SplashActivity on its first launch saves the guest, asks the server for
 * the home data and opens MainActivity with it. Prints what the main screen shows and writes
 * target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

	@Test
	public void firstLaunchOpensMainScreenWithServerCounts() throws Exception {
		// No guest is stored yet, so this is the first launch.
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// peek leaves the intent in place, so the next line still gets it.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent intent = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

		User guest = DbUtils.create(splash).findFirst(Selector.from(User.class));
		assertNotNull(guest.getGuest_name());
		// u_id 0 marks a guest, not a logged-in user.
		assertEquals(0, guest.getuID());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Runs the work MainActivity posted, including the single location fix.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		TextView schools = main.findViewById(R.id.main_look_class_num);
		assertEquals("共" + intent.getIntExtra("coures_count", -1) + "个机构", schools.getText().toString());
		// Guards against a match on an absent extra. That would show 共-1个机构 on both sides.
		assertEquals(true, intent.getIntExtra("coures_count", 0) > 0);
		assertEquals("共" + intent.getIntExtra("teacher_count", -1) + "位家教",
				((TextView) main.findViewById(R.id.main_look_teacher_num)).getText().toString());
		// Nothing stored yet: the newest event and message are new. No newer version: no dialog.
		assertEquals("有新活动", ((TextView) main.findViewById(R.id.main_event_updata)).getText().toString());
		assertEquals("有新消息", ((TextView) main.findViewById(R.id.main_my_new)).getText().toString());
		assertNull(ShadowDialog.getLatestDialog());
		// The position from the location source, stored as the code does.
		assertEquals(String.valueOf(LocationManagerProxy.FIXED_LATITUDE),
				main.getSharedPreferences("quanebex_sp", 0).getString("latitude", null));

		View root = main.getWindow().getDecorView();
		StringBuilder shown = new StringBuilder();
		texts(root, shown, "\n  ");
		System.out.println("Main screen shows:" + shown);
		// The decor view has its laid-out size after setup, so the bitmap is not 0 by 0.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Relative to the working directory the tests run in.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
