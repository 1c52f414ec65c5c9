/*
 * Stand-in for the Cocos2d-x engine's activity. The engine (its GL surface, renderer and game
 * loop) is not rebuilt here: this activity only starts like the engine's and runs the work that is
 * queued for the GL thread, in order, on the main looper.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {
    private final Handler mGLHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void runOnGLThread(Runnable runnable) {
        // Runs queued work on the main thread, not Cocos2d-x's GL thread.
        mGLHandler.post(runnable);
    }
}
