/* Stand-in for the AdMob banner (ads are not rebuilt here); see BaseAdView. */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
