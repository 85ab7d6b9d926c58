/*
 * Builds a modal search dialog listing pages of one catalog that match the typed text, and moves
 * the ViewPagerActivity to the chosen page. Static fields carry the catalog, the open
 * DatabaseAdapter, the list adapter and the latest cursor from getDialog into its listeners. Each
 * query longer than one character runs a search, hands the new cursor to the activity to manage
 * and swaps it into the SearchCursorAdapter. Clearing the query or pressing close detaches the
 * cursor. Tapping a row sends a stats event with the query, jumps to the page and removes the
 * dialog.
 */
package com.meldalia.android.widgets;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.meldalia.android.R;
import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.arrayadapters.SearchCursorAdapter;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.database.DatabaseAdapter;
import com.meldalia.android.utils.ManageStats;

public class SearchDialog {
	
	private static SearchCursorAdapter cursorAdapter;
	private static SearchView searchView;
	private static DatabaseAdapter databaseAdapter;
	private static Cursor cursor;
	private static Button closeSearch;
	private static Catalog catalog;
	private static Context ctx;
	private static String textSearch;
	
	/**
	 * cursor is static, so this closes whichever cursor the latest search left.
	 */
	@Override
	public void finalize() {
		if(cursor != null)
			cursor.close();
	}
	
	
	@SuppressLint("NewApi")
	public static Dialog getDialog(final ViewPagerActivity activity, Catalog _catalog){
		
		Dialog dialog = new Dialog(activity);
		catalog = _catalog;
		ctx = activity.getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.search_layout, null, false);
		
		dialog.setContentView(view);
		dialog.setTitle("RICERCA");
		closeSearch = (Button)dialog.findViewById(R.id.close_search);
		closeSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The activity stops managing the cursor before changeCursor(null), because
				// changeCursor closes the cursor it replaces.
				activity.stopManagingCursor(cursorAdapter.getCursor());
				cursorAdapter.changeCursor(null);
				activity.removeDialog(ViewPagerActivity.DIALOG_SEARCH);
			}
		});
		//LISTA CON RISULTATI
		final ListView dialog_ListView = (ListView)dialog.findViewById(R.id.search_list);
		// The database stays open after getDialog returns, because onQueryTextChange runs its
		// searches through this adapter.
		databaseAdapter = new DatabaseAdapter(activity.getApplicationContext());
		databaseAdapter.setCatalog(catalog);
		databaseAdapter.dbOpen();

		try {

			// The adapter starts with no cursor and the list with no adapter; the adapter is
			// attached only on the first query long enough to search.
			cursorAdapter = new SearchCursorAdapter(activity.getApplicationContext(), null, catalog);
			dialog_ListView.setAdapter(null);
			cursorAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			Log.d("MESSAGE", "errore listfragment" + e.getMessage());
		}
		//background scuro, ma non selezionabile
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		
		//VAI ALLA PAGINA SELEZIONATA
		
		dialog_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// A title such as "Pagina 12" becomes "12", which is parsed as the target page
				// below.
				String itemText = ((String)((TextView)itemView.findViewById(R.id.title_page)).getText()).replace("Pagina ", "");
				//MANDA STATS PAGINA
				String catalogName = catalog.getCatalogName();
				// textSearch is the query that produced the list the user tapped.
				ManageStats stats = new ManageStats(ctx, 7, catalogName, itemText, textSearch);
				stats.sendStats();
				// If the title is not a number, the exception is printed and the dialog is still
				// removed.
				try {
					System.out.println("************ page asnmf asldkjh jsdlahv jsdahvjs: "+itemText+" *********************");
					activity.goToPage(Integer.parseInt(itemText));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				activity.removeDialog(ViewPagerActivity.DIALOG_SEARCH);
				
			}
		});
		
		SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
		searchView = (SearchView) view.findViewById(R.id.search);
		// Uses the activity's searchable configuration, so the SearchView behaves as that
		// activity's search box.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
		searchView.setIconifiedByDefault(false);
		SearchView.OnQueryTextListener gestore = new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				// One-character queries run no search: "a" keeps the previous results, "ab"
				// queries the database.
				if (newText.length() > 1) {
					
					cursor = databaseAdapter.search(newText, catalog.getCatalogId());
					
					textSearch = newText;
					
					System.out.println("Numero di righe con tecnologia "+cursor.getCount());
					// The activity manages the new cursor's lifecycle until it is replaced or the
					// dialog closes.
					activity.startManagingCursor(cursor);

					try {
						System.out.println("numero risultati ritornati: "+cursor.getCount());
						dialog_ListView.setAdapter(cursorAdapter);
						// the cursor replaced here is closed, so the activity stops managing it
						activity.stopManagingCursor(cursorAdapter.getCursor());
						cursorAdapter.changeCursor(cursor);
						cursorAdapter.notifyDataSetChanged();
		
					} catch (Exception e) {
						Log.d("MESSAGE", "errore listfragment" + e.getMessage());
					}

				}
				// An empty query empties the list; a single character leaves the current results
				// in place.
				if(newText.length() == 0){
					
						activity.stopManagingCursor(cursorAdapter.getCursor());
						cursorAdapter.changeCursor(null);
						
				}
				// Returning false leaves the SearchView's default handling of the change in place.
				return false;
			}

			@Override
			@SuppressLint("NewApi")
			public boolean onQueryTextSubmit(String query) {
				// Submitting adds nothing, since results already follow each text change.
				return false;
			}

		};
		System.out.println("**************************** debug6 **************************");
		searchView.setOnQueryTextListener(gestore);
		
		return dialog;
	}
	

}
