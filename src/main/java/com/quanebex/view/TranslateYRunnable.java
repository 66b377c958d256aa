package com.quanebex.view;

/**
 * One step of MyImageView's timed vertical move: moves by what is due at the elapsed time minus
 * what _dy holds as already moved, and reposts itself on the view's handler until durationMs has
 * passed.
 */
public class TranslateYRunnable implements Runnable {
	private MyImageView imageView;
	private float durationMs;
	private long startTime;
	private float dyPerMs;

	public TranslateYRunnable(MyImageView imageView, float durationMs, long startTime,
			float dyPerMs) {
		this.imageView = imageView;
		this.durationMs = durationMs;
		this.startTime = startTime;
		this.dyPerMs = dyPerMs;
	}

	@Override
	public void run() {
		long now = System.currentTimeMillis();
		// Clamped, so the total stops at dyPerMs times durationMs; 0.5 per ms over 200 ms ends at
		// 100.
		float currentMs = Math.min(durationMs, now - startTime);
		float y = dyPerMs * currentMs;
		// Only the part beyond _dy is applied, so late steps still add up to y.
		imageView.postTranslate(0, y - imageView._dy);
		imageView._dy = y;
		if (currentMs < durationMs) {
			imageView.mHandler.post(this);
		}
	}
}
