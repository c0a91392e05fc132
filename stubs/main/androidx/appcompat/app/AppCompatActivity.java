// Stand-in for AndroidX AppCompat's AppCompatActivity: a plain Activity. The real library comes only
// as AARs whose resources this build's aapt cannot link, and MainActivity uses nothing of it but
// the base class.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity
{
}
