// Stand-in for Android's media store provider, which Robolectric lacks. Tests register it for the
// "media" authority with Robolectric.setupContentProvider. Rows are kept in an in-memory database
// whose queries honour the selection and order given; each row's bytes are in a file of its own.
package extra.chan.audio.extramic;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider
{
    private SQLiteDatabase database;

    @Override
    public boolean onCreate()
    {
        database = SQLiteDatabase.create( null );
        database.execSQL( "create table files (_id integer primary key autoincrement, _display_name text, mime_type text, relative_path text, date_added integer)" );
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        ContentValues row = new ContentValues( values );
        row.put( "date_added", System.currentTimeMillis() / 1000 );
        // The URI is ignored, so every collection shares one table; the real provider filters rows
        // by the URI's collection.
        return ContentUris.withAppendedId( uri, database.insert( "files", null, row ) );
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return database.query( "files", projection, selection, selectionArgs, null, null, sortOrder );
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        File file = new File( getContext().getCacheDir(), "media-" + ContentUris.parseId( uri ) );
        return ParcelFileDescriptor.open( file, ParcelFileDescriptor.parseMode( mode ) );
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    /**
     * Update and delete here change nothing and return 0, where the real provider changes and
     * counts the matching rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
