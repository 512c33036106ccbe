package com.example.zhimible;

/**
 * When success is false, the manager reports result as an error.
 */
interface CharacteristicWriteCallback {
    void callback(String uuid,String result,boolean success);
}
