/*
 * Records, removes and lists URLs in the Stats table of a database passed to each call. That table
 * must already exist, as DatabaseHelper.onCreate makes it.
 */
package com.meldalia.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class Stats {

	/**
	 * The id column autoincrements, so adding the same URL twice stores two rows.
	 */
	public void addUrl(SQLiteDatabase db, String url) {
		String insertQuery = "INSERT INTO Stats" + " (url) VALUES "
				+ "(?);";
	    SQLiteStatement statement = db.compileStatement(insertQuery);
	    statement.clearBindings();
	    statement.bindString(1, url);
	    statement.executeInsert();
		statement.close();
	}
	
	/**
	 * Matches every row with that url, so duplicate entries are removed together.
	 */
	public void deleteUrl(SQLiteDatabase db, String url){
		String deleteQuery = "DELETE FROM Stats WHERE url = ?;";
		SQLiteStatement statement = db.compileStatement(deleteQuery);
	    statement.clearBindings();
	    statement.bindString(1, url);
	    statement.executeInsert();
		statement.close();
	}
	
	public Cursor getStats(SQLiteDatabase db) {
		String getStatsQuery = "SELECT url" + " FROM Stats;";
		return db.rawQuery(getStatsQuery, null);
	}
}
