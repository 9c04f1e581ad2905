package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.cocos2dx.javascript.Audio.AudioRecorderManager;
import org.cocos2dx.javascript.DataCollection.UMengDCManager;
import org.cocos2dx.javascript.ble.BLEManager;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as the launcher does and reads what reached the engine's script bridge. */
final class Scripts {
    private Scripts() {}

    /** Starts AppActivity with the managers' singletons cleared, as in a new process. */
    static AppActivity start() throws Exception {
        for (Class<?> manager : new Class<?>[]{AudioRecorderManager.class, BLEManager.class,
                UMengDCManager.class}) {
            Field instance = manager.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ShadowLog.clear();
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** The script lines evaluated so far, after the engine's GL thread has run. */
    static List<String> calls() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    /** The file's bytes, or none while it is missing. */
    static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** Whether the condition holds within ten seconds, for work on the app's own threads. */
    static boolean eventually(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        return condition.getAsBoolean();
    }
}
