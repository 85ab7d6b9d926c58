/*
 * Rectangular hot area drawn as a recoloured frame bitmap whose hit box follows the page's zoom
 * and pan in dp units. The constructor converts the area to dp, builds the bitmap, and when a
 * frame size is given prepares a translucent overlay holding either a WebView or a
 * CustomVideoView. checkTouch either opens that overlay and loads linkHtml, or jumps to page
 * linkTo; while open, page swiping is disabled. A later touch outside the centred frame closes the
 * overlay and restores swiping. scale, translate and reset keep the drawn matrix and the hit-box
 * fields (areaPx, areaPy, areaWidth, areaHeight) in step.
 */
package com.meldalia.android.widgetutils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.view.Display;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.meldalia.android.R;
import com.meldalia.android.arrayadapters.PagerAdapter;
import com.meldalia.android.utils.ManageStats;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PlaceHolderArea extends PlaceHolder {

	/**
	 * Current hit box in dp; the original* copies hold the unzoomed values that scale and reset
	 * start from.
	 */
	private float areaPx, areaPy, originalAreaPy, originalAreaPx;
	private Integer index, areaWidth, areaHeight, originalAreaWidth,
			originalAreaHeight, linkTo;
	private String idCatalog, idVideo, borderColor, path;
	private WebView webView;
	private CustomVideoView videoView;
	private PagerAdapter mainAdapter;
	/**
	 * True while the overlay is attached; it blocks reopening and turns on the close test in
	 * checkTouch.
	 */
	private boolean openVideo = false;

	public PlaceHolderArea(Integer widthArea, Integer heightArea, Integer px,
			Integer py, String type, Context context, Integer frameWidth,
			Integer frameHeight, String linkHtml, Integer linkTo,
			String borderColor, Integer index, String idCatalog,
			Integer pageNumber, PagerAdapter mainAdapter,
			String placeholderName, String catalogName) {
		super(linkHtml, frameWidth, frameHeight, context, type, idCatalog,
				pageNumber, placeholderName, catalogName);
		// borderColor and the dp sizes must be set before createArea runs, because it reads them
		// to colour and size the bitmap.
		this.borderColor = borderColor;
		this.linkTo = linkTo;
		areaPx = convertPixelsToDp(px);
		areaPy = convertPixelsToDp(py);
		originalAreaPx = areaPx;
		originalAreaPy = areaPy;
		areaWidth = (int) (convertPixelsToDp(widthArea));
		areaHeight = (int) (convertPixelsToDp(heightArea));
		originalAreaWidth = areaWidth;
		originalAreaHeight = areaHeight;
		this.index = index;
		this.idCatalog = idCatalog;
		this.mainAdapter = mainAdapter;
		createArea();
		// With no frame size, no overlay is built and wrapperWebview stays null.
		if (frameWidth != null) {
			createPathPlaceholder();
			wrapperWebview = createLayout();
		}
	}

	private RelativeLayout createLayout() {
		// crea l'overlay nero con il player dentro
		RelativeLayout rlWrapperWebview = new RelativeLayout(context);
		RelativeLayout.LayoutParams params_rl_wrapper = new RelativeLayout.LayoutParams(
				android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
				android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
		rlWrapperWebview.setLayoutParams(params_rl_wrapper);

		// Translucent black fills the whole page behind the centred player.
		rlWrapperWebview.setBackgroundColor(0x99000000);

		// aggiungo al layout nero il player html o video
		if (typeContent != 0 && typeContent != 1) {
			createYoutubeVideo();
			rlWrapperWebview.addView(videoView);
		} else {

			createWebView();
			rlWrapperWebview.addView(webView);

		}
		return rlWrapperWebview;
	}

	/**
	 * The video view is sized to the frame in raw layout units and centred in the overlay.
	 */
	private void createYoutubeVideo() {
		videoView = new CustomVideoView(context, frameWidth, frameHeight);
		android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				frameWidth, frameHeight);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoView.setLayoutParams(layoutParams);
		videoView.bringToFront();
		videoView.setLayoutParams(layoutParams);
	}

	/**
	 * Enables JavaScript and plugins; the empty WebChromeClient lets the page use the WebView's
	 * default chrome handling.
	 */
	private void createWebView() {
		webView = new WebView(context);

	    android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				frameWidth, frameHeight);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		webView.setLayoutParams(layoutParams);
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setPluginsEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
		});

	}

	/**
	 * Legge il contenuto di un file JSON e lo ritorna sotto forma di stringa
	 * 
	 * @param f
	 *            file da leggere
	 * @return contenuto del file in una stringa
	 */
	public String mReadJsonData(File f) {
		String s = "";
		try {
			FileInputStream is = new FileInputStream(f);
			// The buffer is sized from available() and filled with a single read, then decoded
			// with the platform default charset; any IOException yields an empty string.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			s = new String(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return s;
	}

	private void createPathPlaceholder() {
		final File extStore = Environment.getExternalStorageDirectory();
		String package_name = context.getPackageName();
		String ind = index.toString();
		ind = "page_" + ind;
		path = "file:///" + extStore + "/" + package_name + "/Meldalia/"
				+ idCatalog + "/pages/" + ind + "/" + linkHtml;
	}

	public void createArea() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		Bitmap test = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.rettangolo, options);
		// The drawable is first normalised to 100x100 so pixel recolouring always works on a fixed
		// grid before the final resize.
		bitmap = Bitmap.createScaledBitmap(test, 100, 100, false);
		int[] allpixels;
		Bitmap tmpBitmap;
		if (borderColor != null) {
				// The colour string must have at least three "|"-separated integers, or parsing
				// throws; for example, "255|0|0" turns every pure-black pixel into
				// Color.rgb(255,0,0).
				String[] arr = borderColor.split("\\|");
				allpixels = new int[bitmap.getHeight() * bitmap.getWidth()];
				bitmap.getPixels(allpixels, 0, bitmap.getWidth(), 0, 0,
						bitmap.getWidth(), bitmap.getHeight());

				// black pixels take the border colour given as "r|g|b"
				for (int i = 0; i < bitmap.getHeight() * bitmap.getWidth(); i++) {
					// Only pixels exactly equal to opaque black are changed; every other pixel
					// keeps its colour.
					if (allpixels[i] == Color.BLACK) {
						allpixels[i] = Color.rgb(Integer.parseInt(arr[0]),
								Integer.parseInt(arr[1]),
								Integer.parseInt(arr[2]));
					}
				}

				tmpBitmap = Bitmap.createBitmap(bitmap.getWidth(),
						bitmap.getHeight(), Bitmap.Config.ARGB_4444);
				tmpBitmap.setPixels(allpixels, 0, bitmap.getWidth(), 0, 0,
						bitmap.getWidth(), bitmap.getHeight());

		} else {

			allpixels = new int[bitmap.getHeight() * bitmap.getWidth()];
			bitmap.getPixels(allpixels, 0, bitmap.getWidth(), 0, 0,
					bitmap.getWidth(), bitmap.getHeight());

			for (int i = 0; i < bitmap.getHeight() * bitmap.getWidth(); i++) {
				// With no border colour, the black frame becomes fully transparent.
				if (allpixels[i] == Color.BLACK) {
					allpixels[i] = Color.TRANSPARENT;
				}
			}

			tmpBitmap = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), Bitmap.Config.ARGB_4444);
			tmpBitmap.setPixels(allpixels, 0, bitmap.getWidth(), 0, 0,
					bitmap.getWidth(), bitmap.getHeight());

		}

		// The final bitmap takes the area's dp size, so its drawn size matches the hit box.
		bitmap = Bitmap.createScaledBitmap(tmpBitmap, areaWidth, areaHeight,
				false);
		tmpBitmap.recycle();

		test.recycle();
		System.gc();
		imageView.setImageBitmap(bitmap);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
				android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
		// The ImageView fills its parent, and the matrix alone places the bitmap at the area's
		// origin.
		matrix.postTranslate(areaPx, areaPy);
		imageView.setImageMatrix(matrix);
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setLayoutParams(params);
	}

	@Override
	public void addToView(RelativeLayout rl) {
		rl.addView(imageView);
	}

	@Override
	public void scale(Float mScaleFactor, float center_xx, float center_yy,
			float scaleTot, float left, float top) {
		// The drawn matrix is scaled step by step by mScaleFactor, while the hit box is rebuilt
		// from the originals times the total scaleTot plus the page offset; for example, an
		// original areaPx of 50 with scaleTot 2 and left -30 gives 70.
		matrix.postScale(mScaleFactor, mScaleFactor, center_xx, center_yy);
		imageView.setImageMatrix(matrix);
		areaWidth = (int) (originalAreaWidth * scaleTot);
		areaHeight = (int) (originalAreaHeight * scaleTot);
		areaPx = (int) (originalAreaPx * scaleTot + left);
		areaPy = (int) (originalAreaPy * scaleTot + top);

	}

	@Override
	public void translate(float deltaX, float deltaY) {
		// The current position is truncated before the delta is added and truncated again; for
		// example, 10.7 moved by 2.5 becomes 12.
		areaPx = (int) ((int) areaPx + deltaX);
		areaPy = (int) ((int) areaPy + deltaY);
		matrix.postTranslate(deltaX, deltaY);
		imageView.setImageMatrix(matrix);

	}

	@Override
	public void reset() {
		// A fresh matrix drops every accumulated scale and translation and restores only the
		// original offset.
		matrix = new Matrix();
		matrix.postTranslate(originalAreaPx, originalAreaPy);
		imageView.setImageMatrix(matrix);
		areaWidth = originalAreaWidth;
		areaHeight = originalAreaHeight;
		areaPx = (int) originalAreaPx;
		areaPy = (int) originalAreaPy;
	}

	private int getScreenWidth() {
		int columnWidth;
		// Before HONEYCOMB_MR2 the size comes from the deprecated getWidth; later versions use
		// getSize. Either way, context must be an Activity for the cast to work.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			final Display display = ((Activity) context).getWindowManager()
					.getDefaultDisplay();
			columnWidth = display.getWidth(); // deprecated
		} else {
			final Display display = ((Activity) context).getWindowManager()
					.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			columnWidth = size.x;

		}
		return (int) convertPixelsToDp(columnWidth, context);
	}

	private int getScreenHeight() {
		int height;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			final Display display = ((Activity) context).getWindowManager()
					.getDefaultDisplay();
			height = display.getHeight(); // deprecated
		} else {
			final Display display = ((Activity) context).getWindowManager()
					.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			height = size.y;

		}
		return (int) convertPixelsToDp(height, context);
	}

	/**
	 * Unlike the instance version, this truncates to a whole dp; for example, 801 px at densityDpi
	 * 320 gives 400.5, which becomes 400.
	 */
	public static float convertPixelsToDp(float px, Context context) {
		int dp = (int) (px / (context.getResources().getDisplayMetrics().densityDpi / 160f));
		return dp;
	}

	/**
	 * VideoView variant whose size can be replaced at run time; both setters install new plain
	 * RelativeLayout params, so any centring rule set earlier is dropped.
	 */
	class CustomVideoView extends VideoView {
		private int width;
		private int height;

		@Override
		public void seekTo(int time) {
			super.seekTo(time);
		}

		public CustomVideoView(Context context, int width, int height) {
			super(context);
			this.width = width;
			this.height = height;
		}

		public void setSize(int w, int h) {
			width = w;
			height = h;
			android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					w, h);
			params.width = width;
			params.height = height;
			setLayoutParams(params);
		}

		public void resetSize(int w, int h) {
			width = w;
			height = h;
			android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					w, h);
			params.width = width;
			params.height = height;
			setLayoutParams(params);
		}
	}

	@Override
	public void checkTouch(float x, float y, PagerAdapter adapter, Integer index) {
		// Touches are compared in the same dp space as the hit box, and a hit is ignored while the
		// overlay is already open.
		if (x > areaPx && x < ((areaPx + areaWidth))
				&& y > areaPy && y < ((areaPy + areaHeight)) && !openVideo) { 
			if (linkTo == null) {
				// Swiping is disabled first so page swipes cannot move the pager while the overlay
				// is shown.
				mainAdapter.disableSwipe();
				adapter.getRelativeLayout(index).addView(wrapperWebview);
				if(linkHtml.startsWith("http://")){
					webView.loadUrl(linkHtml);
				} else {
					webView.loadUrl("file:///"+linkHtml);
				}
				openVideo = true;
				// Records the opening through ManageStats with event code 4, the catalog, the page
				// and the placeholder name.
				ManageStats stats = new ManageStats(context,
						4, catalogName, pageVersion.toString(), placeholderName);
				stats.sendStats();
			} else {
				adapter.goToPage(linkTo);
			}
		} else if (frameWidth != null && frameHeight != null) {
			// The frame is assumed centred on screen; for example, a screen 800 wide and a
			// frameWidth of 600 give a margin of 100, so a touch at x=50 closes the overlay.
			int marginHorizontal = (getScreenWidth() -frameWidth)/2;
			int marginVertical = (getScreenHeight() - frameHeight)/2;
			// a touch outside the open frame closes it
			if (openVideo
					&& (!(x > marginHorizontal && x < (frameWidth+marginHorizontal)
					&& y > marginVertical && y < ((frameHeight+marginVertical))))) { 
				mainAdapter.enableSwipe();
				adapter.getRelativeLayout(index).removeView(wrapperWebview);
				openVideo = false;
			}
		}

	}

	@Override
	public void removeWebView(PagerAdapter adapter, Integer index) {
		// Only placeholders built with a frame size have an overlay to detach.
		if (wrapperWebview != null) {
			adapter.getRelativeLayout(index).removeView(wrapperWebview);
		}

	}
}
