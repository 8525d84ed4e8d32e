// Stand-in for Fabric's crash-report kit loader (a crash-report service that can't be had here):
// it takes the kits and reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
