/*
 * Describes one interactive element placed on a page: its position as an Android Point, its size,
 * image, HTML text and type string, its colors and resize rule, its video sources, a gallery of
 * image paths, a paged flag and three act_ values. Every accessor stores or returns a field as is;
 * only getActImage also writes a line to standard output.
 */
package com.meldalia.android.beans;

import android.graphics.Point;

import java.util.Vector;

public class Widgets {

	/**
	 * Point holds integer x and y, while width and height are Number, so position and size may use
	 * different numeric types.
	 */
	private Point position;
	private Number width;
	private Number height;
	private String imagePath;
	private String texthtml;
	private String type;
	private String borderColor;
	private String resizeRule;
	private String backgroundColor;
	private Number widgetId;
	private String title;
	private String videoLocal;
	private String videoWeb;
	private String videoCover;
	private String videoStream;
	/**
	 * Stored as text rather than a boolean, and no parsing happens in this class.
	 */
	private String startVideo;
	/**
	 * Stays null until addWGalleryPath runs, so callers of getWGalleryPath must handle null for
	 * widgets that have no gallery.
	 */
	private Vector<String> wGalleryPath = null;
	private boolean paged;
	/**
	 * act_x and act_y are kept as strings, so callers convert them to numbers themselves.
	 */
	private String act_x;
	private String act_y;
	private String act_image;

	public Vector<String> getWGalleryPath() {
		return wGalleryPath;
	}

	/**
	 * Replaces the whole vector rather than appending to it. Calling it with [a] and then with [b]
	 * leaves only [b].
	 */
	public void addWGalleryPath(Vector<String> elem) {
		wGalleryPath = elem;
	}

	public Point getPosition() {
		return position;
	}

	public void setPosition(Point position) {
		this.position = position;
	}

	public Number getWidth() {
		return width;
	}

	public void setWidth(Number width) {
		this.width = width;
	}

	public Number getHeight() {
		return height;
	}

	public void setHeight(Number height) {
		this.height = height;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setTextHtml(String texthtml) {
		this.texthtml = texthtml;
	}

	public String getTextHtml() {
		return texthtml;
	}

	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}

	public String getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(String borderColor) {
		this.borderColor = borderColor;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Number getWidgetId() {
		return widgetId;
	}
	
	public void setWidgetId(Number widgetId) {
		this.widgetId = widgetId;
	}

	public String getVideoWeb() {
		return videoWeb;
	}

	public void setVideoWeb(String videoWeb) {
		this.videoWeb = videoWeb;
	}

	public String getVideoLocal() {
		return videoLocal;
	}

	public void setVideoLocal(String videoLocal) {
		this.videoLocal = videoLocal;
	}

	public String getVideoCover() {
		return videoCover;
	}

	public void setVideoCover(String videoCover) {
		this.videoCover = videoCover;
	}

	public String getVideoStream() {
		return videoStream;
	}

	public void setVideoStream(String videoStream) {
		this.videoStream = videoStream;
	}
	
	public String getStartVideo() {
		return startVideo;
	}

	public void setStartVideo(String startVideo) {
		this.startVideo = startVideo;
	}

	public String getResizeRule() {
		return resizeRule;
	}
	
	public void setResizeRule(String resizeRule) {
		this.resizeRule = resizeRule;
	}

	public boolean getPaged() {
		return paged;
	}

	public void setPaged(boolean paged) {
		this.paged = paged;
	}

	public String getActX() {
		return act_x;
	}

	public void setActX(String act_x) {
		this.act_x = act_x;
	}
	
	public String getActY() {
		return act_y;
	}

	public void setActY(String act_y) {
		this.act_y = act_y;
	}
	
	/**
	 * Prints the value to standard output on every call before returning it.
	 */
	public String getActImage() {
		System.out.println("************************ACT IMAGE DA WIDGTET: "+act_image);
		return act_image;
	}

	public void setActImage(String act_image) {
		this.act_image = act_image;
	}
}
