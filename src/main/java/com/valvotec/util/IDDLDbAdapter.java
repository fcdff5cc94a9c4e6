/*
 * Provides one shared SQLite helper for the app's content database: on first use it copies a
 * prebuilt database from the assets into the app's databases folder, then hands out a single
 * connection for raw SQL. getInstance must run first, because it fills the static path that the
 * existence check, the copy and the removal all read. open, execSQL and rawQuery share one
 * connection field and reopen it lazily. createBasicTables adds any of its eight tables missing
 * from the copied file and seeds the field-definition table once, and removeDataBase wipes the
 * databases folder and rebuilds the singleton from the asset. The helper's own create and upgrade
 * callbacks are empty, so the schema comes only from the asset and createBasicTables.
 */
package com.valvotec.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Singleton subclass of SQLiteOpenHelper; the private constructor forces callers through
 * getInstance, which sets up the path and the asset copy before returning the object.
 */
public class IDDLDbAdapter extends SQLiteOpenHelper {
	
	/**
	 * Folder holding the database file, with a trailing slash; it stays empty until getInstance or
	 * removeDataBase sets it, so checkDataBase and copyDataBase depend on one of those running
	 * first.
	 */
	private static String DB_PATH = "";
	/**
	 * Used as the asset file name copied from, the file name inside DB_PATH and the name given to
	 * the helper, so all three must stay equal for the copied file to be the one the helper opens.
	 */
	private static String DB_NAME = "MWContent";

	/**
	 * Kept for reaching the assets and the files folder after construction, including when
	 * removeDataBase builds a replacement instance.
	 */
	private final Context context;
	/**
	 * The single shared helper; removeDataBase replaces it, so references taken before that still
	 * point to the previous object.
	 */
	private static IDDLDbAdapter mInstance = null;
	/**
	 * Connection shared by open, close, execSQL, rawQuery and createBasicTables; each of them gets
	 * a new one through getWritableDatabase when this is null or closed.
	 */
	private SQLiteDatabase db;

	/**
	 * Passed to the helper; because onUpgrade is empty, raising this changes nothing in the schema
	 * by itself.
	 */
	private static final int DATABASE_VERSION = 1;

