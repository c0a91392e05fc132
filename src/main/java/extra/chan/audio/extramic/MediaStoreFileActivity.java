/*
 * Builds a scrolling list in code: a title, then one grey row for each audio entry whose relative
 * path equals the folder BgService writes to, each row holding that entry's content URI. Sizes
 * come from ResolutionHandler, so its values must be set before this screen is created. A failed
 * query leaves only the title.
 */
package extra.chan.audio.extramic;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import extra.chan.audio.extramic.utils.ResolutionHandler;

import java.util.Locale;

/**
 * Lists the recordings that BgService put into the media store's Music/ExtraMic folder, newest
 * first. A tap opens one in an app that plays audio.
 */
public class MediaStoreFileActivity extends AppCompatActivity
{
    /**
     * The activity itself, kept for building views in newText.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;

        LinearLayout ll = new LinearLayout( context );
        ll.setOrientation( LinearLayout.VERTICAL );
        ll.setPadding( ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH() );
        ll.addView( newText( MainActivity.locale == Locale.CHINESE ? "錄音" : "Recordings" ) );

        String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME };
        // The selection is an equality match on RELATIVE_PATH, so this string must equal the one
        // BgService stores, trailing slash included.
        String[] selectionArgs = { Environment.DIRECTORY_MUSIC + "/" + MainActivity.recordDirectory + "/" };
        try( Cursor cursor = getContentResolver().query( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.Media.RELATIVE_PATH + "=?", selectionArgs, MediaStore.Audio.Media.DATE_ADDED + " DESC" ) )
        {
            // A null cursor is treated as having no entries.
            while( cursor != null && cursor.moveToNext() )
            {
                // Column 0 is _ID and column 1 is DISPLAY_NAME, in projection order; the ID is
                // appended to the collection URI to address that one entry.
                final Uri uri = ContentUris.withAppendedId( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong( 0 ) );
                TextView item = newText( cursor.getString( 1 ) );
                item.setBackgroundColor( 0xffdddddd );
                item.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Intent intent = new Intent( Intent.ACTION_VIEW );
                        intent.setDataAndType( uri, "audio/wav" );
                        // Lets the chosen player read this entry through the URI without storage
                        // permission of its own.
                        intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
                        try
                        {
                            // Throws when no app can handle the intent; the tap is then logged and
                            // otherwise ignored.
                            startActivity( intent );
                        }
                        catch ( Exception e )
                        {
                            e.printStackTrace();
                        }
                    }
                } );
                ll.addView( item );
            }
        }
        catch ( Exception e )
        {
            Log.e("MediaStoreFileActivity", "query: " + e);
        }

        ScrollView scrollView = new ScrollView( context );
        scrollView.addView( ll );
        setContentView( scrollView );
    }

    private TextView newText(String text)
    {
        TextView textView = new TextView( context );
        textView.setText( text );
        textView.setTextSize( ResolutionHandler.fontsize_default );
        textView.setTextColor( 0xff454545 );
        // Padding and margin are fractions of the screen, so they are 0 until
        // ResolutionHandler.renew has run.
        textView.setPadding( ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH() );
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        params.topMargin = ResolutionHandler.getPaddingH();
        textView.setLayoutParams( params );
        return textView;
    }
}
