package com.quanebex.view;

/**
 * One step of MyImageView's timed horizontal move: moves by what is due at the elapsed time minus
 * what _dx holds as already moved, and reposts itself on the view's handler until durationMs has
 * passed.
 */
public class TranslateXRunnable implements Runnable {
	private MyImageView imageView;
	private float durationMs;
	private long startTime;
	private float dxPerMs;

	public TranslateXRunnable(MyImageView imageView, float durationMs, long startTime,
			float dxPerMs) {
		this.imageView = imageView;
		this.durationMs = durationMs;
		this.startTime = startTime;
		this.dxPerMs = dxPerMs;
	}

	@Override
	public void run() {
		long now = System.currentTimeMillis();
		// Clamped, so the total stops at dxPerMs times durationMs; 0.5 per ms over 200 ms ends at
		// 100.
		float currentMs = Math.min(durationMs, now - startTime);
		float x = dxPerMs * currentMs;
		// Only the part beyond _dx is applied, so late steps still add up to x.
		imageView.postTranslate(x - imageView._dx, 0);
		imageView._dx = x;
		if (currentMs < durationMs) {
			imageView.mHandler.post(this);
		}
	}
}
