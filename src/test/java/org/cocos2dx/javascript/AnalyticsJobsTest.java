package org.cocos2dx.javascript;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {
    /**
     * One test for both jobs: the SDK starts once a process and keeps the first test's context,
     * so a second test could not see what it stores. It writes the events it holds to its store
     * when the process ends.
     */
    @Test
    public void startsTheSdkAndRecordsAnEvent() throws Exception {
        AppActivity app = Scripts.start();
        AppActivity.initUMengSDK();
        File exid = new File(app.getFilesDir(), "exid.dat");
        assertTrue(Scripts.eventually(() -> {
            String text = new String(Scripts.read(exid), StandardCharsets.UTF_8);
            return text.contains("YOUR_UMENG_APP_KEY") && text.contains("Android_Official");
        }));

        AppActivity.SaveEventObject("level_end", "{\"level\":3,\"result\":\"win\"}");
        File store = app.getDatabasePath("ua.db");
        assertTrue(Scripts.eventually(() -> {
            MobclickAgent.onKillProcess(app);
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(store.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor events = db.rawQuery("SELECT __e FROM __et WHERE __e = ?", new String[]{"level_end"})) {
                return events.moveToFirst();
            } catch (Exception e) {
                return false;
            }
        }));
    }
}
