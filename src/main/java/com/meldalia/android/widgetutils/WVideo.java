/*
 * Plays one page video in a VideoView with a MediaController, laid out on a RelativeLayout at the
 * widget's page position and size. The constructor picks the source: a local file name becomes a
 * path under external storage built by createWidget, otherwise a stream address is built by
 * createStreamingVideo; with neither, no view is built. scale and translate only update stored
 * geometry that show applies through setParams, reset restores the original box, and an activator
 * icon starts the view hidden and toggles it on tap. startVideoRemote and pauseVideoRemote let
 * callers drive playback directly.
 */
package com.meldalia.android.widgetutils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;

public class WVideo extends Widget {
	private CustomVideoView videoView;
	private Integer index;
	private String catalogId;
	private String videoLocal;
	private String videoCover;
	private String videoStream;
	private String resourcePath;
	private String startVideo;

	public WVideo(Integer px, Integer py, Integer w, Integer h, String type, String catalogId, Integer
			index, Context context, Integer actX, Integer actY, String actIcon, String videoLocal,
                  String videoCover,
			String videoStream, String startVideo) {

		super(px, py, w, h, type, context, actX, actY, actIcon);

		this.index = index;
		this.catalogId = catalogId;
		this.videoLocal = videoLocal;
		this.videoCover = videoCover;
		this.startVideo = startVideo;

		// Below API level 4 (DONUT) every "http" in the stream address becomes "rtsp", and only
		// the segments before the last slash are kept, joined with no separator.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.DONUT) {
			videoStream = videoStream.replace("http", "rtsp");
			String[] temp = videoStream.split("/");
			videoStream = "";
			for (int i = 0; i < (temp.length - 1); i++) {
				videoStream += temp[i];
			}
		}

		this.videoStream = videoStream;

