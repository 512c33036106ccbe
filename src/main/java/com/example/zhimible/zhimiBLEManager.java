/*
 * Holds the Bluetooth state shared by all JS calls in one lazily created instance and turns ECBLE
 * results into keep-alive events on mDataCallback, each tagged with a type such as onDeviceFounded
 * or didUpdateValue. setDataCallback registers the write, value-change and connection-state
 * listeners. Those listeners read mDataCallback only when an event arrives, so a later
 * setDataCallback redirects them. Incoming values are either forwarded per packet or buffered and
 * flushed by a Timer, depending on timerType.
 */
package com.example.zhimible;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class zhimiBLEManager {
    /**
     * Target of every event; it stays null until setDataCallback runs, and CallbackUtil drops
     * events while it is null.
     */
    protected JSCallback mDataCallback = null;
    private static zhimiBLEManager instance = null;
    private Context mContext;
    /**
     * One entry per device name seen while scanning, holding the latest signal strength.
     */
    List<DeviceInfo> deviceListData = new ArrayList<>();
    /**
     * Service chosen by the last discoverCharacteristics call; notify and write both use it, so
     * that call must come first.
     */
    private String ecServiceId = "";
    private int receiveIntervalTime = 0;
    /**
     * Buffers that join packet text between flushes in receive types 1 and 2; the flushes clear
     * them under the manager's monitor.
     */
    private String intervalString = "";
    private String intervalHex = "";

    public static zhimiBLEManager getInstance() {
        if (instance == null) {
            synchronized (zhimiBLEManager.class) {
                if (instance == null) {
                    instance = new zhimiBLEManager();
                }
            }
        }
        return instance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    @JSMethod
    public void setDataCallback(JSCallback callback) {
        mDataCallback = callback;

        // A write reports its UUID plus either a success key or an error key holding the result
        // text, never both.
        ECBLE.getBLEWriteCallback((uuid, result, success) -> {
            JSONObject ret = new JSONObject();
            ret.put("UUID", uuid);
            if (success) {
                ret.put("success", result);
            } else {
                ret.put("error", result);
            }
            CallbackUtil.onKeepAliveCallback("didWriteValue", ret, mDataCallback);
        });

        ECBLE.onBLECharacteristicValueChange((value, result) -> {
            //多包接收
            if (timerType == 1) {
                // Type 1: the first packet starts a repeating timer whose delay and period are
                // both receiveIntervalTime, and later packets only append. Timer.schedule rejects
                // a period that is not positive, so the interval must be set above zero first.
                // Example: with an interval of 100, packets at 0, 30 and 80 ms are returned joined
                // at about 100 ms.
                if (timerIsStart == false) {
                    timerIsStart = true;
                    intervalHex += value;
                    intervalString += result;
                    timer = new Timer();
                    final TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            // Ticks with nothing buffered send nothing; the timer keeps running
                            // until resetReceiveIntervalTime or disconnect cancels it.
                            if ((intervalHex.length() > 0) && (intervalString.length() > 0)) {
                                JSONObject res = new JSONObject();
                                synchronized (zhimiBLEManager.this) {
                                    res.put("hex", intervalHex);
                                    res.put("string", intervalString);
                                    intervalHex = "";
                                    intervalString = "";
                                }
                                CallbackUtil.onKeepAliveCallback("didUpdateValue", res, mDataCallback);
                            }
                        }
                    };
                    timer.schedule(task, receiveIntervalTime, receiveIntervalTime);

                } else {
                    // Inside the lambda, this is the manager itself, so this lock is the same
                    // monitor the timer thread holds while clearing the buffers.
                    synchronized (this) {
                        intervalHex += value;
                        intervalString += result;
                    }
                }
            } else if (timerType == 2) {
                // Type 2: the first packet emits startUpdateValue and starts a 1 ms ticker;
                // packets that arrive before the timeout are appended to the same result.
                if (timerIsStart == false) {
                    CallbackUtil.onKeepAliveCallback("startUpdateValue", null, mDataCallback);
                    timerIsStart = true;
                    intervalHex += value;
                    intervalString += result;
                    timer = new Timer();
                    final TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            // Counts 1 ms ticks from the first packet, not the last one. For
                            // example, with outTime 50, ticks 0 to 49 increment the count and the
                            // tick at about 50 ms flushes.
                            if (outTime > tickCount) {
                                tickCount++;
                            } else {
                                JSONObject res = new JSONObject();
                                synchronized (zhimiBLEManager.this) {
                                    res.put("hex", intervalHex);
                                    res.put("string", intervalString);
                                    intervalHex = "";
                                    intervalString = "";
                                }
                                CallbackUtil.onKeepAliveCallback("didUpdateValue", res, mDataCallback);
                                // Cancelling the timer and clearing timerIsStart lets the next
                                // packet open a new burst with a fresh count.
                                timer.cancel();
                                tickCount = 0;
                                timerIsStart = false;
                            }
                        }
                    };
                    timer.schedule(task, 0, 1);
                } else {
                    synchronized (this) {
                        intervalHex += value;
                        intervalString += result;
                    }
                }
            } else {
                // Any other type returns each packet immediately, with no buffering.
                JSONObject res = new JSONObject();
                res.put("hex", value);
                res.put("string", result);
                CallbackUtil.onKeepAliveCallback("didUpdateValue", res, mDataCallback);
            }
        });

        ECBLE.onBLEConnectionStateChange(result -> {
            CallbackUtil.onKeepAliveCallback("onBLEConnectionStateChange", result, mDataCallback);
        });
    }

    //初始化蓝牙
    public void initBLE() {
        int result = ECBLE.bluetoothAdapterInit(mContext);
        CallbackUtil.onKeepAliveCallback("onBLEStatus", result, mDataCallback);
    }

    //扫描设备
    public void startBluetoothDevicesDiscovery() {
        ECBLE.startBluetoothDevicesDiscovery((deviceName, rssi) -> {
            JSONObject ret = new JSONObject();
            ret.put("name", deviceName);
            ret.put("rssi", rssi);
            boolean isExist = false;
            for (DeviceInfo item : deviceListData) {
                // A repeated name only refreshes the stored rssi, so duplicates never add entries.
                if (item.name.equals(deviceName)) {
                    item.rssi = rssi;
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                deviceListData.add(new DeviceInfo(deviceName, rssi));
            }
            CallbackUtil.onKeepAliveCallback("onDeviceFounded", ret, mDataCallback);
        });
    }

    //停止扫描设备
    public void stopBluetoothDevicesDiscovery() {
        ECBLE.stopBluetoothDevicesDiscovery();
    }

    //连接蓝牙设备
    public void connect(String deviceName) {
           ECBLE.easyConnect(mContext, deviceName, (result, status) -> {
               if (result) {
                   CallbackUtil.onKeepAliveCallback("onConnectSuccess", "", mDataCallback);
               } else {
                   // A failure with status 0 is reported as onDisconnect; any other status is
                   // reported as onConnectFailed, carrying that status.
                   if (status == 0) {
                       CallbackUtil.onKeepAliveCallback("onDisconnect", status, mDataCallback);
                   } else {
                       CallbackUtil.onKeepAliveCallback("onConnectFailed", status, mDataCallback);
                   }
               }
           });
    }

    //断开蓝牙连接
    public void disconnect() {
        // This unregistration is matched only by the registration in setDataCallback.
        ECBLE.offBLEConnectionStateChange();
        ECBLE.closeBLEConnection();
        // Stops the timer, and lets the next packet start a fresh one.
        timerIsStart = false;
        if (timer != null) {
            timer.cancel();
        }
    }

    //扫描设备服务
    public void discoverServices() {
        ECBLE.getBLEDeviceServices(servicesList -> {
            JSONObject ret = new JSONObject();
            ret.put("services", servicesList);
            CallbackUtil.onKeepAliveCallback("didDiscoverServices", ret, mDataCallback);
        });
    }

    //扫描设备服务的特征值
    public void discoverCharacteristics(String serviceId) {
        ecServiceId = serviceId;
        JSONObject ret = new JSONObject();
        // The characteristics are returned directly by the call, so the event is sent before this
        // method returns.
        ret.put("characteristics", ECBLE.getBLEDeviceCharacteristics(serviceId));
        CallbackUtil.onKeepAliveCallback("didDiscoverCharacteristicsForService", ret, mDataCallback);

    }

    //启用低功耗蓝牙设备特征值变化时的 notify 功能，订阅特征值 (uuid参数)
    public void setNotifyValueforCharacteristic(String uuid) {
        boolean enabled = ECBLE.notifyBLECharacteristicValueChange(ecServiceId, uuid);
        JSONObject ret = new JSONObject();
        // Success sends a value key of success; failure sends an error key with the text false.
        if (enabled) {
            ret.put("value", "success");
        } else {
            ret.put("error", "false");
        }
        CallbackUtil.onKeepAliveCallback("didUpdateNotificationStateForCharacteristic", ret, mDataCallback);
    }

    //向低功耗蓝牙设备特征值中写入数据。
    public void writeValue(String uuid, boolean isArrayBuffer, String message, int writeType) {
        ECBLE.writeBLECharacteristicValueType(ecServiceId, uuid, message, isArrayBuffer, writeType);
    }

    //设置接收间隔时间（接收时间）
    public void setReceiveIntervalTime(int time) {
        receiveIntervalTime = time;
    }

    //重置接收间隔时间（重置接收时间）
    public void resetReceiveIntervalTime(int time) {
        // Buffered text is not cleared here, so it is included in the first flush after the next
        // packet restarts the timer.
        receiveIntervalTime = time;
        timerIsStart = false;
        if (timer != null) {
            timer.cancel();
        }
    }

    private int timerType = 0;
    private boolean timerIsStart;
    Timer timer;
    //设置接收类型
    public void setReceiveType(int type) {
        // Changing the type neither cancels a running timer nor clears timerIsStart.
        timerType = type;
    }

    private int outTime = 0;
    /**
     * Ticks elapsed in the current type 2 burst; it is reset to 0 after each flush.
     */
    private int tickCount = 0;
    //设置接收超时时间
    public void setOutTime(int out) {
        outTime = out;
    }

    /**
     * Name and latest rssi of one scanned device.
     */
    static class DeviceInfo {
        String name;
        int rssi;

        DeviceInfo(String nameV, int rssiV) {
            name = nameV;
            rssi = rssiV;
        }
    }
}
