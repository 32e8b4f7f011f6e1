package com.galvavel.leafble;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

import com.galvavel.leafble.protocol.ScannedReader;

/**
 * Every callback runs on the main thread, since all BleReaderManager handlers subscribe with
 * ThreadMode.MAIN. None fire after BleReaderManager.release, which clears the listener. onError
 * carries no detail, so an implementation cannot tell which step failed. onScanResult may be
 * called with all nulls, and onDevicesFound may receive an empty list.
 */
public interface ReaderListener {

    /**
     * Called when the BLE adapter is powered on.
     * Fired in response to {@link BtAdapterEvent} with {@code isOn = true}.
     */
    void onAdapterOn();

    /**
     * Called when the BLE adapter is powered off.
     */
    void onAdapterOff();

    /**
     * Called when a batch of scan results is ready
     * (see {@link BleReaderManager#onBatchBtScanEvent}).
     *
     * @param readers the readers found in the batch, strongest signal first
     */
    void onDevicesFound(ArrayList<ScannedReader> readers);

    /**
     * Called for every individual scan result.
     *
     * @param device the advertising device, or {@code null} when there was no result or the
     *               cooldown filter suppressed it
     * @param rssi   received signal strength, or {@code null} in the same cases
     * @param record raw bytes for the result, or {@code null} in the same cases
     */
    void onScanResult(BluetoothDevice device, Integer rssi, byte[] record);

    /**
     * Called when the BLE scan has started.
     */
    void onScanStart();

    /**
     * Called when the BLE scan has stopped.
     */
    void onScanStop();

    /**
     * Called when a GATT connection attempt to a device is in progress.
     */
    void onConnecting();

    /**
     * Called for each notification packet received from the connected reader.
     *
     * @param response the raw bytes of the notification payload as written by the reader
     */
    void onPacket(byte[] response);

    /**
     * Called when writing the GATT descriptor that enables notifications on the
     * data-transfer characteristic has completed successfully.
     */
    void onDescriptorWritten();

    /**
     * Called when the GATT connection to the device has been lost.
     */
    void onDisconnected();

    /**
     * Called when an error occurs during connection, service discovery,
     * descriptor write, or notification delivery. The caller may choose to retry by
     * calling {@link BleReaderManager#connect} again.
     */
    void onError();
}
