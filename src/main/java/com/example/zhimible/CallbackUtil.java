/*
 * Wraps a status code or an event type, plus optional data, in a fastjson object and passes it to
 * a JS callback. A null callback makes every method do nothing. The code and type variants fire
 * once through invoke, while the keep-alive variants use invokeAndKeepAlive, so one callback can
 * receive many events.
 */
package com.example.zhimible;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import java.util.List;

public class CallbackUtil {

    public static void onCallback(int code, Object data, JSCallback callback) {
        if (callback != null) {
            JSONObject ret = new JSONObject();
            ret.put("code", code);
            if (data != null) {
                ret.put("data", data);
            }
            callback.invoke(ret);
        }
    }

    public static void onCallback(String type, Object data, JSCallback callback) {
        if (callback != null) {
            JSONObject ret = new JSONObject();
            ret.put("type", type);
            if (data != null) {
                ret.put("data", data);
            }
            callback.invoke(ret);
        }
    }

    public static void onKeepAliveCallback(String type, Object data, JSCallback callback) {
        if (callback != null) {
            JSONObject ret = new JSONObject();
            ret.put("type", type);
            if (data != null) {
                ret.put("data", data);
            }
            // Keep-alive lets the manager push scan, connection and data events repeatedly through
            // one registered callback.
            callback.invokeAndKeepAlive(ret);
        }
    }

    public static void onKeepAliveCallbacks(String type, Object data, List<JSCallback> callbacks) {
        if (callbacks != null && callbacks.size() > 0) {
            for (int i = 0; i < callbacks.size(); i++) {
                onKeepAliveCallback(type, data, callbacks.get(i));
            }
        }
    }
}
