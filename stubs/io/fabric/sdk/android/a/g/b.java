// Stand-in for an obfuscated Fabric settings type named by t.java.
package io.fabric.sdk.android.a.g;

public class b {
}
