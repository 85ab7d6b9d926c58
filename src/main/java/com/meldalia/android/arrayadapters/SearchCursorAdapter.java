/*
 * Binds each search-result cursor row to a list item: the row's _id is matched to a page id in the
 * catalog, and the item shows that page's number as its title and its thumbnail from the catalog's
 * thumbnail folder.
 */
package com.meldalia.android.arrayadapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldalia.android.R;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ImageUtils;

import java.io.File;
import java.util.List;

/**
 * Adapter to variable text in custom search result in ListView component.
 *
 */
public class SearchCursorAdapter extends CursorAdapter {
	private Catalog catalog;
	private FSUtils fsutils;

	public SearchCursorAdapter(Context context, Cursor c, Catalog catalog) {
		super(context, c);
		this.catalog = catalog;
		fsutils = new FSUtils(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater li = LayoutInflater.from(context);
		// Inflated without a parent; bindView fills in the title and thumbnail.
		View view = li.inflate(R.layout.search_style, null);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		try {
			String idPage = cursor.getString(cursor.getColumnIndex("_id"));
			List<Page> pages = catalog.getPages();
			Page page = null;
			Bitmap bitmap = null;
			Integer numbPage = 0;
			// The scan does not stop at a match, so if ids repeat the last matching page wins;
			// with no match, numbPage stays 0 and page stays null.
			for (int i = 0; i < pages.size(); i++) {
				if ( pages.get(i).getPageId() == Integer.parseInt(idPage) ) {
					numbPage = pages.get(i).getPageNumber();
					page = pages.get(i);
				}
			}

			TextView title = (TextView) view.findViewById(R.id.title_page);
			title.setText("Pagina "+ numbPage);

			// With no matching page this throws, and the catch below logs it after the title is
			// already set.
			String path = fsutils.getCatalogImagesThPath(catalog)+File.separator+page.getImagePath();
			Integer img_width = 60;
			Integer img_height = 40;

			File aFile = new File(path);

			// An absent file clears the thumbnail, so a reused view does not keep another row's
			// image.
			if (aFile.exists()) {
				bitmap = ImageUtils.loadItemFromFile(aFile, img_width, img_height);
				ImageView iv = (ImageView) view.findViewById(R.id.thumb_page);
				iv.setImageBitmap(bitmap);				
			} else
				((ImageView) view.findViewById(R.id.thumb_page)).setImageBitmap(null);
		} catch (Exception e) {
			Log.d("MESSAGE", "errore cursor adapter" + e.getMessage());
		}

	}

}
