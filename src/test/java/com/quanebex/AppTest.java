package com.quanebex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quanebex.bean.User;
import com.quanebex.server.StubServer;
import com.quanebex.view.AutoListView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests: the server stand-in runs on this machine and the JVM reaches it
 * through the standard proxy setting, so the app's own URLs stay as they are.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static StubServer server;

	@BeforeClass
	public static void startServer() {
		// One server per JVM, shared by every test class; the proxy setting is applied again
		// before each class.
		if (server == null) {
			server = StubServer.start();
		}
		server.useAsProxy();
	}

	/** A server call made outside the app, as the stand-in answers it. */
	static JSONObject get(String path) throws Exception {
		// The same host the app uses, so the request goes through the proxy to the local server.
		try (InputStream in = new URL("http://www.app-server.example/api/kwb_api/" + path).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The guest row SplashActivity saves on the first launch. */
	static User guest(String name) {
		try {
			User user = new User();
			user.setGuest_name(name);
			DbUtils.create(RuntimeEnvironment.getApplication()).save(user);
			return user;
		} catch (DbException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the launcher until it opens the main screen; returns that intent. */
	static Intent launch() {
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return shadowOf(splash).getNextStartedActivity();
	}

	/** Runs the main looper, where the background requests answer, until the condition holds. */
	protected static void waitFor(BooleanSupplier done) {
		// Gives up after 15 seconds, so a condition that never holds fails the test rather than
		// hanging it.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				// The short sleep lets background request threads answer between looper runs.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Rows of an AutoListView, without its refresh header and load-more footer. */
	static int rows(ListView list) {
		// A list with no adapter yet counts as zero rows.
		return list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static Object row(ListView list, int i) {
		// i counts data rows only; the header views are skipped.
		return list.getItemAtPosition(i + list.getHeaderViewsCount());
	}

	/** Pulls the list down from its top in small steps and lets go. */
	static void pull(AutoListView list) {
		// The finger goes from y 10 to 600 in 20-pixel steps, 30 moves, then lifts at 600.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 20; y <= 600; y += 20) {
			list.onTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		list.onTouchEvent(MotionEvent.obtain(0, 700, MotionEvent.ACTION_UP, 10, 600, 0));
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Taps row i of a list inside a popup. */
	static void tapPopup(int listId, int i) {
		ListView list = popup().getContentView().findViewById(listId);
		// No view is passed; the listener gets i as both position and id.
		list.performItemClick(null, i, i);
	}

	/** Appends the texts of the visible TextViews under v, each after the separator. */
	protected static void texts(View v, StringBuilder sb, String separator) {
		// Views not VISIBLE are skipped with everything under them, so only shown text is
		// collected.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(separator).append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb, separator);
			}
		}
	}
}
