// Stand-in for the uni-app (weex) host's registration error.
package com.taobao.weex.common;

public class WXException extends Exception {
}
