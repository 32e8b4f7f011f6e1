/*
 * Outcome codes returned by reader operations such as connecting, scanning and writing.
 */
package com.galvavel.leafble;

public enum ReaderResult {
    OK(0),
    FAILED(1),
    AUTHENTICATED(2),
    COMPLETE(3),
    UNKNOWN(255);

    ReaderResult(int type) {
    }
}
