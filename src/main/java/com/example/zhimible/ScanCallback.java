/*
 * Callback receiving one scanned device's name and its signal strength.
 */
package com.example.zhimible;

interface ScanCallback {
    void callback(String deviceName,int rssi);
}
