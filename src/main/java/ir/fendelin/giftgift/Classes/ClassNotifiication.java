/*
 * Stores pushed notifications in one table of the shared database named by S.DB_Name, at schema
 * version 7. onCreate builds the table with its image column, and onUpgrade adds that column to
 * tables created without it. Callers write a row with insert and can then read its id back with
 * getLastIndex, while getAll and getById map each cursor row through convert. Each query method
 * overwrites the sql field, so it only ever holds the latest statement.
 */
package ir.fendelin.giftgift.Classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class ClassNotifiication extends SQLiteOpenHelper
{
	String sql = "";
	String TABLE_NAME = "tblnotification";

	public ClassNotifiication(Context context)
	{
		// Raising this version number makes SQLiteOpenHelper call onUpgrade on databases created
		// at a lower version.
		super(context, S.DB_Name, null,7);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		String sql = "CREATE TABLE if not exists `"+TABLE_NAME+"` (" +
				"\t`id`\tINTEGER PRIMARY KEY AUTOINCREMENT," +
				"`header` TEXT,"+
				"\t`noti`\tTEXT," +
				"\t`date`\tTEXT," +
				"\t`url`\tTEXT " +
				",`image` text);";
		db.execSQL(sql);
	}

	private void createTable(SQLiteDatabase db)
	{

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Upgrades only add the image column, where the table lacks it; onCreate already creates it
		// for new installs.
		Cursor c = db.rawQuery("select * from " + TABLE_NAME + " limit 0", null);
		// The limit 0 query returns no rows but still reports the table's column names, and
		// getColumnIndex gives -1 for a name that is absent.
		boolean hasImage = c.getColumnIndex("image") != -1;
		c.close();
		if (!hasImage)
			db.execSQL("alter table "+TABLE_NAME+" add column `image` text default null");
	}

	public ArrayList<ObjectNotification> getAll()
	{
		ArrayList<ObjectNotification> ol = new ArrayList<>();
		// AUTOINCREMENT ids only grow, so ordering by id descending lists the newest notification
		// first.
		sql = "select * from " + TABLE_NAME+" order by id desc";
		Cursor c= getReadableDatabase().rawQuery(sql , null);
		if(c.moveToFirst())
		{
			do
			{
				ol.add(convert(c));
			}while (c.moveToNext());
		}
		c.close();
		return ol;
	}
	public ObjectNotification getById(int id)
	{
		// When no row matches, the caller gets this empty object, with id 0 and null strings,
		// rather than null.
		ObjectNotification o = new ObjectNotification();
		sql = "select * from " + TABLE_NAME+" where id = "+id;
		Cursor c= getReadableDatabase().rawQuery(sql , null);
		if(c.moveToFirst())
		{
			do
			{
				 o=convert(c);
			}while (c.moveToNext());
		}
		c.close();
		return o;
	}


	public void insert(ObjectNotification o)
	{
		sql = "insert into "+TABLE_NAME+" (header,noti , date , url ,image) values(?,?,?,?,?)";
		// String.valueOf turns a null field into the text "null", so a notification without an
		// image stores "null" in the image column, not SQL NULL.
		getWritableDatabase().execSQL(sql, new Object[]{String.valueOf(o.header), String.valueOf(o.noti), String.valueOf(o.date), String.valueOf(o.url), String.valueOf(o.image)});
	}
	private ObjectNotification convert(Cursor c)
	{
		ObjectNotification o = new ObjectNotification();
		// Columns are looked up by name, so the order of columns in the table does not matter
		// here.
		o.id =c.getInt(c.getColumnIndex("id"));
		o.header =c.getString(c.getColumnIndex("header"));
		o.date =c.getString(c.getColumnIndex("date"));
		o.noti =c.getString(c.getColumnIndex("noti"));
		o.url =c.getString(c.getColumnIndex("url"));
		o.image=c.getString(c.getColumnIndex("image"));
		return o;
	}

	public int getLastIndex()
	{
		sql = "select max (id) from "+TABLE_NAME;
		Cursor c= getReadableDatabase().rawQuery(sql , null);
		// max() always returns exactly one row, even on an empty table, so the value read from
		// that row replaces this default.
		int lastId = 1;
		if(c.moveToFirst())
			lastId=c.getInt(0);
		c.close();
		return lastId;
	}
	public void deleteAll(){
		// AUTOINCREMENT keeps its counter in sqlite_sequence, so ids inserted after deleteAll
		// continue above the old maximum.
		sql="delete from "+TABLE_NAME;
        getWritableDatabase().execSQL(sql);
	}
}
