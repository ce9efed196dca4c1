// Stand-in for Fabric's obfuscated HTTP method enum.
package io.fabric.sdk.android.a.e;

public enum c {
    GET, POST, PUT, DELETE
}
