/*
 * A platform Gallery that can be inflated from layout XML through its two-argument constructor and
 * also stores a page count handed in from outside.
 */
package com.meldalia.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The viewer's strip of page thumbnails.
 */
public class MyGallery extends Gallery {

	private Integer numberPages;

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNumberPages(Integer numberPages) {
		this.numberPages = numberPages;
	}
}
