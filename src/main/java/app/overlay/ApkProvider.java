/*
 * A content provider that lets another app read one file by its path, which is taken from the URI.
 * It reports the package-archive MIME type for every URI, and its query, insert, delete and update
 * methods do nothing.
 */
package app.overlay;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves, read-only, the file named in content://kl.l.p/SOURCE_DIR//NAME, the URI that
 * AppDrawerActivity.shareApk hands to the share target; NAME, the last segment, is only the name
 * shown (Android may collapse the "//" before it reaches openFile).
 */
public class ApkProvider extends ContentProvider {

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Example: the path "/data/app/x/base.apk//Foo.apk" is cut at its last '/', giving
        // "/data/app/x/base.apk/". If Android collapses the "//", the same cut gives
        // "/data/app/x/base.apk".
        String path = uri.getPath();
        // The mode argument is ignored, so the descriptor is always read-only. java.io.File drops
        // the trailing separator left by the cut, so both URI forms open the same file.
        return ParcelFileDescriptor.open(new File(path.substring(0, path.lastIndexOf('/'))),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets this type, whatever file it names.
        return "application/vnd.android.package-archive";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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
