/*
 * Loads the msaoaidsec native library once, when the application process starts.
 */
package com.pridavik.xnafxd;

import android.app.Application;

public class AppApplication extends Application {
    @Override
    public void onCreate () {
        super.onCreate();
        System.loadLibrary("msaoaidsec");
    }
}
