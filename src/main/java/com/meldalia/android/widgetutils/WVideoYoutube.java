/*
 * Places a video view on a RelativeLayout, with its position and size held in the inherited widget
 * fields, and fills it from a web link on a background task. createWidget starts a YoutubeUrl
 * task, which takes the "v" query value, fetches an XML feed for it and picks a stream link,
 * falling back to the given link. Its onPostExecute sets that link on the view and then starts
 * DownloadYoutubeThumb with the id stored in idVideo. scale and translate only change the fields,
 * so show must run afterwards to apply them, while reset applies the original values directly.
 */
package com.meldalia.android.widgetutils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.Display;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WVideoYoutube extends Widget {
	/**
	 * Created in createWidget before the link task starts, because that task's onPostExecute sets
	 * the video on it.
	 */
	private CustomVideoView videoView;			//VideoView
	/**
	 * Written by YoutubeUrl on its background thread and read in its onPostExecute, which runs
	 * after doInBackground returns.
	 */
	private String idVideo;						//idVideo
	public String urlYoutube;					//urlYoutube
	
	public WVideoYoutube(Integer px, Integer py, Integer w, Integer h, String type, Context context, Integer actX, Integer actY, String actIcon, String resourcePath){
		super(px, py, w, h, type, context, actX, actY, actIcon);
		urlYoutube = resourcePath;
		createWidget();
	}
	public void hide(){
		videoView.setVisibility(RelativeLayout.GONE);
	}
	/**
	 * hide leaves the visibility flag alone, so show brings the video back only if the activator
	 * has not switched it off.
	 */
	public void show(){
		videoView.setLayoutParams(setParams());
		if(visibility){
			videoView.setVisibility(RelativeLayout.VISIBLE);
		}
	}
	/**
	 * When the widget runs past the display edge, the overflow is set as a negative margin of the
	 * same size. For example, a display 1080 wide, left margin 900 and width 300 gives an overflow
	 * of 120 and a right margin of -120.
	 */
	private RelativeLayout.LayoutParams setParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widgetWidth, widgetHeight);
		params.leftMargin = widgetPx;
		params.topMargin = widgetPy;
		int rightMargin = getRightMargin(widgetPx);
		int bottomMargin = getBottomMargin(widgetPy);
		if(rightMargin>0)
			params.rightMargin = - rightMargin;
		if(bottomMargin>0)
			params.bottomMargin = - bottomMargin;
		
		return params;
	}
	/**
	 * context must be an Activity, or the cast throws ClassCastException. A result of zero or less
	 * means the widget fits.
	 */
	private int getRightMargin(int leftMargin){
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int rightMargin = (leftMargin + widgetWidth) - width;
		return rightMargin;
	}
	private int getBottomMargin(int topMargin){
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		int height = display.getHeight();
		int bottomMargin = (topMargin + widgetHeight) - height;
		return bottomMargin;
	}
	/**
	 * The activator image is added first, so the video is drawn over it.
	 */
	public void addToView(RelativeLayout relativeLayout){
		if(imageView != null){
			relativeLayout.addView(imageView);		//aggiungo l'immagine all'item
		}
		relativeLayout.addView(videoView);
	}
	public void checkTouch(float x, float y){
		// The bounds are strict, so a touch exactly on the activator's edge does nothing. Each hit
		// inside them flips the video between shown and gone.
		if(x>activatorPx && x<(activatorPx+activatorWidth) && y>activatorPy && y<(activatorPy+activatorHeight)){
			if(visibility){
				videoView.setVisibility(RelativeLayout.GONE);	//se cliccato l'activator setto invisibile il videoyoutbe
				visibility=false;
			}else{
				videoView.setVisibility(RelativeLayout.VISIBLE);	//se cliccato l'activator setto visibile il videoyoutube
				visibility=true;
			}
		}
	}
	/**
	 * The layout is set right after the task starts, and the task's result arrives later on the UI
	 * thread.
	 */
	public void createWidget(){
		videoView = new CustomVideoView(context, widgetWidth, widgetHeight);
		YoutubeUrl youtubeUrl_ = new YoutubeUrl(urlYoutube);
		startMyTask(youtubeUrl_);

        videoView.setLayoutParams(setParams());
        
		// With an activator, the video starts hidden until the activator is touched.
		if(activatorPresence){
			videoView.setVisibility(RelativeLayout.GONE);
			visibility=false;
		}else{
			visibility=true;	//setto la visibilità a true
		}
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void startMyTask(YoutubeUrl asyncTask) {
		// From Honeycomb on, the thread pool lets this task run in parallel with other AsyncTasks.
		// Older versions use plain execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			asyncTask.execute();
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void startMyTaskThumb(DownloadYoutubeThumb asyncTask) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			asyncTask.execute();
	}
	public void scale(Float mScaleFactor, float center_xx, float center_yy, float scaleTot, float left, float top){
		if (activatorPresence){
			scaleActivator(mScaleFactor, center_xx, center_yy, scaleTot, left, top);
		}
		// Values are computed from the originals, not the current ones, so rounding does not build
		// up over repeated scaling. For example, original x 100, scaleTot 1.5 and left 20 give
		// 170.
		widgetWidth = (int)(originalWidgetWidth * scaleTot);
		widgetHeight = (int)(originalWidgetHeight * scaleTot);
		widgetPx = (int)(originalWidgetPx * scaleTot + left);
		widgetPy = (int)(originalWidgetPy * scaleTot + top);
	}
	public void translate(float deltaX, float deltaY){
		if(activatorPresence){
			translateActivator(deltaX, deltaY);
		}
		// Each call truncates to int, so many small deltas can drift from their true sum.
		widgetPx = (int)(widgetPx + deltaX);
		widgetPy = (int)(widgetPy + deltaY);
	}
	public void reset(){
		if (activatorPresence){
			resetActivator();
		}
		// costruisco i parametri di layout
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(originalWidgetWidth, originalWidgetHeight);
		params.leftMargin = originalWidgetPx;		// setto il margine sinistro
		params.topMargin = originalWidgetPy;			// setto il margine in alto
		int rightMargin = getRightMargin(originalWidgetPx);
		int bottomMargin = getBottomMargin(originalWidgetPy);
		if(rightMargin>0)
			params.rightMargin = - rightMargin;
		if(bottomMargin>0)
			params.bottomMargin = - bottomMargin;
		videoView.setLayoutParams(params);
		if(visibility){
			videoView.setVisibility(RelativeLayout.VISIBLE);
		}
	}
	/**
	 *  classe CustomVideoView che estende VideoView
	 */
	class CustomVideoView extends VideoView{
		private int height;
		private int width;
		@Override     
		public void seekTo(int time) { 
			super.seekTo(time); 
		} 
		public CustomVideoView(Context context, int width, int height) {
			super(context);
			this.width = width;
			this.height = height;
		}
		/**
		 * setSize and resetSize do the same thing: they store the size and apply it as fresh
		 * layout params, which drops any margins set before.
		 */
		public void setSize(int w,int h){
			this.width=w;
			this.height=h;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w,h);
			params.width = this.width;
			params.height = this.height;
			this.setLayoutParams(params);
		}
		public void resetSize(int w,int h){
			this.width=w;
			this.height=h;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w,h);
			params.width = this.width;
			params.height = this.height;
			this.setLayoutParams(params);
		}
	}
	/**
	* Scarica il thumb dal video su youtube
	*/
	private class DownloadYoutubeThumb extends AsyncTask<Void, Void, Bitmap> {
		private String url;
		private String vid;
	            
		public DownloadYoutubeThumb(String vid) {
	        // The thumbnail link is built from the video id alone.
	        this.url = "https://img.youtube.com/vi/"+vid+"/2.jpg";
		    this.vid = vid;
		}
	                
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			// The file name is the hash of the link, so the same video reuses one file, which each
			// run overwrites with a fresh download.
			File cacheDir=new File(Environment.getExternalStorageDirectory(),"LazyList");
			cacheDir.mkdirs();
			String filename = String.valueOf(this.url.hashCode());
			File f = new File(cacheDir, filename);
	            
			try {
				URL imageUrl = new URL(this.url);
				HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setInstanceFollowRedirects(true);
				InputStream is = conn.getInputStream();
				OutputStream os = new FileOutputStream(f);
				copyStream(is, os);
				os.close();
	            
				conn.disconnect();
	            
				bitmap = decodeFile(f);
			} catch (Exception e) {
				e.printStackTrace();
			}
	            
			return bitmap;
		}
	
		@Override
		protected void onPostExecute(Bitmap thumb) {
		}
	    
		//decodes image and scales it to reduce memory consumption
		private Bitmap decodeFile(File f){
			Bitmap b = null;
			try {
				//decode image size
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				FileInputStream stream = new FileInputStream(f);
				BitmapFactory.decodeStream(stream, null, o);
			    
				//Find the correct scale value. It should be the power of 2.
				final int REQUIRED_SIZE=400;
				int width_tmp = o.outWidth, height_tmp=o.outHeight;
				int scale=1;
				// The size is halved while both halves stay at least 400. For example, 1920x1080
				// becomes 960x540 with scale 2, then stops because 270 is below 400. An image of
				// 1280x720 keeps scale 1.
				while(true){
					if(width_tmp/2 < REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
						break;
					width_tmp/=2;
					height_tmp/=2;
					scale*=2;
				}
		
				//decode with inSampleSize
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize=scale;
				// A new stream is needed because the first pass already read the old one.
				stream = new FileInputStream(f);
				b = BitmapFactory.decodeStream(stream, null, o2);
			    
			} catch (FileNotFoundException e) {
				
				e.printStackTrace();
			}
			catch (OutOfMemoryError e) {
				System.gc();
				Runtime.getRuntime().gc();
			}
			return b;
		}
	
		/**
		 * Copies in 1024-byte chunks until read returns -1. Any exception ends the copy silently,
		 * leaving whatever was already written.
		 */
		private void copyStream(InputStream is, OutputStream os)     {
			final int buffer_size=1024;
			try{
				byte[] bytes=new byte[buffer_size];
				for(;;){
					int count=is.read(bytes, 0, buffer_size);
					if(count==-1) break;
					os.write(bytes, 0, count);
				}
			}	
			catch(Exception ex){}
		}
	}
	/**
	* to extract youtube video id and download the youtube thumb
	*/
	public class YoutubeUrl extends AsyncTask<Void, Void, String> {
		String urlYoutube;
		
		public YoutubeUrl(String url){
			urlYoutube=url;
		}
		@SuppressLint("NewApi")
		@Override
	    protected String doInBackground(Void... unused) {
			String get_url = urlYoutube;
			try {
				//gdata api flow
				final String gdy = "https://gdata.youtube.com/feeds/api/videos/";
				//create DocumentBuilder
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// rifiuto DOCTYPE ed entità esterne nel feed scaricato
				try {
					// Documents with a DOCTYPE are refused. If the factory lacks this feature, it
					// instead asks for entity references not to be expanded.
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException pce) {
					factory.setExpandEntityReferences(false);
				}
			    DocumentBuilder documentBuilder = factory.newDocumentBuilder();
			    //extract youtube id
			    String id = extractYoutubeId(urlYoutube);
			    URL url = new URL(gdy + id);
			    idVideo=id;
			    System.out.println("url: " + url);
			    HttpURLConnection con = (HttpURLConnection) url.openConnection();
			    InputStream inStream = con.getInputStream();
			    Document doc = documentBuilder.parse(inStream);
			    System.out.println("doc:  " + doc);
			    Element el = doc.getDocumentElement();
			    // Attributes of each media:content element go into a map. An entry with a
			    // yt:format replaces the candidate link whenever it also has a url attribute, and
			    // returns as soon as its format equals "1".
			    NodeList list = el.getElementsByTagName("media:content");
			    System.out.println("nodo:  "+list+" - "+list.getLength());
			    for (int i = 0;i<list.getLength();i++) {
			        Node node = list.item(i);
			        if (node != null) {
			            NamedNodeMap nodeMap = node.getAttributes();
			            HashMap<String,String> maps = new HashMap<String,String>();
			            for (int j = 0;j<nodeMap.getLength();j++) {
			                Attr att = (Attr) nodeMap.item(j);
			                maps.put(att.getName(),att.getValue());
			            } 
			            if (maps.containsKey("yt:format")) {
			                String f = maps.get("yt:format");
			                if (maps.containsKey("url")) { 
			                	get_url = maps.get("url"); 
			                }
			                if (f.equals("1"))
			                    return get_url;
			            }
			        }
			    }
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Reached when no entry has format "1" or when anything failed. In both cases the
			// given link is returned, and any candidate from the loop is discarded.
			get_url = urlYoutube;
			return get_url;
		}
		@Override
	    protected void onPostExecute(String url) {
			// Runs on the UI thread, so the view can be changed here.
			videoView.setVideoURI(Uri.parse(url));
			MediaController mediaController = new MediaController(context);
			videoView.setMediaController(mediaController);
			DownloadYoutubeThumb thumbVideo = new DownloadYoutubeThumb(idVideo);
			startMyTaskThumb(thumbVideo);
	    }
		
		/**
		 * The last "v" value in the query wins. With no query or no "v", the result is null. For
		 * example, "v=abc&t=10" gives "abc".
		 */
		protected String extractYoutubeId(String url) throws MalformedURLException {
		    String id = null;
		    URL url_ = new URL(url);
		    String query = url_.getQuery();
		    String[] param = query == null ? new String[0] : query.split("&");
		    for (String row : param) {
		        String[] param1 = row.split("=");
		        if (param1[0].equals("v")) {
		            id = param1[1];
		        }
		    }
		    return id;
		}

	}
}
