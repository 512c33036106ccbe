// Stand-in for the robot's BLE board, a device: it plays the board's side over Robolectric's
// Bluetooth shadows and prints what it receives.
package robot;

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
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class RobotBoard {
    private static int boards;
    private final String name;
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private BluetoothGatt gatt;
    private byte[] reported;

    /** A board named name offering one service whose characteristics notify and take writes. */
    public RobotBoard(String name, String serviceId, String... characteristicIds) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("00:11:22:33:44:%02X", ++boards));
        shadowOf(device).setName(name);
        service = new BluetoothGattService(UUID.fromString(serviceId), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String id : characteristicIds) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(id),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        // Accepts every connection a moment after it is asked for, as a board in range does.
        shadowOf(device).setGattConnectionInterceptor(connecting -> {
            gatt = connecting;
            shadowOf(gatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadowOf(gatt).allowCharacteristicNotification(characteristic);
            }
            new Handler(Looper.getMainLooper()).post(connecting::connect);
        });
    }

    /** Sends one advertisement at rssi to every running scan. */
    public void advertise(int rssi) {
        ScanResult result = new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private boolean linked() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Notifies text on the characteristic, when a phone is connected. */
    public void send(String characteristicId, String text) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicId));
        if (linked() && characteristic != null) {
            byte[] value = text.getBytes(StandardCharsets.UTF_8);
            characteristic.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
        }
    }

    /** Ends the link with status (0 normal, 133 a failure). */
    public void drop(int status) {
        if (linked()) {
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /** What the phone last wrote to this board. */
    public byte[] written() {
        return gatt == null ? null : shadowOf(gatt).getLatestWrittenBytes();
    }

    /** Prints what the phone last wrote to this board, once. */
    public void report() {
        byte[] written = written();
        if (written != null && written != reported) {
            reported = written;
            StringBuilder hex = new StringBuilder();
            for (byte b : written) {
                hex.append(String.format("%02x", b));
            }
            System.out.println("board " + name + " received " + hex + " \"" + new String(written, StandardCharsets.UTF_8).replaceAll("\\p{Cntrl}", ".") + "\"");
        }
    }
}
