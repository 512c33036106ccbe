// Stand-in for the uni-app host's start hook: the host calls onCreate when the app starts.
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
