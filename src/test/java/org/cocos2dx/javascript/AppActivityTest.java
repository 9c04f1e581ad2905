/*
 * Checks that callTS turns a name and a JSON object into one script line and that this line
 * reaches the engine's bridge.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startsAndAnswersTheScripts() throws Exception {
        AppActivity app = Scripts.start();
        app.callTS("GetWifiList", new JSONObject().put("type", 1));
        // Scripts.calls() idles the main looper first, which runs the posted evaluation before the
        // log is read.
        assertEquals(List.of("GetWifiList({\"type\":1})"), Scripts.calls());
    }
}
