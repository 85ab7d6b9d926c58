/*
 * Runs end-to-end tests of ViewPagerActivity: the free catalogue is downloaded and opened from the
 * shelf, then pages, thumbnails, menu, favourites, notes, search, mail, widgets and hotspots are
 * driven through real views and touch events. open(Intent) sets viewer, pager and pages, and every
 * helper reads them, so browse() or open() must run first. The helpers send synthetic MotionEvents
 * and idle the main looper after each step, so posted work has finished before the assertions.
 */
package com.meldalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.meldalia.android.arrayadapters.PagerAdapter;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.widgets.CtViewPager;
import com.meldalia.android.widgets.MyGallery;
import com.meldalia.android.widgets.TouchImageView;
import com.meldalia.android.widgetutils.WGallery;
import com.meldalia.android.widgetutils.WText;
import com.meldalia.android.widgetutils.WVideo;
import com.meldalia.android.widgetutils.WVideoYoutube;
import com.meldalia.android.widgetutils.Widget;

import java.io.File;
import java.time.Duration;

import catalogserver.CatalogServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ViewerTest extends AppTest {

	/**
	 * Replaced by each open(Intent); the helpers always act on the most recently opened viewer.
	 */
	private ViewPagerActivity viewer;
	private ViewPager pager;
	private PagerAdapter pages;

	/** Downloads the free catalogue, then opens it with Browse. */
	private void browse() throws Exception {
		MeldaliaActivity shelf = openShelf();
		download(shelf, 0);
		// Clicking button2 only records an intent; open() then launches it in a new viewer.
		row(shelf, 0).findViewById(R.id.button2).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ViewPagerActivity.class.getName(), intent.getComponent().getClassName());
		open(intent);
	}

	private void open(Intent intent) throws Exception {
		viewer = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup().get();
		pager = (ViewPager) viewer.findViewById(R.id.pager);
		// The pager gets its adapter only after the catalogue loads, so this waits for it before
		// casting.
		waitFor(() -> pager.getAdapter() != null);
		pages = (PagerAdapter) pager.getAdapter();
	}

	/**
	 * Moves to a position, then drains posted work so the page change and its callbacks have run.
	 */
	private void turnTo(int position) {
		pager.setCurrentItem(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sends one single-pointer event at (x, y) straight to the view, not through the activity,
	 * with down time and event time equal.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** A tap on the page at that pager position, in the page's coordinates. */
	private void tap(int position, float x, float y) {
		// A down and an up at one point with no move between them, so nothing is dragged.
		touch(pages.getImageView(position), MotionEvent.ACTION_DOWN, x, y);
		touch(pages.getImageView(position), MotionEvent.ACTION_UP, x, y);
	}

	/** Two fingers on the page, spread from 100 px apart to 200 px apart around (160, 200). */
	private void pinchOut(int position) {
		TouchImageView page = pages.getImageView(position);
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		fingers[1].id = 1;
		// Each step places pointer 0 at 160 - d and pointer 1 at 160 + d on y 200. d is 50 for the
		// second finger's down and the first move, then 100 for the second move and the lift, so
		// the span doubles from 100 to 200 px.
		int[][] steps = { { MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50 }, { MotionEvent.ACTION_MOVE, 50 },
				{ MotionEvent.ACTION_MOVE, 100 }, { MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100 } };
		for (int[] step : steps) {
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			at[0].x = 160 - step[1];
			at[1].x = 160 + step[1];
			at[0].y = at[1].y = 200;
			// The pointer count is 2, and the index 1 shifted into POINTER_DOWN and POINTER_UP
			// marks the second finger as the one going down or up.
			page.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	/**
	 * Clicks a menu button in the viewer, idles, and returns the latest dialog, which is the one
	 * that click opened.
	 */
	private Dialog open(int button) {
		viewer.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private static View item(ListView list, int position) {
		// A fresh row is built from the adapter rather than looked up as a child, so this works on
		// lists that were never laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private static void click(ListView list, int position) {
		list.performItemClick(item(list, position), position, position);
	}

	private static void longClick(ListView list, int position) {
		// The long-click listener is called directly, then the removal dialog it shows is
		// confirmed with its positive button.
		list.getOnItemLongClickListener().onItemLongClick(list, item(list, position), position, position);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void browseBuildsTheSearchTableAndShowsThePagesWithTheThumbnailStrip() throws Exception {
		browse();
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		// Browsing built search_1 for catalogue 1, and it holds three pid rows.
		Cursor rows = db.rawQuery("SELECT pid FROM search_1", null);
		assertEquals(3, rows.getCount());
		rows.close();
		assertTrue(hit("Spring+Collection%2Fopen"));
		// Four pager positions, the cover plus three pages, with the same count in the thumbnail
		// strip. The skin's activator icon is unpacked into the files folder, and no download
		// progress dialog remains.
		assertEquals(4, pages.getCount());
		assertEquals(4, ((MyGallery) viewer.findViewById(R.id.gallery1)).getAdapter().getCount());
		assertTrue(new File(app.getFilesDir(), "ico/activator.png").exists());
		assertNull(shadowOf(viewer).getDialogById(ViewPagerActivity.DIALOG_DOWNLOAD_PROGRESS));

		TouchImageView cover = pages.getImageView(0);
		// The page first shows a 213 px wide image. After 700 ms of looper time the 300 px full
		// image loads in the background into the bitmap field.
		assertEquals(213, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		waitFor(() -> cover.bitmap != null);
		assertEquals(300, cover.bitmap.getWidth());

		// a page without its images is shown, and its full image is tried without holding the
		// screen
		FSUtils fs = new FSUtils(app);
		new File(fs.getCatalogImagesLdPath(catalog("1")), "page2.jpg").delete();
		new File(fs.getCatalogImagesHdPath(catalog("1")), "page2.jpg").delete();
		turnTo(2);
		// Three parents up is the pager itself, so the page is placed even without its images.
		assertEquals(pager, pages.getRelativeLayout(2).getParent().getParent().getParent());
		// The sleep lets the background attempt at the missing full image run. The idle that
		// follows must then finish within a second, so nothing posted to the main thread waits on
		// that file.
		Thread.sleep(800);
		long start = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(System.currentTimeMillis() - start < 1000);
	}

	@Test
	public void inLandscapeEachTwoPagesMakeOneSpreadAndAnOddLastPageItsOwn() throws Exception {
		addPages(5);
		// The extra pages and the landscape qualifier are set before the viewer opens, so the
		// pairing into spreads happens at load. The pager and the strip have to agree on the
		// count.
		RuntimeEnvironment.setQualifiers("+land");
		browse();
		assertEquals(4, pages.getCount());
		assertEquals(4, ((MyGallery) viewer.findViewById(R.id.gallery1)).getAdapter().getCount());
	}

	@Test
	public void swipeAndThumbnailsMoveThePageTheMenuTogglesAndBackReturnsToTheShelf() throws Exception {
		browse();
		turnTo(2);
		assertEquals(2, viewer.currentPage);
		MyGallery gallery = (MyGallery) viewer.findViewById(R.id.gallery1);
		gallery.performItemClick(gallery.getAdapter().getView(3, null, gallery), 3, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, pager.getCurrentItem());

		View bar = viewer.findViewById(R.id.menu_bar);
		// The menu bar starts hidden. The second press hides it only after 500 ms of looper time.
		assertEquals(View.GONE, bar.getVisibility());
		viewer.findViewById(R.id.butt_open_menu).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		viewer.findViewById(R.id.butt_open_menu).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.GONE, bar.getVisibility());

		// a jump by thumbnail closes the overlay of the page it leaves
		turnTo(1);
		// A tap at (80, 330) on page 1 opens a hotspot overlay. Jumping away by thumbnail has to
		// remove it and restore the child count.
		int views = pages.getRelativeLayout(1).getChildCount();
		tap(1, 80, 330);
		gallery.performItemClick(gallery.getAdapter().getView(2, null, gallery), 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(views, pages.getRelativeLayout(1).getChildCount());

		viewer.findViewById(R.id.ButtonBackMain).performClick();
		assertEquals(MeldaliaActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void favouritesAddOncePerPageListGoToAndRemove() throws Exception {
		browse();
		turnTo(2);
		Dialog favorites = open(R.id.ButtonFavorite);
		favorites.findViewById(R.id.add_favorite).performClick();
		// The first add toasts "aggiunta" and sends a stat named for the page. A second add on the
		// same page only toasts "gia", and the list later holds two.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("aggiunta"));
		waitFor(() -> hit("Spring+Collection%2Fadd+favourite%2FPage+2"));
		favorites = open(R.id.ButtonFavorite);
		favorites.findViewById(R.id.add_favorite).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("gia"));
		favorites.findViewById(R.id.close_favorite).performClick();
		turnTo(3);
		open(R.id.ButtonFavorite).findViewById(R.id.add_favorite).performClick();

		ListView list = (ListView) open(R.id.ButtonFavorite).findViewById(R.id.favorite_list);
		assertEquals(2, list.getAdapter().getCount());
		// Rows are titled by page number and carry a thumbnail. Clicking the first row moves the
		// pager from 0 to page 2.
		assertEquals("Pagina 2", ((TextView) item(list, 0).findViewById(R.id.favorite_title_page)).getText());
		assertNotNull(((ImageView) item(list, 0).findViewById(R.id.favorite_thumb_page)).getDrawable());
		turnTo(0);
		click(list, 0);
		assertEquals(2, pager.getCurrentItem());

		favorites = open(R.id.ButtonFavorite);
		list = (ListView) favorites.findViewById(R.id.favorite_list);
		// A confirmed long click removes the row and refreshes the open list in place; reopening
		// shows the removal was stored.
		longClick(list, 0);
		assertEquals(1, list.getAdapter().getCount());
		favorites.findViewById(R.id.close_favorite).performClick();
		list = (ListView) open(R.id.ButtonFavorite).findViewById(R.id.favorite_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Pagina 3", ((TextView) item(list, 0).findViewById(R.id.favorite_title_page)).getText());
		longClick(list, 0);
		// Removing the last favourite leaves the list with no adapter at all rather than an empty
		// one.
		assertNull(list.getAdapter());
	}

	private static String text(ListView list, int position, int view) {
		return ((TextView) item(list, position).findViewById(view)).getText().toString();
	}

	@Test
	public void notesAddListEditAndRemove() throws Exception {
		browse();
		String[] notes = { "Ask about sizes", "Sizes S, M", "Call back" };
		// One note each on pages 1 to 3. The add button opens the note dialog, and save stores its
		// text.
		for (int page = 1; page <= 3; page++) {
			turnTo(page);
			open(R.id.ButtonBookmark).findViewById(R.id.add_bookmark).performClick();
			Dialog note = ShadowDialog.getLatestDialog();
			((EditText) note.findViewById(R.id.bookmark_text)).setText(notes[page - 1]);
			note.findViewById(R.id.save_bookmark).performClick();
		}

		ListView list = (ListView) open(R.id.ButtonBookmark).findViewById(R.id.bookmark_list);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Pagina 2", text(list, 1, R.id.bookmark_title_page));
		// The content line is the note text behind a leading space.
		assertEquals(" Sizes S, M", text(list, 1, R.id.bookmark_content_page));
		turnTo(0);
		// A click jumps to the note's page and reopens its editor with the stored text. Saving
		// edits that note in place, so there are still three.
		click(list, 0);
		assertEquals(1, pager.getCurrentItem());
		Dialog note = ShadowDialog.getLatestDialog();
		EditText edit = (EditText) note.findViewById(R.id.bookmark_text);
		assertEquals("Ask about sizes", edit.getText().toString());
		edit.setText("Ask about colours");
		note.findViewById(R.id.save_bookmark).performClick();

		list = (ListView) open(R.id.ButtonBookmark).findViewById(R.id.bookmark_list);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(" Ask about colours", text(list, 0, R.id.bookmark_content_page));
		// Two removals at position 0 drop the first two notes, because the list shifts up after
		// each.
		longClick(list, 0);
		longClick(list, 0);
		assertEquals(1, list.getAdapter().getCount());
		click(list, 0);
		assertEquals(3, pager.getCurrentItem());
		note = ShadowDialog.getLatestDialog();
		assertEquals("Call back", ((EditText) note.findViewById(R.id.bookmark_text)).getText().toString());
		note.findViewById(R.id.close_bookmark).performClick();

		list = (ListView) open(R.id.ButtonBookmark).findViewById(R.id.bookmark_list);
		assertEquals(1, list.getAdapter().getCount());
		longClick(list, 0);
		assertNull(list.getAdapter());
	}

	@Test
	public void searchListsMatchingPagesAndGoesToTheTappedOne() throws Exception {
		browse();
		Dialog search = open(R.id.ButtonIndex);
		ListView list = (ListView) search.findViewById(R.id.search_list);
		SearchView query = (SearchView) search.findViewById(R.id.search);
		// With "g" the list has no adapter yet, while "ga" lists page 2 alone.
		query.setQuery("g", false);
		assertNull(list.getAdapter());
		query.setQuery("ga", false);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Pagina 2", ((TextView) item(list, 0).findViewById(R.id.title_page)).getText());
		assertNotNull(((ImageView) item(list, 0).findViewById(R.id.thumb_page)).getDrawable());
		// a phone requeries each managed cursor when the viewer comes back
		query.setQuery("gar", false);
		// After a narrower query, none of the cursors the viewer manages may be closed, or a
		// requery on return would fail.
		for (Cursor managed : shadowOf(viewer).getManagedCursors())
			assertFalse(managed.isClosed());
		query.setQuery("ga", false);
		click(list, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, pager.getCurrentItem());
		// The search stat carries the query, with its leading space, and the page.
		waitFor(() -> hit("Spring+Collection%2Fsearch%2F+ga%2FPage+2"));
	}

	@Test
	public void mailShowsThePageAndSendsItsImage() throws Exception {
		browse();
		turnTo(2);
		Dialog mail = open(R.id.ButtonMessage);
		// The dialog shows the page image, and sending starts an ACTION_SEND whose EXTRA_STREAM is
		// the high-detail page2.jpg.
		assertNotNull(((ImageView) mail.findViewById(R.id.photo_mail)).getDrawable());
		mail.findViewById(R.id.send_mail).performClick();
		Intent sent = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		File image = new File(new FSUtils(app).getCatalogImagesHdPath(catalog("1")), "page2.jpg");
		assertEquals(Uri.fromFile(image), sent.getParcelableExtra(Intent.EXTRA_STREAM));

		// without a cover, the first position sends the first page
		FSUtils fs = new FSUtils(app);
		new File(fs.getCatalogImagesLdPath(catalog("1")), "cover.jpg").delete();
		new File(fs.getCatalogImagesThPath(catalog("1")), "cover.jpg").delete();
		// The viewer is reopened straight from an intent holding only the catalogue code.
		open(new Intent(app, ViewPagerActivity.class).putExtra("catalogCode", "1"));
		open(R.id.ButtonMessage).findViewById(R.id.send_mail).performClick();
		image = new File(fs.getCatalogImagesHdPath(catalog("1")), "page1.jpg");
		assertEquals(Uri.fromFile(image), shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/**
	 * Searches from the last child back, so the most recently added view of that type is returned,
	 * or null if there is none.
	 */
	private static <T extends View> T child(RelativeLayout layout, Class<T> type) {
		for (int i = layout.getChildCount() - 1; i >= 0; i--)
			if (type.isInstance(layout.getChildAt(i)))
				return type.cast(layout.getChildAt(i));
		return null;
	}

	@Test
	public void widgetsArePlacedOnTheirPagesTheActivatorTogglesAndZoomAndPanMoveThem() throws Exception {
		browse();
		// Widgets are built by type for each page: text on page 1, gallery and video on page 2,
		// YouTube on page 3.
		assertTrue(pages.getListWrapper().get(1).getWidget().get(0) instanceof WText);
		assertTrue(pages.getListWrapper().get(2).getWidget().get(0) instanceof WGallery);
		assertTrue(pages.getListWrapper().get(2).getWidget().get(1) instanceof WVideo);
		assertTrue(pages.getListWrapper().get(3).getWidget().get(0) instanceof WVideoYoutube);
		// The gallery is a nested ViewPager with two pictures. The video plays clip.mp4 from page
		// 2's folder, and the YouTube widget gets its URL only after a wait.
		assertEquals(2, child(pages.getRelativeLayout(2), ViewPager.class).getAdapter().getCount());
		assertTrue(shadowOf(child(pages.getRelativeLayout(2), android.widget.VideoView.class)).getVideoURIString().endsWith("page_2/clip.mp4"));
		final android.widget.VideoView youtube = child(pages.getRelativeLayout(3), android.widget.VideoView.class);
		waitFor(() -> "http://www.youtube.com/watch?v=sample".equals(shadowOf(youtube).getVideoURIString()));

		// a finger swiped right to left across the gallery moves it by one picture and not the page,
		// and page swiping is back once the finger lifts; this comes before the zoom below, which holds
		// page swiping off, and the page is scrolled to at once, so that touches through the activity
		// reach it
		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager gallery = child(pages.getRelativeLayout(2), ViewPager.class);
		int[] place = new int[2];
		gallery.getLocationInWindow(place);
		long start = SystemClock.uptimeMillis();
		// Twelve events 10 ms apart, sent through the activity: a down at x + 180, ten moves of 16
		// px each to x + 20, then an up there, for a 160 px swipe to the left.
		for (int step = 0; step <= 11; step++) {
			int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			viewer.dispatchTouchEvent(MotionEvent.obtain(start, start + 10 * step, action, place[0] + 180 - 16 * Math.min(step, 10), place[1] + 50, 0));
		}
		// The gallery advanced one picture, the page stayed at 2, and disableDragWebView is clear
		// again after the lift.
		assertEquals(1, gallery.getCurrentItem());
		assertEquals(2, pager.getCurrentItem());
		assertFalse(((CtViewPager) pager).disableDragWebView);

		turnTo(1);
		WebView text = child(pages.getRelativeLayout(1), WebView.class);
		RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) text.getLayoutParams();
		// The text widget is placed at left margin 21 with width 213, and stays hidden until the
		// activator at (275, 30) is tapped.
		assertEquals(21, at.leftMargin);
		assertEquals(213, at.width);
		assertEquals(View.GONE, text.getVisibility());
		tap(1, 275, 30);
		assertEquals(View.VISIBLE, text.getVisibility());

		final TouchImageView page = pages.getImageView(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		waitFor(() -> page.bitmap != null);
		// Pinching to double scale doubles the widget width to 426. A 30 px drag to the left then
		// moves its margin by the same 30.
		pinchOut(1);
		at = (RelativeLayout.LayoutParams) text.getLayoutParams();
		assertEquals(426, at.width);
		int left = at.leftMargin;
		touch(page, MotionEvent.ACTION_DOWN, 200, 200);
		touch(page, MotionEvent.ACTION_MOVE, 170, 200);
		touch(page, MotionEvent.ACTION_UP, 170, 200);
		assertEquals(left - 30, ((RelativeLayout.LayoutParams) text.getLayoutParams()).leftMargin);

		turnTo(2);
		// back on the zoomed page, its reset activator answers at its own place
		turnTo(1);
		// The widget kept its visible state, and one tap at the unzoomed spot hides it again.
		assertEquals(View.VISIBLE, text.getVisibility());
		tap(1, 275, 30);
		assertEquals(View.GONE, text.getVisibility());
	}

	@Test
	public void hotspotsOpenTheirOverlayThatATapClosesOrJumpToTheirPage() throws Exception {
		browse();
		turnTo(1);
		RelativeLayout page = pages.getRelativeLayout(1);
		int views = page.getChildCount();
		// The hotspot at (80, 330) adds an overlay whose WebView loads the server's offer page and
		// sends a stat. A tap at (80, 200) leaves it open, while one at (300, 200) closes it.
		tap(1, 80, 330);
		assertEquals(views + 1, page.getChildCount());
		WebView frame = child((RelativeLayout) page.getChildAt(views), WebView.class);
		assertEquals("http://127.0.0.1:47180/s1/catalogs/1/offer.html", shadowOf(frame).getLastLoadedUrl());
		waitFor(() -> hit("Spring+Collection%2FPage+1%2FDetail+Offer"));
		tap(1, 80, 200);
		assertEquals(views + 1, page.getChildCount());
		tap(1, 300, 200);
		assertEquals(views, page.getChildCount());

		turnTo(2);
		page = pages.getRelativeLayout(2);
		views = page.getChildCount();
		// Page 2's hotspot fills its overlay with inline HTML rather than a URL, and a click on
		// the overlay closes it.
		tap(2, 277, 387);
		assertEquals(views + 1, page.getChildCount());
		RelativeLayout overlay = (RelativeLayout) page.getChildAt(views);
		assertTrue(shadowOf(child(overlay, WebView.class)).getLastLoadData().data.contains("Garden set"));
		overlay.performClick();
		assertEquals(views, page.getChildCount());

		turnTo(1);
		// The link placeholder at (230, 340) on page 1 jumps the pager to position 3.
		tap(1, 230, 340);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, pager.getCurrentItem());

		// opened with the activator's icon missing and no skin to fetch, the text widget shows
		new File(app.getFilesDir(), "ico/activator.png").delete();
		server.stop();
		open(new Intent(app, ViewPagerActivity.class).putExtra("catalogCode", "1"));
		assertEquals(View.VISIBLE, child(pages.getRelativeLayout(1), WebView.class).getVisibility());
		// A new server on the same port and data, for the tests that follow.
		server = new CatalogServer(CatalogServer.PORT, data);
	}

	@Test
	public void offlineStartShowsTheLastListAndDownloadedCataloguesStillOpen() throws Exception {
		// After a download, an offline start with the server down reaches the shelf after the 1700
		// ms splash and lists the two stored catalogues. The downloaded one still opens with its
		// four positions and its widgets.
		download(openShelf(), 0);
		setOnline(false);
		server.stop();
		Robolectric.buildActivity(SplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
		MeldaliaActivity shelf = Robolectric.buildActivity(MeldaliaActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		waitFor(() -> shelf.adapter != null);
		assertEquals(2, shelf.adapter.getCount());
		row(shelf, 0).findViewById(R.id.button2).performClick();
		viewer = Robolectric.buildActivity(ViewPagerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		pager = (ViewPager) viewer.findViewById(R.id.pager);
		waitFor(() -> pager.getAdapter() != null);
		assertEquals(4, pager.getAdapter().getCount());
		assertTrue(((PagerAdapter) pager.getAdapter()).getListWrapper().get(1).getWidget().get(0) instanceof WText);
		server = new CatalogServer(CatalogServer.PORT, data);
	}
}