		// A local file wins when both sources are given; resourcePath is set first because
		// createWidget reads it.
		if (videoLocal != null) {
			resourcePath = createExternalPath(videoLocal);
			createWidget();
		} else if (videoStream != null) {
			createStreamingVideo();
		}

	}

	public String getStartVideo() {
		return startVideo;
	}

	/**
	 * Changes only this widget's field; the value handed to CustomVideoView when the view was
	 * built is not updated.
	 */
	public void setStartVideo(String v) {
		startVideo = v;

	}

	/**
	 * 
	 * get the videoView
	 * 
	 * @return custom videoview
	 */
	public CustomVideoView getVideoView() {
		return videoView;
	}

	/**
	 * 
	 * set the videoview
	 * 
	 * @param videoView
	 *            : the video to set
	 */
	public void setVideoView(CustomVideoView videoView) {
		this.videoView = videoView;
	}

	/**
	 * Calls straight through to the VideoView, with no check of the widget's visibility flag.
	 */
	public void startVideoRemote() {
		videoView.start();

	}

	public void pauseVideoRemote() {
		videoView.pause();

	}

	/**
	 * Example: catalogId c1, index 3 and file v.mp4 give <external
	 * storage>/<package>/Meldalia/c1/pages/page_3/v.mp4. Unlike the gallery, the index is not
	 * shifted for a negative x.
	 */
	protected String createExternalPath(String file) {
		File extStore = Environment.getExternalStorageDirectory();

		String package_name = context.getPackageName();

		String ind_ = index.toString();
		ind_ = "page_" + ind_;

		String path = extStore + "/" + package_name + "/Meldalia/" + catalogId + "/pages/" + ind_ + "/" + file;

		return path;
	}

	@Override
	public void hide() {
		videoView.setVisibility(View.GONE);
	}

	/**
	 * show the widget
	 */
	public void show() {
		// Re-reads the current scaled or moved geometry, so it must be called after scale or
		// translate for the change to show; a widget whose flag is off stays hidden.
		videoView.setLayoutParams(setParams());
		if (visibility) {
			videoView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * to set the properties of the widget
	 */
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

	/**
	 * used to check if the widget is outside of the page (horizontal)
	 * 
	 * @param leftMargin
	 * @return
	 */

	private int getRightMargin(int leftMargin) {
		int rightMargin;
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		// Positive means the box runs past the screen's right edge: width 400 at left 800 on a
		// 1080-pixel screen gives 120, and setParams then sets the right margin to -120; zero or
		// less leaves the margin at its default.
		rightMargin = widgetWidth + leftMargin - width;

		return rightMargin;
	}

	/**
	 * used to check if the widget is outside of the page (vertical)
	 * 
	 * @param topMargin
	 * @return
	 */
	private int getBottomMargin(int topMargin) {
		int bottomMargin;
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		int height = display.getHeight();
		// Same test downwards, against the display height.
		bottomMargin = widgetHeight + topMargin - height;

		return bottomMargin;
	}

	public void addToView(RelativeLayout relativeLayout) {
		if (imageView != null) {
			relativeLayout.addView(imageView);
		}
		relativeLayout.addView(videoView);

	}

	public void checkTouch(float x, float y) {
		// Each hit inside the activator's box flips both the view and the flag that show and reset
		// consult.
		if (x > activatorPx && x < activatorPx + activatorWidth && y > activatorPy && y < activatorPy + activatorHeight) {

			if (visibility) {
				videoView.setVisibility(View.GONE);
				visibility = false ;
			} else {
				videoView.setVisibility(View.VISIBLE);
				visibility = true ;
			}
		}
	}

	/*************** LOCAL VIDEOS **************************/
	// loadvideo local video
	public void createWidget() {
		videoView = new CustomVideoView(context, widgetWidth, widgetHeight, startVideo);
		videoView.setVideoURI(Uri.parse(resourcePath));

		MediaController controller = new MediaController(context);
		// The controller is anchored to the video view so its controls appear over it.
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);
		videoView.setLayoutParams(setParams());

		if (activatorPresence) {
			videoView.setVisibility(View.GONE);
			visibility = false ;
		} else {
			visibility = true ;
		}
	}

	public void createStreamingVideo() {
		videoView = new CustomVideoView(context, widgetWidth, widgetHeight, startVideo);
		videoView.setVideoURI(Uri.parse(videoStream));

		MediaController controller = new MediaController(context);
		// Unlike the local build, the stream build also hands the view to the controller as its
		// player and asks for focus.
		controller.setMediaPlayer(videoView);
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);

		videoView.setLayoutParams(setParams());
		videoView.requestFocus();

		if (activatorPresence) {
			videoView.setVisibility(View.GONE);
			visibility = false ;
		} else {
			visibility = true ;
		}
	}

	/**
	 * used for scaling the widget
	 */
	public void scale(Float mScaleFactor, float center_xx, float center_yy, float scaleTot, float left, float top) {
		if (activatorPresence) {
			// scale the activator
			scaleActivator(mScaleFactor, center_xx, center_yy, scaleTot, left, top);
		}
		// scale the video
		widgetWidth = (int) (originalWidgetWidth * scaleTot);
		widgetHeight = (int) (originalWidgetHeight * scaleTot);

		// The position is rescaled from the original and then offset; with originalWidgetPx 40,
		// scaleTot 2 and left -30 it becomes 50.
		widgetPx = (int) ((originalWidgetPx * scaleTot) + left);
		widgetPy = (int) ((originalWidgetPy * scaleTot) + top);

	}

	/**
	 * used for panning the widget
	 */
	public void translate(float deltaX, float deltaY) {

		if (activatorPresence) {
			// translate the activator
			translateActivator(deltaX, deltaY);
		}
		// translate the video
		widgetPx = (int) (widgetPx + deltaX);
		// Adds to the current position, so drags accumulate, each cut to whole pixels.
		widgetPy = (int) (widgetPy + deltaY);

	}

	// reset the widget at its original position
	public void reset() {
		if (activatorPresence) {
			// reset the activator
			resetActivator();
		}

		// Uses the original size and position but leaves the stored scaled fields as they are, so
		// a later show applies them again unless scale or translate changes them first.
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
		videoView.setLayoutParams(params);
		if (visibility) {
			videoView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * A VideoView that also keeps a size and a startVideo value; setSize and resetSize replace its
	 * layout params with a bare w by h box, which drops the margins setParams had placed.
	 */
	class CustomVideoView extends VideoView {
		private int width;
		private int height;
		private String startVideo;

		@Override
		public void seekTo(int mseconds) {
			super.seekTo(mseconds);
		}

		public CustomVideoView(Context context, int width, int height, String startVideo) {
			super(context);
			this.width = width;
			this.height = height;
			this.startVideo = startVideo;
		}

		public void setSize(int w, int h) {
			width = w;
			height = h;

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
			params.width = width;
			params.height = height;
			this.setLayoutParams(params);
		}

		public void resetSize(int w, int h) {
			width = w;
			height = h;

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
			params.width = width;
			params.height = height;
			this.setLayoutParams(params);
		}
	}
}