	/*
		Get the db instance
	*/
	public static IDDLDbAdapter getInstance(Context context){
		// The path, helper and asset copy are set up only on the first call; later calls return
		// the same object and ignore the context they pass.
		if (mInstance == null) {
			// Must be set before the constructor and createDataBase, which read it; the parent of
			// the files folder is the app's data folder, so the path ends in databases/.
			DB_PATH = context.getFilesDir().getParent() + "/databases/";
            mInstance = new IDDLDbAdapter(context);
            // A failed copy is only printed, so the instance is returned even when the database
            // file is missing or empty.
            try {
				mInstance.createDataBase();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
		return mInstance;
	}
	
	/**
	 * Private so instances come only from getInstance and removeDataBase.
	 */
	private IDDLDbAdapter(Context context) {
        // A null cursor factory makes the helper use the default cursors.
        super(context, DB_NAME, null, DATABASE_VERSION);
		this.context = context;
    }

	/*DB Connections*/
	
	/*
		Remove the current database from internal storage
	*/
	boolean removeDataBase(){
		// Starts false, so a missing folder or a folder with no files returns false without any
		// rebuild.
		boolean res = false;
		try {
			// DB_PATH names the whole databases folder, so every file in it is removed, not only
			// DB_NAME.
			File f = new File(DB_PATH);
			if (f.exists()){
				// Closes this helper's connections before deleting the files under them.
				close();
				//remove the files inside.
				File[] children = f.listFiles();
				if (children != null) {
					for (File child : children) {
						// Overwritten on each pass, res keeps only the outcome of the last child's
						// delete, and that alone decides whether the folder delete and rebuild
						// below run.
						res = child.delete();
					}
				}
				if (res) {
					// From here res holds the folder delete's result, which is what the caller
					// receives, while the rebuild below runs whatever that result is.
					res = f.delete();
					DB_PATH = context.getFilesDir().getParent() + "/databases/";
					// Replaces the singleton with a fresh helper and recopies the asset, so later
					// getInstance calls get the new object while this one keeps its closed
					// connection.
					mInstance = new IDDLDbAdapter(context);
					try {
						mInstance.createDataBase();
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		}catch (Exception e){
			// Any exception from the file calls, such as a SecurityException from delete, is
			// printed and the current res is returned.
			e.printStackTrace();
		}
		return res;
	}

	/*
		Create the db file if it doesnt exist!
	*/
	public void createDataBase() throws IOException {
		// When a file that opens is already there nothing happens, so an existing database is
		// never overwritten by the asset.
		boolean dbExist = checkDataBase();
		// Only when the file is missing does the helper first create an empty database and its
		// folder, after which the asset is copied over it.
		if (!dbExist) {
			// By calling this method an empty database will be created into
			// the default system path
			this.getReadableDatabase();
			// Release the helper's connection before the file is replaced by the asset copy.
			this.close();

			// A copy failure is only printed; if the asset cannot be opened, the empty database
			// made above stays in place.
			try {
				copyDataBase();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
		Checks if the database exists in internal memory
	*/
	private boolean checkDataBase() {
		// Stays null unless the file exists and opens, which makes null the signal for a missing
		// database.
		SQLiteDatabase checkDB = null;
		try {
			String myPath = DB_PATH + DB_NAME;
			File f=new File(myPath);
			// Testing the file first keeps openDatabase, which is called without the create flag,
			// from failing on a path that isn't there.
			if (f.exists())
				checkDB = SQLiteDatabase.openDatabase(myPath, null,SQLiteDatabase.NO_LOCALIZED_COLLATORS);

		} catch (SQLiteException e) {
			// An open error is printed and counted as no database, which makes createDataBase copy
			// the asset over the file.
			e.printStackTrace();

		}
		// The probe connection is closed at once; only the fact that it opened is returned.
		if (checkDB != null)
			checkDB.close();
		return checkDB != null ? true : false;
	}

	/*
		Copies the database from the assets folder to the internal memory for use.
	*/
	private void copyDataBase() throws IOException {

		// Open your local db as the input stream
		InputStream myInput = context.getAssets().open(DB_NAME);
		// Path to the just created empty db
		String outFileName = DB_PATH + DB_NAME;
		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);
		// transfer bytes from theAssets to the empty database
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at the end of the stream, which ends the loop; a 2500-byte asset is
		// written in chunks of 1024, 1024 and 452 bytes.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		// Close the streams
		myOutput.flush();
		// The output is flushed and closed before the input, and the database file is complete
		// only after this point.
		myOutput.close();
		myInput.close();
	}

	/*
		Open the database for reading and writing
	*/
	public synchronized IDDLDbAdapter open() throws SQLException {
		// Reuses an open connection and replaces only a null or closed one, so repeated open calls
		// don't stack connections.
		if(db==null||!db.isOpen())
			db = getWritableDatabase();
		// Returns this so calls can be chained, as in open().rawQuery(...).
		return this;
	}

	/*
		Close the database
	*/
	@Override
	public synchronized void close() {
		// Closes the shared connection, then lets super.close close the helper's cached database,
		// so the next open starts a fresh connection.
		if(db!=null&&db.isOpen())
			db.close();
		super.close();
	}
	
	/*
		Executes the query passed in
	*/
	public synchronized void execSQL(String sql)throws SQLException{
		// Opens lazily, so callers need not call open first; execSQL runs one statement that
		// returns no rows.
		if(db==null||!db.isOpen())
			open();
		db.execSQL(sql);
	}
	
	/*
		Executes the query passed in
	*/
	public synchronized Cursor rawQuery(String sql, String[] selectionArgs) throws SQLException{
		// Same lazy open; the returned cursor belongs to the caller, who must close it, and
		// selectionArgs fill the ? placeholders in order.
		if(db==null||!db.isOpen())
			open();
		return db.rawQuery(sql, selectionArgs);
	}
	
	/*
		Checks the existence of the basic tables within the database and creates it if doesn't exist.
	*/
	public void createBasicTables(){
		// Opens directly with getWritableDatabase instead of open, using the same null-or-closed
		// test.
		if(db==null||!db.isOpen())
			db = getWritableDatabase();

		// Each block looks up one name in sqlite_master, and a count of 0 means no table, index or
		// view has that name; only then is the table created, so this can run on every start
		// without duplicating tables, while an existing table is left as it is.
		Cursor tableCheck = db.rawQuery("select name from sqlite_master where name='IDDLDriverInformation'", null);
		if(tableCheck.getCount() == 0){
				// In this statement SQLite reads the single-quoted names as column names, and
				// Co-Driver needs brackets because of its hyphen. The columns use underscores
				// where the matching DefaultFields rows use spaces, as in Phone_Number against
				// Phone Number.
				db.execSQL("CREATE TABLE 'IDDLDriverInformation' "
						+ "(uuid TEXT PRIMARY KEY NOT NULL, "
						+ "rev TEXT, "
						+ "created TEXT NOT NULL, "
						+ "modified TEXT NOT NULL, "
						+ "deleted INTEGER NOT NULL DEFAULT 0, "
						+ "owner TEXT NOT NULL, "
						+ "source TEXT NOT NULL, "
						+ "latitude NUMERIC NOT NULL DEFAULT 0, "
						+ "longitude NUMERIC NOT NULL DEFAULT 0, "
						+ "locationName TEXT, "
						+ "links TEXT, "
						+ "attachments TEXT, "
						+ "MWViewAccess TEXT, "
						+ "MWEditAccess TEXT , "
						+ "'synced' TEXT, "
						+ "'Name' TEXT, "
						+ "'Phone_Number' TEXT, "
						+ "'Driver_Address' TEXT, "
						+ "'Email' TEXT, "
						+ "'DriverID' TEXT, "
						+ "[Co-Driver] TEXT, "
						+ "'Carrier' TEXT, "
						+ "'Carrier_ID' TEXT, "
						+ "'Main_Office_Address' TEXT, "
						+ "'Time_Zone' TEXT, "
						+ "'Home_Terminal' TEXT, "
						+ "'Drivers_License' TEXT, "
						+ "'Country' TEXT, "
						+ "'Postal_Code' TEXT, "
						+ "'Default_Ruleset' TEXT, "
						+ "'State' TEXT, "
						+ "'Carrier_Registration_ID' TEXT, "
						+ "'Group' TEXT, "
						+ "'Division' TEXT, "
						+ "'Driver_License_State' TEXT)");
		}
		// Each cursor is closed before the variable is reused for the next check.
		tableCheck.close();

		tableCheck = db.rawQuery("select name from sqlite_master where name='attachmentQueue'", null);
		if(tableCheck.getCount() == 0){
			// The composite key lets one uuid have several entries as long as each name differs.
			db.execSQL("CREATE TABLE attachmentQueue (uuid TEXT NOT NULL, name TEXT NOT NULL, contentType TEXT NOT NULL, length INTEGER NOT NULL, PRIMARY KEY (uuid, name))");
		}
		tableCheck.close();

		tableCheck = db.rawQuery("select name from sqlite_master where name='attribute_metadata'", null);
		if(tableCheck.getCount() == 0){
			// Keyed by uuid plus attributeName, with position set to 1 when an insert gives none.
			db.execSQL("CREATE TABLE attribute_metadata (uuid TEXT NOT NULL, attributeName TEXT NOT NULL, position INTEGER NOT NULL DEFAULT 1, type TEXT NOT NULL, extendedType TEXT, PRIMARY KEY (uuid, attributeName))");
		}
		tableCheck.close();

		tableCheck = db.rawQuery("select name from sqlite_master where name='content_index'", null);
		if(tableCheck.getCount() == 0){
			db.execSQL("CREATE TABLE content_index (uuid TEXT PRIMARY KEY, content_class TEXT)");
		}
		tableCheck.close();

		tableCheck = db.rawQuery("select name from sqlite_master where name='link'", null);
		if(tableCheck.getCount() == 0){
			// The key spans all three columns, so the same two uuids can be linked several times
			// under different names.
			db.execSQL("CREATE TABLE link (source_uuid TEXT NOT NULL, destination_uuid TEXT NOT NULL, name TEXT NOT NULL, PRIMARY KEY (source_uuid, destination_uuid, name))");
		}
		tableCheck.close();

		tableCheck = db.rawQuery("select name from sqlite_master where name='Telemetry'", null);
		if(tableCheck.getCount() == 0){
			// This CREATE and the one in the catch below define the same columns and differ only
			// in spacing, so any column change must be made in both.
			db.execSQL("CREATE TABLE 'Telemetry' "
					+ "(uuid TEXT PRIMARY KEY NOT NULL, "
					+ "rev TEXT, "
					+ "created TEXT NOT NULL, "
					+ "modified TEXT NOT NULL, "
					+ "deleted INTEGER NOT NULL DEFAULT 0, "
					+ "owner TEXT NOT NULL, "
					+ "source TEXT NOT NULL, "
					+ "latitude NUMERIC NOT NULL DEFAULT 0, "
					+ "longitude NUMERIC NOT NULL DEFAULT 0, "
					+ "locationName TEXT, "
					+ "links TEXT, "
					+ "attachments TEXT, "
					+ "MWViewAccess TEXT, "
					+ "MWEditAccess TEXT, "
					+ "synced Text, "
					+ "Date DATE,  "
					+ "Type TEXT, "
					+ "Location TEXT, "
					+ "Vehicle_VIN TEXT, "
					+ "Speed REAL, "
					+ "Odometer TEXT, "
					+ "Total_Engine_Hours TEXT, "
					+ "Engine_Hours TEXT, "
					+ "PTO INTEGER, "
					+ "Fuel_Level REAL, "
					+ "Total_Fuel_Used REAL,  " 
					+ "Total_Idle_Hours TEXT, "
					+ "Total_Idle_Fuel_Used TEXT, "
					+ "Seatbelt INTEGER, "
					+ "Remarks TEXT "
					+ ")");
		} else{
			
			// When the table exists, selecting uuid tests its layout: a table without that column
			// makes the query throw, and the catch drops it and rebuilds it empty, losing every
			// stored telemetry row.
			try {
				Cursor check = db.rawQuery("SELECT uuid from Telemetry", null);
				check.close();
			} catch (Exception e) {
			   db.execSQL("DROP TABLE Telemetry");
			   db.execSQL("CREATE TABLE 'Telemetry' "
						+ "(uuid TEXT PRIMARY KEY NOT NULL, "
						+ "rev TEXT, "
						+ "created TEXT NOT NULL, "
						+ "modified TEXT NOT NULL, "
						+ "deleted INTEGER NOT NULL DEFAULT 0, "
						+ "owner TEXT NOT NULL, "
						+ "source TEXT NOT NULL, "
						+ "latitude NUMERIC NOT NULL DEFAULT 0, "
						+ "longitude NUMERIC NOT NULL DEFAULT 0, "
						+ "locationName TEXT, "
						+ "links TEXT, "
						+ "attachments TEXT, "
						+ "MWViewAccess TEXT, "
						+ "MWEditAccess TEXT, "
						+ "synced Text, "
						+ "Date DATE, "
						+ "Type TEXT, "
						+ "Location TEXT, "
						+ "Vehicle_VIN TEXT, "
						+ "Speed REAL, "
						+ "Odometer TEXT, "
						+ "Total_Engine_Hours TEXT, "
						+ "Engine_Hours TEXT, "
						+ "PTO INTEGER, "
						+ "Fuel_Level REAL, "
						+ "Total_Fuel_Used REAL, "
						+ "Total_Idle_Hours TEXT, "
						+ "Total_Idle_Fuel_Used TEXT,  "
						+ "Seatbelt INTEGER,  "
						+ "Remarks TEXT "
						+ ")");
			   }
		}
		// Closes the sqlite_master cursor from the Telemetry check.
		tableCheck.close();

		tableCheck = db.rawQuery("select name from sqlite_master where name='DefaultFields'", null);
		if(tableCheck.getCount() == 0){
			// Rows are seeded only in the branch that creates the table, so entries added to this
			// list later never reach a database whose DefaultFields already exists.
			db.execSQL("CREATE TABLE DefaultFields (ID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , Activities TEXT NOT NULL , name TEXT, type TEXT, extendedtype TEXT, val VARCHAR, Removable INTEGER DEFAULT 1, IsDefault INTEGER DEFAULT 1, isSticky INTEGER DEFAULT 1);");

			// Values follow the column list: Activities, name, type, extendedtype, val, Removable,
			// IsDefault, isSticky; this row is fixed (Removable 0), default and sticky, with val
			// 'activity'. Each insert commits on its own, so a failure partway keeps the earlier
			// rows, and because the table then exists, later runs won't add the rest.
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('DriverLog','Type_Driver_Log','STRING','Text','activity',0,1,1) ;  ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('DriverLog','Odometer','NUMBER','Number','',0,1,0); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('DriverLog','Start','DATE','Date and time','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('DriverLog','Location','ARRAY','Location','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('DriverLog','Remark','STRING','Memo','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('DriverLog','Time Code','STRING','Text','',0,1,1) ; ");
		
	        // Seven Vehicle rows, all fixed, default and sticky.
	        db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Vehicle','Type','STRING','Text','',0,1,1); ");
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Vehicle','Name','STRING','Text','',0,1,1) ; ");
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Vehicle','License Plates','STRING','Text','',0,1,1); ");
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Vehicle','VIN','STRING','Text','',0,1,1); ");
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Vehicle','Description','STRING','Text','',0,1,1); ");
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Vehicle','Jurisdiction','STRING','Text','',0,1,1); ");
		    // val has TEXT affinity from its VARCHAR type, so the bare number 1 is stored as the
		    // text '1'.
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Vehicle','Status','NUMBER','Boolean',1,0,1,1); ");
		
		
			// Fourteen Load rows; the first three are fixed and sticky, Completed through Receiver
			// have Removable 1 and isSticky 0, and the last three are fixed and sticky again.
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Load','Description','STRING','Text','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Load','PickUp','DATE','Date and time','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Load','Delivery','DATE','Date and time','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Load','Completed','NUMBER','Boolean',0,1,1,0); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Load','Project','STRING','Text','',1,1,0); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Load','Actual PickUp','DATE','Date and time','',1,1,0); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Load','PickUp Location','ARRAY','Location','',1,1,0); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Load','Actual Delivery','DATE','Date and time','',1,1,0); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Load','Delivery Location','ARRAY','Location','',1,1,0); ");
			// The val here is a two-element array string of unit then amount; Fuel and Cost below
			// use the same form.
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Load','Distance','ARRAY','Distance','[\"Mi\",0.00]',1,1,0); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Load','Receiver','STRING','Text','',1,1,0); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Load','Shipper','STRING','Text','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Load','Commodities','STRING','Memo','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Load','Documents','STRING','Text','',0,1,1); ");
		
		
			// Nine Expense rows; Description defaults to 'Fuel', and Location, Fuel Type and Fuel
			// are fixed but not sticky.
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Expense','Date','DATE','Date and time','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Expense','Description','STRING','Text','Fuel',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Expense','Location','ARRAY','Location','',0,1,0); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Expense','Fuel Type','STRING','Text','',0,1,0); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Expense','Fuel','ARRAY','Quantity','[\"Gal\",0.00]',0,1,0); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Expense','Tax Paid','NUMBER','Boolean', 'No',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Expense','Pay Type','STRING','Text','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Expense','Cost','ARRAY','Money','[\"USD\",0.00]',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Expense','Category','STRING','Text','',0,1,1); ");
		
		    // Six Activity rows; only Project is removable and not sticky.
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Activity','Description','STRING','Text','',0,1,1); ");
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Activity','Start','DATE','Date and time','',0,1,1); ");
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Activity','End','DATE','Date and time','',0,1,1); ");
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Activity','Type','STRING','Text','',0,1,1); ");
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Activity','Completed','NUMBER','Boolean',0,0,1,1); ");
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Activity','Project','STRING','Text','',1,1,0); ");
		
			// Six Contact rows; First Name is fixed and sticky, and the other five are removable
			// and not sticky.
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Contact','First Name','STRING','Text','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Contact','Last Name','STRING','Text','',1,1,0) ; ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Contact','Email','STRING','Email','',1,1,0); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Contact','Phone','STRING','Telephone','',1,1,0); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Contact','Address','STRING','Text','',1,1,0); ");
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Contact','Company','STRING','Text','',1,1,0); ");
		
			// Ten IDDLInspection rows; Type defaults to 'Pre-trip' and Result to '1', and only
			// Location is removable.
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLInspection','Type','STRING','Text','Pre-trip',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLInspection','Date','DATE','Date and time','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLInspection','Location','ARRAY','Location','',1,1,0); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLInspection','Shipper','STRING','Text','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLInspection','Commodities','STRING','Memo','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLInspection','Documents','STRING','Text','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLInspection','Start odometer','NUMBER','Number','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLInspection','Observation','STRING','Memo','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLInspection','Time Code','STRING','Text','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLInspection','Result','NUMBER','Boolean','1',0,1,0); ");
		
		
		    // Four IDDLInspectionFailure rows; Name and Remark are fixed and sticky, and the other
		    // two are removable.
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLInspectionFailure','Name','STRING','Text','',0,1,1); ");
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLInspectionFailure','Remark','STRING','Memo','',0,1,1); ");
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLInspectionFailure','Equipment Name','STRING','Text','',1,1,0); ");
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLInspectionFailure','Vehicle ID','STRING','Text','',1,1,0); ");
		
		
			// Twenty IDDLDriverInformation rows, matching the table's twenty named columns with
			// spaces for underscores; DriverID, Carrier ID and Country are the only removable,
			// non-sticky ones.
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLDriverInformation','Name','STRING','Text','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLDriverInformation','Phone Number','STRING','Telephone','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLDriverInformation','Driver Address','STRING','Text','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLDriverInformation','Email','STRING','Text','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLDriverInformation','DriverID','STRING','Text','',1,1,0); ");
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLDriverInformation','Co-Driver','STRING','Text','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLDriverInformation','Carrier','STRING','Text','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLDriverInformation','Carrier ID','STRING','Text','',1,1,0); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLDriverInformation','Main Office Address','STRING','Text','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLDriverInformation','Time Zone','STRING','Text','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLDriverInformation','Home Terminal','STRING','Text','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLDriverInformation','Drivers License','STRING','Text','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLDriverInformation','Country','STRING','Text','',1,1,0); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLDriverInformation','Postal Code','STRING','Text','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLDriverInformation','Default Ruleset','STRING','Text','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLDriverInformation','State','STRING','Text','',0,1,1); ");
			db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLDriverInformation','Carrier Registration ID','STRING','Text','',0,1,1); ");
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('IDDLDriverInformation','Division','STRING','Text','',0,1,1); ");
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky ) VALUES('IDDLDriverInformation','Group','STRING','Text','',0,1,1); ");
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky ) VALUES('IDDLDriverInformation','Driver License State','STRING','Text','',0,1,1); ");

