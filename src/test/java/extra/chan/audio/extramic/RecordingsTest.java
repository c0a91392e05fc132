/*
 * Exercises recording end to end: with 'Record when unmute' on, playing a steady microphone level
 * and muting must leave one WAV of exactly that level in the media store. MediaStoreFileActivity
 * must then list that recording and open it. Before Android Q the file goes to external storage
 * instead and needs a storage permission. Each test registers a media store provider, so queries
 * and inserts work without a device.
 */
package extra.chan.audio.extramic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

public class RecordingsTest extends AppTestBase
{
    @Before
    public void setUpMediaStore()
    {
        // Content URIs under the "media" authority, which the media store collections use, resolve
        // to MediaStoreProvider.
        Robolectric.setupContentProvider( MediaStoreProvider.class, "media" );
    }

    /** Turns 'Record when unmute' on, then plays the microphone unmuted for a while and mutes. */
    private MainActivity recordAndMute()
    {
        micLevel = 1234;
        MainActivity activity = launch().get();
        viewWithText( activity, "Record when unmute" ).performClick();
        viewWithText( activity, "Back" ).performClick();
        idleUntil( () -> service.getState() == BgService.STATE_READY );
        playThenMute( activity );
        return activity;
    }

    private Cursor recordings()
    {
        // An equality match on the folder BgService writes to.
        return app.getContentResolver().query( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.RELATIVE_PATH + "=?", new String[]{ "Music/ExtraMic/" }, null );
    }

    private static void assertWav(byte[] wav)
    {
        ByteBuffer header = ByteBuffer.wrap( wav ).order( ByteOrder.LITTLE_ENDIAN );
        assertEquals( "RIFF", new String( wav, 0, 4 ) );
        // The RIFF size is the file length minus 8; offsets 20, 22, 24 and 34 hold format 1 (PCM),
        // one channel, the 44100 Hz rate and 16 bits.
        assertEquals( wav.length - 8, header.getInt( 4 ) );
        assertEquals( "WAVEfmt ", new String( wav, 8, 8 ) );
        assertEquals( 1, header.getShort( 20 ) );
        assertEquals( 1, header.getShort( 22 ) );
        assertEquals( 44100, header.getInt( 24 ) );
        assertEquals( 16, header.getShort( 34 ) );
        assertEquals( "data", new String( wav, 36, 4 ) );
        // The data size is everything after the 44-byte header. Every sample must be the 1234 that
        // was played, so nothing else was mixed in.
        assertEquals( wav.length - 44, header.getInt( 40 ) );
        assertTrue( wav.length > 44 );
        for( int i = 44; i < wav.length; i += 2 ) assertEquals( 1234, header.getShort( i ) );
    }

    @Test
    public void recordingGoesToMediaStoreAndIsListedAndOpened() throws Exception
    {
        recordAndMute();
        String name;
        long id;
        try( Cursor cursor = recordings() )
        {
            assertEquals( 1, cursor.getCount() );
            cursor.moveToFirst();
            name = cursor.getString( cursor.getColumnIndexOrThrow( MediaStore.Audio.Media.DISPLAY_NAME ) );
            id = cursor.getLong( cursor.getColumnIndexOrThrow( MediaStore.Audio.Media._ID ) );
            assertEquals( "audio/wav", cursor.getString( cursor.getColumnIndexOrThrow( MediaStore.Audio.Media.MIME_TYPE ) ) );
        }
        // Four, two and two digits, a space, six digits, then .wav.
        assertTrue( name.matches( "\\d{4}-\\d{2}-\\d{2} \\d{6}\\.wav" ) );
        android.net.Uri uri = android.content.ContentUris.withAppendedId( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id );
        try( InputStream in = app.getContentResolver().openInputStream( uri ) )
        {
            assertWav( in.readAllBytes() );
        }
        // The working copy is deleted once it has been copied into the media store.
        assertFalse( new File( app.getFilesDir(), "ExtraMic/" + name ).exists() );

        MediaStoreFileActivity list = Robolectric.buildActivity( MediaStoreFileActivity.class ).setup().get();
        // Searched from the decor view, since this screen builds its views in code and has no
        // main_layout.
        List<View> items = find( list.getWindow().getDecorView(), v -> v instanceof TextView && name.equals( ( ( TextView ) v ).getText().toString() ) );
        assertEquals( 1, items.size() );
        items.get( 0 ).performClick();
        Intent intent = shadowOf( list ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, intent.getAction() );
        assertEquals( uri, intent.getData() );
        assertEquals( "audio/wav", intent.getType() );
        // The viewer must be allowed to read the entry's URI.
        assertTrue( ( intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION ) != 0 );
    }

    @Test
    public void recordingOffSavesNothing()
    {
        micLevel = 1234;
        playThenMute( launchReady() );
        try( Cursor cursor = recordings() )
        {
            // Playing with the checkbox left alone stores no entry.
            assertEquals( 0, cursor.getCount() );
        }
    }

    @Test
    public void beforeQRecordingNeedsStoragePermissionAndFolderViewNeedsAnApp() throws Exception
    {
        // API 28 comes before Android Q (API 29), so saving takes the external-storage path.
        ReflectionHelpers.setStaticField( Build.VERSION.class, "SDK_INT", 28 );
        try
        {
            new File( MainActivity.extPath ).mkdirs();
            File folder = new File( MainActivity.extPath + "ExtraMic" );
            MainActivity activity = recordAndMute();
            // After recording and muting, the last permission request is for storage, with code
            // 1002.
            assertEquals( 1002, shadowOf( activity ).getLastRequestedPermission().requestCode );
            activity.onRequestPermissionsResult( 1002, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[]{ PackageManager.PERMISSION_DENIED } );
            // Denial leaves the folder absent or empty.
            assertFalse( folder.exists() && folder.list().length > 0 );

            shadowOf( app ).grantPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );
            // With the permission granted, answering again writes exactly one WAV into the folder.
            activity.onRequestPermissionsResult( 1002, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[]{ PackageManager.PERMISSION_GRANTED } );
            File[] files = folder.listFiles();
            assertEquals( 1, files.length );
            assertWav( Files.readAllBytes( files[0].toPath() ) );

            images( activity, R.drawable.btn_menu ).get( 0 ).performClick();
            viewWithText( activity, "View record" ).performClick();
            idle( 20 );
            // The test environment has no app to show the folder, so a toast says so.
            assertEquals( "No app to view folder", ShadowToast.getTextOfLatestToast() );
        }
        finally
        {
            // Restored in finally, even when an assertion fails.
            ReflectionHelpers.setStaticField( Build.VERSION.class, "SDK_INT", 35 );
        }
    }
}
