/*
 * Builds the bookmark-notes dialog for a ViewPagerActivity. It picks a compact or full layout from
 * screen orientation and width, and wires the add and close buttons. When saved notes are passed
 * in, it lists them through a BookmarkArrayAdapter. Tapping a note reads the page number from the
 * row title, jumps to that page, hands the note to the activity and opens another dialog.
 * Long-pressing asks for confirmation, removes the note from shared preferences under the given
 * key, and rebuilds the list from the returned string. Catalog, cover flag and context sit in
 * static fields, so listeners and rebuilt adapters use the values from the latest getDialog call.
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

import com.meldalia.android.R;
import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.arrayadapters.BookmarkArrayAdapter;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.utils.SharedPreferenceUtils;

import java.util.Vector;

public class BookmarkDialog {
	
	/**
	 * Static state is shared by every dialog this class builds, and each getDialog call overwrites
	 * it. The listeners read it when they fire, not when they are created.
	 */
	static Catalog catalog;
	static boolean hasCover;
	private static Button addBookmark;
	private static Button closeBookmark;
	static String[] tempContent;
	static Context ctx;
	
	/**
	 * Returns a copy in which any entry longer than 25 characters is cut to its first 25 and
	 * followed by "...". A 30-character note becomes 28 characters. Shorter entries pass through
	 * as they are. Entries must be non-null.
	 */
	private static String[] cutText(String[] content) {
		// Costruisco un temp da lavorare

		String[] temp = new String[content.length];
		// Copying first leaves the caller's array untouched, so the adapter below can still
		// receive the full notes.
		for (int j = 0; j < content.length; j++) {
			temp[j] = content[j];
		}

		for (int i = 0; i < temp.length; i++) {
			if (temp[i].length() > 25) {
				temp[i] = temp[i].substring(0, 25);
				temp[i] =  temp[i] + "...";
			}
		}

		return temp;

	}
	
	/**
	 * Splits a stored preference string into notes on the separator character, so "a" + separator
	 * + "b" gives ["a", "b"]. String.split drops trailing empty pieces. A null input returns null.
	 */
	static String[] convertStringToArray(String str) {
		if (null != str) {
			return  str.split("\ufffd");
		}
		return null;
	}

	
	public static Dialog getDialog(final ViewPagerActivity activity, String[] listContent, final String key, Integer currentPage, Catalog catalog, boolean hasCover) {
		
		final Dialog dialog = new Dialog(activity);
		BookmarkDialog.catalog = catalog;
		BookmarkDialog.hasCover = hasCover;
		// tempContent gets the trimmed copy. The list adapter below is built from the untrimmed
		// listContent instead.
		tempContent = listContent;
		
		if(tempContent != null)
			tempContent = cutText(tempContent);
		
		final Integer width = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
		
		// Only portrait screens narrower than 800 pixels get the small layout. A 720-pixel-wide
		// portrait display uses bookmark_layout_small, and any landscape screen uses
		// bookmark_layout.
		if(activity.getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT && width < 800) { 
			dialog.setContentView(R.layout.bookmark_layout_small);	
		} else {
			dialog.setContentView(R.layout.bookmark_layout);	
		}				

		dialog.setTitle("NOTE");

		addBookmark = (Button) dialog.findViewById(R.id.add_bookmark);
		addBookmark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// removeDialog drops the activity's managed instance, so the next showDialog for
				// this id builds a fresh dialog with the current notes instead of reusing this
				// one.
				activity.removeDialog(ViewPagerActivity.DIALOG_BOOKMARK);
				activity.showDialog(3);
			}
		});

		closeBookmark = (Button) dialog.findViewById(R.id.close_bookmark);
		closeBookmark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.removeDialog(ViewPagerActivity.DIALOG_BOOKMARK);
			}
		});

		// Back presses and outside touches do not close the dialog; only the buttons and the list
		// actions remove it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		// With no notes, the dialog has working buttons and an empty list with no adapter or
		// listeners.
		if(listContent == null)
			return dialog;
		else {
			final ListView dialog_ListView = (ListView) dialog.findViewById(R.id.bookmark_list);
			
			// The adapters get the application context rather than the activity; the same ctx is
			// reused when the list is rebuilt after a deletion.
			ctx = activity.getApplicationContext();

			Vector<String> content = new Vector<String>();
			for(int i=0; i<listContent.length; i++) {
				content.add(listContent[i]);
			}

			BookmarkArrayAdapter adapter = new BookmarkArrayAdapter(ctx, content, BookmarkDialog.catalog, BookmarkDialog.hasCover);

		

			dialog_ListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			
			
			dialog_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					
					String text = (String) ((TextView) arg1.findViewById(R.id.bookmark_content_page)).getText();
					String itemTitle = (String) ((TextView) arg1.findViewById(R.id.bookmark_title_page)).getText();
					
					// The row title is expected to read "Pagina N". Stripping the prefix leaves N
					// for parseInt, so "Pagina 12" goes to page 12. Any other title text makes
					// parseInt throw.
					itemTitle = itemTitle.replace("Pagina ", "");
					
					activity.goToPage(Integer.parseInt(itemTitle));
					activity.removeDialog(ViewPagerActivity.DIALOG_BOOKMARK);
					// The note handed to the activity is the adapter item at the tapped position,
					// not the row's displayed text.
					activity.setTextBookmark((String) arg0.getItemAtPosition(position));
					activity.showDialog(3);
					
				}
			});
			
			
			// Returning true consumes the long press, so the normal item click does not also fire.
			dialog_ListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView arg0, View arg1, final int position, long arg3) {

					AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
					alertDialog.setTitle("Eliminazione");

					String message = "Vuoi rimuovere la nota selezionata?";

					alertDialog.setMessage(message);

					alertDialog.setButton("Si", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							System.out.println("********************** position: " + position + " **********************");

							SharedPreferenceUtils shared = new SharedPreferenceUtils();
							// The entry to delete is the adapter item at the pressed position,
							// looked up under key in the "Bookmark" store. The returned string is
							// treated as the remaining notes.
							String content = shared.removeStringInPreferences(activity, (String) dialog_ListView.getItemAtPosition(position), key, "Bookmark");
							
							System.out.println("********************** content: " + content + " **********************");

							try {
								// A null or empty result means no notes are left, so the list
								// loses its adapter and shows nothing.
								if(null == content || content.equals("")) {
									dialog_ListView.setAdapter(null);
								} else {
									// The remaining notes are split and put into a new adapter
									// that replaces the old one. tempContent is overwritten with
									// the untrimmed pieces.
									tempContent = convertStringToArray(content);

									Vector<String> content1 = new Vector<String>();
									for(int i=0; i<tempContent.length; i++) {
										content1.add(tempContent[i]);
									}

									BookmarkArrayAdapter adapter = new BookmarkArrayAdapter(ctx, content1, BookmarkDialog.catalog, BookmarkDialog.hasCover);
									dialog_ListView.setAdapter(adapter);
								}

							} catch(Exception e) {
								// A failure while rebuilding is only printed; the list keeps
								// whatever adapter it had before.
								e.printStackTrace();
							}

						}
					});

					alertDialog.setButton2("No", new DialogInterface.OnClickListener() {  
						public void onClick(DialogInterface dialog, int which) {
					
						} 
					});

					alertDialog.show();

					return true;
				}
			});
		}
		return dialog;
	}
}
