package com.zenlara.nyx.mainview;

import d.v.b.f_2;

/**
 * Value holder for a UiState; equality and hashing go by the state alone.
 */
public final class UiEvent {

    private final UiState state;

    public UiEvent(UiState state) {
        f_2.c(state, "state");
        this.state = state;
    }

    public final UiState getState() {
        return this.state;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof UiEvent) && f_2.a(this.state, ((UiEvent) obj).state);
    }

    public int hashCode() {
        UiState uiState = this.state;
        if (uiState != null) {
            // Equal events share the state's hash; a null state hashes to 0.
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
