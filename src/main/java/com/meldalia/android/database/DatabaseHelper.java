/*
 * Owns the app's local SQLite file. onCreate makes the VersionControl table, keyed by catalog id
 * with text version and updates columns, and the Stats table of recorded URLs. When
 * DATABASE_VERSION rises, Android calls onUpgrade, which drops both tables and rebuilds them, so
 * stored versions and stats do not survive an upgrade.
 */
package com.meldalia.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.meldalia.android.beans.Catalog;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Static, so one value is shared by every helper instance; createPath writes it.
	 */
	private static String PATH; // database file path
	private static final String DATABASE_NAME = "meldalia.db";
	private Context context;
	private static final int DATABASE_VERSION = 5;
	private Catalog catalog;
	public static final String KEY_TEXT = "c2text_search";
	public static final String KEY_ROWID = "c0pid";
	private static final String FTS_VIRTUAL_TABLE = "TextSearch";

	public DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
	}
	
	public void setContext(Context context){
		this.context = context;
	}
	
	/**
	 * Builds <external storage>/<package>/Meldalia/<catalogId>/database.xml into a static
	 * field, so the last call wins across all instances. A null context or catalog is caught here
	 * and only printed.
	 */
	public void createPath(Catalog catalog){
		try {
			String dbPath = "";
			dbPath += Environment.getExternalStorageDirectory() + "/";
			dbPath += context.getPackageName()+"/"+"Meldalia"+"/";
			dbPath += catalog.getCatalogId() + "/";
			dbPath += "database.xml";
			
			PATH = dbPath;
			
			System.out.println("path del file: "+dbPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This constructor leaves the context field unset. dbOpen therefore calls setContext before
	 * createPath, which reads it.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Both statements use IF NOT EXISTS, so running onCreate again, as onUpgrade does, does
		// not fail on tables already present.
		try {
			String createVersionControlTable = "CREATE TABLE IF NOT EXISTS VersionControl "
					+ "(idCatalog VARCHAR PRIMARY KEY, "
					+ "version VARCHAR, "
					+ "updates VARCHAR"
					+ ");";
			db.execSQL(createVersionControlTable);
			
			String createStatsTable = "CREATE TABLE IF NOT EXISTS Stats "
					+ "(idStats INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "url VARCHAR"
					+ ");";
			db.execSQL(createStatsTable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // Drops the tables first because onCreate's IF NOT EXISTS would otherwise keep the old
	    // table layouts.
	    String VersionControlsql = "DROP TABLE IF EXISTS VersionControl";
	    db.execSQL(VersionControlsql);
	    String Statssql = "DROP TABLE IF EXISTS Stats";
	    db.execSQL(Statssql);
	    onCreate(db);
	}

}
