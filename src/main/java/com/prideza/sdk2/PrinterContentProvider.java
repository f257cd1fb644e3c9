/*
 * Keeps the application context in a static field when Android creates the provider, so SDK code
 * can reach a Context without being handed one. Each data operation stores nothing and returns
 * null or 0.
 */
package com.prideza.sdk2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Created by the system when the app starts; it only keeps the application context for the SDK.
 */
public class PrinterContentProvider extends ContentProvider {
    /**
     * Null until onCreate runs. It holds the application context rather than the provider's own,
     * so it can outlive any activity.
     */
    public static Context context;

    @Override
    public boolean onCreate() {
        context = getContext().getApplicationContext();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
