// Stand-in for AndroidX Core's ActivityCompat: the two calls MainActivity makes, handed to the
// framework's own permission methods.
package androidx.core.app;

import android.app.Activity;
import android.content.Context;

/**
 * Framework calls only, with no AndroidX fallback below API 23.
 */
public class ActivityCompat
{
    public static int checkSelfPermission(Context context, String permission)
    {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode)
    {
        activity.requestPermissions(permissions, requestCode);
    }
}
