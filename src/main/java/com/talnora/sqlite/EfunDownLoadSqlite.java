/*
 * Opens efundownload.db and creates one table holding an autoincrement _id and a column for each
 * DownloadInfo field. query, insert, update and delete pass their arguments straight to that
 * table, opening the database on each call. SQLiteOpenHelper keeps the opened database, so
 * repeated calls reuse it.
 */
package com.talnora.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载信息的数据库，一张表记录每个url的下载进度
 */
public class EfunDownLoadSqlite extends SQLiteOpenHelper {
	private static final String DB_NAME = "efundownload.db";
	private static final String TABLE = "downloadinfo";

	public EfunDownLoadSqlite(Context context) {
		// Version 1 with an empty onUpgrade: if the version is raised, the existing table is left
		// as it is.
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, threadId INTEGER, fileName TEXT,"
				+ " fileSize INTEGER, downlength INTEGER, localpath TEXT, downloadUrl TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor query(String[] columns, String selection,
			String[] selectionArgs, String orderBy) {
		return getReadableDatabase().query(TABLE, columns, selection,
				selectionArgs, null, null, orderBy);
	}

	/**
	 * @return 插入的该行的rowId
	 */
	public long insert(ContentValues values) {
		// SQLiteDatabase.insert returns -1 when the row cannot be inserted.
		return getWritableDatabase().insert(TABLE, null, values);
	}

	public int update(ContentValues values, String where, String[] whereArgs) {
		return getWritableDatabase().update(TABLE, values, where, whereArgs);
	}

	public int delete(String where, String[] whereArgs) {
		return getWritableDatabase().delete(TABLE, where, whereArgs);
	}
}
