/*
 * Lets another app open files in the app's cache/camera folder through a content URI; only
 * openFile does any work, and getType reports image/jpeg whatever the file holds. Queries and
 * inserts return null, and update or delete change nothing, so the provider offers no listing and
 * no metadata.
 */
package com.solvadex.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves content://&lt;package&gt;.camera/&lt;name&gt; from cache/camera, where MainActivity lets the camera app write its shot. */
public final class CameraProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(new File(getContext().getCacheDir(), "camera"), uri.getLastPathSegment());
        // A mode such as "w" from openOutputStream becomes write, create and truncate flags; a
        // file that cannot be opened makes open throw FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
}
