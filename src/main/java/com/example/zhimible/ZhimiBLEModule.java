/*
 * Exposes Bluetooth LE operations to uni-app JavaScript, with each annotated method forwarding to
 * the shared zhimiBLEManager instance. Results come back later through the callback stored by
 * setBLECallback, not as return values, so that callback should be set first. After that,
 * openBluetoothAdapter checks permissions and initialises the adapter, then come scanning and
 * connecting. discoverCharacteristics selects the service that notify and write then use.
 * setReceiveType chooses how incoming notification packets are grouped before they are returned.
 */
package com.example.zhimible;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import pub.devrel.easypermissions.EasyPermissions;

public class ZhimiBLEModule extends UniModule {

    static BluetoothAdapter bluetoothAdapter = null;


    //初始化，用于动态对权限申请处理
    @UniJSMethod
    public void permissionsInit() {
        // Both location permissions must be granted before the manager's adapter initialisation
        // runs.
        String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, };
        if (EasyPermissions.hasPermissions(mWXSDKInstance.getContext(), permissions)) {
            // The status message is sent before the context is stored; if setBLECallback has not
            // run yet, it is dropped because the callback is null.
            CallbackUtil.onKeepAliveCallback("type", "获取权限成功,第一次运行app需重新调用一次初始化方法", zhimiBLEManager.getInstance().mDataCallback);
            zhimiBLEManager.getInstance().setContext(mWXSDKInstance.getContext());
            zhimiBLEManager.getInstance().initBLE();
        } else {
            CallbackUtil.onKeepAliveCallback("type", "获取权限失败，第一次运行app需重新调用一次初始化方法", zhimiBLEManager.getInstance().mDataCallback);
            // The context must be an Activity for this cast; the request's result is not handled
            // here, so JS has to call this method again after access is granted.
            EasyPermissions.requestPermissions((Activity) mWXSDKInstance.getContext(), "permissions initialize", 0, permissions);
        }
    }


    @UniJSMethod
    public void setBLECallback(JSCallback callback) {
        zhimiBLEManager.getInstance().setDataCallback(callback);
    }

    //打开蓝牙适配器
    @UniJSMethod
    public void openBluetoothAdapter() {
        // Shares the permission check and adapter initialisation path with permissionsInit.
        permissionsInit();
    }

    //开始搜索设备
    @UniJSMethod
    public void startBluetoothDevicesDiscovery() {
        zhimiBLEManager.getInstance().startBluetoothDevicesDiscovery();
    }

    //停止搜索设备
    @UniJSMethod
    public void stopBluetoothDevicesDiscovery() {
        zhimiBLEManager.getInstance().stopBluetoothDevicesDiscovery();
    }

    //连接设备
    @UniJSMethod
    public void connect(String deviceName) {
        zhimiBLEManager.getInstance().connect(deviceName);
    }

    //断开蓝牙连接
    @UniJSMethod
    public void disconnect() {
        zhimiBLEManager.getInstance().disconnect();

    }

    //扫描设备服务
    @UniJSMethod
    public void discoverServices() {
        zhimiBLEManager.getInstance().discoverServices();
    }

    //获取设备某个服务的特征值
    @UniJSMethod
    public void discoverCharacteristics(String serviceId) {
        zhimiBLEManager.getInstance().discoverCharacteristics(serviceId);
    }

    //启用低功耗蓝牙设备特征值变化时的 notify 功能，订阅特征值 (uuid参数)
    @UniJSMethod
    public void setNotifyValueforCharacteristic(String uuid) {
        zhimiBLEManager.getInstance().setNotifyValueforCharacteristic(uuid);
    }

    //向低功耗蓝牙设备特征值中写入数据。
    @UniJSMethod
    public void writeValue(String uuid, boolean isArrayBuffer, String message, int writeType) {
        zhimiBLEManager.getInstance().writeValue(uuid, isArrayBuffer, message, writeType);
    }

    //接收类型：1 定时  2 超时，其他值逐包返回
    @UniJSMethod
    public void setReceiveType(int receiveType, int time) {
        zhimiBLEManager.getInstance().setReceiveType(receiveType);
        // Type 1 uses time as the flush period and type 2 uses it as the timeout, both in
        // milliseconds; any other type ignores time and returns packets one by one.
        if (receiveType == 1) {
            //设置接收间隔时间
            zhimiBLEManager.getInstance().setReceiveIntervalTime(time);
        } else if (receiveType == 2) {
            //设置接收超时时间
            zhimiBLEManager.getInstance().setOutTime(time);
        }
    }


    //设置接收间隔时间（不会重置正在运行的定时器）
    @UniJSMethod
    public void setReceiveIntervalTime(int receiveIntervalTime) {
        zhimiBLEManager.getInstance().setReceiveIntervalTime(receiveIntervalTime);
    }

    //重置接收间隔时间（停止当前定时器，接收到下一个包后按新的间隔时间返回数据）
    @UniJSMethod
    public void resetReceiveIntervalTime(int receiveIntervalTime) {
        // Unlike setReceiveIntervalTime, this cancels the running timer, so the next packet
        // restarts it with the new period.
        zhimiBLEManager.getInstance().resetReceiveIntervalTime(receiveIntervalTime);

    }

}
