/*
 * Displays the image at the address in the "image" extra. onCreate sizes the MyImageView to the
 * screen, and a worker thread downloads and decodes the picture. The bitmap is then handed to the
 * UI thread to be shown.
 */
package com.quanebex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.quanebex.view.MyImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 显示网页中点击的图片：extra "image"为图片地址，后台线程下载后显示
 */
public class ShowWebImageActivity extends Activity {
	private MyImageView imageView;
	private String imagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_web_image);
		Intent intent = getIntent();
		if (intent != null) {
			imagePath = intent.getStringExtra("image");
		}
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		imageView = (MyImageView) findViewById(R.id.iv);
		// The view is given the full screen width and height in pixels from DisplayMetrics.
		imageView.setScreenWidth(dm.widthPixels);
		imageView.setScreenHeight(dm.heightPixels);
		// Android forbids network access on the main thread, so the download runs on a plain
		// Thread. Only setImageBitmap goes back through runOnUiThread, since views may only be
		// touched there.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadImage(imagePath);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A null result, from a failed download or data that is not an image,
						// leaves the view as it was.
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		}).start();
	}

	/** 下载图片，失败时返回null */
	private Bitmap loadImage(String path) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(path).openConnection();
			// Both timeouts are 10000 ms, so a stalled connect or read gives up after 10 seconds
			// each.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream is = conn.getInputStream();
			// decodeStream returns null when the bytes cannot be decoded as an image.
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success and on failure, releasing the connection either way.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
