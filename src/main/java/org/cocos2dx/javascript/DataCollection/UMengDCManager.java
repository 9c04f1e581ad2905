/*
 * Wraps the imported analytics SDK. initUMengSDK registers the app for phone devices on the
 * "Android_Official" channel, and SaveEventObject forwards a custom event with its attribute map.
 * The single instance keeps the first context given to getInstance and uses it for both calls.
 */
package org.cocos2dx.javascript.DataCollection;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

public class UMengDCManager {
    private static final String TAG = "UMengDCManager";
    private static UMengDCManager instance;
    private Context context;

    private UMengDCManager(Context context) {
        this.context = context;
    }

    public static UMengDCManager getInstance(Context context) {
        if (instance == null) {
            instance = new UMengDCManager(context);
        }
        return instance;
    }

    // 保存事件
    public void SaveEventObject(String eventId, Map<String, Object> objects) {
        MobclickAgent.onEventObject(context, eventId, objects);
    }

    public void initUMengSDK() {
        UMConfigure.init(
                context,
                "YOUR_UMENG_APP_KEY",
                "Android_Official",
                UMConfigure.DEVICE_TYPE_PHONE,
                "" // Push 推送 Secret，如果不使用推送可传空字符串
        );
    }
}
