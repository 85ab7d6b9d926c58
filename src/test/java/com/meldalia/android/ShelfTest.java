/*
 * Runs end-to-end tests of the splash screen and the catalogue shelf against the local catalogue
 * server. They cover start stats, offline behaviour, row states, version checks, stats resent
 * later, login and the about-us overlay. The main looper is advanced by hand with idleFor, so
 * timings are checked in steps, and waitFor polls for background work. A test that stops the
 * server builds a new CatalogServer on the same port and data before it returns.
 */
package com.meldalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.Stats;
import com.meldalia.android.database.VersionControl;
import com.meldalia.android.utils.FSUtils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import catalogserver.CatalogServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ShelfTest extends AppTest {

	@Test
	public void startSendsItsStatAndOpensTheShelfAfterTheSplash() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		waitFor(() -> hit("First+start"));
		// The first start sends First+start. The shelf starts after 1600 to 1700 ms of looper
		// time, which is checked by idling in two steps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(MeldaliaActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// A second start sends App+start instead, so the first start has been recorded.
		Robolectric.buildActivity(SplashActivity.class).setup();
		waitFor(() -> hit("App+start"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
		shadowOf(app).clearNextStartedActivities();

		// left during the splash, it opens nothing
		Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
		// This runs past the 1700 ms an online start needs, so any callback left pending would
		// have fired by now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void offlineWithNothingStoredShowsTheNetworkAlertAndStays() throws Exception {
		// Offline with no stored list, the alert appears at once, and five seconds of looper time
		// start nothing.
		setOnline(false);
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(app.getString(R.string.alert_network_error_message), alert());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void shelfListsTheVisibleCataloguesWithThumbnailsAndLocks() throws Exception {
		MeldaliaActivity shelf = openShelf();
		assertEquals(2, shelf.adapter.getCount());
		View spring = row(shelf, 0), trade = row(shelf, 1);
		assertEquals("Spring Collection", ((TextView) spring.findViewById(R.id.textView1)).getText());
		assertEquals("Trade Prices", ((TextView) trade.findViewById(R.id.textView1)).getText());
		// The free first row has no lock and shows button1 but not button2, the button that opens
		// the viewer once the catalogue is downloaded. The second row is locked.
		assertFalse(shown(spring, R.id.lock));
		assertTrue(shown(trade, R.id.lock));
		assertTrue(shown(spring, R.id.button1));
		assertFalse(shown(spring, R.id.button2));
		final File thumb = new File(new FSUtils(app).getThumbsPath(), "thumb1.jpg");
		// The thumbnail is fetched in the background into the thumbs folder, so this polls until
		// the file has bytes.
		waitFor(() -> thumb.length() > 0);

		// The server's copy is deleted, yet a fresh shelf still shows the 60 px wide image, so the
		// row reads the thumbnail cached above.
		new File(data, "catalogs/1/thumb1.jpg").delete();
		ImageView image = (ImageView) row(openShelf(), 0).findViewById(R.id.webImageView1);
		assertEquals(60, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void catalogRowFollowsItsDownloadState() throws Exception {
		MeldaliaActivity shelf = openShelf();
		// Download progress is kept in CatalogDownloadPrefs, keyed by catalogue code, and each new
		// row view reflects the value stored at that moment.
		SharedPreferences progress = app.getSharedPreferences("CatalogDownloadPrefs", 0);
		// While the list is marked running at 37, the row shows only the progress bar, with no
		// buttons, and drawing it starts no service.
		listRunning(true);
		progress.edit().putInt("1", 37).commit();
		View row = row(shelf, 0);
		assertTrue(shown(row, R.id.progressBar1));
		assertEquals(37, ((ProgressBar) row.findViewById(R.id.progressBar1)).getProgress());
		assertFalse(shown(row, R.id.button1) || shown(row, R.id.button2) || shown(row, R.id.button3));
		assertNull(shadowOf(app).peekNextStartedService());

		// At 100 the download counts as done: button2 and button3 appear, and the progress bar and
		// button1 go.
		progress.edit().putInt("1", 100).commit();
		row = row(shelf, 0);
		assertTrue(shown(row, R.id.button2) && shown(row, R.id.button3));
		assertFalse(shown(row, R.id.progressBar1) || shown(row, R.id.button1));

		// An update flag swaps button2 for the update button and its new label. At progress 0 the
		// update button still wins over button1.
		shelf.adapter.catalogs.get(0).setUpdate("1");
		row = row(shelf, 0);
		assertTrue(shown(row, R.id.button4) && shown(row, R.id.new_label));
		assertFalse(shown(row, R.id.button2));
		progress.edit().putInt("1", 0).commit();
		row = row(shelf, 0);
		assertTrue(shown(row, R.id.button4));
		assertFalse(shown(row, R.id.button1));
	}

	@Test
	public void aStoredNewerVersionOffersNoUpdate() throws Exception {
		// With version 3 stored for catalogue 1 before the shelf loads, no update is offered and
		// button1 shows.
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		new VersionControl().addCatalog(db, "1", 3);
		db.close();
		MeldaliaActivity shelf = openShelf();
		assertFalse(shelf.adapter.catalogs.get(0).update());
		assertTrue(shown(row(shelf, 0), R.id.button1));
	}

	@Test
	public void statsKeptOfflineAreResentOnTheNextOnlineStartAndDeletedWhenAnswered() throws Exception {
		// The offline_pref storage flag is set first, so stats made offline are kept in the Stats
		// table.
		app.getSharedPreferences("offline_pref", 0).edit().putBoolean("storage", true).commit();
		// a stat whose server does not answer at all, kept first
		String unreachable = app.getString(R.string.baseurl_secure).replace(":47180/", ":47181/") + "piwik.php?idsite=1";
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		new Stats().addUrl(db, unreachable);
		db.close();
		setOnline(false);
		Robolectric.buildActivity(SplashActivity.class).setup();
		String unanswered = app.getString(R.string.baseurl_secure) + "missing.php?idsite=1";
		db = new DatabaseHelper(app).getWritableDatabase();
		new Stats().addUrl(db, unanswered);
		db.close();
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Four are stored: the two added by hand plus First+start and App+start from the two
		// offline starts, none of which were sent.
		assertEquals(4, storedStats().size());
		assertFalse(hit("First+start"));

		setOnline(true);
		Robolectric.buildActivity(SplashActivity.class).setup();
		waitFor(() -> hit("First+start") && hit("App+start"));
		// Once online, both start stats are sent and deleted. The unreachable and unanswered ones
		// stay, in insertion order.
		waitFor(() -> storedStats().equals(Arrays.asList(unreachable, unanswered)));

		// online, but the server is down: the start's stat is kept
		server.stop();
		Robolectric.buildActivity(SplashActivity.class).setup();
		waitFor(() -> storedStats().size() == 3);
		server = new CatalogServer(CatalogServer.PORT, data);
	}

	/**
	 * Reads every stored stat URL from the Stats table in cursor order and closes the cursor
	 * before returning.
	 */
	private List<String> storedStats() {
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		Cursor cursor = new Stats().getStats(db);
		List<String> urls = new ArrayList<String>();
		while (cursor.moveToNext())
			urls.add(cursor.getString(0));
		cursor.close();
		return urls;
	}

	@Test
	public void loginOpensTheLockListsTheUsersCataloguesAndLogsInAgainOnTheNextStart() throws Exception {
		MeldaliaActivity shelf = openShelf();
		View login = shelf.findViewById(R.id.button_login);
		assertEquals(View.VISIBLE, login.getVisibility());

		// With the server stopped the login fails: the checking dialog closes and the button does
		// not take its open image.
		server.stop();
		login.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.login_username)).setText("anna");
		((EditText) dialog.findViewById(R.id.login_password)).setText("secret");
		dialog.findViewById(R.id.login_login).performClick();
		final Dialog checking = ShadowDialog.getLatestDialog();
		waitFor(() -> !checking.isShowing());
		assertFalse(R.drawable.login_open == shadowOf(login.getBackground()).getCreatedFromResId());
		server = new CatalogServer(CatalogServer.PORT, data);

		login.performClick();
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.login_username)).setText("anna");
		((EditText) dialog.findViewById(R.id.login_password)).setText("wrong");
		dialog.findViewById(R.id.login_login).performClick();
		// A wrong password gets the login alert rather than a network error.
		waitFor(() -> alert().equals(app.getString(R.string.alert_login_message)));

		login.performClick();
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.login_username)).setText("anna");
		((EditText) dialog.findViewById(R.id.login_password)).setText("secret");
		dialog.findViewById(R.id.login_login).performClick();
		final MeldaliaActivity loggedIn = shelf;
		// The right password adds the members-only catalogue as a third row and switches the
		// button to login_open.
		waitFor(() -> loggedIn.adapter.getCount() == 3);
		assertEquals("Members Only", ((TextView) row(shelf, 2).findViewById(R.id.textView1)).getText());
		assertEquals(R.drawable.login_open, shadowOf(login.getBackground()).getCreatedFromResId());

		// A new shelf reaches three rows by itself, so the login was stored and is replayed on
		// start.
		final MeldaliaActivity next = Robolectric.buildActivity(MeldaliaActivity.class).setup().get();
		waitFor(() -> next.adapter != null && next.adapter.getCount() == 3);
	}

	@Test
	public void infoButtonShowsAboutUsOverTheShelfAndATapClosesIt() throws Exception {
		MeldaliaActivity shelf = openShelf();
		View info = shelf.findViewById(R.id.button_info);
		assertEquals(View.VISIBLE, info.getVisibility());
		RelativeLayout root = (RelativeLayout) shelf.findViewById(R.id.main_root);
		// The overlay is added as the last child of main_root and holds a WebView fed the about-us
		// page. A click on the overlay removes it again.
		int views = root.getChildCount();
		info.performClick();
		assertEquals(views + 1, root.getChildCount());
		RelativeLayout overlay = (RelativeLayout) root.getChildAt(views);
		WebView page = (WebView) ((RelativeLayout) overlay.getChildAt(0)).getChildAt(0);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("About us"));
		overlay.performClick();
		assertEquals(views, root.getChildCount());
	}

	@Test
	public void withoutAboutUsTheInfoButtonIsHidden() throws Exception {
		// Deleting the served aboutus folder leaves nothing to show, so the info button is GONE.
		for (File file : new File(data, "aboutus").listFiles())
			file.delete();
		new File(data, "aboutus").delete();
		assertEquals(View.GONE, openShelf().findViewById(R.id.button_info).getVisibility());
	}
}
