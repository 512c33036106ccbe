// Stand-in for the uni-app host's UniJSMethod marker: the host calls the methods that carry it.
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UniJSMethod {
}
