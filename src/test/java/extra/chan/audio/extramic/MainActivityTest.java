/*
 * Checks MainActivity's start-up through the real launch path: the microphone permission request
 * and its answers, and the help overlay that comes before the controls only on a first launch.
 */
package extra.chan.audio.extramic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends AppTestBase
{
    @Test
    public void microphonePermissionIsAskedAndDenialFinishes()
    {
        // Built without granting the microphone, so the activity must ask for it with request code
        // 1001.
        MainActivity denied = Robolectric.buildActivity( MainActivity.class ).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf( denied ).getLastRequestedPermission();
        assertEquals( 1001, request.requestCode );
        assertArrayEquals( new String[]{ Manifest.permission.RECORD_AUDIO }, request.requestedPermissions );
        denied.onRequestPermissionsResult( 1001, request.requestedPermissions, new int[]{ PackageManager.PERMISSION_DENIED } );
        assertTrue( denied.isFinishing() );
        // A denied request finishes the activity without starting BgService.
        assertNull( shadowOf( app ).peekNextStartedService() );

        MainActivity granted = Robolectric.buildActivity( MainActivity.class ).setup().get();
        // Answered with the same permissions array; a grant starts BgService and leaves the help
        // overlay up.
        granted.onRequestPermissionsResult( 1001, request.requestedPermissions, new int[]{ PackageManager.PERMISSION_GRANTED } );
        assertFalse( granted.isFinishing() );
        assertEquals( BgService.class.getName(), shadowOf( app ).getNextStartedService().getComponent().getClassName() );
        assertNotNull( viewWithText( granted, "Suggestion:" ) );
    }

    @Test
    public void firstLaunchShowsHelpOverlayThenControls()
    {
        MainActivity activity = launch().get();
        assertNotNull( viewWithText( activity, "Suggestion:" ) );
        assertTrue( viewWithText( activity, "Run in background" ) instanceof CheckBox );
        assertTrue( viewWithText( activity, "Record when unmute" ) instanceof CheckBox );
        assertNotNull( viewWithText( activity, "View record" ) );

        // Closing the overlay shows the mute button, six meter bars, both slider handles and their
        // two touch areas.
        viewWithText( activity, "Back" ).performClick();
        assertNull( viewWithText( activity, "Suggestion:" ) );
        assertEquals( 1, images( activity, R.drawable.btn_sound ).size() );
        assertEquals( 6, images( activity, R.drawable.vol_lv ).size() );
        assertEquals( 1, images( activity, R.drawable.vol_handle ).size() );
        assertEquals( 1, images( activity, R.drawable.fx_handle ).size() );
        assertEquals( 2, touchAreas( activity ).size() );

        // Same test and app, so the first launch is remembered and the overlay is skipped.
        MainActivity second = launch().get();
        assertNull( viewWithText( second, "Suggestion:" ) );
        assertEquals( 1, images( second, R.drawable.btn_sound ).size() );
    }
}