		    // Seven IFTA rows, all fixed, default and sticky; IFTA Type defaults to 'PTO Start'.
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky ) VALUES('IFTA','Start','DATE','Date and time','',0,1,1); ");
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky ) VALUES('IFTA','IFTA Type','STRING','Text','PTO Start',0,1,1); ");
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky ) VALUES('IFTA','Location','ARRAY','Location','',0,1,1); ");
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky ) VALUES('IFTA','Odometer','NUMBER','Number','',0,1,1); ");
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky ) VALUES('IFTA','Equipment Number','STRING','Text','',0,1,1); ");
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky ) VALUES('IFTA','State/Prov','STRING','Text','',0,1,1); ");
		    db.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky ) VALUES('IFTA','Highway','STRING','Text','',0,1,1); ");

		}
		// Closes the DefaultFields check cursor.
		tableCheck.close();
		
		// SQL keywords are case-insensitive, so this upper-case lookup works like the other
		// checks.
		tableCheck = db.rawQuery("SELECT name FROM sqlite_master WHERE name = 'OfflineVehicleSharing'", null);
		if(tableCheck.getCount() == 0){
			  db.execSQL("CREATE TABLE OfflineVehicleSharing (content_id TEXT NOT NULL, Assignment TEXT NOT NULL, created TEXT NOT NULL, admin_uuid TEXT NOT NULL, isNew_Equipment TEXT NOT NULL)");
		}
		tableCheck.close();
	}

	/**
	 * Empty: a newly created file gets no schema here, because the tables come from the asset copy
	 * and createBasicTables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {}

	/**
	 * Empty: a version change runs no migration, and the Telemetry rebuild in createBasicTables is
	 * the only layout repair.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
