/*
 * Checks the preview build against the local catalogue server: the shelf opens behind a login
 * popup, a wrong password closes the progress dialog, shows a toast and a fresh popup, and the
 * right password loads the preview catalogues. The login helper fills both fields, presses OK and
 * drains the main looper, so queued work has run before the test starts waiting.
 */
package com.meldalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Runs in the preview build only: mvn -Ppreview test -Dtest=PreviewTest */
public class PreviewTest extends AppTest {

	private static void login(AlertDialog popup, String user, String password) {
		((EditText) popup.findViewById(R.id.editText1)).setText(user);
		((EditText) popup.findViewById(R.id.editText2)).setText(password);
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void previewBuildAsksForALoginThenListsThePreviewCatalogues() throws Exception {
		// In any other build is_preview differs, so this fails before anything else runs.
		assertEquals("true", app.getString(R.string.is_preview));
		final MeldaliaActivity shelf = Robolectric.buildActivity(MeldaliaActivity.class).setup().get();
		final AlertDialog popup = shelf.alert;
		assertTrue(popup.isShowing());

		login(popup, "anna", "wrong");
		final ProgressDialog checking = shelf.progressDialog;
		// The failed check replaces the popup rather than reshowing it, so a change of identity
		// tells the test that the check has finished.
		waitFor(() -> shelf.alert != popup);
		assertFalse(checking.isShowing());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Wrong"));
		assertTrue(shelf.alert.isShowing());

		login(shelf.alert, "anna", "secret");
		waitFor(() -> shelf.adapter != null);
		assertEquals(2, shelf.adapter.getCount());
		assertEquals(1798761600L, shelf.adapter.catalogs.get(0).getExpire());
		assertEquals(1765843200L, shelf.adapter.catalogs.get(0).getLastPreview());
		assertNotSame(popup, shelf.alert);
	}
}
