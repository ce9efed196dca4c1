// Stand-in for the Fabric SDK's obfuscated kit type named by a/g/y.java.
package io.fabric.sdk.android;

public abstract class i {
}
