/*
 * Builds the favorites dialog for a ViewPagerActivity, choosing a compact or full layout by
 * orientation and width. The add button saves the current page number in the "Preferiti" store
 * under the given key, shows a toast, and on success closes the dialog and sends a stats event.
 * When a list is passed in, it is shown through a FavoriteArrayAdapter. Tapping an entry jumps to
 * the page parsed from its title; long-pressing confirms and then removes it, rebuilding the list
 * from the returned string. Page, catalog, cover flag and context are static, so listeners use the
 * values from the latest getDialog call.
 */
package com.meldalia.android.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalia.android.R;
import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.arrayadapters.FavoriteArrayAdapter;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.utils.ManageStats;
import com.meldalia.android.utils.SharedPreferenceUtils;

import java.util.Vector;

public class FavoriteDialog {

	static Catalog catalog;
	private static Button addFavorite;
	private static Button closeFavorite;
	private static Integer page;
	static Context ctx;
	private static boolean hasCover;

	public static Dialog getDialog(final ViewPagerActivity activity, String[] listContent, final String key, Integer currentPage, Catalog catalog, boolean hasCover) {

		// The add button reads this static page when clicked, so it saves the page from the most
		// recent getDialog call.
		FavoriteDialog.page = currentPage;

		final Dialog dialog = new Dialog(activity);
		FavoriteDialog.catalog = catalog;
		FavoriteDialog.hasCover = hasCover;
		// Set before any listener is created because the stats call and every adapter, including
		// those rebuilt after deletions, use this application context.
		ctx = activity.getApplicationContext();

		final Integer width = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
		
		// Portrait screens under 800 pixels wide get favorite_layout_small; everything else gets
		// favorite_layout.
		if(activity.getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT && width < 800) { 
			dialog.setContentView(R.layout.favorite_layout_small);
		} else {
			dialog.setContentView(R.layout.favorite_layout);	
		}				

		dialog.setTitle("PREFERITI");

		addFavorite = (Button) dialog.findViewById(R.id.add_favorite);
		addFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				SharedPreferenceUtils shared = new SharedPreferenceUtils();
				// The boolean from addFavoriteItem picks the outcome. True shows the success
				// toast, closes the dialog and records stats. False shows the other toast and
				// leaves the dialog open.
				if(shared.addFavoriteItem(activity, "Preferiti", page.toString(), null, key)) {
					Toast.makeText(activity.getApplicationContext(), "La pagina \ufffd stata aggiunta ai preferiti", Toast.LENGTH_SHORT).show();
					activity.removeDialog(ViewPagerActivity.DIALOG_FAVORITE);
					// Stats are sent only after a successful add, with the catalog name and the
					// page number as a string; page 7 sends "7".
					final String catalogName = catalog.getCatalogName();
					final String pageNumber = page.toString();
					ManageStats stats = new ManageStats(ctx, 3, catalogName, pageNumber);
					stats.sendStats();
				}
				else { 
					Toast.makeText(activity.getApplicationContext(), "La pagina \ufffd gia tra i preferiti", Toast.LENGTH_SHORT).show();
				}
			}
		});

		closeFavorite = (Button) dialog.findViewById(R.id.close_favorite);
		closeFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.removeDialog(ViewPagerActivity.DIALOG_FAVORITE);
			}
		});

		// Only the dialog's own buttons and list actions dismiss it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		// Without a list, only the buttons are wired.
		if(listContent == null)
			return dialog;
		else {
			final ListView dialog_ListView = (ListView) dialog.findViewById(R.id.favorite_list);
			System.out.println("LIST CONTENT: " + listContent);

			Vector<String> content = new Vector<String>();
			for(int i=0; i<listContent.length; i++) {
				content.add(listContent[i]);
			}

			// The adapter gets the full entries and the cover flag.
			FavoriteArrayAdapter adapter = new FavoriteArrayAdapter(ctx, content, FavoriteDialog.catalog, hasCover);

			dialog_ListView.setAdapter(adapter);


			dialog_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

					String itemText = (String) ((TextView) arg1.findViewById(R.id.favorite_title_page)).getText();

					// Titles read "Pagina N"; removing the prefix leaves the digits, so "Pagina 5"
					// navigates to page 5.
					itemText = itemText.replace("Pagina ", "");

					activity.goToPage(Integer.parseInt(itemText));

					activity.removeDialog(ViewPagerActivity.DIALOG_FAVORITE);

				}
			});

			dialog_ListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView arg0, View arg1, int arg2, long arg3) {
					// The row title is read now because the confirm listener runs later. That same
					// text appears in the prompt and is the value removed from preferences.
					final String itemText = (String) ((TextView) arg1.findViewById(R.id.favorite_title_page)).getText();

					AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
					alertDialog.setTitle("Eliminazione");
					String message = "Vuoi rimuovere " + itemText + " da i preferiti?";

					alertDialog.setMessage(message);

					alertDialog.setButton("Si", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							SharedPreferenceUtils shared = new SharedPreferenceUtils();
							// Removal uses the "Preferiti" store and the caller's key. The
							// returned string is taken as the favorites that remain.
							String content = shared.removeStringInPreferences(activity, itemText, key, "Preferiti");

							try {
								// A non-null result is split on the separator and shown through a
								// new adapter. Null clears the list.
								if(null != content) {
									System.out.println("faccio split: " + content);
									String[] tempContent = content.split("\ufffd");
									System.out.println("content: " + content);

									Vector<String> listContent = new Vector<String>();
									for(int i=0; i<tempContent.length; i++) {
										listContent.add(tempContent[i]);
									}

									FavoriteArrayAdapter adapter = new FavoriteArrayAdapter(ctx, listContent, FavoriteDialog.catalog, hasCover);
									dialog_ListView.setAdapter(adapter);
								} else {
									dialog_ListView.setAdapter(null);
								}

							} catch(Exception e) {
								// Errors while rebuilding are printed only; the old adapter stays
								// in place.
								e.printStackTrace();
							}

						}
					});

					alertDialog.setButton2("No", new DialogInterface.OnClickListener() {  
						public void onClick(DialogInterface dialog, int which) {  
							return;  
						}  
					});

					alertDialog.show();
					// Consumes the long press so the tap-to-navigate handler does not also run.
					return true;
				}
			});
		}
		return dialog;
	}

	private static String[] convertStringToArray(String str){
		if(null != str) {
			String[] arr = str.split("\ufffd");
			return arr;
		}
		return null;
	}
}
