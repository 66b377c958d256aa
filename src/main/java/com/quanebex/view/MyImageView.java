/*
 * Shows a bitmap through an image matrix so callers can zoom and pan it. setImageBitmap resets
 * mSuppMatrix from mBaseMatrix. zoomTo and postTranslate change mSuppMatrix and apply it with
 * setImageMatrix, and center then pulls the image back to fill or center the view. The animated
 * variants post runnables to mHandler that carry a start time and a per-millisecond rate.
 */
package com.quanebex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyImageView extends ImageView {
  private int imageWidth;			
  private int imageHeight;
  
  private int screenWidth;
  private int screenHeight;
  
  private Bitmap mBitmap;
  
  protected Matrix mBaseMatrix =new Matrix();
  protected Matrix mSuppMatrix =new Matrix();
  /**
   * Shared buffer for Matrix.getValues, overwritten on every read.
   */
  private final float[] mMatrixValues = new float[9];
  private float minZoom;
  private float maxZoom =2.0F;
  Handler mHandler =new Handler();
  /**
   * Besides returning one matrix entry, this recomputes minZoom as half the screen width over the
   * image width. For example, a 1080 px screen and a 540 px image give 1.0. Float division by an
   * imageWidth of 0 yields infinity or NaN, not an exception.
   */
  private float getValue(Matrix matrix, int whichValue) {
	    matrix.getValues(mMatrixValues);
	    minZoom = this.screenWidth/2f/imageWidth;
	    return mMatrixValues[whichValue];
	  }
  
  private float getScaleRate(Matrix matrix) {
	    return getValue(matrix, Matrix.MSCALE_X);
	  }
  
  public float getScaleRate() { 
    return getScaleRate(mSuppMatrix);
  }
  
  public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX scale type makes the view draw with the matrix passed to setImageMatrix; the
		// one-argument constructor does not set it.
		this.setScaleType(ScaleType.MATRIX);
	}

	public MyImageView(Context context) {
	    super(context);
	  }

	  public int getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	/**
	 * A null bitmap still reaches the superclass but leaves the size fields, mBitmap and the
	 * matrix untouched; otherwise any earlier zoom or pan is dropped.
	 */
	@Override
	  public void setImageBitmap(Bitmap bm){
	    super.setImageBitmap(bm);
	    if (bm != null){
	      this.imageWidth = bm.getWidth();
	      this.imageHeight = bm.getHeight();
	      this.mBitmap=bm;
	      this.mSuppMatrix.set(mBaseMatrix);
	      this.setImageMatrix(this.mSuppMatrix);
	    }
	  }

	  /**
	   * Each axis is handled on its own. For example, with a view height of 800, a mapped height
	   * of 400 and a top of 100, deltaY = (800 - 400) / 2 - 100 = 100, which moves the top to 200.
	   */
	  protected void center(boolean horizontal, boolean vertical) {
	    if (this.mBitmap == null)
	      return;

	    float deltaX =0.0F;

	    RectF mappedRect = new RectF(0.0F, 0.0F,this.mBitmap.getWidth(), this.mBitmap.getHeight());
	    this.mSuppMatrix.mapRect(mappedRect);

	    float mappedHeight = mappedRect.height();
	    float mappedWidth = mappedRect.width();
	    float deltaY = 0.0F;
	    if (vertical) {
	      int viewHeight =this.getHeight();
	      if (mappedHeight < viewHeight)
	        deltaY = (viewHeight - mappedHeight) / 2.0F - mappedRect.top;
	      else if (mappedRect.top > 0.0F)
	        deltaY = -mappedRect.top;
	      else if (mappedRect.bottom < viewHeight)
	        deltaY = this.getHeight() - mappedRect.bottom;   
	    }
	    if (horizontal) {
	      int viewWidth = this.getWidth();
	      if (mappedWidth < viewWidth)
	        deltaX = (viewWidth - mappedWidth) / 2.0F - mappedRect.left;
	      else if (mappedRect.left > 0.0F)
	        deltaX = -mappedRect.left;
	      else if (mappedRect.right < viewWidth)
	        deltaX = viewWidth - mappedRect.right;
	    }
	    	this.mSuppMatrix.postTranslate(deltaX, deltaY);
	    	this.setImageMatrix(mSuppMatrix);
	  }

	/**
	 * postScale multiplies, so the clamped target is divided by the current scale. For example,
	 * going from 0.5 to 1.5 gives a factor of 3.0. The minZoom used in the clamp is the one
	 * computed by the last scale read.
	 */
	public void zoomTo(float scale, float centerX, float centerY){
		   if (scale > this.maxZoom) {
		      scale = this.maxZoom;
		    } else if (scale < this.minZoom) {
		      scale = this.minZoom;
		    }
		   float zoomFactor=scale/this.getScaleRate();
		   
		   this.mSuppMatrix.postScale(zoomFactor, zoomFactor, centerX, centerY);
		   setImageMatrix(this.mSuppMatrix);
		    center(true, true);
		}

	  /**
	   * For example, going from 1.0 to 2.0 over 200 ms gives a rate of 0.005 per ms.
	   */
	  public void zoomTo(float scale, float centerX, float centerY, float durationMs){
	    float incrementPerMs = (scale - getScaleRate()) / durationMs;
	    float oldScale = getScaleRate();
	    long startTime = System.currentTimeMillis();
	    mHandler.post(new ZoomRunnable(this, durationMs, startTime,  oldScale, incrementPerMs,centerX, centerY));
	  }

	  public void postTranslate(float dx, float dy){
	    this.mSuppMatrix.postTranslate(dx, dy);
	    setImageMatrix(this.mSuppMatrix);
	  }
		  float _dy=0.0F;
		  /**
		   * _dy is reset before each run. The distance is sent as a per-millisecond rate, so 300
		   * px over 150 ms is 2 px per ms.
		   */
		  public void postTranslateDur(float deltaYin, float durationMs)
		  {
		    this._dy=0.0F;
		    long startTime = System.currentTimeMillis();
		    this.mHandler.post(new TranslateYRunnable(this, durationMs, startTime, deltaYin / durationMs));
		  }
		  float _dx=0.0F;
		  public void postTranslateDurX(float deltaXin, float durationMs)
		  {
		    this._dx=0.0F;
		    long startTime = System.currentTimeMillis();
		    this.mHandler.post(new TranslateXRunnable(this, durationMs, startTime, deltaXin / durationMs));
		  }
	public Bitmap getmBitmap() {
		return mBitmap;
	}

	public void setmBitmap(Bitmap mBitmap) {
		this.mBitmap = mBitmap;
	}
}
