/*
 * Checks three storage rules under Robolectric, without the shared app setup. They cover how
 * favourites and notes are stored and listed in shared preferences, how catalogue XML becomes
 * pages with placeholders and widgets, and how FSUtils unzips an archive that names only files.
 */
package com.meldalia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.SharedPreferenceUtils;
import com.meldalia.android.utils.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void favouritesAndNotesKeepTheirStoredForm() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		SharedPreferenceUtils preferences = new SharedPreferenceUtils();
		// Both -1 and 0 land on Pagina 0, so the second add is a duplicate and returns false. The
		// list keeps insertion order, not numeric order, which puts 10 before 2.
		assertTrue(preferences.addFavoriteItem(activity, "Preferiti", "-1", null, "7"));
		assertFalse(preferences.addFavoriteItem(activity, "Preferiti", "0", null, "7"));
		assertTrue(preferences.addFavoriteItem(activity, "Preferiti", "10", null, "7"));
		assertTrue(preferences.addFavoriteItem(activity, "Preferiti", "2", null, "7"));
		assertArrayEquals(new String[] { "Pagina 0", "Pagina 10", "Pagina 2" }, preferences.getList(activity, "7", "Preferiti"));
		// Removing returns what is left as one stored string, with the entries joined by U+FFFD.
		assertEquals("Pagina 0\ufffdPagina 2", preferences.removeStringInPreferences(activity, "Pagina 10", "7", "Preferiti"));

		// A note stored as Pagina_N_text is listed as "Pagina N, text".
		preferences.addFavoriteItem(activity, "Bookmark", "3", "Pagina_3_red and blue", "7");
		preferences.addFavoriteItem(activity, "Bookmark", "4", "Pagina_4_sizes", "7");
		assertArrayEquals(new String[] { "Pagina 3, red and blue", "Pagina 4, sizes" }, preferences.getList(activity, "7", "Bookmark"));
		assertEquals("Pagina 4, sizes", preferences.removeStringInPreferences(activity, "Pagina 3, red and blue", "7", "Bookmark"));
		// Removing the last entry returns null, not an empty string, and the list then reads null
		// too.
		assertNull(preferences.removeStringInPreferences(activity, "Pagina 4, sizes", "7", "Bookmark"));
		assertNull(preferences.getList(activity, "7", "Bookmark"));
	}

	@Test
	public void aPageThatFailsToParseIsDroppedAndTheOthersKeepTheirParts() throws Exception {
		FSUtils fs = new FSUtils(RuntimeEnvironment.getApplication());
		String xml = "<catalog><name>N</name><pagesCount>2</pagesCount><cover>c.jpg</cover><url>u</url>"
				+ "<urlskinzip>s</urlskinzip><urlxmldbzip>d</urlxmldbzip><pages>"
				+ "<page id='1' number='1' progressive='1'><urlpagezip>p</urlpagezip><image width='30' height='40'>a.jpg</image>"
				+ "<placeholders><placeholder type='area'><x>1</x><y>2</y><width>3</width><height>4</height><linktopid>2</linktopid></placeholder></placeholders>"
				+ "<widgets><widget did='5' type='text'><x>6</x><y>7</y><width>8</width><height>9</height>"
				+ "<activator><image>i.png</image><x>10</x><y>11</y></activator><paged>yes</paged></widget></widgets></page>"
				+ "<page id='2' progressive='2'><urlpagezip>p</urlpagezip><image width='30' height='40'>b.jpg</image></page>"
				+ "</pages></catalog>";
		// The XML is written where loadXMLforCatalogPlaceholder looks for catalogue 9.
		Files.write(new File(fs.getCatalogPath("9"), "catalog.xml").toPath(), xml.getBytes("UTF-8"));
		Catalog catalog = new XMLUtils().loadXMLforCatalogPlaceholder(fs, "9");
		// pagesCount is kept as written (2), though only one page survives. Page 2 has no number
		// attribute and is dropped whole, while page 1 keeps all its parts.
		assertEquals(Integer.valueOf(2), catalog.getPagesCount());
		assertEquals(1, catalog.getPages().size());
		Page page = catalog.getPages().get(0);
		// A placeholder without an id gets -1. linktopid becomes linkTo, the widget x becomes its
		// position, the activator x stays a string, and paged "yes" becomes true.
		assertEquals(-1, page.getPlaceholders().get(0).getPlaceholderId().intValue());
		assertEquals(Integer.valueOf(2), page.getPlaceholders().get(0).getLinkTo());
		assertEquals(6, page.getWidgets().get(0).getPosition().x);
		assertEquals("10", page.getWidgets().get(0).getActX());
		assertEquals("i.png", page.getWidgets().get(0).getActImage());
		assertTrue(page.getWidgets().get(0).getPaged());
	}

	@Test
	public void anArchiveWithoutFolderEntriesUnpacksIntoItsFolders() throws Exception {
		File folder = Files.createTempDirectory("unzip").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "skin.zip")))) {
			zip.putNextEntry(new ZipEntry("ico/activator.png"));
			zip.write(1);
		}
		// The zip holds only ico/activator.png with no ico/ folder entry, so unzip has to create
		// the parent folder itself.
		new FSUtils(RuntimeEnvironment.getApplication()).unzip(folder.getPath(), "skin.zip");
		assertTrue(new File(folder, "ico/activator.png").exists());
	}
}
