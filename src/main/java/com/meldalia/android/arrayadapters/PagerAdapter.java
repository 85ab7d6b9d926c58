/*
 * Backs a ViewPager that shows a catalog's pages full-screen. The constructor prebuilds one view
 * tree and one widget wrapper per page, plus a leading cover entry when the LD folder holds
 * cover.jpg, all indexed by pager position. instantiateItem loads a position's low-resolution
 * image from disk, sizes its layout from that bitmap, and on its first call creates the widgets
 * and attaches each wrapper to the matching layout; destroyItem recycles the bitmap. The fields
 * path, pathHd, layoutWidth and layoutHeight are overwritten by these calls, so their values
 * depend on call order.
 */
package com.meldalia.android.arrayadapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.utils.CreateWidgets;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ImageUtils;
import com.meldalia.android.widgets.TouchImageView;
import com.meldalia.android.widgetutils.Wrapper;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * PagerAdapter manages views [wrapperLayout] and their content (images and TouchImageView) 
 */
public class PagerAdapter extends android.support.v4.view.PagerAdapter {

	private static final String TAG = "NewPagerAdapter";
	private boolean hasCover = false;
	/**
	 * Read from the CatalogDownloadPrefs preferences, defaulting to true; when false, position 0
	 * never starts its full-image load on instantiation.
	 */
	private boolean supportsHD = true;

	/**
	 * Scratch values shared by the constructor and getAFile; each call overwrites them.
	 */
	private String path = null;
	private String pathHd = null;
    /**
     * Widget wrappers indexed like wrapperLayout; with a cover, index 0 holds a wrapper for page
     * number 0.
     */
    private Vector<Wrapper> listWrapper;
    private Boolean createWidget;
    /**
     * Set by setRelativeLayoutParams and passed to CreateWidgets; they stay 0 if the first
     * instantiated page had no bitmap.
     */
    private float layoutWidth, layoutHeight;

    private File pathCover;
    private Vector<Layout> wrapperLayout;
    private ViewPagerActivity context;
    private Catalog browsedCatalog;
    private Bitmap placeholder_l;
	private Bitmap placeholder_p;
	private FSUtils fsutils;

	public PagerAdapter(ViewPagerActivity context, Catalog browsedCatalog, Bitmap placeholder_l, Bitmap placeholder_p) {
		this.browsedCatalog = browsedCatalog;
		this.context = context;
		this.placeholder_l = placeholder_l;
		this.placeholder_p = placeholder_p;
		fsutils = new FSUtils(context);
        createWidget = false;
		supportsHD = context.getSharedPreferences("CatalogDownloadPrefs", 0).getBoolean("SUPPORTS_HD", true);
		// hasCover is fixed here from the LD folder; getCount counts the layouts built from it.
		pathCover = new File(fsutils.getCatalogImagesLdPath(this.browsedCatalog)+File.separator+"cover.jpg");
		if(pathCover.exists()) hasCover = true;
        List<Page> pages = browsedCatalog.getPages();
        wrapperLayout = new Vector<Layout>();
        listWrapper = new Vector<Wrapper>();
        // limit counts positions to fill, while j walks the page list separately and stays one
        // behind i when a cover takes position 0. The page list must hold at least getPagesCount
        // entries.
        int i = 0, j = 0, limit = browsedCatalog.getPagesCount();

        if( hasCover ){
            path = fsutils.getCatalogImagesLdPath(browsedCatalog)+File.separator+"cover.jpg";
            pathHd = fsutils.getCatalogImagesHdPath(browsedCatalog)+File.separator+"cover.jpg";

            i++;
            limit++;

            wrapperLayout.add(new Layout(context, browsedCatalog, path, pathHd, 0));
           	listWrapper.add(new Wrapper(context, browsedCatalog, 0));
        }

        for (; i < limit; i++) {
            Page aPage = pages.get(j++);
            path = fsutils.getCatalogImagesLdPath(browsedCatalog) + File.separator + aPage.getImagePath();
            pathHd = fsutils.getCatalogImagesHdPath(browsedCatalog) + File.separator + aPage.getImagePath();

            // Positions are i, so with a cover page j sits at position j+1, e.g. j=2 at position
            // 3.
            wrapperLayout.add(new Layout(context, browsedCatalog, path, pathHd, i));
            listWrapper.add(new Wrapper(context, browsedCatalog, aPage.getPageNumber()));
            // listWrapper.get(i) is the wrapper just added, since both vectors grow in step.
            listWrapper.get(i).setPageSize(aPage.getImageWidth(), aPage.getImageHeight());
        }

    }
	
	/**
	 * Walks by layout count and reads listWrapper at the same index, so the wrapper list must be
	 * at least as long as wrapperLayout.
	 */
	public void destroyAllBitmap(){
        for (int i = 0; i < wrapperLayout.size(); i++) {
        	wrapperLayout.get(i).destroyBitmap();
           	listWrapper.get(i).destroyAll();

        }
		System.gc();
        Runtime.getRuntime().gc();
	}
	
