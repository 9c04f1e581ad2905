/*
 * Drives the Bluetooth LE Wi-Fi setup bridge methods against Robolectric's shadow adapter,
 * scanner, devices and GATT, and checks what is written to the device and which script callbacks
 * follow. connect starts the app, makes the scripts start a scan, answers it with a wrongly named
 * device and then with the named one, and brings the link up. reply then plays a notification from
 * the device. Because each Scripts.start clears the captured script log, a test that connects
 * again sees only the calls made after that point.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {
    /**
     * Both UUIDs use the Bluetooth base UUID form, and the scan below asks for this service and
     * characteristic.
     */
    private static final String SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC = "0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * 0x2902 is the standard Client Characteristic Configuration Descriptor, which a client writes
     * to turn notifications on.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothDevice device;
    private BluetoothGattCharacteristic characteristic;

    private static void idle(int millis) {
        // Advances the main looper's clock and runs every task due in that time, which is what
        // lets the scan timeouts below fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static ScanCallback scan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        AppActivity.startScan(SERVICE, CHARACTERISTIC, "WifiBox");
        // Enabling the adapter first lets the scan be registered; the first registered callback is
        // the one the app scans with.
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** The scripts start a scan; a stranger and then the device offering serviceUuid answer it. */
    private BluetoothGatt connect(String serviceUuid) throws Exception {
        Scripts.start();
        ScanCallback scan = scan();
        BluetoothDevice stranger = device("00:11:22:33:44:01", "Other");
        device = device("00:11:22:33:44:55", "WifiBox");
        // The characteristic offers write, write-without-response and notify, with a CCCD attached
        // so that notifications can be enabled.
        characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        // The service is added only when a GATT connection is made, so service discovery finds it
        // just on this device.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        });
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(stranger, null, -50, 0));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        // The delay gives the manager time to react to the results; the stranger named Other must
        // get no GATT connection.
        idle(500);
        assertTrue(shadowOf(stranger).getBluetoothGatts().isEmpty());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(500);
        // The first GATT opened to the device is the one that all later writes and notifications
        // go through.
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    private void reply(BluetoothGatt gatt, String text) {
        characteristic.setValue(text.getBytes(StandardCharsets.UTF_8));
        // Feeds text to the app's GATT callback as if the device had sent a notification.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    private static String written(BluetoothGatt gatt) {
        return new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void connectsToTheNamedDeviceAndPassesOnItsWifiList() throws Exception {
        BluetoothGatt gatt = connect(SERVICE);
        // Notifications were switched on by writing ENABLE_NOTIFICATION_VALUE to the CCCD after
        // discovery.
        assertEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, characteristic.getDescriptor(CCCD).getValue());
        // Once connected, the app asks for the Wi-Fi list by itself, starting from index 0.
        assertEquals("{\"type\":1,\"startIndex\":0}", written(gatt));
        reply(gatt, "{\"type\":1,\"list\":[\"home\"]}");
        assertEquals(List.of("GetWifiList({\"type\":1,\"list\":[\"home\"]})"), Scripts.calls());
    }

    @Test
    public void sendsTheWifiConfigAndPassesOnTheResult() throws Exception {
        BluetoothGatt gatt = connect(SERVICE);
        AppActivity.sendWifiConfig("{\"type\":2,\"ssid\":\"home\",\"password\":\"secret\"}");
        // The config goes to the device exactly as the scripts sent it.
        assertEquals("{\"type\":2,\"ssid\":\"home\",\"password\":\"secret\"}", written(gatt));
        reply(gatt, "{\"type\":3,\"result\":0}");
        // A type 3 reply is forwarded as ConetWifiReruls.
        assertEquals(List.of("ConetWifiReruls({\"type\":3,\"result\":0})"), Scripts.calls());
        AppActivity.sendGetWifiListCommand();
        // Asking again writes the same list request as the first one.
        assertEquals("{\"type\":1,\"startIndex\":0}", written(gatt));
    }

    @Test
    public void reportsErrors() throws Exception {
        Scripts.start();
        scan();
        // 6000 ms into the first scan; the retry below must restart the timeout rather than add a
        // second one.
        idle(6000);
        scan(); // the user retries
        idle(6000);
        // No error 6000 ms after the retry, although 12000 ms have passed since the first scan.
        assertTrue(Scripts.calls().isEmpty());
        idle(4000);
        // Within 10000 ms of the retry the scan times out with errorCode 10, and the scan is
        // stopped.
        assertEquals(List.of("BLEError({\"errorCode\":10})"), Scripts.calls());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        connect("0000aaaa-0000-1000-8000-00805f9b34fb");
        // A device that lacks the requested service produces errorCode 5.
        assertEquals(List.of("BLEError({\"errorCode\":5})"), Scripts.calls());

        reply(connect(SERVICE), "not json");
        // A notification that is not JSON produces errorCode 9.
        assertEquals(List.of("BLEError({\"errorCode\":9})"), Scripts.calls());
    }

    @Test
    public void disconnects() throws Exception {
        BluetoothGatt dropped = connect(SERVICE);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // When the link drops, the scripts get BLEDisconnected with an empty object.
        assertEquals(List.of("BLEDisconnected({})"), Scripts.calls());
        scan().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        idle(500);
        // Finding the device again in a new scan closes the GATT of the dropped link.
        assertTrue(shadowOf(dropped).isClosed());

        BluetoothGatt gatt = connect(SERVICE);
        AppActivity.disconnectBLE();
        assertTrue(shadowOf(gatt).isClosed());

        Scripts.start();
        scan();
        AppActivity.disconnectBLE();
        // disconnectBLE during a scan stops it, and the idle below shows that no timeout error
        // follows.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        idle(10000);
        assertTrue(Scripts.calls().isEmpty());
    }

    @Test
    public void checksBluetoothAndLocation() throws Exception {
        AppActivity app = Scripts.start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(AppActivity.isBluetoothEnabled());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(AppActivity.isBluetoothEnabled());

        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both the GPS and network providers off, location counts as disabled; turning on the
        // network provider alone is enough to enable it.
        assertFalse(AppActivity.isLocationEnabled());
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(AppActivity.isLocationEnabled());
    }
}
