/* Stand-in for AdMob's banner size (ads are not rebuilt here): the width asked for, a banner's height. */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // The height is fixed at 50 here; the SDK works it out from the device and the width.
        return new AdSize(width, 50);
    }
}
