/*
 * Immutable event holding the characteristic from a read, with value equality, hashing and text
 * built on that one possibly null field.
 */
package com.galvavel.leafble;

import android.bluetooth.BluetoothGattCharacteristic;

import kotlin.jvm.internal.Intrinsics;

public final class BtReadEvent {
    private final BluetoothGattCharacteristic characteristic;

    public BtReadEvent(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Null-safe comparison: two events holding null are equal; otherwise the characteristic's
        // own equals decides.
        return (obj instanceof BtReadEvent) && Intrinsics.areEqual(this.characteristic, ((BtReadEvent) obj).characteristic);
    }

    public int hashCode() {
        // null hashes to 0, keeping the hash consistent with equals.
        BluetoothGattCharacteristic gattCharacteristic = this.characteristic;
        if (gattCharacteristic != null) {
            return gattCharacteristic.hashCode();
        }
        return 0;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BtReadEvent(characteristic=");
        sb.append(this.characteristic);
        sb.append(")");
        return sb.toString();
    }
}
