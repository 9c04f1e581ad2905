/*
 * Hosts the game and connects its scripts to three native managers: recording and uploading a
 * voice clip, setting up a device's Wi-Fi over Bluetooth LE, and recording analytics events.
 * onCreate stores the running activity in the static app field and asks for the microphone,
 * Bluetooth and location permissions. Each static bridge method then fetches a manager's singleton
 * with that activity and forwards the call, parsing JSON text into a JSONObject where needed.
 * Results go back to the scripts through callTS, which queues a funcName(json) line on the
 * engine's GL thread. onCreate must therefore run before any bridge method, or the managers are
 * handed a null activity.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.javascript.Audio.AudioRecorderManager;
import org.cocos2dx.javascript.DataCollection.UMengDCManager;
import org.cocos2dx.javascript.ble.BLEManager;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏主 Activity。
 * The game's scripts call the static methods below through the engine's reflection bridge
 * (only int, float, boolean and String cross it, so objects come as JSON text); Java answers
 * them through callTS.
 */
public class AppActivity extends Cocos2dxActivity {
    private static final String TAG = "AppActivity";
    /**
     * The activity that every static bridge method passes to the managers' getInstance; it stays
     * null until onCreate runs.
     */
    private static AppActivity app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the permission request so that bridge calls made from here on already reach a
        // live activity.
        app = this;
        // 录音、BLE 扫描与连接、定位（BLE 扫描需要）
        requestPermissions(new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION
        }, 1);
    }

    /**
     * 调用脚本函数：evaluates funcName(data) on the engine's GL thread.
     */
    public void callTS(String funcName, JSONObject data) {
        // JSONObject.toString yields compact JSON, so callTS("GetWifiList", {type:1}) builds the
        // line GetWifiList({"type":1}); funcName is inserted as it is and must name a script
        // function.
        String script = funcName + "(" + data + ")";
        // Evaluation is queued rather than run here, so callers on background threads, such as the
        // upload thread, can report results safely.
        runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString(script));
    }

    /**
     * 上传声纹：POSTs the recording as multipart/form-data to params "url", with every other
     * param as a text field and the file as "file"; the result goes to the scripts as
     * AudioUploadResult.
     */
    public void startUploadRecord(JSONObject params) {
        // The file is looked up on the calling thread; reading and sending it happen on the new
        // thread below, because Android rejects network work on the main thread.
        File file = AudioRecorderManager.getInstance(this).getAudioFile();
        new Thread(() -> {
            boolean success = false;
            String text;
            try {
                // The timestamp makes the boundary unlikely to appear inside the WAV bytes, which
                // would split the part early.
                String boundary = "----VoiceprintBoundary" + System.currentTimeMillis();
                StringBuilder head = new StringBuilder();
                // Each param other than url becomes one text part; for {"url":"…","userId":"42"}
                // the head gains name="userId", a blank line, then 42.
                for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (key.equals("url")) continue;
                    head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                            .append(key).append("\"\r\n\r\n").append(params.get(key)).append("\r\n");
                }
                // The file part's header goes last in the head, so the raw WAV bytes written next
                // form its body.
                head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                        .append(file.getName()).append("\"\r\nContent-Type: audio/wav\r\n\r\n");

                // getString throws JSONException when url is missing; the catch below turns that
                // into a failed result carrying the exception's message.
                HttpURLConnection conn = (HttpURLConnection) new URL(params.getString("url")).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // The stream is closed before getResponseCode, which completes the request body
                // and sends it.
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                    out.write(Files.readAllBytes(file.toPath()));
                    // The closing boundary ends with "--", which marks the end of the multipart
                    // body.
                    out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                // Only 2xx codes count as success: 200 / 100 = 2 passes, while 302 / 100 = 3 and
                // 404 / 100 = 4 fail.
                success = code / 100 == 2;
                if (success) {
                    try (InputStream in = conn.getInputStream()) {
                        text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                } else {
                    // On a non-2xx answer the body is not read and the error is just the status,
                    // e.g. "HTTP 500".
                    text = "HTTP " + code;
                }
                conn.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "上传声纹失败: ", e);
                text = e.getMessage();
            }
            try {
                JSONObject result = new JSONObject();
                result.put("success", success);
                // The text goes under "data" on success and under "error" otherwise, so the script
                // can check success before picking a field.
                result.put(success ? "data" : "error", text);
                callTS("AudioUploadResult", result);
            } catch (JSONException e) {
                Log.e(TAG, "AudioUploadResult: ", e);
            }
        }).start();
    }

    // ---- 录音 ----
    public static void startRecord() {
        // All of the static methods below run through the engine bridge, so they take only bridge
        // types and fetch the singleton from app each time.
        AudioRecorderManager.getInstance(app).startRecord();
    }

    public static void stopRecord() {
        AudioRecorderManager.getInstance(app).stopRecord();
    }

    public static int getCurrentVolumePercent() {
        return AudioRecorderManager.getInstance(app).getCurrentVolumePercent();
    }

    public static void playRecord() {
        AudioRecorderManager.getInstance(app).playRecord();
    }

    public static void stopPlay() {
        AudioRecorderManager.getInstance(app).stopPlay();
    }

    public static void deleteRecord() {
        AudioRecorderManager.getInstance(app).deleteRecord();
    }

    /**
     * Malformed JSON throws JSONException here, before the manager is reached.
     */
    public static void startUploadRecord(String paramsJson) throws JSONException {
        AudioRecorderManager.getInstance(app).startUploadRecord(new JSONObject(paramsJson));
    }

    // ---- BLE 配网 ----
    public static void startScan(String serviceUuid, String characteristicUuid, String deviceName) {
        BLEManager.getInstance(app).startScan(serviceUuid, characteristicUuid, deviceName);
    }

    public static void sendGetWifiListCommand() {
        BLEManager.getInstance(app).sendGetWifiListCommand();
    }

    public static void sendWifiConfig(String configJson) throws JSONException {
        BLEManager.getInstance(app).sendWifiConfig(new JSONObject(configJson));
    }

    public static void disconnectBLE() {
        BLEManager.getInstance(app).disconnectBLE();
    }

    public static boolean isBluetoothEnabled() {
        return BLEManager.getInstance(app).isBluetoothEnabled();
    }

    public static boolean isLocationEnabled() {
        return BLEManager.getInstance(app).isLocationEnabled();
    }

    // ---- 数据统计 ----
    public static void initUMengSDK() {
        UMengDCManager.getInstance(app).initUMengSDK();
    }

    /**
     * Only the top-level keys are copied; for {"level":3,"result":"win"} the map gets level → 3
     * and result → "win", and any nested object stays a JSONObject value.
     */
    public static void SaveEventObject(String eventId, String attributesJson) throws JSONException {
        JSONObject json = new JSONObject(attributesJson);
        Map<String, Object> objects = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            objects.put(key, json.get(key));
        }
        UMengDCManager.getInstance(app).SaveEventObject(eventId, objects);
    }
}
