/*
 * Stand-in for Android TV's TV provider (content://android.media.tv), which Robolectric does not
 * have: the tables watch_next_program and preview_program with the columns Casita Home reads, in
 * an in-memory SQLite database. The start and the tests insert rows as other apps would.
 */
package com.synefen.casitahome.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

class TvProviderStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(d: SQLiteDatabase) {
                d.execSQL("CREATE TABLE watch_next_program (_id INTEGER PRIMARY KEY, title TEXT," +
                    " poster_art_uri TEXT, intent_uri TEXT, last_engagement_time_utc_millis INTEGER)")
                d.execSQL("CREATE TABLE preview_program (_id INTEGER PRIMARY KEY, package_name TEXT," +
                    " title TEXT, poster_art_uri TEXT, intent_uri TEXT, browsable INTEGER)")
            }
            override fun onUpgrade(d: SQLiteDatabase, old: Int, new: Int) {}
        }.writableDatabase
        return true
    }

    /**
     * Uses the last path segment as table name, so watch_next_program/5 names table 5; the Android
     * TV provider reads it as one row.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       args: Array<out String>?, sortOrder: String?): Cursor =
        db.query(uri.lastPathSegment!!, projection, selection, args, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert(uri.lastPathSegment!!, null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int =
        db.update(uri.lastPathSegment!!, values, selection, args)

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
        db.delete(uri.lastPathSegment!!, selection, args)

    /**
     * Null for every URI; the Android TV provider gives MIME types.
     */
    override fun getType(uri: Uri): String? = null
}
