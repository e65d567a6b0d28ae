/*
 * Opens the app's SQLite database "dorrator.db" at schema version 4. On first install it builds
 * every table in one pass; later version changes go to IVDBMigrationHelper, which runs the SQL
 * assets for each step. A new install never goes through migrations, so onCreate must always
 * describe the newest schema.
 */
package com.dorrator.video.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

public class IVDBHelper extends SQLiteOpenHelper {

    // database version
    private static final int DATABASE_VERSION = 4;

    private static final String DATABASE_NAME = "dorrator.db";

    private static final String TAG = "DorratorDBHelper";

    private IVDBMigrationHelper migrationHelper;

    public IVDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Built here because onUpgrade can run during the first getReadableDatabase or
        // getWritableDatabase call.
        migrationHelper = new IVDBMigrationHelper(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.w(TAG, "Creating tables");

        // Called only when the database file does not exist yet, inside the helper's transaction;
        // none of these tables declare foreign keys, so their order does not matter.
        SQLiteInstrumentation.execSQL(db, "CREATE TABLE account (_id INTEGER PRIMARY KEY,base_theme TEXT,header_image TEXT,primary_color TEXT,secondary_color TEXT,display_categories INTEGER);");
        SQLiteInstrumentation.execSQL(db, "CREATE TABLE user (_id INTEGER PRIMARY KEY,account_id TEXT,first_name TEXT,last_name TEXT,email TEXT,company TEXT,disabled INTEGER,disable_streaming INTEGER,disable_downloads INTEGER);");
        SQLiteInstrumentation.execSQL(db, "CREATE TABLE product (_id INTEGER PRIMARY KEY,account_id TEXT,company TEXT,disable_streaming INTEGER,disable_downloads INTEGER,title TEXT,description TEXT,created_at INTEGER,date_purchased INTEGER,start_date INTEGER,end_date INTEGER,cover_original TEXT,cover_thumbnail TEXT,cover_small TEXT,banner_original TEXT,banner_thumbnail TEXT,banner_small TEXT,progress INTEGER DEFAULT 0,sort_order INTEGER DEFAULT 0,share_url TEXT);");
        SQLiteInstrumentation.execSQL(db, "CREATE TABLE resource (_id INTEGER PRIMARY KEY,product_id INTEGER,type TEXT,title TEXT,description TEXT,start_date INTEGER,end_date INTEGER,cover_original TEXT,cover_thumbnail TEXT,cover_small TEXT,duration INTEGER DEFAULT 0,progress INTEGER DEFAULT 0,download_progress INTEGER DEFAULT 0,is_downloading INTEGER DEFAULT 0,is_downloaded INTEGER DEFAULT 0,is_favorited INTEGER DEFAULT 0,is_encrypted INTEGER DEFAULT 0,share_url TEXT,extension TEXT,download_url TEXT);");
        SQLiteInstrumentation.execSQL(db, "CREATE TABLE productResource (_id INTEGER PRIMARY KEY,product_id TEXT,resource_id TEXT,sort_order INTEGER);");
        SQLiteInstrumentation.execSQL(db, "CREATE TABLE media (_id INTEGER PRIMARY KEY,resource_id INTEGER,url_hash INTEGER,url TEXT,resolution TEXT,format TEXT,size TEXT);");
        SQLiteInstrumentation.execSQL(db, "CREATE TABLE event (_id INTEGER PRIMARY KEY,type TEXT,timestamp INTEGER,user_id INTEGER,account_id INTEGER,product_id INTEGER,resource_id INTEGER,offline TEXT,delivery_type INTEGER,resolution INTEGER,format INTEGER,media_type INTEGER,segment_start INTEGER,segment_end INTEGER,media_length INTEGER);");
        SQLiteInstrumentation.execSQL(db, "CREATE TABLE category (_id INTEGER PRIMARY KEY,category_parent_id INTEGER,name TEXT,path TEXT,cover_original TEXT,cover_thumbnail TEXT,cover_small TEXT,account_id TEXT,category_level INTEGER,sort_order INTEGER);");
        SQLiteInstrumentation.execSQL(db, "CREATE TABLE item (_id INTEGER PRIMARY KEY,category_id INTEGER,item_type TEXT,item_id INTEGER,sort_order INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs db/v_XX for each XX from oldVersion+1 up to newVersion, e.g. stored version 2 gives
        // db/v_03 then db/v_04; an SQL error rethrown by the helper aborts the upgrade and leaves
        // the stored version unchanged.
        migrationHelper.executePendingMigrations(db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Reuses the upgrade path instead of the base class's exception; with oldVersion above
        // newVersion its loop runs zero times, so a downgrade keeps the current tables and only
        // records the lower version.
        onUpgrade(db, oldVersion, newVersion);
    }
}
