/*
 * Drives the app through AppTestBase and checks how the mute button, effect slider, level meter,
 * microphone failure and run-in-background setting act on the service. It then calls applyFx
 * directly to check the echo's delay, mix and clipping.
 */
package extra.chan.audio.extramic;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import extra.chan.audio.extramic.utils.DatabaseManager;

public class BgServiceTest extends AppTestBase
{
    @Test
    public void muteButtonPlaysMicrophoneUnchangedWhileUnmuted()
    {
        micLevel = 1000;
        MainActivity activity = launchReady();
        View muteBtn = images( activity, R.drawable.btn_sound ).get( 0 );

        muteBtn.performClick();
        assertFalse( service.isMute );
        assertEquals( R.drawable.btn_sound_on, imageRes( muteBtn ) );
        idleUntil( () -> playedSamples().length > 0 );
        short[] samples = playedSamples();
        assertTrue( samples.length > 0 );
        // Output goes to the music stream, and every sample equals the microphone's 1000, so no
        // echo is mixed in.
        assertEquals( android.media.AudioManager.STREAM_MUSIC, playedStream );
        for( short sample : samples ) assertEquals( 1000, sample );

        muteBtn.performClick();
        assertTrue( service.isMute );
        assertEquals( R.drawable.btn_sound, imageRes( muteBtn ) );
        // The first wait lets any buffer in flight reach the player; the count must then hold
        // still for the next 600 ms.
        idle( 300 );
        int before = playedSamples().length;
        idle( 600 );
        assertEquals( before, playedSamples().length );
    }

    @Test
    public void effectSliderMixesEchoAndIsAppliedAtNextInit() throws Exception
    {
        micLevel = 1000;
        MainActivity activity = launchReady();
        List<View> lines = images( activity, R.drawable.vol_line );
        drag( touchAreas( activity ).get( 1 ), lines.get( 1 ), 0.5 );
        DatabaseManager dbManager = new DatabaseManager( activity );
        // Dragging half way down the slider stores an effect level of 0.5.
        assertEquals( 0.5f, dbManager.getFxVolume(), 1e-6 );
        dbManager.close();

        images( activity, R.drawable.btn_sound ).get( 0 ).performClick();
        // More than FX_DELAY samples must be played before the delayed microphone reaches the
        // output; then the last sample is 1000 + 0.5 × 1000 = 1500.
        idleUntil( () -> playedSamples().length > BgService.FX_DELAY );
        short[] samples = playedSamples();
        assertEquals( 1500, samples[samples.length - 1] );

        // After setting 0 and restarting, the echo is still 0.5, so the stored slider value is
        // what the service gets when it starts again.
        service.setFx( 0 );
        service.reset();
        idleUntil( () -> service.getState() == BgService.STATE_READY );
        synchronized ( played ) { played.reset(); }
        images( activity, R.drawable.btn_sound ).get( 0 ).performClick();
        idleUntil( () -> playedSamples().length > BgService.FX_DELAY );
        samples = playedSamples();
        assertEquals( 1500, samples[samples.length - 1] );
    }

    @Test
    public void levelMeterLightsBarsFromTheBottomAndFalls()
    {
        MainActivity activity = launchReady();
        // 16384 / 32768 gives a volumeMax of 0.5, which lights the bottom three of the six bars.
        micLevel = 16384;
        idleUntil( () -> images( activity, R.drawable.vol_lv_on ).size() == 3 );
        List<View> bars = images( activity, R.drawable.vol_lv, R.drawable.vol_lv_on );
        // Bars are listed top to bottom, so indices 3 to 5 are the lit bottom half.
        for( int i = 0; i < 6; i++ )
            assertEquals( i >= 3 ? R.drawable.vol_lv_on : R.drawable.vol_lv, imageRes( bars.get( i ) ) );

        micLevel = 0;
        idleUntil( () -> images( activity, R.drawable.vol_lv_on ).isEmpty() );
        assertEquals( 6, images( activity, R.drawable.vol_lv ).size() );
    }

    @Test
    public void microphoneFailureShowsDialogWhoseOkCloses()
    {
        // Reads then return -3, so the audio loop sets ERROR right after reaching READY.
        micError = -3;
        MainActivity activity = launch().get();
        idleUntil( () -> ShadowAlertDialog.getLatestAlertDialog() != null );
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals( BgService.STATE_ERROR, service.getState() );
        assertEquals( "Fail to initialize", org.robolectric.Shadows.shadowOf( dialog ).getTitle().toString() );
        // Pressing the neutral button finishes the activity.
        dialog.getButton( DialogInterface.BUTTON_NEUTRAL ).performClick();
        idle( 20 );
        assertTrue( activity.isFinishing() );
    }

    @Test
    public void runInBackgroundDecidesWhatPauseDoes()
    {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        viewWithText( activity, "Run in background" ).performClick();
        viewWithText( activity, "Back" ).performClick();
        idleUntil( () -> service.getState() == BgService.STATE_READY );
        images( activity, R.drawable.btn_sound ).get( 0 ).performClick();

        // After one click of the checkbox, pausing mutes and stops the service, and resuming
        // brings it back to READY.
        controller.pause();
        assertTrue( service.isMute );
        assertEquals( BgService.STATE_STOPPED, service.getState() );
        controller.resume();
        idleUntil( () -> service.getState() == BgService.STATE_READY );
        assertEquals( BgService.STATE_READY, service.getState() );

        images( activity, R.drawable.btn_menu ).get( 0 ).performClick();
        // A second click flips the setting, so pausing now leaves the service unmuted and running.
        viewWithText( activity, "Run in background" ).performClick();
        viewWithText( activity, "Back" ).performClick();
        images( activity, R.drawable.btn_sound ).get( 0 ).performClick();
        controller.pause();
        assertFalse( service.isMute );
        assertEquals( BgService.STATE_READY, service.getState() );
    }

    @Test
    public void echoIsDelayedMixedAndClipped()
    {
        BgService bgService = Robolectric.buildService( BgService.class ).create().get();
        bgService.setFx( 0.5f );
        // The buffer runs two samples past one delay, so index FX_DELAY hears the echo of index 0
        // and the last index the echo of index 1.
        short[] buffer = new short[BgService.FX_DELAY + 2];
        buffer[0] = 1000;
        bgService.applyFx( buffer, buffer.length );
        assertEquals( 1000, buffer[0] );
        assertEquals( 0, buffer[BgService.FX_DELAY - 1] );
        // Index FX_DELAY - 1 still reads the zeroed ring, while index FX_DELAY gets 0 + 0.5 × 1000
        // = 500.
        assertEquals( 500, buffer[BgService.FX_DELAY] );
        assertEquals( 0, buffer[BgService.FX_DELAY + 1] );

        // A fresh service, so its ring starts at zero.
        BgService clipping = Robolectric.buildService( BgService.class ).create().get();
        clipping.setFx( 1 );
        short[] loud = new short[2 * BgService.FX_DELAY];
        java.util.Arrays.fill( loud, ( short ) 30000 );
        clipping.applyFx( loud, loud.length );
        assertEquals( 30000, loud[0] );
        assertEquals( Short.MAX_VALUE, loud[loud.length - 1] );
        // The ring now holds raw 30000s, not the clipped output. The first half therefore cancels
        // to 0, and the second half gets -30000 - 30000 = -60000, clipped to -32768.
        java.util.Arrays.fill( loud, ( short ) -30000 );
        clipping.applyFx( loud, loud.length );
        assertEquals( Short.MIN_VALUE, loud[loud.length - 1] );
    }
}
