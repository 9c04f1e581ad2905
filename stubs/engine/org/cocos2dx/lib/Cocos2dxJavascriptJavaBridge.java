// Stand-in for the game engine's script bridge (the engine is not in this repo): there are no
// game scripts here, so evalString only logs the script line it is given.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String value) {
        Log.i("Cocos2dxJavascriptJavaBridge", value);
    }
}
