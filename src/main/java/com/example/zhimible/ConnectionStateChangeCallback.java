/*
 * Callback receiving a single boolean describing the new connection state.
 */
package com.example.zhimible;

interface ConnectionStateChangeCallback {
    void callback(boolean result);
}
