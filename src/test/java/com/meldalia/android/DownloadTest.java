/*
 * Checks the download flow from the shelf: a full download, the PIN-protected catalogue, an update
 * to a newer version, deletion, and the service resuming from a stored step or marking a failure.
 * Progress is read from preferences, the stored version from the app's database, and the results
 * from files in the folders FSUtils names.
 */
package com.meldalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;

import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.VersionControl;
import com.meldalia.android.services.DownloadIntentService;
import com.meldalia.android.utils.FSUtils;

import java.io.File;
import java.nio.file.Files;

import catalogserver.CatalogServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

public class DownloadTest extends AppTest {

	private String storedVersion(String catalogId) {
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		// Reads the first column of the first row, or null when the catalogue has no stored
		// version.
		Cursor cursor = new VersionControl().getVersionFromCatalog(db, catalogId);
		String version = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return version;
	}

	@Test
	public void downloadFetchesEveryPartAndTheRowOffersBrowseAndDelete() throws Exception {
		MeldaliaActivity shelf = openShelf();
		download(shelf, 0);
		// The first shelf row is catalogue 1; after a full run its progress is 100, and the row
		// trades its download button for the browse and delete buttons.
		assertEquals(100, progress("1"));
		View row = row(shelf, 0);
		assertTrue(shown(row, R.id.button2));
		assertTrue(shown(row, R.id.button3));
		assertFalse(shown(row, R.id.button1));
		// The statistics hit may reach the server after the service has stopped, so it is awaited
		// rather than checked once.
		waitFor(() -> hit("download%2FSpring+Collection"));

		FSUtils fs = new FSUtils(app);
		for (String page : new String[] { "page1.jpg", "page2.jpg", "page3.jpg", "cover.jpg" }) {
			assertTrue(page, new File(fs.getCatalogImagesHdPath(catalog("1")), page).exists());
			assertTrue(page, new File(fs.getCatalogImagesLdPath(catalog("1")), page).exists());
			assertTrue(page, new File(fs.getCatalogImagesThPath(catalog("1")), page).exists());
		}
		// Three pages make two landscape spreads, 0 and 1, in each of the three sizes.
		for (String spread : new String[] { "0.jpg", "1.jpg" }) {
			assertTrue(new File(fs.getCatalogImagesHdLandPath(catalog("1")), spread).exists());
			assertTrue(new File(fs.getCatalogImagesLdLandPath(catalog("1")), spread).exists());
			assertTrue(new File(fs.getCatalogImagesThLandPath(catalog("1")), spread).exists());
		}
		int thumbnail = BitmapFactory.decodeFile(new File(fs.getCatalogImagesThPath(catalog("1")), "page1.jpg").getPath()).getWidth();
		// Spread 0 holds two pages side by side, so it is twice a page thumbnail's width.
		assertEquals(2 * thumbnail, BitmapFactory.decodeFile(new File(fs.getCatalogImagesThLandPath(catalog("1")), "0.jpg").getPath()).getWidth());
		assertTrue(new File(fs.getCatalogPath("1"), "database.xml").exists());
		assertTrue(new File(app.getFilesDir(), "ico/activator.png").exists());
		assertTrue(new File(fs.getCatalogResourcesPath(catalog("1")), "style.css").exists());
		assertTrue(new File(fs.getCatalogTemplatesPath(catalog("1")), "page.html").exists());
		assertTrue(new File(fs.getCatalogPagesPath(catalog("1")), "page_2/clip.mp4").exists());
	}

