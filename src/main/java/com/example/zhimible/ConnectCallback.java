/*
 * Callback reporting whether a connection succeeded, with an integer status.
 */
package com.example.zhimible;

interface ConnectCallback {
    void callback(boolean result,int status);
}
