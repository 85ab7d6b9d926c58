/*
 * Holds one hotspot's settings as plain properties with no checks or defaults, so every unset
 * field reads as null. Wrapper reads them to build the hotspot's view, scaling position, width and
 * height to the laid-out page and passing the rest on as they stand.
 */
package com.meldalia.android.beans;

import android.graphics.Point;

/**
 * One hotspot on a page: an area or an icon that opens a link or jumps to another page.
 */
public class Placeholder {

	private Number placeholderId;
	/**
	 * Wrapper builds an area only for "area" and an image only for "image"; any other value, null
	 * included, makes it skip the hotspot.
	 */
	private String type;
	/**
	 * Position, width and height are in the page image's pixels and are scaled by Wrapper, whose
	 * scaling throws NullPointerException if any of them is null.
	 */
	private Point position;
	private Number width;
	private Number height;
	private String link;
	private Integer linkTo;
	private String imagePath;
	/**
	 * The frame sizes, unlike the position and size, reach the hotspot views unscaled.
	 */
	private Integer frameWidth;
	private Integer frameHeight;
	private String borderColor;
	private String title;

	public Number getPlaceholderId() {
		return placeholderId;
	}

	public void setPlaceholderId(Number placeholderId) {
		this.placeholderId = placeholderId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public Integer getLinkTo() {
		return linkTo;
	}

	public void setLinkTo(Integer linkTo) {
		this.linkTo = linkTo;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public Integer getFrameWidth() {
		return frameWidth;
	}

	public void setFrameWidth(Integer frameWidth) {
		this.frameWidth = frameWidth;
	}

	public Integer getFrameHeight() {
		return frameHeight;
	}

	public void setFrameHeight(Integer frameHeight) {
		this.frameHeight = frameHeight;
	}

	public String getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(String borderColor) {
		this.borderColor = borderColor;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
