/*
 * Runs the single screen of an audio app built around the bound BgService: it gets record
 * permission, starts and binds the service, then shows either a help overlay or a set of audio
 * controls built in code. A polling chain on the main thread reads the service state every few
 * tens of milliseconds and reacts to it. Depending on the state it initialises the service, resets
 * it or reports a failure, and while the service is ready it drives a six-segment level meter. Two
 * vertical sliders set the system music volume and an effect balance for the service. A mute
 * button toggles output, and when recording is enabled, muting saves the take as a WAV file. Every
 * setting goes through a short-lived DatabaseManager, and the locale picked in onCreate chooses
 * Chinese or English for all text.
 */
package extra.chan.audio.extramic;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import extra.chan.audio.extramic.utils.DatabaseManager;
import extra.chan.audio.extramic.utils.ResolutionHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity
{
    /**
     * Holds the activity itself, so anonymous listeners and runnables can build views, toasts and
     * DatabaseManager instances without qualifying the outer class.
     */
    private Context context;
    /**
     * muteBtn stays null until initAudioLayout builds the controls, and setMute checks it before
     * changing the icon.
     */
    private ImageView vol_handle, fx_handle, muteBtn = null;
    private AdView adView;
    private FrameLayout main_layout, content_layout, f_audio, f_suggest;
    private AudioManager audioManager;
    /**
     * isMute starts true and is overwritten from the service on connect. isReady becomes true only
     * when init's ad setup finishes without throwing, and onResume leaves the service alone until
     * then. isLoop gates the polling chain. isReinitIfStop allows a single reset when the chain
     * later finds the service stopped.
     */
    private boolean isMute = true, isReady = false, isLoop = false, isReinitIfStop = false;
    /**
     * Null until onServiceConnected runs and again after a disconnect, so every use in this class
     * tests it first.
     */
    public BgService bgService = null;
    /**
     * Acquired in onResume and released and cleared in onPause, so each visible period holds at
     * most one lock.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Computed once when the class loads; before Android Q it is the base of the save folder and
     * of the folder opened by the view-record button.
     */
    public static String extPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    public static String recordDirectory = "ExtraMic";
    /**
     * Set once per onCreate and compared by identity with Locale.CHINESE wherever text is chosen,
     * so anything other than Locale.CHINESE gets English.
     */
    public static Locale locale;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.e("MainActivity", "onCreate");
        super.onCreate(savedInstanceState);

        context = this;

        // Compares the display name of the default language with the names of the Chinese locales,
        // all rendered in the same default locale. This way any Chinese region or script variant
        // counts as Chinese.
        String s = Locale.getDefault().getDisplayLanguage();
        if(
                s.contentEquals(Locale.CHINA.getDisplayLanguage())
                        || s.contentEquals(Locale.CHINESE.getDisplayLanguage())
                        || s.contentEquals(Locale.SIMPLIFIED_CHINESE.getDisplayLanguage())
                        || s.contentEquals(Locale.TRADITIONAL_CHINESE.getDisplayLanguage())
                        || s.contentEquals(Locale.PRC.getDisplayLanguage())
                        || s.contentEquals(Locale.TAIWAN.getDisplayLanguage())
        )
        {
            Log.e("Locale", "CHINESE");
            locale = Locale.CHINESE;
        }
        else
        {
            Log.e("Locale", "ENGLISH");
            locale = Locale.ENGLISH;
        }

        // Runs before init, whose layout code takes every size and position from the
        // ResolutionHandler getters.
        setContentView( R.layout.activity_main );
        ResolutionHandler.renew( context );
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        // Init the Google Mobile Ads SDK here
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            // The callback is empty, so the banner request in init does not wait for SDK
            // initialisation to finish.
            @Override public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });
        main_layout = findViewById( R.id.main_layout );
        main_layout.setBackgroundColor( 0xffffffff );
        // The drawable replaces the white colour set just above as the background.
        main_layout.setBackgroundResource( R.drawable.bg );
        // Without record permission, starting the service and building the UI wait for the result
        // of request code 1001 in onRequestPermissionsResult.
        if( ActivityCompat.checkSelfPermission( context, Manifest.permission.RECORD_AUDIO ) != PackageManager.PERMISSION_GRANTED )
            ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.RECORD_AUDIO }, 1001 );
        else
        {
            startService();
            init();
        }
    }

    /**
     * Bridges the bound service to the activity: it sets bgService on connect and clears it on
     * disconnect, and the polling chain waits while it is null.
     */
    private ServiceConnection connc = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            Log.e("MainActivity", "onServiceDisconnected");
            bgService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Log.e("MainActivity", "onServiceConnected");
            // The cast relies on the service being in this process and handing back its
            // LocalBinder.
            bgService =((BgService.LocalBinder)service).getService();
            isMute = bgService.isMute;
            // Pushes the service's mute state back through setMute, which updates the button icon.
            // If the service is muted and flagged to save, this also starts a save.
            setMute( isMute );
        }
    };

    /**
     * Starting the service before binding keeps it a started service, so unbinding in onDestroy
     * does not by itself destroy it. BIND_AUTO_CREATE creates it if needed.
     */
    private void startService()
    {
        try
        {
            startService( new Intent( context, BgService.class ) );
            bindService( new Intent( context, BgService.class ), connc, Context.BIND_AUTO_CREATE );
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if( locale == Locale.CHINESE )
                Toast.makeText( context, "初始化音訊裝置失敗", Toast.LENGTH_SHORT ).show();
            else
                Toast.makeText( context, "Fail to initialize audio components", Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * On older versions without the storage grant, the save is deferred: request code 1002 is sent
     * and saveAudioToFile runs only from onRequestPermissionsResult if the grant arrives.
     */
    public void ckWriteFilePermission()
    {
        // From Android Q on, the recording goes through the media store and needs no storage
        // permission.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission( context, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
            ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1002 );
        else saveAudioToFile();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, such as from a cancelled request, is treated like a denial. For
        // the record permission, a denial closes the activity because nothing else can work.
        if( requestCode == 1001 )
        {
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
                startService();
                init();
            }
            else finish();
        }
        else if( requestCode == 1002 )
        {
            // A storage denial just skips this save; the request is asked for again the next time
            // a mute triggers a save.
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                saveAudioToFile();
        }
    }

    /**
     * Does nothing while the service is unbound. Otherwise it makes sure the target folder exists
     * and asks the service to write the take under a timestamped name.
     */
    private void saveAudioToFile()
    {
        if( bgService != null )
        {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            {
                // From Q on, the folder lives in app-private storage and the service's media-store
                // method is used instead of a direct file write.
                String path = getFilesDir().getAbsolutePath() + "/" + recordDirectory;
                Log.e("MainActivity", "saveAudioToFile: internal path: " + path);
                try
                {
                    File folder = new File(path);
                    // mkdir creates only the last folder level, and the save call below runs
                    // whether or not this succeeded.
                    if (!folder.exists() || !folder.isDirectory())
                        folder.mkdir();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                // The pattern yields names that sort by time: year-month-day, a space, then hours,
                // minutes and seconds with no separators, plus ".wav". A take saved in the same
                // second as an earlier one gets the same name.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HHmmss");
                bgService.saveAudioToMediaStore(path, sdf.format(new java.util.Date()) + ".wav");
            }
            else
            {
                // Before Q, the folder sits directly under the external storage root.
                String path = extPath + recordDirectory;
                Log.e("MainActivity", "saveAudioToFile: path: " + path);
                try
                {
                    File folder = new File(path);
                    if (!folder.exists() || !folder.isDirectory())
                        folder.mkdir();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HHmmss");
                bgService.saveAudioToFile(path, sdf.format(new java.util.Date()) + ".wav", false);
            }
        }
    }

    /**
     * Builds the content container and the banner, and marks the activity ready. It then shows the
     * help overlay on the very first start and the audio controls on later starts.
     */
    private void init()
    {
        audioManager = ( AudioManager ) getSystemService( AUDIO_SERVICE );
        // The banner height in pixels for this screen sizes the ad view exactly.
        int adHeight = AdSize.BANNER.getHeightInPixels( context );
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        content_layout = new FrameLayout( context );
        // content_layout is added before the ad, so the banner draws on top of the content at the
        // top centre.
        main_layout.addView( content_layout, params );
        try
        {
            // The null check keeps a second banner from being added if init runs again.
            if( adView == null )
            {
                FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, adHeight );
                adParams.gravity = Gravity.CENTER_HORIZONTAL;
                adView = new AdView( context );
                adView.setLayoutParams( adParams );
                adView.setAdUnitId( getString(R.string.banner_ad_unit_id) );
                adView.setAdSize( AdSize.BANNER );
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd( adRequest );
                main_layout.addView( adView );
            }
            // Reached only if the ad setup didn't throw; onResume checks this before touching the
            // service.
            isReady = true;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            if( locale == Locale.CHINESE )
                Toast.makeText( context, "初始化程序失敗", Toast.LENGTH_SHORT ).show();
            else
                Toast.makeText( context, "Fail to initialize", Toast.LENGTH_SHORT ).show();
        }

        DatabaseManager dbManager = new DatabaseManager( context );
        try
        {
            // The first-start flag is written before the overlay is built, so the help appears
            // automatically only once even if building it fails.
            if( dbManager.isFirstStart() )
            {
                dbManager.setFirstStarted();
                initHelpLayout();
            }
            else initAudioLayout();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        dbManager.close();
    }

    /**
     * A smoothed meter level measured in segments, from 0 up to the segment count. It rises at
     * once to a louder reading and falls 0.5 per tick otherwise.
     */
    private double volLv = 0;
    /**
     * Delay in milliseconds before each polling tick runs.
     */
    private long loopDelay = 50;
    /**
     * Polls the service state on the main thread by re-posting itself on main_layout. Each branch
     * decides whether to post again, and setting isLoop to false ends the chain at the next tick.
     * The delay starts at 50 ms and stays at 20 ms once the service has been ready.
     */
    private void loop()
    {
        if( isLoop )
        {
            main_layout.postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    // A tick can already be queued when isLoop is cleared (for example in
                    // onDestroy), so it checks again and does nothing.
                    if( !isLoop ) return;
                    if( bgService != null )
                    {
                        // NOT_INIT: mutes, gives the service the stored effect balance,
                        // initialises it and keeps polling. The next ticks then see its new state.
                        if( bgService.getState() == BgService.STATE_NOT_INIT )
                        {
                            Log.e("loop", "BgService.STATE_NOT_INIT");
                            setMute(true);
                            DatabaseManager dbManager = new DatabaseManager( context );
                            float fxBalance = 0;
                            try
                            {
                                // The database stores the slider position, and the service
                                // receives one minus it, the same conversion setFxHandleY uses. A
                                // stored 0.25 gives 0.75. If the read fails, 1 - 0 is not applied;
                                // fxBalance stays 0.
                                fxBalance = 1 - dbManager.getFxVolume();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            dbManager.close();
                            bgService.setFx( fxBalance );
                            bgService.init();
                            loop();
                        }
                        else if (bgService.getState() == BgService.STATE_NOT_CREATED)
                        {
                            // NOT_CREATED: waits and polls again without touching the service.
                            Log.e("loop", "BgService.STATE_NOT_CREATED");
                            loop();
                        }
                        else if( bgService.getState() == BgService.STATE_READY )
                        {
                            loopDelay = 20;
                            try
                            {
                                // Scales the service reading by the six segments; a reading of 0.5
                                // gives 3.0.
                                double lv = volLvImgArr.length * bgService.getVolumeMax();
                                // Peak hold with decay: at 20 ms per tick, the level falls 0.5 per
                                // tick, so one segment fades every 40 ms.
                                if( lv >= volLv) volLv = lv;
                                else volLv -= 0.5;
                                // Entries are filled only when the audio layout is built, so each
                                // is checked for null and the meter updates nothing while the help
                                // overlay is the only layout.
                                for (int i = 0; i < volLvImgArr.length; i++)
                                {
                                    if(volLvImgArr[i] != null)
                                    {
                                        // Segments are stacked downward as i grows, so i = 5 is
                                        // the bottom. With volLv = 3, segments 3, 4 and 5 light (3
                                        // > 2, 1, 0) and the top three stay off.
                                        if (volLv > volLvImgArr.length - 1 - i)
                                            volLvImgArr[i].setImageResource(R.drawable.vol_lv_on);
                                        else volLvImgArr[i].setImageResource(R.drawable.vol_lv);
                                    }
                                }

                                loop();
                            }
                            catch ( Exception e )
                            {
                                e.printStackTrace();
                                // Any failure while drawing stops the chain for good until
                                // onResume restarts it.
                                isLoop = false;
                            }
                        }
                        else if( bgService.getState() == BgService.STATE_ERROR )
                        {
                            // ERROR: polling stops, and a dialog tells the user the microphone may
                            // be held by another app. Its only button closes the activity.
                            Log.e("loop", "BgService.STATE_ERROR");
                            isLoop = false;
                            runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    try
                                    {
                                        String s, s1;
                                        if( locale == Locale.CHINESE )
                                        {
                                            s = "初始化程序失敗";
                                            s1 = "請檢查是否麥克風被其他程式佔用";
                                        }
                                        else
                                        {
                                            s = "Fail to initialize";
                                            s1 = "Please check whether microphone is used by another app";
                                        }
                                        new AlertDialog.Builder( context )
                                                .setTitle( s )
                                                .setMessage( s1 )
                                                .setNeutralButton("OK", new DialogInterface.OnClickListener()
                                                {
                                                    public void onClick(DialogInterface dia, int which)
                                                    {
                                                        dia.dismiss();
                                                        finish();
                                                    }
                                                }).show();
                                    }
                                    catch ( Exception e )
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        else if( bgService.getState() == BgService.STATE_STOPPED )
                        {
                            // STOPPED: neither branch posts another tick. If onResume armed
                            // isReinitIfStop, the service is reset once and the flag is cleared;
                            // otherwise isLoop is turned off.
                            Log.e("loop", "BgService.STATE_STOPPED");
                            if( isReinitIfStop )
                            {
                                isReinitIfStop = false;
                                bgService.reset();
                            }
                            else isLoop = false;
                        }
                    }
                    else
                    {
                        // While the service is unbound, it retries through loop after 500 ms, and
                        // that retry adds loopDelay before the next check.
                        Log.e("loop", "BgService == null");
                        main_layout.postDelayed( new Runnable() {public void run(){ loop(); }}, 500 );
                    }
                }
            }, loopDelay );
        }
    }

    @Override
    public void onResume()
    {
        Log.e("MainActivity", "onResume: isReady? " + (isReady ? "T":"F"));
        super.onResume();
        try
        {
            // A partial wake lock keeps the CPU running while the activity is resumed. It is taken
            // without a timeout and depends on onPause to release it.
            if( wakeLock == null )
            {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
                wakeLock.acquire();
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        // Nothing happens here until init has completed, which covers the permission prompt shown
        // on first launch.
        if( isReady )
        {
            // Binding completes asynchronously, so the first resume after onCreate usually lands
            // here. The start and bind are repeated, and the chain polls until the connection
            // arrives.
            if( bgService == null )
            {
                Log.e("MainActivity", "onResume: bgService null");
                startService();
                isLoop = true;
                loop();
            }
            else
            {
                // A service that was never initialised or has stopped (for example after onPause
                // ended it) is reset, and polling resumes to drive it back to ready.
                if( bgService != null &&
                    (   bgService.getState() == BgService.STATE_NOT_INIT ||
                        bgService.getState() == BgService.STATE_STOPPED  )
                )
                {
                    Log.e("MainActivity", "onResume: bgService reset");
                    bgService.reset();
                    isLoop = true;
                    loop();
                }
                else
                {
                    // Any other state restarts polling if it had stopped. isReinitIfStop is armed
                    // so that, if the chain then finds the service stopped, it resets it once.
                    if( !isLoop )
                    {
                        Log.e("MainActivity", "onResume: loop");
                        isLoop = true;
                        loop();
                        isReinitIfStop = true;
                    }
                    else Log.e("MainActivity", "onResume: else");
                }
            }
        }
    }

    @Override
    public void onPause()
    {
        Log.e("MainActivity", "onPause");

        try
        {
            // Clearing the field lets the next onResume acquire a fresh lock.
            if( wakeLock != null && wakeLock.isHeld() )
            {
                wakeLock.release();
                wakeLock = null;
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        // If running in the background is off, the audio is muted and the service is ended when
        // the screen leaves. isRunInBackground returns true when its read fails, so the service
        // keeps running in that case.
        if( !isRunInBackground() && bgService != null )
        {
            setMute(true);
            bgService.end();
        }
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        Log.e("MainActivity", "onDestroy");
        // This stops the chain: a tick that is already posted does nothing.
        isLoop = false;
        if( adView != null )
        {
            adView.destroy();
            adView = null;
        }
        // Drops the banner, content and overlays so the views built in code are not kept by the
        // destroyed layout.
        main_layout.removeAllViews();
        try
        {
            // unbindService throws when the connection was never bound, as when record permission
            // was refused, so that exception is swallowed.
            unbindService( connc );
        }
        catch (Exception ignored) {}
        super.onDestroy();
    }

    /**
     * volHandleMin and volHandleMax bound the Y of the handle's top edge, matching the top and
     * bottom ends of the slider line. volHandleH is the handle's side length. The effect slider
     * uses the same three values.
     */
    private double volHandleMax = 0, volHandleMin = 0;
    private int volHandleH = 0;
    /**
     * Six meter segments ordered from top (index 0) to bottom (index 5).
     */
    private ImageView[] volLvImgArr = new ImageView[6];
    /**
     * Reads the stored slider positions, removes any help overlay, and on the first call builds
     * every control of the audio screen. Later calls only remove the overlay and leave the
     * existing controls in place.
     */
    private void initAudioLayout()
    {
        float volValue = 0, fxBalance = 0;
        DatabaseManager dbManager = new DatabaseManager( context );
        try
        {
            // If either read fails, both sliders start at position 0, the top, which sets full
            // music volume.
            fxBalance = dbManager.getFxVolume();
            volValue = dbManager.getVolume();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        dbManager.close();

        try
        {
            if( f_suggest != null && f_suggest.getParent() != null )
                (( FrameLayout ) f_suggest.getParent()).removeView( f_suggest );

            // The controls are built only once per activity; the sliders' handles are repositioned
            // only by touch.
            if( f_audio == null )
            {
                int roundW = ResolutionHandler.getWByPercentage( 0.7f );
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
                f_audio = new FrameLayout( context );

                // A 4-pixel-wide line half the screen height tall, starting a quarter of the way
                // down, so it is centred vertically.
                FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams( 4, ResolutionHandler.getHByPercentage( 0.5f ) );
                ImageView vol_line = new ImageView( context );
                vol_line.setScaleType( ImageView.ScaleType.FIT_XY );
                vol_line.setImageResource( R.drawable.vol_line );
                f_audio.addView( vol_line, lineParams );
                vol_line.setX( ResolutionHandler.getWByPercentage( 0.7f ) );
                vol_line.setY( ResolutionHandler.getHByPercentage( 0.25f ) );

                volHandleH = ResolutionHandler.getWByPercentage( 0.1f );
                FrameLayout.LayoutParams vol_handleParams = new FrameLayout.LayoutParams( volHandleH, volHandleH );
                vol_handle = new ImageView( context );
                vol_handle.setScaleType( ImageView.ScaleType.FIT_XY );
                vol_handle.setImageResource( R.drawable.vol_handle );
                f_audio.addView( vol_handle, vol_handleParams );
                // The +2 is half the 4-pixel line width, which centres the handle horizontally on
                // the line.
                vol_handle.setX( ( float ) ( vol_line.getX() + 2 - 0.5 * vol_handleParams.width ) );
                volHandleMin = vol_line.getY() - 0.5 * vol_handleParams.height;
                // Example: with the line top at 400 px, a 100 px handle and a 1000 px line, the
                // handle's top can move from 350 to 1350, so its centre travels the full length of
                // the line.
                volHandleMax = volHandleMin + lineParams.height;
                setHandleY( volValue );

                // 0.12 of the width wide and a line length plus 0.12 of the width tall, positioned
                // below to give 0.06 of the width of slack on every side of the line.
                FrameLayout.LayoutParams vol_touch_areParams = new FrameLayout.LayoutParams( ResolutionHandler.getWByPercentage( 0.12f ), ResolutionHandler.getWByPercentage( 0.12f ) + lineParams.height );
                View vol_touch_area = new View(context);
                vol_touch_area.setOnTouchListener(onTouch_volHandle);
                vol_touch_area.setLongClickable(true);
                f_audio.addView( vol_touch_area, vol_touch_areParams);
                vol_touch_area.setX( vol_line.getX() + 2 - ResolutionHandler.getWByPercentage( 0.06f ) );
                vol_touch_area.setY( vol_line.getY() - ResolutionHandler.getWByPercentage( 0.06f ) );

                // The effect line has the same height and Y as the volume line, which is why its
                // handle can share volHandleMin and volHandleMax.
                FrameLayout.LayoutParams fxlineParams = new FrameLayout.LayoutParams( 4, ResolutionHandler.getHByPercentage( 0.5f ) );
                ImageView fx_line = new ImageView( context );
                fx_line.setScaleType( ImageView.ScaleType.FIT_XY );
                fx_line.setImageResource( R.drawable.vol_line );
                f_audio.addView( fx_line, fxlineParams );
                fx_line.setX( ResolutionHandler.getWByPercentage( 0.85f ) );
                fx_line.setY( ResolutionHandler.getHByPercentage( 0.25f ) );

                FrameLayout.LayoutParams fx_handleParams = new FrameLayout.LayoutParams( volHandleH, volHandleH );
                fx_handle = new ImageView( context );
                fx_handle.setScaleType( ImageView.ScaleType.FIT_XY );
                fx_handle.setImageResource( R.drawable.fx_handle );
                f_audio.addView( fx_handle, fx_handleParams );
                fx_handle.setX( ( float ) ( fx_line.getX() + 2 - 0.5 * fx_handleParams.width ) );
                setFxHandleY( fxBalance );

                FrameLayout.LayoutParams fx_touch_areParams = new FrameLayout.LayoutParams( ResolutionHandler.getWByPercentage( 0.12f ), ResolutionHandler.getWByPercentage( 0.12f ) + lineParams.height );
                View fx_touch_area = new View(context);
                fx_touch_area.setOnTouchListener( onTouch_fxHandle );
                fx_touch_area.setLongClickable( true );
                f_audio.addView( fx_touch_area, fx_touch_areParams );
                fx_touch_area.setX( fx_line.getX() + 2 - ResolutionHandler.getWByPercentage( 0.06f ) );
                fx_touch_area.setY( fx_line.getY() - ResolutionHandler.getWByPercentage( 0.06f ) );

                int vol_lvW = ResolutionHandler.getWByPercentage( 0.09f );
                // Segments have a 16:9 width-to-height shape; marginH, 1.8 times the vertical gap,
                // pads each side of the meter column.
                int vol_lvH = ( int ) ( ResolutionHandler.getWByPercentage( 0.09f ) * 9 / 16f );
                int marginT = ResolutionHandler.getHByPercentage( 0.006f );
                int marginH = ( int ) ( marginT * 1.8 );

                // A translucent full-height column behind the segments, two side margins wider
                // than a segment.
                FrameLayout.LayoutParams meterParams = new FrameLayout.LayoutParams(marginH * 2 + vol_lvW, ResolutionHandler.getViewPortH() );
                View meter = new View(context);
                meter.setBackgroundColor( 0x55ffffff );
                f_audio.addView( meter, meterParams );
                meter.setX( ResolutionHandler.getWByPercentage( 0.28f ) );
                meter.setY( 0 );

                FrameLayout.LayoutParams vol_lvParams = new FrameLayout.LayoutParams( vol_lvW, vol_lvH );
                for ( int i = 0; i < volLvImgArr.length; i++ )
                {
                    ImageView vol_lv = new ImageView(context);
                    vol_lv.setScaleType(ImageView.ScaleType.FIT_XY);
                    vol_lv.setImageResource(R.drawable.vol_lv);
                    f_audio.addView(vol_lv, vol_lvParams);
                    vol_lv.setX(meter.getX() + marginH);
                    // The mute button is centred at 35% of the height, so the first segment starts
                    // half a button plus a margin below that point, just under the button. Each
                    // following segment is one segment height plus a gap lower.
                    vol_lv.setY((float) (ResolutionHandler.getHByPercentage( 0.35f ) + 0.5 * roundW + marginH + ( vol_lvH + marginT ) * i));
                    volLvImgArr[i] = vol_lv;
                }

                FrameLayout.LayoutParams muteParams = new FrameLayout.LayoutParams( roundW, roundW );
                ImageView muteImg = new ImageView(context);
                muteImg.setScaleType(ImageView.ScaleType.FIT_XY);
                muteImg.setImageResource( isMute ? R.drawable.btn_sound : R.drawable.btn_sound_on );
                muteImg.setOnClickListener( onClick_muteBtn );
                f_audio.addView( muteImg, muteParams );
                // The button is 70% of the width wide and starts 10% left of the screen edge, so
                // part of it is drawn off screen.
                muteImg.setX( 0 - ResolutionHandler.getWByPercentage( 0.1f ) );
                muteImg.setY( ( float ) ( ResolutionHandler.getHByPercentage( 0.35f ) - 0.5 * muteParams.height ) );
                muteBtn = muteImg;

                FrameLayout.LayoutParams helpParams = new FrameLayout.LayoutParams( ResolutionHandler.getWByPercentage( 0.08f ), ResolutionHandler.getWByPercentage( 0.08f ) );
                ImageView helpImg = new ImageView(context);
                helpImg.setScaleType(ImageView.ScaleType.FIT_XY);
                helpImg.setImageResource( R.drawable.btn_menu );
                helpImg.setOnClickListener( onClick_helpBtn );
                f_audio.addView( helpImg, helpParams );
                helpImg.setX( ResolutionHandler.getViewPortW() - helpParams.width - ResolutionHandler.getWByPercentage( 0.01f ));
                // Places the help button in the bottom-right corner, inset by 1% of the width.
                helpImg.setY( ResolutionHandler.getViewPortH() - helpParams.height - ResolutionHandler.getWByPercentage( 0.01f ));

                content_layout.addView( f_audio, params );
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            if( locale == Locale.CHINESE )
                Toast.makeText( context, "未知錯誤", Toast.LENGTH_SHORT ).show();
            else
                Toast.makeText(context, "Unknown error", Toast.LENGTH_SHORT ).show();
        }
    }

    private View.OnTouchListener onTouch_volHandle = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            // Only drag moves change the slider, so a single tap does not move the handle.
            if(motionEvent.getAction() == MotionEvent.ACTION_MOVE )
            {
                // Turns the finger's Y inside the touch area into a 0..1 slider position. It adds
                // the area's own Y and subtracts half a handle and the range start. Example: with
                // the range at 350..1350 and a handle of 100, a finger at screen Y 900 gives (900
                // - 50 - 350) / 1000 = 0.5.
                double volBarY = motionEvent.getY() + view.getY() - 0.5 * volHandleH - volHandleMin;
                double volBarRange = volHandleMax - volHandleMin;
                double item = volBarY / volBarRange;
                setHandleY(item);
            }
            // Returning false leaves the event to the view's own handling. Because the view is
            // long-clickable, it claims the gesture on the down event, which keeps the move events
            // coming here.
            return false;
        }
    };

    private View.OnTouchListener onTouch_fxHandle = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            if(motionEvent.getAction() == MotionEvent.ACTION_MOVE )
            {
                // Reuses the volume slider's range, valid because both lines share the same
                // position and length.
                double volBarY = motionEvent.getY() + view.getY() - 0.5 * volHandleH - volHandleMin;
                double volBarRange = volHandleMax - volHandleMin;
                double item = volBarY / volBarRange;
                setFxHandleY(item);
            }
            return false;
        }
    };

    private View.OnClickListener onClick_muteBtn = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            try
            {
                // Toggling through setMute also updates the icon, and muting may save a recording.
                setMute( !isMute );
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener onClick_helpBtn = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Muting first means any recording is saved before the help overlay covers the
            // controls.
            setMute(true);
            initHelpLayout();
        }
    };

    /**
     * Clamps the position to 0..1, sets the music stream volume, moves the handle and, only if
     * those succeeded, stores the position. Position 0 is the top and gives full volume.
     */
    private void setHandleY(double item)
    {
        if( item > 1 ) item = 1;
        if( item < 0 ) item = 0;
        boolean isVolSet = false;
        try
        {
            // The cast truncates. Example: with a maximum of 15 and a position of 0.3, the volume
            // is (int)(0.7 × 15) = 10. At position 1 it is 0.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ( int ) ( ( 1 - item ) * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ), 0 );
            vol_handle.setY( ( float ) ( volHandleMin + item * ( volHandleMax - volHandleMin ) ) );
            isVolSet = true;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        // The position is stored only when the volume change and the handle move both succeeded.
        if( isVolSet )
        {
            DatabaseManager dbManager = new DatabaseManager( context );
            try
            {
                dbManager.setVolume((float) item);
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
            dbManager.close();
        }
    }

    /**
     * Clamps to 0..1, moves the effect handle, gives the service one minus the position and stores
     * the raw position.
     */
    private void setFxHandleY(double item)
    {
        if( item > 1 ) item = 1;
        if( item < 0 ) item = 0;
        fx_handle.setY( ( float ) ( volHandleMin + item * ( volHandleMax - volHandleMin ) ) );
        // With no bound service the position is only stored; the polling chain applies it on the
        // next initialisation.
        if( bgService != null )
            bgService.setFx(1 - (float) item);
        DatabaseManager dbManager = new DatabaseManager( context );
        try
        {
            dbManager.setFxVolume((float) item);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        dbManager.close();
    }

    /**
     * Lays a dimmed overlay over the audio controls with connection tips, two persisted toggles, a
     * button to view recordings and a back button. The back button returns through
     * initAudioLayout.
     */
    private void initHelpLayout()
    {
        DatabaseManager dbManager = new DatabaseManager( context );
        try
        {
            // A new overlay is created on every call, and f_suggest points at the newest one,
            // which is the one initAudioLayout removes.
            f_suggest = new FrameLayout( context );
            f_suggest.setBackgroundColor( 0x99000000 );
            // Setting a listener, even a null one, makes the overlay clickable, so taps on it do
            // not reach the controls beneath.
            f_suggest.setOnClickListener( null );
            content_layout.addView( f_suggest );

            FrameLayout.LayoutParams per = new FrameLayout.LayoutParams ( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            per.gravity = Gravity.CENTER;
            per.topMargin = 2 * ResolutionHandler.getPaddingH();
            per.leftMargin = ResolutionHandler.getPaddingW();
            per.rightMargin = ResolutionHandler.getPaddingW();

            LinearLayout ll = new LinearLayout( context );
            ll.setGravity( Gravity.CENTER );
            ll.setOrientation( LinearLayout.VERTICAL );

            LinearLayout.LayoutParams per2 = new LinearLayout.LayoutParams ( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            TextView suggest = new TextView( context );
            suggest.setTextSize( ResolutionHandler.fontsize_default );
            suggest.setPadding( ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH() );
            if( locale == Locale.CHINESE )
                suggest.setText( "建議接駁方法\ufe55\n\n1. 透過 3.5Jack 連接外置喇叭\n\n2. 對準內置麥克風說話\n\n*麥克風和喇叭太近會使喇叭聲音進入麥克風" );
            else
                suggest.setText( "Suggestion:\n\n1. Connect to an external speaker via 3.5Jack\n\n2. Speak in front of the internal microphone\n\n*Sound from speaker may go into mic when mic and speaker are too close" );
            suggest.setTextColor( 0xff454545 );
            suggest.setBackgroundColor( 0xffdddddd );
            ll.addView( suggest, per2 );

            LinearLayout.LayoutParams per3 = new LinearLayout.LayoutParams ( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            per3.topMargin = ResolutionHandler.getPaddingH();
            LinearLayout ll2 = new LinearLayout( context );
            ll2.setOrientation( LinearLayout.VERTICAL );
            ll2.setBackgroundColor( 0xffdddddd );
            LinearLayout.LayoutParams per4 = new LinearLayout.LayoutParams ( ResolutionHandler.getWByPercentage( 0.5f ), ViewGroup.LayoutParams.WRAP_CONTENT );
            per4.setMargins( ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH() );
            CheckBox ckRunInBg = new CheckBox( context );
            if( locale == Locale.CHINESE )
                ckRunInBg.setText( "在背景運行" );
            else
                ckRunInBg.setText( "Run in background" );
            ckRunInBg.setTextColor( 0xff454545 );
            ckRunInBg.setTextSize( ResolutionHandler.fontsize_default );
            // The initial checkbox states come from the dbManager opened at the top, which is
            // closed after the whole overlay is built.
            ckRunInBg.setChecked( dbManager.isRunInBackground() );
            ckRunInBg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                {
                    DatabaseManager dbManager = new DatabaseManager( context );
                    try
                    {
                        // Each toggle is saved at once through its own manager; the background
                        // choice is read again in onPause.
                        dbManager.setIsRunInBackground( b );
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    dbManager.close();
                }
            } );
            ll2.addView( ckRunInBg, per4 );
            ll.addView( ll2, per3 );

            LinearLayout.LayoutParams per5 = new LinearLayout.LayoutParams ( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            per5.topMargin = ResolutionHandler.getPaddingH();
            per5.bottomMargin = ResolutionHandler.getPaddingH();
            LinearLayout ll3 = new LinearLayout( context );
            ll3.setOrientation( LinearLayout.VERTICAL );
            ll3.setBackgroundColor( 0xffdddddd );
            LinearLayout.LayoutParams per6 = new LinearLayout.LayoutParams ( ResolutionHandler.getWByPercentage( 0.5f ), ViewGroup.LayoutParams.WRAP_CONTENT );
            per6.setMargins(ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH());
            CheckBox ckIsSaveFile = new CheckBox( context );
            if( locale == Locale.CHINESE )
                ckIsSaveFile.setText( "關閉靜音時錄音" );
            else
                ckIsSaveFile.setText( "Record when unmute" );
            ckIsSaveFile.setTextColor( 0xff454545 );
            ckIsSaveFile.setTextSize( ResolutionHandler.fontsize_default );
            // The recording choice is read by setMute at the next unmute, so changing it affects
            // the following take.
            ckIsSaveFile.setChecked( dbManager.isSaveFile() );
            ckIsSaveFile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                {
                    DatabaseManager dbManager = new DatabaseManager( context );
                    try
                    {
                        dbManager.setIsSaveFile( b );
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    dbManager.close();
                }
            } );
            ll3.addView( ckIsSaveFile, per6 );

            LinearLayout.LayoutParams per7 = new LinearLayout.LayoutParams ( ResolutionHandler.getWByPercentage( 0.5f ) + ResolutionHandler.getPaddingW() * 2, ViewGroup.LayoutParams.WRAP_CONTENT );
            Button showRecordingsBtn = new Button( context );
            showRecordingsBtn.setTextSize( ResolutionHandler.fontsize_default );
            showRecordingsBtn.setPadding(ResolutionHandler.getPaddingW() * 2, ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingW() * 2, ResolutionHandler.getPaddingH() );
            if( locale == Locale.CHINESE )
                showRecordingsBtn.setText("查看錄音");
            else
                showRecordingsBtn.setText("View record");
            showRecordingsBtn.setBackgroundColor( 0xff4594da );
            showRecordingsBtn.setTextColor( 0xffffffff );
            showRecordingsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // From Q on, recordings are listed by MediaStoreFileActivity, matching the
                    // media-store save path.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                    {
                        Intent intent = new Intent(context, MediaStoreFileActivity.class);
                        startActivity(intent);
                    }
                    else
                    {
                        // Before Q, it asks for an app that can open the record folder by path and
                        // shows a toast when none can handle the intent.
                        Uri selectedUri = Uri.parse(extPath + recordDirectory);
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.setDataAndType(selectedUri, "resource/folder");

                        if (intent.resolveActivityInfo(getPackageManager(), 0) != null) startActivity(intent);
                        else runOnUiThread(new Runnable() {public void run(){Toast.makeText(context, "No app to view folder", Toast.LENGTH_SHORT).show();}});
                    }
                }
            });
            ll3.addView( showRecordingsBtn, per7 );
            ll.addView( ll3, per5 );

            LinearLayout.LayoutParams per8 = new LinearLayout.LayoutParams ( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            // The back button is spaced from the content by a left margin in landscape and a top
            // margin otherwise.
            if( ResolutionHandler.islandscape() ) per8.leftMargin = ResolutionHandler.getPaddingH() * 2;
            else per8.topMargin = ResolutionHandler.getPaddingH() * 2;

            Button backBtn = new Button( context );
            backBtn.setTextSize( ResolutionHandler.fontsize_default );
            backBtn.setPadding( ResolutionHandler.getPaddingW() * 2, ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingW() * 2, ResolutionHandler.getPaddingH() );
            if( locale == Locale.CHINESE )
                backBtn.setText("返回");
            else
                backBtn.setText("Back");
            backBtn.setBackgroundColor( 0xff999999 );
            backBtn.setTextColor( 0xffffffff );
            backBtn.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Returning runs initAudioLayout, which removes the overlay and builds the
                    // audio controls if they don't exist yet.
                    initAudioLayout();
                }
            });
            ll.addView( backBtn, per8 );

            f_suggest.addView( ll, per );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            if( locale == Locale.CHINESE )
                Toast.makeText( context, "未知錯誤", Toast.LENGTH_SHORT ).show();
            else
                Toast.makeText(context, "Unknown error", Toast.LENGTH_SHORT ).show();
        }
        dbManager.close();
    }

    /**
     * Reads the run-in-background setting, falling back to true when the read fails.
     */
    private boolean isRunInBackground()
    {
        boolean isRunInBg = true;
        DatabaseManager dbManager = new DatabaseManager( context );
        try
        {
            isRunInBg = dbManager.isRunInBackground();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        dbManager.close();
        return isRunInBg;
    }

    /**
     * Records the new state and syncs it to the service when bound. Unmuting first passes in the
     * current save-to-file setting, and muting while the service is saving starts the save. The
     * button icon is updated last.
     */
    private void setMute( boolean isMute_ )
    {
        isMute = isMute_;
        if( bgService != null )
        {
            if(!isMute)
            {
                // The recording setting is read only when unmuting, so it is fixed for the length
                // of each unmuted take.
                DatabaseManager dbManager = new DatabaseManager(context);
                boolean isSaveFile = false;
                try
                {
                    isSaveFile = dbManager.isSaveFile();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                dbManager.close();
                bgService.setSaveToFile(isSaveFile);
            }

            bgService.setMute(isMute);

            // Muting ends a recording. Before Q, saving first checks storage permission, and if
            // the request is denied, nothing is saved.
            if(isMute && bgService.isSaveToFile())
                ckWriteFilePermission(); // save the recording made while unmuted
        }

        // The button is null until the audio layout exists; the next build picks its icon from
        // isMute.
        if( muteBtn != null )
            muteBtn.setImageResource( isMute ? R.drawable.btn_sound : R.drawable.btn_sound_on );
    }
}
