/*
 * Immutable event carrying one UiState for the main view, compared and hashed by that state.
 */
package com.zenlara.nyx.mainview;

import kotlin.jvm.internal.Intrinsics;

public final class UiEvent {

    private final UiState state;

    public UiEvent(UiState state) {
        // A null state throws here before the field is set, so getState never returns null.
        Intrinsics.checkNotNullParameter(state, "state");
        this.state = state;
    }

    public final UiState getState() {
        return this.state;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof UiEvent) && Intrinsics.areEqual(this.state, ((UiEvent) obj).state);
    }

    public int hashCode() {
        UiState uiState = this.state;
        if (uiState != null) {
            return uiState.hashCode();
        }
        return 0;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UiEvent(state=");
        sb.append(this.state);
        sb.append(")");
        return sb.toString();
    }
}
