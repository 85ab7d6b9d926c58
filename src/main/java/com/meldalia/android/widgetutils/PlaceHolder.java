/*
 * Base for interactive page placeholders that sit on a zoomable page and open an overlay or jump
 * to another page when touched. The constructor resolves linkHtml: when one is given, it parses a
 * local XML descriptor with WebViewHandler and replaces linkHtml with the URL found there,
 * recording the content kind in typeContent. Subclasses draw into the shared imageView through the
 * shared matrix and implement the touch, scale, translate and reset callbacks. The host page calls
 * addToView once, then forwards gestures and touches, and calls removeWebView when the page goes
 * away.
 */
package com.meldalia.android.widgetutils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldalia.android.arrayadapters.PagerAdapter;
import com.meldalia.android.parsing.WebViewHandler;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Holds the state shared by every placeholder kind; subclasses rely on matrix and imageView being
 * created before their own constructor code runs.
 */
public abstract class PlaceHolder {
	protected Bitmap bitmap;
	protected String type;
	protected Matrix matrix;
	protected ImageView imageView;
	protected boolean sent;
	protected Integer pageVersion, frameWidth, frameHeight;
	protected String linkHtml, idCatalog, placeholderName, catalogName;
	protected Context context;
	protected String urlContent;
	protected int typeContent;
	protected RelativeLayout wrapperWebview = null;

	protected PlaceHolder(String linkHtml, Integer frameWidth,
			Integer frameHeight, Context context, String type,
			String idCatalog, Integer pageVersion, String placeholderName,
			String catalogName) {
		this.pageVersion = pageVersion;
		this.context = context;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.linkHtml = linkHtml;
		this.idCatalog = idCatalog;
		this.placeholderName = placeholderName;
		this.catalogName = catalogName;
		// Without a linkHtml no descriptor is read, so typeContent stays 0 and sent stays false.
		if (this.linkHtml != null) {
			final File extStore = Environment.getExternalStorageDirectory();
			// pageVersion must be non-null here, since its toString() names the page folder.
			String page = "page_" + pageVersion.toString();
			// The descriptor lives at <external
			// storage>/<package>/Meldalia/<idCatalog>/pages/page_<pageVersion>/<linkHtml>.
			String path1 = extStore + File.separator
					+ context.getApplicationContext().getPackageName() + File.separator + "Meldalia"
					+ File.separator + idCatalog + File.separator + "pages"
					+ File.separator + page + File.separator
					+ this.linkHtml;
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			WebViewHandler dataHandler = null;

			try {
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				dataHandler = new WebViewHandler();
				// Create the proper Content Handler and assign it to the
				// XML Reader
				xr.setContentHandler(dataHandler);
				// Open and feed the stream the XML stream as an InputSource
				FileInputStream in = new FileInputStream(path1);
				InputSource is = new InputSource(in);
				// Forcing UTF-8 makes the parser ignore any other encoding the stream or its
				// declaration would suggest.
				is.setEncoding("utf-8");
				xr.parse(is);
				in.close();
				// From here on linkHtml holds the handler's URL rather than the descriptor file
				// name, and the subclasses build their paths from this value.
				String path = dataHandler.getUrl();
				typeContent = dataHandler.getType();
				this.linkHtml = path;

			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (Exception e) {
				System.out.println("parsing error");
				e.printStackTrace();
			}
			sent = dataHandler.getSent();
			// When the handler reports sent, the full local descriptor path overrides the parsed
			// URL.
			if (sent) {
				this.linkHtml = path1;
			}
		}
		this.type = type;
		// Created last so that every subclass constructor finds a fresh identity matrix and an
		// empty ImageView to configure.
		matrix = new Matrix();
		imageView = new ImageView(this.context);

	}

	/**
	 * Divides by densityDpi/160 and keeps the fraction; for example, 200 px at densityDpi 320
	 * becomes 100.0.
	 */
	protected float convertPixelsToDp(float px) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	public abstract void checkTouch(float x, float y, PagerAdapter adapter,
			Integer index);

	public abstract void scale(Float mScaleFactor, float center_xx,
			float center_yy, float scaleTot, float left, float top);

	public abstract void translate(float deltaX, float deltaY);

	public abstract void removeWebView(PagerAdapter adapter, Integer index);

	public abstract void reset();

	public abstract void addToView(RelativeLayout leftImageView);

}
