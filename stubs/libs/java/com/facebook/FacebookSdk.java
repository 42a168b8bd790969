// Stand-in for the Facebook SDK: sign-in with Facebook is not available in this build, so there is nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
        // Nothing to initialise: no Facebook service is reached from here.
    }
}
