/*
 * Wraps Android's Bluetooth LE API in static calls that share one adapter, one scan callback, one
 * connection and one listener of each kind. bluetoothAdapterInit must run first. Without it,
 * scanner() is null and a scan does nothing. A scan stores each named device by its name, and
 * easyConnect can only reach a name that some scan has stored. The GATT callback created by
 * easyConnect forwards connection, discovery, write and notification events to the listeners that
 * the register methods set. Write results, including local failures, all go through wrote() to the
 * write listener.
 */
package com.example.zhimible;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The BLE layer over android.bluetooth: one adapter, one scan and one connection at a time.
 * Listeners are called on the thread the Bluetooth stack calls back on.
 */
class ECBLE {
    /**
     * Notification enabling writes ENABLE_NOTIFICATION_VALUE to this descriptor so the device
     * starts sending changed values.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * A lowercase digit's index in this string is its value; fromHex relies on this.
     */
    private static final String HEX = "0123456789abcdef";

    /**
     * Null before bluetoothAdapterInit or when the phone has no Bluetooth. In that case scanner()
     * is null and scan start and stop do nothing.
     */
    private static BluetoothAdapter adapter;
    /**
     * The running scan, or null. Stop passes this same object so the scanner ends exactly the scan
     * that start began.
     */
    private static android.bluetooth.le.ScanCallback scanCallback;
    /**
     * Keyed by advertised name, so a later device with the same name replaces the earlier one.
     * Nothing clears it, so a device seen in any earlier scan stays connectable.
     */
    private static final Map<String, BluetoothDevice> devices = new HashMap<>();
    /**
     * The current connection, or null. It is cleared by a failed or dropped connection and by
     * closeBLEConnection.
     */
    private static BluetoothGatt gatt;
    /**
     * Echoed as the result of the next successful write callback. A second write before that
     * callback replaces it.
     */
    private static String writingMessage;

    private static ConnectionStateChangeCallback connectionStateListener;
    private static GetServicesCallback servicesListener;
    private static CharacteristicWriteCallback writeListener;
    private static CharacteristicChangedCallback valueListener;

