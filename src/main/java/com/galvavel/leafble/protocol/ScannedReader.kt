package com.galvavel.leafble.protocol

import android.bluetooth.BluetoothDevice

/**
 * A reader found by the scan: its device, the averaged RSSI and the reader id from its scan record.
 */
class ScannedReader(val device: BluetoothDevice, val rssi: Int, val readerId: ByteArray?)
