/*
 * Serves downloaded update APKs read-only through content URIs, so an installer can open a file
 * from the app's cache. The last path segment of a request is taken as a file name. It is checked,
 * then resolved inside the app_updates folder of the cache directory, and only an existing regular
 * file there is opened. Inserts throw, deletes and updates change nothing, and queries return
 * null.
 */
package com.garrevel.cnative.feature.splash;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ApkFileProvider extends ContentProvider {
    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r" fails, so "rw" or "w" requests get
        // FileNotFoundException.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder
    ) {
        return null;
    }

    @Override
    public int update(
            Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArgs
    ) {
        return 0;
    }

    private Context providerContext() {
        Context context = getContext();
        if (context == null) throw new IllegalStateException("ContentProvider context unavailable");
        return context;
    }

    /**
     * Rejects names containing "..", "/" or "\". It then compares canonical paths: the file's path
     * must start with the root's canonical path plus a separator, so a link resolving outside the
     * folder, or the folder itself, is refused.
     */
    private File resolve(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (name == null || name.contains("..") || name.contains("/") || name.contains("\\")) {
            throw new FileNotFoundException("Invalid APK name");
        }
        File root = new File(providerContext().getCacheDir(), "app_updates");
        File file = new File(root, name);
        File canonical;
        try {
            String rootPath = root.getCanonicalFile().getPath();
            canonical = file.getCanonicalFile();
            String filePath = canonical.getPath();
            if (!filePath.startsWith(rootPath + File.separator) || !canonical.isFile()) {
                throw new FileNotFoundException("APK not found");
            }
        } catch (IOException ex) {
            throw new FileNotFoundException("APK path invalid");
        }
        return canonical;
    }
}
