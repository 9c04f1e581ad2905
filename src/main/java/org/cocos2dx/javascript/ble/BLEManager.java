/*
 * Finds a BLE peripheral by advertised name, connects, and exchanges JSON messages over one
 * characteristic to read and set its Wi-Fi configuration. startScan stores the service UUID,
 * characteristic UUID and name, then scans with a 10-second timeout. The first result with that
 * name stops the scan, and connectToDevice runs 500 ms later. The GATT callback chains connect,
 * MTU request, service discovery and notification setup one step at a time, then asks for the
 * Wi-Fi list. Notifications are parsed as JSON and passed to the AppActivity's callTS by type, so
 * the stored context must be an AppActivity.
 */
package org.cocos2dx.javascript.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BLEManager 是一个单例类，负责处理与 BLE 设备的连接、数据读写等操作。
 */
public class BLEManager {
    private static final String TAG = "BLEManager"; // 日志标签
    private static BLEManager instance;             // 单例实例

    // BLE 相关 UUID 和名称
    private String SERVICE_UUID;            // BLE 服务 UUID
    /**
     * Set by startScan and read later by the GATT callback and both send methods, so those only
     * work after a scan has stored them and a connection has discovered services.
     */
    private String CHARACTERISTIC_UUID;     // BLE 特征值 UUID
    private String BLE_NAME;                // BLE 设备名称

    private Context context;               // 应用上下文
    private BluetoothAdapter bluetoothAdapter;  // 蓝牙适配器
    private BluetoothLeScanner bluetoothLeScanner; // BLE 扫描器
    private BluetoothGatt bluetoothGatt;       // BLE 连接对象

    // BLE 扫描回调
    private ScanCallback scanCallback;
    // 旧版扫描回调（未使用）
    private BluetoothAdapter.LeScanCallback leScanCallback;

    // 扫描超时处理
    private Handler scanTimeoutHandler;
    /**
     * Kept as fields so stopBleScan can cancel a pending timeout when the device is found or the
     * scan is stopped.
     */
    private Runnable scanTimeoutRunnable;

    /**
     * 单例获取方法
     */
    public static BLEManager getInstance(Context context) {
        // Only the first context is kept and later arguments are ignored; it is cast to
        // AppActivity whenever a result is reported.
        if (instance == null) {
            instance = new BLEManager(context);
        }
        return instance;
    }

    /**
     * 私有构造方法
     */
    private BLEManager(Context context) {
        this.context = context;
        // 获取蓝牙适配器
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * 连接到指定设备
     * @param device 要连接的蓝牙设备
     */
    private void connectToDevice(BluetoothDevice device) {
        // The client of an earlier link, dropped or failed, is closed before the field is reused.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        // 连接设备，使用 BluetoothGattCallback 回调监听连接状态及服务发现
        bluetoothGatt = device.connectGatt(context, false, new BluetoothGattCallback() {
            /**
             * 连接状态改变回调
             */
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Only newState is checked, not status. A drop sends BLEDisconnected with an empty
                // object and nothing reconnects.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "连接成功：" + device.getAddress());
                    // 连接成功后请求 MTU
                    gatt.requestMtu(512);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.w(TAG, "连接断开：" + device.getAddress());
                    ((AppActivity)context).callTS("BLEDisconnected", new JSONObject());
                }
            }

            /**
             * MTU 设置回调
             */
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                // On failure the chain stops here with code 3 and services are never discovered.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.i(TAG, "MTU 设置成功: " + mtu);
                    // MTU 设置成功后，发现服务
                    gatt.discoverServices();
                } else {
                    Log.w(TAG, "设置 MTU 失败");
                    BLEErrorCallBack(3);
                }
            }

