/*
 * Application class of the app, adding nothing beyond the platform default.
 */
package com.dorravia.dartsscoreboard;

import android.app.Application;

public class MyApplication extends Application {
}
