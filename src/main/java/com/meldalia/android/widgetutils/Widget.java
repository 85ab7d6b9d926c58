package com.meldalia.android.widgetutils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;

public abstract class Widget {
	protected String type;
	protected Context context;
	protected Integer widgetPx;				// x del punto bounding
	protected Integer originalWidgetPx;
	protected Integer widgetPy;				// y del punto bounding
	protected Integer originalWidgetPy;
	protected Integer widgetWidth;			// width del media
	protected Integer originalWidgetWidth;
	protected Integer widgetHeight;			// height del media
	protected Integer originalWidgetHeight;
	protected Integer activatorPx;			// x dell'activator
	protected Integer originalActivatorPx;
	protected Integer activatorPy;			// y dell'activator
	protected Integer originalActivatorPy;
	protected Integer activatorWidth;		// width dell'activator
	protected Integer originalActivatorWidth;
	protected Integer activatorHeight;		// height dell'activator
	protected Integer originalActivatorHeight;
	protected String activatorIconPath;		// path dell'icona
	private String path;		// path dell'icona
	protected boolean visibility;			// visibility del media (widget)
	protected boolean activatorPresence;	// controllo la presenza dell'activator per controllare la visibilità del widget
	protected Bitmap bitmap;				// bitmap dell activatorPath
	protected ImageView imageView;			// imageView dove visualizzare l'activator
	protected Matrix matrix;				// gestione della matrix (countaneo)
	
	/**
	 * costruttore del widget
	 */
	protected Widget(Integer px, Integer py, Integer w, Integer h, String type, Context context, Integer actX, Integer actY, String actIcon){
		this.context = context;
		this.type = type;
		//setto la posizione del widget in dp
		widgetPx = (int) convertPixelsToDp(px);
		originalWidgetPx = widgetPx;
		widgetPy = (int) convertPixelsToDp(py);
		originalWidgetPy = widgetPy;
		widgetWidth = (int) convertPixelsToDp(w);
		originalWidgetWidth = widgetWidth;
		widgetHeight = (int) convertPixelsToDp(h);
		originalWidgetHeight = widgetHeight;
		activatorPx = (int) convertPixelsToDp(actX);
		originalActivatorPx = activatorPx;
		activatorPy = (int) convertPixelsToDp(actY);
		originalActivatorPy = activatorPy;
		activatorIconPath = actIcon;
		visibility = true;	//setto la visibilità a true
		// An activator at x 0 or y 0 counts as absent, even if an icon path is given, and so does
		// one whose icon file is missing.
		if(activatorPx!=0 && activatorPy!=0 && activatorIconPath!=null && new File(context.getFilesDir() + "/ico/" + activatorIconPath).exists()){
			activatorPresence = true;	//controllo la presenza o meno dell'activator
		}else{
			activatorPresence = false;
		}
		if(activatorPresence){
			createActivator(actX, actY, actIcon);
		}
	}
	/**
	 * The bitmap is set to null after recycling, so a second call does nothing.
	 */
	public void destroy(){
		if(bitmap != null){
			bitmap.recycle();	//recycle del bitmap impostato nell'iageView dell'activator
			bitmap = null;		// setto il bitmap a null
			System.gc();
			Runtime.getRuntime().gc();
		}
	}
	public abstract void hide();
	public abstract void show();
	public abstract void addToView(RelativeLayout view);
	/**
	 * funzione di conversione pixel-dpi
	 */
	private float convertPixelsToDp(float px){
		Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
	/**
	 * metodo per la creazione dell'activator in base alla presenza di tale icona
	 */
	private void createActivator(Integer actX, Integer actY, String actIcon) {
		// With an activator the widget starts hidden until the activator is tapped.
		visibility = false;
		matrix = new Matrix();
		imageView = new ImageView(context);
		imageView.setImageMatrix(matrix);
		
		// The image matrix is applied only in MATRIX scale mode. The icon is placed by the matrix
		// translation inside a full-parent view, not by margins.
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		path =  context.getFilesDir() +"/ico/"+activatorIconPath;
			Bitmap bmp = BitmapFactory.decodeFile(path);
			bitmap = Bitmap.createBitmap(bmp);
			imageView.setImageBitmap(bitmap);
			activatorWidth = bitmap.getWidth();
			activatorHeight	= bitmap.getHeight();
			originalActivatorWidth = activatorWidth;
			originalActivatorHeight	= activatorHeight;
		RelativeLayout.LayoutParams rlparms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		matrix.postTranslate(originalActivatorPx, originalActivatorPy);
		imageView.setImageMatrix(matrix);
        imageView.setLayoutParams(rlparms);
	}
	/**
	 * The matrix is scaled step by step with mScaleFactor, while the hit-test bounds use the
	 * cumulative scaleTot. Both must describe the same gesture, or checkTouch drifts from the
	 * drawn icon.
	 */
	public void scaleActivator(Float mScaleFactor, float center_xx, float center_yy, float scaleTot, float left, float top){
		if(imageView != null){
			//faccio la scale
			matrix.postScale(mScaleFactor, mScaleFactor, center_xx, center_yy);
	        imageView.setImageMatrix(matrix);
	        activatorWidth = (int)(originalActivatorWidth * scaleTot);
			activatorHeight = (int)(originalActivatorHeight * scaleTot);
			activatorPx = (int)((originalActivatorPx * scaleTot) + left);
			activatorPy = (int)((originalActivatorPy * scaleTot) + top);
		}
	}
	
	/**
	 * Decodes the icon again and rebuilds the matrix and the hit-test place from the original
	 * translation. Earlier scaling and translation are dropped.
	 */
	public void resetActivator(){
		if(imageView != null){
			bitmap.recycle();	//recycle del bitmap impostato nell'iageView dell'activator
			System.gc();
			Runtime.getRuntime().gc();

			Bitmap bmp = BitmapFactory.decodeFile(path);
			bitmap = Bitmap.createBitmap(bmp);
			imageView.setImageBitmap(bitmap);
			activatorWidth = bitmap.getWidth();
			activatorHeight	= bitmap.getHeight();
			originalActivatorWidth = activatorWidth;
			originalActivatorHeight	= activatorHeight;
			activatorPx = originalActivatorPx;
			activatorPy = originalActivatorPy;
			// resetto la matrice
			matrix = new Matrix();
			matrix.postTranslate(originalActivatorPx, originalActivatorPy);
			imageView.setImageMatrix(matrix);
		}
	}
	/**
	 * Moves the hit-test bounds and the drawn icon by the same delta.
	 */
	public void translateActivator(float deltaX, float deltaY){
		if(imageView != null){
			activatorPx = (int) (activatorPx + deltaX);
			activatorPy = (int) (activatorPy + deltaY);
			// traslo
			matrix.postTranslate(deltaX, deltaY);
			imageView.setImageMatrix(matrix);
		}
	}
	public abstract void checkTouch(float x, float y);
	public abstract void scale(Float mScaleFactor, float center_xx, float center_yy, float scaleTot, float left, float top);
	public abstract void translate(float deltaX, float deltaY);
	public abstract void reset();
	public boolean getActivatorPresence(){
		return activatorPresence;
	}

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	
}
