/*
 * Downloads an APK from the intent's url extra into a fixed folder on external storage on a worker
 * thread, and reports progress in one notification identified by NOTIFICATION_ID. The worker posts
 * one DOWNLOAD_COMPLETE or DOWNLOAD_FAIL message to updateHandler, which rewrites the notification
 * and stops the service. On success the notification opens the package installer for the saved
 * file. The notification, pendingIntent and notificationManager fields are shared by
 * onStartCommand, the worker and the handler.
 */
package com.quanebex.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.quanebex.MainActivity;
import com.quanebex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateVersionService extends Service {
	private final static int DOWNLOAD_COMPLETE = 5;
	private final static int DOWNLOAD_FAIL = 6;
	private final static int NOTIFICATION_ID = 1234;
	private NotificationManager notificationManager = null;
	private Notification notification = null;
	private Intent updateIntent = null;
	private PendingIntent pendingIntent = null;
	private File updateDir = null;
	private File updateFile = null;
	private String updateUrl = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		updateDir = new File("/mnt/sdcard/quanebex/download/");
		updateFile = new File("/mnt/sdcard/quanebex/download/" + this.getResources().getString(R.string.app_name) + ".apk");
		updateUrl = intent.getStringExtra("url");

		notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		int icon = android.R.drawable.stat_sys_download;
		long when = System.currentTimeMillis();
		notification = new Notification();
		notification.icon = icon;
		notification.when = when;
		notification.tickerText = "开始下载";
		updateIntent = new Intent(this, MainActivity.class);
		pendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
		// Called after icon, when and ticker are set, because it copies those from the current
		// notification into the one it builds.
		setLatestEventInfo(this, "课外帮", "0%", pendingIntent);
		notificationManager.notify(NOTIFICATION_ID, notification);
		new Thread(new UpdateRunnable()).start();
		// If the process is killed, the system restarts the service with the same intent, so the
		// url extra is available again.
		return START_REDELIVER_INTENT;
	}

	// Notification.setLatestEventInfo is gone from the SDK: the same texts and intent go through a Builder.
	private void setLatestEventInfo(Context context, CharSequence title, CharSequence text, PendingIntent intent) {
		// Replaces the notification field; values read from the old one, such as the defaults set
		// in the handler, carry over.
		notification = new Notification.Builder(context).setSmallIcon(notification.icon).setWhen(notification.when)
				.setTicker(notification.tickerText).setDefaults(notification.defaults)
				.setContentTitle(title).setContentText(text).setContentIntent(intent).build();
	}

	/**
	 * Created while the service is constructed, so its messages run on the main thread rather than
	 * on the download thread.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_COMPLETE:
				Uri uri = Uri.fromFile(updateFile);
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
				pendingIntent = PendingIntent.getActivity(UpdateVersionService.this, 0, installIntent, 0);
				// Set before rebuilding so that the completion notification plays the default
				// sound.
				notification.defaults = Notification.DEFAULT_SOUND;
				setLatestEventInfo(UpdateVersionService.this, "课外帮", "下载完成,点击安装。", pendingIntent);
				notificationManager.notify(NOTIFICATION_ID, notification);
				UpdateVersionService.this.stopSelf();
				break;
			case DOWNLOAD_FAIL:
				setLatestEventInfo(UpdateVersionService.this, "课外帮", "下载失败。", pendingIntent);
				notificationManager.notify(NOTIFICATION_ID, notification);
				UpdateVersionService.this.stopSelf();
				break;
			default:
				stopSelf();
				break;
			}
		}
	};

	class UpdateRunnable implements Runnable {
		@Override
		public void run() {
			Message message = updateHandler.obtainMessage();
			try {
				if (!updateDir.exists()) {
					updateDir.mkdirs();
				}
				if (!updateFile.exists()) {
					updateFile.createNewFile();
				}

				// A download of zero bytes counts as a failure.
				if (downloadUpdateFile(updateUrl, updateFile) > 0) {
					message.what = DOWNLOAD_COMPLETE;
					updateHandler.sendMessage(message);
				} else {
					message.what = DOWNLOAD_FAIL;
					updateHandler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.what = DOWNLOAD_FAIL;
				updateHandler.sendMessage(message);
			}
		}

		private long downloadUpdateFile(String updateUrl, File saveFile) throws Exception {
			int downloadCount = 0;
			int currentSize = 0;
			long totalSize = 0;
			int updateTotalSize = 0;
			HttpURLConnection httpConnection = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				URL url = new URL(updateUrl);
				httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
				if (currentSize > 0) {
					httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize + "-");
				}
				httpConnection.setConnectTimeout(10000);
				httpConnection.setReadTimeout(20000);
				// If any bytes are read, a length of 0 makes the percentage division below throw,
				// and run reports that as a failure.
				updateTotalSize = httpConnection.getContentLength();

				// Only 404 is rejected here; for other error codes getInputStream throws, which
				// also ends in DOWNLOAD_FAIL.
				if (httpConnection.getResponseCode() == 404) {
					throw new Exception("fail!");
				}
				is = httpConnection.getInputStream();
				// Overwrites any earlier file of the same name rather than appending to it.
				fos = new FileOutputStream(saveFile, false);
				byte buffer[] = new byte[4096];
				int readsize = 0;
				while ((readsize = is.read(buffer)) > 0) {
					fos.write(buffer, 0, readsize);
					totalSize += readsize;
					// refresh the progress notification every 5 percent
					if ((downloadCount == 0) || (int) (totalSize * 100 / updateTotalSize) - 5 > downloadCount) {
						downloadCount += 5;
						setLatestEventInfo(UpdateVersionService.this, "正在下载", (int) (totalSize * 100 / updateTotalSize) + "%", pendingIntent);
						notificationManager.notify(NOTIFICATION_ID, notification);
					}
				}
			} finally {
				// The connection and streams are released even when the download throws.
				if (httpConnection != null) {
					httpConnection.disconnect();
				}
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.close();
				}
			}
			return totalSize;
		}
	}
}
