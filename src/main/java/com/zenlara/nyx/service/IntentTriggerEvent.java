/*
 * Immutable event naming which TriggerType started an action, compared and hashed by that type.
 */
package com.zenlara.nyx.service;

import kotlin.jvm.internal.Intrinsics;

public final class IntentTriggerEvent {

    private final TriggerType triggerType;

    public IntentTriggerEvent(TriggerType triggerType) {
        // A null type throws here, so the field is never null.
        Intrinsics.checkNotNullParameter(triggerType, "triggerType");
        this.triggerType = triggerType;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof IntentTriggerEvent) && Intrinsics.areEqual(this.triggerType, ((IntentTriggerEvent) obj).triggerType);
    }

    public int hashCode() {
        // Enum hash codes are identity-based, so this value can differ between process runs but
        // stays stable within one.
        TriggerType type = this.triggerType;
        if (type != null) {
            return type.hashCode();
        }
        return 0;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("IntentTriggerEvent(triggerType=");
        sb.append(this.triggerType);
        sb.append(")");
        return sb.toString();
    }
}
