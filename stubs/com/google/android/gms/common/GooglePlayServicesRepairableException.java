// Stand-in for Google Play services (not served by Maven Central).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