	@Test
	public void protectedDownloadAsksForThePinAndDownloadsOnlyWithTheRightOne() throws Exception {
		MeldaliaActivity shelf = openShelf();
		View row = row(shelf, 1);
		// With the server down, even the correct PIN cannot be checked: the checking dialog closes
		// and no service is started.
		server.stop();
		row.findViewById(R.id.button1).performClick();
		Dialog pin = ShadowDialog.getLatestDialog();
		((EditText) pin.findViewById(R.id.pin_password)).setText("1234");
		pin.findViewById(R.id.pin_check).performClick();
		final Dialog checking = ShadowDialog.getLatestDialog();
		waitFor(() -> !checking.isShowing());
		assertNull(shadowOf(app).peekNextStartedService());
		// The server is started again on the same copy of the data.
		server = new CatalogServer(CatalogServer.PORT, data);

		row.findViewById(R.id.button1).performClick();
		pin = ShadowDialog.getLatestDialog();
		((EditText) pin.findViewById(R.id.pin_password)).setText("0000");
		pin.findViewById(R.id.pin_check).performClick();
		// A wrong PIN brings up the PIN alert and still starts nothing.
		waitFor(() -> alert().equals(app.getString(R.string.alert_pin_message)));
		assertNull(shadowOf(app).peekNextStartedService());

		row.findViewById(R.id.button1).performClick();
		pin = ShadowDialog.getLatestDialog();
		((EditText) pin.findViewById(R.id.pin_password)).setText("1234");
		pin.findViewById(R.id.pin_check).performClick();
		// The right PIN starts the service only after the check completes, so the start is
		// awaited.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		runServices();
		assertEquals(100, progress("2"));
		assertTrue(new File(new FSUtils(app).getCatalogImagesHdPath(catalog("2")), "page1.jpg").exists());
	}

	@Test
	public void newerVersionOffersUpdateWhichDownloadsAgainAndStoresTheVersion() throws Exception {
		download(openShelf(), 0);
		assertEquals("1", storedVersion("1"));
		File properties = new File(data, "catalogs/1/catalog.properties");
		// Raising the server's version to 2 is what makes the next shelf offer the update.
		Files.write(properties.toPath(), new String(Files.readAllBytes(properties.toPath()), "UTF-8").replace("version=1", "version=2").getBytes("UTF-8"));

		MeldaliaActivity shelf = openShelf();
		View row = row(shelf, 0);
		assertTrue(shown(row, R.id.button4));
		assertTrue(shown(row, R.id.new_label));
		assertFalse(shown(row, R.id.button2));
		final File folder = new FSUtils(app).getCatalogPath("1"), structure = new File(folder, "catalog.xml");
		row.findViewById(R.id.button4).performClick();
		// The update removes the stored catalogue at once, before any service runs.
		assertFalse(folder.exists());
		runServices();
		assertEquals(100, progress("1"));
		assertTrue(structure.exists());
		assertTrue(shown(row(shelf, 0), R.id.button2));
		// After the rerun, the stored version follows the server's.
		assertEquals("2", storedVersion("1"));
	}

	@Test
	public void deleteRemovesTheCatalogueAndOffersDownloadAgain() throws Exception {
		MeldaliaActivity shelf = openShelf();
		download(shelf, 0);
		final File page = new File(new FSUtils(app).getCatalogImagesHdPath(catalog("1")), "page1.jpg");
		assertTrue(page.exists());
		row(shelf, 0).findViewById(R.id.button3).performClick();
		// Deletion finishes asynchronously, so the removal of the page file is awaited.
		waitFor(() -> !page.exists());
		assertFalse(new File(new FSUtils(app).getCatalogPath("1"), "catalog.xml").exists());
		View row = row(shelf, 0);
		assertTrue(shown(row, R.id.button1));
		assertFalse(shown(row, R.id.button2));
	}

