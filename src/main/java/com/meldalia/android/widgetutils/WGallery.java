package com.meldalia.android.widgetutils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldalia.android.R;
import com.meldalia.android.arrayadapters.PagerAdapter;

import java.io.File;
import java.util.Vector;

// widget for galleries

public class WGallery extends Widget
{
	/**
	 * Pager adapter that builds one image page per entry in pathGallery.
	 */
	private CustomPagerAdapter adapter;
	private Vector<String> pathGallery;
	private String catalogId;
	private Integer index;
	private ViewPager viewPager;
	private String resizeRule;
	private PagerAdapter mainAdapter;
	
	// constructor 
	public WGallery(Integer px, Integer py, Integer w, Integer h, String type, String catalogId, Integer index, 
			Context context, Integer actX, Integer actY, String actIcon, Vector<String> pathGallery, PagerAdapter mainAdapter, String resizeRule)
	{
		super(px, py, w, h, type, context, actX, actY, actIcon) ;
		
		this.catalogId = catalogId ;
		this.index = index ;
		// a negative x position shifts the page index back by one
		if(px<0)
		{
			this.index = this.index - 1 ;
		}
		this.pathGallery = pathGallery ;
		this.mainAdapter = mainAdapter ;
		this.resizeRule = resizeRule ;
		createWidget() ;
	}
	
	
	// to load the galleries for a page
	public void createWidget()
	{
		// With no paths the pager stays empty. getCount reads pathGallery, so the adapter is only
		// made when it is set.
		viewPager = new ViewPager(context) ;
		if (pathGallery != null)
		{
			
			
			// adapter are created in function of the size
			if(resizeRule.equals("stretch"))
			{
				adapter = new CustomPagerAdapter(widgetWidth, widgetHeight) ;
			}
			else
			{
				adapter = new CustomPagerAdapter(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT) ;
			}
			viewPager.setAdapter(adapter) ;
			// After the pager takes a drag from its image, the rest of the gesture comes here, and
			// its lift or cancel turns swiping of the outer page pager back on.
			viewPager.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View arg0, MotionEvent event) 
				{
					if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
					{
						mainAdapter.enableSwipe() ;
					}
					// false lets the pager handle the event itself
					return false ;
				}
			}) ;
			viewPager.setLayoutParams(setParams()) ;
		}
		// With an activator the gallery starts hidden, and a tap on the activator shows it through
		// checkTouch.
		if(activatorPresence)
		{
			viewPager.setVisibility(View.GONE) ;
			visibility = false ;
		}
		else
		{
			visibility = true ;
		}
		
	}
	
	public void checkTouch(float x, float y) 
	{
		// Bounds are strict, so a touch exactly on the activator's edge does not toggle.
		if (x > activatorPx && x < activatorPx + activatorWidth && y > activatorPy && y < activatorPy + activatorHeight)
		{
			if (visibility)
			{
				viewPager.setVisibility(View.GONE) ;
				visibility = false ;
			}
			else
			{
				viewPager.setVisibility(View.VISIBLE) ;
				visibility = true ;
			}
		}
		
	}
	@Override
	public void hide()
	{
		// visibility is left unchanged, so a later show() restores the state the activator set.
		viewPager.setVisibility(View.GONE) ;
	}
	
	/**
	 * Builds layout params from the current, possibly scaled and panned, geometry. When the box
	 * runs past the display edge, the overflow becomes a negative margin so the view keeps its
	 * full size. Example: width 600 at x 700 on a 1080 px display gives 600+700-1080 = 220, so
	 * rightMargin is -220. A result of zero or less leaves the margin at 0.
	 */
	private RelativeLayout.LayoutParams setParams()
	{
		RelativeLayout.LayoutParams params ;
		if (resizeRule.equals("stretch"))
		{
			params = new RelativeLayout.LayoutParams(widgetWidth, widgetHeight) ;
		}
		else
		{
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT) ;
		}
        params.leftMargin = widgetPx ;
        params.topMargin = widgetPy ;
        int rightMargin = getRightMargin(widgetPx) ;
        int bottomMargin = getBottomMargin(widgetPy) ;
        if(rightMargin>0)
        {
        	params.rightMargin= -rightMargin ;
        }
        if(bottomMargin>0)
        {
        	params.bottomMargin= -bottomMargin ;
        }
		return params ;
	}
	
	
	public void show()
	{
		// scale and translate only change fields; the new geometry reaches the view here.
		viewPager.setLayoutParams(setParams()) ;
		if(visibility)
		{
			viewPager.setVisibility(View.VISIBLE) ;
		}
	}
	
	public void addToView(RelativeLayout relativeLayout) 
	{
		// The activator icon is added first so the pager is drawn above it.
		if (imageView != null)
		{
			relativeLayout.addView(imageView) ;
		}
		relativeLayout.addView(viewPager) ;	
	}
	
	public void scale(Float mScaleFactor, float center_xx, float center_yy, float scaleTot, float left, float top)
	{
		// scale the activator
		if (activatorPresence)
		{
			scaleActivator(mScaleFactor, center_xx, center_yy, scaleTot, left, top) ;
		}
		// scale the widget
		widgetWidth = (int) (originalWidgetWidth*scaleTot) ;
		widgetHeight = (int) (originalWidgetHeight*scaleTot) ;
		widgetPx = (int) ((originalWidgetPx*scaleTot)+left) ;
		widgetPy = (int) ((originalWidgetPy*scaleTot)+top) ;
	}
	
	
	// to calculate if the widget is not out of the page when scaling
	private int getRightMargin(int leftMargin)
    {
     	int rightMargin ;
    	Display display = ((Activity)context).getWindowManager().getDefaultDisplay() ;
    	int width = display.getWidth() ;
    	rightMargin = widgetWidth + leftMargin -width ;
    	return rightMargin ;
    }
	
	private int getBottomMargin(int topMargin)
    {
     	int bottomMargin ;
    	Display display = ((Activity)context).getWindowManager().getDefaultDisplay() ;
    	int height = display.getHeight() ;
    	bottomMargin = widgetHeight + topMargin -height ;
    	return bottomMargin ;
    }
	
	public void translate(float deltaX, float deltaY)
	{
		if (activatorPresence)
		{
			// translate the activator
			translateActivator( deltaX,  deltaY) ;
		}
		// Panning adds to the current position and truncates on every call, so a step that does
		// not cross a whole pixel is lost: 100 + 0.6 stays 100.
		widgetPx = (int) (widgetPx + deltaX) ;
		widgetPy = (int) (widgetPy + deltaY) ;
	}
	
	public void reset()
	{
		if (activatorPresence)
		{
			// reset the activator
			resetActivator() ;
		}

		RelativeLayout.LayoutParams params ;
		if (resizeRule.equals("stretch"))
		{
			params = new RelativeLayout.LayoutParams(widgetWidth, widgetHeight) ;
		}
		else
		{
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT) ;
		}
        // Only the view is moved back. The scaled fields keep their values, so the next show()
        // applies them again.
        params.leftMargin = originalWidgetPx ;
        params.topMargin = originalWidgetPy ;
        int rightMargin = getRightMargin(originalWidgetPx) ;
        int bottomMargin = getBottomMargin(originalWidgetPy) ;
        if(rightMargin>0)
        {
        	params.rightMargin= -rightMargin ;
        }
        if(bottomMargin>0)
        {
        	params.bottomMargin= -bottomMargin ;
        }
        viewPager.setLayoutParams(params) ;
		if(visibility)
		{
			viewPager.setVisibility(View.VISIBLE) ;
		}

	}
	
	// internal class for galleries
	class CustomPagerAdapter extends android.support.v4.view.PagerAdapter 
	{
		private Integer height ;
		private Integer width ;
		private ImageView image ;

		
		/**
		 * width and height are stored here, but instantiateItem scales each image to widgetWidth
		 * by widgetHeight.
		 */
		public CustomPagerAdapter(Integer w, Integer h){
			width = w ;
			height = h ;
		}
		
		@Override
		public int getCount() {
			return pathGallery.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so identity is the match.
			View v = (View)object ;
	        return view == v ;
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			View view = (View)object ;
			ImageView imageView = (ImageView) view.findViewById(R.id.wgallery_img) ;
			// the image is empty when its file was missing
			BitmapDrawable drawable = (BitmapDrawable)imageView.getDrawable() ;
			if (drawable != null)
			{
				// The page's bitmap is freed as the page leaves the pager; instantiateItem decodes
				// a fresh one if the page comes back.
				drawable.getBitmap().recycle() ;
			}
			((ViewGroup)container).removeView(view) ;
			}

		@Override
		public Object instantiateItem(View collection, int position) {
		    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    
		    String absolute_path = Environment.getExternalStorageDirectory().getAbsolutePath() ;
		    absolute_path += "/"+context.getPackageName() ;
		    absolute_path += "/Meldalia/"+catalogId+"/pages/page_" + index +"/"+pathGallery.get(position) ;
			File imgFile = new  File(absolute_path);
			
			Bitmap myBitmap = null ;
			// A missing file leaves the page without an image, which destroyItem allows for.
			if(imgFile.exists())
			{
				
				Bitmap temp_bit = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				// The image is scaled to the widget's current size whatever the resize rule, and
				// the full-size decode is released straight after.
				myBitmap = Bitmap.createScaledBitmap(temp_bit, widgetWidth, widgetHeight, false);
				temp_bit.recycle() ;				
			}
			View v = inflater.inflate(R.layout.wgallery_layout, null, false) ;
			image = (ImageView) v.findViewById(R.id.wgallery_img) ;
			image.setImageBitmap(myBitmap) ;
			image.setOnTouchListener(new View.OnTouchListener()
			{
				
				@Override
				public boolean onTouch(View arg0, MotionEvent event) 
				{
					switch (event.getActionMasked()) 
			        {
			        	// While a finger is on the image, swiping of the outer page pager is
			        	// turned off so the gesture moves only the gallery. Lifting the finger
			        	// turns it back on; when the gallery's pager takes the drag, the image
			        	// gets a cancel instead and the pager's own listener turns it back on
			        	// at the end of the gesture. Returning true claims the whole gesture for
			        	// this listener.
			        	case MotionEvent.ACTION_DOWN:
			        	{
			        		mainAdapter.disableSwipe() ;
		        			break ;
			        	}
		        	
			        	case MotionEvent.ACTION_UP: 
			        	{
		        			mainAdapter.enableSwipe() ;
		        			break ;
			        	}
		        	
			        }
					return true ;
				}
			}) ;
			
			((ViewGroup)collection).addView(v, 0) ;
		    
			return v ;
		}
	}
}
