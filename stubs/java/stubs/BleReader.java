/*
 * Stand-in for a Bluetooth LE door reader and the phone's Bluetooth (a device: plain), driving
 * Robolectric's Bluetooth shadows. It switches the adapter on or off, lets the host start the
 * services the app asked for, advertises as ETHS or ETLR on the credential service with an RSSI
 * and a reader id in bytes 48..55 of its 62-byte scan record, answers the connection, MTU, service
 * discovery and descriptor write, and plays the reader's side of the exchange over writes and
 * notifications, checking the proof with the kmd the cloud's site key gives for the device uid.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.galvavel.leafble.protocol.WlReader;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class BleReader {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    /** The RSSI the phone receives from this reader. */
    public int rssi;
    /** When set, the reader refuses the proof (FAIL) instead of granting. */
    public boolean failExchange;
    /** Connections the phone made to this reader, exchanges granted, the last card number read. */
    public int connections;
    public int grants;
    public String cardNumber;

    private final byte[] readerId;
    private final BluetoothDevice device;
    private final SecureRandom random = new SecureRandom();
    private final ArrayDeque<byte[]> writes = new ArrayDeque<>();
    private byte[] challenge;
    private byte[] duid;

    public BleReader(Context context, String name, int rssi, String address, byte[] readerId) {
        this.name = name;
        this.rssi = rssi;
        this.readerId = readerId;
        device = adapter(context).getRemoteDevice(address);
        shadowOf(device).setName(name);
    }

    private static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Switches the phone's Bluetooth on or off, broadcasting the state change as Android does. */
    public static void phoneBluetooth(Application app, boolean on) {
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        shadowOf(adapter(app)).setEnabled(on);
        if (!on) {
            // switching Bluetooth off ends every scan
            android.bluetooth.le.BluetoothLeScanner scanner = adapter(app).getBluetoothLeScanner();
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                scanner.stopScan(callback);
            }
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    /** The host's part: creates each service the app asked for once and delivers every start. */
    public static List<ServiceController<? extends Service>> startServices(Application app) throws ClassNotFoundException {
        List<ServiceController<? extends Service>> started = new ArrayList<>();
        Intent intent;
        int startId = 0;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> running = null;
            for (ServiceController<? extends Service> service : started) {
                running = service.get().getClass() == type ? service : running;
            }
            if (running == null) {
                running = Robolectric.buildService(type, intent).create();
                started.add(running);
            }
            running.withIntent(intent).startCommand(0, ++startId);
        }
        return started;
    }

    /** One advertisement received by every scan running on the phone. */
    public void advertise(Context context) {
        byte[] record = new byte[62];
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        int i = 0;
        record[i++] = 2;
        record[i++] = 0x01;
        record[i++] = 0x06;
        record[i++] = (byte) (nameBytes.length + 1);
        record[i++] = 0x09;
        System.arraycopy(nameBytes, 0, record, i, nameBytes.length);
        i += nameBytes.length;
        record[i++] = 17;
        record[i++] = 0x07;
        UUID service = UUID.fromString(WlReader.INSTANCE.getBLE_CRED_SERVICE());
        for (int b = 0; b < 8; b++) {
            record[i + b] = (byte) (service.getLeastSignificantBits() >>> (8 * b));
            record[i + 8 + b] = (byte) (service.getMostSignificantBits() >>> (8 * b));
        }
        i += 16;
        record[i] = (byte) (61 - i);
        record[i + 1] = (byte) 0xFF;
        System.arraycopy(readerId, 0, record, 48, 8);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter(context).getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The connections the phone opened to this reader, served or not. */
    public List<BluetoothGatt> gatts() {
        return shadowOf(device).getBluetoothGatts();
    }

    /** Answers a connection the phone opened since the last call, running the whole exchange. */
    public void serve() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        if (gatts.size() <= connections) {
            return;
        }
        BluetoothGatt gatt = gatts.get(connections++);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(WlReader.INSTANCE.getBLE_CRED_SERVICE()),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        Characteristic data = new Characteristic();
        data.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(data);
        writes.clear();
        // connection -> MTU -> discovery -> descriptor write: the phone then writes its HELLO
        gatt.connect();
        byte[] message;
        while ((message = writes.poll()) != null && shadow.isConnected()) {
            byte[] reply = answer(message);
            if (reply == null) {
                break;
            }
            data.notifyValue(reply);
            shadow.getGattCallback().onCharacteristicChanged(gatt, data);
        }
    }

    /** The reader's answer to one message of the phone, or null when the exchange is over. */
    private byte[] answer(byte[] message) {
        switch (message[0]) {
            case NfcReader.HELLO:
                duid = Arrays.copyOfRange(message, 1, message.length);
                challenge = new byte[16];
                random.nextBytes(challenge);
                return concat(NfcReader.CHALLENGE, challenge);
            case NfcReader.PROOF:
                boolean proven = message.length == 33
                        && Arrays.equals(Arrays.copyOfRange(message, 1, 33), NfcReader.proof(duid, challenge));
                return new byte[] {proven && !failExchange ? NfcReader.AUTH_OK : NfcReader.FAIL};
            case NfcReader.CREDENTIAL:
                String cp = new String(message, 1, message.length - 1, StandardCharsets.UTF_8);
                cardNumber = cp.substring(cp.indexOf(';') + 1);
                grants++;
                return new byte[] {NfcReader.DONE};
            default:
                return null;
        }
    }

    private static byte[] concat(byte type, byte[] payload) {
        byte[] out = new byte[payload.length + 1];
        out[0] = type;
        System.arraycopy(payload, 0, out, 1, payload.length);
        return out;
    }

    /** The reader's data-transfer characteristic: it sees each value the phone writes to it. */
    private final class Characteristic extends BluetoothGattCharacteristic {
        Characteristic() {
            super(UUID.fromString(WlReader.INSTANCE.getDATA_TRANSFER_CHARAC()),
                    PROPERTY_WRITE | PROPERTY_NOTIFY, PERMISSION_WRITE);
        }

        @Override
        public boolean setValue(byte[] value) {
            writes.add(value.clone());
            return super.setValue(value);
        }

        void notifyValue(byte[] value) {
            super.setValue(value);
        }
    }
}
