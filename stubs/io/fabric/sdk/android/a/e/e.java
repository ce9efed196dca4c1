// Stand-in for Fabric's obfuscated HTTP request factory.
package io.fabric.sdk.android.a.e;

public class e {
}
