// Stand-in for Google's User Messaging Platform (consent SDK, com.google.android.ump), which no
// registry here serves. Plain: the update always succeeds, consent is never required, so the form
// is never shown and the dismissed listener is called at once without an error.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        // The success listener runs inside requestConsentInfoUpdate itself, while the SDK calls
        // back later.
        return (activity, params, onSuccess, onFailure) -> onSuccess.onConsentInfoUpdateSuccess();
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
