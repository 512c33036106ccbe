// Stand-in for the uni-app (weex) engine's module registry: it keeps name to class, and the host
// creates a module from the class registered under the name JS asks for.
package com.taobao.weex;

import com.taobao.weex.common.WXException;

import java.util.HashMap;
import java.util.Map;

public class WXSDKEngine {
    private static final Map<String, Class<?>> modules = new HashMap<>();

    public static void registerModule(String name, Class<?> moduleClass) throws WXException {
        modules.put(name, moduleClass);
    }

    public static Class<?> getModule(String name) {
        return modules.get(name);
    }
}
