/*
 * Immutable event carrying one EventType, posted on the EventBus by the cloud callbacks; two
 * events are equal exactly when their types are equal.
 */
package app.cloud;

import kotlin.jvm.internal.Intrinsics;

public final class NyxApiEvent {
    private final EventType type;

    public NyxApiEvent(EventType type) {
        this.type = type;
    }

    public final EventType getType() {
        return type;
    }

    @Override
    public boolean equals(Object other) {
        // Identity returns true at once; otherwise the other object must be a NyxApiEvent with an
        // equal type, and areEqual treats two null types as equal.
        if (this != other) {
            if (other instanceof NyxApiEvent) {
                NyxApiEvent otherEvent = (NyxApiEvent)other;
                if (Intrinsics.areEqual(this.type, otherEvent.type)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        EventType type = this.type;
        // A null type hashes to 0, which keeps this consistent with equals.
        return type != null ? type.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "NyxApiEvent(type=" + this.type + ")";
    }
}
