// Stand-in for the Fabric SDK (not served by any registry): keeps the kits it is started with, sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Kit[] kits = new Kit[0];

    public static void with(Context context, Kit... kits) {
        Fabric.kits = kits;
    }
}
