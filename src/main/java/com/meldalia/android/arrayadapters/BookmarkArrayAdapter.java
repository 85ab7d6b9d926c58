/*
 * Builds one list row per bookmark string by parsing it into a title, a page number and an
 * optional short text, then showing that page's thumbnail from the catalog's image folders. The
 * vector given to the constructor is both the superclass's data and the source read in getView, so
 * both see the same rows.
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

public class BookmarkArrayAdapter extends ArrayAdapter<String>{
	private Context context;
	private Vector<String> content;
	private Catalog catalog;
	private boolean hasCover;
	private FSUtils fsutils;
	
	public BookmarkArrayAdapter(Context ctxt, Vector<String> pages, Catalog cat, boolean hasCover) {
		super(ctxt, R.layout.bookmark_style, pages);
		this.context = ctxt;
		this.content = pages;
		this.catalog = cat;
		this.hasCover = hasCover;
		this.fsutils = new FSUtils(ctxt);
	}
	
	@Override
	public int getCount() {
		// The superclass holds the same vector, so getItem gives the row at this position.
		return content.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A recycled row is reused as is, so every view below is always set, including clearing
		// the text and image, to avoid showing stale data.
		View rowView = convertView;
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.bookmark_style, parent, false);
		}
		// Row format: "<label> <pageNumber>[,<text>]"
		String row = content.get(position);
		// Only the first comma separates label from text; the text keeps any later comma.
		String[] temp = row.split(",", 2);
		
		ImageView iv = (ImageView) rowView.findViewById(R.id.bookmark_thumb_page);
		TextView title = (TextView) rowView.findViewById(R.id.bookmark_title_page);
		TextView text = (TextView) rowView.findViewById(R.id.bookmark_content_page);
		
		title.setText(temp[0]);
		// The page number is the second space-separated token of the label, e.g. "Page 3,Intro"
		// gives title "Page 3" and page 3; a label without a space or number throws.
		Integer numbPage = Integer.parseInt(temp[0].split(" ")[1]) ; 
		if (temp.length > 1) {
		// A text over 20 characters keeps its first 19 and gets "...", so 25 characters show as 19
		// plus "...".
		if (temp[1].length() > 20) {
			text.setText(temp[1].substring(0, 19)+ "...");
		} else {
			text.setText(temp[1]);
		}
		} else {
			text.setText("");
		}
		List<Page> pages = catalog.getPages();
		String path = null;
		// With a cover, page 0 is the cover image and the catalog pages are shifted by one
		if(hasCover && numbPage == 0) {
			path = fsutils.getCatalogImagesLdPath(catalog) + File.separator + "cover.jpg";
		}
		// With a cover, page 5 reads list index 4; page 0 still reads index 0, so the page list
		// must not be empty.
		if(hasCover && numbPage != 0) {
			numbPage--;
		}
		Page page = pages.get(numbPage);
		if(path == null) {
			path = fsutils.getCatalogImagesThPath(catalog) + File.separator + page.getImagePath();
		}
		Integer img_width = 60;
		Integer img_height = 40;
		File aFile = new File(path);
         // A missing image file clears the thumbnail instead of keeping the recycled one.
         if (aFile.exists()) {
         	Bitmap bitmap = ImageUtils.loadItemFromFile(aFile,img_width, img_height);
         	iv.setImageBitmap(bitmap);
         } else
         	iv.setImageBitmap(null);
		
		return rowView;
	}

}
