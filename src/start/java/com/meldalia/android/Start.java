/*
 * Drives one launch from start to finish with no assertions: the server reads the stubs folder in
 * place, the splash's delayed work is let run on the main looper, and the activity it started is
 * built from its intent. The only output is what it prints and the saved image.
 */
package com.meldalia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import catalogserver.CatalogServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a phone would, under Robolectric: SplashActivity, then the shelf. Prints the
 * shelf's rows and saves the screen to target/shelf.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		new CatalogServer(CatalogServer.PORT, new File("stubs/catalog-server/data"));
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Moves the looper clock on 1.7 s so that work the splash posted with a delay runs;
		// getNextStartedActivity then yields the intent that work started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
		MeldaliaActivity shelf = Robolectric.buildActivity(MeldaliaActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		// Waits at most 30 s of wall time, idling the looper every 50 ms so that work posted from
		// background threads can close the dialog.
		for (long end = System.currentTimeMillis() + 30000; shelf.progressDialog != null && shelf.progressDialog.isShowing() && System.currentTimeMillis() < end; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idle();

		GridView grid = (GridView) shelf.findViewById(R.id.listCatalog);
		ListAdapter rows = grid.getAdapter();
		System.out.println("Shelf: " + (rows == null ? 0 : rows.getCount()) + " catalogues");
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row.
			View row = rows.getView(i, null, grid);
			System.out.println("  " + ((TextView) row.findViewById(R.id.textView1)).getText());
		}
		save(shelf, "target/shelf.png");
	}

	private static void save(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen saved to " + file);
	}
}
