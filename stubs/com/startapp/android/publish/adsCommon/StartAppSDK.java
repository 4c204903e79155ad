// Stand-in for the StartApp ad SDK: the ad service is not rebuilt, so there is nothing to set up.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {
    /**
     * Empty here, unlike the real SDK, which initializes it.
     */
    public static void init(Context context, String accountId, String appId) {
    }
}
