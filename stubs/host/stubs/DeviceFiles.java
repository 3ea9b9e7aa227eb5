/*
 * Stand-in for the device's document and media providers that pickers, the camera and the save
 * dialog answer with: content://device.files/<absolute path> names a file on this machine. It
 * reports the file's display name and type (from its extension) and opens it for reading or
 * writing. Used by the tests and the starter (the host's part only).
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public final class DeviceFiles extends ContentProvider {

    public static final String AUTHORITY = "device.files";

    /** The content URI under which the provider serves the file. */
    public static Uri uri(final File file) {

        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();

    }

    private static File file(final Uri uri) {

        return new File(uri.getPath());

    }

    @Override
    public boolean onCreate() {

        return true;

    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args, final String order) {

        File file = file(uri);
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
        if (file.isFile()) {
            cursor.addRow(new Object[] { file.getName() });
        }
        return cursor;

    }

    @Override
    public String getType(final Uri uri) {

        return URLConnection.getFileNameMap().getContentTypeFor(file(uri).getName());

    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {

        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));

    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {

        throw new UnsupportedOperationException();

    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] args) {

        throw new UnsupportedOperationException();

    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] args) {

        throw new UnsupportedOperationException();

    }

}
