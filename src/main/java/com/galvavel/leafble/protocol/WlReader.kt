package com.galvavel.leafble.protocol

/**
 * GATT layout of a reader: the credential service it advertises and the characteristic that
 * carries the exchange (written by the phone, notified by the reader).
 */
object WlReader {
    val BLE_CRED_SERVICE = "5d3a0f10-7c2e-4b8a-9e61-2f4c8b1d0a01"
    val DATA_TRANSFER_CHARAC = "5d3a0f11-7c2e-4b8a-9e61-2f4c8b1d0a01"
}
