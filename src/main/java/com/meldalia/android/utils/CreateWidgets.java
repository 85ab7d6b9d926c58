package com.meldalia.android.utils;

import android.content.Context;

import com.meldalia.android.arrayadapters.PagerAdapter;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.beans.Placeholder;
import com.meldalia.android.beans.Widgets;
import com.meldalia.android.widgetutils.Wrapper;

import java.util.List;
import java.util.Vector;

/**
 * This class configures the pre-created wrappers with the widgets and placeholders
 * of each page of the catalog. The wrappers are returned to the caller.
 * 
 */
public class CreateWidgets  {

	/**
	 * All state is kept in static fields, so calls to createWidgets must not overlap.
	 */
	private static Boolean hasCover;
	private static Catalog catalog;
	private static Vector<Wrapper> listWrapper;
	private static float bitmapHeight;
	private static float bitmapWidth;
	private static PagerAdapter mainAdapter;
	private static Context context;

	/**
	 * @param catalog the catalog
	 * @param bitmapWidth the width of a page
	 * @param bitmapHeight the height of a page
	 * @param hasCover whether the first wrapper is reserved for the cover
	 * @param listWrapper an array of pre-created views that will be populated with the widgets; if there's
	 * a cover, the first position of this array is for the cover
	 * @param context the context
	 * @param adapter the adapter passed on to the widgets and placeholders
	 */
	public static Vector<Wrapper> createWidgets(Catalog catalog, float bitmapWidth, float bitmapHeight, boolean hasCover, Vector<Wrapper> listWrapper, Context context, PagerAdapter adapter) {

		CreateWidgets.listWrapper = listWrapper;
		CreateWidgets.bitmapWidth = bitmapWidth;
		CreateWidgets.bitmapHeight = bitmapHeight;
		CreateWidgets.hasCover = hasCover;
		CreateWidgets.context = context;
		CreateWidgets.catalog = catalog;
		mainAdapter = adapter;

		// must generate one view for each page
		create();
		// This is the same vector the caller passed in, filled in place.
		return CreateWidgets.listWrapper;
	}




	private static void create(){
		List<Page> pages;
		Page aPage;
		int cont = 0;
		int posicion = 0;
		// With a cover, wrapper i is paired with page i-1.
		if (hasCover) {// the cover takes the first wrapper, but no widgets are associated to it
			posicion ++;
		}
		pages = catalog.getPages();

		// There must be at least one page per non-cover wrapper, or pages.get throws
		// IndexOutOfBoundsException. For example, 5 wrappers with a cover need 4 pages. Extra
		// pages are ignored.
		while (posicion < listWrapper.size()){


			aPage = pages.get(cont);
			System.out.println("aPage: " + aPage.getPageId() + " - " + aPage.getPageNumber());
			cont++;



			List<Widgets> wi = aPage.getWidgets();


			// The view for the group of widgets must be configured with the base bitmap
			if (wi.size()>0) {
				// Height is passed before width.
				listWrapper.get(posicion).setBitmapSize(bitmapHeight, bitmapWidth);
				listWrapper.get(posicion).setWidget(wi, context, mainAdapter);
			}

			List<Placeholder> pl = aPage.getPlaceholders();
			// Widgets are set first and then placeholders, on the same wrapper. A page with
			// neither leaves its wrapper untouched.
			if (pl.size()>0) {
				listWrapper.get(posicion).setBitmapSize(bitmapHeight, bitmapWidth);
				listWrapper.get(posicion).setPlaceholder(pl, context, mainAdapter, aPage.getPageNumber(), aPage, catalog.getCatalogName());
			}

			posicion++;

		}



	}



}
