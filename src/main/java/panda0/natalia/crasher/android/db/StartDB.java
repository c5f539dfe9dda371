/*
 * Stores queued start-up report payloads in a local SQLite table and turns them back into
 * submission objects. All public methods are synchronized on the instance, and the data methods
 * open a database from the shared helper per call and close it again. Rows are written by store,
 * read by getLastToSubmit or getAllToSubmit, and removed either by remove or by the upload
 * counters, which delete a row once its count reaches a limit read from ParamPref. Failures go to
 * CrashExceptionHandler.reportException instead of being thrown.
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
import panda0.natalia.crasher.android.proto.HttpSubmit;

public class StartDB
{
	/**
	 * Created once by initDB and used by every data method; the database file name and schema
	 * version are fixed at that point.
	 */
	private DBHelper db_helper_=null;
	/**
	 * Kept for building the helper and for reading the upload limits from ParamPref.
	 */
	private Context context_;
	
	public StartDB(Context context)
	{
		context_ = context;	
		initDB();
	}

	synchronized public void initDB()
	{
		// The null check makes repeated calls harmless, so only the first call creates the helper.
		if(db_helper_==null)
			db_helper_ = new DBHelper(context_,"CrashReporter.db",14);
	}

	/**
	 * store
	 * @param obj_str
	 */
	synchronized public boolean store(String obj_str)
	{
		SQLiteDatabase db = null;
		Cursor c = null;
		ContentValues cv = null;
		boolean ret = false;
		try
		{
			db= db_helper_.getWritableDatabase();
			c = db.rawQuery("SELECT * FROM starttable", null);
			c.moveToFirst();

			// Caps the queue: when exactly 50 rows exist, the first row the query returns is
			// deleted by its column-0 id before the insert, so the count goes back to 50.
			if (c.getCount() == 50)
			{
				String query = "Delete From starttable where _id=" + c.getInt(0);
				db.execSQL(query);
			}
			cv = new ContentValues();
			cv.put("post", obj_str);
			// New rows start with an upload count of zero, which the incr methods raise.
			cv.put("max_upload_num", 0);
			db.insert("starttable", null, cv);

			ret = true;
		}
		catch(Exception e)
		{
			ret = false;
			CrashExceptionHandler.reportException(e);
		}
		finally
		{
			if (c != null)
				c.close();

			if (cv != null)
				cv.clear();

			if (db != null)
				db.close();
		}
		return ret;
	}
	
	synchronized public void remove(int doc_id)
	{
		SQLiteDatabase db = null;
		try
		{
			db= db_helper_.getWritableDatabase();
			String query = "Delete From starttable where _id";
			// An id of -1 targets the row with the largest _id; any other value is appended as a
			// literal, so 7 gives "where _id=7".
			if (doc_id == -1)
				query += "=(select max(_id) from starttable)";
			else
				query += "=" + doc_id;

			db.execSQL(query);
		}
		catch(Exception e)
		{
			CrashExceptionHandler.reportException(e);
		}
		finally
		{
			if (db != null)
				db.close();
		}
	}
	
	synchronized public void incrUploadNumOf(int doc_id)
	{
		SQLiteDatabase db = null;
		try
		{
			db = db_helper_.getReadableDatabase();
			// Uses the same -1 rule as remove. After the increment, every row whose count has
			// reached the limit is deleted, not only the targeted one: with a limit of 3, a row
			// going from 2 to 3 is removed.
			String query = "update starttable set max_upload_num=max_upload_num+1 where _id";
			if (doc_id == -1)
				query += "=(select max(_id) from starttable)";
			else
				query += "=" + doc_id;

			db.execSQL(query);
			int max_upload_num = ParamPref.maxCrashAnnalNum(context_);
			query = "Delete From starttable where max_upload_num>=" + max_upload_num;
			db.execSQL(query);
		}
		catch(Exception e)
		{
			CrashExceptionHandler.reportException(e);
		}
		finally
		{
			if (db != null)
				db.close();
		}
	}

	/**
	 * get last start info to submit
	 */
	synchronized public HttpSubmit getLastToSubmit()
	{
		HttpSubmit ret = null;
		SQLiteDatabase db = null;
		Cursor c = null;
		try
		{
			db = db_helper_.getReadableDatabase();
			// Cursor结果集中的游标初始位置位于第一行的前面
			c = db.rawQuery("SELECT * FROM starttable", null);
			// Returns null when the table is empty; otherwise the last row in query order becomes
			// one "register" submission whose post data is column 1 of that row.
			if(c.getCount() > 0)
			{
				c.moveToLast();

				ret = new HttpSubmit();
				ret.setAction("register");
				ret.setPostData(c.getString(1));
			}
		}
		catch (Exception e)
		{
			CrashExceptionHandler.reportException(e);
		}
		finally
		{
			if (c != null)
				c.close();

			if (db != null)
				db.close();
		}

		return ret;
	}
	
	/**
	 * get all start info to submit
	 */
	synchronized public List<HttpSubmit> getAllToSubmit()
	{
		// The list is never null: an empty table gives an empty list, and an exception partway
		// through keeps the entries already added.
		List<HttpSubmit> ret = new ArrayList<HttpSubmit>();
		SQLiteDatabase db = null;
		Cursor c = null;
		try
		{
			db = db_helper_.getReadableDatabase();
			// Cursor结果集中的游标初始位置位于第一行的前面
			c = db.rawQuery("SELECT * FROM starttable", null);
			if(c.getCount() > 0)
			{
				HttpSubmit http = null;
				c.moveToFirst();

				// The do-while is sound because a count above zero means moveToFirst landed on a
				// row.
				do
				{
					http = new HttpSubmit();
					http.setAction("register");
					http.setPostData(c.getString(1));
					ret.add(http);
				} while (c.moveToNext());
				
			}
		}
		catch (Exception e)
		{
			CrashExceptionHandler.reportException(e);
		}
		finally
		{
			if (c != null)
				c.close();

			if (db != null)
				db.close();
		}

		return ret;
	}
	
	synchronized public void clearAndReset()
	{
		try
		{
			SQLiteDatabase db = db_helper_.getReadableDatabase();
			db.execSQL("delete from starttable;");
			// Zeroing the sqlite_sequence entry makes the next AUTOINCREMENT _id start again at 1.
			db.execSQL("update sqlite_sequence set seq=0 where name='starttable';");
			db.close();
		}
		catch (Exception e)
		{
			CrashExceptionHandler.reportException(e);
		}
	}
	
	synchronized public void incrUploadNumOfAllRecords()
	{
		SQLiteDatabase db = null;
		try
		{
			db = db_helper_.getReadableDatabase();
			// Increments every row, then deletes all rows whose count reached the limit; with a
			// limit of 2, rows at 0 move to 1 and stay, while rows at 1 reach 2 and are dropped.
			String query = "update starttable set max_upload_num=max_upload_num+1";

			db.execSQL(query);
			// This limit comes from maxUploadNum, while incrUploadNumOf uses maxCrashAnnalNum.
			int max_upload_num = ParamPref.maxUploadNum(context_);
			query = "delete From starttable where max_upload_num>=" + max_upload_num;
			db.execSQL(query);
		}
		catch(Exception e)
		{
			CrashExceptionHandler.reportException(e);
		}
		finally
		{
			if (db != null)
				db.close();
		}
	}
}
