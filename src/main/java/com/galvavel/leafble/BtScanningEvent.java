/*
 * Immutable event stating whether scanning is active, compared, hashed and printed by that one
 * flag.
 */
package com.galvavel.leafble;

public final class BtScanningEvent {
    private final boolean isScanning;

    public BtScanningEvent(boolean isScanning) {
        this.isScanning = isScanning;
    }

    public final boolean isScanning() {
        return this.isScanning;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof BtScanningEvent) && this.isScanning == ((BtScanningEvent) obj).isScanning;
    }

    public int hashCode() {
        // The hash is 1 while scanning and 0 otherwise; both returns give the same mapping.
        boolean scanning = this.isScanning;
        if (scanning) {
            return 1;
        }
        return scanning ? 1 : 0;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BtScanningEvent(isScanning=");
        sb.append(this.isScanning);
        sb.append(")");
        return sb.toString();
    }
}
