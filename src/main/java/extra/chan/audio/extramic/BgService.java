/*
 * Captures 16-bit mono microphone audio at 44100 Hz on a worker thread, measures each buffer's
 * peak, mixes in a delayed echo and, while unmuted, plays the result and can also keep it in
 * memory. Callers on other threads only flip volatile fields (mute, effect level, save flag,
 * running flag), which the worker reads on each pass. They read back the state and peak that the
 * worker publishes. init starts the worker, and reset and end stop it through stopAudio, which
 * joins it before releasing the recorder and player. saveAudioToFile later drains the kept bytes
 * into a WAV file and can also copy it into the media store.
 */
package extra.chan.audio.extramic;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Plays the microphone through the speaker on an audio thread of its own. MainActivity starts and
 * binds it, polls getState() and getVolumeMax(), and drives it with init, setMute, setFx, reset and
 * end.
 */
public class BgService extends Service
{
    /**
     * Lifecycle codes read through getState: a new service is NOT_INIT, init sets NOT_CREATED
     * until the worker sets READY or ERROR, reset returns to NOT_INIT and end sets STOPPED.
     */
    public static final int STATE_NOT_CREATED = 0;
    public static final int STATE_NOT_INIT = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_ERROR = 3;
    public static final int STATE_STOPPED = 4;

    public static final int SAMPLE_RATE = 44100;
    /**
     * The echo repeats the microphone a quarter of a second later.
     */
    public static final int FX_DELAY = SAMPLE_RATE / 4;

    /**
     * Read by the audio loop on every buffer; it starts true, so nothing is played or kept until a
     * caller unmutes.
     */
    public volatile boolean isMute = true;
    private volatile int state = STATE_NOT_INIT;
    private volatile float fx = 0;
    /**
     * Written by the audio thread and by stopAudio and read by getVolumeMax from other threads,
     * hence volatile.
     */
    private volatile double volumeMax = 0;
    /**
     * isRunning keeps the audio loop going; clearing it ends the loop once the read in progress
     * returns.
     */
    private volatile boolean isRunning = false, isSaveToFile = false;
    private AudioRecord audioRecord = null;
    private AudioTrack audioTrack = null;
    private Thread audioThread = null;
    /**
     * Ring of the last FX_DELAY raw microphone samples; it starts zeroed and is never cleared, so
     * the echo carries over a reset.
     */
    private final short[] echo = new short[FX_DELAY];
    /**
     * Slot in echo that holds the sample from exactly FX_DELAY samples ago; it is read before it
     * is overwritten.
     */
    private int echoPos = 0;
    /**
     * Little-endian PCM bytes played while saving was on; the audio thread appends and
     * saveAudioToFile drains, both under this object's lock.
     */
    private final ByteArrayOutputStream recording = new ByteArrayOutputStream();
    private final IBinder binder = new LocalBinder();

