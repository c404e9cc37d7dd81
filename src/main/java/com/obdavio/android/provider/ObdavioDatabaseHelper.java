/*
 * Creates and versions the obdavio.db SQLite file that the content provider reads and writes.
 * SQLiteOpenHelper calls onCreate when the file is first opened with no schema and onUpgrade when
 * the stored version is older than 17. Both paths build the same fifteen tables, whose names must
 * match the strings used in the provider's switches. An upgrade from version 16 rebuilds only four
 * tables and keeps the rows in the rest, while an upgrade from any other older version drops and
 * recreates everything, losing all stored data.
 */
package com.obdavio.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ObdavioDatabaseHelper extends SQLiteOpenHelper {
	public ObdavioDatabaseHelper(Context context) {
		// Raising 17 makes existing installs run onUpgrade on next open; the oldVersion == 16
		// branch there would then no longer be reached from a version 16 install unless it is
		// adjusted too.
		super(context, "obdavio.db", null, 17);
	}

	/**
	 * Each table uses an AUTOINCREMENT _id, so deleted ids are never reused; the bracketed names
	 * are quoted identifiers.
	 */
	@Override
	public final void onCreate(SQLiteDatabase db) {
		// SQLite does not enforce VARCHAR lengths, so a tweet_block longer than 5000 characters is
		// still stored in full.
		db.execSQL("CREATE TABLE [CHENBAO] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [tweet_block] VARCHAR(5000), [category] VARCHAR(20), [save_time] VARCHAR(20)" +
				", [owner_name] VARCHAR(20), [is_new] INTEGER)");

		db.execSQL("CREATE TABLE [RECOMMEND] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [tweet_block] VARCHAR(5000), [type] VARCHAR(20), [save_time] VARCHAR(20)" +
				", [owner_name] VARCHAR(20), [is_new] INTEGER)");

		db.execSQL("CREATE TABLE [VIP] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [weibo_block] VARCHAR(5000), [save_time] VARCHAR(20)" +
				", [owner_name] VARCHAR(20), [is_new] INTEGER)");

		db.execSQL("CREATE TABLE [WEIBO] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [weibo_block] VARCHAR(5000), [save_time] VARCHAR(20)" +
				", [owner_name] VARCHAR(20), [is_new] INTEGER)");

		// access_secret is declared CHAR, which SQLite treats as text with no length limit.
		db.execSQL("CREATE TABLE [OBDAVIO_USER"
				+
				"] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [last_login] VARCHAR(20), [access_token] VARCHAR(20)"
				+
				", [access_secret] CHAR, [user_id] VARCHAR(20), [username] VARCHAR(20), [head] VARCHAR(30), [rec_timestamp] VARCHAR(20), [rec_idol_new_timestamp] VARCHAR(20), [rec_idol_timestamp] VARCHAR(20)"
				+
				", [rec_new_timestamp] VARCHAR(20), [rec_page] INTEGER, [rec_idol_page] INTEGER, [weibo_since_id] VARCHAR(20), [weibo_max_id] VARCHAR(20), [vip_since_id] VARCHAR(20), [vip_max_id] VARCHAR(20)"
				+ ", [vip_since_time] VARCHAR(20), [vip_max_time] VARCHAR(20), [screen_name] VARCHAR(20), [chenbao_timestamp] VARCHAR(20), [vip_group_id] VARCHAR(200))");

		db.execSQL("CREATE TABLE [USER_SUBSCRIBE_SHIELD_INFO] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [owner_name] VARCHAR(20), [type] INTEGER"
				+ ", [keyword] VARCHAR(20))");

		db.execSQL("CREATE TABLE [PRIVATE_MESSAGE] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [owner_name] VARCHAR(20), [direct_message_info] VARCHAR(3000)"
				+ ", [is_send] INTEGER, [is_new] INTEGER)");

		db.execSQL("CREATE TABLE [USER_CHENBAO_DIRECTORY_DESCRIBE] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [owner_name] VARCHAR(30), [ver] VARCHAR(10))");

		db.execSQL("CREATE TABLE [USER_INDEX"
				+
				"] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [id] INTEGER, [owner_name] VARCHAR(30), [type] VARCHAR(20)"
				+
				", [name] VARCHAR(20), [img] VARCHAR(100), [imgmd5] VARCHAR(50), [pos] INTEGER, [since_id] VARCHAR(20)"
				+
				", [max_id] VARCHAR(20), [resource_id] INTEGER)");

		db.execSQL("CREATE TABLE [LAST_CONTACT_FRIENDS] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [owner_name] VARCHAR(30), [user_id] VARCHAR(30)"
				+ ", [screenName] VARCHAR(30), [head] VARCHAR(100))");

		db.execSQL("CREATE TABLE [SDNA"
				+
				"] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [owner_name] VARCHAR(30), [image_url] VARCHAR(100)"
				+
				", [save_time] VARCHAR(20))");

		// INT64 contains INT, so SQLite gives tweet_id integer affinity and stores 64-bit ids as
		// numbers.
		db.execSQL("CREATE TABLE [DISLIKE"
				+
				"] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [owner_name] VARCHAR(30), [tweet_id] INT64"
				+
				", [save_time] VARCHAR(20))");

		db.execSQL("CREATE TABLE [SCROLLED_INFO"
				+
				"] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [owner_name] VARCHAR(30), [category] VARCHAR(10)"
				+
				", [record] VARCHAR(100), [save_time] VARCHAR(20))");

		db.execSQL("CREATE TABLE [SUBSCRIBE"
				+
				"] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [tweet_block] VARCHAR(5000), [category] VARCHAR(20), [save_time] VARCHAR(20)"
				+
				", [owner_name] VARCHAR(20), [is_new] INTEGER)");

		db.execSQL("CREATE TABLE [SUBSCRIBE_INDEX"
				+
				"] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [owner_name] VARCHAR(30), [category] VARCHAR(30)"
				+
				", [since_ts] VARCHAR(30), [max_ts] VARCHAR(30), [page] INTEGER)");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version 16 database keeps VIP, WEIBO, OBDAVIO_USER and the other tables untouched;
		// only these four are dropped and rebuilt, so their rows are lost.
		if(oldVersion == 16){
			db.execSQL("DROP TABLE IF EXISTS CHENBAO");
			db.execSQL("DROP TABLE IF EXISTS RECOMMEND");
			db.execSQL("DROP TABLE IF EXISTS SUBSCRIBE");
			db.execSQL("DROP TABLE IF EXISTS USER_INDEX");
			// These statements repeat the ones in onCreate; if a column changes there it must
			// change here too, or databases upgraded from version 16 will differ from fresh
			// installs.
			db.execSQL("CREATE TABLE [CHENBAO] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [tweet_block] VARCHAR(5000), [category] VARCHAR(20), [save_time] VARCHAR(20)" +
					", [owner_name] VARCHAR(20), [is_new] INTEGER)");
			
			db.execSQL("CREATE TABLE [RECOMMEND] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [tweet_block] VARCHAR(5000), [type] VARCHAR(20), [save_time] VARCHAR(20)" +
					", [owner_name] VARCHAR(20), [is_new] INTEGER)");
			
			db.execSQL("CREATE TABLE [SUBSCRIBE"
					+
					"] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [tweet_block] VARCHAR(5000), [category] VARCHAR(20), [save_time] VARCHAR(20)"
					+
					", [owner_name] VARCHAR(20), [is_new] INTEGER)");
			
			db.execSQL("CREATE TABLE [USER_INDEX"
					+
					"] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [id] INTEGER, [owner_name] VARCHAR(30), [type] VARCHAR(20)"
					+
					", [name] VARCHAR(20), [img] VARCHAR(100), [imgmd5] VARCHAR(50), [pos] INTEGER, [since_id] VARCHAR(20)"
					+
					", [max_id] VARCHAR(20), [resource_id] INTEGER)");
		}else{
			// Any other older version, for example 15, loses every row, because all fifteen tables
			// are dropped before onCreate rebuilds them empty.
			db.execSQL("DROP TABLE IF EXISTS CHENBAO");
			db.execSQL("DROP TABLE IF EXISTS RECOMMEND");
			db.execSQL("DROP TABLE IF EXISTS VIP");
			db.execSQL("DROP TABLE IF EXISTS WEIBO");
			db.execSQL("DROP TABLE IF EXISTS OBDAVIO_USER");
			db.execSQL("DROP TABLE IF EXISTS USER_SUBSCRIBE_SHIELD_INFO");
			db.execSQL("DROP TABLE IF EXISTS PRIVATE_MESSAGE");
			db.execSQL("DROP TABLE IF EXISTS USER_CHENBAO_DIRECTORY_DESCRIBE");
			db.execSQL("DROP TABLE IF EXISTS USER_INDEX");
			db.execSQL("DROP TABLE IF EXISTS LAST_CONTACT_FRIENDS");
			db.execSQL("DROP TABLE IF EXISTS SDNA");
			db.execSQL("DROP TABLE IF EXISTS DISLIKE");
			db.execSQL("DROP TABLE IF EXISTS SCROLLED_INFO");
			db.execSQL("DROP TABLE IF EXISTS SUBSCRIBE");
			db.execSQL("DROP TABLE IF EXISTS SUBSCRIBE_INDEX");
			// Rebuilds through the same onCreate so a fully reset database matches a fresh install
			// exactly.
			onCreate(db);
		}

	}
}
