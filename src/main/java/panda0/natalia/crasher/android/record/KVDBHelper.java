/*
 * Creates and versions the SQLite file KeyValue.db, which holds two tables, keyValue and payTable,
 * each with an auto-increment _id, a key column and a value column. Errors in the schema SQL go to
 * the crash reporter instead of being thrown.
 */
package panda0.natalia.crasher.android.record;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import panda0.natalia.crasher.android.CrashExceptionHandler;

/**
 * <p>功能描述: 数据库助手</p>
 */
public class KVDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "KeyValue.db";
    /**
     * Raising this number makes the framework call onUpgrade on the next open.
     */
    private static final int DATABASE_VERSION = 1;

    public KVDBHelper(Context cnt) {
        super(cnt, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        try {
            database
                    .execSQL("CREATE TABLE IF NOT EXISTS keyValue(_id INTEGER PRIMARY KEY AUTOINCREMENT, key VARCHAR, value TEXT)");
            database
                    .execSQL("CREATE TABLE IF NOT EXISTS payTable(_id INTEGER PRIMARY KEY AUTOINCREMENT, key VARCHAR, value TEXT)");
        } catch (SQLException e) {
            CrashExceptionHandler.reportException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database,
                          int oldVersion, int newVersion) {
        try {
            // An upgrade drops both tables and rebuilds them through onCreate, so every stored
            // pair is lost on any version change.
            database.execSQL("DROP TABLE IF EXISTS keyValue");
            database.execSQL("DROP TABLE IF EXISTS payTable");
            onCreate(database);
        } catch (SQLException e) {
            CrashExceptionHandler.reportException(e);
        }
    }
}
