/*
 * Immutable holder for one batch of Bluetooth LE scan results. Each entry is a Triple of the
 * ScanResult, an Integer and a byte array, and equality, hashing and text all come from the
 * wrapped list.
 */
package com.galvavel.leafble;

import android.bluetooth.le.ScanResult;

import java.util.ArrayList;

import kotlin.Triple;
import kotlin.jvm.internal.Intrinsics;

public final class BatchScanEvent {

    private final ArrayList<Triple<ScanResult, Integer, byte[]>> allResults;

    public BatchScanEvent(ArrayList<Triple<ScanResult, Integer, byte[]>> allResults) {
        Intrinsics.checkNotNullParameter(allResults, "allResults");
        this.allResults = allResults;
    }

    public final ArrayList<Triple<ScanResult, Integer, byte[]>> getAllResults() {
        return this.allResults;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Triple compares its components with equals, so two byte arrays match only when they are
        // the same array object, not merely arrays with equal bytes.
        return (obj instanceof BatchScanEvent) && Intrinsics.areEqual(this.allResults, ((BatchScanEvent) obj).allResults);
    }

    public int hashCode() {
        ArrayList<Triple<ScanResult, Integer, byte[]>> results = this.allResults;
        if (results != null) {
            return results.hashCode();
        }
        return 0;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The label reads BtBatchScanResultsEvent rather than the class name, so log searches must
        // use that text.
        sb.append("BtBatchScanResultsEvent(allResults=");
        sb.append(this.allResults);
        sb.append(")");
        return sb.toString();
    }
}
