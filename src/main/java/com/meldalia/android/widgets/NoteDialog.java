/*
 * Builds a modal note dialog for the current page of a ViewPagerActivity and stores the typed note
 * as a "Bookmark" preference entry under the catalog key. All state is static, so calling
 * setTextBookmark before getDialog opens the dialog in edit mode, prefilled with the note part of
 * that bookmark. Save removes the old entry when editing, then stores "Pagina_<page>_<text>"; both
 * buttons clear the edit state and remove dialog 3.
 */
package com.meldalia.android.widgets;

import android.app.Dialog;
import android.content.res.Configuration;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.meldalia.android.R;
import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.utils.SharedPreferenceUtils;

public class NoteDialog{
	
	private static String catalogId; //ID catalogo pagine bookmark
	private static EditText text;
	private static Button save;
	private static Button close;
	private static Integer page;
	private static Integer action;
	private static String textBookmark = null;
	private static String modifyText = null;
	private static boolean modify = false;
	
	
	/**
	 * Also sets modify, so the next getDialog call prefills the text box from this value.
	 */
	public static void setTextBookmark(String val){
		textBookmark = val;
		modify = true;
	}
	
	public static Dialog getDialog(final ViewPagerActivity activity, final String key, final Integer currentPage){
		final Dialog dialog = new Dialog(activity);
		catalogId = key;
		page = currentPage;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Integer width = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
		// The small layout is used only in portrait on a display narrower than 800 pixels: 720
		// wide in portrait gives the small one, any landscape width gives the normal one.
		if(activity.getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT && width < 800){
			dialog.setContentView(R.layout.note_layout_small);
		}	
		else	
			dialog.setContentView(R.layout.note_layout);

		text = (EditText)dialog.findViewById(R.id.bookmark_text);
		if(textBookmark != null || modify){
			// il bookmark ha la forma "<parola> <pagina>, <testo nota>"
			modifyText = textBookmark.split(" ")[0]+"_"+textBookmark.split(" ")[1].replace(",", "")+"_";
			String temp = "";
			// Words from index 2 on are rejoined with single spaces, with no trailing space after
			// the last one.
			for(int y=2; y<textBookmark.split(" ").length; y++){
				if(y==textBookmark.split(" ").length-1){
					modifyText+=textBookmark.split(" ")[y];
					temp+=textBookmark.split(" ")[y];
				}else{
					modifyText+=textBookmark.split(" ")[y]+" ";
					temp+=textBookmark.split(" ")[y]+" ";
				}
			}
			text.setText(temp);
			// Only modify is cleared here; textBookmark stays set until save or close resets it.
			modify = false;
		}
		
		
		
		save = (Button)dialog.findViewById(R.id.save_bookmark);
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String textNote = text.getText().toString();
				Integer page = currentPage;
				System.out.println("********************** page: "+page);
				// A page of -1 is stored as page 0.
				if(page == -1)
					page = 0;
				System.out.println("********************** page: "+page);
				String saveText = "Pagina_"+page+"_"+textNote;
				System.out.println("SAVE TEXT: "+saveText);
				
				// modifyText is non-null only in edit mode, and the old entry is removed first so
				// an edit replaces the note instead of adding a second one.
				if(modifyText != null){
					new SharedPreferenceUtils().removeStringInPreferences(activity, textBookmark, key, "Bookmark");
					textBookmark = null;
					System.out.println("STATO DI MODIFICA");
					modifyText = null;
					
				}
				
				new SharedPreferenceUtils().addFavoriteItem(activity, "Bookmark", page.toString(), saveText, key);
				Toast.makeText(activity.getApplicationContext(), "La nota \u00e8 stata aggiunta correttamente", Toast.LENGTH_SHORT).show();
				// Removing rather than dismissing makes the activity build a new dialog next time,
				// so getDialog runs again with the current static state.
				activity.removeDialog(3);
			}
			
		});
		
		close = (Button)dialog.findViewById(R.id.close_bookmark);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(textBookmark != null)
					textBookmark = null;
				if(modifyText != null)
					modifyText = null;
				activity.removeDialog(3);
			}
		});
		// Back and outside touches are ignored, so only the two buttons close the dialog and reset
		// the edit state.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
		
	}
	

}