            /**
             * 服务发现回调
             */
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e(TAG, "服务发现失败，status=" + status);
                    BLEErrorCallBack(4);
                    return;
                }
                // 根据 SERVICE_UUID 查找服务
                BluetoothGattService service = gatt.getService(UUID.fromString(SERVICE_UUID));
                if (service == null) {
                    Log.e(TAG, "未找到指定服务: " + SERVICE_UUID);
                    BLEErrorCallBack(5);
                    return;
                }

                // 根据 CHARACTERISTIC_UUID 查找特征值
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(CHARACTERISTIC_UUID));
                if (characteristic == null) {
                    Log.e(TAG, "未找到指定特征值: " + CHARACTERISTIC_UUID);
                    BLEErrorCallBack(6);
                    return;
                }

                // 启用 BLE 特征值的 notify 通知
                boolean success = gatt.setCharacteristicNotification(characteristic, true);
                if (success) {
                    // 获取 CCCD descriptor，用于开启 notify
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
                    );
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                        Log.i(TAG, "已开启 notify 订阅");

                        // 延迟 500ms 再请求 Wi-Fi 列表
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            requestWifiList();
                        }, 500);
                    } else {
                        Log.w(TAG, "找不到 descriptor，可能设备不需要手动设置");
                        BLEErrorCallBack(8);
                    }
                } else {
                    Log.e(TAG, "开启通知失败");
                    BLEErrorCallBack(7);
                }
            }

            /**
             * 请求 Wi-Fi 列表
             */
            private void requestWifiList() {
                sendGetWifiListCommand();
            }

            /**
             * 接收 BLE 数据回调
             */
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Decoded with the platform default charset, which on Android is UTF-8, matching
                // the UTF-8 bytes the send methods write.
                byte[] data = characteristic.getValue();

                try {
                    // 尝试解析 data → JSON
                    String jsonStr = new String(data);  // 转成字符串
                    Log.d(TAG, "收到原始字符串: " + jsonStr);

                    // Each notification is parsed on its own, so a JSON object must arrive whole
                    // in one notification; a partial one fails here and reports code 9.
                    JSONObject json = new JSONObject(jsonStr);  // 不是合法 JSON 时抛异常

                    // 如果能走到这里，说明解析成功
                    Log.i(TAG, "✅ 收到 BLE JSON 数据: " + json.toString());
                    // 根据 type 字段进行不同处理
                    int type = json.optInt("type");
                    switch (type) {
                        case 1: {
                            // Wi-Fi 列表
                            ((AppActivity)context).callTS("GetWifiList", json);
                            break;
                        }
                        case 3: {
                            // Wi-Fi 连接结果
                            ((AppActivity)context).callTS("ConetWifiReruls", json);
                            break;
                        }
                    }
                } catch (Exception e) {
                    // 如果报错，说明不是合法 JSON，直接忽略
                    Log.w(TAG, "⚠️ 解析 BLE 数据失败，可能不是合法 JSON，忽略", e);
                    BLEErrorCallBack(9);
                }
            }
        });
    }

    /**
     * BLE 错误回调
     */
    public void BLEErrorCallBack(int errCode) {
        // Sends {"errorCode": n} to the activity as BLEError; the codes are listed below.
        JSONObject jsonObject = new JSONObject();
        try {
            // 错误类型：
            // 1->无法获取BluetoothLeScanner,无法启动BLE扫描
            // 2->BLE扫描失败
            // 3->设置MTU失败
            // 4->服务发现失败
            // 5->指定服务未找到
            // 6->指定特征值未找到
            // 7->开启通知失败
            // 8->未找到通知descriptor
            // 9->解析BLE数据/创建Json对象失败
            // 10->未找到目标设备
            jsonObject.put("errorCode", errCode);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        ((AppActivity)context).callTS("BLEError", jsonObject);
    }

    /**
     * 主动断开蓝牙连接
     */
    public void disconnectBLE() {
        // 停止扫描
        stopBleScan();

        // disconnect ends the link and close frees the client; with the field null, the send
        // methods need a new scan and connection.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
            Log.i(TAG, "已主动断开 BLE");
        }
    }

    /**
     * 检查蓝牙是否开启
     */
    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * 检查定位是否开启（GPS 或网络）
     */
    public boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        // If the GPS lookup throws, the network check is skipped and the result is false; if only
        // the network lookup throws, the GPS result still counts.
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            Log.e(TAG, "检查定位开关时出错", e);
        }
        return gpsEnabled || networkEnabled;
    }

    /**
     * 发送“获取 Wi-Fi 列表”指令
     */
    public void sendGetWifiListCommand() {
        // Needs a connected client with services discovered and the UUIDs from startScan. The
        // reply is routed as GetWifiList when it arrives as a type 1 notification.
        BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(SERVICE_UUID));
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(CHARACTERISTIC_UUID));

        // 构造 JSON
        JSONObject config = new JSONObject();
        try {
            config.put("type", 1);            // 1 -> 获取 Wi-Fi 列表
            config.put("startIndex", 0);      // 起始索引
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // 写入数据
        characteristic.setValue(config.toString().getBytes(StandardCharsets.UTF_8));
        // The default write type asks the peripheral to acknowledge; result only says whether the
        // write was started.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        boolean result = bluetoothGatt.writeCharacteristic(characteristic);
        Log.d(TAG, "发送获取Wi-Fi列表指令，结果: " + result);
    }

    /**
     * 发送 Wi-Fi 配置
     * @param jsonObject 配网数据
     */
    public void sendWifiConfig(JSONObject jsonObject) {
        BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(SERVICE_UUID));
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(CHARACTERISTIC_UUID));

        // The caller's object is sent unchanged, so it must carry its own "type" and fields.
        byte[] data = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
        characteristic.setValue(data);
        // No acknowledgment comes back for this write type; the outcome is seen only when a type 3
        // notification is routed as ConetWifiReruls.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        boolean result = bluetoothGatt.writeCharacteristic(characteristic);
        Log.i(TAG, "发送 Wi-Fi 配网数据，结果: " + result + "，长度: " + data.length);
    }

    /**
     * 停止 BLE 扫描及移除扫描超时回调
     */
    private void stopBleScan() {
        // 停止扫描
        if (bluetoothLeScanner != null && scanCallback != null) {
            // Fields are left set, so a repeated call simply stops the same scan and removes the
            // same timeout again.
            bluetoothLeScanner.stopScan(scanCallback);
            Log.i(TAG, "已停止 BLE 扫描");
        }
        // 移除超时回调
        if (scanTimeoutHandler != null && scanTimeoutRunnable != null) {
            scanTimeoutHandler.removeCallbacks(scanTimeoutRunnable);
            Log.i(TAG, "已移除扫描超时回调");
        }
    }

    /**
     * 开始 BLE 扫描，并在扫描到目标设备后自动连接
     * @param service_UUID 服务 UUID
     * @param characteristic_UUID 特征值 UUID
     * @param name 目标设备名称
     */
    public void startScan(String service_UUID, String characteristic_UUID, String name) {
        // The callbacks read these fields when they run, so a later startScan changes the UUIDs
        // used by a connection still being set up.
        SERVICE_UUID = service_UUID;
        CHARACTERISTIC_UUID = characteristic_UUID;
        BLE_NAME = name;

        // A scan still running is stopped first, with its timeout.
        stopBleScan();

        // 1. 使用 BluetoothLeScanner
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            Log.e(TAG, "BluetoothLeScanner 获取失败");
            BLEErrorCallBack(1);
            return;
        }

        // 2. 定义 ScanCallback
        scanCallback = new ScanCallback() {
            /**
             * 单条扫描结果回调
             */
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                String deviceName = device.getName();
                String address = device.getAddress();

                // 打印扫描到的所有设备
                Log.d(TAG, "扫描结果 -> name: " + deviceName + ", address: " + address);

                // 如果发现名称匹配目标设备，则停止扫描并连接
                if (BLE_NAME.equals(deviceName)) {
                    Log.i(TAG, "找到目标设备，开始连接：" + address);
                    // Stopping here also cancels the timeout, so code 10 is not sent after a
                    // match.
                    stopBleScan();

                    // 延迟 500ms 再连接
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        connectDevice(device);
                    }, 500);
                }
            }

            /**
             * 扫描失败回调
             */
            @Override
            public void onScanFailed(int errorCode) {
                // The platform's errorCode is only logged; the script side always receives code 2.
                Log.e(TAG, "BLE 扫描失败，错误码: " + errorCode);
                stopBleScan();
                BLEErrorCallBack(2);
            }

            /**
             * 连接目标设备
             */
            private void connectDevice(BluetoothDevice device) {
                BLEManager.this.connectToDevice(device);
            }
        };

        // 3. 开始扫描
        Log.d(TAG, "开始 BLE 扫描（使用 BluetoothLeScanner）...");
        // No filters are set, so every advertising device is reported and matching happens only by
        // name in onScanResult.
        bluetoothLeScanner.startScan(scanCallback);

        // 4. 启动扫描超时监听（10 秒未扫描到目标设备，则停止扫描并触发 BLEErrorCallBack）
        scanTimeoutHandler = new Handler(Looper.getMainLooper());
        scanTimeoutRunnable = () -> {
            Log.w(TAG, "BLE 扫描超时，未发现目标设备");
            stopBleScan();
            BLEErrorCallBack(10);
        };
        // Fires after 10000 ms (10 seconds) unless stopBleScan removes it first; on timeout it
        // stops the scan and reports code 10.
        scanTimeoutHandler.postDelayed(scanTimeoutRunnable, 10000);
    }


}
