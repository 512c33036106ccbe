/*
 * Application hook that registers ZhimiBLEModule with the Weex engine under the name Zhimi-BLE
 * when the host app is created; a registration failure is only printed.
 */
package com.example.zhimible;

import android.app.Application;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class zhimiBLEAppProxy implements UniAppHookProxy {

    @Override
    public void onSubProcessCreate(Application application) {

    }

    //应用程序入口 - onCreate
    @Override
    public void onCreate(Application application) {
        try {
            WXSDKEngine.registerModule("Zhimi-BLE", ZhimiBLEModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }

    }
}
