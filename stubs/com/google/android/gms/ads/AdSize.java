/*
 * Stand-in for Google Mobile Ads' AdSize: not the real SDK. A width and height in dp; SMART_BANNER
 * is full width with the height the real SDK gives it (32, 50 or 90 dp by screen height).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int heightDp = height;
        if (height == -2) {
            int screenHeightDp = (int) (metrics.heightPixels / metrics.density);
            heightDp = screenHeightDp <= 400 ? 32 : (screenHeightDp <= 720 ? 50 : 90);
        }
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, metrics);
    }
}
