/*
 * Gathers the widgets and hotspots of one page. setPageSize and setBitmapSize must come first,
 * since setWidget and setPlaceholder scale each bean's coordinates with those sizes while building
 * the objects. Every later call, from adding views to touch, pan, zoom and reset, is passed on in
 * order to the widgets and then to the hotspots. The adapter last given to either setter is kept
 * and handed to the hotspots on touch and on webview removal.
 */
package com.meldalia.android.widgetutils;

import android.content.Context;
import android.widget.RelativeLayout;

import com.meldalia.android.arrayadapters.PagerAdapter;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.beans.Placeholder;
import com.meldalia.android.beans.Widgets;

import java.util.List;
import java.util.Vector;

/**
 * The widgets and hotspots of one pager page. Its page number is its pager position. Bean
 * coordinates are in the page image's pixels and are scaled to the laid-out page.
 */
public class Wrapper {

	private Catalog catalog;
	private Integer pageNumber;
	private PagerAdapter mainAdapter;
	/**
	 * All four sizes stay 0 until set, and scaling before then gives 0 or Integer.MAX_VALUE
	 * instead of a usable position.
	 */
	private float pageWidth, pageHeight;
	private float bitmapWidth, bitmapHeight;
	private Vector<Widget> widgets = new Vector<Widget>();
	private Vector<PlaceHolder> placeholders = new Vector<PlaceHolder>();

	public Wrapper(Context context, Catalog catalog, Integer pageNumber) {
		this.catalog = catalog;
		this.pageNumber = pageNumber;
	}

	/** The page image's size. */
	public void setPageSize(Number width, Number height) {
		pageWidth = width.floatValue();
		pageHeight = height.floatValue();
	}

	/** The laid-out page's size, height first. */
	public void setBitmapSize(float height, float width) {
		bitmapHeight = height;
		bitmapWidth = width;
	}

	private Integer scaleX(Number x) {
		// Ratio of laid-out width to image width: a page image 600 wide shown 300 wide maps x =
		// 120 to 60; the cast truncates toward zero.
		return (int) (x.floatValue() * bitmapWidth / pageWidth);
	}

	private Integer scaleY(Number y) {
		return (int) (y.floatValue() * bitmapHeight / pageHeight);
	}

	public void setWidget(List<Widgets> list, Context context, PagerAdapter adapter) {
		mainAdapter = adapter;
		for (Widgets w : list) {
			String type = w.getType();
			Integer px = scaleX(w.getPosition().x), py = scaleY(w.getPosition().y);
			Integer width = scaleX(w.getWidth()), height = scaleY(w.getHeight());
			// Activator offsets arrive as strings; a missing one gives 0, and a non-numeric one
			// makes parseInt throw NumberFormatException, ending the loop with the earlier widgets
			// already added.
			Integer actX = w.getActX() != null ? scaleX(Integer.parseInt(w.getActX())) : 0;
			Integer actY = w.getActY() != null ? scaleY(Integer.parseInt(w.getActY())) : 0;
			String actIcon = w.getActImage();
			// Types are matched exactly and case-sensitively; an unknown or null type adds
			// nothing.
			if ("text".equals(type))
				widgets.add(new WText(px, py, width, height, type, context, actX, actY, actIcon, w.getTextHtml(), w.getBackgroundColor()));
			else if ("gallery".equals(type))
				widgets.add(new WGallery(px, py, width, height, type, catalog.getCatalogId(), pageNumber, context, actX, actY, actIcon, w.getWGalleryPath(), adapter, w.getResizeRule()));
			else if ("video".equals(type))
				widgets.add(new WVideo(px, py, width, height, type, catalog.getCatalogId(), pageNumber, context, actX, actY, actIcon, w.getVideoLocal(), w.getVideoCover(), w.getVideoStream(), w.getStartVideo()));
			else if ("youtube".equals(type))
				widgets.add(new WVideoYoutube(px, py, width, height, type, context, actX, actY, actIcon, w.getVideoWeb()));
		}
	}

	/**
	 * The hotspots get the pageNumber parameter here, not the field; touch and webview removal
	 * later use the field.
	 */
	public void setPlaceholder(List<Placeholder> list, Context context, PagerAdapter adapter, Integer pageNumber, Page page, String catalogName) {
		mainAdapter = adapter;
		String catalogId = catalog.getCatalogId();
		for (Placeholder p : list) {
			Integer px = scaleX(p.getPosition().x), py = scaleY(p.getPosition().y);
			Integer width = scaleX(p.getWidth()), height = scaleY(p.getHeight());
			if ("area".equals(p.getType()))
				placeholders.add(new PlaceHolderArea(width, height, px, py, p.getType(), context, p.getFrameWidth(), p.getFrameHeight(), p.getLink(), p.getLinkTo(), p.getBorderColor(), pageNumber, catalogId, pageNumber, adapter, p.getTitle(), catalogName));
			else if ("image".equals(p.getType()))
				placeholders.add(new PlaceHolderImage(width, height, px, py, p.getImagePath(), p.getType(), catalogId, pageNumber, context, p.getFrameWidth(), p.getFrameHeight(), p.getLink(), p.getLinkTo(), catalogId, pageNumber, p.getTitle(), catalogName));
		}
	}

	public void addToView(RelativeLayout view) {
		for (Widget w : widgets) w.addToView(view);
		for (PlaceHolder p : placeholders) p.addToView(view);
	}

	public void showElement() {
		// Showing and hiding reach only the widgets, not the hotspots.
		for (Widget w : widgets) w.show();
	}

	public void hideElement() {
		for (Widget w : widgets) w.hide();
	}

	public void translate(float deltaX, float deltaY) {
		for (Widget w : widgets) w.translate(deltaX, deltaY);
		for (PlaceHolder p : placeholders) p.translate(deltaX, deltaY);
	}

	public void scale(Float mScaleFactor, float center_xx, float center_yy, float scaleTot, float left, float top) {
		for (Widget w : widgets) w.scale(mScaleFactor, center_xx, center_yy, scaleTot, left, top);
		for (PlaceHolder p : placeholders) p.scale(mScaleFactor, center_xx, center_yy, scaleTot, left, top);
	}

	public void resetPosition() {
		for (Widget w : widgets) w.reset();
		for (PlaceHolder p : placeholders) p.reset();
	}

	/** Only a widget with an activator answers a touch: the activator toggles it. */
	public void checkTouch(float x, float y) {
		// Hotspots always get the touch, together with the kept adapter, which is null until a
		// setter has run.
		for (Widget w : widgets) if (w.getActivatorPresence()) w.checkTouch(x, y);
		for (PlaceHolder p : placeholders) p.checkTouch(x, y, mainAdapter, pageNumber);
	}

	public void removeWebView() {
		for (PlaceHolder p : placeholders) p.removeWebView(mainAdapter, pageNumber);
	}

	public void destroyAll() {
		for (Widget w : widgets) w.destroy();
	}

	/**
	 * Returns the vector itself, so changes the caller makes reach this wrapper.
	 */
	public Vector<Widget> getWidget() {
		return widgets;
	}
}
