/*
 * Runs a foreground Android service that scans for BLE readers filtered by the names ETLR and
 * ETHS, connects to suitable ones and carries out a WlTransaction credential exchange over the
 * link. BleReaderManager reports scan, connection and packet events to the inner BleCallback.
 * BleCallback posts UiEvent states on EventBus and answers each reader packet by feeding it to
 * WlTransaction, then sending back whatever it polls. Credentials from CredentialStore fill the
 * transaction field on creation and again on every connection. The companion holds the running
 * flag, the retry flag and the auth mode, shared by all instances. An IntentTriggerEvent stamps
 * lastTriggerTime, which lets an ETLR reader found soon afterwards be connected.
 */
package com.zenlara.nyx.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.credential.CredentialStore
import app.credential.NyxSettings.INSTANCE as NyxSettings
import app.securestore.BleLatch.INSTANCE as BleLatch
import app.securestore.HexCodec
import app.securestore.LatchComponent
import app.securestore.TagLogger
import com.zenlara.nyx.R
import com.zenlara.nyx.mainview.MainActivity
import com.zenlara.nyx.mainview.UiEvent
import com.zenlara.nyx.mainview.UiState
import com.galvavel.leafble.BleReaderManager.INSTANCE as BleReaderManager
import com.galvavel.leafble.ReaderListener
import com.galvavel.leafble.ReaderResult
import com.galvavel.leafble.WlCredential
import com.galvavel.leafble.WlTransaction.INSTANCE as WlTransaction
import com.galvavel.leafble.protocol.ScannedReader
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class BleService : Service() {

    enum class AuthMode {
        ACCESS,
        KEYSET
    }

    companion object {
        val log = TagLogger(this)
        /**
         * Set true only at the end of onCreate and false in onDestroy. Because it lives in the
         * companion, other code can read it without an instance.
         */
        var isServiceRunning = false
        /**
         * Cleared on each new connection. During a KEYSET exchange it decides whether a COMPLETE
         * result starts another access exchange or ends the session.
         */
        var isRetryPending : Boolean = false
        var authMode : AuthMode = AuthMode.ACCESS
    }

    /**
     * Stays null until setupTransaction finds a registered credential. startAccess refuses to run
     * while it is null.
     */
    var transaction: WlCredential? = null
    var lastTriggerTime = 0L
    /**
     * Length of the window, in milliseconds, after a trigger. Example: a trigger at 10_000 gives
     * 10_000 + 2_000 = 12_000, so a reader list arriving at 11_999 connects and one arriving at
     * 12_000 does not.
     */
    val timeout = 2_000L
    private val standardFilter = "ETHS"
    /**
     * Passed to BleReaderManager as a scan name filter. It is also compared with device.name to
     * separate LR readers from standard ones.
     */
    val lrFilter = "ETLR"

    /**
     * context is the service and is used only to open connections through BleReaderManager.
     */
    inner class BleCallback(private val context: Context) : ReaderListener {
        /**
         * Only readers whose name matches lrFilter exactly are collected. A device with a null
         * name never matches.
         */
        override fun onDevicesFound(readers: ArrayList<ScannedReader>) {
            val lrReaders: ArrayList<ScannedReader> = arrayListOf()
            for(reader in readers) {
                if(reader.device.name == this@BleService.lrFilter) {
                    lrReaders.add(reader)
                }
            }
            if(lrReaders.isEmpty()) {
                EventBus.getDefault().post(UiEvent(UiState.LR_OUT_OF_RANGE))
            }
            else {
                // a recent trigger intent connects to the first LR reader found
                if(lastTriggerTime + timeout > System.currentTimeMillis()) {
                    EventBus.getDefault().post(UiEvent(UiState.LR_OUT_OF_RANGE))
                    BleReaderManager.connect(context, lrReaders[0].device)
                }
                else {
                    EventBus.getDefault().post(UiEvent(UiState.LR_IN_RANGE))
                }
            }
        }

        /**
         * Any non-LR device whose RSSI is strictly above NyxSettings.threshold is connected. For
         * example, with a threshold of -70, a reading of -60 connects and -70 does not. LR readers
         * are connected only through the trigger path in onDevicesFound.
         */
        override fun onScanResult(
            device: BluetoothDevice?,
            rssi: Int?,
            readerId: ByteArray?
        ) {
            if(device != null && readerId != null) {
                log.debug("reader id ${HexCodec.bytesToHex(readerId)}")
            }
            if(device != null && rssi != null) {
                if(rssi > NyxSettings.threshold) {
                    if (device.name != this@BleService.lrFilter) {
                        log.debug("connect ble")
                        BleReaderManager.connect(context, device)
                    }
                }
            }
            // A callback with no device is shown as the idle state.
            if(device == null) {
                EventBus.getDefault().post(UiEvent(UiState.BLE_IDLE))
            }
        }

        override fun onDescriptorWritten() {
            log.debug("ble connected")
            // Credentials are reloaded on every connection. startAccess fails the exchange while no
            // load has found a registered credential.
            setupTransaction()
            // Clearing the flag before startAccess means each connection begins the KEYSET retry
            // logic from its first pass.
            isRetryPending = false
            startAccess(true)
        }

        /**
         * Every failure path in this callback ends here. It disconnects first and then restarts
         * scanning, so the service goes back to looking for readers.
         */
        override fun onError() {
            log.warn("ble error")
            BleReaderManager.disconnect()
            EventBus.getDefault().post(UiEvent(UiState.BLE_ERR))
            BleReaderManager.restartScan()
        }

        override fun onDisconnected() {
            log.debug("ble disconnected")
            // This also runs after a successful exchange disconnects, so scanning keeps going
            // between sessions.
            BleReaderManager.restartScan()
        }

        override fun onConnecting() {
            EventBus.getDefault().post(UiEvent(UiState.BLE_TRANSACTION))
        }

        override fun onScanStart() {
            EventBus.getDefault().post(UiEvent(UiState.BLE_IDLE))
        }

        override fun onScanStop() {
            log.debug("ble stopped")
            EventBus.getDefault().post(UiEvent(UiState.BLE_DISABLED))
        }

        override fun onAdapterOn() {
            log.debug("ble on")
            // BleLatch tracks the adapter state under the BLE component. onCreate and onDestroy
            // set the SERVICE component.
            BleLatch.update(LatchComponent.BLE, true)

        }
        override fun onAdapterOff() {
            log.debug("ble off")
            BleLatch.update(LatchComponent.BLE, false)
        }

        /*Receives all notifications from the reader and answers them through the WL transaction*/
        override fun onPacket(packet: ByteArray) {
            log.debug("ble notif: " + HexCodec.bytesToHex(packet))
            // handleCentralMessage must run before pollCentralMessage, because the response is
            // built from the packet just fed in.
            val result1 = WlTransaction.handleCentralMessage(packet)

            // On FAILED, both modes end the session through onError, and nothing is polled or
            // sent.
            if (result1 == ReaderResult.FAILED) {
                log.warn("ble auth error")
                when(authMode) {
                    AuthMode.ACCESS -> {
                        onError()
                        return
                    }

                    AuthMode.KEYSET -> {
                        onError()
                        return
                    }
                }
            }

            // The poll returns a result code paired with the reply built from the packet. Only
            // AUTHENTICATED and OK reach the send below, while COMPLETE returns without sending
            // anything.
            val result2 = WlTransaction.pollCentralMessage()
            val resultBytes = (result2.second as ByteArray)
            when (result2.first) {
                ReaderResult.AUTHENTICATED -> {
                    log.debug("ble authenticated")
                }
                ReaderResult.COMPLETE -> {
                    log.debug("ble success")
                    when(authMode) {
                        AuthMode.ACCESS -> {}
                        AuthMode.KEYSET -> {
                            // After the first KEYSET completion, a fresh access exchange starts on
                            // the same connection and the flag is set. The next KEYSET completion
                            // posts success and disconnects.
                            if(!isRetryPending) {
                                log.debug("retrying access payload")
                                isRetryPending = true
                                this.startAccess(false)
                            }
                            else {
                                EventBus.getDefault().post(UiEvent(UiState.BLE_SUCCESS))
                                // Called before disconnect, while the reader is still connected.
                                BleReaderManager.rememberConnectedDevice()
                                BleReaderManager.disconnect()
                            }
                            return
                        }
                    }

                    EventBus.getDefault().post(UiEvent(UiState.BLE_SUCCESS))
                    BleReaderManager.rememberConnectedDevice()
                    BleReaderManager.disconnect()
                    return
                }
                ReaderResult.OK -> {}
                else -> {
                    onError()
                    return
                }
            }

            log.debug("ble write: " + HexCodec.bytesToHex(resultBytes))
            /*send the notification to the connected reader*/
            BleReaderManager.sendPacket(resultBytes)
        }

        /**
         * Switches to ACCESS mode, starts the credential transaction and sends its first message.
         * If the first poll is not OK, the session ends through onError.
         */
        fun startAccess(isRetry: Boolean) {
            authMode = AuthMode.ACCESS
            if (this@BleService.transaction == null) {
                // no registered pass to present
                onError()
                return
            }
            WlTransaction.startCredentialTransaction(
                false,
                this@BleService.transaction!!,
                isRetry
            )
            val result = WlTransaction.pollCentralMessage()

            if (result.first == ReaderResult.OK) {
                // An OK result must carry a reply, and the non-null assertion relies on that.
                val resultBytes = result.second!!
                log.debug("ble write: " + HexCodec.bytesToHex(resultBytes))
                /*send the notification to the connected reader*/
                BleReaderManager.sendPacket(resultBytes)
            }

            else {
                onError()
            }
        }
    }

    /**
     * Creates a low-importance channel and returns its ID for the notification builder. Creating a
     * channel with an existing ID does not add a second channel.
     */
    private fun createChannel(): String {
        val chan = NotificationChannel(
            "nyx_service",
            "Nyx BLE Credential",
            NotificationManager.IMPORTANCE_LOW
        )
        chan.lightColor = Color.WHITE
        chan.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(chan)
        return "nyx_service"

    }

    /**
     * The service is only ever started, never bound, so any bind attempt throws.
     */
    override fun onBind(intent: Intent): IBinder {
        throw UnsupportedOperationException("Not supported")
    }

    /**
     * Loads the store each time it is called. If no credential is registered, it returns early and
     * leaves transaction as it was. Otherwise it builds the access credential from the access
     * values and the device ID.
     */
    private fun setupTransaction() {
        CredentialStore.load(this)
        if(!CredentialStore.isRegistered()) return
        this.transaction = WlCredential(
            CredentialStore.accessCp,
            CredentialStore.accessKmd,
            CredentialStore.deviceIdBytes
        )
        val keySetTransaction = WlCredential(
            CredentialStore.keysetCp,
            CredentialStore.keysetKmd,
            CredentialStore.deviceIdBytes
        )
    }

    private fun startForegroundNotification() {
        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)

        // Notification channels exist only from Android O onward. On older versions
        // NotificationCompat ignores the empty ID.
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel()
        } else {
            // If earlier version channel ID is not used
            ""
        }

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
        val notification = notificationBuilder.setSmallIcon(R.drawable.ic_my_pass_active)
            .setContentTitle("Your Pass is Active")
            .setOngoing(true)
            .setCategory("service")
            .build()

        // startForeground needs a non-zero ID. onStartCommand calls it on every start request so
        // the service stays in the foreground.
        startForeground(69, notification)
    }

    /**
     * Credentials are loaded before scanning starts, so a connection made right away already has a
     * transaction. Registering with EventBus last lets onIntentTriggerEvent receive events only
     * once the scanner is running.
     */
    override fun onCreate() {
        super.onCreate()
        log.debug("ble service starting")
        setupTransaction()
        val readerNames: ArrayList<String> = arrayListOf()
        log.debug("filtering for LR readers")
        readerNames.add(this.lrFilter)
        log.debug("filtering standard readers")
        readerNames.add(this.standardFilter)
        BleReaderManager.start(this, BleCallback(this), readerNames)
        isServiceRunning = true
        BleLatch.update(LatchComponent.SERVICE, true)
        EventBus.getDefault().register(this)
    }

    /**
     * Unregisters first so that no trigger events arrive while the reader manager is being
     * released.
     */
    override fun onDestroy() {
        log.debug("ble service stopping")
        EventBus.getDefault().unregister(this)
        BleLatch.update(LatchComponent.SERVICE, false)
        this.stopForeground(true)
        BleReaderManager.release(this)
        isServiceRunning = false
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        log.debug("moving service to foreground")
        this.startForegroundNotification()
        // With START_STICKY the system recreates the service after killing it and may pass a null
        // intent, which this method never reads.
        return Service.START_STICKY
    }

    @Subscribe
    fun onIntentTriggerEvent(event: IntentTriggerEvent) {
        log.debug("trigger intent")
        this.lastTriggerTime = System.currentTimeMillis()
    }


}
