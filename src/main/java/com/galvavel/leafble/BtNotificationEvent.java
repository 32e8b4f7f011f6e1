/*
 * Immutable event wrapping the GATT characteristic that a notification arrived on; equality and
 * hashing delegate to the characteristic and allow it to be null.
 */
package com.galvavel.leafble;

import android.bluetooth.BluetoothGattCharacteristic;

import kotlin.jvm.internal.Intrinsics;

public final class BtNotificationEvent {
    private final BluetoothGattCharacteristic characteristic;

    public BtNotificationEvent(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public final BluetoothGattCharacteristic getCharacteristic() {
        return this.characteristic;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // areEqual is null-safe: two events with null characteristics are equal, and otherwise
        // BluetoothGattCharacteristic.equals decides.
        return (obj instanceof BtNotificationEvent) && Intrinsics.areEqual(this.characteristic, ((BtNotificationEvent) obj).characteristic);
    }

    public int hashCode() {
        // A null characteristic hashes to 0, in step with the null-tolerant equals.
        BluetoothGattCharacteristic gattCharacteristic = this.characteristic;
        if (gattCharacteristic != null) {
            return gattCharacteristic.hashCode();
        }
        return 0;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BtNotificationEvent(characteristic=");
        sb.append(this.characteristic);
        sb.append(")");
        return sb.toString();
    }
}
