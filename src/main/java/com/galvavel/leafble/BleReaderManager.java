package com.galvavel.leafble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ParcelUuid;

import com.galvavel.leafble.scan.BleClient;
import com.galvavel.leafble.protocol.ScannedReader;
import com.galvavel.leafble.protocol.WlReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import kotlin.Triple;
import kotlin.collections.CollectionsKt;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Central entry point for BLE communication with a BLE reader.
 *
 * <p>Sits on top of {@link BleClient} and converts the raw {@code Bt*Event} bus events into
 * high-level {@link ReaderListener} callbacks. Single scan results for a device that was
 * marked via {@link #rememberConnectedDevice} are suppressed for six seconds.
 *
 * <p>Typical lifecycle:
 * <ol>
 *   <li>{@link #start} — registers for events and starts the scan.</li>
 *   <li>{@link #connect} — connects to a reader device.</li>
 *   <li>{@link #sendPacket} — write a command packet to the reader.</li>
 *   <li>{@link #disconnect} — tear down the GATT connection.</li>
 *   <li>{@link #release} — unregister from the bus when fully done.</li>
 * </ol>
 */
public final class BleReaderManager {
    /**
     * Single shared instance; start replaces the listener, so only the most recent caller receives
     * callbacks.
     */
    public static final BleReaderManager INSTANCE = new BleReaderManager();
    private  ReaderListener listener;

    private BleReaderManager() {
    }
    /**
     * A result must match both the advertised name and the credential service UUID; with one
     * filter per name, Android reports a device that matches any of them.
     */
    private ScanFilter buildScanFilter(String name) {
        ScanFilter scanFilter = new ScanFilter.Builder()
                .setDeviceName(name)
                .setServiceUuid(ParcelUuid.fromString(WlReader.INSTANCE.getBLE_CRED_SERVICE()))
                .build();
        return scanFilter;
    }
    /**
     * Does nothing when no device is connected. Only onBtScanEvent consults the cooldown; batch
     * results are never filtered.
     */
    public  void rememberConnectedDevice(){
        BluetoothDevice device = BleClient.INSTANCE.getDevice();
        if(device!=null){
            DeviceCooldown.INSTANCE.markSeen(device);
        }
    }
    /**
     * Registration comes before the scan so scan-state and result events posted as scanning begins
     * are not dropped. EventBus throws if this instance is already registered, so a second start
     * needs a release in between.
     */
    public  void start(Context context,ReaderListener listener, ArrayList<String> filterNames){
        EventBus.getDefault().register(this);
        this.listener=listener;
        ArrayList<ScanFilter> filters=new ArrayList<ScanFilter>();
        for (String name:filterNames){
            filters.add(buildScanFilter(name));
        }
        BleClient.INSTANCE.configure(context,filters);
    }

    public  ReaderResult connect(Context context, BluetoothDevice reader){
        return  BleClient.INSTANCE.connect(context, reader);
    }
    public  void disconnect(){
        BleClient.INSTANCE.disconnect();
    }
    public  ReaderResult startScan(){
        return  BleClient.INSTANCE.startScanning();
    }
    public  void stopScan(){
        BleClient.INSTANCE.stopScanning();
    }
    /**
     * Starts the scan again once a connection is over (connect stopped it); a scan that is still
     * running goes on.
     */
    public  void restartScan(){
        BleClient.INSTANCE.startScanning();
    }
    /**
     * The listener is cleared before BleClient is released, so any handler that still runs during
     * teardown reaches no callback.
     */
    public  void release(Context context){
        listener=null;
        BleClient.INSTANCE.release(context);
        EventBus.getDefault().unregister(this);
    }
    /**
     * Any reply from the reader comes back asynchronously as a notification, delivered through
     * onPacket.
     */
    public  ReaderResult sendPacket(byte[] packet){
        return BleClient.INSTANCE.writeCharacteristic(packet, UUID.fromString(WlReader.INSTANCE.getDATA_TRANSFER_CHARAC()));
    }


    /**
     * EventBus handler for {@link BatchScanEvent}.
     *
     * <p>Converts every result delivered in the batch into a {@link ScannedReader} and calls
     * {@link ReaderListener#onDevicesFound} with the list sorted by RSSI descending so the
     * strongest signal appears first.
     *
     * @param event the batch event containing all scan results delivered in this callback cycle
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBatchBtScanEvent(BatchScanEvent event) {
        // Batch results bypass DeviceCooldown; an empty batch still yields one onDevicesFound call
        // with an empty list.
        ArrayList<ScannedReader> foundReaders=new ArrayList<ScannedReader>();
        for (Triple<ScanResult, Integer, byte[]> t:event.getAllResults()
             ) {
            foundReaders.add(new ScannedReader(t.getFirst().getDevice(),t.getSecond(),t.getThird()));
        }

        // The sorted list is copied into an ArrayList because the listener signature requires one.
        List<ScannedReader> sortedReaders=CollectionsKt.sortedWith(foundReaders,new RssiComparator());
        if(listener!=null){
            listener.onDevicesFound(new ArrayList<>(sortedReaders));
        }
    }

    /**
     * EventBus handler for {@link BtAdapterEvent}.
     *
     * <p>Forwards adapter on/off state changes to the listener.
     *
     * @param event the adapter state event containing the current on/off flag
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBtAdapterEvent(BtAdapterEvent event) {
        if (event.isOn()) {
            if(listener!=null){
                listener.onAdapterOn();
            }
        } else {
            if(listener!=null){
                listener.onAdapterOff();
            }
        }
    }

    /**
     * EventBus handler for {@link BtConnectingEvent}.
     *
     * <p>Lets the UI show a "connecting…" state while a connection attempt is in progress.
     *
     * @param event the connecting event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBtConnectingEvent(BtConnectingEvent event) {
        if(listener!=null){
            listener.onConnecting();
        }
    }

    /**
     * EventBus handler for {@link BtConnectionEvent}.
     *
     * <p>On a failed connection the listener is notified via {@link ReaderListener#onError}.
     * Once connected, GATT service discovery is started via {@link BleClient#discoverServices}
     * with the credential service UUID and the data-transfer characteristic UUID; if that
     * does not return {@link ReaderResult#OK}, the listener is notified via
     * {@link ReaderListener#onError}. Otherwise the connection was lost and
     * {@link ReaderListener#onDisconnected} is called.
     *
     * @param event connection result event containing failure and connected flags
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBtConnectionEvent(BtConnectionEvent event) {
        // Failure is checked first, so a failed event never starts discovery; an event that is
        // neither failed nor connected counts as a disconnect.
        if (event.isError()){
            if(listener!=null){
                listener.onError();
            }

        }else if(event.isConnected()){
            // First step of the setup chain: discovery, then notifications in
            // onBtServiceDiscoveryEvent, then onDescriptorWritten. Only a rejected start is
            // reported here; the outcome arrives as BtServiceDiscoveryEvent.
            if (BleClient.INSTANCE.discoverServices(new ArrayList<>(Arrays.asList(UUID.fromString(WlReader.INSTANCE.getBLE_CRED_SERVICE()))),new ArrayList<>(Arrays.asList(UUID.fromString(WlReader.INSTANCE.getDATA_TRANSFER_CHARAC())))) != ReaderResult.OK) {
                if(listener!=null){
                    listener.onError();
                }
            }
        }else{
            if(listener!=null){
                listener.onDisconnected();
            }

        }
    }

    /**
     * EventBus handler for {@link BtDescriptorEvent}.
     *
     * <p>On failure the listener is notified with {@link ReaderListener#onError}. On success
     * it fires {@link ReaderListener#onDescriptorWritten}.
     *
     * @param event descriptor write result event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBtDescriptorEvent(BtDescriptorEvent event) {
        if (event.isError()){
            if(listener!=null){
                listener.onError();
            }
        }else{
            if(listener!=null){
                listener.onDescriptorWritten();
            }
        }
    }

    /**
     * EventBus handler for {@link BtNotificationEvent}.
     *
     * <p>Fires when the reader sends a GATT notification. The raw byte array is extracted
     * from the characteristic and forwarded to the listener. If the event carries no
     * characteristic, the listener is notified with {@link ReaderListener#onError}.
     *
     * @param event notification event wrapping the changed characteristic
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBtNotificationEvent(BtNotificationEvent event) {
        BluetoothGattCharacteristic response = event.getCharacteristic();
        if (response != null) {
            if(listener!=null){
                listener.onPacket(response.getValue());
            }
        }else{
            if(listener!=null){
                listener.onError();
            }
        }
    }

    /**
     * EventBus handler for {@link BtScanResultEvent}.
     *
     * <p>Forwards the scanned device unless it is still in its cooldown window; when there
     * is no result or the device is suppressed, the listener receives only nulls.
     *
     * @param event single scan result event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBtScanEvent(BtScanResultEvent event) {


        // Every single-result event yields exactly one onScanResult call, so listeners must accept
        // the all-null form for both a missing and a suppressed result.
        if(event.getResult()!=null){
            // shouldReport also drops an expired entry, so after the cooldown the device passes on
            // every later result until it is marked again.
            if(DeviceCooldown.INSTANCE.shouldReport(event.getResult().getFirst().getDevice())){
                if(listener!=null){
                    listener.onScanResult(event.getResult().getFirst().getDevice(),event.getResult().getSecond(),event.getRUid());
                }
            }else{
                if(listener!=null){
                    listener.onScanResult(null,null,null);
                }
            }
        }else{
            if(listener!=null){
                listener.onScanResult(null,null,null);
            }
        }


    }

    /**
     * EventBus handler for {@link BtScanningEvent}.
     *
     * <p>Fires when the scan has started ({@code isScanning = true}) or
     * stopped ({@code isScanning = false}). Maps to {@link ReaderListener#onScanStart}
     * and {@link ReaderListener#onScanStop} so the caller can update scan-button state.
     *
     * @param event scanning state event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBtScanningEvent(BtScanningEvent event) {
        if (event.isScanning()) {
            if(listener!=null){
                listener.onScanStart();
            }

        } else {
            if(listener!=null){
                listener.onScanStop();
            }

        }
    }

    /**
     * EventBus handler for {@link BtServiceDiscoveryEvent}.
     *
     * <p>Fires after GATT service discovery ({@link BleClient#discoverServices}) completes. If
     * the event reports a failure or provides no service, the listener is notified with
     * {@link ReaderListener#onError}. Otherwise, the data-transfer characteristic's
     * notification subscription is initiated via {@link BleClient#enableNotifications}.
     *
     * @param event service discovery result event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBtServiceDiscoveryEvent(BtServiceDiscoveryEvent event) {
        if (event.isError()) {
            if(listener!=null){
                listener.onError();
            }

        } else {
            if (event.getGatt() != null) {
                // No listener callback on success; the next one comes from the descriptor write as
                // onDescriptorWritten or onError.
                BleClient.INSTANCE.enableNotifications(UUID.fromString(WlReader.INSTANCE.getDATA_TRANSFER_CHARAC()),event.getGatt());
            }else{
                if(listener!=null){
                    listener.onError();
                }
            }
        }
    }




    /**
     * Keyed by the device address string; entries stay until shouldReport finds them expired or
     * markSeen overwrites them.
     */
    private static final class DeviceCooldown {
        /**
         * In-memory cooldown map: wall-clock ms of the last time each device address was
         * marked as seen.
         */
        private static final HashMap<String, Long> lastSeen=new HashMap<>();
        static final DeviceCooldown INSTANCE=new DeviceCooldown();

        /**
         * Records the current wall-clock time as the last-seen timestamp for the device,
         * or refreshes it if already present.
         *
         * @param device the device to mark; uses {@link BluetoothDevice#getAddress()} as key
         */
        void markSeen(BluetoothDevice device) {

            // Overwriting an existing entry restarts the six-second window.
            lastSeen.put(device.getAddress(), System.currentTimeMillis());
        }

        /**
         * Returns {@code true} if the caller should forward this scan result to the listener.
         *
         * <p>The flow is:
         * <ol>
         *   <li>If the address is unknown, pass it.</li>
         *   <li>If the address is known, check whether 6000 ms have elapsed since
         *       {@code lastSeen}. If yes, remove the entry (expired cooldown) and pass it.
         *       If no, the device is still in cooldown — suppress it.</li>
         * </ol>
         *
         * @param device the device to evaluate
         * @return {@code true} if the scan result should be forwarded; {@code false} if the
         *         device is within its cooldown window
         */
        boolean shouldReport(BluetoothDevice device) {
            if (lastSeen.containsKey(device.getAddress())) {
                // Strict comparison: marked at 10,000 ms, a result at 16,000 ms is still
                // suppressed and one at 16,001 ms passes.
                if (lastSeen.get(device.getAddress()) + 6000 < System.currentTimeMillis()) {

                    lastSeen.remove(device.getAddress());
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        }

    }
}
