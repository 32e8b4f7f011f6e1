/*
 * Immutable event with one connecting flag, compared, hashed and printed by value.
 */
package com.galvavel.leafble;

public final class BtConnectingEvent {
    private final boolean connecting;

    /**
     * When bit 0 of defaultsMask is set, the given flag is replaced with true and the marker is
     * ignored; mask 3 gives true, and mask 0 keeps the passed value.
     */
    public BtConnectingEvent(boolean connecting, int defaultsMask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this((defaultsMask & 1) != 0 ? true : connecting);
    }

    public BtConnectingEvent(boolean connecting) {
        this.connecting = connecting;
    }

    /**
     * Passes mask 1, so a no-argument event reports connecting as true; the false argument is
     * discarded.
     */
    public BtConnectingEvent() {
        this(false, 1, null);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof BtConnectingEvent) && this.connecting == ((BtConnectingEvent) obj).connecting;
    }

    public int hashCode() {
        // true hashes to 1, false to 0.
        boolean isConnecting = this.connecting;
        if (isConnecting) {
            return 1;
        }
        return isConnecting ? 1 : 0;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BtConnectingEvent(connecting=");
        sb.append(this.connecting);
        sb.append(")");
        return sb.toString();
    }
}
