package com.galvavel.leafble;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import org.greenrobot.eventbus.EventBus;

/**
 * Location permission helper of the BLE layer: scans find readers only with the location
 * permission, and BleLatch's permission part opens on the CoarseLocationGrantedEvent posted here.
 */
public final class LocationPermission {
    private static Context context;

    private LocationPermission() {
    }

    /** Remembers the context and, when the permission stands, posts CoarseLocationGrantedEvent. */
    public static void notifyIfGranted(Context ctx) {
        context = ctx.getApplicationContext();
        if (isGranted()) {
            EventBus.getDefault().post(new CoarseLocationGrantedEvent(true));
        }
    }

    /** Whether ACCESS_FINE_LOCATION is granted; false before a context is known. */
    public static boolean isGranted() {
        return context != null && ContextCompat.checkSelfPermission(context,
                "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }
}
