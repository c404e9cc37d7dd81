/*
 * Exposes the app's SQLite tables to other components through Android's ContentResolver interface.
 * A static UriMatcher turns each exact path under the com.obdavio.sina authority into a code from
 * 1 to 15. Each of the four data methods switches on that code to pick a table name, then passes
 * the caller's selection, arguments, values and sort order straight to SQLiteDatabase. The
 * database comes from the ObdavioDatabaseHelper built in onCreate, so the platform must call
 * onCreate before any data method runs. The same code-to-table mapping is written out in all four
 * switches and must be kept identical in each.
 */
package com.obdavio.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ObdavioContentProvider extends ContentProvider {

	/**
	 * Assigned only in onCreate; every data method dereferences it, so it is null until the
	 * platform has created the provider.
	 */
	private ObdavioDatabaseHelper dbHelper;

	/**
	 * Shared by all instances and filled once by the static block below; a URI that matches no
	 * registered path yields NO_MATCH (-1), which falls to each switch's default branch.
	 */
	private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI("com.obdavio.sina", "uri_chenbao", 1);
		uriMatcher.addURI("com.obdavio.sina", "uri_recommend", 2);
		uriMatcher.addURI("com.obdavio.sina", "uri_vip", 3);
		uriMatcher.addURI("com.obdavio.sina", "uri_weibo", 4);
		uriMatcher.addURI("com.obdavio.sina", "uri_obdavio_user", 5);
		uriMatcher.addURI("com.obdavio.sina", "uri_user_subscribe_shield_info", 6);
		uriMatcher.addURI("com.obdavio.sina", "uri_private_message", 7);
		uriMatcher.addURI("com.obdavio.sina", "uri_user_chenbao_directory_describe", 8);
		uriMatcher.addURI("com.obdavio.sina", "uri_user_index", 9);
		uriMatcher.addURI("com.obdavio.sina", "uri_last_contact_friends", 10);
		uriMatcher.addURI("com.obdavio.sina", "uri_sdna", 11);
		uriMatcher.addURI("com.obdavio.sina", "uri_dislike", 12);
		// Code 13 is routed to the SCROLLED_INFO table in every switch even though the path reads
		// uri_scrolled_info_info.
		uriMatcher.addURI("com.obdavio.sina", "uri_scrolled_info_info", 13);
		uriMatcher.addURI("com.obdavio.sina", "uri_subscribe", 14);
		uriMatcher.addURI("com.obdavio.sina", "uri_subscribe_index", 15);

	}

	/**
	 * Returns the number of rows removed from the matched table; with a null selection SQLite
	 * removes every row in that table and reports the count.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Opening the writable database may first run the helper's onCreate or onUpgrade if the
		// file is new or on an older schema version.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int nResult = 0;
		switch (uriMatcher.match(uri)) {
			case 1:
				nResult = db.delete("CHENBAO", selection, selectionArgs);
				break;
			case 2:
				nResult = db.delete("RECOMMEND", selection, selectionArgs);
				break;
			case 3:
				nResult = db.delete("VIP", selection, selectionArgs);
				break;
			case 4:
				nResult = db.delete("WEIBO", selection, selectionArgs);
				break;
			case 5:
				nResult = db.delete("OBDAVIO_USER", selection, selectionArgs);
				break;
			case 6:
				nResult = db.delete("USER_SUBSCRIBE_SHIELD_INFO", selection, selectionArgs);
				break;
			case 7:
				nResult = db.delete("PRIVATE_MESSAGE", selection, selectionArgs);
				break;
			case 8:
				nResult = db.delete("USER_CHENBAO_DIRECTORY_DESCRIBE", selection, selectionArgs);
				break;
			case 9:
				nResult = db.delete("USER_INDEX", selection, selectionArgs);
				break;
			case 10:
				nResult = db.delete("LAST_CONTACT_FRIENDS", selection, selectionArgs);
				break;
			case 11:
				nResult = db.delete("SDNA", selection, selectionArgs);
				break;
			case 12:
				nResult = db.delete("DISLIKE", selection, selectionArgs);
				break;
			case 13:
				nResult = db.delete("SCROLLED_INFO", selection, selectionArgs);
				break;
			case 14:
				nResult = db.delete("SUBSCRIBE", selection, selectionArgs);
				break;
			case 15:
				nResult = db.delete("SUBSCRIBE_INDEX", selection, selectionArgs);
				break;
			default:
				// Unregistered URIs fail loudly instead of returning 0, so callers learn of a typo
				// in the path rather than silently deleting nothing.
				throw new IllegalArgumentException("<" + uri + ">格式不正确.");
		}
		return nResult;
	}

	/**
	 * Always returns null; no MIME type is declared for any of the fifteen paths.
	 */
	@Override
	public String getType(Uri uri) {

		return null;
	}

	/**
	 * Inserts one row into the matched table and returns the uri exactly as it was passed in; the
	 * row id that db.insert returns, or its -1 on failure, is not used.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
			case 1:
				// The null second argument is the null-column hack, so an empty ContentValues
				// makes SQLite reject the insert rather than add a row of NULLs.
				db.insert("CHENBAO", null, values);
				break;
			case 2:
				db.insert("RECOMMEND", null, values);
				break;
			case 3:
				db.insert("VIP", null, values);
				break;
			case 4:
				db.insert("WEIBO", null, values);
				break;
			case 5:
				db.insert("OBDAVIO_USER", null, values);
				break;
			case 6:
				db.insert("USER_SUBSCRIBE_SHIELD_INFO", null, values);
				break;
			case 7:
				db.insert("PRIVATE_MESSAGE", null, values);
				break;
			case 8:
				db.insert("USER_CHENBAO_DIRECTORY_DESCRIBE", null, values);
				break;
			case 9:
				db.insert("USER_INDEX", null, values);
				break;
			case 10:
				db.insert("LAST_CONTACT_FRIENDS", null, values);
				break;
			case 11:
				db.insert("SDNA", null, values);
				break;
			case 12:
				db.insert("DISLIKE", null, values);
				break;
			case 13:
				db.insert("SCROLLED_INFO", null, values);
				break;
			case 14:
				db.insert("SUBSCRIBE", null, values);
				break;
			case 15:
				db.insert("SUBSCRIBE_INDEX", null, values);
				break;
			default:
				throw new IllegalArgumentException("<" + uri + ">格式不正确.");
		}
		return uri;
	}

	/**
	 * Only builds the helper; the database file is not opened until the first data call, which
	 * keeps provider startup cheap.
	 */
	@Override
	public boolean onCreate() {
		dbHelper = new ObdavioDatabaseHelper(getContext());
		return true;
	}

	/**
	 * Returns an open Cursor over the matched table; the caller owns it and must close it.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		// A readable database is normally the same writable connection unless the disk is full, in
		// which case queries can still work while inserts and updates fail.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		switch (uriMatcher.match(uri)) {
			case 1:
				// The two nulls are groupBy and having, so results are plain rows filtered by
				// selection and ordered by sortOrder, or in SQLite's default order when sortOrder
				// is null.
				cursor = db.query("CHENBAO", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case 2:
				cursor = db.query("RECOMMEND", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case 3:
				cursor = db.query("VIP", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case 4:
				cursor = db.query("WEIBO", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case 5:
				cursor = db.query("OBDAVIO_USER", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case 6:
				cursor = db.query("USER_SUBSCRIBE_SHIELD_INFO", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case 7:
				cursor = db.query("PRIVATE_MESSAGE", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case 8:
				cursor = db.query("USER_CHENBAO_DIRECTORY_DESCRIBE", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case 9:
				cursor = db.query("USER_INDEX", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case 10:
				cursor = db.query("LAST_CONTACT_FRIENDS", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case 11:
				cursor = db.query("SDNA", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case 12:
				cursor = db.query("DISLIKE", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case 13:
				cursor = db.query("SCROLLED_INFO", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case 14:
				cursor = db.query("SUBSCRIBE", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case 15:
				cursor = db.query("SUBSCRIBE_INDEX", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			default:
				throw new IllegalArgumentException("<" + uri + ">格式不正确.");
		}
		return cursor;
	}

	/**
	 * Returns how many rows in the matched table were changed; only the columns present in values
	 * are written, and a null selection applies them to every row.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int nResult = 0;
		switch (uriMatcher.match(uri)) {
			case 1:
				nResult = db.update("CHENBAO", values, selection, selectionArgs);
				break;
			case 2:
				nResult = db.update("RECOMMEND", values, selection, selectionArgs);
				break;
			case 3:
				nResult = db.update("VIP", values, selection, selectionArgs);
				break;
			case 4:
				nResult = db.update("WEIBO", values, selection, selectionArgs);
				break;
			case 5:
				nResult = db.update("OBDAVIO_USER", values, selection, selectionArgs);
				break;
			case 6:
				nResult = db.update("USER_SUBSCRIBE_SHIELD_INFO", values, selection, selectionArgs);
				break;
			case 7:
				nResult = db.update("PRIVATE_MESSAGE", values, selection, selectionArgs);
				break;
			case 8:
				nResult = db.update("USER_CHENBAO_DIRECTORY_DESCRIBE", values, selection, selectionArgs);
				break;
			case 9:
				nResult = db.update("USER_INDEX", values, selection, selectionArgs);
				break;
			case 10:
				nResult = db.update("LAST_CONTACT_FRIENDS", values, selection, selectionArgs);
				break;
			case 11:
				nResult = db.update("SDNA", values, selection, selectionArgs);
				break;
			case 12:
				nResult = db.update("DISLIKE", values, selection, selectionArgs);
				break;
			case 13:
				nResult = db.update("SCROLLED_INFO", values, selection, selectionArgs);
				break;
			case 14:
				nResult = db.update("SUBSCRIBE", values, selection, selectionArgs);
				break;
			case 15:
				nResult = db.update("SUBSCRIBE_INDEX", values, selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("<" + uri + ">格式不正确.");
		}
		return nResult;
	}

}
