/*
 * Reads and writes per-catalog version numbers in the VersionControl table of a database given on
 * each call. Values are bound as parameters rather than spliced into the SQL text.
 */
package com.meldalia.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class VersionControl {

	/**
	 * idCatalog is the primary key, so adding an id that is already present fails with a
	 * constraint error. The updates column is left null, and a null version fails when it is
	 * unboxed for bindLong.
	 */
	public void addCatalog(SQLiteDatabase db, String idCatalog, Integer version) {
		String insertQuery = "INSERT INTO VersionControl"
				+ " (idCatalog, version) VALUES " + "(?,?);";
		SQLiteStatement statement = db.compileStatement(insertQuery);
		statement.clearBindings();
		statement.bindString(1, idCatalog);
		statement.bindLong(2, version);
		statement.executeInsert();
		statement.close();
	}

	/**
	 * Matches no row for an id that was never added, leaving the table unchanged.
	 */
	public void updateCatalog(SQLiteDatabase db, String idCatalog, Integer version) {
		String updateQuery = "UPDATE VersionControl SET version = ? WHERE idCatalog = ?;";
		SQLiteStatement statement = db.compileStatement(updateQuery);
		statement.clearBindings();
		statement.bindLong(1, version);
		statement.bindString(2, idCatalog);
		statement.executeInsert();
		statement.close();
	}

	/**
	 * idCatalog is the primary key, so the cursor holds at most one row.
	 */
	public Cursor getVersionFromCatalog(SQLiteDatabase db, String idCatalog) {
		String getVersionQuery = "SELECT version"
				+ " FROM VersionControl WHERE idCatalog = ?;";
		return db.rawQuery(getVersionQuery, new String[] { String.valueOf(idCatalog) });
	}
}
