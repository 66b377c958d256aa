package com.quanebex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that pans and zooms its bitmap through mSuppMatrix; screenWidth and the image size
 * must be set before zoom limits are meaningful.
 */
public class MyImageView extends ImageView {
  private int imageWidth;			
  private int imageHeight;
  
  private int screenWidth;
  private int screenHeight;
  
  private Bitmap mBitmap;
  
  protected Matrix mBaseMatrix =new Matrix();
  protected Matrix mSuppMatrix =new Matrix();
  private final float[] mMatrixValues = new float[9];
  private float minZoom;
  private float maxZoom =2.0F;
  Handler mHandler =new Handler();
  private float getValue(Matrix matrix, int whichValue) {
	    matrix.getValues(mMatrixValues);
	    // minZoom is refreshed on every matrix read, so it tracks the current screen and image
	    // width; e.g. screen 720 and image 1440 give 720/2/1440 = 0.25. A zero imageWidth makes it
	    // infinite.
	    minZoom = this.screenWidth/2f/imageWidth;
	    return mMatrixValues[whichValue];
	  }
  
  private float getScaleRate(Matrix matrix) {
	    return getValue(matrix, Matrix.MSCALE_X);
	  }
  
  /**
   * Returns the X scale of mSuppMatrix, which zoomTo treats as the current zoom level.
   */
  public float getScaleRate() { 
    return getScaleRate(mSuppMatrix);
  }
  
  public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor switches to MATRIX scale type; the single-argument one keeps the
		// default, so setImageMatrix may have no visible effect there.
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

	@Override
	  public void setImageBitmap(Bitmap paramBitmap){
	    super.setImageBitmap(paramBitmap);
	    if (paramBitmap != null){
	      this.imageWidth = paramBitmap.getWidth();
	      this.imageHeight = paramBitmap.getHeight();
	      this.mBitmap=paramBitmap;
	      // A new bitmap resets the zoom and pan to the base matrix.
	      this.mSuppMatrix.set(mBaseMatrix);
	      this.setImageMatrix(this.mSuppMatrix);
	    }
	  }

	  /**
	   * Shifts the mapped bitmap so it is centred when smaller than the view, or so its edges sit
	   * on the view edges when larger.
	   */
	  protected void center(boolean horizontal, boolean vertical) {
	    if (this.mBitmap == null)
	      return;

	    float f1 =0.0F;
	    Matrix localMatrix=this.mSuppMatrix;

	    // Maps the bitmap bounds through the current matrix to get its on-screen rectangle.
	    RectF localRectF1 = new RectF(0.0F, 0.0F,this.mBitmap.getWidth(), this.mBitmap.getHeight());
	    localMatrix.mapRect(localRectF1);

	    float f2 = localRectF1.height();
	    float f3 = localRectF1.width();
	    float f4 = 0.0F;
	    if (vertical) {
	      int i =this.getHeight();
	      // e.g. view height 800, image height 600 at top 0: shift by (800-600)/2 - 0 = 100.
	      if (f2 < i)
	        f4 = (i - f2) / 2.0F - localRectF1.top;
	      else if (localRectF1.top > 0.0F)
	        f4 = -localRectF1.top;
	      else if (localRectF1.bottom < i)
	        f4 = this.getHeight() - localRectF1.bottom;   
	    }
	    if (horizontal) {
	      int j = this.getWidth();
	      if (f3 < j)
	        f1 = (j - f3) / 2.0F - localRectF1.left;
	      else if (localRectF1.left > 0.0F)
	        f1 = -localRectF1.left;
	      else if (localRectF1.right < j)
	        f1 = j - localRectF1.right;
	    }
	    	this.mSuppMatrix.postTranslate(f1, f4);
	    	this.setImageMatrix(mSuppMatrix);
	  }

	public void zoomTo(float scale, float centerX, float centerY){
		   // Clamps to [minZoom, maxZoom]; minZoom here is whatever the last matrix read computed.
		   if (scale > this.maxZoom) {
		      scale = this.maxZoom;
		    } else if (scale < this.minZoom) {
		      scale = this.minZoom;
		    }
		   // Factor relative to the current scale, since postScale multiplies; e.g. current 0.5,
		   // target 1.0 gives 2.0.
		   float f=scale/this.getScaleRate();
		   
		   this.mSuppMatrix.postScale(f, f, centerX, centerY);
		   setImageMatrix(this.mSuppMatrix);
		    // Re-centres because scaling about a point can leave gaps at the edges.
		    center(true, true);
		}

	  public void zoomTo(float scale, float centerX, float centerY, float durationMs){
	    // Linear change per millisecond; a zero durationMs gives an infinite or NaN step.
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
		  public void postTranslateDur(float deltaYin, float durationMs)
		  {
		    // Resets the accumulated offset before a new animated vertical move starts.
		    this._dy=0.0F;
		    long startTime = System.currentTimeMillis();
		    this.mHandler.post(new TranslateYRunnable(this, durationMs, startTime, deltaYin / durationMs));
		  }
		  float _dx=0.0F;
		  public void postTranslateDurX(float deltaXin, float durationMs)
		  {
		    // Resets the accumulated offset before a new animated horizontal move starts.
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
