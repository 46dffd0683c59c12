// Stand-in for Google Play services' internal Gservices config value (obfuscated as b.ih in the
// app's copy), not the real library: only the member the app calls. It reads no Gservices setting
// and holds the key with its default value.
package com.google.android.gms.b;

public class ih<T> {

    private final String key;
    private final T defaultValue;

    protected ih(String key, T defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public static <T> ih<T> a(String key, T defaultValue) {
        return new ih<T>(key, defaultValue);
    }
}
