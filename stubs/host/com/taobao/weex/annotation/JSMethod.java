// Stand-in for the uni-app (weex) host's JSMethod marker; the real one comes with the host app.
package com.taobao.weex.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JSMethod {
}
