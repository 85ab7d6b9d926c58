/*
 * Supplies thumbnails for a horizontal gallery of a catalog's pages, one per page in portrait and
 * one per two-page spread in landscape, with an extra first item when a cover image exists. The
 * constructor checks the thumbnail folder for the cover once, while getCount and getView ask the
 * display for its orientation on each call, so counts and images follow rotation. getView resolves
 * the file for a position, reuses decoded bitmaps through a memory cache keyed by catalog, page
 * and orientation, and falls back to a per-orientation placeholder when the file is absent.
 */
package com.meldalia.android.arrayadapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.meldalia.android.R;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.utils.BitmapsCache;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ImageUtils;

import java.io.File;

/**
 * Custom array adapter to show pages thumb in nav_bar (horizontal situation).
 *
 */
 public class ImageAdapter extends BaseAdapter {
    private static final String TAG = "ImageAdapter";
    /**
     * getCount treats a null catalog as an empty one.
     */
    public Catalog browsedCatalog;
    private Context mContext;
    private FSUtils fsutils;

    int mGalleryItemBackground;

    /**
     * Shown when a thumbnail file is absent: placeholder_l in landscape, placeholder_p in portrait
     * and square.
     */
    Bitmap placeholder_p = null;
    Bitmap placeholder_l = null;
    private boolean hasCover = false;
    private File pathCover;


    public ImageAdapter(Context c, Catalog catalog, Bitmap placeholder_l, Bitmap placeholder_p) {
        mContext = c;
        this.browsedCatalog = catalog;
        this.placeholder_l = placeholder_l;
        this.placeholder_p = placeholder_p;

        fsutils = new FSUtils(mContext);
        // hasCover is fixed here from the thumbnail folder, and getCount counts from it.
        pathCover = new File(fsutils.getCatalogImagesThPath(this.browsedCatalog)+File.separator+"cover.jpg");
        if(pathCover.exists()) hasCover = true;
    }
    /**
     * Derived from the default display's width and height, so equal sides give ORIENTATION_SQUARE;
     * e.g. 1280 by 800 gives landscape.
     */
    public int getScreenOrientation() {
        Display getOrient = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        int orientation;
        if(getOrient.getWidth()==getOrient.getHeight()) orientation = Configuration.ORIENTATION_SQUARE;
        else if(getOrient.getWidth() < getOrient.getHeight()) orientation = Configuration.ORIENTATION_PORTRAIT;
        else orientation = Configuration.ORIENTATION_LANDSCAPE;

        return orientation;

    }

    /**
     * A null catalog or null page count gives 0 items, plus one for a cover. Landscape halves the
     * count rounding up, one spread for the last odd page, e.g. 21 pages give 11, then 12 with a
     * cover.
     */
    public int getCount() {
        int num = 0;
        if( browsedCatalog != null ){
            if(browsedCatalog.getPagesCount()!=null){
                int orientation = getScreenOrientation();
                num = browsedCatalog.getPagesCount();
                if(orientation == Configuration.ORIENTATION_LANDSCAPE) num = (num+1)/2;
            }
        }
        if(hasCover)num+=1;
        return num;
    }

    public Object getItem(int position) {
        // the page that getView shows at that position; the cover has none
        return (hasCover && position == 0) ? null : browsedCatalog.getPages().get(hasCover ? position - 1 : position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        try{
            BitmapsCache bitmapsCache = BitmapsCache.getInstance(mContext);
            ImageView imageView;
            if (convertView != null) {
                imageView = (ImageView) convertView;
            } else {
                imageView = new ImageView(mContext);
            }
            int orientation = getScreenOrientation();
            String path = null;
            String pageId = null;
            Integer img_width = 64;
            Integer img_height = 96;
            // Maps the adapter position to a page-list index: with a cover, position 3 is index 2.
            int index=position;
            if(hasCover)index=position-1;

            Bitmap bitmap = null;
            // The cover uses the portrait thumbnail folder and size in either orientation.
            if( position == 0 && hasCover ){
                path = fsutils.getCatalogImagesThPath(browsedCatalog)+File.separator+"cover.jpg";
                pageId = "cover";
                img_width = 64; img_height = 96;
            }else{
                // The page is read even in landscape, so index must be within the page list.
                // Otherwise the exception is caught below and an empty view is returned.
                Page aPage = browsedCatalog.getPages().get(index);
                int catalogPages = browsedCatalog.getPagesCount();
                if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Landscape thumbnails are named by index, e.g. 4.jpg, in their own folder,
                    // not by the page's image path.
                    path = fsutils.getCatalogImagesThLandPath(browsedCatalog)+File.separator+index+".jpg";
                    Log.v(TAG,"Getting landscape page index"+index+": "+path);
                    img_width = 128;img_height = 96;
                }
                else{
                    path = fsutils.getCatalogImagesThPath(browsedCatalog)+File.separator+aPage.getImagePath();
                    Log.v(TAG,"Getting portrait page index"+index+" of "+catalogPages);
                }
                pageId =browsedCatalog.getPages().get(index).getPageId()+"";
            }
            File aFile = new File(path);
            if(aFile.exists()) {
                // The key is catalog id, then page id or "cover", then "-land" in landscape, e.g.
                // catalog 7, page 12 rotated gives 7-12-land, so each orientation is cached
                // separately.
                String k = browsedCatalog.getCatalogId()+"-"+pageId;
                if(orientation == Configuration.ORIENTATION_LANDSCAPE)k+="-land";
                bitmap = bitmapsCache.getBitmapFromMemCache(k);
                if(bitmap==null){
                    // On a cache miss, decode at the requested size (64 by 96, or 128 by 96 for a
                    // landscape spread) and store the bitmap for later calls.
                    bitmap = ImageUtils.loadItemFromFile(aFile,img_width,img_height);
                    Log.v(TAG, "getting bitmap from disk:"+k+" size="+bitmap.getRowBytes()*bitmap.getHeight()+" w="+bitmap.getWidth());
                    bitmapsCache.addBitmapToMemoryCache(k, bitmap);
                    imageView.setImageBitmap(bitmap);
                }else{
                    Log.v(TAG, "getting bitmap from cache:"+k);
                    imageView.setImageBitmap(bitmap);
                }

            }else{
                if(orientation == Configuration.ORIENTATION_LANDSCAPE)	imageView.setImageBitmap(placeholder_l);
                else imageView.setImageBitmap(placeholder_p);
            }

            // Styling is reapplied on every call, recycled views included.
            imageView.setBackgroundResource(R.drawable.thumb_shadow);
            imageView.setPadding(0, 0, 2, 2);
            imageView.invalidate();
            imageView.setAdjustViewBounds(true);
            imageView.setLayoutParams(new Gallery.LayoutParams(
                    Gallery.LayoutParams.WRAP_CONTENT,
                    Gallery.LayoutParams.WRAP_CONTENT));

            return imageView;

        }catch(Exception e){
            Log.e(TAG,"error on getting imageview for gallery",e);
        }
        // Reached only after an exception, so the gallery still receives a view.
        return new ImageView(mContext);
    }

}
