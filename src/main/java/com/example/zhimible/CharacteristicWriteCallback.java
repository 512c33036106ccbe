package com.example.zhimible;

/**
 * When isValue is false, the manager reports result as an error.
 */
interface CharacteristicWriteCallback {
    void callback(String serverId,String result,boolean isValue);
}
