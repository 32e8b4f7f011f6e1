/*
 * Wraps a scan result paired with an Int, plus an optional rUid byte array, as an event value.
 * equals and hashCode are overridden so that rUid arrays compare by content rather than by
 * reference.
 */
package com.galvavel.leafble

import android.bluetooth.le.ScanResult
import java.util.Arrays

data class BtScanResultEvent(val result: Pair<ScanResult, Int>?, val rUid: ByteArray?) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BtScanResultEvent

        if (result != other.result) return false
        if (rUid != null) {
            if (other.rUid == null) return false
            // Two separate arrays holding the same bytes count as equal here, which the generated
            // data class equals would not do.
            if (!Arrays.equals(rUid, other.rUid)) return false
        } else if (other.rUid != null) return false

        return true
    }

    override fun hashCode(): Int {
        var hash = result?.hashCode() ?: 0
        // Same formula as the generated one. A null part adds 0, so events that are equal by
        // content also get equal hashes.
        hash = 31 * hash + (rUid?.let { Arrays.hashCode(it) } ?: 0)
        return hash
    }
}
