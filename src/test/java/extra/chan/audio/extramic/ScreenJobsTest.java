/*
 * Drives MainActivity, BgService, SineView and DatabaseManager under Robolectric and checks both
 * what the user sees and what gets stored: the volume slider, the menu and its settings, localised
 * text, the level bars and the saved defaults. Most tests start the activity through AppTestBase
 * helpers and find views by drawable or text, while the bar test builds the service and view
 * itself. Stored state is checked by reopening a DatabaseManager or by relaunching, so each test
 * depends on what it wrote earlier in the same test.
 */
package extra.chan.audio.extramic;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import extra.chan.audio.extramic.utils.DatabaseManager;

public class ScreenJobsTest extends AppTestBase
{
    @Test
    public void volumeSliderSetsStreamVolumeAndIsRestored() throws Exception
    {
        MainActivity activity = launchReady();
        // A drag fraction of 0.39 sets the stream to 0.61 of its maximum, truncated. With a
        // maximum of 15 that is (int) 9.15 = 9, while the database keeps 0.39 itself.
        drag( touchAreas( activity ).get( 0 ), images( activity, R.drawable.vol_line ).get( 0 ), 0.39 );
        AudioManager audioManager = ( AudioManager ) app.getSystemService( Context.AUDIO_SERVICE );
        int max = audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
        assertEquals( ( int ) ( 0.61 * max ), audioManager.getStreamVolume( AudioManager.STREAM_MUSIC ) );
        DatabaseManager dbManager = new DatabaseManager( app );
        assertEquals( 0.39f, dbManager.getVolume(), 1e-6 );
        dbManager.close();
        float handleY = images( activity, R.drawable.vol_handle ).get( 0 ).getY();

        // Forcing the stream to maximum means the relaunch must rebuild both the handle position
        // and the volume from the stored 0.39, not from the stream.
        audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, max, 0 );
        MainActivity next = launch().get();
        assertEquals( handleY, images( next, R.drawable.vol_handle ).get( 0 ).getY(), 0.01 );
        assertEquals( ( int ) ( 0.61 * max ), audioManager.getStreamVolume( AudioManager.STREAM_MUSIC ) );
    }

    @Test
    public void menuButtonMutesAndOpensHelpOverlay()
    {
        MainActivity activity = launchReady();
        // The sound button alone leaves the service unmuted; the menu button is what mutes it and
        // shows the help text.
        images( activity, R.drawable.btn_sound ).get( 0 ).performClick();
        assertFalse( service.isMute );
        images( activity, R.drawable.btn_menu ).get( 0 ).performClick();
        assertTrue( service.isMute );
        assertNotNull( viewWithText( activity, "Suggestion:" ) );
    }

    @Test
    public void settingCheckBoxesAreStoredAndShownNextTime()
    {
        // A plain launch, not launchReady, is used here, and the checkboxes are expected on screen
        // at once, showing the seeded defaults.
        MainActivity activity = launch().get();
        CheckBox runInBg = ( CheckBox ) viewWithText( activity, "Run in background" );
        CheckBox saveFile = ( CheckBox ) viewWithText( activity, "Record when unmute" );
        assertTrue( runInBg.isChecked() );
        assertFalse( saveFile.isChecked() );
        runInBg.performClick();
        saveFile.performClick();
        viewWithText( activity, "Back" ).performClick();

        // Reopening through the menu proves the flipped values were stored, not only shown.
        images( activity, R.drawable.btn_menu ).get( 0 ).performClick();
        assertFalse( ( ( CheckBox ) viewWithText( activity, "Run in background" ) ).isChecked() );
        assertTrue( ( ( CheckBox ) viewWithText( activity, "Record when unmute" ) ).isChecked() );
    }

    @Test
    public void chineseLocaleShowsChineseText()
    {
        // The old default is restored in finally, so later tests in the same JVM keep the previous
        // locale.
        Locale previous = Locale.getDefault();
        Locale.setDefault( Locale.TRADITIONAL_CHINESE );
        try
        {
            MainActivity activity = launch().get();
            assertNotNull( viewWithText( activity, "建議接駁方法" ) );
            assertTrue( viewWithText( activity, "在背景運行" ) instanceof CheckBox );
            assertTrue( viewWithText( activity, "關閉靜音時錄音" ) instanceof CheckBox );
            assertNotNull( viewWithText( activity, "查看錄音" ) );
            assertNotNull( viewWithText( activity, "返回" ) );
        }
        finally
        {
            Locale.setDefault( previous );
        }
    }

    /** The rectangles a draw of the view paints. */
    private static List<Rect> draw(SineView view)
    {
        List<Rect> rects = new ArrayList<>();
        // Only drawRect(Rect, Paint) is overridden, so shapes drawn any other way are not counted.
        view.draw( new Canvas()
        {
            @Override
            public void drawRect(Rect r, Paint paint)
            {
                rects.add( r );
            }
        } );
        return rects;
    }

    private void micPeak(double fraction)
    {
        // Rounds up to a 16-bit sample: 0.04 gives ceil(1310.72) = 1311. It then waits until the
        // service reports that peak back as a fraction before idling on.
        micLevel = ( short ) Math.ceil( fraction * 32768 );
        idleUntil( () -> Math.abs( service.getVolumeMax() - micLevel / 32768.0 ) < 1e-9 );
        idle( 40 );
    }

    @Test
    public void sineViewShowsLevelFromTheBottomAndFallsOneBarAFrame()
    {
        serviceController = org.robolectric.Robolectric.buildService( BgService.class ).create();
        service = serviceController.get();
        service.init();
        SineView view = new SineView( app, 100, 105 );
        view.setBgService( service );
        // Setting the view as the content of a bare Activity puts it in a window before any draw.
        org.robolectric.Robolectric.buildActivity( android.app.Activity.class ).setup().get().setContentView( view );

        micPeak( 0.039 );
        // The first draw after each new peak is discarded, and only the next one is counted.
        draw( view );
        assertEquals( 0, draw( view ).size() );
        micPeak( 0.04 );
        draw( view );
        assertEquals( 1, draw( view ).size() );
        micPeak( 0.23 );
        draw( view );
        List<Rect> bars = draw( view );
        assertEquals( 3, bars.size() );
        assertEquals( 105, bars.get( 0 ).bottom );
        // The three bars run from 105, the second constructor argument, up to 72, so together they
        // span 33 pixels.
        assertEquals( 72, bars.get( 2 ).top );

        // At silence the bars drop one per draw, from 3 down to 0, rather than all at once.
        micPeak( 0 );
        assertEquals( 3, draw( view ).size() );
        assertEquals( 2, draw( view ).size() );
        assertEquals( 1, draw( view ).size() );
        assertEquals( 0, draw( view ).size() );
    }

    @Test
    public void databaseStartsOnceAndSeedsDefaultsBeforeSettersChangeThem() throws Exception
    {
        DatabaseManager dbManager = new DatabaseManager( app );
        assertTrue( dbManager.isFirstStart() );
        dbManager.setFirstStarted();
        assertTrue( dbManager.isRunInBackground() );
        assertFalse( dbManager.isSaveFile() );
        assertEquals( 1f, dbManager.getFxVolume(), 0 );
        assertEquals( 1f, dbManager.getVolume(), 0 );
        dbManager.setIsRunInBackground( false );
        dbManager.setIsSaveFile( true );
        dbManager.setFxVolume( 0.25f );
        dbManager.setVolume( 0.5f );
        dbManager.close();

        DatabaseManager reopened = new DatabaseManager( app );
        assertFalse( reopened.isFirstStart() );
        assertFalse( reopened.isRunInBackground() );
        assertTrue( reopened.isSaveFile() );
        assertEquals( 0.25f, reopened.getFxVolume(), 0 );
        assertEquals( 0.5f, reopened.getVolume(), 0 );
        // ck logs the Setting rows as JSON under the tag ck, with values as strings and
        // is_first_start already 0 after setFirstStarted.
        reopened.ck( "Setting" );
        reopened.close();
        String logged = ShadowLog.getLogsForTag( "ck" ).get( 0 ).msg;
        assertTrue( logged.startsWith( "[{\"name\":\"is_first_start\",\"value\":\"0\"}" ) );
        assertTrue( logged.contains( "{\"name\":\"fx_vol\",\"value\":\"0.25\"}" ) );
    }
}
