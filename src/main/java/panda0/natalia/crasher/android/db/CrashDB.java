/*
 * Keeps crash records as rows of one SQLite table and splits them into two groups by the tag
 * column. Rows tagged 11 are merged when message and exception type match, and their ct column
 * counts how many times they occurred. Rows tagged 10 are appended one per call. Public methods
 * are synchronized on the instance and open the database through the shared DBHelper; most of them
 * close it in a finally block. Size limits and upload limits come from ParamPref, and rows whose
 * upload counter reaches the limit are deleted.
 */
package panda0.natalia.crasher.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import panda0.natalia.crasher.android.CrashExceptionHandler;
import panda0.natalia.crasher.android.conf.ParamPref;

public class CrashDB {
	private DBHelper db_helper = null;
	private Context context_;

	public CrashDB(Context context) {
		context_ = context;
		initDB();
	}

	public void initDB() {
		if (db_helper == null) {
			// Raising this version number makes DBHelper.onUpgrade drop and recreate the tables,
			// so every stored row is lost.
			db_helper = new DBHelper(context_, "CrashReporter.db", 14);
		}
	}

	public synchronized int exceptionSumOfCT() {
		int dbret = 0;
		SQLiteDatabase db = null;
		Cursor cur = null;
		try {
			db = db_helper.getWritableDatabase();
			// This sums repeats rather than counting rows. Two rows with ct 3 and ct 1 give 4. An
			// aggregate query always returns one row, so the count check only guards against a
			// failed query.
			String sql = "SELECT sum(ct) FROM crashtable where tag=11";
			cur = db.rawQuery(sql, null);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				dbret = cur.getInt(cur.getColumnIndex("sum(ct)"));
			}
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (db != null)
				db.close();
			if (cur != null)
				cur.close();
		}
		return dbret;
	}

	public synchronized boolean storeException(Record e) {
		boolean dbret = false;
		SQLiteDatabase db = null;
		Cursor cur = null;
		ContentValues cv = null;
		try {
			db = db_helper.getWritableDatabase();
			// Duplicates are found by message plus exception type. String.valueOf turns a null
			// field into the text "null", so two null messages still match.
			String sql = "SELECT _id FROM crashtable where tag=11 and msg=? and et=?";
			cur = db.rawQuery(sql, new String[] { String.valueOf(e.getMessage()),
					String.valueOf(e.getExceptionType()) });
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				// For a match, only the counter and the time change. The method then returns
				// false, because dbret is set only on a successful insert.
				sql = "update crashtable set ct=ct+1 , time=" + e.getTime()
						+ " where _id=" + cur.getInt(0);
				db.execSQL(sql);
			} else {
				cv = toSaveCV(e);
				if (db.insert("crashtable", null, cv) != -1) {
					dbret = true;
				}
			}
			// Trimming runs after both the merge path and the insert path, so a repeat of an
			// existing exception can also push the total over the limit.
			removeOldestException();
		} catch (Exception ex) {
			CrashExceptionHandler.reportException(ex);
		} finally {
			if (cv != null)
				cv.clear();
			if (db != null)
				db.close();
			if (cur != null)
				cur.close();
		}
		return dbret;
	}

	// 提交新的异常之后，检查异常总数是否超标，移除时间最老的一条
	private void removeOldestException() {
		int cnt = exceptionSumOfCT();
        int clmcfg = ParamPref.maxExceptionNum(context_);
        if (cnt > clmcfg) {
            SQLiteDatabase db = db_helper.getWritableDatabase();
            // time is stored as text, so "oldest" means first in string order. The whole row is
            // deleted whatever its ct is. With a limit of 5 and a total of 6, deleting an oldest
            // row with ct 3 leaves 3.
            Cursor cur = db.rawQuery("SELECT * FROM crashtable where tag=11 ORDER BY time ASC", null);
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                int recId = cur.getInt(0);
                String sql = "Delete From crashtable where _id=" + recId;
                db.execSQL(sql);
            }
            if (cur != null)
                cur.close();
        }
	}

	public synchronized boolean storeSubmit(Record e) {
		boolean dbret = false;
		SQLiteDatabase db = null;
		ContentValues cv = null;
		Cursor cur = null;
		try {
			db = db_helper.getWritableDatabase();
			cur = db.rawQuery("SELECT * FROM crashtable where tag=10", null);
			// Column 0 is _id, because DBHelper declares it first and the query selects every
			// column.
			cur.moveToFirst();
			// At or over the limit the first row returned goes, so at most one row is removed per
			// call.
			if (cur.getCount() >= ParamPref.maxCrashAnnalNum(context_)) {
				String sql = "Delete From crashtable where _id="
						+ cur.getInt(0);
				db.execSQL(sql);
			}
			// The insert comes after the removal. With a limit of 3 and three rows already
			// present, one row is dropped and one is added, so the count stays at 3.
			cv = toSaveCV(e);
			if (db.insert("crashtable", null, cv) != -1) {
				dbret = true;
			}
		} catch (Exception ex) {
			CrashExceptionHandler.reportException(ex);
		} finally {
			if (cv != null)
				cv.clear();
			if (db != null)
				db.close();
			if (cur != null)
				cur.close();
		}
		return dbret;
	}

	public synchronized List<Record> getAllExceptions() {
		List<Record> result = new ArrayList<Record>();
		SQLiteDatabase db = null;
		Cursor cur = null;
		try {
			db = db_helper.getWritableDatabase();
			cur = db.rawQuery("SELECT * FROM crashtable where tag=11", null);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				do {
					Record e = readRecord(cur);
					result.add(e);
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (db != null)
				db.close();
			if (cur != null)
				cur.close();
		}
		return result;
	}

	public synchronized List<Record> getAll() {
		List<Record> result = new ArrayList<Record>();
		SQLiteDatabase db = null;
		Cursor cur = null;
		try {
			db = db_helper.getReadableDatabase();
			cur = db.rawQuery("SELECT * FROM crashtable", null);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				do {
					Record e = readRecord(cur);
					result.add(e);
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (db != null)
				db.close();
			if (cur != null)
				cur.close();
		}
		return result;
	}

	/**
	 * Columns are looked up by name, so the column order in DBHelper does not matter here. Each
	 * column read must exist in the table.
	 */
	private Record readRecord(Cursor cur) {
		Record e = new Record();
		e.setRecordId(cur.getInt(cur.getColumnIndex("_id")));
		e.setType(cur.getString(cur.getColumnIndex("type")));
		e.setTime(cur.getString(cur.getColumnIndex("time")));
		e.setTAG(cur.getString(cur.getColumnIndex("tag")));
		e.setDeviceId(cur.getString(cur.getColumnIndex("dei")));
		e.setProcessName(cur.getString(cur.getColumnIndex("pro")));
		e.setMachine(cur.getString(cur.getColumnIndex("mach")));
		e.setOsInfo(cur.getString(cur.getColumnIndex("oti")));
		e.setMessage(cur.getString(cur.getColumnIndex("msg")));
		e.setNetworkType(cur.getString(cur.getColumnIndex("nwt")));
		e.setActivity(cur.getString(cur.getColumnIndex("act")));
		e.setExceptionType(cur.getString(cur.getColumnIndex("et")));
		e.setLog(cur.getString(cur.getColumnIndex("log")));
		e.setCallStack(cur.getString(cur.getColumnIndex("csc")));
		e.setCpuName(cur.getString(cur.getColumnIndex("cpun")));
		e.setUuid(cur.getString(cur.getColumnIndex("uuid")));
		e.setCrashedNum(cur.getInt(cur.getColumnIndex("crashed_num")));
		e.setMaxUploadNum(cur.getInt(cur.getColumnIndex("max_upload_num")));
		e.setCount(cur.getInt(cur.getColumnIndex("ct")));
		return e;
	}

	public synchronized void clearAndReset() {
		try {
			SQLiteDatabase db = db_helper.getReadableDatabase();
			db.execSQL("delete from crashtable;");
			// Resetting the autoincrement counter in sqlite_sequence makes the next inserted row
			// get _id 1 again.
			db.execSQL("update sqlite_sequence set seq=0 where name='crashtable';");
			db.close();
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}
	}

	public synchronized void deleteAllExceptions() {
		SQLiteDatabase db = null;
		try {
			db = db_helper.getReadableDatabase();
			String sql = "DELETE FROM crashtable where tag=11";
			db.execSQL(sql);
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (db != null)
				db.close();
		}
	}

	public synchronized void incrUploadNumOfExceptions() {
		SQLiteDatabase db = null;
		try {
			db = db_helper.getReadableDatabase();
			// Only rows tagged 11 are incremented, but the DELETE below applies to rows of any
			// tag. With a limit of 3, a row at 2 becomes 3 and is removed in the same call.
			String sql = "UPDATE crashtable set max_upload_num=max_upload_num+1 where tag=11";
			db.execSQL(sql);
			// The same ParamPref value also caps the number of tag 10 rows in storeSubmit.
			int maxUploadNum = ParamPref.maxCrashAnnalNum(context_);
			sql = "DELETE FROM crashtable where max_upload_num>=" + maxUploadNum;
			db.execSQL(sql);
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (db != null)
				db.close();
		}
	}

	public synchronized void incrUploadNumOfAll() {
		SQLiteDatabase db = null;
		try {
			db = db_helper.getReadableDatabase();
			String sql = "UPDATE crashtable set max_upload_num=max_upload_num+1";
			db.execSQL(sql);
			int maxUploadNum = ParamPref.maxCrashAnnalNum(context_);
			sql = "DELETE FROM crashtable where max_upload_num>=" + maxUploadNum;
			db.execSQL(sql);
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (db != null)
				db.close();
		}
	}

	private ContentValues toSaveCV(Record e) {
		ContentValues cv = new ContentValues();
		cv.put("type", e.getType());
		cv.put("time", e.getTime());
		cv.put("tag", e.getTAG());
		cv.put("dei", e.getDeviceId());
		cv.put("pro", e.getProcessName());
		cv.put("mach", e.getMachine());
		cv.put("oti", e.getOsInfo());
		cv.put("msg", e.getMessage());
		cv.put("nwt", e.getNetworkType());
		cv.put("act", e.getActivity());
		cv.put("et", e.getExceptionType());
		cv.put("log", e.getLog());
		cv.put("csc", e.getCallStack());
		cv.put("cpun", e.getCpuName());
		cv.put("uuid", e.getUuid());
		cv.put("crashed_num", e.getCrashedNum());
		cv.put("max_upload_num", e.getMaxUploadNum());
		// A new row always starts at ct 1, whatever Record.count holds. Repeats raise it only
		// through the update in storeException.
		cv.put("ct", 1);
		return cv;
	}
}
