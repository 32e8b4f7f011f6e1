/*
 * Immutable event pairing a connected flag with an error flag. Both fields take part in equality
 * and hashing, so (false, true) and (false, false) are different events.
 */
package com.galvavel.leafble;

public final class BtConnectionEvent {
    private final boolean error;

    private final boolean isConnected;

    public BtConnectionEvent(boolean isConnected, boolean error) {
        this.isConnected = isConnected;
        this.error = error;
    }

    public final boolean isError() {
        return this.error;
    }

    public final boolean isConnected() {
        return this.isConnected;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof BtConnectionEvent) && this.isConnected == ((BtConnectionEvent) obj).isConnected && this.error == ((BtConnectionEvent) obj).error;
    }

    public int hashCode() {
        // The hash is connected*31 + error, with each flag counted as 0 or 1: connected without
        // error gives 31, both set gives 32, and neither gives 0.
        boolean connected = this.isConnected;
        int errorBit = 1;
        int connectedBit = connected ? 1 : 0;
        if (connected) {
            connectedBit = 1;
        }
        int result = connectedBit * 31;
        boolean hasError = this.error;
        if (!hasError) {
            errorBit = 0;
        }
        return result + errorBit;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Prints isConnected before error, in constructor order.
        sb.append("BtConnectionEvent(isConnected=");
        sb.append(this.isConnected);
        sb.append(", error=");
        sb.append(this.error);
        sb.append(")");
        return sb.toString();
    }
}
