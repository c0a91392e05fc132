/*
 * Shared Robolectric harness: a fake microphone source paces and fills reads, and a listener
 * collects every buffer handed to an AudioTrack. Helpers launch MainActivity against one BgService
 * instance and find views by text, drawable or class. Tests and the audio thread meet through
 * volatile fields and a lock on played. Time passes by stepping the main looper, while real sleeps
 * let the audio thread run.
 */
package extra.chan.audio.extramic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Starts the app as the host does: BgService created and bound, the microphone granted, then
 * MainActivity set up. The microphone gives micLevel in every sample, paced like a real read, and
 * what the player is handed collects in played.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * The value every fake sample takes; tests change it while audio runs, and the reader sees the
     * new value on its next read.
     */
    protected volatile short micLevel = 0;
    /**
     * When nonzero, this is returned from every read instead of the sample count, which runAudio
     * treats as a read error.
     */
    protected volatile int micError = 0;
    protected final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Volume control stream of the last track written to; it stays -1 until something is played.
     */
    protected volatile int playedStream = -1;
    protected ServiceController<BgService> serviceController;
    protected BgService service;
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, format) -> {
        playedStream = track.getAudioAttributes().getVolumeControlStream();
        // The audio thread writes here while the test thread reads through playedSamples, so both
        // lock played.
        synchronized ( played ) { played.write( bytes, 0, bytes.length ); }
    };

    @Before
    public void setUpAudio()
    {
        ShadowAudioRecord.setSourceProvider( record -> new ShadowAudioRecord.AudioRecordSource()
        {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking)
            {
                // Sleeps as long as the samples would take to record, so the audio loop does not
                // spin: 1792 samples at 44100 Hz give 40 ms.
                try { Thread.sleep( size * 1000L / BgService.SAMPLE_RATE ); } catch ( InterruptedException ignored ) {}
                for( int i = 0; i < size; i++ ) data[offset + i] = micLevel;
                return micError != 0 ? micError : size;
            }
        } );
        ShadowAudioTrack.addAudioDataListener( listener );
    }

    @After
    public void tearDownAudio()
    {
        ShadowAudioTrack.removeAudioDataListener( listener );
        // Destroying the service runs onDestroy and its stopAudio, which ends the audio thread
        // before the next test.
        if( serviceController != null ) serviceController.destroy();
    }

    protected ActivityController<MainActivity> launch()
    {
        // Created once per test, so a second launch binds the same service and keeps its state.
        if( service == null )
        {
            serviceController = Robolectric.buildService( BgService.class ).create();
            service = serviceController.get();
        }
        // Binding to BgService hands back the service's own binder, so MainActivity receives this
        // exact instance.
        shadowOf( app ).setComponentNameAndServiceForBindService( new ComponentName( app, BgService.class ), service.onBind( null ) );
        // Granted before setup so that MainActivity starts the service instead of asking for the
        // microphone.
        shadowOf( app ).grantPermissions( Manifest.permission.RECORD_AUDIO );
        ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class ).setup();
        idle( 100 );
        return controller;
    }

    /** Advances the main looper by ms, letting real time pass too for the audio thread. */
    protected void idle(long ms)
    {
        // Steps of 20 ms: idle(100) is five steps, each advancing the looper and sleeping for
        // real.
        for( long t = 0; t < ms; t += 20 )
        {
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 20 ) );
            try { Thread.sleep( 20 ); } catch ( InterruptedException ignored ) {}
        }
    }

    protected void idleUntil(java.util.function.BooleanSupplier condition)
    {
        // Gives up after 200 rounds, about four seconds, and returns either way; callers assert
        // afterwards.
        for( int i = 0; i < 200 && !condition.getAsBoolean(); i++ ) idle( 20 );
    }

    protected short[] playedSamples()
    {
        byte[] bytes;
        synchronized ( played ) { bytes = played.toByteArray(); }
        // Two bytes per sample; an odd trailing byte is left out.
        short[] samples = new short[bytes.length / 2];
        java.nio.ByteBuffer.wrap( bytes ).order( java.nio.ByteOrder.LITTLE_ENDIAN ).asShortBuffer().get( samples );
        return samples;
    }

    protected static View viewWithText(MainActivity activity, String prefix)
    {
        List<View> views = find( activity.findViewById( R.id.main_layout ),
                v -> v instanceof TextView && ( ( TextView ) v ).getText().toString().startsWith( prefix ) );
        // Returns null when no text under main_layout starts with prefix, otherwise the first
        // match in layout order.
        return views.isEmpty() ? null : views.get( 0 );
    }

    protected static int imageRes(View view)
    {
        // The drawable's resource ID as recorded when it was created.
        return shadowOf( ( ( ImageView ) view ).getDrawable() ).getCreatedFromResId();
    }

    /** The ImageViews that show one of the given drawables, in layout order. */
    protected static List<View> images(MainActivity activity, int... resIds)
    {
        return find( activity.findViewById( R.id.main_layout ), v -> v instanceof ImageView
                && java.util.Arrays.stream( resIds ).anyMatch( id -> id == imageRes( v ) ) );
    }

    /** The two slider touch areas: volume first, then effect. */
    protected static List<View> touchAreas(MainActivity activity)
    {
        // Only plain View instances, not subclasses, that accept long clicks.
        return find( activity.findViewById( R.id.main_layout ), v -> v.getClass() == View.class && v.isLongClickable() );
    }

    /** Drags a slider's touch area to the given position on its line, 0 at the top and 1 at the bottom. */
    protected static void drag(View touchArea, View line, double position)
    {
        // The target height in the touch area's coordinates: the line's top offset from the touch
        // area plus position times the line height. On a 400-pixel line, 0.5 lies 200 pixels below
        // its top.
        float y = ( float ) ( line.getY() - touchArea.getY() + position * line.getLayoutParams().height );
        // A single move event at x 1 and that y is sent, with no down or up.
        touchArea.dispatchTouchEvent( android.view.MotionEvent.obtain( 0, 0, android.view.MotionEvent.ACTION_MOVE, 1, y, 0 ) );
    }

    /** Launches the app, leaves the help overlay and waits for the service to be ready. */
    protected MainActivity launchReady()
    {
        MainActivity activity = launch().get();
        // "Back" closes the help overlay shown on first launch.
        viewWithText( activity, "Back" ).performClick();
        idleUntil( () -> service.getState() == BgService.STATE_READY );
        return activity;
    }

    /** Unmutes with the mute button, waits until sound is played, and mutes again. */
    protected void playThenMute(MainActivity activity)
    {
        View muteBtn = images( activity, R.drawable.btn_sound ).get( 0 );
        muteBtn.performClick();
        // Waits until the audio loop has handed at least one buffer to the player.
        idleUntil( () -> playedSamples().length > 0 );
        muteBtn.performClick();
    }

    /** Every view below root that passes the test, in layout order. */
    protected static List<View> find(View root, Predicate<View> test)
    {
        List<View> found = new ArrayList<>();
        // Pre-order: a parent comes before its children.
        if( test.test( root ) ) found.add( root );
        if( root instanceof ViewGroup )
            for( int i = 0; i < ( ( ViewGroup ) root ).getChildCount(); i++ )
                found.addAll( find( ( ( ViewGroup ) root ).getChildAt( i ), test ) );
        return found;
    }
}