    /** 0 ready, 1 the phone has no Bluetooth, 2 Bluetooth is off. */
    static int bluetoothAdapterInit(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            return 1;
        }
        return adapter.isEnabled() ? 0 : 2;
    }

    /**
     * Stopping first means a restart replaces the old scan instead of leaving two callbacks
     * running.
     */
    static void startBluetoothDevicesDiscovery(ScanCallback callback) {
        stopBluetoothDevicesDiscovery();
        BluetoothLeScanner scanner = scanner();
        if (scanner == null) {
            return;
        }
        scanCallback = new android.bluetooth.le.ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                String name = device.getName();
                // Advertisements without a name are skipped because devices are keyed by name.
                // Repeated advertisements from one device are each reported with their new RSSI.
                if (name != null && !name.isEmpty()) {
                    devices.put(name, device);
                    callback.callback(name, result.getRssi());
                }
            }
        };
        scanner.startScan(scanCallback);
    }

    static void stopBluetoothDevicesDiscovery() {
        BluetoothLeScanner scanner = scanner();
        if (scanCallback != null && scanner != null) {
            scanner.stopScan(scanCallback);
        }
        scanCallback = null;
    }

    private static BluetoothLeScanner scanner() {
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }

    /**
     * Scanning stops before connecting. An unknown name gets callback(false, -1) at once and no
     * connection is attempted.
     */
    static void easyConnect(Context context, String name, ConnectCallback callback) {
        stopBluetoothDevicesDiscovery();
        BluetoothDevice device = devices.get(name);
        if (device == null) {
            callback.callback(false, -1);
            return;
        }
        gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt changed, int status, int newState) {
                // A STATE_CONNECTED report with a non-success status counts as a failure.
                boolean connected = newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS;
                if (!connected) {
                    changed.close();
                    // Only clear the field if it still holds this connection, so a late callback
                    // from an old link cannot clear a newer one.
                    if (gatt == changed) {
                        gatt = null;
                    }
                }
                // The connect callback hears every later state change too, not just the first one.
                callback.callback(connected, status);
                if (connectionStateListener != null) {
                    connectionStateListener.callback(connected);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt discovered, int status) {
                List<String> services = new ArrayList<>();
                for (BluetoothGattService service : discovered.getServices()) {
                    services.add(service.getUuid().toString());
                }
                // Goes to whichever listener the last getBLEDeviceServices call stored.
                servicesListener.callback(services);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt written, BluetoothGattCharacteristic characteristic, int status) {
                String uuid = characteristic.getUuid().toString();
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Success reports the message as the caller passed it (hex text or plain
                    // text), not the bytes that were sent.
                    wrote(uuid, writingMessage, true);
                } else {
                    wrote(uuid, "GATT status " + status, false);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt changed, BluetoothGattCharacteristic characteristic) {
                byte[] value = characteristic.getValue();
                if (valueListener != null && value != null) {
                    // Both forms of the same bytes are passed. For example, 68 c3 a9 gives
                    // "68c3a9" and "hé".
                    valueListener.callback(toHex(value), new String(value, StandardCharsets.UTF_8));
                }
            }
        });
    }

    static void onBLEConnectionStateChange(ConnectionStateChangeCallback callback) {
        connectionStateListener = callback;
    }

    static void offBLEConnectionStateChange() {
        connectionStateListener = null;
    }

    static void closeBLEConnection() {
        if (gatt != null) {
            BluetoothGatt closing = gatt;
            // The field is cleared before disconnecting, so the resulting state callback sees gatt
            // != changed and leaves the field alone.
            gatt = null;
            closing.disconnect();
            closing.close();
        }
    }

    static void getBLEDeviceServices(GetServicesCallback callback) {
        // The listener is stored even without a connection. It only fires once discovery completes
        // in onServicesDiscovered.
        servicesListener = callback;
        if (gatt != null) {
            gatt.discoverServices();
        }
    }

    /** Empty when not connected, or the service is unknown or malformed. */
    static List<String> getBLEDeviceCharacteristics(String serviceId) {
        List<String> characteristics = new ArrayList<>();
        BluetoothGattService service = service(serviceId);
        if (service != null) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                characteristics.add(characteristic.getUuid().toString());
            }
        }
        return characteristics;
    }

    static boolean notifyBLECharacteristicValueChange(String serviceId, String uuid) {
        BluetoothGattCharacteristic characteristic = characteristic(serviceId, uuid);
        // A null characteristic also covers the not-connected case, because service() returns null
        // when gatt is null. True means enabling was accepted and the descriptor write was queued,
        // not that the device confirmed it.
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
            // Without the configuration descriptor, local enabling alone counts as success.
            return true;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    static void getBLEWriteCallback(CharacteristicWriteCallback callback) {
        writeListener = callback;
    }

    /**
     * With isArrayBuffer the message is hex text, two digits a byte; else its UTF-8 bytes are sent.
     * writeType is Android's: 1 without response, 2 with.
     */
    static void writeBLECharacteristicValueType(String serviceId, String uuid, String message, boolean isArrayBuffer, int writeType) {
        // Failures are reported through the write listener, never returned. The checks run in
        // order: connection, then characteristic, then hex.
        if (gatt == null) {
            wrote(uuid, "not connected", false);
            return;
        }
        BluetoothGattCharacteristic characteristic = characteristic(serviceId, uuid);
        if (characteristic == null) {
            wrote(uuid, "no such characteristic", false);
            return;
        }
        // For example, hex "0aFf" gives {0x0a, 0xff}, while text "hé" gives three UTF-8 bytes.
        byte[] value = isArrayBuffer ? fromHex(message) : message.getBytes(StandardCharsets.UTF_8);
        if (value == null) {
            wrote(uuid, "not hex: " + message, false);
            return;
        }
        writingMessage = message;
        characteristic.setWriteType(writeType);
        characteristic.setValue(value);
        // False means the stack did not queue the write. Otherwise the result arrives later in
        // onCharacteristicWrite.
        if (!gatt.writeCharacteristic(characteristic)) {
            wrote(uuid, "write refused", false);
        }
    }

    static void onBLECharacteristicValueChange(CharacteristicChangedCallback callback) {
        valueListener = callback;
    }

    private static void wrote(String uuid, String result, boolean success) {
        if (writeListener != null) {
            writeListener.callback(uuid, result, success);
        }
    }

    private static BluetoothGattService service(String serviceId) {
        try {
            // A malformed id makes UUID.fromString throw. It is caught, so callers see null, just
            // as for an unknown service.
            return gatt == null ? null : gatt.getService(UUID.fromString(serviceId));
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    private static BluetoothGattCharacteristic characteristic(String serviceId, String uuid) {
        BluetoothGattService service = service(serviceId);
        try {
            return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Formatting a Byte with %x uses its unsigned value, so -1 becomes "ff" and every byte
            // takes exactly two lowercase digits.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Null unless the text is pairs of hex digits, in either case. */
    private static byte[] fromHex(String hex) {
        // An odd length such as "abc" cannot split into pairs.
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Lowercasing lets "F" match. A non-digit such as "g" gives -1 and rejects the whole
            // string.
            int high = HEX.indexOf(Character.toLowerCase(hex.charAt(2 * i)));
            int low = HEX.indexOf(Character.toLowerCase(hex.charAt(2 * i + 1)));
            if (high < 0 || low < 0) {
                return null;
            }
            // For "0aFf", the pair "0a" gives 0*16+10 = 10, and "Ff" gives 15*16+15 = 255, which
            // casts to byte -1.
            bytes[i] = (byte) (high * 16 + low);
        }
        return bytes;
    }
}
