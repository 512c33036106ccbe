// Stand-in for the uni-app (weex) host's JS callback; the real one comes with the host app.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
