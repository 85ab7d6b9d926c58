/*
 * Wraps one SQLiteDatabase handle that comes from one of three open methods. open and dbOpen get
 * the helper-managed app database, while openDataBase opens a database file inside a catalog's
 * folder. search and createRowWithSQL act on whichever handle was opened last, so an open method
 * must run before them, and close needs both dbHelper and database to be set.
 */
package com.meldalia.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.meldalia.android.beans.Catalog;
import com.meldalia.android.utils.FSUtils;

import java.io.File;

public class DatabaseAdapter {

	private SQLiteDatabase database;
	private Context context;
	private DatabaseHelper dbHelper;
	private Catalog catalog;
	private static final String DATABASE_NAME = "meldalia.db";
	private static final String FTS_VIRTUAL_TABLE = "TextSearch";
	public static final String KEY_TEXT = "c2text_search";
	public static final String KEY_ROWID = "c0pid";

	public DatabaseAdapter(Context context) {
		this.context = context;
		this.catalog = null;
	}

	public DatabaseAdapter open(Catalog cat) throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		this.catalog = cat;
		return this;
	}

	/**
	 * Builds the helper's path only when a catalog was stored earlier through open, openDataBase
	 * or setCatalog. The handle itself still comes from the helper's getWritableDatabase.
	 */
	public DatabaseAdapter dbOpen() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		dbHelper.setContext(context);
		if (catalog != null) {
			dbHelper.createPath(this.catalog);
		}
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void setCatalog(Catalog cat) {
		this.catalog = cat;
	}

	public void close() {
		dbHelper.close();
		database.close();
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * Runs the SQL text as given, with no bound arguments and no result, so it suits statements
	 * rather than queries.
	 */
	public void createRowWithSQL(String sql) {
		database.execSQL(sql);
	}

	public DatabaseAdapter openDataBase(Catalog catalog) throws SQLException {
		FSUtils fsu = new FSUtils(context);
		dbHelper = new DatabaseHelper(context);
		this.catalog = catalog;
		// Opens <catalog path>/meldalia.db. This file is separate from the app database that
		// the helper manages.
		database = SQLiteDatabase.openOrCreateDatabase(fsu.getCatalogPath(this.catalog)
				+ File.separator + DATABASE_NAME, null);
		return this;
	}

	/**
	 * Reads table search_<tab>, so a tab of "it" queries search_it. "cat" is bound as "cat*", a
	 * prefix match for MATCH. The cursor is moved to its first row; an exception is printed and
	 * yields null, so callers check for null and for an empty cursor.
	 */
	public Cursor search(String text, String tab) throws SQLException {

		Cursor result = null;
		String table = "search_" + tab;
		String urlCursor = "SELECT pid as _id, text FROM "
				+ table + " WHERE text MATCH ?;";
		try {
			result = database.rawQuery(urlCursor, new String[] { text + "*" });
			if (result != null) {
				result.moveToFirst();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}
}
