/*
 * BleClient is a process-wide singleton that drives Android BLE scanning and one GATT connection,
 * and reports everything as EventBus posts. configure subscribes it to the bus, stores scan
 * filters and settings, fetches the adapter and scanner, and listens for the adapter turning on or
 * off. While scanning, raw results come back through the bus into ScanResultTracker, whose timer
 * drops stale devices and posts the strongest device and the full batch. Each strongest-device
 * post advances a counter that periodically restarts the scan. A connection runs connect, then the
 * MTU exchange, then discoverServices, which fills the characteristic cache used by
 * enableNotifications and writeCharacteristic, and release undoes configure.
 */
package com.galvavel.leafble.scan

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.galvavel.leafble.BatchScanEvent
import com.galvavel.leafble.BtAdapterEvent
import com.galvavel.leafble.BtConnectingEvent
import com.galvavel.leafble.BtConnectionEvent
import com.galvavel.leafble.BtDescriptorEvent
import com.galvavel.leafble.BtNotificationEvent
import com.galvavel.leafble.BtScanResultEvent
import com.galvavel.leafble.BtScanningEvent
import com.galvavel.leafble.BtServiceDiscoveryEvent
import com.galvavel.leafble.BtReadEvent
import com.galvavel.leafble.ReaderResult
import com.galvavel.leafble.BtRssiReadEvent
import com.galvavel.leafble.protocol.RssiHistory
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object BleClient {
    /**
     * Requested after each connection and returned by getMtu; this is the requested size, not the
     * value the peer settles on in onMtuChanged.
     */
    private val mtu = 420
    private val defaultScanSettings =
        ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
    /**
     * Replaced by configure and restored to the low-latency default by release.
     */
    private var scanSettings: ScanSettings = defaultScanSettings
    /**
     * A null list is passed straight to startScan, which then scans without filtering.
     */
    private var scanFilters: ArrayList<ScanFilter>? = null
    /**
     * Filled only by onServicesDiscovered, so enableNotifications and writeCharacteristic return
     * FAILED until discovery has finished.
     */
    private val characteristics = HashMap<UUID, BluetoothGattCharacteristic>()
    private var serviceUuids = arrayListOf<UUID>()
    private var characteristicUuids = arrayListOf<UUID>()

    private var adapter: BluetoothAdapter? = null
    private var scanner: BluetoothLeScanner? = null
    private var device: BluetoothDevice? = null
    private var gatt: BluetoothGatt? = null

    /**
     * Counts BtScanResultEvents since the last scan restart; see advanceScanCycle.
     */
    private var scanCount = 0
    private var scanning: Boolean = false
    /**
     * Example: on M and above, events 1 to 33 raise scanCount to 33 and the 34th restarts the
     * scan, about 34 × 300 ms ≈ 10 s of timer ticks; below M the 4th event restarts it.
     */
    private val scanRetryLimit: Int get() = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) 33 else 3

    private object GattCallback: BluetoothGattCallback() {
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            // Only characteristics whose UUID is listed and whose service UUID is also listed are
            // cached; anything else is ignored.
            gatt?.services?.let {
                for (service in it) {
                    if (serviceUuids.contains(service.uuid)) {
                        for (characteristic in service.characteristics) {
                            if (characteristicUuids.contains(characteristic.uuid)) {
                                characteristics[characteristic.uuid] = characteristic
                            }
                        }
                    }
                }
            }

            // The flag is true on a non-success status; the event is posted even when gatt is
            // null.
            EventBus.getDefault().post(BtServiceDiscoveryEvent(gatt, status != BluetoothGatt.GATT_SUCCESS))
        }
        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor,
                                       status: Int) {
            super.onDescriptorWrite(gatt, descriptor, status)
            EventBus.getDefault().post(BtDescriptorEvent(status != BluetoothGatt.GATT_SUCCESS))
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)

            when (newState) {
                // The connected event is not posted here; it waits for the MTU exchange, whose
                // result arrives in onMtuChanged.
                BluetoothProfile.STATE_CONNECTED -> {
                    if (gatt != null) {
                        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER)
                        Thread.sleep(100)
                        gatt.requestMtu(mtu)
                    }
                }

                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Closing and clearing lets connect accept a new device, since it refuses
                    // while device or gatt is set.
                    gatt?.close()
                    clearConnectionState()
                    EventBus.getDefault().post(BtConnectionEvent(false, status != BluetoothGatt.GATT_SUCCESS))
                }
            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic, status: Int) {
            super.onCharacteristicRead(gatt, characteristic, status)
            EventBus.getDefault().post(BtReadEvent(characteristic))
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic) {
            super.onCharacteristicChanged(gatt, characteristic)
            EventBus.getDefault().post(BtNotificationEvent(characteristic))
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
            super.onReadRemoteRssi(gatt, rssi, status)
            EventBus.getDefault().post(BtRssiReadEvent(rssi))
        }

        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            // Reports the link as connected even when the MTU request failed; subscribers must
            // check the error flag.
            EventBus.getDefault().post(BtConnectionEvent(true, status != BluetoothGatt.GATT_SUCCESS))
        }
    }

    private object ScanResultCallback: ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            // Delivered to onScanResult below, which filters and records it.
            EventBus.getDefault().post(result)
        }
    }

    private object AdapterStateReceiver: BroadcastReceiver() {
        fun registerStateReceiver(c: Context) {
            val filter = IntentFilter().apply {
                addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            }
            c.registerReceiver(this, filter)
        }
        override fun onReceive(context: Context?, intent: Intent?) {
            if(intent?.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.STATE_OFF)

                when (state) {
                    BluetoothAdapter.STATE_ON -> {
                        // reset dropped the adapter and scanner on STATE_OFF, so they are fetched
                        // again here; initAdapter itself also posts BtAdapterEvent(true), so this
                        // state posts it twice.
                        initAdapter(context!!)
                        EventBus.getDefault().post(BtAdapterEvent(true))
                    }

                    BluetoothAdapter.STATE_OFF -> {
                        // After this, startScanning returns FAILED until the adapter reports
                        // STATE_ON again.
                        reset()
                        EventBus.getDefault().post(BtAdapterEvent(false))
                    }
                    else -> {}
                }
            }
        }
    }

    private fun initAdapter(c: Context) {
        val bluetoothManager = c.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        adapter = bluetoothManager.adapter

        if (adapter?.isEnabled == true) {
            EventBus.getDefault().post(BtAdapterEvent(true))
        } else {
            EventBus.getDefault().post(BtAdapterEvent(false))
        }

        // When this is null, startScanning returns FAILED.
        scanner = adapter?.bluetoothLeScanner
    }

    @JvmOverloads
    fun configure(
        context: Context,
        filters: ArrayList<ScanFilter>? = null,
        scanSettings: ScanSettings = defaultScanSettings
    ) {
        // Subscribes onBtScanTrackerEvent and onScanResult; EventBus rejects a second register of
        // the same object, so configure pairs with exactly one release.
        EventBus.getDefault().register(this)

        scanFilters = filters
        this.scanSettings = scanSettings

        initAdapter(context)
        AdapterStateReceiver.registerStateReceiver(context)
    }

    /**
     * release stops the scan before reset so that stopScan still has a scanner to call.
     */
    fun release(context: Context) {
        scanFilters = null
        scanSettings = defaultScanSettings

        // a running scan and its tracker end, and an open connection is closed
        stopScanning()
        gatt?.close()
        reset()

        // Android throws if the receiver was never registered, so release must follow configure.
        context.unregisterReceiver(AdapterStateReceiver)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Posted by the tracker's timer thread; MAIN mode moves the scan restart onto the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtScanTrackerEvent(event: BtScanResultEvent) {
        advanceScanCycle()
    }

    // Restarts the scan after a number of published scan results
    private fun advanceScanCycle() {
        if (scanCount < scanRetryLimit) {
            scanCount++
        } else {
            scanCount = 0
            // stopScanning clears the scanning flag; without it startScanning would return FAILED
            // and the scan would not resume.
            stopScanning()
            startScanning()
        }
    }

    private object ScanResultTracker {
        /**
         * The timer runs every 300 ms, and a device not heard for more than 1000 ms is dropped.
         */
        private val timerPeriod: Long = 300
        private val expiryMillis: Long = 1000
        private var timer: Timer? = null

        /**
         * Keyed by device address, so a device that advertises repeatedly keeps one entry holding
         * its latest result and the time it was recorded.
         */
        val resultsByAddress = ConcurrentHashMap<String, Pair<ScanResult, Long>>()
        private val rssiHistories = ConcurrentHashMap<String, RssiHistory<Int>>()


        private fun removeExpired() {
            val currentTime = System.currentTimeMillis()
            // A ConcurrentHashMap allows removal while it is being iterated. Example: recorded at
            // 5000 ms, it expires at 6000 and is removed on the first tick after that.
            for ((k, v) in resultsByAddress) {
                val expires = v.second + expiryMillis
                if (expires < currentTime) {
                    resultsByAddress.remove(k)
                    rssiHistories.remove(k)
                }
            }
        }

        /**
         * Example: readings -61 and -64 give -125 / 2 = -62.5, which toInt truncates to -62. Until
         * the history reaches size 2 the device scores -120, so a newly seen device ranks low.
         */
        private fun averageRssi(address: String): Int {
            // The scan thread may record a result before its history exists: read it once.
            val history = rssiHistories[address]
            return if (history?.size == 2) {
                val a = history.items[0]
                val b = history.items[1]
                return ((a!!.plus(b!!)).toDouble() / 2.toDouble()).toInt()
            } else -120
        }

        // Bytes 48..55 of the raw advertisement record
        private fun filterRecordBytes(result: ScanResult): ByteArray? {
            // Yields the 8 bytes at indices 48 to 55, or null when the result has no scan record.
            return if (result.scanRecord != null) result.scanRecord?.bytes?.sliceArray(48..55) else null
        }

        private fun publishScanResults() {
            val resultsByRssi = ArrayList<Triple<ScanResult, Int, ByteArray?>>()
            var strongestResult: Triple<ScanResult, Int, ByteArray?>? = null

            // The batch keeps map iteration order; only strongestResult is chosen by RSSI.
            for ((k, _) in resultsByAddress) {
                val result = resultsByAddress[k]!!
                val rssi = averageRssi(k)
                val scanRecord = filterRecordBytes(result.first)

                val resultRssiPair = Triple(result.first, rssi, scanRecord)

                // The strict comparison keeps the first device met in iteration when two averages
                // tie.
                if (strongestResult == null || resultRssiPair.second > strongestResult.second) {
                    strongestResult = resultRssiPair
                }
                resultsByRssi.add(resultRssiPair)
            }

            // With no tracked devices a null event is posted, so subscribers also learn when
            // nothing is in range; the batch is posted every tick, even when empty.
            if (strongestResult != null) EventBus.getDefault().post(BtScanResultEvent(
                Pair(strongestResult.first, strongestResult.second), strongestResult.third)
            )
            else EventBus.getDefault().post(BtScanResultEvent(null, null))

            EventBus.getDefault().post(
                BatchScanEvent(resultsByRssi)
            )
        }

        /**
         * Runs on whichever thread the scan callback posted from, concurrently with the timer
         * thread, which is why both maps are concurrent.
         */
        fun recordResult(result: ScanResult) {
            // The timestamp is only used for the expiry comparison
            resultsByAddress.set(result.device.address, Pair(result, System.currentTimeMillis()))

            if (!rssiHistories.containsKey(result.device.address)) {
                rssiHistories[result.device.address] = RssiHistory(2)
            }
            rssiHistories[result.device.address]!!.add(result.rssi)
        }

        fun startTimer() {
            timer = Timer().apply {
                // The delay of 0 makes the first expiry and publish run at once; later runs follow
                // every timerPeriod on the Timer's own thread.
                scheduleAtFixedRate( object: TimerTask() { override fun run() {
                        removeExpired()
                        publishScanResults()
                } }, 0, timerPeriod )
            }
        }

        fun stopTimer() {
            // A cancelled Timer cannot be rescheduled, so startTimer always builds a new one.
            timer?.cancel()
            timer = null
        }
    }

    @Subscribe
    fun onScanResult(result: ScanResult) {
        // Only results with negative RSSI are recorded; zero or positive readings are discarded.
        if (result.rssi < 0) ScanResultTracker.recordResult(result)
    }

    /**
     * Returns FAILED without side effects when there is no scanner or a scan is already running.
     */
    fun startScanning(): ReaderResult {
        if (scanner != null) {
            if (scanning) {
                return ReaderResult.FAILED
            }

            scanning = true

            scanner?.startScan(scanFilters, scanSettings, ScanResultCallback)
            ScanResultTracker.startTimer()

            EventBus.getDefault().post(BtScanningEvent(true))
            return ReaderResult.OK
        }

        return ReaderResult.FAILED
    }

    /**
     * Posts the stopped event and cancels the tracker even when no scan was running.
     */
    fun stopScanning() {
        scanning = false
        EventBus.getDefault().post(BtScanningEvent(false))

        ScanResultTracker.stopTimer()

        scanner?.stopScan(ScanResultCallback)
    }

    fun getDevice(): BluetoothDevice? {
        return device
    }

    fun connect(context: Context, device: BluetoothDevice) : ReaderResult {
        // A second call while a device or gatt is set does not connect; it closes the current
        // connection, clears its state and returns FAILED.
        return if ((this.device == null) && (gatt == null)) {
            // Scanning is stopped before connecting, which also halts the periodic scan restarts.
            stopScanning()
            EventBus.getDefault().post(BtConnectingEvent())

            this.device = device
            // autoConnect is false, so this is a direct connection attempt; on M and above the LE
            // transport is requested explicitly.
            gatt =
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) this.device?.connectGatt(context, false, GattCallback)
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) this.device?.connectGatt(context, false,
                    GattCallback, BluetoothDevice.TRANSPORT_LE)
                else this.device?.connectGatt(context, false, GattCallback, BluetoothDevice.TRANSPORT_LE)

            ReaderResult.OK
        } else {
            gatt?.close()
            clearConnectionState()

            ReaderResult.FAILED
        }
    }

    /**
     * Only requests the disconnect; state is cleared later, when onConnectionStateChange reports
     * STATE_DISCONNECTED.
     */
    fun disconnect() {
        gatt?.disconnect()
    }

    fun discoverServices(svcList: ArrayList<UUID>, chrcList: ArrayList<UUID>): ReaderResult {
        return if (gatt != null) {
            // The lists are stored before discovery starts because onServicesDiscovered filters
            // the cache against them.
            serviceUuids = svcList
            characteristicUuids = chrcList

            gatt?.discoverServices()

            ReaderResult.OK
        } else {
            ReaderResult.FAILED
        }
    }

    /**
     * Uses the gatt argument rather than the stored one; the descriptor write's outcome arrives
     * later as a BtDescriptorEvent.
     */
    fun enableNotifications(chrcUuid: UUID, gatt: BluetoothGatt): ReaderResult {
        val chrc = characteristics[chrcUuid]

        chrc?.let { c ->
            gatt.setCharacteristicNotification(c, true)
            // Client Characteristic Configuration descriptor
            val cccd = c.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(cccd)
            return ReaderResult.OK
        }

        return ReaderResult.FAILED
    }

    fun writeCharacteristic(packet: ByteArray, chrcUuid: UUID): ReaderResult {
        if (gatt != null) {
            val chrc = characteristics[chrcUuid]
            if (chrc != null) {
                // OK means only that the characteristic was cached; the boolean from
                // writeCharacteristic is not checked.
                chrc.value = packet
                gatt!!.writeCharacteristic(chrc)
                return ReaderResult.OK
            }
        }
        return ReaderResult.FAILED
    }

    /**
     * Unlike clearConnectionState, this also drops the adapter, scanner and tracked results; it
     * does not close gatt, so callers close it first, as release does.
     */
    fun reset() {
        adapter = null
        scanner = null
        device = null
        gatt = null
        ScanResultTracker.resultsByAddress.clear()
        characteristics.clear()
        serviceUuids.clear()
        characteristicUuids.clear()
    }

    /**
     * Keeps the adapter and scanner, so scanning can resume after a disconnect.
     */
    fun clearConnectionState() {
        device = null
        gatt = null
        characteristics.clear()
        serviceUuids.clear()
        characteristicUuids.clear()
    }

    fun getMtu(): Int {
        return mtu
    }
}
