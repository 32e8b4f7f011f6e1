/*
 * Immutable event reporting whether coarse location permission was granted, compared and hashed by
 * that flag.
 */
package com.galvavel.leafble;

public final class CoarseLocationGrantedEvent {
    private final boolean isGranted;

    /**
     * When bit 0 of defaultsMask is set, the argument is dropped and true is used; the marker is
     * ignored.
     */
    public CoarseLocationGrantedEvent(boolean isGranted, int defaultsMask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this((defaultsMask & 1) != 0 ? true : isGranted);
    }

    public CoarseLocationGrantedEvent(boolean isGranted) {
        this.isGranted = isGranted;
    }

    /**
     * Mask 1 applies the default, so new CoarseLocationGrantedEvent() means granted is true, even
     * though false is passed.
     */
    public CoarseLocationGrantedEvent() {
        this(false, 1, null);
    }

    public final boolean isGranted() {
        return this.isGranted;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof CoarseLocationGrantedEvent) && this.isGranted == ((CoarseLocationGrantedEvent) obj).isGranted;
    }

    public int hashCode() {
        // granted hashes to 1, not granted to 0.
        boolean granted = this.isGranted;
        if (granted) {
            return 1;
        }
        return granted ? 1 : 0;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CoarseLocationGrantedEvent(isGranted=");
        sb.append(this.isGranted);
        sb.append(")");
        return sb.toString();
    }
}
