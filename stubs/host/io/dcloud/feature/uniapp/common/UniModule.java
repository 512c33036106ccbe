// Stand-in for the uni-app host's module base: the host sets the instance the module runs in.
package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKInstance;

public class UniModule {
    public WXSDKInstance mWXSDKInstance;
}
