package com.quanebex.view;

/**
 * One step of MyImageView's timed zoom: sets the scale reached at the elapsed time and reposts
 * itself on the view's handler until durationMs has passed.
 */
public class ZoomRunnable implements Runnable {
	private MyImageView imageView;
	private float durationMs;
	private long startTime;
	private float oldScale;
	private float incrementPerMs;
	private float centerX;
	private float centerY;

	public ZoomRunnable(MyImageView imageView, float durationMs, long startTime,
			float oldScale, float incrementPerMs, float centerX, float centerY) {
		this.imageView = imageView;
		this.durationMs = durationMs;
		this.startTime = startTime;
		this.oldScale = oldScale;
		this.incrementPerMs = incrementPerMs;
		this.centerX = centerX;
		this.centerY = centerY;
	}

	@Override
	public void run() {
		// startTime must come from System.currentTimeMillis, the clock compared with here.
		long now = System.currentTimeMillis();
		float currentMs = Math.min(durationMs, now - startTime);
		// This is an absolute scale, not a step: starting at 1.0 with 0.002 per ms, 250 ms gives
		// 1.5, and the clamp holds it there.
		float target = oldScale + (incrementPerMs * currentMs);
		imageView.zoomTo(target, centerX, centerY);
		// post, not postDelayed, so the next step runs on the next turn of the handler.
		if (currentMs < durationMs) {
			imageView.mHandler.post(this);
		}
	}
}