    /**
     * Returned by onBind so that a caller in the same process can reach this instance directly
     * through getService.
     */
    public class LocalBinder extends Binder
    {
        public BgService getService()
        {
            return BgService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onDestroy()
    {
        Log.e("BgService", "onDestroy");
        // Stops the worker and frees the devices even when no caller ran reset or end first.
        stopAudio();
        super.onDestroy();
    }

    public int getState()
    {
        return state;
    }

    /**
     * The peak of the latest microphone buffer, from 0 to 1 of full scale.
     */
    public double getVolumeMax()
    {
        return volumeMax;
    }

    public void setMute(boolean isMute_)
    {
        isMute = isMute_;
    }

    /**
     * 0 plays the microphone unchanged; up to 1 mixes in that much of the echo.
     */
    public void setFx(float fx_)
    {
        fx = fx_;
    }

    public void setSaveToFile(boolean isSaveToFile_)
    {
        isSaveToFile = isSaveToFile_;
    }

    public boolean isSaveToFile()
    {
        return isSaveToFile;
    }

    public void init()
    {
        // Set before the thread starts so that a poller never sees a READY or ERROR left over from
        // an earlier run.
        state = STATE_NOT_CREATED;
        isRunning = true;
        audioThread = new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                runAudio();
            }
        }, "BgService audio" );
        audioThread.start();
    }

    public void reset()
    {
        // Joins the worker and frees the devices first; the state is set only afterwards, so
        // pollers never see NOT_INIT while the old thread still runs.
        stopAudio();
        state = STATE_NOT_INIT;
    }

    public void end()
    {
        stopAudio();
        state = STATE_STOPPED;
        // STOPPED is set before stopSelf so that a caller polling getState can tell an ended
        // service from one that was reset.
        stopSelf();
    }

    private void runAudio()
    {
        // This is the minimum size in bytes, and the same size serves both the recorder and the
        // player. The loop reads half that many 16-bit samples on each pass.
        int bufferSize = AudioRecord.getMinBufferSize( SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT );
        try
        {
            audioRecord = new AudioRecord( MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize );
            audioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM );
            // startRecording is tried only on an initialized recorder; any other outcome leaves it
            // not recording, which the check below catches.
            if( audioRecord.getState() == AudioRecord.STATE_INITIALIZED )
                audioRecord.startRecording();
            if( audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING )
            {
                Log.e("BgService", "microphone not recording");
                state = STATE_ERROR;
                return;
            }
            audioTrack.play();
        }
        catch ( Exception e )
        {
            // Any exception from building or starting the recorder or player ends the worker with
            // ERROR; devices already built stay held until stopAudio releases them.
            Log.e("BgService", "runAudio: " + e);
            state = STATE_ERROR;
            return;
        }
        state = STATE_READY;

        // One read fills one minimum buffer: a minimum of 3584 bytes gives 1792 samples, about 41
        // ms at 44100 Hz.
        short[] buffer = new short[bufferSize / 2];
        byte[] bytes = new byte[buffer.length * 2];
        // View over bytes: putting shorts into it writes their little-endian bytes into bytes, the
        // layout handed to the player and kept for the WAV file.
        ShortBuffer bytesAsShorts = ByteBuffer.wrap( bytes ).order( ByteOrder.LITTLE_ENDIAN ).asShortBuffer();
        while( isRunning )
        {
            // Blocks until samples arrive; n is the count read, and a negative value is an error
            // code.
            int n = audioRecord.read( buffer, 0, buffer.length );
            if( n < 0 )
            {
                Log.e("BgService", "read error " + n);
                state = STATE_ERROR;
                return;
            }
            int peak = 0;
            // The peak is taken from the raw input before the echo is added, so the meter shows
            // the microphone alone. buffer[i] widens to int first, so Short.MIN_VALUE gives 32768
            // and a volumeMax of exactly 1.0.
            for( int i = 0; i < n; i++ )
                peak = Math.max( peak, Math.abs( buffer[i] ) );
            volumeMax = peak / 32768.0;
            // The echo is mixed even while muted, so the ring keeps holding the last quarter
            // second of microphone input.
            applyFx( buffer, n );
            // isRunning is checked again because the flag may have been cleared during the
            // blocking read; such a buffer is dropped.
            if( !isMute && isRunning )
            {
                // Resets the view's position to 0; without this, the second pass would run past
                // the end of bytes.
                bytesAsShorts.clear();
                bytesAsShorts.put( buffer, 0, n );
                audioTrack.write( bytes, 0, n * 2 );
                if( isSaveToFile )
                {
                    synchronized ( recording )
                    {
                        // Only unmuted, played audio is kept, so the file holds what was heard.
                        recording.write( bytes, 0, n * 2 );
                    }
                }
            }
        }
    }

    /**
     * Adds fx times the microphone sample from FX_DELAY samples earlier to each of the first n
     * samples, clipped to 16 bits. The microphone samples are kept for later calls.
     */
    void applyFx(short[] buffer, int n)
    {
        for( int i = 0; i < n; i++ )
        {
            // delayed is the raw sample from FX_DELAY (11025) samples back. buffer[i] is stored
            // before mixing, so the ring holds raw input and echoes do not stack.
            short delayed = echo[echoPos];
            echo[echoPos] = buffer[i];
            echoPos = ( echoPos + 1 ) % FX_DELAY;
            // The float product is truncated toward zero: with fx 0.5, a sample of 1000 and a
            // delayed 1000 give 1500.
            int mixed = ( int ) ( buffer[i] + fx * delayed );
            // Clamps to the 16-bit range: with fx 1 and two samples of 30000, the sum 60000
            // becomes 32767.
            buffer[i] = ( short ) Math.max( Short.MIN_VALUE, Math.min( Short.MAX_VALUE, mixed ) );
        }
    }

    private void stopAudio()
    {
        // Cleared first so the worker leaves its loop at the next check while this thread waits on
        // it.
        isRunning = false;
        if( audioThread != null )
        {
            try
            {
                // Waits at most two seconds for the current read to return and the loop to end;
                // the devices are released after either outcome.
                audioThread.join( 2000 );
            }
            catch ( InterruptedException ignored ) {}
            audioThread = null;
        }
        if( audioRecord != null )
        {
            audioRecord.release();
            audioRecord = null;
        }
        if( audioTrack != null )
        {
            audioTrack.release();
            audioTrack = null;
        }
        // Zeroed so that a meter polling getVolumeMax falls to empty once audio stops.
        volumeMax = 0;
    }

    public void saveAudioToMediaStore(String path, String fileName)
    {
        // Always takes the media store route; the file written at path is removed once it has been
        // copied.
        saveAudioToFile( path, fileName, true );
    }

    /**
     * Writes what was played while recording as a 16-bit mono PCM WAV at path/fileName and clears
     * it. With isToMediaStore the file is copied into the media store's Music folder and then
     * removed from path.
     */
    public void saveAudioToFile(String path, String fileName, boolean isToMediaStore)
    {
        byte[] data;
        synchronized ( recording )
        {
            // Copies and clears under one lock, so bytes the audio thread appends afterwards start
            // the next file instead of being lost or saved twice.
            data = recording.toByteArray();
            recording.reset();
        }
        // Nothing was kept, so no empty file is written.
        if( data.length == 0 )
            return;
        File file = new File( path, fileName );
        try( OutputStream out = new FileOutputStream( file ) )
        {
            // Standard 44-byte RIFF/WAVE header, little-endian. The RIFF size is 36 plus the data
            // length, which is the whole file minus 8. The fmt chunk is 16 bytes: PCM format 1,
            // one channel, SAMPLE_RATE, a byte rate of SAMPLE_RATE*2 = 88200 and a block of 2
            // bytes per 16-bit sample. One second of audio gives 88200 data bytes and a RIFF size
            // of 88236.
            ByteBuffer header = ByteBuffer.allocate( 44 ).order( ByteOrder.LITTLE_ENDIAN );
            header.put( "RIFF".getBytes() ).putInt( 36 + data.length ).put( "WAVE".getBytes() );
            header.put( "fmt ".getBytes() ).putInt( 16 ).putShort( ( short ) 1 ).putShort( ( short ) 1 );
            header.putInt( SAMPLE_RATE ).putInt( SAMPLE_RATE * 2 ).putShort( ( short ) 2 ).putShort( ( short ) 16 );
            header.put( "data".getBytes() ).putInt( data.length );
            out.write( header.array() );
            out.write( data );
        }
        catch ( Exception e )
        {
            Log.e("BgService", "saveAudioToFile: " + e);
            // A failed write puts nothing into the media store, and the drained bytes are not put
            // back.
            return;
        }
        if( isToMediaStore )
        {
            ContentValues values = new ContentValues();
            values.put( MediaStore.Audio.Media.DISPLAY_NAME, fileName );
            values.put( MediaStore.Audio.Media.MIME_TYPE, "audio/wav" );
            // Must match the path MediaStoreFileActivity queries for, trailing slash included, or
            // the recording is not listed.
            values.put( MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/" + MainActivity.recordDirectory + "/" );
            ContentResolver resolver = getContentResolver();
            try
            {
                // insert creates the entry, whose content is then filled by copying the finished
                // file.
                Uri uri = resolver.insert( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values );
                try( InputStream in = new FileInputStream( file ); OutputStream out = resolver.openOutputStream( uri ) )
                {
                    in.transferTo( out );
                }
                // The local file is deleted only after the copy completes; on any failure it stays
                // at path.
                file.delete();
            }
            catch ( Exception e )
            {
                Log.e("BgService", "saveAudioToMediaStore: " + e);
            }
        }
    }
}
