package com.quanebex.utils;

import android.content.Context;
import android.util.Log;

/**
 * Process-wide handler for uncaught exceptions: it logs the crash and then hands it on to the
 * handler that was in place before, so the system still ends the process as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance = new CrashHandler();
	private Context mContext;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		// The singleton holds this context for the life of the process.
		mContext = context;
		// A second init (a new Application in the same process) keeps the first previous handler,
		// so this handler never hands on to itself.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Only init installs this handler as the default, so mContext is set by the time this
		// runs.
		Log.e("CrashHandler", "uncaught exception in " + thread.getName() + " ("
				+ mContext.getPackageName() + ")", ex);
		// This is null when there was no default handler before init. In that case the crash is
		// only logged here.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
