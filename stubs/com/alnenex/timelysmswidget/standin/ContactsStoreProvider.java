// Stand-in for the phone's contacts store (content://com.android.contacts), a device's content
// that is not here: in-memory SQLite tables for the two lookups the widget makes, a contact by
// its number (phone_lookup/NUMBER: photo_id, display_name) and a photo by its data row
// (data/ID: data15). A contact or photo is added by inserting into phone_lookup or data.
package com.alnenex.timelysmswidget.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class ContactsStoreProvider extends ContentProvider {

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE phone_lookup (number TEXT, display_name TEXT, photo_id INTEGER DEFAULT 0)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, data15 BLOB)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if ("phone_lookup".equals(path.get(0))) {
            // The number must match exactly, unlike the contacts store's phone lookup, which also
            // matches differently formatted numbers.
            return mDb.query("phone_lookup", projection, "number = ?", new String[] {path.get(1)}, null, null, sortOrder);
        } else if ("data".equals(path.get(0))) {
            return mDb.query("data", projection, "_id = ?", new String[] {path.get(1)}, null, null, sortOrder);
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        if (!table.equals("phone_lookup") && !table.equals("data")) {
            throw new IllegalArgumentException("no such table: " + uri);
        }
        return ContentUris.withAppendedId(uri, mDb.insert(table, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the stand-in only adds contacts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the stand-in only adds contacts");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
