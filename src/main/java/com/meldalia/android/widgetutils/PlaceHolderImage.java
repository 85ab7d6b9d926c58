/*
 * Icon placeholder: loads a bitmap from the app's files directory and centres it on the given
 * point in dp, keeping a hit box in step with zoom and pan. When a frame size is given, the
 * constructor reads the local HTML file named by linkHtml and shows it in a WebView inside a
 * translucent overlay. checkTouch attaches that overlay, which closes on its own click, or jumps
 * to page linkTo. scale, translate and reset update the matrix and the icon* hit-box fields the
 * same way the area placeholder does.
 */
package com.meldalia.android.widgetutils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldalia.android.arrayadapters.PagerAdapter;
import com.meldalia.android.utils.ManageStats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class PlaceHolderImage extends PlaceHolder {
	private Integer iconWidth, originalIconWidth, iconHeight,
			originalIconHeight, index, linkTo;
	private float iconPx, iconPy, originalIconPx, originalIconPy;
	private String idCatalog;
	private WebView webView;
	private String pathHtml;
	private String path;

	public PlaceHolderImage(Integer widthArea, Integer heightArea, float px,
			float py, String imgPath, String type, String catalogId,
			Integer index, Context context, Integer frameWidth,
			Integer frameHeight, String linkHtml, Integer linkTo,
			String idCatalog, Integer pageNumber, String placeholderName,
			String catalogName) {
		super(linkHtml, frameWidth, frameHeight, context, type, idCatalog,
				pageNumber, placeholderName, catalogName);
		// Icons are read from <filesDir>/ico/<imgPath>, independent of the external catalog
		// folders.
		this.path = context.getFilesDir() + "/ico/" + imgPath;

		File f = new File(this.path);
		if (f.exists()) {
			System.out.println("esiste");
			bitmap = BitmapFactory.decodeFile(this.path);
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			this.linkTo = linkTo;
			// Only the position is converted to dp; the icon's width and height stay in bitmap
			// pixels.
			iconPx = convertPixelsToDp(px);
			iconPy = convertPixelsToDp(py);
			// Moves the origin by half the bitmap size so px/py marks the icon's centre; for
			// example, 200 dp with a 40-wide bitmap gives 180.
			iconPx = iconPx - bitmapWidth / 2;
			originalIconPx = iconPx;
			iconPy = iconPy - bitmapHeight / 2;
			originalIconPy = iconPy;
			iconWidth = bitmapWidth;
			originalIconWidth = iconWidth;
			iconHeight = bitmapHeight;
			originalIconHeight = iconHeight;
			this.index = index;
			this.idCatalog = catalogId;

			imageView.setImageBitmap(bitmap);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
			matrix.postTranslate(iconPx, iconPy);
			imageView.setImageMatrix(matrix);
			imageView.setScaleType(ImageView.ScaleType.MATRIX);
			imageView.setLayoutParams(params);

			// pathHtml must be built before createLayout, which reads it.
			if (frameWidth != null) {
				createPathPlaceholder();
				wrapperWebview = createLayout();
			}

		} else {
			System.out.println("non esiste");
			// without its icon the placeholder has no size, so no touch reaches it
			iconWidth = originalIconWidth = iconHeight = originalIconHeight = 0;

		}
	}

	private String readFileAsString(String filePath) {
		// Reads in 1024-char chunks using the default charset; on a missing file or read error it
		// returns an empty string, and the overlay then shows blank HTML.
		StringBuffer fileData = new StringBuffer(1000);
		try {
			BufferedReader reader = new BufferedReader(new FileReader(
					filePath));
			char[] buf = new char[1024];
			int numRead = 0;
			while ((numRead = reader.read(buf)) != -1) {
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
				buf = new char[1024];
			}
			reader.close();
			return fileData.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	private RelativeLayout createLayout() {
		// crea l'overlay nero con il player dentro
		RelativeLayout rlWrapperWebview = new RelativeLayout(context);
		RelativeLayout.LayoutParams params_rl_wrapper = new RelativeLayout.LayoutParams(
				android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
				android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
		rlWrapperWebview.setLayoutParams(params_rl_wrapper);

		rlWrapperWebview.setBackgroundColor(0x99000000);

		webView = new WebView(context);

		try {

			File f = new File(pathHtml);
			System.out.println(Environment.getExternalStorageDirectory()
					.getAbsolutePath());
			if (f.exists())
				System.out.println("ESISTE");
			else
				System.out.println("NON ESISTE");
			String html = readFileAsString(pathHtml);
			// loadData receives the file's text directly, so relative references in the page are
			// not resolved against its folder.
			webView.loadData(html, "text/html", "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				frameWidth, frameHeight);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		webView.setLayoutParams(layoutParams);
		webView.getSettings().setJavaScriptEnabled(true);
		// A wide viewport lets the page lay out at its own declared width inside the frame.
		webView.getSettings().setUseWideViewPort(true);
		rlWrapperWebview.addView(webView);

		return rlWrapperWebview;
	}

	private void createPathPlaceholder() {
		final File extStore = Environment.getExternalStorageDirectory();
		String package_name = context.getPackageName();
		String ind = index.toString();
		ind = "page_" + ind;
		// Plain file path (no URL scheme) under external storage, with the page folder named from
		// index.
		pathHtml = extStore + "/" + package_name + "/Meldalia/" + idCatalog
				+ "/pages/" + ind + "/" + linkHtml;
	}

	@Override
	public void reset() {
		matrix = new Matrix();
		matrix.postTranslate(originalIconPx, originalIconPy);
		imageView.setImageMatrix(matrix);
		iconWidth = originalIconWidth;
		iconHeight = originalIconHeight;
		// Positions are truncated to whole dp, as in scale and translate.
		iconPx = (int) originalIconPx;
		iconPy = (int) originalIconPy;
	}

	@Override
	public void addToView(RelativeLayout rl) {
		rl.addView(imageView);
	}

	@Override
	public void scale(Float mScaleFactor, float center_xx, float center_yy,
			float scaleTot, float left, float top) {
		matrix.postScale(mScaleFactor, mScaleFactor, center_xx, center_yy);
		imageView.setImageMatrix(matrix);
		iconWidth = (int) (originalIconWidth * scaleTot);
		iconHeight = (int) (originalIconHeight * scaleTot);
		// Hit box = original times total zoom plus page offset, while the matrix is scaled only by
		// this step's factor.
		iconPx = (int) (originalIconPx * scaleTot + left);
		iconPy = (int) (originalIconPy * scaleTot + top);
	}

	@Override
	public void removeWebView(PagerAdapter adapter, Integer index) {
		if (wrapperWebview != null) {
			adapter.getRelativeLayout(index).removeView(wrapperWebview);
		}
	}

	@Override
	public void translate(float deltaX, float deltaY) {
		iconPx = (int) ((int) iconPx + deltaX);
		iconPy = (int) ((int) iconPy + deltaY);
		matrix.postTranslate(deltaX, deltaY);
		imageView.setImageMatrix(matrix);
	}

	@Override
	public void checkTouch(float x, float y, final PagerAdapter adapter,
			final Integer index) {
		// A missing icon leaves the width and height at 0, so this test can never pass.
		if (x > iconPx && x < ((iconPx + iconWidth)) && y > iconPy
				&& y < ((iconPy + iconHeight))) {
			if (linkTo == null) {
				adapter.getRelativeLayout(index).addView(
						wrapperWebview);
				ManageStats stats = new ManageStats(context,
						4, catalogName, pageVersion.toString(), placeholderName);
				stats.sendStats();
				// Any click on the overlay, including one on its translucent margin, removes it
				// again.
				wrapperWebview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						adapter.getRelativeLayout(index).removeView(wrapperWebview);
					}
				});
			} else {
				adapter.goToPage(linkTo);
			}
		}
	}
}
