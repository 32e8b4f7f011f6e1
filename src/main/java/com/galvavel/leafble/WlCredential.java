/*
 * Holds three byte arrays and gives them value semantics, so equality, hashing and text all follow
 * array contents rather than array identity.
 */
package com.galvavel.leafble;

import java.util.Arrays;


public final class WlCredential {
    private final byte[] cp;
    private final byte[] kmd;
    private final byte[] dUId;


    /**
     * Stores the caller's arrays without copying, so later changes to them show through the
     * getters, equals and hashCode.
     */
    public WlCredential(byte[] cp, byte[] kmd, byte[] dUId) {
        this.cp = cp;
        this.kmd = kmd;
        this.dUId = dUId;

    }


    public final byte[] getCp() {
        return this.cp;
    }

    public final byte[] getDUId() {
        return this.dUId;
    }

    public final byte[] getKmd() {
        return this.kmd;
    }



    @Override
    public boolean equals(Object other) {
        // Two null arrays count as equal, because Arrays.equals is used for each field.
        if (this != other) {
            if (other instanceof WlCredential) {
                WlCredential otherCredential = (WlCredential)other;
                if (Arrays.equals(this.cp, otherCredential.cp) && Arrays.equals(this.kmd, otherCredential.kmd) && Arrays.equals(this.dUId, otherCredential.dUId)) {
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
        byte[] bytes = this.cp;
        // Null fields hash as 0; for example, null cp and kmd with dUId hashing to 5 give 5.
        int result = (bytes != null ? Arrays.hashCode(bytes) : 0) * 31;
        bytes = this.kmd;
        result = (result + (bytes != null ? Arrays.hashCode(bytes) : 0)) * 31;
        bytes = this.dUId;
        return result + (bytes != null ? Arrays.hashCode(bytes) : 0);
    }


    @Override
    public String toString() {
        return "WlCredential(cp=" + Arrays.toString(this.cp) + ", kmd=" + Arrays.toString(this.kmd) + ", dUId=" + Arrays.toString(this.dUId) +  ")";
    }
}
