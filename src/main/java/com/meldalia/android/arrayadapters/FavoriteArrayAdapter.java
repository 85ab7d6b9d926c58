/*
 * Builds the rows of a bookmark list for one catalog: each row string is split to get a title and
 * a page number, the number is mapped onto the catalog's page list, and a small thumbnail is
 * loaded from the catalog's image folders. With a cover, every page number shifts down by one and
 * page 0 shows the cover image.
 */
package com.meldalia.android.arrayadapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldalia.android.R;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ImageUtils;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * Custom array adapter to show bookmarks in catalog's page.
 *
 */
public class FavoriteArrayAdapter extends ArrayAdapter<String> {

    private Context context;
    /**
     * Holds one entry per row; getCount and getView read this vector directly.
     */
    private Vector<String> content;
    private Catalog catalog;
    /**
     * When true, bookmark page 0 is the cover and page N maps to list index N-1.
     */
    private boolean hasCover;
	private FSUtils fsutils;


    public FavoriteArrayAdapter(Context context,Vector<String> content, Catalog catalog, boolean hasCover) {
        super(context, R.layout.bookmark_style);
        this.context = context;
        this.content = content;
        this.catalog = catalog;
        this.hasCover = hasCover;
        fsutils = new FSUtils(context);

    }
    @Override
    public int getCount(){
        return content.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = convertView;

        if(rowView==null) rowView = inflater.inflate(R.layout.favorite_style, parent, false);

        String row = content.get(position);
        // The text before the first comma is the title, and its second space-separated word must
        // parse as an integer page number, e.g. "Page 5,x" shows "Page 5" and gives 5.
        String[] temp = row.split(",");

        ImageView iv = (ImageView) rowView.findViewById(R.id.favorite_thumb_page);
        TextView title = (TextView) rowView.findViewById(R.id.favorite_title_page);
        title.setText(temp[0]);

        Integer numbPage = Integer.parseInt(temp[0].split(" ")[1]);
        List<Page> pages = catalog.getPages();
        String path = null;
        Bitmap bitmap = null;
        if( hasCover && numbPage == 0 ){
            path = fsutils.getCatalogImagesLdPath(catalog)+File.separator+"cover.jpg";
        }
        // With a cover, page 5 becomes list index 4; page 0 keeps index 0 but already has the
        // cover path set above.
        if( hasCover && numbPage != 0 ){
            numbPage = numbPage - 1;
        }
        Page page = pages.get(numbPage);
        if(path==null){
            path = fsutils.getCatalogImagesThPath(catalog)+File.separator+page.getImagePath();
        }
        Integer img_width = 60;
        Integer img_height = 40;
        File aFile = new File(path);
        // If the file is absent, the image view is not touched.
        if(aFile.exists()) {
            bitmap = ImageUtils.loadItemFromFile(aFile, img_width, img_height);
            iv.setImageBitmap(bitmap);
        }

        return rowView;
    }

}
