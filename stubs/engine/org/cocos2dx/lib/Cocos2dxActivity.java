// Stand-in for the game engine's activity (the engine is not in this repo): there is no GL
// thread here, so runOnGLThread runs its task on the UI thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {
    public void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
