package com.galvavel.leafble.s.b_2;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.galvavel.leafble.CoarseLocationGrantedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Location permission helper of the BLE layer: scans find readers only with the location
 * permission, and BleLatch's permission part opens on the CoarseLocationGrantedEvent posted here.
 */
public final class c {
    private static Context context;

    private c() {
    }

    /** Remembers the context and, when the permission stands, posts CoarseLocationGrantedEvent. */
    public static void a(Context ctx) {
        context = ctx.getApplicationContext();
        if (b()) {
            EventBus.getDefault().post(new CoarseLocationGrantedEvent(true));
        }
    }

    /** Whether ACCESS_FINE_LOCATION is granted; false before a context is known. */
    public static boolean b() {
        return context != null && ContextCompat.checkSelfPermission(context,
                "android.permission.ACCESS_FINE_LOCATION") == 0;
    }
}
