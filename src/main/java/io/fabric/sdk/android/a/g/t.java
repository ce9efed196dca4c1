/*
 * Immutable holder of nine values fixed at construction, plus a check of the stored expiry time
 * against a clock value the caller passes in.
 */
package io.fabric.sdk.android.a.g;

public class t {
    public final o c;
    public final e a;
    public final int i;
    public final long g;
    public final p b;
    public final b e;
    public final m d;
    public final f f;
    public final int h;

    public t(long expiresAtMillis, e app, p features, o analytics, m session, b prompt, f updates, int versionCode, int buildNumber) {
        this.g = expiresAtMillis;
        this.a = app;
        this.b = features;
        this.c = analytics;
        this.d = session;
        this.h = versionCode;
        this.i = buildNumber;
        this.e = prompt;
        this.f = updates;
    }

    public boolean a(long currentTimeMillis) {
        // The comparison is strict: with g = 1000 and currentTimeMillis = 1000 this returns false,
        // and only 1001 or later counts as expired.
        return this.g < currentTimeMillis;
    }
}
