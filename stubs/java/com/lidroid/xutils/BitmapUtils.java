/*
 * Stand-in for xUtils' BitmapUtils: display(view, uri) loads an http(s) URL (HttpURLConnection on a
 * background thread, through the JVM's default proxy) or a local file path, shows the default
 * loading image on the view meanwhile, and then sets the bitmap on the view (an ImageView's image,
 * else the view's background) or hands it to the BitmapLoadCallBack on the main thread. Decoded
 * bitmaps are kept in a small in-memory cache shared by all BitmapUtils (clearCache() empties it);
 * there is no disk cache.
 * When a view is given a new uri before an older load ends, the older result is dropped.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Each display call first records the view's newest uri. It then shows a bitmap from the memory
 * cache at once, or sets the loading image and decodes on one of three daemon threads, halving the
 * size while both sides stay at or above the max size. With no callback, a failed load leaves the
 * loading image in place, since this stub keeps no load-failed image.
 */
public class BitmapUtils {

	private static final int TIMEOUT = 15 * 1000;

	private static final LruCache<String, Bitmap> MEMORY_CACHE = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32 * 1024 * 1024)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "BitmapUtils");
			t.setDaemon(true);
			return t;
		}
	});

	/** The uri each view was last asked to show, so a late older load does not overwrite it. */
	private static final Map<View, String> PENDING = new WeakHashMap<View, String>();

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BitmapDisplayConfig defaultDisplayConfig = new BitmapDisplayConfig();

	public BitmapUtils(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public BitmapUtils configDefaultLoadingImage(int resId) {
		defaultDisplayConfig.setLoadingDrawable(context.getResources().getDrawable(resId));
		return this;
	}

	public BitmapUtils configDefaultLoadingImage(Bitmap bitmap) {
		defaultDisplayConfig.setLoadingDrawable(new BitmapDrawable(context.getResources(), bitmap));
		return this;
	}

	public BitmapUtils configDefaultBitmapMaxSize(int maxWidth, int maxHeight) {
		defaultDisplayConfig.setBitmapMaxSize(maxWidth, maxHeight);
		return this;
	}

	public BitmapUtils configDefaultBitmapConfig(Bitmap.Config config) {
		defaultDisplayConfig.setBitmapConfig(config);
		return this;
	}

	public void clearCache() {
		MEMORY_CACHE.evictAll();
	}

	public <T extends View> void display(T container, String uri) {
		display(container, uri, null);
	}

	public <T extends View> void display(final T container, final String uri, final BitmapLoadCallBack<T> callBack) {
		// Every call uses the one default config, as this stub has no per-call display config.
		final BitmapDisplayConfig config = defaultDisplayConfig;
		if (uri == null || uri.length() == 0) {
			failed(container, uri, callBack);
			return;
		}
		final String key = uri + "#" + config.getMaxWidth() + "x" + config.getMaxHeight() + "@" + config.getBitmapConfig();
		synchronized (PENDING) {
			PENDING.put(container, uri);
		}
		Bitmap cached = MEMORY_CACHE.get(key);
		if (cached != null) {
			completed(container, uri, cached, callBack, config, BitmapLoadFrom.MEMORY_CACHE);
			return;
		}
		if (config.getLoadingDrawable() != null) {
			setDrawable(container, config.getLoadingDrawable());
		}
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = decode(readBytes(uri), config);
				} catch (IOException e) {
					bitmap = null;
				}
				if (bitmap != null) {
					MEMORY_CACHE.put(key, bitmap);
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (PENDING) {
							if (!uri.equals(PENDING.get(container))) {
								return;
							}
						}
						if (result != null) {
							completed(container, uri, result, callBack, config, BitmapLoadFrom.URI);
						} else {
							failed(container, uri, callBack);
						}
					}
				});
			}
		});
	}

	private <T extends View> void completed(T container, String uri, Bitmap bitmap, BitmapLoadCallBack<T> callBack,
			BitmapDisplayConfig config, BitmapLoadFrom from) {
		if (callBack != null) {
			callBack.onLoadCompleted(container, uri, bitmap, config, from);
		} else if (container instanceof ImageView) {
			((ImageView) container).setImageBitmap(bitmap);
		} else {
			container.setBackground(new BitmapDrawable(context.getResources(), bitmap));
		}
	}

	private <T extends View> void failed(T container, String uri, BitmapLoadCallBack<T> callBack) {
		if (callBack != null) {
			// The drawable is always null here, where xUtils passes the configured load-failed
			// image.
			callBack.onLoadFailed(container, uri, null);
		}
	}

	private static void setDrawable(View container, Drawable drawable) {
		if (container instanceof ImageView) {
			((ImageView) container).setImageDrawable(drawable);
		} else {
			container.setBackground(drawable);
		}
	}

	private static byte[] readBytes(String uri) throws IOException {
		InputStream in;
		if (uri.startsWith("http://") || uri.startsWith("https://")) {
			HttpURLConnection conn = (HttpURLConnection) new URL(HttpUtils.encodeUrl(uri)).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() >= 300) {
				conn.disconnect();
				throw new IOException(conn.getResponseCode() + " " + uri);
			}
			in = conn.getInputStream();
		} else {
			in = new FileInputStream(uri.startsWith("file://") ? uri.substring(7) : uri);
		}
		return HttpUtils.readAll(in);
	}

	private static Bitmap decode(byte[] data, BitmapDisplayConfig config) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config.getBitmapConfig();
		if (config.getMaxWidth() > 0 && config.getMaxHeight() > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sample = 1;
			while (options.outWidth / (sample * 2) >= config.getMaxWidth()
					&& options.outHeight / (sample * 2) >= config.getMaxHeight()) {
				sample *= 2;
			}
			options.inSampleSize = sample;
			options.inJustDecodeBounds = false;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
