/*
 * Models one catalog page: its id, type, number and progressive value, its image and PDF paths
 * with their sizes, and the URL of its page archive. It also holds two child lists of Placeholder
 * and Widgets objects. The list getters return the live lists, and the count methods read the
 * current list sizes.
 */
package com.meldalia.android.beans;

import java.util.ArrayList;
import java.util.List;

public class Page {
	Integer pageId;
	Number pageType;
	Number imageWidth;
	Number imageHeight;
	String imagePath;
	Integer pageNumber;
	/**
	 * Kept separately from pageNumber; nothing here relates the two values.
	 */
	Number pageProgressive;
	String urlpagezip;
	/**
	 * Both lists start empty, so the count methods return 0 on a fresh page instead of failing.
	 */
	List<Placeholder> placeholders = new ArrayList<Placeholder>();
	List<Widgets> widgets = new ArrayList<Widgets>();
	String pdfPath;
	Number pdfWidth;
	Number pdfHeight;
	
	public Integer getPageId() {
		return pageId;
	}
	public void setPageId(Integer pageId) {
		this.pageId = pageId;
	}
	public Number getPageType() {
		return pageType;
	}
	public void setPageType(Number pageType) {
		this.pageType = pageType;
	}
	public Number getImageWidth() {
		return imageWidth;
	}
	public void setImageWidth(Number imageWidth) {
		this.imageWidth = imageWidth;
	}
	public Number getImageHeight() {
		return imageHeight;
	}
	public void setImageHeight(Number imageHeight) {
		this.imageHeight = imageHeight;
	}
	public String getImagePath() {
		return imagePath;
	}
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	public Integer getPageNumber() {
		return pageNumber;
	}
	public void setPageNumber(Integer pageNumber) {
		this.pageNumber = pageNumber;
	}
	public Number getPageProgressive() {
		return pageProgressive;
	}
	public void setPageProgressive(Number pageProgressive) {
		this.pageProgressive = pageProgressive;
	}
	public String getUrlpagezip() {
		return urlpagezip;
	}
	public void setUrlpagezip(String urlpagezip) {
		this.urlpagezip = urlpagezip;
	}
	public String getPdfPath() {
		return pdfPath;
	}
	public void setPdfPath(String pdfPath) {
		this.pdfPath = pdfPath;
	}
	public Number getPdfWidth() {
		return pdfWidth;
	}
	public void setPdfWidth(Number pdfWidth) {
		this.pdfWidth = pdfWidth;
	}
	public Number getPdfHeight() {
		return pdfHeight;
	}
	public void setPdfHeight(Number pdfHeight) {
		this.pdfHeight = pdfHeight;
	}

	public List<Placeholder> getPlaceholders() {
		return placeholders;
	}
	/**
	 * Reads whichever list is currently stored. A list of three entries gives 3, and after
	 * setPlaceholders(null) this throws NullPointerException.
	 */
	public int getPlaceholdersCount(){
		return placeholders.size();
	}

	public void setPlaceholders(List<Placeholder> placeholders) {
		this.placeholders = placeholders;
	}
	public List<Widgets> getWidgets() {
		return widgets;
	}
	public int getWidgetsCount(){
		return widgets.size();
	}
	
	/**
	 * Stores the passed reference, so later changes to that list show through getWidgets() and
	 * getWidgetsCount().
	 */
	public void setWidgets(List<Widgets> widgets) {
		this.widgets = widgets;
	}
}
