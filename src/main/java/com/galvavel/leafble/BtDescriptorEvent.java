/*
 * Immutable event reporting only whether a descriptor operation failed, compared and hashed by
 * that flag.
 */
package com.galvavel.leafble;

public final class BtDescriptorEvent {
    private final boolean error;

    public BtDescriptorEvent(boolean error) {
        this.error = error;
    }

    public final boolean isError() {
        return this.error;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof BtDescriptorEvent) && this.error == ((BtDescriptorEvent) obj).error;
    }

    public int hashCode() {
        // error true hashes to 1, false to 0.
        boolean hasError = this.error;
        if (hasError) {
            return 1;
        }
        return hasError ? 1 : 0;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The label reads BtDescriptorWriteEvent, not the class name, so log searches must use
        // that text.
        sb.append("BtDescriptorWriteEvent(error=");
        sb.append(this.error);
        sb.append(")");
        return sb.toString();
    }
}
