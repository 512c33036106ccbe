/*
 * Callback that receives a characteristic value as hex text and as a string.
 */
package com.example.zhimible;

interface CharacteristicChangedCallback {
    void callback(String hex,String string);
}
