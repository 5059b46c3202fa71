/*
 * Keeps the user's purchase records in a separate SQLite database, db_purchased, at version 12.
 * Purchases arrive as ObjectPurchased, as the server's GsonPurchase reply or as
 * GsonPurchaseHistory, and each insert flattens them into one row of text columns. Rows are unique
 * by purchaseCode, and every insert uses insert or replace, so writing a code that already exists
 * swaps out the old row. The deleteFirst overloads empty the table and then write a single record.
 * All reads go through convertCtoO.
 */
package ir.fendelin.giftgift.Classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class ClassPurchased extends SQLiteOpenHelper
{
	String sql;
	String TABLE_NAME = "tblpurchase";
	Context c;
	public ClassPurchased(Context context)
	{
		super(context,"db_purchased", null,12);
		c=context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		createTable(db);
	}

	private void createTable(SQLiteDatabase db)
	{

		String sql = "CREATE TABLE if not exists `"+TABLE_NAME+"` (" +
				"\t`id`\tINTEGER PRIMARY KEY AUTOINCREMENT," +
				"\t`item`\tTEXT," +
				"\t`price`\tTEXT," +
				"\t`date`\tTEXT," +
				"\t`redeem`\tTEXT " +
				", `paymentGate` text" +
				", `paymentRef` text" +
				", `purchaseCode` text " +
				", `text` text " +
				",isWallet tinyint(1) default 0, unique(purchaseCode))";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any version change drops the table and rebuilds it empty, so stored purchases do not
		// survive an upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		createTable(db);
	}

	public ArrayList<ObjectPurchased> getAll()
	{
		ArrayList<ObjectPurchased> ol = new ArrayList<>();
		// date is a TEXT column, so rows sort by string comparison, which is chronological only
		// when the stored date format sorts that way.
		sql = "select * from " + TABLE_NAME+" order by date desc";
		Cursor c= getReadableDatabase().rawQuery(sql , null);
		if(c.moveToFirst())
		{
			do
			{
				ObjectPurchased o=convertCtoO(c);
				ol.add(o);
			}while (c.moveToNext());
		}
		c.close();
		return ol;
	}
	public ObjectPurchased getById(int id)
	{
		// Returned unchanged when no row has this id, so callers get an empty object, never null.
		ObjectPurchased o = new ObjectPurchased();
		sql = "select * from " + TABLE_NAME+" where id ="+id;
		Cursor c= getReadableDatabase().rawQuery(sql , null);
		if(c.moveToFirst())
		{
			o=convertCtoO(c);
		}
		c.close();
		return o;
	}
	public void insert(ObjectPurchased o)
	{
		sql = "insert or replace into "+TABLE_NAME+" (item , price , date , redeem,paymentGate,paymentRef,purchaseCode , text,iswallet) values (?,?,?,?,?,?,?,?,?)";
		// A null price is stored as "0", while other null fields become the text "null". isWallet
		// is written as "1" or "0", and because the column's declared type contains INT, SQLite
		// stores it as an integer, which convertCtoO then compares with 1.
		getWritableDatabase().execSQL(sql, new Object[]{String.valueOf(o.item), o.price==null ?"0":o.price , String.valueOf(o.date) , String.valueOf(o.redeem),String.valueOf(o.paymentGate),String.valueOf(o.paymentRef),String.valueOf(o.purchaseCode),String.valueOf(o.text) , String.valueOf(o.isWallet ? 1:0)});
	}

	/**
	 * The wallet flag comes from the parameter; o.isWallet is ignored.
	 */
	public void insert(ObjectPurchased o,boolean isWallet)
	{
		sql = "insert or replace into "+TABLE_NAME+" (item , price , date , redeem,paymentGate,paymentRef,purchaseCode , text,iswallet) values (?,?,?,?,?,?,?,?,?)";
		getWritableDatabase().execSQL(sql, new Object[]{String.valueOf(o.item), o.price==null ?"0":o.price , String.valueOf(o.date) , String.valueOf(o.redeem),String.valueOf(o.paymentGate),String.valueOf(o.paymentRef),String.valueOf(o.purchaseCode),String.valueOf(o.text) , String.valueOf(isWallet ? 1:0)});
	}
	public void insert(GsonPurchaseHistory o)
	{
		// isWallet is not written here, so rows from purchase history take the column default 0.
		sql = "insert or replace into "+TABLE_NAME
				+ "(date ,paymentGate ,paymentRef, purchaseCode,item ,price,redeem,text) " +
				"values (?,?,?,?,?,?,?,?)";

		// The integer totalprice becomes price text, for example 25000 becomes "25000". egoods
		// fills redeem and virtuals fills text.
		getWritableDatabase().execSQL(sql, new Object[]{String.valueOf(o.datetime), String.valueOf(o.paymentgateway),String.valueOf(o.paymentref),String.valueOf(o.purchasecode),String.valueOf(o.title),String.valueOf(o.totalprice),String.valueOf(o.egoods),String.valueOf(o.virtuals)});
	}
	public void insertAll(ArrayList<ObjectPurchased> ol){
		for (ObjectPurchased o:ol)
		{
			sql = "insert or replace into "+TABLE_NAME+" (item , price , date , redeem,paymentGate,paymentRef,purchaseCode , text,iswallet) values (?,?,?,?,?,?,?,?,?)";
			// Unlike insert, a null price here is stored as the text "null" rather than "0".
			getWritableDatabase().execSQL(sql, new Object[]{String.valueOf(o.item), String.valueOf(o.price) , String.valueOf(o.date) , String.valueOf(o.redeem),String.valueOf(o.paymentGate),String.valueOf(o.paymentRef),String.valueOf(o.purchaseCode),String.valueOf(o.text), String.valueOf(o.isWallet ? 1:0)});
		}

	}
	private ObjectPurchased convertCtoO(Cursor c)
	{
		ObjectPurchased o= new ObjectPurchased();
		// Column 0 is id, because id is the first column declared in createTable.
		o.id=c.getInt(0);
		o.item=c.getString(c.getColumnIndex("item"));
		o.redeem=c.getString(c.getColumnIndex("redeem"));
		o.date=c.getString(c.getColumnIndex("date"));
		o.price=c.getString(c.getColumnIndex("price"));
		o.paymentGate=c.getString(c.getColumnIndex("paymentGate"));
		o.paymentRef=c.getString(c.getColumnIndex("paymentRef"));
		o.purchaseCode=c.getString(c.getColumnIndex("purchaseCode"));
		o.text=c.getString(c.getColumnIndex("text"));

		try
		{
			// If the cursor has no isWallet column, getColumnIndex returns -1 and getInt throws.
			// The catch then leaves isWallet at false.
			o.isWallet=c.getInt(c.getColumnIndex("isWallet"))==1;
		}catch(Exception e){e.printStackTrace();}

		return o;
	}

    /**
     * Returns true only when the table holds no rows at all.
     */
    public boolean isFirst()
    {
        sql = "select * from " + TABLE_NAME;
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        if (c.moveToFirst()) {
			c.close();
			return false;
        }
		c.close();
        return true;
    }
	public void deleteFirst(GsonPurchase o,boolean isWallet)
	{
		sql="delete from "+TABLE_NAME;
		getWritableDatabase().execSQL(sql);
		// Resolves to insert(GsonPurchase, boolean), which flattens the reply before writing it.
		insert(o,isWallet);
	}
	public void deleteFirst(GsonPurchaseHistory o)
	{
		sql="delete from "+TABLE_NAME;
		getWritableDatabase().execSQL(sql);

		insert(o);
	}
	public void deleteFirst(ObjectPurchased o,boolean isWallet)
	{
		sql="delete from "+TABLE_NAME;
		getWritableDatabase().execSQL(sql);
		insert(o,isWallet);
	}

	public void deleteAll()
	{
		sql="delete from "+TABLE_NAME;
		getWritableDatabase().execSQL(sql);
	}

	/**
	 * Only the first non-empty list is used, checked in this order: egoods, then virtuals, then
	 * customcart. item is the title of that list's first entry. If all three lists are null or
	 * empty, item, redeem and text stay empty strings.
	 */
	public void insert(GsonPurchase obj,boolean isWallet)
	{
		GsonPurchase.Result o = obj.result;
		String price=o.totalprice;
		String item ="";
		String redeem = "";
		String text ="";

		if (o.egoods != null && o.egoods.size() > 0) {
			item = obj.result.egoods.get(0).title;

			for (int i = 0; i < o.egoods.size(); i++) {
				// Each egood must have at least one data entry, since only data.get(0) is read.
				// For two egoods with values A1 and B2, redeem becomes "A1\nB2\n".
				redeem += o.egoods.get(i).data.get(0).value+"\n";

			}

		}
		else if (o.virtuals != null && o.virtuals.size() > 0) {


			item=o.virtuals.get(0).title;



			for (int i = 0; i < o.virtuals.size(); i++) {
				// Every virtual's text is added on its own line, for example "x\ny\n" for two
				// entries.
				text += o.virtuals.get(i).text+"\n";
			}
		}
		else if (o.customcart != null && o.customcart.size() > 0) {
			item = o.customcart.get(0).title;



			for (int i = 0; i < o.customcart.size(); i++) {
				text += o.customcart.get(i).note + "\n";
			}
		}
		sql = "insert or replace into "+TABLE_NAME+" (item , price , date , redeem,paymentGate,paymentRef,purchaseCode , text,iswallet) values (?,?,?,?,?,?,?,?,?)";
		// The date comes from the outer reply's datetime, not from result. redeem and text are
		// bound as they are, because they are never null here.
		getWritableDatabase().execSQL(sql, new Object[]{String.valueOf(item),price==null ?"0":price , String.valueOf(obj.datetime) , redeem,String.valueOf(o.paymentgateway),String.valueOf(o.paymentref),String.valueOf(o.purchasecode),text, String.valueOf(isWallet ? 1:0)});

	}
	/**
	 * Picks the list and builds item, redeem and text in the same way as insert(GsonPurchase,
	 * boolean), but writes nothing. Unlike insert, it keeps a null price and null payment fields
	 * as null, and it always sets isWallet to false.
	 */
	public ObjectPurchased convertGSONToObjPurchased(GsonPurchase obj)
	{
		ObjectPurchased purchased = new ObjectPurchased();
		GsonPurchase.Result o = obj.result;
		String price = o.totalprice;
		String item = "";
		String redeem = "";
		String text = "";
		if (o.egoods != null && o.egoods.size() > 0)
		{
			item = obj.result.egoods.get(0).title;

			for (int i = 0; i < o.egoods.size(); i++) {
				redeem += o.egoods.get(i).data.get(0).value + "\n";
			}
		}
		else if (o.virtuals != null && o.virtuals.size()>0)
		{
			item = o.virtuals.get(0).title;
			for (int i=0;i<o.virtuals.size();i++)
			{
				text+=o.virtuals.get(i).text+"\n";
			}
		}
		else if (o.customcart != null && o.customcart.size()>0)
		{
			item = o.customcart.get(0).title;
			for (int i=0;i<o.customcart.size();i++)
			{
				text+=o.customcart.get(i).note+"\n";
			}
		}

		purchased.item=item;
        purchased.price=price;
        purchased.date = obj.datetime;
        purchased.redeem = redeem;
        purchased.paymentGate = o.paymentgateway;
        purchased.paymentRef = o.paymentref;
        purchased.purchaseCode = o.purchasecode;
        purchased.text=text;
		purchased.isWallet = false;
		return purchased;
	}

}
