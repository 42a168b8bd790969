// Stand-in for Fabric: starting the kits only notes it in Android's log; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
        StringBuilder names = new StringBuilder();
        for (Object kit : kits) names.append(' ').append(kit.getClass().getSimpleName());
        Log.i("Fabric", "kits started (log only):" + names);
    }
}
