/*
 * Immutable event carrying whether the Bluetooth adapter is on; two events with the same flag
 * compare equal.
 */
package com.galvavel.leafble;

public final class BtAdapterEvent {
    private final boolean isOn;

    public BtAdapterEvent(boolean isOn) {
        this.isOn = isOn;
    }

    public final boolean isOn() {
        return this.isOn;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof BtAdapterEvent) && this.isOn == ((BtAdapterEvent) obj).isOn;
    }

    public int hashCode() {
        // true hashes to 1 and false to 0; both returns agree, so the hash depends only on the
        // flag.
        boolean on = this.isOn;
        if (on) {
            return 1;
        }
        return on ? 1 : 0;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BtAdapterEvent(isOn=");
        sb.append(this.isOn);
        sb.append(")");
        return sb.toString();
    }
}
