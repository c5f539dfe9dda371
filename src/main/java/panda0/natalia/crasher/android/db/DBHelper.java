/*
 * Defines the schema for the crash database: a crashtable row with one column per Record field
 * plus an occurrence counter, and a smaller starttable. Creation uses IF NOT EXISTS, so running it
 * again on an existing database is harmless. When the version rises, both tables are dropped and
 * recreated, which discards all stored rows. SQL errors are passed to CrashExceptionHandler
 * instead of being thrown.
 */
package panda0.natalia.crasher.android.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import panda0.natalia.crasher.android.CrashExceptionHandler;

public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context, String dbname, int version) {
		super(context, dbname, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			String sql = "CREATE TABLE IF NOT EXISTS crashtable" +
				" (_id integer primary key autoincrement," +
				" type varchar(4)," +
				" time varchar(64)," +
				" tag varchar(32)," +
				" dei text," +
				" pro varchar(32)," + 
				" mach text," +
				" oti text," +
				" msg text," +
				" nwt varchar(64)," +
				" act varchar(64)," +
				" et text," +
				" log text," +
				" csc text," +
				" cpun varchar(32)," +
				" uuid varchar(128)," +
				" crashed_num integer," +
				" max_upload_num integer," +
				" ct integer" + ");";
			db.execSQL(sql);
			
			sql = "CREATE TABLE IF NOT EXISTS starttable" +
				" (_id integer primary key autoincrement," +
				" post text," +
				" max_upload_num integer" + ");";
			db.execSQL(sql);
		} catch (SQLException e) {
			CrashExceptionHandler.reportException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// Existing data is not migrated. Both tables are dropped before onCreate builds them
			// again.
			db.execSQL("DROP TABLE IF EXISTS crashtable");
			db.execSQL("DROP TABLE IF EXISTS starttable");
			onCreate(db);
		} catch (SQLException e) {
			CrashExceptionHandler.reportException(e);
		}
	}
}
