/*
 * Orders scanned readers strongest signal first by comparing b against a, so RSSI -40 sorts before
 * -70; every element must be a ScannedReader.
 */
package com.galvavel.leafble;

import java.util.Comparator;

import com.galvavel.leafble.protocol.ScannedReader;

import kotlin.comparisons.ComparisonsKt;

public final class RssiComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T a, T b) {
        return ComparisonsKt.compareValues(((ScannedReader)b).getRssi(), ((ScannedReader)a).getRssi());
    }
}