    //attenzione, questo metodo implica il rilascio del puntatore ad una vista cambiata!
	@Override
    public int getItemPosition(Object object ) {
       // Every item reports as changed, so notifyDataSetChanged makes the ViewPager destroy and
       // re-instantiate its current pages.
       return POSITION_NONE;//POSITION_NONE = -2, POSITION_UNCHANGED = -1;
    }

    @Override
    public int getCount() {
        // In landscape the count is halved, then raised by one if the page count is odd, for the
        // last page's spread. For example, 20 pages give 10, and 21 give 10 and then 11. A cover
        // adds one more.
        int orientation = getScreenOrientation();
        int num = browsedCatalog.getPagesCount();
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
        	num = num/2;
        	if(browsedCatalog.getPagesCount()%2>0)num+=1;
        }
        if(hasCover) num+=1;
        return num;
    }

	public int getScreenOrientation() {
        Display getOrient = context.getWindowManager().getDefaultDisplay();
        int orientation;
        if(getOrient.getWidth()==getOrient.getHeight()) orientation = Configuration.ORIENTATION_SQUARE;
        else if(getOrient.getWidth() < getOrient.getHeight()) orientation = Configuration.ORIENTATION_PORTRAIT;
        else orientation = Configuration.ORIENTATION_LANDSCAPE;

        return orientation;

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object is the FrameLayout that instantiateItem returned for the position.
        return view == ((FrameLayout) object);
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object o) {
        View view = (View) o;
        collection.removeView(view);
        // Frees the page's bitmap when the pager drops it; instantiateItem decodes it from disk
        // again if the position comes back.
        wrapperLayout.get(position).removeBitmap();
    }

    public RelativeLayout getRelativeLayout(Integer id) {
        // id is a pager position, not a page id.
        return wrapperLayout.get(id).getRelativeLayout();
    }

    /**
     * Per-position view tree: a FrameLayout holding a full-size centered RelativeLayout, which
     * centers the inner RelativeLayout that holds the TouchImageView and later the position's
     * widgets.
     */
    private class Layout {

    	private FrameLayout frameLayout;
        private RelativeLayout relativeLayout;
        private RelativeLayout wrapperRelativeLayout;
        private TouchImageView imageView;
        /**
         * Display width when the layout was built; setRelativeLayoutParams scales the height from
         * this stored value.
         */
        private int width;
        
        @SuppressLint("NewApi")
        public Layout(Context context, Catalog currentCatalog, String path, String pathHd, Integer count) {

        	imageView = new TouchImageView(context, Math.random(), PagerAdapter.this, count);
            imageView.setLdImagePath(path);
            if(pathHd != null) imageView.setHdImagePath(pathHd);

            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            width = display.getWidth();

    		frameLayout = new FrameLayout(context);
    		frameLayout.setForegroundGravity(Gravity.CENTER);
			android.view.ViewGroup.LayoutParams frameLayoutParams = new android.view.ViewGroup.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			frameLayout.setLayoutParams(frameLayoutParams);
            relativeLayout = new RelativeLayout(context);
            relativeLayout.setGravity(Gravity.CENTER);
            relativeLayout.addView(imageView);

			wrapperRelativeLayout = new RelativeLayout(context);

			FrameLayout.LayoutParams wrapperRelativeLayoutParams = new FrameLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			wrapperRelativeLayout.setLayoutParams(wrapperRelativeLayoutParams);
			wrapperRelativeLayout.setGravity(Gravity.CENTER);
			wrapperRelativeLayout.addView(relativeLayout);

			frameLayout.addView(wrapperRelativeLayout);
            
            android.widget.RelativeLayout.LayoutParams imageViewParams = new android.widget.RelativeLayout.LayoutParams(
                    android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                    android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(imageViewParams);
            imageView.setCurrentCatalog(currentCatalog);

        }

		public void destroyBitmap(){
			imageView.destroyBitmap();
		}
		public TouchImageView getImageView() {
			return imageView;
		}

		public RelativeLayout getRelativeLayout() {
			return relativeLayout;
		}

		/**
		 * Height follows the bitmap's aspect ratio at the stored width, less 8 pixels: width 800
		 * with a 600 by 900 bitmap gives 800*900/600-8 = 1192. layoutWidth comes from the current
		 * display instead, and both go into the adapter's shared fields.
		 */
		public void setRelativeLayoutParams(Bitmap bitmap) {
			float bitmap_w = bitmap.getWidth();
			float bitmap_h = bitmap.getHeight();
			
			Display display_size =  context.getWindowManager().getDefaultDisplay();
			layoutWidth = display_size.getWidth();
			layoutHeight = (width*bitmap_h)/bitmap_w;
			layoutHeight -= 8;
			RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
		    		RelativeLayout.LayoutParams.MATCH_PARENT, (int)layoutHeight);
			relativeLayout.setLayoutParams(relativeLayoutParams);
		}
		public void removeBitmap(){
			// The drawable must be a BitmapDrawable or the cast throws.
			Bitmap bitmap = imageView.getDrawable() == null ? null : ((BitmapDrawable)imageView.getDrawable()).getBitmap();
			if (bitmap != null) bitmap.recycle();
			// A recycled bitmap can no longer be drawn, so the view is cleared right after.
			imageView.setImageBitmap(null);
			System.gc();
			Runtime.getRuntime().gc();
		}

		public FrameLayout getFrameLayout() {
			return this.frameLayout;
		}

    }

    /**
     * Forwarded to the hosting activity, which holds the swipe state.
     */
    public void disableSwipe(){
        context.disableSwipeCT();
    }
    public void enableSwipe(){
        context.enableSwipeCT();
    }
    /**
     * Returns the LD file for a pager position: the cover for position 0 with a cover, otherwise
     * the path the position's TouchImageView was built with; pathHd is updated as a side effect.
     */
    public File getAFile(int index, int position, int orientation, int catalogPages, int sent){
        File aFile;
        if( position == 0 && hasCover ){
            path = fsutils.getCatalogImagesLdPath(browsedCatalog)+File.separator+"cover.jpg";
            pathHd = fsutils.getCatalogImagesHdPath(browsedCatalog)+File.separator+"cover.jpg";
            Log.v(TAG,"Getting COVER page index"+index+": "+path);

        }else {
            path = wrapperLayout.get(position).getImageView().getImageLdPath();
            pathHd = wrapperLayout.get(position).getImageView().getImageHdPath();
        }
        aFile = new File(path);

        return aFile;
    }
    public int getCatalogPages(){
        return browsedCatalog.getPagesCount();
    }
    public int getIndex(int position){
        // Maps a pager position to a page-list index, e.g. position 3 with a cover is index 2;
        // position 0 with a cover gives -1.
        return hasCover ? position - 1 : position;
    }
    public TouchImageView getImageView(int i){
    	return wrapperLayout.get(i).getImageView();
    }
    public Vector<Wrapper> getListWrapper(){
    	return listWrapper;
    }
    @SuppressLint("NewApi")
	@Override
    public Object instantiateItem(View collection, int position) {
        int catalogPages = getCatalogPages();

        Bitmap bitmap = null;
        // Only prebuilt positions get an image and are added to the pager.
        if( position < wrapperLayout.size() ){
        	File aFile = getAFile(position, position, 1, catalogPages, 0);
                TouchImageView imageView = wrapperLayout.get(position).getImageView();

                if(aFile.exists()){
                    // If the decode is judged not to fit, the view keeps its current image and no
                    // layout size is set.
                    if(ImageUtils.checkBitmapFitsInMemory(aFile,4)){
                        bitmap = ImageUtils.loadFromFile(aFile, context);
                        imageView.setImageBitmap(bitmap);
                        imageView.setBitmapSize(bitmap.getWidth(),bitmap.getHeight());
                    }else{
                        Log.w(TAG,"Not enough memory space to decode bitmap: "+aFile);
                    }
                    // Only position 0, the cover when one exists, starts its full-image load here.
                    if(position == 0 && supportsHD) imageView.updateFullImage();
                } else {
                    // The portrait placeholder is used in every orientation, and the layout is
                    // then sized from it.
                    bitmap = placeholder_p;
                    imageView.setImageBitmap(placeholder_p);
                }
                imageView.invalidate();
            	ViewPager vp = (ViewPager) collection;
                vp.addView(wrapperLayout.get(position).getFrameLayout(), 0);
        } else Log.w(TAG, "New Page not created!!");

        // Sizing comes before widget creation because CreateWidgets reads layoutWidth and
        // layoutHeight set here.
        if(bitmap!=null) wrapperLayout.get(position).setRelativeLayoutParams(bitmap);
        // widgets are created only once, on the first instantiated page
        if(!createWidget){
    		createWidget = true;
	    	listWrapper = CreateWidgets.createWidgets(browsedCatalog, layoutWidth, layoutHeight, hasCover, listWrapper, context, this);

	    	int i = 0;
		 	if( hasCover ) i++;

	    	// Wrapper i is attached to layout i, skipping the cover wrapper at index 0, so the
	    	// list from CreateWidgets must be no longer than wrapperLayout.
	    	for(; i<listWrapper.size(); i++){
	    	  listWrapper.get(i).addToView( wrapperLayout.get(i).getRelativeLayout() );
	    	}
		}

        return wrapperLayout.get(position).getFrameLayout();
    }

	/**
	 * Maps a page id to a pager item: the first page whose id matches, compared as strings, sets
	 * the current item to its page number unchanged, e.g. id 42 on page number 5 calls
	 * setCurrentItem(5). If nothing matches, nothing happens.
	 */
	public void goToPage(Integer id_w) {
		String id_p = id_w.toString();
		List<Page> pages = browsedCatalog.getPages();
		boolean sent = false;
		for (int i = 0; i < pages.size() && !sent; i++) {
			id_w = pages.get(i).getPageId();
			if (id_w.toString().equals(id_p)) {
				sent = true;
                context.setCurrentItem(pages.get(i).getPageNumber());
			}
		}

    }

}
