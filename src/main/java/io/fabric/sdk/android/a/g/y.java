/*
 * Passes its four arguments unchanged to the a constructor and supplies c.PUT as the fixed fifth
 * argument.
 */
package io.fabric.sdk.android.a.g;

public class y extends a {
    public y(io.fabric.sdk.android.i kit, String protocolAndHostOverride, String url, io.fabric.sdk.android.a.e.e requestFactory) {
        super(kit, protocolAndHostOverride, url, requestFactory, io.fabric.sdk.android.a.e.c.PUT);
    }
}
