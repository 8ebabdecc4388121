/*
 * Wraps one SQLite database with four tables: worlds, levels linked to a world by its name,
 * pantallas linked to a level by the level's name in idLevel, and purchased product ids. Callers
 * construct the adapter with a Context, call open before any other method and close when done;
 * every insert, update and query goes through the mDb handle that open fetches. createPantalla
 * inserts or updates depending on the mode set by chooseCreateOrUpdate, which starts as insert.
 * Query methods hand back cursors the caller must close, as ChooseWorld does.
 */
package spot.allezo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbAdapter {

	private static final String TAG = "spot.DbAdapter";
	
    /**
     * Column names, shared with callers that read cursors by name. KEY_ROWID is also the text
     * primary key of the purchased table.
     */
    public static final String KEY_ROWID = "_id";
    public static final String KEY_WORLD = "world";
    public static final String KEY_LEVEL = "idLevel";
    public static final String KEY_NAME = "name";
    public static final String KEY_SCORE = "score";
    public static final String KEY_IMAGE = "imagen";
    public static final String KEY_ERRORS = "errors";
    public static final String KEY_SUCCESS = "success";
    public static final String KEY_UNLOCK = "unlock";
    public static final String KEY_ADS = "ads";

    /**
     * Modes for createPantalla. Any value other than CHOOSE_CREATE or CHOOSE_UPDATE makes it
     * return -1 without touching the database.
     */
    public static final int CHOOSE_NONE = -1;
    public static final int CHOOSE_CREATE = 0;
    public static final int CHOOSE_UPDATE = 1;
    
    private static String DATABASE_NAME = "spotDatabase";
    
    private static final String DATABASE_TABLE_WORLDS = "worlds";
    private static final String DATABASE_TABLE_LEVELS = "levels";
    private static final String DATABASE_TABLE_PANTALLAS = "pantallas"; 
    private static final String DATABASE_TABLE_PURCHASED = "purchased";
    
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade, which drops every table, so all
     * scores, unlocks and purchases are lost.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_DROP_WORDLS = "DROP TABLE IF EXISTS " + 
    	DATABASE_TABLE_WORLDS;
    private static final String TABLE_DROP_LEVELS = "DROP TABLE IF EXISTS " + 
    	DATABASE_TABLE_LEVELS;
    private static final String TABLE_DROP_PANTALLAS = "DROP TABLE IF EXISTS " + 
    	DATABASE_TABLE_PANTALLAS;
    private static final String TABLE_DROP_PURCHASED = "DROP TABLE IF EXISTS " + 
    	DATABASE_TABLE_PURCHASED;
    
    /**
     * SQLite stores the boolean columns as 0 or 1, which is why readers compare with 1 and the
     * unlock queries filter on "=1".
     */
    private static final String TABLE_WORLDS_CREATE =
        "create table " + DATABASE_TABLE_WORLDS + " (_id integer primary key autoincrement, "
        		+ "name text not null, unlock boolean not null, ads boolean not null);";
    
    private static final String TABLE_LEVELS_CREATE =
        "create table " + DATABASE_TABLE_LEVELS + " (_id integer primary key autoincrement, "
                + "world text not null, name text not null, score integer, "
                + "unlock boolean not null, success boolean not null);";
    
    private static final String TABLE_PANTALLAS_CREATE =
        "create table " + DATABASE_TABLE_PANTALLAS + " (_id integer primary key autoincrement, "
                + "idLevel text not null, imagen text not null, errors text not null, "
                + "unlock boolean not null);";
    
    /**
     * The only column is the product id as primary key, so inserting the same id twice makes
     * insert fail and return -1.
     */
    private static final String TABLE_PURCHASED_CREATE =
        "create table " + DATABASE_TABLE_PURCHASED + " (_id text primary key);";

    private final Context mCtx;

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    /**
     * Holds the createPantalla mode; it is CHOOSE_CREATE from construction until
     * chooseCreateOrUpdate changes it.
     */
    private int createOrUpdate;

    // borra y vuelve a crear todas las tablas
    public void resetDataBase() {
    	// open must have been called first. All rows in the four tables are lost, and the tables
    	// come back empty with the same schema onCreate uses.
    	mDb.execSQL(TABLE_DROP_WORDLS);
    	mDb.execSQL(TABLE_DROP_LEVELS);
		mDb.execSQL(TABLE_DROP_PANTALLAS);
		mDb.execSQL(TABLE_DROP_PURCHASED);
		mDb.execSQL(TABLE_WORLDS_CREATE);
		mDb.execSQL(TABLE_LEVELS_CREATE);
		mDb.execSQL(TABLE_PANTALLAS_CREATE);
		mDb.execSQL(TABLE_PURCHASED_CREATE);
    }
   
    /**
     * SQLiteOpenHelper calls onCreate when the database file does not exist yet and onUpgrade when
     * DATABASE_VERSION is higher than the stored version.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	db.execSQL(TABLE_WORLDS_CREATE);
        	db.execSQL(TABLE_LEVELS_CREATE);
        	db.execSQL(TABLE_PANTALLAS_CREATE);
        	db.execSQL(TABLE_PURCHASED_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	db.execSQL(TABLE_DROP_PANTALLAS);
        	db.execSQL(TABLE_DROP_LEVELS);
        	db.execSQL(TABLE_DROP_WORDLS);
			db.execSQL(TABLE_DROP_PURCHASED);
            onCreate(db);
        }
    }

    public DbAdapter(Context ctx) {
        this.mCtx = ctx;
        createOrUpdate = CHOOSE_CREATE;
    }

    // get access to the database. If the database is not open then it will open the database
    public DbAdapter open() throws SQLException {
    	// The first call, and the first after close, builds the helper and fetches the database;
    	// other calls reuse it.
    	if(mDbHelper == null || !mDb.isOpen()){
    		mDbHelper = new DatabaseHelper(mCtx);
    		// getReadableDatabase normally returns a writable database and falls back to read-only
    		// only when it cannot be opened for writing. In that case the insert and update
    		// methods here fail.
    		mDb = mDbHelper.getReadableDatabase();
    	}
    	return this;
    }

    public void close() {
        // Closing the helper also closes mDb, so a later open() sees a closed database and builds
        // a fresh helper.
        mDbHelper.close();
    }
    
    /**
     * Returns the new row id, or -1 if the insert fails; the booleans are stored as 1 or 0.
     */
    public long createWorld(String name, boolean unlock, boolean ads){
    	ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_UNLOCK, unlock);
        initialValues.put(KEY_ADS, ads);
        
        return mDb.insert(DATABASE_TABLE_WORLDS, null, initialValues);
    }
    
    /**
     * A world created by name alone starts locked and with ads on.
     */
    public long createWorld(String name){
    	return createWorld(name, false, true);
    }
    
    /**
     * A new level starts with score 0 and success false.
     */
    public long createLevel(String world, String name, boolean unlock){
    	ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_WORLD, world);
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_SCORE, 0);
        initialValues.put(KEY_UNLOCK, unlock);
        initialValues.put(KEY_SUCCESS, false);
        
        return mDb.insert(DATABASE_TABLE_LEVELS, null, initialValues);
    }
    
    public long createLevel(String world, String name){
    	return createLevel(world, name, false);
    }
    
    public long createPantalla(String nivel, String image, String errors, boolean unlock) {
    	
    	// In insert mode this returns the new row id. After chooseCreateOrUpdate(CHOOSE_UPDATE) it
    	// ignores nivel and unlock and returns 1 if at least one pantalla with this image had its
    	// errors replaced, or 0 if none matched.
    	if (createOrUpdate == CHOOSE_CREATE) {
    		return newPantalla(nivel, image, errors, unlock);
    	} else if (createOrUpdate == CHOOSE_UPDATE) {
    		if (updatePantalla(image, errors)) {
    			return 1;
    		} else {
    			return 0;
    		}
    	} else {
    		return -1;
    	}
    }
    
    public long createPantalla(String nivel, String image, String errors) {
    	return createPantalla(nivel, image, errors, false);
    }
    
    /**
     * Permite informar el tipo de operacion a realizar con el metodo createPantalla
     * 
     * @param	choose tipo de operacion
     */
    public void chooseCreateOrUpdate(int choose) {
    	createOrUpdate = choose;
    }
    
    private long newPantalla(String nivel, String imagen, String errors, boolean unlock) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_LEVEL, nivel);
        initialValues.put(KEY_IMAGE, imagen);
        // null errors are stored as an empty string because the column is declared not null.
        if (errors != null) {
        	initialValues.put(KEY_ERRORS, errors);
        } else {
        	initialValues.put(KEY_ERRORS, "");
        }
        initialValues.put(KEY_UNLOCK, unlock);

        return mDb.insert(DATABASE_TABLE_PANTALLAS, null, initialValues);
    }
    
    public boolean updatePantalla(long id, String errors) {
        ContentValues args = new ContentValues();
        args.put(KEY_ERRORS, errors);

        // The id is a long, so it is concatenated straight into the where clause; returns true if
        // any row changed.
        return mDb.update(DATABASE_TABLE_PANTALLAS, args, KEY_ROWID + "=" + id, null) > 0;
    }
    
    public boolean updatePantalla(String imagen, String errors) {
        ContentValues args = new ContentValues();
        args.put(KEY_ERRORS, errors);

        // Every pantalla with this image is updated, so duplicate images all receive the same
        // errors.
        return mDb.update(DATABASE_TABLE_PANTALLAS, args, 
        		KEY_IMAGE + "=?", new String[] {String.valueOf(imagen)}) > 0;
    }
    
    public Cursor getCursorPantalla(int rowId) throws SQLException {
        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE_PANTALLAS, new String[] {
                		KEY_ROWID, KEY_LEVEL, KEY_IMAGE, KEY_ERRORS, KEY_UNLOCK
                		}, 
                		KEY_ROWID + "=" + rowId, 
                		null,
                		null, 
                		null, 
                		null, 
                		null);
        // The cursor is moved to its first row for single-row reads. When the id matches nothing,
        // moveToFirst returns false, so callers must check getCount before reading columns.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        
        return mCursor;
    }
    
    
    public Cursor getCursorPantallasOfNivel(String nivel) throws SQLException {
        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE_PANTALLAS, new String[] {
                		KEY_ROWID, KEY_LEVEL, KEY_IMAGE, KEY_ERRORS, KEY_UNLOCK
                		}, 
                		KEY_LEVEL + "=?",  
                		new String[] {String.valueOf(nivel)},
                		null, 
                		null, 
                		null, 
                		null);
        // Unlike getCursorPantalla, this cursor and the others below start before the first row,
        // so callers step through them with moveToNext.
        return mCursor;
    }
    
    public Cursor getCursorAllUnlockedPantallas() throws SQLException {
        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE_PANTALLAS, new String[] {
                		KEY_ROWID, KEY_LEVEL, KEY_IMAGE, KEY_ERRORS, KEY_UNLOCK
                		}, 
                		KEY_UNLOCK + "=1",  
                		null,
                		null, 
                		null, 
                		null, 
                		null);
        return mCursor;
    }
    
    public Cursor getCursorLevelOfWorld(String world, int position) throws SQLException {
        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE_LEVELS, new String[] {
                		KEY_ROWID, KEY_WORLD, KEY_NAME, KEY_SCORE, KEY_SUCCESS, KEY_UNLOCK
                		}, 
                		KEY_WORLD + "=?",  
                		new String[] {String.valueOf(world)},
                		null, 
                		null, 
                		null, 
                		null);
        // position is 1-based: 1 moves to the world's first level in query order, and 0 leaves the
        // cursor before the first row. There is no ORDER BY, so the order is whatever SQLite
        // returns.
        mCursor.moveToPosition(position - 1);
        
        return mCursor;
    }
    
	/**
	 * Matches by level name across all worlds.
	 */
	public Cursor getCursorLevel(String level) {
		Cursor mCursor =
			mDb.query(true, DATABASE_TABLE_LEVELS, new String[] {
					KEY_ROWID, KEY_WORLD, KEY_NAME, KEY_SCORE, KEY_SUCCESS, KEY_UNLOCK
				}, 
			KEY_NAME + "=?",  
				new String[] {String.valueOf(level)}, null, null, null, null);
        
		return mCursor;
	}
    
    public Cursor getCursorAllLevelsOfWorld(String world) throws SQLException {
        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE_LEVELS, new String[] {
                		KEY_ROWID, KEY_WORLD, KEY_NAME, KEY_SCORE, KEY_SUCCESS, KEY_UNLOCK
                		}, 
                		KEY_WORLD + "=?",  
                		new String[] {String.valueOf(world)},
                		null, 
                		null, 
                		null, 
                		null);
                		
        return mCursor;
    }
    
    public Cursor getCursorAllWorlds() {
        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE_WORLDS, new String[] {
                		KEY_ROWID, KEY_NAME, KEY_UNLOCK, KEY_ADS
                		}, 
                		null,  
                		null,
                		null, 
                		null, 
                		null, 
                		null);
                		
        return mCursor;
    }

    public boolean unlockPantalla(long rowId) {
        ContentValues args = new ContentValues();
        args.put(KEY_UNLOCK, 1);

        return mDb.update(DATABASE_TABLE_PANTALLAS, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    public boolean unlockLevel(String name) {
        ContentValues args = new ContentValues();
        args.put(KEY_UNLOCK, 1);

        // Unlocking a level also unlocks every pantalla whose idLevel equals that name. The method
        // returns true whether or not any row matched.
        mDb.update(DATABASE_TABLE_LEVELS, args, KEY_NAME + "=?", new String[] {String.valueOf(name)});
		mDb.update(DATABASE_TABLE_PANTALLAS, args, KEY_LEVEL + "=?", new String[] {String.valueOf(name)});

		return true;
    }
    
    public boolean lockLevel(String name) {
        ContentValues args = new ContentValues();
        args.put(KEY_UNLOCK, 0);

        // Only the level row is locked; its pantallas keep their unlock value.
        mDb.update(DATABASE_TABLE_LEVELS, args, KEY_NAME + "=?", new String[] {String.valueOf(name)});
		
		return true;
    }
    
    public boolean unlockAllLevels() {
        ContentValues args = new ContentValues();
        args.put(KEY_UNLOCK, 1);

        // A null where clause updates every row in both tables.
        mDb.update(DATABASE_TABLE_LEVELS, args, null, null);
		mDb.update(DATABASE_TABLE_PANTALLAS, args, null, null);

		return true;
    }
    
    public boolean unlockPantallasOfLevel(String level) {
    	ContentValues args = new ContentValues();
        args.put(KEY_UNLOCK, 1);

        mDb.update(DATABASE_TABLE_PANTALLAS, args, KEY_LEVEL + "=?", new String[] {String.valueOf(level)});
        
        return true;
    }
    
    public boolean unlockWorld(String world) {
        ContentValues args = new ContentValues();
        args.put(KEY_UNLOCK, 1);

        // Returns true only if a world with that name exists.
        return mDb.update(DATABASE_TABLE_WORLDS, args, KEY_NAME + "=?", new String[] {String.valueOf(world)}) > 0;
    }
    
    public boolean lockWorld(String world) {
        ContentValues args = new ContentValues();
        args.put(KEY_UNLOCK, 0);

        return mDb.update(DATABASE_TABLE_WORLDS, args, KEY_NAME + "=?", new String[] {String.valueOf(world)}) > 0;
    }
    
    public boolean saveScore(String level, int score){
    	ContentValues args = new ContentValues();
        args.put(KEY_SCORE, score);

        // Overwrites the stored score with the given value, whether it is higher or lower; returns
        // false if no level has that name.
        return mDb.update(DATABASE_TABLE_LEVELS, args, KEY_NAME + "=?", new String[] {String.valueOf(level)}) > 0;
    }
    
    public long createPurchasedObject(String productId){
    	ContentValues initialValues = new ContentValues();
        // The product id itself becomes the row key.
        initialValues.put(KEY_ROWID, productId);
        
        return mDb.insert(DATABASE_TABLE_PURCHASED, null, initialValues);
    }
    
    public boolean deletePurchasedObject(String productId) {
    	return mDb.delete(DATABASE_TABLE_PURCHASED, KEY_ROWID + "=?", 
				new String[] {String.valueOf(productId)}) > 0;
    }
    
    public Cursor queryAllPurchasedItems() {
        Cursor mCursor = mDb.query(true, DATABASE_TABLE_PURCHASED,  new String[] {KEY_ROWID}, 
        		null, null, null, null, null, null);
        
        return mCursor;
    }
    
    public Cursor queryPurchasedItem(String productId) {
        // Because of the primary key, the cursor has one row if the product was stored and none
        // otherwise.
        Cursor mCursor = mDb.query(true, DATABASE_TABLE_PURCHASED,  new String[] {KEY_ROWID}, 
        		KEY_ROWID + "=?", new String[] {String.valueOf(productId)}, null, null, null, null);
        
		return mCursor;
	}
}
