/*
 * Builds a dialog that previews a catalog page image and emails it. It turns the pager position
 * into a page index, allowing for a cover image that occupies position 0. It then chooses the HD
 * path of either the cover or the page and, if that file exists, loads a 180x120 thumbnail into
 * the image view. The send button starts an ACTION_SEND intent with the file attached, recycles
 * the thumbnail on newer platforms and removes the dialog. The bitmap is a static field shared
 * with the send listener.
 */
package com.meldalia.android.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.meldalia.android.R;
import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ImageUtils;

import java.io.File;
import java.util.List;

public class MailDialog {

	/**
	 * Assigned only when the image file exists, and recycled by the send button.
	 */
	private static Bitmap bitmap;

	public static Dialog getDialog(final ViewPagerActivity activity, Catalog _catalog, Integer currentPage) {

		// With a cover at position 0, the page index is the position minus one, so position 3
		// becomes index 2. Positions -1 and 0 both become -1, which stands for the cover.
		Integer pagina;
		if (currentPage == -1 || currentPage == 0) 
			pagina = -1;
		else
			pagina = currentPage - 1;

		final Dialog dialog = new Dialog(activity);

		Context ctx = activity.getApplicationContext();
		LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v;

		final Integer width = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
		
		if(activity.getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT && width < 800) { 
			v = li.inflate(R.layout.mail_layout_small, null, false);
		} else {
			v = li.inflate(R.layout.mail_layout, null, false);		
		}

		dialog.setContentView(v);	

		dialog.setTitle("Messaggio");

		Page page = null;

		// At index -1 no page is looked up; the cover path is used instead.
		if (pagina != -1) {
			List<Page> pages = _catalog.getPages();
			page = pages.get(pagina);
		}

		FSUtils fsutils = new FSUtils(activity.getApplicationContext());
		// Cover presence is checked in the LD images folder, while the image that is shown and
		// sent comes from the HD folder.
		File pathCover = new File(fsutils.getCatalogImagesLdPath(_catalog) + File.separator + "cover.jpg");
		boolean hasCover = false;
		if(pathCover.exists())
			hasCover = true;

		// Without a cover, the pager's position is the page's index.
		if(!hasCover)
			page = _catalog.getPages().get(currentPage);
		// At index -1 with a cover, the HD cover is used. Otherwise the chosen page's image path
		// is appended to the HD folder, so position 3 with a cover uses the image of page index 2.
		String path = (pagina == -1 && hasCover) ? fsutils.getCatalogImagesHdPath(_catalog) + File.separator + "cover.jpg" : fsutils.getCatalogImagesHdPath(_catalog) + File.separator + page.getImagePath();

		System.out.println("IL PATH \ufffd: " + path);

		// Target size passed to loadItemFromFile for the preview thumbnail.
		Integer img_width = 180;
		Integer img_height = 120;

		final File aFile = new File(path);

		// Only an existing file is decoded and shown; otherwise the image view keeps its layout
		// default.
		if (aFile.exists()) {
			bitmap = ImageUtils.loadItemFromFile(aFile, img_width, img_height);

			// setta l'immagine dell'imageview
			ImageView imageview = (ImageView)dialog.findViewById(R.id.photo_mail);
			imageview.setImageBitmap(bitmap);
		}

		Button send = (Button) dialog.findViewById(R.id.send_mail);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");

				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, true);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, true);
				// The image is attached as a file Uri built from the same File used for the
				// preview.
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(aFile));
				activity.startActivity(emailIntent); //funziona senza scelta dell'utente

				System.out.println("INVOCO remove dialog;");


				// Recycling happens only on Ice Cream Sandwich or later and only when a bitmap was
				// loaded. A recycled bitmap cannot be drawn again, which is why the dialog is
				// removed right after.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && bitmap != null)
					bitmap.recycle();

				activity.removeDialog(ViewPagerActivity.DIALOG_MAIL);

			}
		});

		Button close = (Button) dialog.findViewById(R.id.close_mail);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				activity.removeDialog(ViewPagerActivity.DIALOG_MAIL);
			}
		});

		return dialog;

	}

}
