package com.quanebex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Bitmap helpers for avatars, list images and full-width banners.
 */
public class BitmapTools {

	/**
	 * Scales bmp to size x size and cuts a circle of the given radius around its centre; callers
	 * pass radius = size / 2 for a full round avatar.
	 */
	public static Bitmap getCircleBitmap(Bitmap bmp, int radius, int size) {
		Bitmap scaled = Bitmap.createScaledBitmap(bmp, size, size, true);
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Clear to fully transparent, so pixels outside the circle stay transparent.
		canvas.drawARGB(0, 0, 0, 0);
		// A radius larger than size / 2 is clipped by the bitmap edges. A smaller one leaves a
		// transparent ring around the circle.
		canvas.drawCircle(size / 2f, size / 2f, radius, paint);
		// SRC_IN keeps the bitmap only where the circle was drawn. This is why the circle must be
		// drawn before the bitmap.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(scaled, 0, 0, paint);
		return output;
	}

	/**
	 * Scales the image to the screen width through the ImageView's matrix and sets the view's
	 * height to match. Returns the new height in px; for example a 720x300 bitmap on a 1080 px
	 * screen gives 450.
	 */
	public static int initImageMatrix(ImageView iv, Bitmap bmp, int screenWidth) {
		// Casting before dividing keeps the fraction; for example, 1080 / 720 = 1.5. bmp must have
		// a nonzero width.
		float scale = (float) screenWidth / bmp.getWidth();
		Matrix mx = new Matrix();
		mx.postScale(scale, scale);
		iv.setScaleType(ImageView.ScaleType.MATRIX);
		iv.setImageMatrix(mx);
		// Truncated to int, so the view can be up to 1 px shorter than the scaled image.
		int height = (int) (bmp.getHeight() * scale);
		// The ImageView must already have LayoutParams, as it does once it is inflated into a
		// layout.
		ViewGroup.LayoutParams lp = iv.getLayoutParams();
		lp.height = height;
		iv.setLayoutParams(lp);
		return height;
	}

	/**
	 * Decodes the stream and rounds its corners.
	 */
	public static Bitmap getRoundedCornerBitmap(InputStream is, float roundPx) {
		// decodeStream returns null for data it cannot decode, so the stream must hold an image.
		// Closing the stream is left to the caller.
		return getRoundedCornerBitmap(BitmapFactory.decodeStream(is), roundPx);
	}

	/**
	 * Returns a copy of bmp with corners rounded by roundPx.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bmp, float roundPx) {
		Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The same rect is used for source and destination, so the bitmap is drawn 1:1 with no
		// scaling.
		canvas.drawBitmap(bmp, rect, rect, paint);
		return output;
	}
}
