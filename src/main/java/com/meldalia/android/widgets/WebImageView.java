/*
 * Shows a placeholder cover until setUrl supplies an image. A background task has DownloadHelper
 * download the cover to a local file and returns its path, then the bitmap is decoded from that
 * file on the UI thread and shown. A failed download restores the placeholder. FlushedInputStream
 * wraps a stream so that skip keeps going until it reaches the requested count or the end of the
 * stream.
 */
package com.meldalia.android.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.meldalia.android.R;
import com.meldalia.android.services.DownloadHelper;
import com.meldalia.android.utils.FSUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class WebImageView extends ImageView{
	
	private static final String TAG = "WebImageView";
	
	private DownloadImageTask task;
	private FSUtils fsutils;

	
	public WebImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.fsutils = new FSUtils(context);
		this.setImageResource(R.drawable.placeholder_cover);
	}
	
	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.fsutils = new FSUtils(context);
		this.setImageResource(R.drawable.placeholder_cover);
	}
	
	public WebImageView(Context context) {
		super(context);
		this.fsutils = new FSUtils(context);
		this.setImageResource(R.drawable.placeholder_cover);
	}
	
	public void setUrl(String url) {
		synchronized(this){
			// A cancelled AsyncTask skips onPostExecute, so a slower earlier download cannot
			// replace the image for the newer URL.
			if (task != null)
				task.cancel(true);
			task = new DownloadImageTask();
			task.execute(url);
		}
	}
	
	private class DownloadImageTask extends AsyncTask<String, Integer, String> {
		
		/**
		 * Any exception during the download becomes a null result, which onPostExecute turns back
		 * into the placeholder.
		 */
		private String loadImageFromNetwork(String urlString) {
			 String pathImageLocal = null;
			try {
				Log.i(TAG, "DownloadImageTask " + urlString);
				pathImageLocal = DownloadHelper.getInstance(getContext()).downloadCover(urlString);	
	
			} catch (Exception e) {
				Log.w(TAG, "Exc=" + e);
				return null;
			} 
			return pathImageLocal;
		}

		@Override
		protected String doInBackground(String... params) {
			return loadImageFromNetwork(params[0]);
		}
		
		@Override
		protected void onPostExecute(String pathImageLocal) {
			Log.i(TAG, "DownloadImageTask completed with result "+pathImageLocal);
			if(pathImageLocal != null){
				Bitmap image = BitmapFactory.decodeFile(pathImageLocal);
				setImageBitmap(image);
			} else {
				setImageResource(R.drawable.placeholder_cover);
			}	
		}
	}
	
	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			// The wrapped skip may return 0 without being at the end. Reading one byte then tells
			// progress apart from end of stream, so fewer than n bytes are reported only at end of
			// stream.
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int b = read();
					if (b < 0)
						break; // we reached EOF
					else
						bytesSkipped = 1; // we read one byte
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

}
