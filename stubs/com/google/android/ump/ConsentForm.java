// Stand-in for Google's User Messaging Platform (consent SDK, com.google.android.ump): the consent
// form. Only the members the app calls.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
