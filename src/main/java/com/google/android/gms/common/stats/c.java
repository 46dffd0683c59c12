/*
 * Holds two static ih values, both built once when the class loads from a key string and the
 * number 100.
 */
package com.google.android.gms.common.stats;

import com.google.android.gms.b.ih;

public final class c
{
    public static ih<Integer> a;
    public static ih<Integer> b;
    
    static {
        c.a = ih.a("gms:common:stats:max_num_of_events", 100);
        c.b = ih.a("gms:common:stats:max_chunk_size", 100);
    }
}
