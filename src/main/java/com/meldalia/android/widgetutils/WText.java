/*
 * Shows a block of HTML in a WebView placed at the widget's page position and size on a
 * RelativeLayout. The constructor stores the HTML and colour and builds the view at once. scale
 * and translate change only the stored geometry, which show then applies through setParams, while
 * reset applies the original geometry directly. When an activator icon is present the view starts
 * hidden, and checkTouch flips it on each tap inside the icon's box.
 */
package com.meldalia.android.widgetutils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class WText extends Widget {

	private WebView webView;
	private String htmlBody;
	private String backgroundColor;

	public WText(Integer px, Integer py, Integer w, Integer h, String type, Context context, Integer actX, Integer actY, String actIcon, String htmlBody,
			String backgroundColor) {
		super(px, py, w, h, type, context, actX, actY, actIcon);

		this.htmlBody = htmlBody;
		this.backgroundColor = backgroundColor;
		// Runs last, because it reads the htmlBody and backgroundColor set just above.
		createWidget();

	}

	public void createWidget() {

		// Any failure, such as a colour part that is not a number, is only printed, and the steps
		// after the failing one are skipped.
		try {
			webView = new WebView(context);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadData(htmlBody, "text/html", "UTF-8");
			webView.setLayoutParams(setParams());
			String[] color;	
			if(backgroundColor!=null)
			{
				// The colour is three decimal parts split on a pipe, which is escaped because
				// split takes a regex; "255|128|0" gives Color.rgb(255, 128, 0).
				color = backgroundColor.split("\\|");
				webView.setBackgroundColor(Color.rgb(Integer.parseInt(color[0]), Integer.parseInt(color[1]),Integer.parseInt(color[2])));
			}
			if(activatorPresence) {
				webView.setVisibility(View.GONE);
				visibility = false ;
			}
			else
			{
				visibility = true ;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void addToView(RelativeLayout relativeLayout) {
		if (imageView != null) {
			relativeLayout.addView(imageView);
		}
		// The activator icon is added before the web view, so the web view is drawn above it where
		// they overlap.
		relativeLayout.addView(webView);

	}

	public void checkTouch(float x, float y) {
		// The bounds are strict, so a touch exactly on the icon's edge does nothing.
		if (x > activatorPx && x < activatorPx + activatorWidth && y > activatorPy && y < activatorPy + activatorHeight) {
			if (visibility) {
				webView.setVisibility(View.GONE);
				visibility = false ;
			} else {
				webView.setVisibility(View.VISIBLE);
				visibility = true ;
			}
		}

	}

	public void scale(Float mScaleFactor, float center_xx, float center_yy, float scaleTot, float left, float top) {
		if (activatorPresence) {
			// scale the activator
			scaleActivator(mScaleFactor, center_xx, center_yy, scaleTot, left, top);
		}
		// scale the text
		widgetWidth = (int) (originalWidgetWidth * scaleTot);
		widgetHeight = (int) (originalWidgetHeight * scaleTot);

		// With originalWidgetPx 40, scaleTot 1.5 and left 10 this gives 70; sizes and positions
		// only change stored fields until show applies them.
		widgetPx = (int) ((originalWidgetPx * scaleTot) + left);
		widgetPy = (int) ((originalWidgetPy * scaleTot) + top);

	}

	public void translate(float deltaX, float deltaY) {

		if (activatorPresence) {
			// translate the activator
			translateActivator(deltaX, deltaY);
		}
		// translate the text
		widgetPx = (int) (widgetPx + deltaX);
		// Moves add to the current position and are cut to whole pixels on each call, so many
		// small drags can lose their fractions.
		widgetPy = (int) (widgetPy + deltaY);

	}

	public void reset() {
		if (activatorPresence) {
			// reset the activator
			resetActivator();
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(originalWidgetWidth, originalWidgetHeight);
		params.leftMargin = originalWidgetPx;
		params.topMargin = originalWidgetPy;
		int rightMargin = getRightMargin(originalWidgetPx);
		int bottomMargin = getBottomMargin(originalWidgetPy);
		if (rightMargin > 0) {
			params.rightMargin = -rightMargin;
		}
		if (bottomMargin > 0) {
			params.bottomMargin = -bottomMargin;
		}
		webView.setLayoutParams(params);
		if (visibility) {
			webView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void hide() {
		webView.setVisibility(View.GONE);
	}

	@Override
	public void show() {
		webView.setLayoutParams(setParams());
		if (visibility) {
			webView.setVisibility(View.VISIBLE);
		}

	}

	private RelativeLayout.LayoutParams setParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widgetWidth, widgetHeight);

		params.leftMargin = widgetPx;
		params.topMargin = widgetPy;

		int rightMargin = getRightMargin(widgetPx);
		int bottomMargin = getBottomMargin(widgetPy);
		if (rightMargin > 0) {
			params.rightMargin = -rightMargin;
		}
		if (bottomMargin > 0) {
			params.bottomMargin = -bottomMargin;
		}

		return params;
	}

	private int getRightMargin(int leftMargin) {
		int rightMargin;
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		// Overflow past the screen's right edge: width 300 at left 900 on a 1080-pixel screen
		// gives 120, which setParams turns into a right margin of -120, while zero or less leaves
		// the margin alone.
		rightMargin = widgetWidth + leftMargin - width;
		return rightMargin;
	}

	private int getBottomMargin(int topMargin) {
		int bottomMargin;
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		int height = display.getHeight();
		bottomMargin = widgetHeight + topMargin - height;
		
		return bottomMargin;
	}
}
