// Stand-in for Google's User Messaging Platform (consent SDK, com.google.android.ump): an error of
// the consent request or form. The stand-in never reports one.
package com.google.android.ump;

public class FormError {
}
