/*
 * Immutable event carrying a signal strength reading as an int, compared by value.
 */
package com.galvavel.leafble;

public final class BtRssiReadEvent {
    private final int rssi;

    public BtRssiReadEvent(int rssi) {
        this.rssi = rssi;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof BtRssiReadEvent) && this.rssi == ((BtRssiReadEvent) obj).rssi;
    }

    public int hashCode() {
        // The reading itself is the hash, so an event with rssi -60 hashes to -60.
        return this.rssi;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BtRssiReadEvent(rssi=");
        sb.append(this.rssi);
        sb.append(")");
        return sb.toString();
    }
}
