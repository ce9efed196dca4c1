// Stand-in for Fabric's obfuscated settings web call, the base class of y.java.
package io.fabric.sdk.android.a.g;

public abstract class a {
    public a(io.fabric.sdk.android.i kit, String protocolAndHostOverride, String url,
             io.fabric.sdk.android.a.e.e requestFactory, io.fabric.sdk.android.a.e.c method) {
    }
}
