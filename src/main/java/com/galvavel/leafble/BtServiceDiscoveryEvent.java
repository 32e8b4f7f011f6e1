/*
 * Immutable result of service discovery: the BluetoothGatt it ran on and whether it failed. Both
 * fields take part in equality and hashing, and the gatt may be null.
 */
package com.galvavel.leafble;

import android.bluetooth.BluetoothGatt;

import kotlin.jvm.internal.Intrinsics;

public final class BtServiceDiscoveryEvent {
    private final boolean error;
    private final BluetoothGatt gatt;

    public BtServiceDiscoveryEvent(BluetoothGatt gatt, boolean error) {
        this.gatt = gatt;
        this.error = error;
    }

    public final boolean isError() {
        return this.error;
    }

    public final BluetoothGatt getGatt() {
        return this.gatt;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The gatt is compared null-safely first, then the error flag; both must match.
        return (obj instanceof BtServiceDiscoveryEvent) && Intrinsics.areEqual(this.gatt, ((BtServiceDiscoveryEvent) obj).gatt) && this.error == ((BtServiceDiscoveryEvent) obj).error;
    }

    public int hashCode() {
        BluetoothGatt bluetoothGatt = this.gatt;
        int errorBit = 0;
        // The hash is gattHash*31 + error: a null gatt gives 0 without an error and 1 with one.
        int hashCode = (bluetoothGatt != null ? bluetoothGatt.hashCode() : 0) * 31;
        boolean hasError = this.error;
        if (hasError) {
            errorBit = 1;
        }
        return hashCode + errorBit;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BtServiceDiscoveryEvent(gatt=");
        sb.append(this.gatt);
        sb.append(", error=");
        sb.append(this.error);
        sb.append(")");
        return sb.toString();
    }
}
