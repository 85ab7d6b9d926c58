/*
 * Displays a page image that the user can pan with one finger and pinch-zoom with two, keeping the
 * image inside its view. Every translation and scale is copied onto the list wrapper entry at this
 * view's position in the pager adapter, so that entry stays aligned with the image. onMeasure fits
 * the bitmap to the view and centres it, and that fit is the baseline for saveScale and for the
 * right and bottom pan limits that the touch listener uses. Pinch-zoom works only after
 * updateFullImage has swapped in the high-resolution file through loadFullImage, and downGrade
 * swaps the low-resolution file back in.
 */
package com.meldalia.android.widgets;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.meldalia.android.arrayadapters.PagerAdapter;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ImageUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class TouchImageView extends ImageView {

	public static String TAG = "NewTouchImageView";

	Catalog currentCatalog;

	Page currentPage;

	private String pathHd;
	private String pathLd;
	FSUtils fsutils;
	static final int NONE = 0;
	static final int DRAG = 1;

	static final int ZOOM = 2;
	/**
	 * Gesture state: DRAG after the first finger goes down, ZOOM while a second finger is down,
	 * NONE after the last finger lifts.
	 */
	int mode = NONE;
	RectF r = new RectF();
	// Remember some things for zooming
	PointF last = new PointF();
	PointF start = new PointF();
	float minScale = 1f;
	float maxScale = 3f;

	/**
	 * Scratch buffer for the nine matrix values, refilled from matrix before each read of
	 * translation or scale.
	 */
	float[] m;
	/**
	 * right and bottom hold how far the image may move left or up, so pans and zoom-outs keep the
	 * matrix translation between -right and 0 horizontally and between -bottom and 0 vertically.
	 */
	float right;
	float bottom;
	float origWidth, origHeight, bmWidth, bmHeight;
	private float width;
	private float height;
	float prevGlobalX = -1.0f;
	private boolean enableDrag = false;
	PointF mid = new PointF();
	private boolean hasMidPoint = false;
	float oldDist = 1f;
	private final float original_x = 140f;
	private final float original_y = 140f;
	/**
	 * Zoom relative to the fit-to-view scale set in onMeasure, kept between minScale and maxScale
	 * by the pinch handler.
	 */
	private float saveScale = 1f;
	private Matrix matrix = new Matrix();
	private float redundantYSpace;
	private float redundantXSpace;
	public Double id;
	private Integer position;
	private PagerAdapter pa;
	public Bitmap bitmap;
	Context context;

	/**
	 * Set only after the high-resolution file has loaded, and pinch-zoom is ignored until then.
	 */
	boolean isShowingFullImage = false;
	public boolean loadComplete = false;
	Timer timer = new Timer();
	public boolean scaling = false;

	public TouchImageView(Context context, Double id, PagerAdapter pa, Integer position) {
		super(context);
		sharedConstructing(context);
		this.context = context;
		this.fsutils = new FSUtils(context);
		this.id = id;
		this.pa = pa;
		this.position = position;
	}

	@Override
	protected void finalize() {
		System.gc();
		Runtime.getRuntime().gc();
	}

	public String getImageLdPath() {
		return this.pathLd;
	}

	public String getImageHdPath() {
		return this.pathHd;
	}

	public Double getIdImage() {
		return id;
	}

	public void destroyBitmap() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
			System.gc();
			Runtime.getRuntime().gc();
		}
	}

	/**
	 * Drops the full bitmap and decodes the low-resolution file in its place, updating bmWidth and
	 * bmHeight so the next fit uses the smaller size. It does nothing unless the full image is
	 * showing and a low-resolution path is set.
	 */
	public void downGrade() {
		if(bitmap != null && pathLd != null && isShowingFullImage){
			bitmap.recycle();
			bitmap = null;
			System.gc();
			Runtime.getRuntime().gc();
			File aFile = new File(pathLd);
			bitmap = ImageUtils.loadFromFile(aFile, context);
			bmWidth = bitmap.getWidth();
			bmHeight = bitmap.getHeight();
			setImageBitmap(bitmap);
			isShowingFullImage = false;
		}
	}

	public void setLoadComplete() {
		this.loadComplete = false;
	}

	/**
	 * These sizes must be set before the first layout pass, because onMeasure divides the view
	 * size by them.
	 */
	public void setBitmapSize(float width, float height) {
		bmWidth = width;
		bmHeight = height;
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Runs only until the first pinch-zoom sets loadComplete, so later layout passes don't
		// undo the user's zoom. Example: a 1080x1920 view and a 1000x2000 bitmap give scaleX 1.08
		// and scaleY 0.96. The scale of 0.96 draws the bitmap at 960x1920, leaving 60 px on each
		// side and none above or below. That makes origWidth 960 and right at saveScale 1 equal to
		// 1080-1080-120 = -120.
		if (!loadComplete) {
			width = MeasureSpec.getSize(widthMeasureSpec);
			height = MeasureSpec.getSize(heightMeasureSpec);
			// Fit to screen.
			float scaleX = width / bmWidth;
			float scaleY = height / bmHeight;
			float scale = Math.min(scaleX, scaleY);
			matrix.setScale(scale, scale);
			setImageMatrix(matrix);
			saveScale = 1f;
			redundantYSpace = height - (scale * bmHeight);
			redundantXSpace = width - (scale * bmWidth);
			redundantYSpace /= 2;
			redundantXSpace /= 2;
			matrix.postTranslate(redundantXSpace, redundantYSpace);
			origWidth = width - 2 * redundantXSpace;
			origHeight = height - 2 * redundantYSpace;
			right = width * saveScale - width - (2 * redundantXSpace * saveScale);
			bottom = height * saveScale - height - (2 * redundantYSpace * saveScale);
			setImageMatrix(matrix);
		}
	}

	public Catalog getCurrentCatalog() {
		return currentCatalog;
	}

	public void setCurrentCatalog(Catalog catalog) {
		currentCatalog = catalog;
	}

	public void setHdImagePath(String sImagePath) {
		pathHd = sImagePath;
	}

	public void setLdImagePath(String sImagePath) {
		pathLd = sImagePath;
	}
	
	/**
	 * Matches any running service whose class name ends with ".services.DownloadIntentService",
	 * and loadFullImage does nothing while one is found.
	 */
	private boolean isDownloadServiceRunning(){
		boolean result = false;
		ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getClassName().endsWith(".services.DownloadIntentService")) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Switches to matrix scaling so that setImageMatrix controls drawing, then installs the touch
	 * listener that drives every pan and zoom.
	 */
	private void sharedConstructing(Context context) {
		super.setClickable(true);
		this.context = context;
		matrix.setTranslate(1f, 1f);
		m = new float[9];
		setImageMatrix(matrix);
		setScaleType(ScaleType.MATRIX);

		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				matrix.getValues(m);
				float mPan1 = m[Matrix.MTRANS_X];
				float mPan2 = m[Matrix.MTRANS_Y];

				float bSpread = m[Matrix.MSCALE_X] * bmWidth;
				// The context must be an Activity and the view must sit exactly four levels below
				// a CtViewPager, or these casts throw before the try block below.
				Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
				int screenWidth = display.getWidth();

				// Let the pager swipe only when the image is not panned beyond the screen edge
				CtViewPager cv = (CtViewPager) TouchImageView.this.getParent().getParent().getParent().getParent();
				if (mPan1 != 0) {
					// bSpread is the drawn image width. Example: with mPan1 at -100 on a 1080 px
					// screen, a 1200 px wide image reaches past the right edge (1200 > 1180), so
					// pager swiping is disabled, while a 1150 px wide image re-enables it.
					if (bSpread <= (screenWidth - mPan1)) {
						cv.disableDrag = false;
					} else {
						cv.disableDrag = true;

					}
				} else {
					cv.disableDrag = false;

				}
				PointF curr = new PointF(event.getX(), event.getY());

				try {

					switch (event.getActionMasked()) {

					case MotionEvent.ACTION_DOWN:
						last.set(event.getX(), event.getY());
						// Panning is enabled only when the gesture starts already zoomed in, so an
						// unzoomed image never drags.
						if (saveScale > 1f) {
							enableDrag = true;
						}

						// The list wrapper entry at this position receives the touch point, and
						// later steps hide, show, translate and scale it in step with the image.
						pa.getListWrapper().get(position).checkTouch(event.getX(), event.getY());

						mode = DRAG;

						break;

					case MotionEvent.ACTION_UP:
						mode = NONE;
						pa.getListWrapper().get(position).showElement();
						break;

					case MotionEvent.ACTION_POINTER_UP:
						enableDrag = false;
						hasMidPoint = false;
						mode = DRAG;
						// Mapping an empty rectangle at the origin through the matrix gives the
						// current translation in r.left and r.top. The snap below subtracts that
						// translation from both the image and the list wrapper entry.
						r = new RectF();
						matrix.mapRect(r);
						// Nearly unzoomed: snap the image back to its origin
						if (saveScale < 1.05f) {
							matrix.postTranslate(-r.left, -r.top);
							setImageMatrix(matrix);
							invalidate();
							pa.getListWrapper().get(position).resetPosition();
							pa.getListWrapper().get(position).translate(-r.left, -r.top);
						}
						pa.getListWrapper().get(position).showElement();
						break;

					case MotionEvent.ACTION_POINTER_DOWN:

						mode = ZOOM;
						enableDrag = false;

						// Midpoint and spacing are captured only for the full image; otherwise
						// ACTION_MOVE in ZOOM mode does nothing.
						if (isShowingFullImage) {
							midPoint(mid, event);
							oldDist = spacing(event);
							hasMidPoint = true;
						}
						pa.getListWrapper().get(position).hideElement();
						break;

					case MotionEvent.ACTION_MOVE:
						if (mode == DRAG && enableDrag) {
							float deltaX = curr.x - last.x;
							float deltaY = curr.y - last.y;
							float scaleWidth = Math.round(origWidth * saveScale);
							float scaleHeight = Math.round(origHeight * saveScale);

							// Each clamp stops the move at the edge instead of refusing it.
							// Example: with mPan1 at -50 and a drag of +80, deltaX becomes 50, so
							// the translation lands exactly on 0. An axis whose scaled image is
							// smaller than the view gets no movement at all.
							if (scaleWidth < width) {
								deltaX = 0;
								if (mPan2 + deltaY > 0)
									deltaY = -mPan2;
								else if (mPan2 + deltaY < -bottom)
									deltaY = -(bottom + mPan2);

							} else if (scaleHeight < height) {
								deltaY = 0;
								if (mPan1 + deltaX > 0)
									deltaX = -mPan1;
								else if (mPan1 + deltaX < -right)
									deltaX = -(right + mPan1);

							} else {
								if (mPan1 + deltaX > 0)
									deltaX = -mPan1;
								else if (mPan1 + deltaX < -right)
									deltaX = -(right + mPan1);

								if (mPan2 + deltaY > 0)
									deltaY = -mPan2;
								else if (mPan2 + deltaY < -bottom)
									deltaY = -(bottom + mPan2);
							}
							matrix.postTranslate(deltaX, deltaY);
							pa.getListWrapper().get(position).hideElement();
							pa.getListWrapper().get(position).translate(deltaX, deltaY);
							last.set(curr.x, curr.y);
						} else if (mode == ZOOM && isShowingFullImage) {
							r = new RectF();
							matrix.mapRect(r);
							// Marks the zoom as set by the user, so onMeasure no longer resets the
							// fit.
							loadComplete = true;
							matrix.getValues(m);

							float newDist = spacing(event);
							// Captures the midpoint here instead when the second finger went down
							// before the full image had loaded.
							if (!hasMidPoint) {
								midPoint(mid, event);
								oldDist = spacing(event);
								hasMidPoint = true;
							}

							// scale is the ratio of finger spacing since the last move. Example:
							// at saveScale 2.8, a ratio of 1.2 would give 3.36, so saveScale is
							// clamped to 3 and scale becomes 3/2.8, about 1.07, which makes the
							// step land exactly on maxScale.
							float scale = newDist / oldDist;
							oldDist = newDist;

							float origScale = saveScale;
							saveScale *= scale;

							if (saveScale > maxScale) {
								saveScale = maxScale;
								scale = maxScale / origScale;

							} else if (saveScale < minScale) {
								saveScale = minScale;
								scale = minScale / origScale;
							}

							// The pan limits are recomputed for the new zoom before the clamps
							// below use them.
							right = width * saveScale - width - (2 * redundantXSpace * saveScale);
							bottom = height * saveScale - height - (2 * redundantYSpace * saveScale);

							// When the zoomed image overflows the view on both axes, zooming out
							// pulls both translations back within their limits. Otherwise only one
							// axis is corrected: the vertical one when the width fits, else the
							// horizontal one.
							if (!(origWidth * saveScale <= width) && !(origHeight * saveScale <= height)) {
								matrix.postScale(scale, scale, mid.x, mid.y);

								pa.getListWrapper().get(position).scale(scale, mid.x, mid.y, saveScale, r.left, r.top);

								matrix.getValues(m);
								float transX = m[Matrix.MTRANS_X];
								float transY = m[Matrix.MTRANS_Y];
								
								if(scale < 1){
									if(transX < -right){
										matrix.postTranslate(-(transX + right), 0);
									} else if(transX > 0) {
										matrix.postTranslate(-transX, 0);
									}
									
									if(transY < -bottom){
										matrix.postTranslate(0, -(transY + bottom));
									} else if(transY > 0) {
										matrix.postTranslate(0, -transY);
									}
								}	
					
							}

							else {

								matrix.postScale(scale, scale, mid.x, mid.y);
								pa.getListWrapper().get(position).scale(scale, mid.x, mid.y, saveScale, r.left, r.top);

								if (scale < 1) {
									matrix.getValues(m);
									float transX = m[Matrix.MTRANS_X];
									float transY = m[Matrix.MTRANS_Y];
									if (scale < 1) {
										if (Math.round(origWidth * saveScale) < width) {
											if (transY < -bottom)
												matrix.postTranslate(0, -(transY + bottom));
											else if (transY > 0)
												matrix.postTranslate(0, -transY);
										} else {
											if (transX < -right)
												matrix.postTranslate(-(transX + right), 0);
											else if (transX > 0)
												matrix.postTranslate(-transX, 0);
										}
									}
								}
							}
						}
						break;
					case MotionEvent.ACTION_OUTSIDE:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The matrix is reapplied after every event, including events the try block cut
				// short.
				invalidate();
				prevGlobalX = mPan1;
				setImageMatrix(matrix);

				return true; // indicate event was handled
			}
		});

	}

	/**
	 * Distance between pointers 0 and 1. If reading the second pointer throws, the exception is
	 * printed and the coordinate differences stay zero, so zero is returned.
	 */
	private float spacing(MotionEvent event) {
		float x = 0, y = 0;
		try {
			x = event.getX(0) - event.getX(1);
			y = event.getY(0) - event.getY(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Averages pointers 0 and 1. If reading them throws, the sums stay zero and the point is set
	 * to the origin.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = 0, y = 0;
		try {
			x = event.getX(0) + event.getX(1);
			y = event.getY(0) + event.getY(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		point.set(x / 2, y / 2);
	}

	/**
	 * The Handler binds to the calling thread's Looper, so this must be called from a thread that
	 * has one. The timer fires after 650 ms on its own thread and only posts, so loadFullImage
	 * runs on the Handler's thread.
	 */
	public void updateFullImage() {
		final Handler handler = new Handler();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					Integer chance = 0;
					public void run() {
						// Three tries at most, 700 ms apart, while the full image can't be loaded;
						// the wait is posted, so the Handler's thread stays free.
						if(loadFullImage() && ++chance < 3){
							System.gc();
							Runtime.getRuntime().gc();
							handler.postDelayed(this, 700);
						}
					}
				});

			}
		}, 650);
	}
	
	/**
	 * A cancelled Timer accepts no further tasks, so a new one is created for the next
	 * updateFullImage call.
	 */
	public void cancelTimer(){
		Log.v(TAG,"CANCEL Loading full image for position " + getTag());
		timer.cancel();
		timer = new Timer();
	}
	
	/**
	 * Returns true to ask for a retry when the high-resolution file is missing, judged too large
	 * to decode, or throws while loading. Returns false when it loads, when no high-resolution
	 * path is set, or while a download service is running.
	 */
	protected boolean loadFullImage() {
		boolean retry = false;
		if(!isDownloadServiceRunning()){
			try {
				if (pathHd != null) {
					File aFile = new File(pathHd);
					if (aFile.exists()&&ImageUtils.checkBitmapFitsInMemory(aFile,4)) {
						Log.v(TAG, "Loading full image for position " + getTag());
						Bitmap my_bitmap = null;
						if (bitmap != null) {
							bitmap = null;
							System.gc();
							Runtime.getRuntime().gc();
						}
						my_bitmap = ImageUtils.loadFromFile(aFile, context);
						setImageBitmap(my_bitmap);
						bitmap = my_bitmap;
						bmWidth = bitmap.getWidth();
						bmHeight = bitmap.getHeight();
						invalidate();
						isShowingFullImage = true;
						System.gc();
						Runtime.getRuntime().gc();
					}else{
						Log.w(TAG, "Not enough memory space to decode bitmap: " + aFile);
						retry = true;
					}
				}
			} catch (Throwable t) {
				Log.e(TAG, "loadFullImage error ", t);
				retry = true;
			}
		}
		return retry;
	}
}
