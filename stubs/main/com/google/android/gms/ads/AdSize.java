// Stand-in for Google Mobile Ads' ad size: the 320 x 50 dp banner.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize
{
    /**
     * Height only; the library's BANNER also carries a width of 320.
     */
    public static final AdSize BANNER = new AdSize(50);

    private final int heightDp;

    private AdSize(int heightDp)
    {
        this.heightDp = heightDp;
    }

    public int getHeightInPixels(Context context)
    {
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }
}
