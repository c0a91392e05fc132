/*
 * Caches the display's pixel width and height as statics and scales them by fractions, truncating
 * to whole pixels. Every getter reads the cached values, which stay 0 until renew is called.
 */
package extra.chan.audio.extramic.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Holds the screen's size in pixels, read by renew(), and turns fractions of it into whole pixels
 * for layouts built in code.
 */
public class ResolutionHandler
{
    /**
     * Text size in scaled pixels, as TextView.setTextSize takes it.
     */
    public static float fontsize_default = 16;
    private static int viewPortW = 0, viewPortH = 0;

    public static void renew(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        viewPortW = metrics.widthPixels;
        viewPortH = metrics.heightPixels;
    }

    public static int getViewPortW()
    {
        return viewPortW;
    }

    public static int getViewPortH()
    {
        return viewPortH;
    }

    public static int getWByPercentage(float percentage)
    {
        // The cast truncates: a 1080-pixel width times 0.03 gives 32.4, so 32.
        return ( int ) ( viewPortW * percentage );
    }

    public static int getHByPercentage(float percentage)
    {
        return ( int ) ( viewPortH * percentage );
    }

    public static int getPaddingW()
    {
        return getWByPercentage( 0.03f );
    }

    public static int getPaddingH()
    {
        return getHByPercentage( 0.015f );
    }

    public static boolean islandscape()
    {
        // A square screen counts as not landscape.
        return viewPortW > viewPortH;
    }
}