	@Test
	public void serviceResumesFromItsStepAndMarksAFailedDownload() throws Exception {
		Intent intent = new Intent(app, DownloadIntentService.class).putExtra("catalogCode", "1")
				.putExtra("catalogUrl", app.getString(R.string.baseurl_secure) + "catalogs/1/catalog.xml").putExtra("progress", 8);
		app.startService(intent);
		runServices();
		assertEquals(100, progress("1"));
		FSUtils fs = new FSUtils(app);
		assertFalse(new File(fs.getCatalogPath("1"), "database.xml").exists());
		assertFalse(new File(fs.getCatalogResourcesPath(catalog("1")), "style.css").exists());
		assertFalse(new File(fs.getCatalogImagesLdPath(catalog("1")), "cover.jpg").exists());
		assertTrue(new File(app.getFilesDir(), "ico/activator.png").exists());
		assertTrue(new File(fs.getCatalogImagesLdPath(catalog("1")), "page3.jpg").exists());

		Intent failing = new Intent(intent).putExtra("catalogCode", "2").putExtra("progress", 0)
				.putExtra("catalogUrl", app.getString(R.string.baseurl_secure) + "catalogs/2/catalog.xml");
		app.startService(failing);
		runServices();
		// Catalogue 2, fetched directly, ends marked -1 and keeps no page image.
		assertEquals(-1, progress("2"));
		assertFalse(new File(fs.getCatalogImagesHdPath(catalog("2")), "page1.jpg").exists());

		// queued in one run behind catalogue 2's failure, catalogue 1 completes and 2 stays failed
		app.getSharedPreferences("CatalogDownloadPrefs", 0).edit().putInt("1", 8).commit();
		ServiceController<DownloadIntentService> service = Robolectric.buildService(DownloadIntentService.class, failing).create();
		service.startCommand(0, 1);
		// A second command with start id 2 reaches the same service instance, so both intents run
		// within one service life.
		service.get().onStartCommand(intent, 0, 2);
		waitFor(() -> progress("1") == 100);
		service.destroy();
		assertEquals(-1, progress("2"));
	}

	@Test
	public void stoppedDownloadIsRestartedByTheShelfAndCompletes() throws Exception {
		app.getSharedPreferences("CatalogDownloadPrefs", 0).edit().putInt("1", -1).commit();
		openShelf();
		// A stored -1 is passed on unchanged as the restarted service's progress extra.
		assertEquals(-1, shadowOf(app).peekNextStartedService().getIntExtra("progress", 0));
		runServices();
		assertEquals(100, progress("1"));

		// 11 pages now, restarted as if stopped after page 4, which stores 4 * 90 / 11 + 10
		addPages(11);
		FSUtils fs = new FSUtils(app);
		assertTrue(new File(fs.getCatalogPath("1"), "catalog.xml").delete());
		// Traced: 4 * 90 = 360, 360 / 11 is 32 in integer division, and 32 + 10 gives the 42
		// stored here.
		app.getSharedPreferences("CatalogDownloadPrefs", 0).edit().putInt("1", 42).commit();
		openShelf();
		assertEquals(42, shadowOf(app).peekNextStartedService().getIntExtra("progress", 0));
		runServices();
		assertEquals(100, progress("1"));
		File[] pages = { fs.getCatalogImagesHdPath(catalog("1")), fs.getCatalogImagesLdPath(catalog("1")), fs.getCatalogImagesThPath(catalog("1")) };
		File[] spreads = { fs.getCatalogImagesHdLandPath(catalog("1")), fs.getCatalogImagesLdLandPath(catalog("1")), fs.getCatalogImagesThLandPath(catalog("1")) };
		for (int i = 0; i < 3; i++) {
			for (int n = 1; n <= 11; n++)
				assertTrue(pages[i] + "/page" + n, new File(pages[i], "page" + n + ".jpg").exists());
			// Eleven pages give six spreads, 0 to 5; spread 5 is a single page wide, while spread
			// 1 is double.
			for (int n = 0; n <= 5; n++)
				assertTrue(spreads[i] + "/" + n, new File(spreads[i], n + ".jpg").exists());
		}
		int single = BitmapFactory.decodeFile(new File(spreads[0], "5.jpg").getPath()).getWidth();
		assertEquals(2 * single, BitmapFactory.decodeFile(new File(spreads[0], "1.jpg").getPath()).getWidth());
	}
}
