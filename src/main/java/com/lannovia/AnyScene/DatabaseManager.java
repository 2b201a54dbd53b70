/*
 * Stores one row per saved snapshot or recording in a single SQLite table and reads them back per
 * camera. Each method opens the database through the shared SQLiteOpenHelper and closes it before
 * returning, so no connection is held between calls. updateClipLen only changes a row that
 * addSnapshot already stored, filling clip_len from that row's start time. getSnapshots returns
 * one camera's rows in insertion order.
 */
package com.lannovia.AnyScene;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The app's database of snapshots (type 0) and recordings (type 1), one row a file.
 */
public class DatabaseManager {
	public static final String TABLE_SNAPSHOT = "snapshot";

	private final SQLiteOpenHelper mHelper;

	public DatabaseManager(Context context) {
		mHelper = new SQLiteOpenHelper(context, "AnyScene.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// clip_len is TEXT, so lengths are stored as decimal strings such as "5". The
				// AUTOINCREMENT _id gives the insertion order that getSnapshots sorts by.
				db.execSQL("CREATE TABLE " + TABLE_SNAPSHOT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "dev_uid TEXT, file_path TEXT, time TEXT, clip_len TEXT, type INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void addSnapshot(String uid, String file, String time, String clipLen, int type) {
		ContentValues values = new ContentValues();
		values.put("dev_uid", uid);
		values.put("file_path", file);
		values.put("time", time);
		values.put("clip_len", clipLen);
		values.put("type", type);

		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.insert(TABLE_SNAPSHOT, null, values);
		db.close();
	}

	/**
	 * Stores on the row of file how many seconds the clip ran, from the row's time to stopTime.
	 * Both times are in VideoScreenActivity's format, "yyyy-MM-dd kk:mm:ss".
	 */
	public void updateClipLen(String file, String stopTime) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		Cursor cursor = db.query(TABLE_SNAPSHOT, new String[] {"time"}, "file_path = ?", new String[] {file}, null, null, null);
		try {
			// Only the first matching row's time is used. When file has no row, nothing is
			// updated.
			if (cursor.moveToFirst()) {
				// The kk pattern takes hours 1-24, and 24 parses as hour 0 of that day. With start
				// 2026-12-17 23:59:58 and stop 2026-12-18 24:00:03, the difference is 5000 ms,
				// stored as "5". Integer division drops partial seconds.
				long seconds = (format.parse(stopTime).getTime() - format.parse(cursor.getString(0)).getTime()) / 1000;
				ContentValues values = new ContentValues();
				values.put("clip_len", String.valueOf(seconds));
				db.update(TABLE_SNAPSHOT, values, "file_path = ?", new String[] {file});
			}
		} catch (ParseException e) {
			System.err.println("DatabaseManager: " + e);
		} finally {
			cursor.close();
			db.close();
		}
	}

	/**
	 * The rows of a camera, oldest first, as {file path, time}.
	 */
	public ArrayList<String[]> getSnapshots(String uid) {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		SQLiteDatabase db = mHelper.getReadableDatabase();
		// Sorting by _id returns rows in the order they were inserted.
		Cursor cursor = db.query(TABLE_SNAPSHOT, new String[] {"file_path", "time"}, "dev_uid = ?", new String[] {uid}, null, null, "_id");
		while (cursor.moveToNext())
			rows.add(new String[] {cursor.getString(0), cursor.getString(1)});
		cursor.close();
		db.close();
		return rows;
	}
}
