package com.galvavel.leafble;

import android.bluetooth.le.ScanResult;

import java.util.ArrayList;

import d.k;
import d.v.b.f_2;

/**
 * Batch of scan results. The list is stored as given, so later changes to it show through the
 * getter and alter equals and hashCode.
 */
public final class BatchScanEvent {

    private final ArrayList<k<ScanResult, Integer, byte[]>> allResults;

    public BatchScanEvent(ArrayList<k<ScanResult, Integer, byte[]>> allResults) {
        f_2.c(allResults, "allResults");
        this.allResults = allResults;
    }

    public final ArrayList<k<ScanResult, Integer, byte[]>> getAllResults() {
        return this.allResults;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof BatchScanEvent) && f_2.a(this.allResults, ((BatchScanEvent) obj).allResults);
    }

    public int hashCode() {
        ArrayList<k<ScanResult, Integer, byte[]>> results = this.allResults;
        if (results != null) {
            // Delegates to ArrayList.hashCode, which is element-based and changes whenever the
            // list changes.
            return results.hashCode();
        }
        return 0;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BtBatchScanResultsEvent(allResults=");
        sb.append(this.allResults);
        sb.append(")");
        return sb.toString();
    }
}
