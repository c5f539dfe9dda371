/*
 * Stores string pairs by key in one of the helper's tables and reads them back as KVRecord
 * objects. Every query uses the table that useTable last set, starting with KeyValue; SQLite
 * matches table names without regard to case, so that name reaches the helper's keyValue table.
 * Each public method is synchronized and opens the database through the helper, then closes it in
 * finally, so no connection stays open between calls. Failures are printed and become false, null
 * or an empty list instead of being thrown.
 */
package panda0.natalia.crasher.android.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>功能描述: 数据访问接口</p>
 */
public class KeyValueDB {
    public static final String Table_KeyValue = "KeyValue";
    public static final String Table_pay = "payTable";
    /**
     * Shared instance from getInstance. It is built from the first context passed in, and later
     * contexts are ignored.
     */
    private static KeyValueDB instance;
    static String TAG = "SdkInvoker";
    private Context context_;
    /**
     * useTable accepts any string, and the value is pasted into every query; a name that is not a
     * created table makes later calls fail inside their catch blocks.
     */
    private String currTable = Table_KeyValue;
    private KVDBHelper db_helper_ = null;

    public KeyValueDB(Context context) {
        this.context_ = context;
        initDB();
    }

    public static KeyValueDB getInstance(Context context) {
        if (instance == null) {
            instance = new KeyValueDB(context);
        }
        return instance;
    }

    /**
     * The constructor calls this, so the helper exists before any other method runs; it is created
     * only once.
     */
    public synchronized void initDB() {
        if (this.db_helper_ == null) {
            db_helper_ = new KVDBHelper(this.context_);
        }
    }

    public synchronized void useTable(String table) {
        currTable = table;
    }

    /**
     * Upsert by key, where a lookup first chooses between update and insert. For example,
     * store("a","1") inserts a row, and a later store("a","2") finds it and rewrites its value,
     * keeping its _id. If several rows share the key, the update changes all of them. It returns
     * true once the write is issued, because the results of update and insert are not checked.
     */
    public synchronized boolean store(String key, String value) {
        boolean success = false;
        SQLiteDatabase localSQLiteDatabase = null;
        ContentValues localContentValues = null;
        Cursor localCursor = null;
        try {
            Log.i(TAG, "开始存储...");
            localSQLiteDatabase = this.db_helper_.getWritableDatabase();
            localCursor = localSQLiteDatabase.rawQuery("SELECT * FROM  "
                    + currTable + " where key = ?", new String[]{key});
            localCursor.moveToFirst();

            if (localCursor.getCount() > 0) {
                Log.i(TAG, "update...");
                ContentValues cv = new ContentValues();
                cv.put("value", value);
                localSQLiteDatabase.update(currTable, cv, "key = ?", new String[] { key });
                success = true;
            } else {
                Log.i(TAG, "insert...");
                localContentValues = new ContentValues();
                localContentValues.put("key", key);
                localContentValues.put("value", value);
                localSQLiteDatabase.insert(currTable, null, localContentValues);
                success = true;
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        } finally {
            if (localCursor != null)
                localCursor.close();
            if (localContentValues != null) {
                localContentValues.clear();
            }
            if (localSQLiteDatabase != null)
                localSQLiteDatabase.close();
        }
        return success;
    }

    /**
     * Deletes by _id. With -1 the subquery picks max(_id), so rows 3, 5 and 7 lose row 7. An id
     * that matches no row deletes nothing and raises no error.
     */
    public synchronized void remove(int id) {
        SQLiteDatabase localSQLiteDatabase = null;
        try {
            localSQLiteDatabase = db_helper_.getWritableDatabase();
            String str = "Delete From " + currTable + " where _id";

            // id 为 -1 时删除最后一条记录
            if (id == -1) {
                str = str + "=(select max(_id) from " + currTable + ")";
            } else {
                str = str + "=" + id;
            }
            localSQLiteDatabase.execSQL(str);
        } catch (Exception localException) {
            localException.printStackTrace();
        } finally {
            if (localSQLiteDatabase != null)
                localSQLiteDatabase.close();
        }
    }

    /**
     * Returns the last matching row the cursor yields, or null when no row matches or the query
     * fails. Columns are read by position, 0, 1 and 2, which follows the _id, key, value order of
     * the helper's CREATE TABLE.
     */
    public synchronized KVRecord getKVRecord(String key) {
        KVRecord record = null;
        SQLiteDatabase localSQLiteDatabase = null;
        Cursor localCursor = null;
        try {
            Log.i(TAG, "开始查询...");
            localSQLiteDatabase = db_helper_.getReadableDatabase();
            localCursor = localSQLiteDatabase.rawQuery("SELECT * FROM "
                    + currTable + " where key = ?", new String[]{key});
            if (localCursor.getCount() > 0) {
                localCursor.moveToLast();

                record = new KVRecord();
                record.setId(localCursor.getInt(0));
                record.setKey(localCursor.getString(1));
                record.setValue(localCursor.getString(2));
                Log.i(TAG, "查询结果     " + record.toString());
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        } finally {
            if (localCursor != null)
                localCursor.close();
            if (localSQLiteDatabase != null)
                localSQLiteDatabase.close();
        }
        return record;
    }

    /**
     * Returns every row of the current table in cursor order; an empty table or a failed query
     * gives an empty list, never null.
     */
    public synchronized List<KVRecord> getAllKVRecord() {
        List<KVRecord> list = new ArrayList<KVRecord>();
        SQLiteDatabase localSQLiteDatabase = null;
        Cursor localCursor = null;
        try {
            Log.i(TAG, "开始查询...");
            localSQLiteDatabase = db_helper_.getReadableDatabase();
            localCursor = localSQLiteDatabase.rawQuery("SELECT * FROM "
                    + currTable, null);
            if (localCursor.getCount() > 0) {
                // A new cursor sits before the first row, so moveToNext starts at row one.
                while (localCursor.moveToNext()) {
                    KVRecord record = new KVRecord();
                    record.setId(localCursor.getInt(0));
                    record.setKey(localCursor.getString(1));
                    record.setValue(localCursor.getString(2));
                    Log.i(TAG, "查询结果     " + record.toString());
                    list.add(record);
                }
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        } finally {
            if (localCursor != null)
                localCursor.close();
            if (localSQLiteDatabase != null)
                localSQLiteDatabase.close();
        }
        return list;
    }
}
