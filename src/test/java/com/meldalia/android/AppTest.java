/*
 * Gives each test a fresh app state and its own server. Setup clears the download helper's
 * singleton and the login flag, copies the stub data to a temporary folder and serves it; teardown
 * stops the server. Tests then drive the app by hand: they run each started service to its end
 * with runServices, pump the looper with waitFor, and read results from shared preferences, the
 * shelf's rows, alerts and the server's logged queries.
 */
package com.meldalia.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.meldalia.android.beans.Catalog;
import com.meldalia.android.services.DownloadHelper;
import com.meldalia.android.services.DownloadIntentService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import catalogserver.CatalogServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app against the catalog server stand-in, started on a copy of its data, and does the
 * phone's part: running started services, idling the main looper, cutting the network.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected CatalogServer server;
	protected File data;
	protected Application app;
	private NetworkInfo network;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The static field is cleared through reflection so that a helper built by an earlier test
		// in the same process is not reused.
		Field instance = DownloadHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		MeldaliaActivity.alreadyLogged = false;
		// Tests edit the served files, as addPages and the version bump do, so the server works on
		// a copy and the stubs stay as they are.
		data = Files.createTempDirectory("catalog-data").toFile();
		Path source = Paths.get("stubs/catalog-server/data");
		try (Stream<Path> files = Files.walk(source)) {
			// walk yields the root first, which skip(1) drops, and each folder before its
			// contents, so copying a folder creates the empty directory that its files then go
			// into.
			for (Path file : (Iterable<Path>) files.skip(1)::iterator)
				Files.copy(file, data.toPath().resolve(source.relativize(file).toString()));
		}
		server = new CatalogServer(CatalogServer.PORT, data);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Idles the main looper until the condition holds, for 30 s at most. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// Idling runs what background threads posted to the main looper, and the sleep gives those
		// threads time; the final check repeats the condition so that a timeout fails the test.
		while (!condition.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("condition not reached", condition.call());
	}

	protected boolean hit(String stat) {
		for (String query : server.hits().toArray(new String[0]))
			if (query.contains("url=" + stat + "&"))
				return true;
		return false;
	}

	/** The message of the latest alert, or "" with none. */
	protected String alert() {
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		return latest == null ? "" : String.valueOf(shadowOf(latest).getMessage());
	}

	protected void setOnline(boolean online) {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The first call keeps the real network so that a later setOnline(true) can restore it; a
		// null active network is what ConnectionManager.isOnline reads as offline.
		if (network == null)
			network = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(online ? network : null);
	}

	/** Gives the server's catalogue 1 pages 4 to last, copies of page 3. */
	protected void addPages(int last) throws Exception {
		File catalogue = new File(data, "catalogs/1"), structure = new File(catalogue, "structure.xml");
		// Only a count written exactly as <pagesCount>3< is changed. Each new entry goes just
		// before </pages>, so addPages(5) appends ids 14 and 15 in order; a second call throws,
		// because its copy targets a page image that already exists.
		String xml = new String(Files.readAllBytes(structure.toPath()), "UTF-8").replace("<pagesCount>3<", "<pagesCount>" + last + "<");
		for (int n = 4; n <= last; n++) {
			new File(catalogue, "pages/" + n).mkdir();
			Files.copy(new File(catalogue, "pages/3/page3.jpg").toPath(), new File(catalogue, "pages/" + n + "/page" + n + ".jpg").toPath());
			xml = xml.replace("</pages>", "<page id=\"" + (10 + n) + "\" number=\"" + n + "\" progressive=\"" + n + "\"><urlpagezip>pages/" + n
					+ ".zip</urlpagezip><image width=\"300\" height=\"400\">page" + n + ".jpg</image></page></pages>");
		}
		Files.write(structure.toPath(), xml.getBytes("UTF-8"));
	}

	/** Downloads the catalogue of the shelf's row at that position. */
	protected void download(MeldaliaActivity shelf, int position) throws Exception {
		row(shelf, position).findViewById(R.id.button1).performClick();
		runServices();
	}

	/** A catalogue with only its id, to find its folders. */
	protected static Catalog catalog(String id) {
		Catalog catalog = new Catalog();
		catalog.setCatalogId(id);
		return catalog;
	}

	/** The shelf, once its list has come in. */
	protected MeldaliaActivity openShelf() throws Exception {
		final MeldaliaActivity shelf = Robolectric.buildActivity(MeldaliaActivity.class).setup().get();
		waitFor(() -> shelf.progressDialog == null || !shelf.progressDialog.isShowing());
		return shelf;
	}

	/** A fresh view of the shelf's row at that position. */
	protected View row(MeldaliaActivity shelf, int position) {
		// A null view makes the adapter build the row from the current state, so a row taken after
		// a change shows that change.
		return shelf.adapter.getView(position, null, (GridView) shelf.findViewById(R.id.listCatalog));
	}

	protected boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	protected int progress(String catalogCode) {
		// Returns 0 for a catalogue with no entry; the tests read 100 as done and -1 as failed.
		return app.getSharedPreferences(DownloadIntentService.PREFS_NAME, 0).getInt(catalogCode, 0);
	}

	/** Lists the download service as running, or none. */
	protected void listRunning(boolean running) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, DownloadIntentService.class);
		// Whatever the app reads from ActivityManager's running services then sees the download
		// service, or none.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(running ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
	}

	/** Runs each service the app started, listed as running while it runs, as a phone does. */
	protected void runServices() throws Exception {
		Intent intent;
		// The loop also drains services started while another one ran; each is built, started with
		// start id 1, awaited until it stops itself, and destroyed.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			listRunning(true);
			final ServiceController<DownloadIntentService> service = Robolectric.buildService(DownloadIntentService.class, intent).create();
			service.startCommand(0, 1);
			waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
			service.destroy();
			listRunning(false);
		}
	}
}
